package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.JsonNumberUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoCfdi;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoConcepto;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;

import org.springframework.util.Assert;

// Builds the monthly tax calculation report for the fiscal incorporation regime: it gathers the
// income, expense and tax concepts for the period and then builds the ISR and IVA calculation sections.
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {

  @Autowired
  private GlobalDataContext globalDataContext;
  @Autowired
  private EmpresaDataContext empresaDataContext;

  @Override
  public JasperPrint renderTaxAnnex(YearMonth month) {
    // The month is turned into the catalog's periodicity value, so the month and year together
    // pick the period.
    var query = empresaDataContext.calculoImpuestosDao().findByFilters(CollectionUtils.toList(
      FilterFactory.eq("e.tipo","F"),
      FilterFactory.eq("e.aplicapara","Incorporación Fiscal"),
      FilterFactory.eq("e.anio",month.getYear()),
      FilterFactory.eq("e.periodicidad",CatalogConstants.periodicidad(month.getMonth()))
    ));
    // Exactly one calculation row must match this regime, year and periodicity. Zero rows means it
    // was never run, and more than one also fails rather than picking one.
    Assert.isTrue(query.size()==1,"El cálculo de impuestos no ha sido realizado");
    var calculoImpuestos = (CalculoImpuestosDto) query.get(0);
    // The stored summary below is printed as saved, while the concept list comes from a fresh
    // call. Printing is therefore refused when a change is newer than the last calculation. A null
    // last-change date means nothing has changed since, so it passes.
    Assert.isTrue((calculoImpuestos.getUltimoCambio()==null) ||
        (DateUtils.lte(calculoImpuestos.getUltimoCambio(),calculoImpuestos.getUltimoCalculo())),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");
    // These flags decide which concepts and summary rows appear. The ISR section further down
    // checks the same flags, so the breakdown lines up with the concept list.
    var ivaSobrePago = empresaDataContext.configuracionDao().getBooleanValue("__349__");
    var omitirIeps = empresaDataContext.configuracionDao().getBooleanValue("__323__");
    var omitirIsh = empresaDataContext.configuracionDao().getBooleanValue("__324__");
    var incluirNominas = empresaDataContext.configuracionDao().getBooleanValue("__366__");
    var simplificadaSinIva = empresaDataContext.configuracionDao().getBooleanValue("__362__");
    // This call supplies the per-CFDI detail behind each concept. The totals in the summary
    // sections come from the stored calculation instead.
    var valores = empresaDataContext.calculoImpuestosDao().calcularIncorporacionFiscalDirecto(month,true);
    var data = new ArrayList<CalculoImpuestosDirectoConcepto>();
    CalculoImpuestosDirectoConcepto item;
    // Invoiced income and public-sales income are shown as one concept, with both CFDI lists
    // attached. For example, 1000 invoiced plus 250 public gives 1250.
    var ingresos = NumericUtils.bgAdd(valores.getIngresos(),valores.getPublico());
    if(NumericUtils.gtZero(ingresos)) {
      // A concept is added only when its total is greater than zero, so a zero or negative total
      // drops both the row and its CFDIs. The item variable is reused as the concept being filled.
      data.add(item=new CalculoImpuestosDirectoConcepto("Ingresos Cobrados",ingresos));
      // The lists come back untyped and are cast to CFDI DTOs here. Each element is wrapped for
      // the report.
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIngresosList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getPublicoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(NumericUtils.gtZero(valores.getEgresos())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos Pagados",valores.getEgresos()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getEgresosList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // IVA paid is listed as an expense only when the flag read at 54 is set. The same IVA CFDIs
    // are listed again under "IVA Pagado" further down, whatever the flag.
    if(ivaSobrePago && (NumericUtils.gtZero(valores.getIva8Pagado()) || NumericUtils.gtZero(valores.getIva16Pagado()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos por Pago de IVA",NumericUtils.bgAdd(valores.getIva8Pagado(),valores.getIva16Pagado())));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIva8PagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIva16PagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(!omitirIeps && NumericUtils.gtZero(valores.getIepsPagado())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos por Pago de IEPS",valores.getIepsPagado()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIepsPagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(!omitirIsh && NumericUtils.gtZero(valores.getIshPagado())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos por Pago de ISH",valores.getIshPagado()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIshPagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(NumericUtils.gtZero(valores.getOtrosImpuestosPagado())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos por Pago de Otros Impuestos",valores.getOtrosImpuestosPagado()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getOtrosImpuestosPagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // Payroll concepts appear only when payroll is included. ISR withheld by others and
    // compensated ISR, at 107 and 122, are shown either way.
    if(incluirNominas && (NumericUtils.gtZero(valores.getGastosNomina()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Gastos de Nómina",valores.getGastosNomina()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getGastosNominaList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getPtu()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("PTU",valores.getPtu()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getPtuList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(NumericUtils.gtZero(valores.getIsrQueMeRetuvieron())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("ISR que me Retuvieron",valores.getIsrQueMeRetuvieron()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIsrQueMeRetuvieronList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getIsrRetenidoSueldos()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("ISR Retenido por Sueldos",valores.getIsrRetenidoSueldos()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIsrRetenidoSueldosList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getIsrReintegrado()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Reintegro de ISR",valores.getIsrReintegrado()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIsrReintegradoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(NumericUtils.gtZero(valores.getIsrCompensado())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("ISR Compensado",valores.getIsrCompensado()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIsrCompensadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getSubsidioEmpleo()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Subsidio al Empleo",valores.getSubsidioEmpleo()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getSubsidioEmpleoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getImss()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("IMSS",valores.getImss()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getImssList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getInfonavit()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Infonavit",valores.getInfonavit()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getInfonavitList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getFonacot()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Fonacot",valores.getFonacot()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getFonacotList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getNominaExento()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Per. Exentas",valores.getNominaExento()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getNominaExentoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getNominaExentoAl47()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Per. Exentas Ded. al 47%",valores.getNominaExentoAl47()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getNominaExentoAl47List())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getNominaExentoAl53()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Per. Exentas Ded. al 53%",valores.getNominaExentoAl53()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getNominaExentoAl53List())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // A single positive rate is enough to add the concept. The amount is the 8% and 16% totals
    // added together, and both CFDI lists go under it.
    if((NumericUtils.gtZero(valores.getIva8Cobrado()) || NumericUtils.gtZero(valores.getIva16Cobrado()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("IVA Cobrado",NumericUtils.bgAdd(valores.getIva8Cobrado(),valores.getIva16Cobrado())));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIva8CobradoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIva16CobradoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if((NumericUtils.gtZero(valores.getIva8Pagado()) || NumericUtils.gtZero(valores.getIva16Pagado()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("IVA Pagado",NumericUtils.bgAdd(valores.getIva8Pagado(),valores.getIva16Pagado())));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIva8PagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIva16PagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(NumericUtils.gtZero(valores.getIvaQueMeRetuvieron())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("IVA que me Retuvieron",valores.getIvaQueMeRetuvieron()));
      for(CalculoComprobanteDto cfdi : (List<CalculoComprobanteDto>) valores.getIvaQueMeRetuvieronList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // Every figure from here on is read from the JSON stored with the calculation. None of it is
    // computed in this method, so the "+", "-", "x" and "=" strings are only display operators.
    var valor = VentaJsonUtils.parseJsonOrEmpty(calculoImpuestos.getValores());
    var pares = new ArrayList<CalculoImpuestosTituloPar>();
    CalculoImpuestosTituloPar titulo;
    pares.add(titulo=new CalculoImpuestosTituloPar("Cálculo de ISR"));
    // The last argument is true only on the headline total rows.
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Realizados","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrIngresosCobrados"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Total Ingresos","=",JsonNumberUtils.getJsonBigDecimal(valor,"isrIngresosTotal"),null,true));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Realizados","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrEgresosPagados"),null,false));
    // Rows that depend on a flag are added under the same conditions as their matching concepts
    // above.
    if(ivaSobrePago)
      titulo.getPares().add(new CalculoImpuestosPar("IVA Pagado","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrEgresosIvaPagado"),null,false));
    if(!omitirIeps)
      titulo.getPares().add(new CalculoImpuestosPar("IEPS Pagado","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrEgresosIepsPagado"),null,false));
    if(!omitirIsh)
      titulo.getPares().add(new CalculoImpuestosPar("ISH Pagado","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrEgresosIshPagado"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Otros Impuestos Pagado","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrEgresosOtrosImpuestosPagado"),null,false));
    if(incluirNominas)
      titulo.getPares().add(new CalculoImpuestosPar("Gastos Nómina","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrGastosNomina"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Otras Deducciones","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrOtrasDeducciones"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Total Egresos","=",JsonNumberUtils.getJsonBigDecimal(valor,"isrEgresosTotal"),null,true));
    titulo.getPares().add(new CalculoImpuestosPar("Dif. Gastos Mayores","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrDifGastosMayores"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Dif. Gastos Mayores Per. Ant.","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrDifGastosMayoresPeriodosAnteriores"),null,false));
    if(incluirNominas)
      titulo.getPares().add(new CalculoImpuestosPar("PTU","-",JsonNumberUtils.getJsonBigDecimal(valor,"isrPtu"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal","=",JsonNumberUtils.getJsonBigDecimal(valor,"isrUtilidad"),null,true));
    // These rows follow a bracket table. For example, a utility of 10,000 less a lower limit of
    // 8,000 gives a base of 2,000. At 10% that is an excess of 200, and a fixed fee of 500 brings
    // the determined ISR to 700.
    titulo.getPares().add(new CalculoImpuestosPar("Límite Inferior","-",JsonNumberUtils.getJsonBigDecimal(valor,"isrLimiteInferior"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Base Excedente","=",JsonNumberUtils.getJsonBigDecimal(valor,"isrBaseExcedente"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("% Excedente","x",JsonNumberUtils.getJsonBigDecimal(valor,"isrPorcentajeExcedente"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Excedente","=",JsonNumberUtils.getJsonBigDecimal(valor,"isrExcedente"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Cuota Fija","+",JsonNumberUtils.getJsonBigDecimal(valor,"isrCuotaFija"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("ISR Determinado","=",JsonNumberUtils.getJsonBigDecimal(valor,"isrDeterminado"),null,true));
    titulo.getPares().add(new CalculoImpuestosPar("ISR que me Retuvieron","-",JsonNumberUtils.getJsonBigDecimal(valor,"isrRetenido"),null,false));
    // This row is the stored reduction percentage, shown as subtracted before the amount due.
    titulo.getPares().add(new CalculoImpuestosPar("Tasa Reducción (%)","-",JsonNumberUtils.getJsonBigDecimal(valor,"isrTasaReduccion"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("ISR por Pagar","=",JsonNumberUtils.getJsonBigDecimal(valor,"isrPorPagar"),null,true));
    // The employee section exists only when payroll is included. Its rows report stored amounts
    // with "=" and no running total.
    if(incluirNominas) {
      pares.add(titulo=new CalculoImpuestosTituloPar("Empleados"));
      titulo.getPares().add(new CalculoImpuestosPar("ISR Retenido por Sueldos","=",JsonNumberUtils.getJsonBigDecimal(valor,"empleadosIsr"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("Reintegro de ISR","=",JsonNumberUtils.getJsonBigDecimal(valor,"empleadosReintegroIsr"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("Compensanción de ISR","=",JsonNumberUtils.getJsonBigDecimal(valor,"empleadosCompensacionIsr"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("ISR por Sueldos Neto","=",JsonNumberUtils.getJsonBigDecimal(valor,"empleadosIsrNeto"),null,true));
      titulo.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo","=",JsonNumberUtils.getJsonBigDecimal(valor,"empleadosSubsidio"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("IMSS","=",JsonNumberUtils.getJsonBigDecimal(valor,"empleadosImss"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("Infonavit","=",JsonNumberUtils.getJsonBigDecimal(valor,"empleadosInfonavit"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("Fonacot","=",JsonNumberUtils.getJsonBigDecimal(valor,"empleadosFonacot"),null,false));
      // Only the exempt-perception rows carry a second, accumulated amount. Every other row passes
      // null there.
      titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas","=",JsonNumberUtils.getJsonBigDecimal(valor,"perExentasTrabajador"),JsonNumberUtils.getJsonBigDecimal(valor,"perExentasTrabajadorAcum"),false));
      titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas Ded. al 47%","=",JsonNumberUtils.getJsonBigDecimal(valor,"perExentasTrabajadorDedAl47"),JsonNumberUtils.getJsonBigDecimal(valor,"perExentasTrabajadorDedAl47Acum"),false));
      titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas Ded. al 53%","=",JsonNumberUtils.getJsonBigDecimal(valor,"perExentasTrabajadorDedAl53"),JsonNumberUtils.getJsonBigDecimal(valor,"perExentasTrabajadorDedAl53Acum"),false));
    }
    // When IVA paid is already counted as an ISR expense (see 188), the whole IVA section is left
    // out of the report.
    if(!ivaSobrePago) {
      pares.add(titulo=new CalculoImpuestosTituloPar("Cálculo de IVA"));
      // Under the simplified mode only the public-sales rows and the amount due are shown. The
      // rate breakdown and the creditable figures are skipped.
      if(!simplificadaSinIva) {
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Público", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaIngresosPublico"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 16%", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaIngresosCobradosTasaGeneral"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 8%", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaIngresosCobradosTasa8"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 0%", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaIngresosCobradosTasaCero"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaIngresosCobradosTasaExenta"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Tasa 16%", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaEgresosPagadosTasaGeneral"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Tasa 8%", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaEgresosPagadosTasa8"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Tasa 0%", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaEgresosPagadosTasaCero"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Proporción Conforme a la LIVA", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaProporcion"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA que te Retuvieron", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaRetencionVentas"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA por Público", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaVentasPublico"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("% Reducción al Público", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaTasaReduccion"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA Cobrado", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaTrasladado"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA Acreditable", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaAcreditable"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Favor", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaAFavor"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Cargo", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaACargo"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Favor Periodos Anteriores", "-", JsonNumberUtils.getJsonBigDecimal(valor, "ivaAFavorPeriodosAnteriores"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Pagar", "=", JsonNumberUtils.getJsonBigDecimal(valor, "ivaAPagar"), null, true));
      } else {
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Público", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaIngresosPublico"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA por Público", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaVentasPublico"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("% Reducción al Público", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaTasaReduccion"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Cargo", "+", JsonNumberUtils.getJsonBigDecimal(valor, "ivaACargo"), null, true));
      }
    }
    // The report covers the requested month up to the start of the following month.
    return buildReport(
        "Incorporación Fiscal",
        month,
        month.plusMonths(1),
        data,
        pares,
        false
    );
  }

}
