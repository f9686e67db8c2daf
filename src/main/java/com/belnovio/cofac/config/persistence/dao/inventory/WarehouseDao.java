package com.belnovio.cofac.config.persistence.dao.inventory;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;

/**
 * DAO para relación almacén-producto.
 */
public interface WarehouseDao extends BaseDao<AlmacenProductoDto> {

    /** Inserta una relación almacén-producto. */
    int saveWarehouseProduct(AlmacenProductoDto entidad);

    /** Actualiza una relación almacén-producto. */
    void updateWarehouseProduct(AlmacenProductoDto entidad);

    /** Elimina una relación almacén-producto. */
    void deleteWarehouseProduct(int id);
}
