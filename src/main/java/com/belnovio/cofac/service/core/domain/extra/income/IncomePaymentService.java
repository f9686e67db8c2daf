package com.belnovio.cofac.service.core.domain.extra.income;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Service for registering and canceling income payments.
 * <p>
 * A {@code PagoIngresoDto} represents a payment applied to incomes; its details are kept as
 * {@code MovimientoPagoIngresoDto} records.
 * </p>
 */
public interface IncomePaymentService extends BaseDao<PagoIngresoDto> {

    /**
     * Registers a payment for the indicated income.
     *
     * @param income        Invoice that will be the basis for the payment.
     * @param payments      List of payment lines.
     * @param relationships List of related CFDIs.
     */
    int registerPayment(IngresoDto income, List<PartidaIngresoDto> payments, List<CfdiRelacionadoDto> relationships, List<PagoIngresoDto> creditNotePayments);

    /**
     * Saves the payment entry with the data provided.
     *
     * @param income        Invoice that will be the basis for the payment.
     * @param payments      List of payment lines.
     * @param relationships List of related CFDIs.
     */
    void savePayment(IngresoDto income, List<PartidaIngresoDto> payments, List<CfdiRelacionadoDto> relationships, List<PagoIngresoDto> creditNotePayments);

    /**
     * Cancels a payment made to incomes.
     *
     * @param id Unique value that identifies the payment.
     */
    void cancelPayment(int id);

    /**
     * Retrieves the movements of a payment by its unique identifier.
     *
     * @param paymentId Unique value that identifies the payment.
     * @return The movements of the payment.
     */
    List<MovimientoPagoIngresoDto> findPaymentMovements(int paymentId);

    /**
     * Counts payments, while the paged search below returns payment movements, so check which of
     * the two a pager needs before pairing this count with it.
     */
    int countPayments(List<Filter> filters);

    /**
     * Returns one page of payment movements chosen by the filters and sorted by the given order;
     * page and size select the slice.
     */
    List<MovimientoPagoIngresoDto> searchPaymentMovements(List<Filter> filters, List<Order> order, int page, int size);

    /**
     * Returns a single movement chosen by the filters, named filtros here, while
     * findPaymentMovements takes a payment id and returns a list.
     */
    MovimientoPagoIngresoDto findPaymentMovement(List<Filter> filtros);

}
