/*
 * Declares maintenance of sales floors (PisoVentaDto) and their tables (MesaVentaDto): inserting,
 * updating, removing and deactivating floors, and inserting, updating and removing tables. Tables
 * are queried through countSalesTables, findSalesTables and findSalesTable. Floors are queried
 * through countPisos and findPisos, which the count and findPage defaults forward to. No findOne
 * default is declared here.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Gestiona pisos de venta y mesas relacionadas.
 */
public interface SalesFloorService extends BaseDao<PisoVentaDto> {

    /**
     * The floor is inserted together with latitude as a byte array and longitude as a String,
     * passed alongside the dto.
     */
    int insertSalesFloor(PisoVentaDto dto, byte[] latitude, String longitude);

    void updateSalesFloor(PisoVentaDto layoutDto, byte[] backgroundImage, String dishwareType);

    /**
     * removeSalesFloor and deactivateSalesFloor both take the layout id, but they are separate
     * operations.
     */
    void removeSalesFloor(int layoutId);

    void deactivateSalesFloor(int layoutId);

    int insertSalesTable(MesaVentaDto dto);

    void updateSalesTable(MesaVentaDto dto);

    void removeSalesTable(int id);

    int countSalesTables(List<Filter> filters);

    /**
     * Takes page before pageSize, unlike findPisos.
     */
    List<MesaVentaDto> findSalesTables(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    MesaVentaDto findSalesTable(List<Filter> filters);

    int countPisos(List<Filter> filters);

    List<PisoVentaDto> findPisos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    default int count(List<Filter> filters) {
        return countPisos(filters);
    }

    default List<PisoVentaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findPisos(filters, orders, pageSize, pageNumber);
    }
}
