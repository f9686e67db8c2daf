/*
 * Declares how payments made (PagoRealizadoDto) are recorded, tied to payable movements and charge
 * ids, linked to pagoegreso rows of received payment CFDIs and posted to polizas. Several register
 * and insert variants each take one dto and return an int. The query side is split between payment
 * movements (countPayments, findPaymentMovements, findPaymentMovement) and the payments themselves
 * (contarPagos, listarPagos, obtenerPago). The defaults at the end give callers alternative names
 * that forward unchanged to those methods.
 */
package com.belnovio.cofac.ledger;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Maneja pagos realizados, sus movimientos y pólizas asociadas.
 */
public interface PaymentService extends BaseDao<PagoRealizadoDto> {

    /**
     * Takes the payment, its CuentaPorPagarMovimientoDto lines and a separate list of charge ids
     * in one call. linkPaymentMovements takes the first two without the ids and returns nothing.
     */
    int applyPaymentMovements(
            PagoRealizadoDto paymentDto,
            List<CuentaPorPagarMovimientoDto> movements,
            List<Integer> chargeIds);

    void linkPaymentMovements(PagoRealizadoDto paymentDto, List<CuentaPorPagarMovimientoDto> movements);

    List<Integer> savePayments(List<PagoRealizadoDto> list);

    /**
     * applyPaymentToIds and insertPayrollPayment share the same shape, a dto plus an id list, and
     * both return an int.
     */
    int applyPaymentToIds(PagoRealizadoDto paymentDto, List<Integer> ids);

    int insertPayment(PagoRealizadoDto dto);

    int insertPayrollPayment(PagoRealizadoDto dto, List<Integer> ids);

    /**
     * insertPagoDepreciacion below forwards here, so a call by either name runs this same method.
     */
    int registerPayment(PagoRealizadoDto dto);

    int registerImmediateDeductionPayment(PagoRealizadoDto dto);

    int registerInflationPayment(PagoRealizadoDto dto);

    int insertPaymentWithoutDocument(PagoRealizadoDto dto);

    void updatePayment(PagoRealizadoDto paymentDto);

    void removePaymentById(int paymentId);

    /**
     * Links the payment to a pagoegreso row of a received payment CFDI.
     */
    void linkReceivedPayment(int paymentId, int pagoEgresoId);

    void unlinkReceivedPayment(int paymentId);

    /**
     * One call posts the id list under a single poliza header with its movement lines.
     */
    int postPaymentEntries(List<Integer> ids, PolizaDto entry, List<PolizaMovimientoDto> movements);

    int countPayments(List<Filter> filters);

    /**
     * The order is page and then pageSize, while listarPagos takes pageSize and then pageNumber.
     */
    List<CuentaPorPagarMovimientoDto> findPaymentMovements(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    CuentaPorPagarMovimientoDto findPaymentMovement(List<Filter> filters);

    List<Integer> listPaymentIds(int supplierId);

    List<Integer> listPaymentIdsByAccount(int bankAccountId);

    List<Integer> listLinkedPaymentIds(int paymentId);

    int contarPagos(List<Filter> filters);

    /**
     * Order is written with its full package name here, which is the same type as the imported
     * Order.
     */
    List<PagoRealizadoDto> listarPagos(List<Filter> filters, List<com.belnovio.common.querier.Order> orders, int pageSize, int pageNumber);

    default int count(List<Filter> filters) {
        return contarPagos(filters);
    }

    default List<PagoRealizadoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listarPagos(filters, orders, pageSize, pageNumber);
    }

    /**
     * obtenerPago is the target of findPagoRealizado and obtenerPagoRealizado, so all three give
     * the same result for the same filters.
     */
    PagoRealizadoDto obtenerPago(List<Filter> filters);

    /*
     * Callers' other names for the methods above.
     */

    default int insertPagoDepreciacion(PagoRealizadoDto dto) {
        return registerPayment(dto);
    }

    default int insertPagoDeduccionInmediata(PagoRealizadoDto dto) {
        // insertPagoDeduccionInmediata and insertPagoInflacion forward to
        // registerImmediateDeductionPayment and registerInflationPayment respectively and return
        // their int unchanged.
        return registerImmediateDeductionPayment(dto);
    }

    default int insertPagoInflacion(PagoRealizadoDto dto) {
        return registerInflationPayment(dto);
    }

    default List<PagoRealizadoDto> findPagos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // findPagos and findPage both reach listarPagos with the same arguments.
        return listarPagos(filters, orders, pageSize, pageNumber);
    }

    default PagoRealizadoDto findPagoRealizado(List<Filter> filters) {
        return obtenerPago(filters);
    }

    default PagoRealizadoDto obtenerPagoRealizado(List<Filter> filters) {
        return obtenerPago(filters);
    }
}
