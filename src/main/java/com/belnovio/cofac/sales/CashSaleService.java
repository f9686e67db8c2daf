/*
 * Declares cash-sale operations on VentaCajaDto. It computes change and splits as int arrays,
 * applies a split, sets notes and references, opens a cash sale from its lines and closes it.
 * Queries cover pre-cuts (countPreCuts, findPreCuts, findPreCut), sale movements
 * (findCashSaleMovements, findCashSaleMovement) and cash boxes (countCashBoxes, findCashBoxes,
 * findCashBox). The count, findPage and findOne defaults forward to the cash-box family.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDetalleDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;

/**
 * Administra ventas de caja y precortes.
 */
public interface CashSaleService extends BaseDao<VentaCajaDto> {

    /**
     * The amounts come in as BigDecimal, but the result is an int array.
     */
    int[] calculateCashChange(
            int durationDays,
            BigDecimal total,
            BigDecimal discount,
            BigDecimal getsHereAmount);

    /**
     * Mixes an int amount with JSONObject arguments and returns an int array. applyCashSplit takes
     * JSONObject values and an int used amount rather than that array.
     */
    int[] computeCashSplit(
            int originalAmount,
            JSONObject amountToDistribute,
            int targetCount,
            JSONObject eventToExclude);

    void applyCashSplit(
            int distributionId,
            JSONObject totalAmount,
            int totalAmountUsed,
            JSONObject remainingAmount);

    void setCashNote(int cashSaleId, String note);

    /**
     * setCashReference and updateCashReference both take a sale id and a string, but they are
     * separate methods.
     */
    void setCashReference(int cashSaleId, String source);

    void updateCashReference(int cashSaleId, String reference);

    /**
     * The cash lines are passed as VentaMovimientoDetalleDto items in this same call.
     * closeCashSale later takes only the cashSaleId.
     */
    int openCashSale(int customerFiscalId, String note, BigDecimal tip, String series,
            String paymentForm, int externalId, List<VentaMovimientoDetalleDto> cashLines);

    void closeCashSale(int cashSaleId);

    /**
     * The count default does not use countCashSales. It counts cash boxes through countCashBoxes.
     */
    int countCashSales(List<Filter> filters);

    /**
     * Takes page before pageSize, unlike findCashBoxes, which takes pageSize and then pageNumber.
     */
    List<PreCorteDto> findPreCuts(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    PreCorteDto findPreCut(List<Filter> filters);

    int countPreCuts(List<Filter> filters);

    List<VentaMovimientoDto> findCashSaleMovements(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    VentaMovimientoDto findCashSaleMovement(List<Filter> filters);

    int countCashBoxes(List<Filter> filters);

    List<VentaCajaDto> findCashBoxes(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    /**
     * Takes a raw List and returns Object, so callers must cast the result.
     */
    Object findCashBoxRaw(List filters);

    VentaCajaDto findCashBox(List<Filter> filters);

    default int count(List<Filter> filters) {
        return countCashBoxes(filters);
    }

    default List<VentaCajaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findCashBoxes(filters, orders, pageSize, pageNumber);
    }

    default VentaCajaDto findOne(List<Filter> filters) {
        return findCashBox(filters);
    }
}
