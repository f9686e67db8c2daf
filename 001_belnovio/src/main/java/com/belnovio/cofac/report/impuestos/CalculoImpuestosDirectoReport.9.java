package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoCfdi;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoConcepto;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.JsonUtils;
import com.belnovio.cofac.util2.JsonValues;
import com.belnovio.cofac.util2.Periodicidades;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Builds the monthly IEPS and ISH tax reports. Each report needs exactly one stored calculation of
 * type "F" for that tax, year and month name, and that calculation must not be older than the last
 * change.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {

  @Autowired
  private GlobalDataContext globalDataContext;

  @Autowired
  private EmpresaDataContext empresaDataContext;

  /**
   * Renders the IEPS report for the month: the CFDIs behind the collected and paid amounts, then
   * the stored calculation summary.
   */
  @Override
  public JasperPrint renderIepsReport(YearMonth month) {
    // Obtener el calculo de impuestos
    List<CalculoImpuestosDto> calculos = empresaDataContext.calculoImpuestosDao()
        .searchTaxCalculations(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.tipo", "F"),
            FilterFactory.eq("e.aplicapara", "IEPS"),
            FilterFactory.eq("e.anio", month.getYear()),
            FilterFactory.eq("e.periodicidad", Periodicidades.monthNameByMonth(month.getMonth()))}));
    // Validaciones
    Assert.isTrue(calculos.size() == 1, "El c\u00e1lculo de impuestos no ha sido realizado");
    // The assertion above rejects both zero and several matching calculations with the same
    // message, so get(0) always has exactly one element to read.
    CalculoImpuestosDto calculoImpuestos = calculos.get(0);
    // Printing is blocked when the data changed after the last calculation: the CFDI detail below
    // is recomputed live, while the summary block reads the stored values, and both must describe
    // the same data. A null last-change date means nothing changed since calculating, so it
    // passes.
    Assert.isTrue(calculoImpuestos.getUltimoCambio() == null
            || DateUtils.lte(calculoImpuestos.getUltimoCambio(), calculoImpuestos.getUltimoCalculo()),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");
    // Calcular informacion de impuestos
    CalculoDirectoIepsDto calculoDirectoIeps = empresaDataContext.calculoImpuestosDao().calculateIepsDirect(month, true);
    // Resumen de conceptos
    List<CalculoImpuestosDirectoConcepto> pares = new ArrayList<>();
    // Desglose IEPS Cobrado
    if (NumericUtils.gtZero(calculoDirectoIeps.getIepsCobrado())) {
      // The concept appears only when the collected total is above zero; a zero or negative total
      // drops the whole section, including its CFDIs.
      CalculoImpuestosDirectoConcepto item = new CalculoImpuestosDirectoConcepto(
          "IEPS Cobrado",
          calculoDirectoIeps.getIepsCobrado());
      // Adding the item before filling its CFDI list is fine, since the list holds the same
      // object.
      pares.add(item);
      // The double cast through a raw List compiles without checking element types; a list holding
      // anything other than CalculoComprobanteDto fails only here, while iterating.
      for (CalculoComprobanteDto comprobante : (List<CalculoComprobanteDto>) (List) calculoDirectoIeps.getIepsCobradoList()) {
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
      }
    }
    // Desglose IEPS Pagado
    if (NumericUtils.gtZero(calculoDirectoIeps.getIepsPagado())) {
      CalculoImpuestosDirectoConcepto item = new CalculoImpuestosDirectoConcepto(
          "IEPS Pagado",
          calculoDirectoIeps.getIepsPagado());
      pares.add(item);
      for (CalculoComprobanteDto comprobante : (List<CalculoComprobanteDto>) (List) calculoDirectoIeps.getIepsPagadoList()) {
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
      }
    }
    // Valores guardados del calculo
    JSONObject json = JsonUtils.parseJsonOrEmpty(calculoImpuestos.getValores());
    // These rows come from the stored calculation values, not from the live calculation above, so
    // they show the figures as of the last calculation.
    List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
    // Desglose del calculo
    {
      CalculoImpuestosTituloPar item = new CalculoImpuestosTituloPar("C\u00e1lculo de IEPS");
      titulos.add(item);
      item.getPares().add(new CalculoImpuestosPar(
          "Ingresos",
          "=",
          JsonValues.getJsonBigDecimal(json, "ingresos"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS Cobrado",
          "=",
          JsonValues.getJsonBigDecimal(json, "iepsCobrado"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "Egresos",
          "=",
          JsonValues.getJsonBigDecimal(json, "egresos"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS Pagado",
          "=",
          JsonValues.getJsonBigDecimal(json, "iepsPagado"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS Acreditado a Favor de Meses Anteriores",
          "=",
          JsonValues.getJsonBigDecimal(json, "acreditarIepsAFavor"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS a Favor",
          "=",
          JsonValues.getJsonBigDecimal(json, "iepsAFavor"),
          null,
          true));
      // The last argument is true on the tax rows and false on the base and carried-credit rows;
      // keep that pattern when adding rows.
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS a Cargo",
          "=",
          JsonValues.getJsonBigDecimal(json, "iepsACargo"),
          null,
          true));
    }
    return buildReport(
        "Impuesto Especial Sobre Productos y Servicios",
        month,
        null,
        pares,
        titulos,
        false);
  }

  /**
   * Same layout as the IEPS report, using the ISH calculation and its keys, with one extra summary
   * row.
   */
  @Override
  public JasperPrint renderIshReport(YearMonth month) {
    // Obtener el calculo de impuestos
    List<CalculoImpuestosDto> calculos = empresaDataContext.calculoImpuestosDao()
        .searchTaxCalculations(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.tipo", "F"),
            FilterFactory.eq("e.aplicapara", "ISH"),
            FilterFactory.eq("e.anio", month.getYear()),
            FilterFactory.eq("e.periodicidad", Periodicidades.monthNameByMonth(month.getMonth()))}));
    // Validaciones
    Assert.isTrue(calculos.size() == 1, "El c\u00e1lculo de impuestos no ha sido realizado");
    CalculoImpuestosDto calculoImpuestos = calculos.get(0);
    Assert.isTrue(calculoImpuestos.getUltimoCambio() == null
            || DateUtils.lte(calculoImpuestos.getUltimoCambio(), calculoImpuestos.getUltimoCalculo()),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");
    // Calcular informacion de impuestos
    CalculoDirectoIshDto calculoDirectoIsh = empresaDataContext.calculoImpuestosDao().calculateIshDirect(month, true);
    // Resumen de conceptos
    List<CalculoImpuestosDirectoConcepto> pares = new ArrayList<>();
    // Desglose ISH Cobrado
    if (NumericUtils.gtZero(calculoDirectoIsh.getIshCobrado())) {
      CalculoImpuestosDirectoConcepto item = new CalculoImpuestosDirectoConcepto(
          "ISH Cobrado",
          calculoDirectoIsh.getIshCobrado());
      pares.add(item);
      for (CalculoComprobanteDto comprobante : (List<CalculoComprobanteDto>) (List) calculoDirectoIsh.getIshCobradoList()) {
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
      }
    }
    // Desglose ISH Pagado
    if (NumericUtils.gtZero(calculoDirectoIsh.getIshPagado())) {
      CalculoImpuestosDirectoConcepto item = new CalculoImpuestosDirectoConcepto(
          "ISH Pagado",
          calculoDirectoIsh.getIshPagado());
      pares.add(item);
      for (CalculoComprobanteDto comprobante : (List<CalculoComprobanteDto>) (List) calculoDirectoIsh.getIshPagadoList()) {
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
      }
    }
    // Valores guardados del calculo
    JSONObject json = JsonUtils.parseJsonOrEmpty(calculoImpuestos.getValores());
    List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
    // Desglose del calculo
    {
      CalculoImpuestosTituloPar item = new CalculoImpuestosTituloPar("C\u00e1lculo de ISH");
      titulos.add(item);
      item.getPares().add(new CalculoImpuestosPar(
          "Ingresos",
          "=",
          JsonValues.getJsonBigDecimal(json, "ingresos"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH Cobrado",
          "=",
          JsonValues.getJsonBigDecimal(json, "ishCobrado"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "Egresos",
          "=",
          JsonValues.getJsonBigDecimal(json, "egresos"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH Pagado",
          "=",
          JsonValues.getJsonBigDecimal(json, "ishPagado"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH Acreditado a Favor de Meses Anteriores",
          "=",
          JsonValues.getJsonBigDecimal(json, "acreditarIshAFavor"),
          null,
          false));
      // This row exists only in the ISH breakdown; the IEPS calculation stores no compensation of
      // other taxes.
      item.getPares().add(new CalculoImpuestosPar(
          "Otros Impuestos A Favor Compensados ",
          "=",
          JsonValues.getJsonBigDecimal(json, "compensarOtrosImpuestosAFavor"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH a Favor",
          "=",
          JsonValues.getJsonBigDecimal(json, "ishAFavor"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH a Cargo",
          "=",
          JsonValues.getJsonBigDecimal(json, "ishACargo"),
          null,
          true));
    }
    return buildReport(
        "Impuesto Sobre Hospedaje",
        month,
        null,
        pares,
        titulos,
        false);
  }

}
