/*
 * Contract for certificate records tied to a persona. create stores a CertificadoPersonaDto with
 * its ArchivoDto and returns a CertificadoPersonaDto, lookups go by persona id or by serie, and
 * delete also keys on serie. The three defaults forward unchanged to create, findByPersonaId and
 * findBySerie.
 */
package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoPersonaDto;

import java.util.List;

/**
 * DAO de los certificados (.cer) de las personas, identificados por su serie.
 */
public interface CertificadoPersonaService {

    CertificadoPersonaDto create(CertificadoPersonaDto certificado, ArchivoDto archivo);

    void delete(String serie);

    List<CertificadoPersonaDto> findByPersonaId(int personaId);

    CertificadoPersonaDto findBySerie(String serie);

    /*
     * Los nombres con que la llaman las fachadas.
     */

    default CertificadoPersonaDto saveCertificadoPersona(CertificadoPersonaDto certificado, ArchivoDto archivo) {
        return create(certificado, archivo);
    }

    default List<CertificadoPersonaDto> obtenerCertificadosPorPersona(int personaId) {
        return findByPersonaId(personaId);
    }

    default CertificadoPersonaDto obtenerCertificadoPersonaPorSerie(String serie) {
        return findBySerie(serie);
    }
}
