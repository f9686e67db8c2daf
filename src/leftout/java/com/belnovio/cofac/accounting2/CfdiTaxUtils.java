/*
 * Static tax helpers for CFDI documents. They look up ISR tariff rows through ConfigService and
 * break an amount into excess, rate, fixed fee and total. They also pick the RIF reduction rate
 * from the bimesters elapsed since entry and map income to a factor. computeIvaBases splits an
 * amount into general, border-zone, zero-rate and exempt IVA bases, and
 * applyTaxDistributionWithCurrency prorates those bases and the tax amounts to a payment, converts
 * currency and writes them into a JSON object whose field names sumBasesFromJson reads. Taxes are
 * kept as JSON objects keyed by nombreUnico, which parseTaxesFromJson and serializeTaxes turn into
 * and out of CfdiImpuestoDto lists for mergePaymentTaxes and prorateIngresoTaxes to combine and
 * scale. The class holds no state: results go back as return values or through the JSON objects
 * and Swing combo boxes passed in.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.report.ConfigService;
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
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CfdiTaxUtils {
   public static final int MODE_0 = 0;
   public static final int MODE_1 = 1;
   public static final int MODE_2 = 2;
   public static final int MODE_3 = 3;
   public static final int MODE_4 = 4;
   public static final int MODE_5 = 5;
   public static final int MODE_6 = 6;

   /**
    * Looks up the "Actividad Empresarial y Profesional" tariff row for the year and for the
    * periodicity that MonthNames derives from the month, then breaks the amount down with
    * computeIsrBreakdown.
    */
   public static BigDecimal[] calculateIsrByMonth(ConfigService configService, int year, Month month, BigDecimal amount) {
      // Zero or negative amounts skip the lookup and return seven zeros, the same length and
      // layout as computeIsrBreakdown's result, so callers can index the array the same way in
      // both cases.
      if (NumericUtils.lteZero(amount)) {
         return new BigDecimal[]{NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO};
      } else {
         // The last two filters pick the bracket that contains the amount, with both the lower and
         // the upper limit inclusive.
         List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.aplicapara", "Actividad Empresarial y Profesional"), FilterFactory.eq("e.periodicidad", MonthNames.getPeriodicidad(month)), FilterFactory.eq("e.anio", year), FilterFactory.lte("e.limiteInferior", amount), FilterFactory.gte("e.limiteSuperior", amount));
         IsrProvisionesDto tarifa = configService.findIsrProvisiones(filters);
         // No matching row is treated as an error rather than as a zero tax, and the message shows
         // the amount that found no bracket.
         if (tarifa == null) {
            throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormatSixDigits.format(amount));
         } else {
            return computeIsrBreakdown(tarifa, amount);
         }
      }
   }

   /**
    * Same flow as calculateIsrByMonth but for the "Arrendamiento" tariff, with the quarterly flag
    * choosing between the "Trimestral" and "Mensual" tables.
    */
   public static BigDecimal[] calculateIsrRent(ConfigService configService, int year, boolean quarterly, BigDecimal amount) {
      if (NumericUtils.lteZero(amount)) {
         return new BigDecimal[]{NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO};
      } else {
         List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.aplicapara", "Arrendamiento"), FilterFactory.eq("e.periodicidad", quarterly ? "Trimestral" : "Mensual"), FilterFactory.eq("e.anio", year), FilterFactory.lte("e.limiteInferior", amount), FilterFactory.gte("e.limiteSuperior", amount));
         IsrProvisionesDto tarifa = configService.findIsrProvisiones(filters);
         if (tarifa == null) {
            throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormatSixDigits.format(amount));
         } else {
            return computeIsrBreakdown(tarifa, amount);
         }
      }
   }

   /**
    * Uses only the "Bimestral" rows of the "Incorporacion Fiscal" table, so the amount passed in
    * is matched against two-month brackets.
    */
   public static BigDecimal[] calculateIsrIncorporacionFiscal(ConfigService configService, int year, BigDecimal amount) {
      if (NumericUtils.lteZero(amount)) {
         return new BigDecimal[]{NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO};
      } else {
         List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.aplicapara", "Incorporacion Fiscal"), FilterFactory.eq("e.periodicidad", "Bimestral"), FilterFactory.eq("e.anio", year), FilterFactory.lte("e.limiteInferior", amount), FilterFactory.gte("e.limiteSuperior", amount));
         IsrProvisionesDto tarifa = configService.findIsrProvisiones(filters);
         if (tarifa == null) {
            throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormatSixDigits.format(amount));
         } else {
            BigDecimal[] breakdown = computeIsrBreakdown(tarifa, amount);
            // Only the total at index 6 is rounded to whole units. The excess, tax on excess and
            // fixed fee keep their decimals, so index 6 may differ from index 4 plus index 5 by up
            // to half a unit.
            breakdown[6] = NumericUtils.bgRound(breakdown[6], 0);
            return breakdown;
         }
      }
   }

   /**
    * The annual lookup filters only on year and on the bracket containing the amount, with no
    * applicability or periodicity. Passing IsrAnualDto to computeIsrBreakdown requires it to be an
    * IsrDto.
    */
   public static BigDecimal[] calculateIsrAnnual(ConfigService configService, int year, BigDecimal amount) {
      if (NumericUtils.lteZero(amount)) {
         return new BigDecimal[]{NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO};
      } else {
         List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.anio", year), FilterFactory.lte("e.limiteinferior", amount), FilterFactory.gte("e.limitesuperior", amount));
         IsrAnualDto tarifa = configService.findIsrAnual(filters);
         if (tarifa == null) {
            throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormatSixDigits.format(amount));
         } else {
            return computeIsrBreakdown(tarifa, amount);
         }
      }
   }

   // Returns {amount, lower limit, excess, excess percentage, tax on excess, fixed fee, total ISR}
   public static BigDecimal[] computeIsrBreakdown(IsrDto tarifa, BigDecimal amount) {
      // The excess is the amount less the row's lower limit, and the tax on the excess is rounded
      // to 2 decimals before the fixed fee is added. Example: 10,000 in a bracket starting at
      // 8,000 at 10% with a fixed fee of 500 gives an excess of 2,000, a tax on excess of 200.00
      // and a total of 700.00.
      BigDecimal limiteInferior = tarifa.getLimiteInferior();
      BigDecimal excedente = NumericUtils.bgDel(amount, limiteInferior);
      BigDecimal porcentajeExcedente = tarifa.getPorcentajeExcedente();
      BigDecimal impuestoExcedente = NumericUtils.bgAmountOfPercent(excedente, porcentajeExcedente);
      impuestoExcedente = NumericUtils.bgRound(impuestoExcedente, 2);
      BigDecimal cuotaFija = tarifa.getCuotaFija();
      BigDecimal total = NumericUtils.bgAdd(impuestoExcedente, cuotaFija);
      return new BigDecimal[]{amount, limiteInferior, excedente, porcentajeExcedente, impuestoExcedente, cuotaFija, total};
   }

   /**
    * Returns the RIF rate for the RIF year that the given year and bimester fall in, counted from
    * the entry date. It throws if the year is before the entry year, if the entry year is before
    * 2014, or once the count passes the tenth RIF year.
    */
   public static BigDecimal calculateRifRate(Date entryDate, int year, int bimester) {
      Calendar calendar = DateUtils.getCalendar();
      calendar.setTime(entryDate);
      // Calendar field 1 is YEAR and field 2 is MONTH, which is zero-based, so January is 0.
      int entryYear = calendar.get(1);
      if (year < entryYear) {
         throw new RuntimeException("El año que está calculando es menor al año de ingreso al RIF");
      } else if (entryYear < 2014) {
         throw new RuntimeException("El año de ingreso al RIF es inválido: " + entryYear);
      } else {
         // Periods are encoded as year * 10 + bimester; subtracting 4 per year leaves the count of elapsed bimesters
         int currentPeriod = year * 10 + bimester;
         int entryMonth = calendar.get(2);
         // The zero-based month divided by 2, plus 1, gives bimester 1 to 6: January and February
         // are 1, November and December are 6.
         int entryBimester = entryMonth / 2 + 1;
         int entryPeriod = entryYear * 10 + entryBimester;
         // Example: an entry in March 2015 gives bimester 2 and period 20152. Year 2016, bimester
         // 3 gives period 20163, and 20163 - 20152 - 4 = 7 elapsed bimesters, which falls in RIF
         // year 2. Each bracket below spans six bimesters.
         int elapsedBimesters = currentPeriod - entryPeriod - (year - entryYear) * 4;
         byte rifYear = 0;
         if (elapsedBimesters < 6) {
            rifYear = 1;
         } else if (elapsedBimesters < 12) {
            rifYear = 2;
         } else if (elapsedBimesters < 18) {
            rifYear = 3;
         } else if (elapsedBimesters < 24) {
            rifYear = 4;
         } else if (elapsedBimesters < 30) {
            rifYear = 5;
         } else if (elapsedBimesters < 36) {
            rifYear = 6;
         } else if (elapsedBimesters < 42) {
            rifYear = 7;
         } else if (elapsedBimesters < 48) {
            rifYear = 8;
         } else if (elapsedBimesters < 54) {
            rifYear = 9;
         } else if (elapsedBimesters < 60) {
            rifYear = 10;
         } else {
            rifYear = 11;
         }

         // Entrants from 2014 move back one RIF year, so they stay on each rate a year longer.
         // Because rifYear never exceeds 11, they always reach a case and never the limit
         // exception. Example: entry in January 2014 with year 2015, bimester 1 gives 6 elapsed
         // bimesters, RIF year 2, shifted to 1.
         if (entryYear == 2014 && rifYear > 1) {
            --rifYear;
         }


         // Only rifYear 11 reaches the default, which happens for entrants after 2014 with 60 or
         // more elapsed bimesters.
         switch (rifYear) {
            case 1 -> {
               return MonthNames.RIF_RATE_YEAR_1;
            }
            case 2 -> {
               return MonthNames.RIF_RATE_YEAR_2;
            }
            case 3 -> {
               return MonthNames.RIF_RATE_YEAR_3;
            }
            case 4 -> {
               return MonthNames.RIF_RATE_YEAR_4;
            }
            case 5 -> {
               return MonthNames.RIF_RATE_YEAR_5;
            }
            case 6 -> {
               return MonthNames.RIF_RATE_YEAR_6;
            }
            case 7 -> {
               return MonthNames.RIF_RATE_YEAR_7;
            }
            case 8 -> {
               return MonthNames.RIF_RATE_YEAR_8;
            }
            case 9 -> {
               return MonthNames.RIF_RATE_YEAR_9;
            }
            case 10 -> {
               return MonthNames.RIF_RATE_YEAR_10;
            }
            default -> throw new RuntimeException("El contribuyente ha cumplido el límite para tributar en el RIF");
         }
      }
   }

   /**
    * Runs the same entry-date checks as calculateRifRate, so invalid dates fail either way. When
    * applyReduction is false it returns the year-1 rate without counting bimesters.
    */
   public static BigDecimal calculateRifRateOptional(Date entryDate, int year, int bimester, boolean applyReduction) {
      Calendar calendar = DateUtils.getCalendar();
      calendar.setTime(entryDate);
      int entryYear = calendar.get(1);
      if (year < entryYear) {
         throw new RuntimeException("El año que está calculando es menor al año de ingreso al RIF");
      } else if (entryYear < 2014) {
         throw new RuntimeException("El año de ingreso al RIF es inválido: " + entryYear);
      } else if (!applyReduction) {
         return MonthNames.RIF_RATE_YEAR_1;
      } else {
         // Periods are encoded as year * 10 + bimester; subtracting 4 per year leaves the count of elapsed bimesters
         int currentPeriod = year * 10 + bimester;
         int entryMonth = calendar.get(2);
         int entryBimester = entryMonth / 2 + 1;
         int entryPeriod = entryYear * 10 + entryBimester;
         // Same arithmetic as calculateRifRate. Within the entry year, entry bimester 1 and
         // bimester 2 give 1 elapsed bimester, which is RIF year 1.
         int elapsedBimesters = currentPeriod - entryPeriod - (year - entryYear) * 4;
         byte rifYear = 0;
         if (elapsedBimesters < 6) {
            rifYear = 1;
         } else if (elapsedBimesters < 12) {
            rifYear = 2;
         } else if (elapsedBimesters < 18) {
            rifYear = 3;
         } else if (elapsedBimesters < 24) {
            rifYear = 4;
         } else if (elapsedBimesters < 30) {
            rifYear = 5;
         } else if (elapsedBimesters < 36) {
            rifYear = 6;
         } else if (elapsedBimesters < 42) {
            rifYear = 7;
         } else if (elapsedBimesters < 48) {
            rifYear = 8;
         } else if (elapsedBimesters < 54) {
            rifYear = 9;
         } else if (elapsedBimesters < 60) {
            rifYear = 10;
         } else {
            rifYear = 11;
         }

         // As in calculateRifRate, 2014 entrants shift back one RIF year and so never reach the
         // default case.
         if (entryYear == 2014 && rifYear > 1) {
            --rifYear;
         }


         switch (rifYear) {
            case 1 -> {
               return MonthNames.RIF_RATE_YEAR_1;
            }
            case 2 -> {
               return MonthNames.RIF_RATE_YEAR_2;
            }
            case 3 -> {
               return MonthNames.RIF_RATE_YEAR_3;
            }
            case 4 -> {
               return MonthNames.RIF_RATE_YEAR_4;
            }
            case 5 -> {
               return MonthNames.RIF_RATE_YEAR_5;
            }
            case 6 -> {
               return MonthNames.RIF_RATE_YEAR_6;
            }
            case 7 -> {
               return MonthNames.RIF_RATE_YEAR_7;
            }
            case 8 -> {
               return MonthNames.RIF_RATE_YEAR_8;
            }
            case 9 -> {
               return MonthNames.RIF_RATE_YEAR_9;
            }
            case 10 -> {
               return MonthNames.RIF_RATE_YEAR_10;
            }
            default -> throw new RuntimeException("El contribuyente ha cumplido el límite para tributar en el RIF");
         }
      }
   }

   /**
    * Maps a two-month income amount to a factor through inclusive upper thresholds. Example:
    * 60,000 is above 50,000 and not above 83,333.33, so it gets 1.5. Amounts above 3,500,000
    * return zero, not 2.5.
    */
   public static BigDecimal getBimonthlyIncomeFactor(BigDecimal amount) {
      if (NumericUtils.lte(amount, NumericUtils.newBg(25000))) {
         return NumericUtils.ONE;
      } else if (NumericUtils.lte(amount, NumericUtils.newBg(50000))) {
         return NumericUtils.newBg(1.1);
      } else if (NumericUtils.lte(amount, NumericUtils.newBg(83333.33))) {
         return NumericUtils.newBg(1.5);
      } else if (NumericUtils.lte(amount, NumericUtils.newBg(208333.33))) {
         return NumericUtils.newBg(2);
      } else {
         // The top cap of 3,500,000 is the same one getAnnualIncomeFactor uses, although the
         // thresholds above it here are two-month figures.
         return NumericUtils.lte(amount, NumericUtils.newBg(3500000)) ? NumericUtils.newBg(2.5) : NumericUtils.ZERO;
      }
   }

   /**
    * Annual counterpart of getBimonthlyIncomeFactor with inclusive thresholds. Example: exactly
    * 1,000,000 gets 1.5, while 1,000,000.01 gets 2. Amounts above 3,500,000 return zero.
    */
   public static BigDecimal getAnnualIncomeFactor(BigDecimal amount) {
      if (NumericUtils.lte(amount, NumericUtils.newBg(300000))) {
         return NumericUtils.ONE;
      } else if (NumericUtils.lte(amount, NumericUtils.newBg(600000))) {
         return NumericUtils.newBg(1.1);
      } else if (NumericUtils.lte(amount, NumericUtils.newBg(1000000))) {
         return NumericUtils.newBg(1.5);
      } else if (NumericUtils.lte(amount, NumericUtils.newBg(2500000))) {
         return NumericUtils.newBg(2);
      } else {
         return NumericUtils.lte(amount, NumericUtils.newBg(3500000)) ? NumericUtils.newBg(2.5) : NumericUtils.ZERO;
      }
   }

   /**
    * Starts from "imp", which must be present or getBigDecimal throws JSONException. Each
    * transferred tax is then added and every other tax subtracted, read by its nombreUnico, with
    * missing keys counting as zero. Example: imp 1,000 with transferred IVA of 160 and a retention
    * of 100 gives 1,060.
    */
   public static BigDecimal sumTaxAmounts(JSONObject json, List<? extends CfdiImpuestoDto> impuestos) {
      BigDecimal total = json.getBigDecimal("imp");
      if (impuestos.size() > 0) {
         Iterator impuestoIterator = impuestos.iterator();

         while(impuestoIterator.hasNext()) {
            CfdiImpuestoDto impuesto = (CfdiImpuestoDto)impuestoIterator.next();
            if (CurrencyUtils.isTraslado(impuesto.getTipo())) {
               total = NumericUtils.bgAdd(total, json.optBigDecimal(impuesto.getNombreUnico(), NumericUtils.ZERO));
            } else {
               total = NumericUtils.bgDel(total, json.optBigDecimal(impuesto.getNombreUnico(), NumericUtils.ZERO));
            }
         }
      }

      return total;
   }

   /**
    * Parses the string and delegates; malformed JSON throws JSONException.
    */
   public static BigDecimal sumSignedAmountsFromJson(String json) {
      return sumSignedAmounts(new JSONObject(json));
   }

   /**
    * Expects the layout serializeTaxes writes: each key maps to an object with type "t" and value
    * "v". Transferred types add and the rest subtract. A missing "v" counts as zero, a missing "t"
    * throws, and an empty object totals zero.
    */
   public static BigDecimal sumSignedAmounts(JSONObject json) {
      BigDecimal total = NumericUtils.ZERO;

      Iterator keyIterator = json.keySet().iterator();
      while(keyIterator.hasNext()) {
         String key = (String)keyIterator.next();
         JSONObject tax = json.getJSONObject(key);
         String tipo = tax.getString("t");
         BigDecimal valor = tax.optBigDecimal("v", NumericUtils.ZERO);
         total = CurrencyUtils.isTraslado(tipo) ? NumericUtils.bgAdd(total, valor) : NumericUtils.bgDel(total, valor);
      }

      return total;
   }

   /**
    * Passes null for the payment currency and its rate, so only the document currency decides the
    * conversion at the end of applyTaxDistributionWithCurrency.
    */
   public static void applyTaxDistribution(JSONObject json, BigDecimal subtotal, BigDecimal descuento, String moneda, BigDecimal tipoCambio, List<CfdiImpuestoDto> impuestos, List<? extends CfdiPartidaDto> partidas, BigDecimal montoPagado) {
      applyTaxDistributionWithCurrency(json, subtotal, descuento, moneda, tipoCambio, null, null, impuestos, partidas, montoPagado);
   }

   /**
    * Writes into json the ISR base "imp", the four IVA bases and four IVA discounts from
    * computeIvaBases, and each tax amount under its nombreUnico, all scaled to the share of the
    * total that was paid. It then converts every entry in json by currency. json is changed in
    * place, and any keys it already held are converted too.
    */
   public static void applyTaxDistributionWithCurrency(JSONObject json, BigDecimal subtotal, BigDecimal descuento, String moneda, BigDecimal tipoCambio, String monedaPago, BigDecimal tipoCambioPago, List<CfdiImpuestoDto> impuestos, List<? extends CfdiPartidaDto> partidas, BigDecimal montoPagado) {
      BasesIva bases = computeIvaBases(subtotal, descuento, impuestos, partidas);
      BigDecimal total = CurrencyUtils.calculateTotal(subtotal, descuento, impuestos);
      CfdiImpuestoDto impuesto;
      // A payment equal to the total copies the amounts unscaled. Only this branch leaves out
      // taxes that round to zero or below; the partial branch writes every tax.
      if (NumericUtils.eq(montoPagado, total)) {
         json.put("imp", CurrencyUtils.netOfDiscount(subtotal, descuento));
         json.put("base_iva_gral", bases.baseIvaGral);
         json.put("base_iva_zfn", bases.baseIvaZfn);
         json.put("base_iva_cero", bases.baseIvaCero);
         json.put("base_iva_exento", bases.baseIvaExento);
         json.put("desc_iva_gral", bases.descIvaGral);
         json.put("desc_iva_zfn", bases.descIvaZfn);
         json.put("desc_iva_cero", bases.descIvaCero);
         json.put("desc_iva_exento", bases.descIvaExento);
         Iterator impuestoIterator = impuestos.iterator();

         while(impuestoIterator.hasNext()) {
            impuesto = (CfdiImpuestoDto)impuestoIterator.next();
            BigDecimal valor = CurrencyUtils.roundAmount(impuesto.getValor());
            if (NumericUtils.gtZero(valor)) {
               json.put(impuesto.getNombreUnico(), valor);
            }
         }
      } else {
         // Each figure is scaled by the paid share and rounded on its own, so the written fields
         // need not add up exactly. Paying half the total halves each base, discount and tax
         // amount.
         BigDecimal percentage = NumericUtils.bgPercentOf(montoPagado, total);
         json.put("imp", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(CurrencyUtils.netOfDiscount(subtotal, descuento), percentage)));
         json.put("base_iva_gral", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(bases.baseIvaGral, percentage)));
         json.put("base_iva_zfn", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(bases.baseIvaZfn, percentage)));
         json.put("base_iva_cero", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(bases.baseIvaCero, percentage)));
         json.put("base_iva_exento", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(bases.baseIvaExento, percentage)));
         json.put("desc_iva_gral", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(bases.descIvaGral, percentage)));
         json.put("desc_iva_zfn", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(bases.descIvaZfn, percentage)));
         json.put("desc_iva_cero", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(bases.descIvaCero, percentage)));
         json.put("desc_iva_exento", CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(bases.descIvaExento, percentage)));
         Iterator impuestoIterator = impuestos.iterator();

         while(impuestoIterator.hasNext()) {
            impuesto = (CfdiImpuestoDto)impuestoIterator.next();
            BigDecimal valor = CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(impuesto.getValor(), percentage));
            json.put(impuesto.getNombreUnico(), valor);
         }
      }

      // Conversion runs over every key in json.keySet(), and each value must read as a BigDecimal
      // or getBigDecimal throws. put only replaces the values of existing keys, so the iteration
      // over the keys is not disturbed.
      if (monedaPago == null) {
         // With no payment currency, foreign-currency amounts are multiplied by the document's
         // exchange rate, and national-currency documents are left as they are.
         if (!CurrencyUtils.isNationalCurrency(moneda, tipoCambio)) {
            Iterator keyIterator = json.keySet().iterator();

            while(keyIterator.hasNext()) {
               String key = (String)keyIterator.next();
               json.put(key, CurrencyUtils.roundAmount(NumericUtils.bgMuliply(json.getBigDecimal(key), tipoCambio)));
            }
         }

      } else if (moneda.equals(monedaPago)) {
         if (!CurrencyUtils.isNationalCurrency(moneda, tipoCambio)) {
            Iterator keyIterator = json.keySet().iterator();

            while(keyIterator.hasNext()) {
               String key = (String)keyIterator.next();
               json.put(key, CurrencyUtils.roundAmount(NumericUtils.bgMuliply(json.getBigDecimal(key), tipoCambio)));
            }
         }

      } else if (CurrencyUtils.isNationalCurrency(moneda, tipoCambio) && !"MXN".equals(monedaPago)) {
         Iterator keyIterator = json.keySet().iterator();

         while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            json.put(key, CurrencyUtils.roundAmount(NumericUtils.bgDivide(json.getBigDecimal(key), tipoCambioPago)));
         }
      }

   }

   /**
    * Bases are kept before discount, with the discount in the paired desc field. If any partida
    * has a tax string, every partida is classified from its own taxes. Otherwise the bases come
    * from the document-level tax list and the subtotal.
    */
   public static BasesIva computeIvaBases(BigDecimal subtotal, BigDecimal descuento, List<? extends CfdiImpuestoDto> impuestos, List<? extends CfdiPartidaDto> partidas) {
      boolean hasPartidaTaxes = false;
      Iterator partidaIterator = partidas.iterator();

      while(partidaIterator.hasNext()) {
         CfdiPartidaDto partida = (CfdiPartidaDto)partidaIterator.next();
         if (partida.getImpuestos() != null) {
            hasPartidaTaxes = true;
            break;
         }
      }

      BasesIva bases = new BasesIva();
      if (!hasPartidaTaxes) {
         // Without per-line taxes, derive the general IVA base from the first transferred IVA
         Iterator impuestoIterator = impuestos.iterator();

         while(impuestoIterator.hasNext()) {
            CfdiImpuestoDto impuesto = (CfdiImpuestoDto)impuestoIterator.next();
            BigDecimal valor = CurrencyUtils.roundAmount(impuesto.getValor());
            if (CurrencyUtils.isTraslado(impuesto.getTipo()) && "IVA".equals(impuesto.getSiglas()) && NumericUtils.gtZero(impuesto.getPorcentaje())) {
               // The base is back-calculated from the tax and its rate, e.g. IVA of 160 at 16
               // gives 160 × 100 / 16 = 1,000. The first matching tax wins and later IVA taxes are
               // ignored.
               bases.baseIvaGral = CurrencyUtils.roundAmount(NumericUtils.bgDivide(NumericUtils.bgMuliply(valor, NumericUtils.ONE_HUNDRED), impuesto.getPorcentaje()));
               bases.ivaGral = valor;
               break;
            }
         }

         if (NumericUtils.gtZero(bases.ivaGral)) {
            BigDecimal neto = NumericUtils.bgDel(subtotal, NumericUtils.safeBg(descuento));
            // A gap of at least 1 between the net amount and the derived base is taken as exempt
            // income; a smaller gap is taken as rounding, and the net amount becomes the general
            // base. Example: subtotal 1,500 with no discount and IVA of 160 at 16 gives a general
            // base of 1,000 and an exempt base of 500.
            if (NumericUtils.gte(NumericUtils.bgDel(neto, bases.baseIvaGral).abs(), NumericUtils.ONE)) {
               bases.baseIvaExento = NumericUtils.bgDel(neto, bases.baseIvaGral);
            } else {
               bases.baseIvaGral = neto;
            }

            // The whole discount goes to the general base and is added back, so that base is
            // stated before discount like the per-partida branch. The exempt part gets none of it.
            bases.descIvaGral = NumericUtils.safeBg(descuento);
            bases.baseIvaGral = NumericUtils.bgAdd(bases.baseIvaGral, bases.descIvaGral);
            return bases;
         }

         // With no positive transferred IVA, the whole gross subtotal is exempt and the discount
         // is recorded against it.
         bases.baseIvaExento = subtotal;
         bases.descIvaExento = NumericUtils.safeBg(descuento);
         return bases;
      }

      partidaIterator = partidas.iterator();

      while(partidaIterator.hasNext()) {
         CfdiPartidaDto partida = (CfdiPartidaDto)partidaIterator.next();
         BigDecimal partidaDescuento = NumericUtils.safeBg(partida.getDescuento());
         // In this mode a partida with a null tax string still counts, wholly as exempt, at its
         // importe.
         if (partida.getImpuestos() != null) {
            boolean hasIva = false;
            JSONObject partidaImpuestos = new JSONObject(partida.getImpuestos());
            Iterator keyIterator = partidaImpuestos.keySet().iterator();

            while(keyIterator.hasNext()) {
               String key = (String)keyIterator.next();
               JSONObject tax = partidaImpuestos.getJSONObject(key);
               // Only IVA entries whose type is not "Retension" are classified; other taxes in the
               // same partida are skipped.
               if ("IVA".equals(tax.get("s")) && !"Retension".equals(tax.get("t"))) {
                  hasIva = true;
                  // The partida's discount is added to the entry's "b" base to restate it before
                  // discount. A partida with several IVA entries adds its discount once per entry.
                  BigDecimal base = NumericUtils.bgAdd(tax.optBigDecimal("b", NumericUtils.ZERO), partidaDescuento);
                  if ("TrasladoExento".equals(tax.get("t"))) {
                     bases.baseIvaExento = NumericUtils.bgAdd(bases.baseIvaExento, base);
                     bases.descIvaExento = NumericUtils.bgAdd(bases.descIvaExento, partidaDescuento);
                  } else if (NumericUtils.eqZero(tax.getBigDecimal("por"))) {
                     bases.baseIvaCero = NumericUtils.bgAdd(bases.baseIvaCero, base);
                     bases.descIvaCero = NumericUtils.bgAdd(bases.descIvaCero, partidaDescuento);
                  } else if (NumericUtils.eq(tax.getBigDecimal("por"), MonthNames.IVA_ZFN_RATE)) {
                     bases.baseIvaZfn = NumericUtils.bgAdd(bases.baseIvaZfn, base);
                     bases.descIvaZfn = NumericUtils.bgAdd(bases.descIvaZfn, partidaDescuento);
                     bases.ivaGral = NumericUtils.bgAdd(bases.ivaGral, tax.optBigDecimal("v", NumericUtils.ZERO));
                  } else {
                     bases.baseIvaGral = NumericUtils.bgAdd(bases.baseIvaGral, base);
                     bases.descIvaGral = NumericUtils.bgAdd(bases.descIvaGral, partidaDescuento);
                     bases.ivaGral = NumericUtils.bgAdd(bases.ivaGral, tax.optBigDecimal("v", NumericUtils.ZERO));
                  }
               }
            }

            // A partida whose tax string has no qualifying IVA entry counts as exempt at its
            // importe.
            if (!hasIva) {
               bases.baseIvaExento = NumericUtils.bgAdd(bases.baseIvaExento, partida.getImporte());
               bases.descIvaExento = NumericUtils.bgAdd(bases.descIvaExento, partidaDescuento);
            }
            continue;
         }

         bases.baseIvaExento = NumericUtils.bgAdd(bases.baseIvaExento, partida.getImporte());
         bases.descIvaExento = NumericUtils.bgAdd(bases.descIvaExento, partidaDescuento);
      }

      return bases;
   }

   /**
    * Combines the taxes of all movements of one payment into one entry per nombreUnico, with
    * transferred taxes first and then the rest, each group in first-seen order. Each accumulator
    * is a new CfdiImpuestoDto built from the first occurrence's descriptive fields with zero
    * amounts.
    */
   public static List<CfdiImpuestoDto> mergePaymentTaxes(PagoIngresoDto pago, List<MovimientoPagoIngresoDto> movimientos) {
      LinkedHashMap trasladosMap = new LinkedHashMap();
      LinkedHashMap retencionesMap = new LinkedHashMap();
      Iterator movimientoIterator = movimientos.iterator();

      while(movimientoIterator.hasNext()) {
         MovimientoPagoIngresoDto movimiento = (MovimientoPagoIngresoDto)movimientoIterator.next();
         Iterator taxIterator = parseTaxesFromJson(movimiento.getImpuestos()).iterator();

         while(taxIterator.hasNext()) {
            CfdiImpuestoDto tax = (CfdiImpuestoDto)taxIterator.next();
            LinkedHashMap target;
            if (CurrencyUtils.isTraslado(tax.getTipo())) {
               target = trasladosMap;
            } else {
               target = retencionesMap;
            }

            if (!target.containsKey(tax.getNombreUnico())) {
               target.put(tax.getNombreUnico(), new CfdiImpuestoDto(tax.getNombreUnico(), NumericUtils.ZERO, tax.getSiglas(), tax.getTipo(), tax.getPosicion(), tax.getPorcentaje(), tax.isLocal(), NumericUtils.ZERO));
            }

            CfdiImpuestoDto accumulated = (CfdiImpuestoDto)target.get(tax.getNombreUnico());
            // Movements whose income document shares the payment's currency add as they are.
            // Others are divided by the movement's exchange rate and rounded to 6 decimals first.
            // Example: two same-currency movements with IVA of 16 and 32 merge into one entry of
            // 48.
            if (pago.getMoneda().equals(movimiento.getIngresoMoneda())) {
               accumulated.setBase(CurrencyUtils.sum(accumulated.getBase(), tax.getBase()));
               accumulated.setValor(CurrencyUtils.sum(accumulated.getValor(), tax.getValor()));
            } else {
               BigDecimal convertedBase = NumericUtils.bgRound(NumericUtils.bgDivide(tax.getBase(), movimiento.getTipoCambio()), 6);
               BigDecimal convertedValor = NumericUtils.bgRound(NumericUtils.bgDivide(tax.getValor(), movimiento.getTipoCambio()), 6);
               accumulated.setBase(CurrencyUtils.sum(accumulated.getBase(), convertedBase));
               accumulated.setValor(CurrencyUtils.sum(accumulated.getValor(), convertedValor));
            }
         }
      }

      ArrayList result = new ArrayList();
      trasladosMap.values().forEach((value) -> result.add(value));
      retencionesMap.values().forEach((value) -> result.add(value));

      // Positions are renumbered 1 to n in the final order, replacing any position read from the
      // movements.
      for(int index = 0; index < result.size(); ++index) {
         CfdiImpuestoDto tax = (CfdiImpuestoDto)result.get(index);
         tax.setPosicion(index + 1);
      }

      return result;
   }

   /**
    * Sums across partidas the non-local taxes that also appear at document level, then scales them
    * to the share of the document total that was paid. Partida-only taxes, local taxes and
    * document taxes that no partida carries are dropped.
    */
   public static List<CfdiImpuestoDto> prorateIngresoTaxes(IngresoDto ingreso, List<PartidaIngresoDto> partidas, BigDecimal montoPagado) {
      List<CfdiImpuestoDto> ingresoTaxes = parseTaxesFromJson(ingreso.getImpuestos());
      HashMap accumulatedMap = new HashMap();
      Iterator partidaIterator = partidas.iterator();

      while(partidaIterator.hasNext()) {
         PartidaIngresoDto partida = (PartidaIngresoDto)partidaIterator.next();
         List<CfdiImpuestoDto> partidaTaxes = parseTaxesFromJson(partida.getImpuestos());
         // Collectors.toMap throws IllegalStateException if one partida holds two non-local taxes
         // with the same nombreUnico.
         Map<String, CfdiImpuestoDto> partidaTaxMap = partidaTaxes.stream().filter((item) -> !item.isLocal()).collect(Collectors.toMap((item) -> item.getNombreUnico(), (item) -> item));
         Iterator ingresoTaxIterator = ingresoTaxes.iterator();

         while(ingresoTaxIterator.hasNext()) {
            CfdiImpuestoDto ingresoTax = (CfdiImpuestoDto)ingresoTaxIterator.next();
            if (partidaTaxMap.containsKey(ingresoTax.getNombreUnico())) {
               CfdiImpuestoDto partidaTax = partidaTaxMap.get(ingresoTax.getNombreUnico());
               if (!accumulatedMap.containsKey(ingresoTax.getNombreUnico())) {
                  // The first matching partida's parsed tax object becomes the accumulator and is
                  // changed by later additions. It was freshly parsed, so nothing outside sees the
                  // change, and its position comes from that partida.
                  accumulatedMap.put(ingresoTax.getNombreUnico(), partidaTax);
               } else {
                  CfdiImpuestoDto accumulated = (CfdiImpuestoDto)accumulatedMap.get(ingresoTax.getNombreUnico());
                  accumulated.setBase(CurrencyUtils.sum(accumulated.getBase(), partidaTax.getBase()));
                  accumulated.setValor(CurrencyUtils.sum(accumulated.getValor(), partidaTax.getValor()));
               }
            }
         }
      }

      // Results follow the order of the document's tax list, which parseTaxesFromJson sorts by
      // position.
      ArrayList orderedTaxes = new ArrayList();
      Iterator ingresoTaxIterator = ingresoTaxes.iterator();

      while(ingresoTaxIterator.hasNext()) {
         CfdiImpuestoDto ingresoTax = (CfdiImpuestoDto)ingresoTaxIterator.next();
         if (accumulatedMap.containsKey(ingresoTax.getNombreUnico())) {
            orderedTaxes.add((CfdiImpuestoDto)accumulatedMap.get(ingresoTax.getNombreUnico()));
         }
      }

      BigDecimal total = ingreso.getTotal();
      // Example: paying 580 of a 1,160 document halves each base and value, each rounded on its
      // own.
      BigDecimal percentage = NumericUtils.bgPercentOf(montoPagado, total);
      ArrayList result = new ArrayList();
      Iterator orderedIterator = orderedTaxes.iterator();

      while(orderedIterator.hasNext()) {
         CfdiImpuestoDto tax = (CfdiImpuestoDto)orderedIterator.next();
         BigDecimal base = CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(tax.getBase(), percentage));
         BigDecimal valor = CurrencyUtils.roundAmount(NumericUtils.bgAmountOfPercent(tax.getValor(), percentage));
         CfdiImpuestoDto prorated = new CfdiImpuestoDto();
         prorated.setNombreUnico(tax.getNombreUnico());
         // The stored base is the one CurrencyUtils.calculateBase returns from the prorated value,
         // the rate and the prorated base under a payment label, not the prorated base itself.
         prorated.setBase(CurrencyUtils.calculateBase(valor, tax.getPorcentaje(), base, "CFDI.Pago.DoctoDR"));
         prorated.setSiglas(tax.getSiglas());
         prorated.setTipo(tax.getTipo());
         prorated.setPosicion(tax.getPosicion());
         prorated.setPorcentaje(tax.getPorcentaje());
         prorated.setLocal(tax.isLocal());
         prorated.setValor(valor);
         result.add(prorated);
      }

      return result;
   }

   /**
    * Appends options without clearing the box, then leaves nothing selected. "Sueldos y Salarios"
    * gets only "Acumulable" and "No Aplica".
    */
   public static void fillIncomeTypeOptions(String regimen, JComboBox box) {
      box.addItem("Acumulable");
      if (!"Sueldos y Salarios".equals(regimen)) {
         box.addItem("Ingresos Propios de la Actividad Nacional");
         box.addItem("Ingresos Propios de la Actividad Extranjero");
      }

      box.addItem("No Aplica");
      box.setSelectedIndex(-1);
   }

   /**
    * The regimen is never read, so every caller gets the same three options. Nothing is cleared
    * and nothing is selected.
    */
   public static void fillPurchaseDiscountOptions(String regimen, JComboBox box) {
      box.addItem("Descuentos y Devoluciones S/Compras");
      box.addItem("Descuentos y Devoluciones S/Gastos");
      box.addItem("No Aplica");
      box.setSelectedIndex(-1);
   }

   /**
    * "Sueldos y Salarios" gets personal and non-deductible; the four business regimens share the
    * long list; "Servicios Profesionales" and "Arrendamiento" have their own lists. Any other
    * regimen, null included, gets only "No Aplica", which every path appends last.
    */
   public static void fillExpenseDeductionOptions(String regimen, JComboBox box) {
      if ("Sueldos y Salarios".equals(regimen)) {
         box.addItem("Personales");
         box.addItem("No Deducible");
      } else if (!"Actividad Empresarial".equals(regimen) && !"Simplificado de Confianza".equals(regimen) && !"Incorporación Fiscal".equals(regimen) && !"Personas Morales".equals(regimen)) {
         if ("Servicios Profesionales".equals(regimen)) {
            box.addItem("Aportaciones SAR e Infonavit");
            box.addItem("Cuotas al IMSS");
            box.addItem("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores");
            box.addItem("Sueldos/Asimilables a Otros Trabajadores");
            box.addItem("Contribuciones pagadas excepto ISR, IETU, IVA");
            box.addItem("Viáticos y Gastos de Viaje");
            box.addItem("Seguros y Fianzas");
            box.addItem("Gasolina y Mantenimiento de Transporte");
            box.addItem("Impuesto Local sobre Servicios Profesionales");
            box.addItem("Gastos por Consecuencia de Desastres Naturales");
            box.addItem("Pagos por el Uso o Goce Temporal de Automóviles");
            box.addItem("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador");
            box.addItem("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)");
            box.addItem("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)");
            box.addItem("Consumo en Restaurantes");
            box.addItem("Compras y Gastos Generales");
            box.addItem("Personales");
            box.addItem("No Deducible");
         } else if ("Arrendamiento".equals(regimen)) {
            box.addItem("Aportaciones SAR e Infonavit");
            box.addItem("Cuotas al IMSS");
            box.addItem("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores");
            box.addItem("Sueldos/Asimilables a Otros Trabajadores");
            box.addItem("Mantenimiento que no son Mejoras");
            box.addItem("Consumo de Agua Pagada por el Propietario");
            box.addItem("Intereses Devengados a Cargo e Intereses Moratorios");
            box.addItem("Impuesto Predial");
            box.addItem("Inversiones Realizadas al Inmueble Arrendado");
            box.addItem("Personales");
            box.addItem("No Deducible");
         }
      } else {
         box.addItem("Compras Nacionales");
         box.addItem("Compras Extranjeras");
         box.addItem("Pérdidas por Créditos Incobrables");
         box.addItem("Aportaciones SAR e Infonavit");
         box.addItem("Cuotas al IMSS");
         box.addItem("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores");
         box.addItem("Sueldos/Asimilables a Otros Trabajadores");
         box.addItem("Maniobras, Empaques y Fletes en el Campo");
         box.addItem("Viáticos y Gastos de Viaje");
         box.addItem("Intereses Devengados a Cargo e Intereses Moratorios");
         box.addItem("Honorarios");
         box.addItem("Regalías y asistencia técnica");
         box.addItem("Uso o goce temporal de bienes");
         box.addItem("Seguros y Fianzas");
         box.addItem("Fletes y Acarreos");
         box.addItem("Combustibles y Lubricantes");
         box.addItem("Pagos por el Uso o Goce Temporal de Automóviles");
         box.addItem("Consumo en Restaurantes");
         box.addItem("Otros Gastos");
         box.addItem("Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno");
         // "Personas Morales" shares the business list but without "Personales".
         if (!"Personas Morales".equals(regimen)) {
            box.addItem("Personales");
         }

         box.addItem("No Deducible");
      }

      box.addItem("No Aplica");
      box.setSelectedIndex(-1);
   }

   /**
    * Regimens other than salaries get the national and foreign sales discount options. All get "No
    * Aplica", and the box is left unselected.
    */
   public static void fillSalesDiscountOptions(String regimen, JComboBox box) {
      if (!"Sueldos y Salarios".equals(regimen)) {
         box.addItem("Descuentos y Devoluciones S/Ventas Nacionales");
         box.addItem("Descuentos y Devoluciones S/Ventas Extranjeras");
      }

      box.addItem("No Aplica");
      box.setSelectedIndex(-1);
   }

   /**
    * Turns an object of key → array of codes into code → key. A code listed under several keys
    * keeps whichever key the loop reaches last, and JSONObject gives no key order. A value that is
    * not an array throws JSONException.
    */
   public static Map<String, String> mapTaxCodesToKeys(JSONObject json) {
      HashMap result = new HashMap();
      Iterator keyIterator = json.keySet().iterator();

      while(keyIterator.hasNext()) {
         String key = (String)keyIterator.next();
         JSONArray codes = json.getJSONArray(key);

         for(int index = 0; index < codes.length(); ++index) {
            result.put(codes.getString(index), key);
         }
      }

      return result;
   }

   /**
    * Null, empty or whitespace-only input returns Collections.EMPTY_LIST, which is immutable, so
    * callers must not add to it. Any other input must be valid JSON.
    */
   public static List<CfdiImpuestoDto> parseTaxesFromJson(String json) {
      return StringUtils.isBlank(json) ? Collections.EMPTY_LIST : readTaxesFromJsonObject(new JSONObject(json));
   }

   /**
    * Each key becomes a CfdiImpuestoDto built from the key and its object, and the list is sorted
    * by ascending position, so the JSON key order does not matter. A null or empty object gives
    * the immutable empty list.
    */
   public static List<CfdiImpuestoDto> readTaxesFromJsonObject(JSONObject json) {
      if (json != null && json.length() != 0) {
         List<CfdiImpuestoDto> taxes = new ArrayList<>();
         Iterator keyIterator = json.keySet().iterator();

         while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            taxes.add(new CfdiImpuestoDto(key, json.getJSONObject(key)));
         }

         return taxes.stream().sorted((first, second) -> {
            return first.getPosicion() - second.getPosicion();
         }).collect(Collectors.toList());
      } else {
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * Writes the layout that readTaxesFromJsonObject, sumSignedAmounts and computeIvaBases read:
    * one object per nombreUnico with the short keys b, s, pos, por, t, l and v. A repeated
    * nombreUnico keeps the last tax. Null or empty input returns null, not "{}".
    */
   public static String serializeTaxes(List<CfdiImpuestoDto> taxes) {
      if (taxes != null && taxes.size() != 0) {
         JSONObject json = new JSONObject();
         Iterator taxIterator = taxes.iterator();

         while(taxIterator.hasNext()) {
            CfdiImpuestoDto tax = (CfdiImpuestoDto)taxIterator.next();
            JSONObject taxJson = new JSONObject();
            // org.json's put removes the key when the value is null, so a null base, siglas, rate,
            // type or value is left out of the object.
            taxJson.put("b", tax.getBase());
            taxJson.put("s", tax.getSiglas());
            taxJson.put("pos", tax.getPosicion());
            taxJson.put("por", tax.getPorcentaje());
            taxJson.put("t", tax.getTipo());
            taxJson.put("l", tax.isLocal());
            taxJson.put("v", tax.getValor());
            json.put(tax.getNombreUnico(), taxJson);
         }

         return json.toString();
      } else {
         return null;
      }
   }

   /**
    * Maps each document id to its parsed taxes. A repeated id keeps the last document's list, and
    * documents without taxes map to the immutable empty list.
    */
   public static Map<Integer, List<CfdiImpuestoDto>> groupIngresoTaxesById(List<IngresoDto> ingresos) {
      HashMap result = new HashMap();
      Iterator ingresoIterator = ingresos.iterator();

      while(ingresoIterator.hasNext()) {
         IngresoDto ingreso = (IngresoDto)ingresoIterator.next();
         result.put(ingreso.getId(), parseTaxesFromJson(ingreso.getImpuestos()));
      }

      return result;
   }

   /**
    * Same as groupIngresoTaxesById, for expense documents.
    */
   public static Map<Integer, List<CfdiImpuestoDto>> groupEgresoTaxesById(List<EgresoDto> egresos) {
      HashMap result = new HashMap();
      Iterator egresoIterator = egresos.iterator();

      while(egresoIterator.hasNext()) {
         EgresoDto egreso = (EgresoDto)egresoIterator.next();
         result.put(egreso.getId(), parseTaxesFromJson(egreso.getImpuestos()));
      }

      return result;
   }

   /**
    * Parses the string and delegates; null or malformed input throws.
    */
   public static BasesImpuestos parseBasesFromJson(String json) {
      return sumBasesFromJson(new JSONObject(json));
   }

   /**
    * Totals an object of entries, each holding the fields applyTaxDistributionWithCurrency writes.
    * "imp" adds to the ISR base, the eight base and discount names add to their own fields,
    * "pag_mxn" is skipped, and any other field is summed in impuestosMap under its name. Every
    * field read must hold a number, or getBigDecimal throws.
    */
   public static BasesImpuestos sumBasesFromJson(JSONObject json) {
      BasesImpuestos bases = new BasesImpuestos();
      Iterator entryIterator = json.keySet().iterator();

      while(entryIterator.hasNext()) {
         String entryKey = (String)entryIterator.next();
         JSONObject entry = json.getJSONObject(entryKey);
         Iterator fieldIterator = entry.keySet().iterator();

         while(fieldIterator.hasNext()) {
            String field = (String)fieldIterator.next();
            if (!"pag_mxn".equals(field)) {
               if ("imp".equals(field)) {
                  bases.baseIsr = NumericUtils.bgAdd(bases.baseIsr, entry.getBigDecimal(field));
               } else if ("base_iva_gral".equals(field)) {
                  bases.baseIvaGral = NumericUtils.bgAdd(bases.baseIvaGral, entry.getBigDecimal(field));
               } else if ("base_iva_zfn".equals(field)) {
                  bases.baseIvaZfn = NumericUtils.bgAdd(bases.baseIvaZfn, entry.getBigDecimal(field));
               } else if ("base_iva_cero".equals(field)) {
                  bases.baseIvaCero = NumericUtils.bgAdd(bases.baseIvaCero, entry.getBigDecimal(field));
               } else if ("base_iva_exento".equals(field)) {
                  bases.baseIvaExento = NumericUtils.bgAdd(bases.baseIvaExento, entry.getBigDecimal(field));
               } else if ("desc_iva_gral".equals(field)) {
                  bases.descIvaGral = NumericUtils.bgAdd(bases.descIvaGral, entry.getBigDecimal(field));
               } else if ("desc_iva_zfn".equals(field)) {
                  bases.descIvaZfn = NumericUtils.bgAdd(bases.descIvaZfn, entry.getBigDecimal(field));
               } else if ("desc_iva_cero".equals(field)) {
                  bases.descIvaCero = NumericUtils.bgAdd(bases.descIvaCero, entry.getBigDecimal(field));
               } else if ("desc_iva_exento".equals(field)) {
                  bases.descIvaExento = NumericUtils.bgAdd(bases.descIvaExento, entry.getBigDecimal(field));
               } else {
                  // The running total for a tax name goes through safeBg before adding, because
                  // the map holds no value the first time a name appears.
                  BigDecimal current = NumericUtils.safeBg((BigDecimal)bases.impuestosMap.get(field));
                  bases.impuestosMap.put(field, NumericUtils.bgAdd(current, entry.getBigDecimal(field)));
               }
            }
         }
      }

      return bases;
   }

   /**
    * The entry is keyed by the receivable's income account id as text; getJSONObject throws
    * JSONException when that key is absent.
    */
   public static JSONObject getCuentaCobrarObject(CuentaPorCobrarMovimientoDto movimiento, JSONObject json) {
      return json.getJSONObject(Integer.toString(movimiento.getCuentaIngresoId()));
   }

   /**
    * Tries the payable's id first and then the id joined to its installment, e.g. "42_2" for id 42
    * and installment 2. If neither key exists, getJSONObject throws.
    */
   public static JSONObject getCuentaPagarObject(CuentaPorPagarMovimientoDto movimiento, JSONObject json) {
      String key = Integer.toString(movimiento.getCuentaEgresoId());
      if (json.has(key)) {
         return json.getJSONObject(key);
      } else {
         String partialKey = key + "_" + movimiento.getParcialidad();
         return json.getJSONObject(partialKey);
      }
   }

   /**
    * Reads the "imps" array of tax keys from the product's extra JSON. A blank extra or a missing
    * "imps" gives the immutable empty list, and each array element must be a string.
    */
   public static List<String> getProductoImpuestosKeys(ProductoDto producto) {
      if (StringUtils.isBlank(producto.getExtra())) {
         return Collections.EMPTY_LIST;
      } else {
         JSONObject extra = new JSONObject(producto.getExtra());
         if (!extra.has("imps")) {
            return Collections.EMPTY_LIST;
         } else {
            ArrayList keys = new ArrayList();
            JSONArray impuestos = extra.getJSONArray("imps");

            for(int index = 0; index < impuestos.length(); ++index) {
               keys.add(impuestos.getString(index));
            }

            return keys;
         }
      }
   }

   /**
    * Parses the sale's tax JSON like readTaxesFromJsonObject, but sorted() has no comparator, so
    * the order is CfdiImpuestoDto's natural order rather than an explicit comparison by position.
    * Null or empty JSON returns a new, modifiable empty list.
    */
   public static List<CfdiImpuestoDto> getVentaTaxes(VentaDto venta) {
      List taxes = new ArrayList();
      if (venta.getImpuestosJson() != null && venta.getImpuestosJson().length() > 0) {
         JSONObject json = new JSONObject(venta.getImpuestosJson());
         Iterator keyIterator = json.keySet().iterator();

         while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            taxes.add(new CfdiImpuestoDto(key, json.getJSONObject(key)));
         }

         taxes = (List)taxes.stream().sorted().collect(Collectors.toList());
      }

      return taxes;
   }
}
