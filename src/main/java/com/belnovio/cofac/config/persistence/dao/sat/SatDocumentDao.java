package com.belnovio.cofac.config.persistence.dao.sat;

import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.querier.jdbc.CatalogDao;

import java.time.LocalDateTime;

/**
 * DAO para documentos del SAT.
 */
public interface SatDocumentDao extends CatalogDao<DocumentoSatDto> {

    /** Registra un documento del SAT y retorna su identificador. */
    int saveDocument(String uuid, String emisorRfc, LocalDateTime fechaEmision,
                     String tipoDocumento, String serieFolio, byte[] xml);

    /** Cancela un documento del SAT. */
    void cancelDocument(int documentoId);
}
