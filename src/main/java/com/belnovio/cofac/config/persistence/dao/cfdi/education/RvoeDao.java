package com.belnovio.cofac.config.persistence.dao.cfdi.education;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;

/**
 * DAO para RVOE (Reconocimiento de Validez Oficial de Estudios).
 */
public interface RvoeDao extends BaseDao<RvoeDto> {

    /** Inserta un RVOE. */
    int saveRvoe(RvoeDto entidad);

    /** Actualiza un RVOE. */
    void updateRvoe(RvoeDto entidad);

    /** Elimina un RVOE. */
    void deleteRvoe(int id);

    /**
     * Fetches one RVOE by the same int identifier that deleteRvoe takes.
     */
    RvoeDto findRvoe(int id);
}
