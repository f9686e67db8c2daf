/*
 * Declares the accounts-receivable operations for CuentaPorCobrarDto. It creates a charge for a
 * customer or from an entry id, updates, cancels and removes it, applies per-line amounts, posts
 * entries to polizas and reads a customer balance. There are two query families: credit charges
 * (countCharges, findCreditCharges, findCreditCharge) and receivable rows (countCuentasPorCobrar,
 * findCuentasPorCobrar, findOneCuentaPorCobrar). The count, findPage and findOne defaults forward
 * to the second family.
 */
package com.belnovio.cofac.ledger;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Maneja cuentas por cobrar, abonos y su vínculo con pólizas y movimientos.
 */
public interface ReceivableAccountService extends BaseDao<CuentaPorCobrarDto> {

    int insertCharge(int customerId, Date when, String reference, String notes);

    /**
     * insertCharge keys the new charge by customerId and registerCharge keys it by entryId. Both
     * take the same date, reference and notes.
     */
    int registerCharge(int entryId, Date when, String reference, String notes);

    void updateCharge(int chargeId, Date when, String reference, String notes);

    void cancelCharge(int chargeId);

    /**
     * Map keys are unique, so each Integer key carries one BigDecimal amount per call.
     */
    void applyAmounts(int chargeId, Map<Integer, BigDecimal> chargeLineUpdates);

    void removeCharge(int chargeId);

    /**
     * postLedgerEntries and postLedgerBatch have identical signatures: an id list, a poliza header
     * and its movements.
     */
    int postLedgerEntries(List<Integer> entryIds, PolizaDto entryDto, List<
            PolizaMovimientoDto> movements);

    int postLedgerBatch(List<Integer> entryIds, PolizaDto entryDto, List<
            PolizaMovimientoDto> movements);

    BigDecimal getBalance(int customerId);

    int countCharges(List<Filter> filters);

    /**
     * Takes page before pageSize, the reverse order of findCuentasPorCobrar.
     */
    List<CuentaPorCobrarCreditoDto> findCreditCharges(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);


    CuentaPorCobrarCreditoDto findCreditCharge(List<Filter> filters);

    int countCuentasPorCobrar(List<Filter> filters);

    List<CuentaPorCobrarDto> findCuentasPorCobrar(List<Filter> filters, List<Order> orders, int pageSize, int offset);

    Object findOneGeneric(List filters);

    CuentaPorCobrarDto findOneCuentaPorCobrar(List<Filter> filters);

    default int count(List<Filter> filters) {
        return countCuentasPorCobrar(filters);
    }

    default List<CuentaPorCobrarDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findCuentasPorCobrar(filters, orders, pageSize, pageNumber);
    }

    default CuentaPorCobrarDto findOne(List<Filter> filters) {
        return findOneCuentaPorCobrar(filters);
    }

    /*
     * Callers' other names for the methods above.
     */

    default BigDecimal getCreditBalance(int customerId) {
        // getCreditBalance returns getBalance for the same customer, unchanged.
        return getBalance(customerId);
    }
}
