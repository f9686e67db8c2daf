package com.belnovio.cofac.util2;

import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesIva;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.dto.global.fiscal.IsrDto;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaxUtils {
    // positions in the arrays returned by the ISR calculations
    public static final int ISR_AMOUNT = 0;
    public static final int ISR_LOWER_LIMIT = 1;
    public static final int ISR_EXCESS = 2;
    public static final int ISR_EXCESS_PERCENT = 3;
    public static final int ISR_EXCESS_TAX = 4;
    public static final int ISR_FIXED_QUOTA = 5;
    public static final int ISR_TOTAL = 6;

    /**
     * Calculates ISR for a monthly period
     *
     * @param dataAccess The data access object
     * @param year       The year
     * @param month      The month
     * @param amount     The amount to calculate tax on
     * @return Array containing [amount, lowerLimit, excessAmount, excessPercent, taxMonth, fixedQuota, totalIsr]
     */
    public static BigDecimal[] computeIsrMonthly(DataAccess dataAccess,
                                                 int year, Month month, BigDecimal amount) {

        // An amount of zero or less returns seven zeros in the same index layout, without querying
        // a table.
        if (NumericUtils.lteZero(amount)) {
            return new BigDecimal[]{NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO};
        }

        // Selects the single tariff row whose bracket holds the amount, with both bounds
        // inclusive. The period label comes from the month.
        IsrProvisionesDto isrProvisionesDto = dataAccess.findIsrProvision(
                CollectionUtils.toList(
                        FilterFactory.eq("e.aplicapara", "Actividad Empresarial y Profesional"),
                        FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(month)),
                        FilterFactory.eq("e.anio", year),
                        FilterFactory.lte("e.limiteInferior", amount),
                        FilterFactory.gte("e.limiteSuperior", amount)
                )
        );

        // An amount outside every bracket of that year and period is an error, not zero tax.
        if (isrProvisionesDto == null) {
            throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormatSixDigits.format(amount));
        }

        return computeIsrFromTable(isrProvisionesDto, amount);
    }

    /**
     * Calculates ISR for lease
     *
     * @param dataAccess The data access object
     * @param year       The year
     * @param quarterly  True for quarterly, false for monthly
     * @param amount     The amount to calculate tax on
     * @return BigDecimal[] Array of calculation results
     */
    public static BigDecimal[] computeIsrLease(DataAccess dataAccess,
                                               int year, boolean quarterly, BigDecimal amount) {

        if (NumericUtils.lteZero(amount)) {
            return new BigDecimal[]{NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO};
        }

        IsrProvisionesDto isrProvisionesDto = dataAccess.findIsrProvision(
                CollectionUtils.toList(
                        FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                        FilterFactory.eq("e.periodicidad", !quarterly ? "Mensual" : "Trimestral"),
                        FilterFactory.eq("e.anio", year),
                        FilterFactory.lte("e.limiteInferior", amount),
                        FilterFactory.gte("e.limiteSuperior", amount)
                )
        );

        if (isrProvisionesDto == null) {
            throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormatSixDigits.format(amount));
        }

        return computeIsrFromTable(isrProvisionesDto, amount);
    }

    /**
     * Calculates ISR for an incorporation period
     *
     * @param dataAccess The data access object
     * @param year       The year
     * @param amount     The amount to calculate tax on
     * @return BigDecimal[] Array of calculation results
     */
    public static BigDecimal[] computeIsrIncorporation(DataAccess dataAccess,
                                                       int year, BigDecimal amount) {

        if (NumericUtils.lteZero(amount)) {
            return new BigDecimal[]{NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO};
        }

        IsrProvisionesDto isrProvisionesDto = dataAccess.findIsrProvision(
                CollectionUtils.toList(
                        FilterFactory.eq("e.aplicapara", "Incorporacion Fiscal"),
                        FilterFactory.eq("e.periodicidad", "Bimestral"),
                        FilterFactory.eq("e.anio", year),
                        FilterFactory.lte("e.limiteInferior", amount),
                        FilterFactory.gte("e.limiteSuperior", amount)
                )
        );

        if (isrProvisionesDto == null) {
            throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormatSixDigits.format(amount));
        }

        BigDecimal[] results = computeIsrFromTable(isrProvisionesDto, amount);
        // Only the total at ISR_TOTAL is rounded, to whole pesos. The intermediate slots keep 2
        // decimals.
        results[6] = NumericUtils.bgRound(results[6], 0);
        return results;
    }

    /**
     * Calculates annual ISR
     *
     * @param dataAccess The data access object
     * @param year       The year
     * @param amount     The amount to calculate tax on
     * @return BigDecimal[] Array of calculation results
     */
    public static BigDecimal[] computeIsrAnnual(DataAccess dataAccess,
                                                int year, BigDecimal amount) {

        if (NumericUtils.lteZero(amount)) {
            return new BigDecimal[]{NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO};
        }

        // The annual table uses lower-case bound columns, unlike the periodic tables.
        IsrAnualDto isrAnualDto = dataAccess.findIsrAnual(
                CollectionUtils.toList(
                        FilterFactory.eq("e.anio", year),
                        FilterFactory.lte("e.limiteinferior", amount),
                        FilterFactory.gte("e.limitesuperior", amount)
                )
        );

        if (isrAnualDto == null) {
            throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormatSixDigits.format(amount));
        }

        return computeIsrFromTable(isrAnualDto, amount);
    }

    /**
     * Computes ISR based on the provided ISR object
     *
     * @param isr    The ISR table object
     * @param amount The amount to calculate tax on
     * @return BigDecimal[] Array of calculation results
     */
    public static BigDecimal[] computeIsrFromTable(IsrDto isr, BigDecimal amount) {

        // ISR = fixed quota + rate on the excess over the bracket's lower limit. Example: amount
        // 10000, lower limit 8000, quota 500 and a 10% rate give excess 2000, tax 200.00 and total
        // 700.00.
        BigDecimal lowerLimit = isr.getLimiteInferior();
        BigDecimal excessAmount = NumericUtils.bgDel(amount, lowerLimit);
        BigDecimal excessPercent = isr.getPorcentajeExcedente();
        // Only the marginal tax is rounded to 2 decimals; the fixed quota is added as stored.
        BigDecimal taxMonth = NumericUtils.bgRound(NumericUtils.bgAmountOfPercent(excessAmount, excessPercent), 2);
        BigDecimal fixedQuota = isr.getCuotaFija();
        BigDecimal totalIsr = NumericUtils.bgAdd(taxMonth, fixedQuota);

        return new BigDecimal[]{amount, lowerLimit, excessAmount, excessPercent, taxMonth, fixedQuota, totalIsr};
    }

    /**
     * Gets the RIF rate based on the number of bimesters
     *
     * @param incomeYearMonthDate       The starting date for RIF
     * @param year                      The current year
     * @param zeroBasedBimesterFromYear The current bimester of the year
     * @return The RIF rate
     */
    public static BigDecimal getRifRate(Date incomeYearMonthDate,
                                        int year, int zeroBasedBimesterFromYear) {

        Calendar xmlDate = DateUtils.getCalendar();
        xmlDate.setTime(incomeYearMonthDate);
        int incomingYear = xmlDate.get(Calendar.YEAR);

        if (year < incomingYear) {
            throw new RuntimeException("El año que está calculando es menor al año de ingreso al RIF");
        }

        if (incomingYear < 2014) {
            throw new RuntimeException("El año de ingreso al RIF es inválido: " + incomingYear);
        }

        // Counts bimesters elapsed since the RIF start by treating each year as 10 slots and then
        // taking 4 back per year, so every year adds exactly 6. The start bimester is one-based
        // (MONTH / 2 + 1 gives 1 to 6). Example: a start in March 2015 gives 20152; computing year
        // 2016 with bimester 3 gives 20163 - 20152 - (1 * 4) = 7.
        int totalBimesters = ((year * 10) + zeroBasedBimesterFromYear) -
                ((incomingYear * 10) + ((xmlDate.get(Calendar.MONTH) / 2) + 1)) -
                ((year - incomingYear) * 4);

        // Each tier spans 6 bimesters, one year. A count of 0 to 5 gives tier 1 and 54 to 59 gives
        // tier 10. Negative counts also fall into tier 1.
        int rangeRate = 0;
        if (totalBimesters < 6)
            rangeRate = 1;
        else if (totalBimesters < 12)
            rangeRate = 2;
        else if (totalBimesters < 18)
            rangeRate = 3;
        else if (totalBimesters < 24)
            rangeRate = 4;
        else if (totalBimesters < 30)
            rangeRate = 5;
        else if (totalBimesters < 36)
            rangeRate = 6;
        else if (totalBimesters < 42)
            rangeRate = 7;
        else if (totalBimesters < 48)
            rangeRate = 8;
        else if (totalBimesters < 54)
            rangeRate = 9;
        else if (totalBimesters < 60)
            rangeRate = 10;
        else
            rangeRate = 11;

        // Entrants from 2014 are moved back one tier, so their rate drops one step later than for
        // other years. For them a count of 60 or more ends at tier 10, not 11, so the error branch
        // below is never reached.
        if (incomingYear == 2014 && rangeRate > 1) {
            rangeRate--;
        }

        // Tiers 1 to 10 map to a falling sequence of catalog rates. Tier 11 means the taxpayer has
        // passed the last year allowed in RIF and throws instead of returning a rate.
        return switch (rangeRate) {
            case 1 -> CatalogConstants.oneHundred;
            case 2 -> CatalogConstants.ninety2;
            case 3 -> CatalogConstants.eighty2;
            case 4 -> CatalogConstants.seventy2;
            case 5 -> CatalogConstants.sixty2;
            case 6 -> CatalogConstants.fifty;
            case 7 -> CatalogConstants.forty;
            case 8 -> CatalogConstants.thirty2;
            case 9 -> CatalogConstants.twenty2;
            case 10 -> CatalogConstants.ten2;
            default ->
                    throw new RuntimeException("El contribuyente ha cumplido el límite para tributar en el RIF");
        };
    }

    public static BigDecimal getRifRateOrDefault(Date incomeYearMonthDate,
                                                 int year, int zeroBasedBimesterFromYear, boolean calculoImpuestos) {

        Calendar xmlDate = DateUtils.getCalendar();
        xmlDate.setTime(incomeYearMonthDate);
        int incomingYear = xmlDate.get(Calendar.YEAR);

        if (year < incomingYear) {
            throw new RuntimeException("El año que está calculando es menor al año de ingreso al RIF");
        }

        if (incomingYear < 2014) {
            throw new RuntimeException("El año de ingreso al RIF es inválido: " + incomingYear);
        }

        // The year checks above run before this flag, so an invalid start date throws even when no
        // tax calculation is requested.
        if (!calculoImpuestos) {
            return CatalogConstants.oneHundred;
        }

        // Same bimester count, tiers and 2014 adjustment as getRifRate; a change to either method
        // must be made in both.
        int totalBimesters = ((year * 10) + zeroBasedBimesterFromYear) -
                ((incomingYear * 10) + ((xmlDate.get(Calendar.MONTH) / 2) + 1)) -
                ((year - incomingYear) * 4);

        int rangeRate = 0;
        if (totalBimesters < 6)
            rangeRate = 1;
        else if (totalBimesters < 12)
            rangeRate = 2;
        else if (totalBimesters < 18)
            rangeRate = 3;
        else if (totalBimesters < 24)
            rangeRate = 4;
        else if (totalBimesters < 30)
            rangeRate = 5;
        else if (totalBimesters < 36)
            rangeRate = 6;
        else if (totalBimesters < 42)
            rangeRate = 7;
        else if (totalBimesters < 48)
            rangeRate = 8;
        else if (totalBimesters < 54)
            rangeRate = 9;
        else if (totalBimesters < 60)
            rangeRate = 10;
        else
            rangeRate = 11;

        if (incomingYear == 2014 && rangeRate > 1) {
            rangeRate--;
        }

        return switch (rangeRate) {
            case 1 -> CatalogConstants.oneHundred;
            case 2 -> CatalogConstants.ninety2;
            case 3 -> CatalogConstants.eighty2;
            case 4 -> CatalogConstants.seventy2;
            case 5 -> CatalogConstants.sixty2;
            case 6 -> CatalogConstants.fifty;
            case 7 -> CatalogConstants.forty;
            case 8 -> CatalogConstants.thirty2;
            case 9 -> CatalogConstants.twenty2;
            case 10 -> CatalogConstants.ten2;
            default ->
                    throw new RuntimeException("El contribuyente ha cumplido el límite para tributar en el RIF");
        };
    }

    /**
     * Upper bounds are inclusive. Example: exactly 50000 gives 1.10 and 50000.01 gives 1.50.
     */
    public static BigDecimal getIncorporationFactor(BigDecimal bimesterRuledIncome){
        if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(25000))) {
            return NumericUtils.ONE;
        } else if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(50000))) {
            return NumericUtils.newBg(1.10);
        } else if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(83333.33))) {
            return NumericUtils.newBg( 1.50);
        } else if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(208333.33))) {
            return NumericUtils.newBg( 2);
        } else if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(3500000))) {
            return NumericUtils.newBg(2.50);
        }
        // Income above 3,500,000, or a value that matches no tier, yields zero.
        return NumericUtils.ZERO;
    }

    /**
     * Same factors as getIncorporationFactor, on larger bounds. Anything above 3,500,000 yields
     * zero.
     */
    public static BigDecimal getAnnualFactor(BigDecimal bimesterRuledIncome){
        if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(300000))) {
            return NumericUtils.ONE;
        } else if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(600000))) {
            return NumericUtils.newBg(1.10);
        } else if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(1000000))) {
            return NumericUtils.newBg( 1.50);
        } else if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(2500000))) {
            return NumericUtils.newBg( 2);
        } else if (NumericUtils.lte(bimesterRuledIncome, NumericUtils.newBg(3500000))) {
            return NumericUtils.newBg(2.50);
        }
        return NumericUtils.ZERO;
    }


    /**
     * Calculates the total taxes based on a JSONObject and a list of tax types.
     *
     * @param impuestosJson      The JSONObject containing tax amounts.
     * @param impuestosTipoTodos The list of tax types.
     * @return The total taxes.
     */
    public static BigDecimal sumTaxesFromJsonWithList(JSONObject impuestosJson,
                                                      List<? extends CfdiImpuestoDto> impuestosTipoTodos) {

        // "imp" is required and getBigDecimal throws without it. A missing discount counts as
        // zero.
        BigDecimal totalTaxAmount = NumericUtils.bgDel(
                impuestosJson.getBigDecimal("imp"),
                impuestosJson.optBigDecimal("desc_imp", NumericUtils.ZERO)
        );

        if (impuestosTipoTodos.size() > 0) {
            for (CfdiImpuestoDto tax : impuestosTipoTodos) {
                // Transfers add and every other type subtracts. A tax missing from the JSON counts
                // as zero.
                if (CfdiReportUtils.isTrasladoType(tax.getTipo())) {
                    totalTaxAmount = NumericUtils.bgAdd(totalTaxAmount,
                            impuestosJson.optBigDecimal(tax.getNombreUnico(), NumericUtils.ZERO));
                } else {
                    totalTaxAmount = NumericUtils.bgDel(totalTaxAmount,
                            impuestosJson.optBigDecimal(tax.getNombreUnico(), NumericUtils.ZERO));
                }
            }
        }
        return totalTaxAmount;
    }

    /**
     * Calculates the total taxes based on a JSON string containing tax information.
     *
     * @param impuestosStr The JSON string with tax data.
     * @return The total tax amount.
     */
    public static BigDecimal sumTaxesFromJsonString(String impuestosStr) {
        return sumAmountsByType(new JSONObject(impuestosStr));
    }

    /**
     * Sums the tax values of a JSONObject, adding transferred taxes and subtracting the others.
     *
     * @param impuestosJson The JSONObject to process.
     * @return The resulting total amount.
     */
    public static BigDecimal sumAmountsByType(JSONObject impuestosJson) {
        BigDecimal totalAmount = NumericUtils.ZERO;

        // Every entry must be an object with a "t" type. A missing "v" counts as zero, and the
        // same sign rule as sumTaxesFromJsonWithList applies.
        for (String taxName : impuestosJson.keySet()) {
            JSONObject taxDetailsJson = impuestosJson.getJSONObject(taxName);
            String taxType = taxDetailsJson.getString("t");
            BigDecimal taxValue = taxDetailsJson.optBigDecimal("v", NumericUtils.ZERO);

            if (CfdiReportUtils.isTrasladoType(taxType)) {
                totalAmount = NumericUtils.bgAdd(totalAmount, taxValue);
            } else {
                totalAmount = NumericUtils.bgDel(totalAmount, taxValue);
            }
        }
        return totalAmount;
    }

    /**
     * Fills a JSONObject with tax details based on the provided parameters.
     *
     * @param impuestosJson      The JSONObject to fill.
     * @param base               The base for tax calculations.
     * @param descuento          The discount to apply.
     * @param moneda             The currency of the transaction.
     * @param tipoCambio         The exchange rate.
     * @param impuestosTipoTodos The list of tax types to process.
     * @param partidas           The list of line items to calculate tax bases.
     * @param total              The expected total.
     * @param year               The year for calculations.
     * @param redondearImportes  Whether to round the amounts.
     */
    public static void fillTaxesJson(JSONObject impuestosJson, BigDecimal base, BigDecimal descuento,
                                     String moneda, BigDecimal tipoCambio, List<CfdiImpuestoDto> impuestosTipoTodos,
                                     List<? extends CfdiPartidaDto> partidas, BigDecimal total, int year, boolean redondearImportes) {

        // Passes no destination currency, so amounts are converted to pesos only.
        fillTaxesJsonProrated(impuestosJson, base, descuento, moneda, tipoCambio, null, null, impuestosTipoTodos,
                partidas, total, year, redondearImportes);
    }

    /**
     * Fills a JSONObject with tax details for prorated calculations based on the provided parameters.
     *
     * @param impuestosJson      The JSONObject to fill.
     * @param base               The base for tax calculations.
     * @param descuento          The discount to apply.
     * @param moneda             The currency of the transaction.
     * @param tipoCambio         The exchange rate.
     * @param monedaDestino      The target currency for prorating.
     * @param tipoCambioDestino  The target exchange rate.
     * @param impuestosTipoTodos The list of tax types to process.
     * @param partidas           The list of line items to calculate tax bases.
     * @param total              The expected total.
     * @param year               The year for calculations.
     * @param redondearImportes  Whether to round the amounts.
     */
    public static void fillTaxesJsonProrated(JSONObject impuestosJson, BigDecimal base, BigDecimal descuento,
                                             String moneda, BigDecimal tipoCambio, String monedaDestino, BigDecimal tipoCambioDestino,
                                             List<CfdiImpuestoDto> impuestosTipoTodos, List<? extends CfdiPartidaDto> partidas,
                                             BigDecimal total, int year, boolean redondearImportes) {

        BasesIva basesIva = computeIvaBases(base, descuento, impuestosTipoTodos, partidas, year, redondearImportes);

        BigDecimal totalOriginal = CfdiReportUtils.applyTaxes(base, descuento, impuestosTipoTodos);

        // When the requested total equals the total rebuilt from base, discount and taxes, the
        // amounts are stored as they are. Otherwise every amount is scaled by the ratio of the two
        // totals.
        if (NumericUtils.eq(total, totalOriginal)) {
            impuestosJson.put("imp", base);
            impuestosJson.put("desc_imp", NumericUtils.safeBg(descuento));
            impuestosJson.put("base_iva_gral", basesIva.actosIvaGral);
            impuestosJson.put("base_iva_zfn", basesIva.actosIvaZfn);
            impuestosJson.put("base_iva_zfs", basesIva.actosIvaZfs);
            impuestosJson.put("base_iva_cero", basesIva.actosIvaCero);
            impuestosJson.put("base_iva_exento", basesIva.actosIvaExento);
            impuestosJson.put("base_no_objeto", basesIva.actosNoObjeto);

            impuestosJson.put("desc_iva_gral", basesIva.descIvaGral);
            impuestosJson.put("desc_iva_zfn", basesIva.descIvaZfn);
            impuestosJson.put("desc_iva_zfs", basesIva.descIvaZfs);
            impuestosJson.put("desc_iva_cero", basesIva.descIvaCero);
            impuestosJson.put("desc_iva_exento", basesIva.descIvaExento);
            impuestosJson.put("desc_no_objeto", basesIva.descNoObjeto);

            for (CfdiImpuestoDto tax : impuestosTipoTodos) {
                BigDecimal value = CfdiReportUtils.round2(tax.getValor());
                // In the exact branch, taxes that round to zero or less are left out. Readers
                // treat a missing key as zero.
                if (NumericUtils.gtZero(value)) {
                    impuestosJson.put(tax.getNombreUnico(), value);
                }
            }
        } else {
            // Proportion of the requested total to the original total. Example: 580 against 1160
            // scales every base, discount and tax to half, rounded to 2 decimals.
            BigDecimal prop = NumericUtils.bgPercentOf(total, totalOriginal);
            impuestosJson.put("imp", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(base, prop)));
            impuestosJson.put("desc_imp", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(NumericUtils.safeBg(descuento), prop)));

            impuestosJson.put("base_iva_gral", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.actosIvaGral, prop)));
            impuestosJson.put("base_iva_zfn", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.actosIvaZfn, prop)));
            impuestosJson.put("base_iva_zfs", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.actosIvaZfs, prop)));
            impuestosJson.put("base_iva_cero", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.actosIvaCero, prop)));
            impuestosJson.put("base_iva_exento", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.actosIvaExento, prop)));
            impuestosJson.put("base_no_objeto", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.actosNoObjeto, prop)));

            impuestosJson.put("desc_iva_gral", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.descIvaGral, prop)));
            impuestosJson.put("desc_iva_zfn", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.descIvaZfn, prop)));
            impuestosJson.put("desc_iva_zfs", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.descIvaZfs, prop)));
            impuestosJson.put("desc_iva_cero", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.descIvaCero, prop)));
            impuestosJson.put("desc_iva_exento", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.descIvaExento, prop)));
            impuestosJson.put("desc_no_objeto", CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(basesIva.descNoObjeto, prop)));

            // Unlike the exact branch, every tax is written here, including zeros.
            for (CfdiImpuestoDto tax : impuestosTipoTodos) {
                BigDecimal taxValue = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(tax.getValor(), prop));
                impuestosJson.put(tax.getNombreUnico(), taxValue);
            }
        }

        // convert the amounts with the exchange rates
        if (monedaDestino == null) {
            if (!CfdiReportUtils.isPesoAmount(moneda, tipoCambio)) {
                // Each put replaces a key that already exists, so the key set being iterated does
                // not change. Every value in the object, including any the caller put there
                // before, must be numeric.
                for (String key : impuestosJson.keySet()) {
                    impuestosJson.put(key, CfdiReportUtils.round2(NumericUtils.bgMuliply(impuestosJson.getBigDecimal(key), tipoCambio)));
                }
            }
        } else {
            // Same currency in and out converts to pesos with the document rate. A source that
            // isPesoAmount accepts, going to a destination other than MXN, is divided by the
            // destination rate. Any other pair is left unconverted. moneda must not be null here.
            if (moneda.equals(monedaDestino) && !CfdiReportUtils.isPesoAmount(moneda, tipoCambio)) {
                for (String key : impuestosJson.keySet()) {
                    impuestosJson.put(key, CfdiReportUtils.round2(NumericUtils.bgMuliply(impuestosJson.getBigDecimal(key), tipoCambio)));
                }
            } else if (CfdiReportUtils.isPesoAmount(moneda, tipoCambio)) {
                if (!"MXN".equals(monedaDestino)) {
                    for (String key : impuestosJson.keySet()) {
                        impuestosJson.put(key, CfdiReportUtils.round2(NumericUtils.bgDivide(impuestosJson.getBigDecimal(key), tipoCambioDestino)));
                    }
                }
            }
        }
    }

    /**
     * Computes and fills the IVA bases based on the provided parameters.
     *
     * @param base               The base amount for tax calculations.
     * @param descuento          The discount to apply.
     * @param impuestosTipoTodos The list of tax types to process.
     * @param partidas           The list of line items to calculate tax bases.
     * @param year               The year for calculations.
     * @param redondearImportes  Whether to round the amounts.
     * @return A {@link BasesIva} object containing the computed tax bases and discounts.
     */
    public static BasesIva computeIvaBases(BigDecimal base, BigDecimal descuento,
                                           List<? extends CfdiImpuestoDto> impuestosTipoTodos, List<? extends CfdiPartidaDto> partidas,
                                           int year, boolean redondearImportes) {

        // Per-line taxes decide the strategy: one line with taxes sends the whole list through the
        // per-line branch. Lines without taxes there count as not tax object.
        boolean tieneImpuestos = partidas.stream().anyMatch(p -> p.getImpuestos() != null);
        BasesIva basesIva = new BasesIva();

        // Used when no line carries its own tax JSON, which includes an empty line list. In that
        // case the bases come only from document-level totals.
        if (!tieneImpuestos) {
            for (CfdiImpuestoDto tax : impuestosTipoTodos) {
                BigDecimal value = CfdiReportUtils.round2(tax.getValor());
                if (CfdiReportUtils.isTrasladoType(tax.getTipo()) && "IVA".equals(tax.getSiglas())
                        && NumericUtils.gtZero(tax.getPorcentaje())) {
                    // Derives the general-rate base from the first IVA transfer with a positive
                    // rate: value * 100 / rate. Example: 160.00 at 16 gives 1000.00. Only the
                    // first match is used, because of the break.
                    basesIva.actosIvaGral = CfdiReportUtils.round2(NumericUtils.bgDivide(
                            NumericUtils.bgMuliply(value, NumericUtils.ONE_HUNDRED), tax.getPorcentaje()));
                    basesIva.ivaTasaGral = value;
                    break;
                }
            }

            if (NumericUtils.gtZero(basesIva.ivaTasaGral)) {
                BigDecimal base2 = NumericUtils.bgDel(base, NumericUtils.safeBg(descuento));
                if (redondearImportes) {
                    base2 = CfdiReportUtils.round2(base2);
                }
                // A gap of 1.00 or more between the net base and the base derived from the IVA
                // amount is booked as exempt acts. A smaller gap is treated as rounding, and the
                // net base replaces the derived one. Example: base 1500, no discount, IVA 160 at
                // 16 gives a derived 1000.00 and 500.00 exempt.
                if (NumericUtils.gte(NumericUtils.bgDel(base2, basesIva.actosIvaGral).abs(), NumericUtils.ONE)) {
                    basesIva.actosIvaExento = NumericUtils.bgDel(base2, basesIva.actosIvaGral);
                } else {
                    basesIva.actosIvaGral = base2;
                }
                basesIva.descIvaGral = NumericUtils.safeBg(descuento);
                // The discount is added back so that actosIvaGral holds the gross amount and
                // descIvaGral the discount. Example: base 1200, discount 200, IVA 160 at 16 gives
                // 1200 general and 200 discount. The exempt share set above stays net.
                basesIva.actosIvaGral = NumericUtils.bgAdd(basesIva.actosIvaGral, basesIva.descIvaGral);
            } else {
                // With no positive IVA at document level, the whole gross base is exempt and the
                // discount goes to the exempt discount.
                basesIva.actosIvaExento = base;
                basesIva.descIvaExento = NumericUtils.safeBg(descuento);
            }
        } else {
            for (CfdiPartidaDto partida : partidas) {
                BigDecimal descuentoPartida = NumericUtils.safeBg(partida.getDescuento());

                // A line is not tax object when the first two characters of its trimmed
                // objetoImpuesto equal the noTaxObject name, or when it has no tax JSON.
                if (TaxObjectType.noTaxObject.getName().equals(StringUtils.substring(StringUtils.trimToEmpty(partida.getObjetoImpuesto()), 0, 2))
                        || partida.getImpuestos() == null) {
                    basesIva.actosNoObjeto = NumericUtils.bgAdd(basesIva.actosNoObjeto, partida.getImporte());
                    basesIva.descNoObjeto = NumericUtils.bgAdd(basesIva.descNoObjeto, descuentoPartida);
                } else {
                    boolean hasIva = false;
                    JSONObject impuestos = new JSONObject(partida.getImpuestos());
                    for (String impuesto : impuestos.keySet()) {
                        JSONObject impuestoJson = impuestos.getJSONObject(impuesto);
                        // Only IVA entries that are not of type "Retension" count. Withholdings
                        // and other taxes are skipped. Both "s" and "t" must be present, because
                        // get throws on a missing key.
                        if (!("IVA".equals(impuestoJson.get("s")) && !"Retension".equals(impuestoJson.get("t")))) {
                            continue;
                        }

                        hasIva = true;
                        BigDecimal importe = impuestoJson.optBigDecimal("b", NumericUtils.ZERO);
                        if (redondearImportes) {
                            importe = CfdiReportUtils.round2(importe);
                        }
                        // Bases are stored gross: the entry's base plus the line discount. Each
                        // IVA entry of a line adds the line's full discount.
                        BigDecimal full = NumericUtils.bgAdd(importe, descuentoPartida);

                        // Exempt entries are matched before the rate is read, so they need no
                        // "por". Every other IVA entry must carry "por", or getBigDecimal throws.
                        if ("TrasladoExento".equals(impuestoJson.get("t"))) {
                            basesIva.actosIvaExento = NumericUtils.bgAdd(basesIva.actosIvaExento, full);
                            basesIva.descIvaExento = NumericUtils.bgAdd(basesIva.descIvaExento, descuentoPartida);
                        } else if (NumericUtils.eqZero(impuestoJson.getBigDecimal("por"))) {
                            basesIva.actosIvaCero = NumericUtils.bgAdd(basesIva.actosIvaCero, full);
                            basesIva.descIvaCero = NumericUtils.bgAdd(basesIva.descIvaCero, descuentoPartida);
                        } else if (NumericUtils.eq(impuestoJson.getBigDecimal("por"), CatalogConstants.eight)) {
                            // The 8% bucket is chosen from the year-level border-zone setting, not
                            // from the line. A year with neither zone set rejects any 8% line.
                            if (ConstantsHolder.isNorthBorderZone(year)) {
                                basesIva.actosIvaZfn = NumericUtils.bgAdd(basesIva.actosIvaZfn, full);
                                basesIva.descIvaZfn = NumericUtils.bgAdd(basesIva.descIvaZfn, descuentoPartida);
                            } else if (ConstantsHolder.isSouthBorderZone(year)) {
                                basesIva.actosIvaZfs = NumericUtils.bgAdd(basesIva.actosIvaZfs, full);
                                basesIva.descIvaZfs = NumericUtils.bgAdd(basesIva.descIvaZfs, descuentoPartida);
                            } else {
                                throw new RuntimeException("Existe una partida con IVA al 8% pero su franja fronteriza no esta asignada al norte o al sur");
                            }
                            basesIva.ivaTasa8 = NumericUtils.bgAdd(basesIva.ivaTasa8, impuestoJson.optBigDecimal("v", NumericUtils.ZERO));
                        } else {
                            basesIva.actosIvaGral = NumericUtils.bgAdd(basesIva.actosIvaGral, full);
                            basesIva.descIvaGral = NumericUtils.bgAdd(basesIva.descIvaGral, descuentoPartida);
                            basesIva.ivaTasaGral = NumericUtils.bgAdd(basesIva.ivaTasaGral, impuestoJson.optBigDecimal("v", NumericUtils.ZERO));
                        }
                    }

                    // A line with a tax JSON but no IVA transfer is booked as exempt, using its
                    // importe and not the "b" base.
                    if (!hasIva) {
                        basesIva.actosIvaExento = NumericUtils.bgAdd(basesIva.actosIvaExento, partida.getImporte());
                        basesIva.descIvaExento = NumericUtils.bgAdd(basesIva.descIvaExento, descuentoPartida);
                    }
                }
            }
        }
        return basesIva;
    }

    /**
     * Gathers the taxes of the movements of a payment, converting them to the payment currency
     * when the movement's income currency differs.
     *
     * @param pagoIngresoDto             The payment income record.
     * @param movimientoPagoIngresoDtos  The list of movements.
     * @return The list of taxes associated with the movements.
     */
    public static List<CfdiImpuestoDto> mergeTaxesForPayment(PagoIngresoDto pagoIngresoDto,
                                                             List<MovimientoPagoIngresoDto> movimientoPagoIngresoDtos) {

        LinkedHashMap<String, CfdiImpuestoDto> tipoTraslados = new LinkedHashMap<>();
        LinkedHashMap<String, CfdiImpuestoDto> tipoRetenciones = new LinkedHashMap<>();

        for (MovimientoPagoIngresoDto m : movimientoPagoIngresoDtos) {
            final List<CfdiImpuestoDto> impuestosList = TaxUtils.parseTaxListJson(m.getImpuestos());
            for (CfdiImpuestoDto impuesto : impuestosList) {
                LinkedHashMap<String, CfdiImpuestoDto> impuestos;
                if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
                    impuestos = tipoTraslados;
                } else {
                    impuestos = tipoRetenciones;
                }
                // One accumulator per nombreUnico, kept separately for transfers and withholdings.
                // It copies the first occurrence's metadata with zero amounts, and LinkedHashMap
                // keeps first-seen order.
                if (!impuestos.containsKey(impuesto.getNombreUnico())) {
                    impuestos.put(impuesto.getNombreUnico(),
                            new CfdiImpuestoDto(impuesto.getNombreUnico(), NumericUtils.ZERO, impuesto.getSiglas(),
                                    impuesto.getTipo(), impuesto.getPosicion(), impuesto.getPorcentaje(),
                                    impuesto.isLocal(), NumericUtils.ZERO));
                }
                CfdiImpuestoDto merged = impuestos.get(impuesto.getNombreUnico());

                if (pagoIngresoDto.getMoneda().equals(m.getIngresoMoneda())) {
                    merged.setBase(CfdiReportUtils.sumAmounts(merged.getBase(), impuesto.getBase()));
                    merged.setValor(CfdiReportUtils.sumAmounts(merged.getValor(), impuesto.getValor()));
                } else {
                    // A movement in another currency is divided by its own exchange rate and
                    // rounded to 6 decimals before summing. Example: base 1000 at rate 20 adds
                    // 50.000000.
                    BigDecimal base = NumericUtils.bgRound(NumericUtils.bgDivide(impuesto.getBase(), m.getTipoCambio()), 6);
                    BigDecimal valor = NumericUtils.bgRound(NumericUtils.bgDivide(impuesto.getValor(), m.getTipoCambio()), 6);

                    merged.setBase(CfdiReportUtils.sumAmounts(merged.getBase(), base));
                    merged.setValor(CfdiReportUtils.sumAmounts(merged.getValor(), valor));
                }
            }
        }

        List<CfdiImpuestoDto> impuestos = new ArrayList<>();
        tipoTraslados.values().forEach(x -> impuestos.add(x));
        tipoRetenciones.values().forEach(x -> impuestos.add(x));
        // Positions are renumbered from 1, all transfers first and then withholdings. Any original
        // positions are discarded.
        for (int i = 0; i < impuestos.size(); i++) {
            impuestos.get(i).setPosicion((i + 1));
        }

        return impuestos;
    }

    /**
     * Gathers the prorated taxes associated with the {@link PartidaIngresoDto} items of an {@link IngresoDto}.
     *
     * @param ingresoDto  The income record.
     * @param ingresoPartidas The list of income line items.
     * @param importe     The amount to prorate.
     * @return The list of prorated taxes.
     */
    public static List<CfdiImpuestoDto> proratedTaxesForIncome(IngresoDto ingresoDto,
                                                               List<PartidaIngresoDto> ingresoPartidas, BigDecimal importe) {

        List<CfdiImpuestoDto> impuestosIngreso = TaxUtils.parseTaxListJson(ingresoDto.getImpuestos());
        Map<String, CfdiImpuestoDto> nuestrosMap = new HashMap<>();

        for (PartidaIngresoDto p : ingresoPartidas) {
            // Local taxes are excluded. Collectors.toMap throws IllegalStateException if one line
            // lists the same nombreUnico twice.
            final Map<String, CfdiImpuestoDto> mapImpuestos =
                    TaxUtils.parseTaxListJson(p.getImpuestos()).stream()
                            .filter(x -> !x.isLocal()).collect(Collectors.toMap(CfdiImpuestoDto::getNombreUnico, i -> i));

            for (CfdiImpuestoDto it : impuestosIngreso) {
                if (mapImpuestos.containsKey(it.getNombreUnico())) {
                    CfdiImpuestoDto tmp = mapImpuestos.get(it.getNombreUnico());
                    if (!nuestrosMap.containsKey(it.getNombreUnico())) {
                        // The first line's parsed DTO becomes the accumulator and is changed by
                        // later sums. It is parsed fresh from JSON on each call.
                        nuestrosMap.put(it.getNombreUnico(), tmp);
                    } else {
                        CfdiImpuestoDto nuestro = nuestrosMap.get(it.getNombreUnico());
                        nuestro.setBase(CfdiReportUtils.sumAmounts(nuestro.getBase(), tmp.getBase()));
                        nuestro.setValor(CfdiReportUtils.sumAmounts(nuestro.getValor(), tmp.getValor()));
                    }
                }
            }
        }

        final List<CfdiImpuestoDto> impuestos = new ArrayList<>();
        // The output follows the income's tax order and keeps only taxes found on at least one
        // line. A tax present only at document level is dropped.
        for (CfdiImpuestoDto it : impuestosIngreso) {
            if (nuestrosMap.containsKey(it.getNombreUnico())) {
                impuestos.add(nuestrosMap.get(it.getNombreUnico()));
            }
        }

        // Share of the income total being paid. Example: importe 580 of total 1160 prorates every
        // base and value to half.
        BigDecimal tasa = NumericUtils.bgPercentOf(importe, ingresoDto.getTotal());
        final List<CfdiImpuestoDto> impuestosPorcentajes = new ArrayList<>();
        for (CfdiImpuestoDto impuesto : impuestos) {
            BigDecimal tmpBase = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(impuesto.getBase(), tasa));
            BigDecimal tmpTotal = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(impuesto.getValor(), tasa));

            CfdiImpuestoDto tmp = new CfdiImpuestoDto();
            tmp.setNombreUnico(impuesto.getNombreUnico());
            // The base is passed through solveTaxBase with the rounded value and rate, so base and
            // value stay consistent after the separate roundings.
            tmp.setBase(CfdiReportUtils.solveTaxBase(tmpTotal, impuesto.getPorcentaje(), tmpBase, "CFDI.Pago.DoctoDR"));
            tmp.setSiglas(impuesto.getSiglas());
            tmp.setTipo(impuesto.getTipo());
            tmp.setPosicion(impuesto.getPosicion());
            tmp.setPorcentaje(impuesto.getPorcentaje());
            tmp.setLocal(impuesto.isLocal());
            tmp.setValor(tmpTotal);

            impuestosPorcentajes.add(tmp);
        }

        return impuestosPorcentajes;
    }

    /**
     * Fills the combo box with income types based on RFC and tax regime.
     *
     * @param rfc           The RFC (Registro Federal de Contribuyentes).
     * @param regimenFiscal The tax regime.
     * @param combo         The combo box to fill with income types.
     */
    public static void fillIncomeTypeItems(String rfc, String regimenFiscal, final JComboBox combo) {
        // A 13-character RFC belongs to an individual taxpayer. rfc must not be null. Items are
        // appended, so the caller must clear the combo first.
        if (rfc.length() == 13 && "Simplificado de Confianza".equals(regimenFiscal)) {
            combo.addItem("Actividad Empresarial");
            combo.addItem("Servicios Profesionales");
            combo.addItem("Actividades AGAPES");
            combo.addItem("Enajenación de Activos Fijos y Terrenos Propios");
            combo.addItem("Uso o Goce Temporal de Bienes");
        } else {
            combo.addItem("Acumulable");
            if (!"Sueldos y Salarios".equals(regimenFiscal)) {
                combo.addItem("Ingresos Propios de la Actividad Nacional");
                combo.addItem("Ingresos Propios de la Actividad Extranjero");
            }
        }
        combo.addItem("No Aplica");
        // Leaves no item selected, so the user has to pick one.
        combo.setSelectedIndex(-1);
    }

    /**
     * Fills the combo box with discount types based on RFC and tax regime.
     *
     * @param rfc           The RFC.
     * @param regimenFiscal The tax regime.
     * @param combo         The combo box to fill with discount types.
     */
    public static void fillDiscountTypeItems(String rfc, String regimenFiscal, final JComboBox combo) {
        combo.addItem("Descuentos y Devoluciones S/Compras");
        combo.addItem("Descuentos y Devoluciones S/Gastos");
        if (rfc.length() == 13) {
            combo.addItem("Descuentos y Devoluciones S/Gastos Personales");
        }
        combo.addItem("No Aplica");
        combo.setSelectedIndex(-1);
    }

    /**
     * Fills the combo box with deduction types based on RFC and tax regime.
     *
     * @param rfc           The RFC.
     * @param regimenFiscal The tax regime.
     * @param combo         The combo box to fill with deduction types.
     */
    public static void fillDeductionTypeItems(String rfc, String regimenFiscal, final JComboBox combo) {
        // A regime not listed here gets only "No Aplica". Regime names must match exactly, accents
        // included.
        if ("Sueldos y Salarios".equals(regimenFiscal)) {
            combo.addItem("Personales");
            combo.addItem("No Deducible");
        } else if ("Actividad Empresarial".equals(regimenFiscal) ||
                "Simplificado de Confianza".equals(regimenFiscal) ||
                "Incorporación Fiscal".equals(regimenFiscal) ||
                "Personas Morales".equals(regimenFiscal)) {
            combo.addItem("Compras Nacionales");
            combo.addItem("Compras Extranjeras");
            combo.addItem("Pérdidas por Créditos Incobrables");
            combo.addItem("Aportaciones SAR e Infonavit");
            combo.addItem("Cuotas al IMSS");
            combo.addItem("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores");
            combo.addItem("Sueldos/Asimilables a Otros Trabajadores");
            combo.addItem("Maniobras, Empaques y Fletes en el Campo");
            combo.addItem("Viáticos y Gastos de Viaje");
            combo.addItem("Intereses Devengados a Cargo e Intereses Moratorios");
            combo.addItem("Honorarios");
            combo.addItem("Regalías y asistencia técnica");
            combo.addItem("Uso o goce temporal de bienes");
            combo.addItem("Seguros y Fianzas");
            combo.addItem("Fletes y Acarreos");
            combo.addItem("Combustibles y Lubricantes");
            combo.addItem("Pagos por el Uso o Goce Temporal de Automóviles");
            combo.addItem("Consumo en Restaurantes");
            combo.addItem("Otros Gastos");
            combo.addItem("Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno");
            combo.addItem("Activos Fijos");
            if (rfc.length() == 13) {
                combo.addItem("Personales");
            }
            combo.addItem("No Deducible");
        } else if ("Servicios Profesionales".equals(regimenFiscal)) {
            combo.addItem("Aportaciones SAR e Infonavit");
            combo.addItem("Cuotas al IMSS");
            combo.addItem("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores");
            combo.addItem("Sueldos/Asimilables a Otros Trabajadores");
            combo.addItem("Contribuciones pagadas excepto ISR, IETU, IVA");
            combo.addItem("Viáticos y Gastos de Viaje");
            combo.addItem("Seguros y Fianzas");
            combo.addItem("Gasolina y Mantenimiento de Transporte");
            combo.addItem("Impuesto Local sobre Servicios Profesionales");
            combo.addItem("Gastos por Consecuencia de Desastres Naturales");
            combo.addItem("Pagos por el Uso o Goce Temporal de Automóviles");
            combo.addItem("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador");
            combo.addItem("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)");
            combo.addItem("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)");
            combo.addItem("Consumo en Restaurantes");
            combo.addItem("Compras y Gastos Generales");
            combo.addItem("Activos Fijos");
            // This regime always offers "Personales", whatever the RFC length.
            combo.addItem("Personales");
            combo.addItem("No Deducible");
        } else if ("Arrendamiento".equals(regimenFiscal)) {
            combo.addItem("Aportaciones SAR e Infonavit");
            combo.addItem("Cuotas al IMSS");
            combo.addItem("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores");
            combo.addItem("Sueldos/Asimilables a Otros Trabajadores");
            combo.addItem("Mantenimiento que no son Mejoras");
            combo.addItem("Consumo de Agua Pagada por el Propietario");
            combo.addItem("Intereses Devengados a Cargo e Intereses Moratorios");
            combo.addItem("Impuesto Predial");
            combo.addItem("Inversiones Realizadas al Inmueble Arrendado");
            combo.addItem("Activos Fijos");
            if (rfc.length() == 13) {
                combo.addItem("Personales");
            }
            combo.addItem("No Deducible");
        }
        combo.addItem("No Aplica");
        combo.setSelectedIndex(-1);
    }


    public static void fillDiscountSalesItems(String rfc, String regimenFiscal, final JComboBox combo) {
        if (rfc.length() == 13 && "Simplificado de Confianza".equals(regimenFiscal)) {
            combo.addItem("Descuentos y Devoluciones S/Actividad Empresarial");
            combo.addItem("Descuentos y Devoluciones S/Servicios Profesionales");
            combo.addItem("Descuentos y Devoluciones S/Actividades AGAPES");
            combo.addItem("Descuentos y Devoluciones S/Enajenación de Activos Fijos y Terr. Prop.");
            combo.addItem("Descuentos y Devoluciones S/Uso o Goce Temporal de Bienes");
            // This branch returns before "No Aplica" is added and before the selection is cleared.
            return;
        }
        if (!"Sueldos y Salarios".equals(regimenFiscal)) {
            combo.addItem("Descuentos y Devoluciones S/Ventas Nacionales");
            combo.addItem("Descuentos y Devoluciones S/Ventas Extranjeras");
        }
        combo.addItem("No Aplica");
        combo.setSelectedIndex(-1);
    }

    /**
     * Maps JSON global taxes and returns a map that uses the tax code.
     *
     * @param impuestosJson The JSON representation of taxes.
     * @return A map of tax codes to tax names.
     */
    public static Map<String, String> mapTaxNamesByCode(JSONObject impuestosJson) {
        Map<String, String> imp = new HashMap<>();

        for (String name : impuestosJson.keySet()) {
            JSONArray jsonArray = impuestosJson.getJSONArray(name);
            for (int i = 0; i < jsonArray.length(); i++) {
                // The map is inverted from name to codes. A code listed under several names keeps
                // whichever name is visited last, and that visiting order is not defined.
                imp.put(jsonArray.getString(i), name);
            }
        }

        return imp;
    }

    /**
     * Parses the taxes from a JSON string representation into a list of {@link CfdiImpuestoDto}.
     *
     * @param taxesString The JSON string representation of taxes.
     * @return A list of {@link CfdiImpuestoDto}.
     */
    public static List<CfdiImpuestoDto> parseTaxListJson(String taxesString) {
        // A blank string yields Collections.emptyList(), which is immutable, so callers must not
        // add to the result.
        return StringUtils.isBlank(taxesString) ? Collections.emptyList() : TaxUtils.taxListFromJson(new JSONObject(taxesString));
    }

    /**
     * Parses a JSON representation into a list of {@link CfdiImpuestoDto}.
     *
     * @param taxesJson The JSONObject representation of taxes.
     * @return A list of {@link CfdiImpuestoDto}.
     */
    public static List<CfdiImpuestoDto> taxListFromJson(JSONObject taxesJson) {
        if (taxesJson == null || taxesJson.length() == 0) {
            return Collections.emptyList();
        }

        final List<CfdiImpuestoDto> taxes = new ArrayList<>();
        for (String key : taxesJson.keySet()) {
            taxes.add(new CfdiImpuestoDto(key, taxesJson.getJSONObject(key)));
        }

        // Sorted by posicion ascending, because JSON key order is not defined.
        return taxes.stream().sorted((x, y) -> x.getPosicion() - y.getPosicion())
                .collect(Collectors.toList());
    }

    /**
     * Converts a list of {@link CfdiImpuestoDto} to its JSON format.
     *
     * @param taxList The list of taxes to convert.
     * @return The JSON string representation of the taxes, or null if the list is empty or null.
     */
    public static String taxListToJson(List<CfdiImpuestoDto> taxList) {
        // Returns null, not "{}", for an empty or null list. The keys written match those read by
        // computeIvaBases and sumAmountsByType.
        if (taxList == null || taxList.size() == 0) return null;
        JSONObject impuestosJson = new JSONObject();

        for (CfdiImpuestoDto tax : taxList) {
            JSONObject t = new JSONObject();
            t.put("b", tax.getBase());
            t.put("s", tax.getSiglas());
            t.put("pos", tax.getPosicion());
            t.put("por", tax.getPorcentaje());
            t.put("t", tax.getTipo());
            t.put("l", tax.isLocal());
            t.put("v", tax.getValor());
            impuestosJson.put(tax.getNombreUnico(), t);
        }

        return impuestosJson.toString();
    }

    /**
     * Retrieves a map of income taxes by their IDs.
     *
     * @param ingresos The list of incomes.
     * @return A map of income IDs to their corresponding list of taxes.
     */
    public static Map<Integer, List<CfdiImpuestoDto>> taxesByIngresoId(List<IngresoDto> ingresos) {
        Map<Integer, List<CfdiImpuestoDto>> impuestos = new HashMap<>();
        for (IngresoDto ingreso : ingresos) {
            // A repeated income id keeps only the last list.
            impuestos.put(ingreso.getId(), TaxUtils.parseTaxListJson(ingreso.getImpuestos()));
        }
        return impuestos;
    }

    /**
     * Retrieves a map of expense taxes by their IDs.
     *
     * @param egresos The list of expenses.
     * @return A map of expense IDs to their corresponding list of taxes.
     */
    public static Map<Integer, List<CfdiImpuestoDto>> taxesByEgresoId(List<EgresoDto> egresos) {
        Map<Integer, List<CfdiImpuestoDto>> impuestos = new HashMap<>();
        for (EgresoDto egreso : egresos) {
            impuestos.put(egreso.getId(), TaxUtils.parseTaxListJson(egreso.getImpuestos()));
        }
        return impuestos;
    }

    /**
     * Parses tax bases from a JSON string into a {@link BasesImpuestos} object.
     *
     * @param impuestosJson The JSON string representing tax bases.
     * @return The {@link BasesImpuestos} object.
     */
    public static BasesImpuestos parseBasesImpuestos(String impuestosJson) {
        return TaxUtils.sumBasesImpuestos(new JSONObject(impuestosJson));
    }

    /**
     * Sums up tax base amounts from a JSON object and calculates totals.
     *
     * @param impuestosJson The JSON object representing tax bases.
     * @return A {@link BasesImpuestos} object containing computed tax bases.
     */
    public static BasesImpuestos sumBasesImpuestos(JSONObject impuestosJson) {
        BasesImpuestos basesImpuestos1 = new BasesImpuestos();

        // Each top-level entry must be an object holding the keys written by
        // fillTaxesJsonProrated.
        for (String errorType : impuestosJson.keySet()) {
            JSONObject impuestoJson = impuestosJson.getJSONObject(errorType);

            for (String key : impuestoJson.keySet()) {
                // "pag_mxn" is not a base and is ignored.
                if ("pag_mxn".equals(key)) continue;

                if ("imp".equals(key)) {
                    basesImpuestos1.baseIsr = NumericUtils.bgAdd(basesImpuestos1.baseIsr,
                            impuestoJson.getBigDecimal(key));
                } else if ("desc_imp".equals(key)) {
                    basesImpuestos1.descIsr = NumericUtils.bgAdd(basesImpuestos1.descIsr,
                            impuestoJson.getBigDecimal(key));
                } else if ("base_iva_gral".equals(key)) {
                    basesImpuestos1.baseIvaGral = NumericUtils.bgAdd(basesImpuestos1.baseIvaGral,
                            impuestoJson.getBigDecimal(key));
                } else if ("base_iva_zfn".equals(key)) {
                    basesImpuestos1.baseIvaZfn = NumericUtils.bgAdd(basesImpuestos1.baseIvaZfn,
                            impuestoJson.getBigDecimal(key));
                } else if ("base_iva_zfs".equals(key)) {
                    basesImpuestos1.baseIvaZfs = NumericUtils.bgAdd(basesImpuestos1.baseIvaZfs,
                            impuestoJson.getBigDecimal(key));
                } else if ("base_iva_cero".equals(key)) {
                    basesImpuestos1.baseIvaCero = NumericUtils.bgAdd(basesImpuestos1.baseIvaCero,
                            impuestoJson.getBigDecimal(key));
                } else if ("base_iva_exento".equals(key)) {
                    basesImpuestos1.baseIvaExento = NumericUtils.bgAdd(basesImpuestos1.baseIvaExento,
                            impuestoJson.getBigDecimal(key));
                } else if ("base_no_objeto".equals(key)) {
                    basesImpuestos1.baseNoObjeto = NumericUtils.bgAdd(basesImpuestos1.baseNoObjeto,
                            impuestoJson.getBigDecimal(key));
                } else if ("desc_iva_gral".equals(key)) {
                    basesImpuestos1.descIvaGral = NumericUtils.bgAdd(basesImpuestos1.descIvaGral,
                            impuestoJson.getBigDecimal(key));
                } else if ("desc_iva_zfn".equals(key)) {
                    basesImpuestos1.descIvaZfn = NumericUtils.bgAdd(basesImpuestos1.descIvaZfn,
                            impuestoJson.getBigDecimal(key));
                } else if ("desc_iva_zfs".equals(key)) {
                    basesImpuestos1.descIvaZfs = NumericUtils.bgAdd(basesImpuestos1.descIvaZfs,
                            impuestoJson.getBigDecimal(key));
                } else if ("desc_iva_cero".equals(key)) {
                    basesImpuestos1.descIvaCero = NumericUtils.bgAdd(basesImpuestos1.descIvaCero,
                            impuestoJson.getBigDecimal(key));
                } else if ("desc_iva_exento".equals(key)) {
                    basesImpuestos1.descIvaExento = NumericUtils.bgAdd(basesImpuestos1.descIvaExento,
                            impuestoJson.getBigDecimal(key));
                } else if ("desc_no_objeto".equals(key)) {
                    basesImpuestos1.descNoObjeto = NumericUtils.bgAdd(basesImpuestos1.descNoObjeto,
                            impuestoJson.getBigDecimal(key));
                } else {
                    // Any key not listed above is taken as a tax nombreUnico and summed per name
                    // into impuestosMap.
                    BigDecimal tmp = basesImpuestos1.impuestosMap.get(key);
                    tmp = NumericUtils.safeBg(tmp);
                    basesImpuestos1.impuestosMap.put(key, NumericUtils.bgAdd(tmp, impuestoJson.getBigDecimal(key)));
                }
            }
        }

        return basesImpuestos1;
    }

    /**
     * Gets the JSON representation of the income account from a movement.
     *
     * @param mov         The movement object.
     * @param ingresoJson The JSON object containing income details.
     * @return The JSON object of the income account.
     */
    public static JSONObject getCuentaIngresoJson(CuentaPorCobrarMovimientoDto mov, JSONObject ingresoJson) {
        // Throws JSONException when the account id is not present.
        return ingresoJson.getJSONObject(Integer.toString(mov.getCuentaIngresoId()));
    }

    /**
     * Gets the JSON representation of the expense account from a movement.
     *
     * @param mov        The movement object.
     * @param egresoJson The JSON object containing expense details.
     * @return The JSON object of the expense account.
     */
    public static JSONObject getCuentaEgresoJson(CuentaPorPagarMovimientoDto mov, JSONObject egresoJson) {
        final String tmp = Integer.toString(mov.getCuentaEgresoId());
        if (egresoJson.has(tmp)) {
            return egresoJson.getJSONObject(tmp);
        }
        // Falls back to the key "<id>_<parcialidad>". getJSONObject throws JSONException if
        // neither key exists.
        return egresoJson.getJSONObject(tmp + "_" + mov.getParcialidad());
    }

    /**
     * Gets the tax codes associated with a product.
     *
     * @param producto The product DTO object.
     * @return A list of tax codes.
     */
    public static List<String> getProductTaxCodes(ProductoDto producto) {
        if (StringUtils.isBlank(producto.getExtra())) {
            return Collections.emptyList();
        } else {
            JSONObject productoJson = new JSONObject(producto.getExtra());
            // Codes are read from the "imps" array. A blank extra or no array gives an immutable
            // empty list.
            if (!productoJson.has("imps")) {
                return Collections.emptyList();
            }
            final List<String> impuestosCodes = new ArrayList<>();
            JSONArray impuestosJson = productoJson.getJSONArray("imps");
            for (int i = 0; i < impuestosJson.length(); i++) {
                impuestosCodes.add(impuestosJson.getString(i));
            }
            return impuestosCodes;
        }
    }

    /**
     * Builds a list of {@link CfdiImpuestoDto} from a {@link VentaDto}.
     *
     * @param venta The sale DTO object.
     * @return The list of taxes.
     */
    public static List<CfdiImpuestoDto> getVentaTaxes(VentaDto venta) {
        List<CfdiImpuestoDto> taxes = new ArrayList<>();
        if (venta.getImpuestosJson() != null && venta.getImpuestosJson().length() > 0) {
            JSONObject impuestos = new JSONObject(venta.getImpuestosJson());
            for (String key : impuestos.keySet()) {
                taxes.add(new CfdiImpuestoDto(key, impuestos.getJSONObject(key)));
            }
            // Uses the DTO's natural ordering, where taxListFromJson sorts by posicion explicitly.
            taxes = taxes.stream().sorted().collect(Collectors.toList());
        }
        return taxes;
    }

    /**
     * A null string is treated as an empty object.
     */
    public static boolean taxesDiffer(String uno, String dos) {
        return taxesDifferJson(
                uno != null ? new JSONObject(uno) : new JSONObject(),
                dos != null ? new JSONObject(dos) : new JSONObject()
        );
    }

    public static boolean taxesDifferJson(JSONObject uno, JSONObject dos) {
        JSONObject d1 = uno != null ? uno : new JSONObject();
        JSONObject d2 = dos != null ? dos : new JSONObject();

        // hasDifferences walks only the keys of its first argument, so both directions are checked
        // to catch keys present on only one side.
        if (hasDifferences(d1, d2)) {
            return true;
        }

        if (hasDifferences(d2, d1)) {
            return true;
        }

        return false;
    }

    private static boolean hasDifferences(JSONObject obj1, JSONObject obj2) {
        for (String key : obj1.keySet()) {
            if (obj1.get(key) instanceof JSONObject) {
                if (!obj2.has(key)) {
                    return true;
                }
                // If the other side has this key with a non-object value, getJSONObject throws
                // instead of reporting a difference.
                if (hasDifferences(obj1.getJSONObject(key), obj2.getJSONObject(key))) {
                    return true;
                }
            } else if (!NumericUtils.eq(obj1.getBigDecimal(key), obj2.optBigDecimal(key, NumericUtils.ZERO))) {
                return true;
            }
        }
        return false;
    }
}
