/*
 * Implementers supply the seven abstract reads, and every other method is a default that forwards
 * its arguments unchanged to one of them. Page reads take filters, orders, a page size and a page
 * number, counts take filters, and the single reads return one DTO for the filters.
 */
package com.belnovio.cofac.service.core.domain.extra.income;

import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * The payment complements received with the expenses (pagos de egreso) and their movements, read
 * by filters.
 */
public interface PagoEgresoService {

    int countPagosEgreso(List<Filter> filters);

    List<PagoEgresoDto> findPagosEgreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    PagoEgresoDto findPagoEgreso(List<Filter> filters);

    int countMovimientosPagoEgreso(List<Filter> filters);

    List<MovimientoPagoEgresoDto> findMovimientosPagoEgreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    MovimientoPagoEgresoDto findMovimientoPagoEgreso(List<Filter> filters);

    /**
     * Takes a raw List and returns Object, so the compiler checks neither the filter nor the
     * result types here.
     */
    Object findPagoEgresoAsObject(List filters);

    // The callers' other names for the same reads.
    default int count(List<Filter> filters) { return countPagosEgreso(filters); }
    /**
     * Because aliases only forward, overriding an abstract read changes all of its names, while
     * overriding an alias changes that name alone.
     */
    default int contarPagosEgreso(List<Filter> filters) { return countPagosEgreso(filters); }
    default List<PagoEgresoDto> findPagos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) { return findPagosEgreso(filters, orders, pageSize, pageNumber); }
    default List<PagoEgresoDto> listarPagosEgreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) { return findPagosEgreso(filters, orders, pageSize, pageNumber); }
    default PagoEgresoDto findOne(List<Filter> filters) { return findPagoEgreso(filters); }
    default PagoEgresoDto obtenerPagoEgreso(List<Filter> filters) { return findPagoEgreso(filters); }
    /**
     * The short count and findOne above address payments; movements have only the Spanish aliases
     * below.
     */
    default int contarMovimientosPagoEgreso(List<Filter> filters) { return countMovimientosPagoEgreso(filters); }
    default List<MovimientoPagoEgresoDto> listarMovimientosPagoEgreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) { return findMovimientosPagoEgreso(filters, orders, pageSize, pageNumber); }
    default MovimientoPagoEgresoDto obtenerMovimientoPagoEgreso(List<Filter> filters) { return findMovimientoPagoEgreso(filters); }
}
