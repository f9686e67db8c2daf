/*
 * Declares the accounts-payable side of the ledger for CuentaPorPagarDto. It creates charges for
 * one supplier or for a list of ids, registers, cancels and removes them, applies per-line
 * amounts, checks paid and settled state, and posts them to polizas. There are two query families:
 * credit rows (countPayables, findPayableCredits, findPayableCredit) and payable rows
 * (countPayables2, listPayables, findPayable). The count, findPage and findOne defaults forward to
 * the second family.
 */
package com.belnovio.cofac.ledger;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Administra cuentas por pagar y sus abonos relacionados.
 */
public interface PayableAccountService extends BaseDao<CuentaPorPagarDto> {

    int insertPayableCharge(int supplierId, Date date, String reference, String notes);

    /**
     * Batch counterpart of insertPayableCharge: it takes a list of ids instead of one supplierId,
     * with the same date, reference and notes.
     */
    int insertPayableBatch(List<Integer> ids, Date date, String reference, String notes);

    void registerPayableCharge(int id, Date date, String reference, String notes);

    void cancelPayable(int payableId);

    /**
     * Map keys are unique, so each Integer key carries exactly one BigDecimal amount per call.
     */
    void applyPayableAmounts(int payableId, Map<Integer, BigDecimal> chargeLineUpdates);

    void removePayable(int payableId);

    /**
     * isPayablePaid and isPayableSettled are separate checks, and the interface does not make one
     * imply the other.
     */
    boolean isPayablePaid(int payableId);

    boolean isPayableSettled(int payableId);

    List<Integer> listPayableIds(int supplierId);

    List<Integer> listPayableIdsByAccount(int accountId);

    /**
     * postPayableEntries and postPayableBatch take identical arguments: an id list, a poliza
     * header and its lines.
     */
    int postPayableEntries(List<Integer> ids, PolizaDto ledgerEntry, List<PolizaMovimientoDto> lines);

    int postPayableBatch(List<Integer> ids, PolizaDto ledgerEntry, List<PolizaMovimientoDto> lines);

    /**
     * countPayables belongs to the credit family used by findPayableCredits. The generic count
     * default uses countPayables2 instead, so the two are not interchangeable.
     */
    int countPayables(List<Filter> filters);

    /**
     * Takes page before pageSize, the reverse of listPayables.
     */
    List<CuentaPorPagarCreditoDto> findPayableCredits(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    CuentaPorPagarCreditoDto findPayableCredit(List<Filter> filters);

    int countPayables2(List<Filter> filters);

    List<CuentaPorPagarDto> listPayables(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    Object findPayableByFilters(List list);

    CuentaPorPagarDto findPayable(List<Filter> filters);

    default int count(List<Filter> filters) {
        return countPayables2(filters);
    }

    default List<CuentaPorPagarDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listPayables(filters, orders, pageSize, pageNumber);
    }

    default CuentaPorPagarDto findOne(List<Filter> filters) {
        return findPayable(filters);
    }

    /*
     * Callers' other names for the methods above.
     */

    default List<CuentaPorPagarDto> findCuentasPorPagar(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // findCuentasPorPagar is a second name for listPayables, the same target that findPage
        // uses.
        return listPayables(filters, orders, pageSize, pageNumber);
    }
}
