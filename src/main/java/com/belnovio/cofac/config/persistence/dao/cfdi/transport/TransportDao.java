package com.belnovio.cofac.config.persistence.dao.cfdi.transport;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;

/**
 * DAO para Transporte (Carta Porte).
 */
public interface TransportDao extends BaseDao<TransporteDto> {

    /** Inserta un transporte. */
    int saveTransport(TransporteDto entidad);

    /** Actualiza un transporte. */
    void updateTransport(TransporteDto entidad);

    /** Elimina un transporte. */
    void deleteTransport(int id);
}
