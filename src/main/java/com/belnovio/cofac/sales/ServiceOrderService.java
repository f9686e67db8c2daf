/*
 * Declares service-order handling on OrdenServicioDto with its ProductoOrdenServicioDto lines. It
 * inserts and updates an order together with its products, cancels it, sets details and notes, and
 * converts an order into a sale or an income document. Queries cover order products, codes and
 * notes. The count, findPage and findOne defaults forward to countOrdenes, findOrdenes and
 * findOrden.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Gestiona órdenes de servicio y su conversión a otros documentos.
 */
public interface ServiceOrderService extends BaseDao<OrdenServicioDto> {

    int countServiceOrdersByCode(String ticketCode);

    int insertServiceOrder(OrdenServicioDto serviceOrderDto, List<ProductoOrdenServicioDto> products);

    /**
     * Like insert, update takes the full product list rather than single line changes.
     */
    void updateServiceOrder(OrdenServicioDto dto, List<ProductoOrdenServicioDto> products);

    void cancelServiceOrder(int serviceOrderId);

    /**
     * invoiceSeries is typed Date here, while series and globalInvoiceMode are Strings, so
     * positional calls must keep that order.
     */
    void setServiceOrderDetails(int id, int quantity, BigDecimal price,
                                Date invoiceSeries, String series, String globalInvoiceMode);

    void setServiceOrderNote(int serviceOrderId, String note);

    /**
     * Both conversions take the order id plus the target document and its lines: either a VentaDto
     * with ProductoVentaDto items or an IngresoDto with PartidaIngresoDto items.
     */
    int convertServiceOrderToSale(int serviceOrderId, VentaDto ventaDto, List<ProductoVentaDto> saleProducts);

    int convertServiceOrderToIncome(int serviceOrderId, IngresoDto ingresoDto, List<PartidaIngresoDto> partidas);

    /**
     * countServiceOrders is separate from countOrdenes, which is the one the count default uses.
     */
    int countServiceOrders(List<Filter> filters);

    /**
     * Takes page before pageSize, unlike findOrdenes.
     */
    List<ProductoOrdenServicioDto> findServiceOrderProducts(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    ProductoOrdenServicioDto findServiceOrderProduct(List<Filter> filters);

    List<String> listServiceOrderCodes();

    List<String> listServiceOrderNotes(int serviceOrderId);

    int countOrdenes(List<Filter> filtros);

    List<OrdenServicioDto> findOrdenes(List<Filter> filtros, List<Order> orders, int pageSize, int pageNumber);

    /**
     * Takes a raw List and returns Object, so callers cast the result.
     */
    Object findOrdenGeneric(List list);

    OrdenServicioDto findOrden(List<Filter> filtros);

    default int count(List<Filter> filters) {
        return countOrdenes(filters);
    }

    default List<OrdenServicioDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findOrdenes(filters, orders, pageSize, pageNumber);
    }

    default OrdenServicioDto findOne(List<Filter> filters) {
        return findOrden(filters);
    }
}
