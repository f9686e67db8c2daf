package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.util.JsonUtils;
import com.belnovio.cofac.util.JsonValueUtils;
import com.belnovio.cofac.util.PeriodicidadUtils;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoCfdi;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoConcepto;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Builds the monthly IVA report from two sources. The per-CFDI detail sections come from a fresh
 * direct calculation, and the summary figures come from the stored calculation's JSON values.
 */
@SuppressWarnings("all")
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {
  @Autowired
  private GlobalDataContext globalDataContext;
  @Autowired
  private EmpresaDataContext empresaDataContext;

  /**
   * Precondition: exactly one stored calculation of type "F" for IVA in the given year and month,
   * and it must not be older than its last change. Otherwise Spring's Assert throws
   * IllegalArgumentException and nothing is rendered.
   */
  @Override
  public JasperPrint renderIvaReport(final YearMonth ym) {
    // The period is matched by the month name from PeriodicidadUtils rather than by its number, so
    // it must match how the calculation row was saved.
    List<CalculoImpuestosDto> calculos = this.empresaDataContext.calculoImpuestosDao().find(CollectionUtils.toList(new Filter[]{
        FilterFactory.eq("e.tipo", "F"),
        FilterFactory.eq("e.aplicapara", "IVA"),
        FilterFactory.eq("e.anio", Integer.valueOf(ym.getYear())),
        FilterFactory.eq("e.periodicidad", PeriodicidadUtils.monthNameByMonth(ym.getMonth()))
    }));

    // Zero matches and duplicate matches both fail here with the same message, so get(0) below
    // never sees an empty list.
    Assert.isTrue(calculos.size() == 1, "El cálculo de impuestos no ha sido realizado");

    final CalculoImpuestosDto calculo = calculos.get(0);
    // the stored calculation must be newer than the last change to be printable
    Assert.isTrue(calculo.getUltimoCambio() == null || DateUtils.lte(calculo.getUltimoCambio(), calculo.getUltimoCalculo()),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");

    // The detail is recalculated now instead of being read back, so it can only agree with the
    // stored summary while the staleness check above holds.
    final CalculoDirectoIvaDto ivaDirecto = this.empresaDataContext.calculoImpuestosDao().calcularDirectoIva(ym, true);

    List<CalculoImpuestosDirectoConcepto> conceptos = new ArrayList<>();
    // Holds the section added most recently. Each loop below fills the CFDI list of the section
    // created just before it.
    CalculoImpuestosDirectoConcepto concepto = null;

    // A section is added only when its amount is greater than zero. When it is skipped, its CFDI
    // list is not read. Sections appear in the report in the order they are added here.
    if (NumericUtils.gtZero(ivaDirecto.getIngresosTasa16())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Ingresos Tasa 16%", ivaDirecto.getIngresosTasa16()));
      // The raw (List) cast skips the generic check. An element that is not a
      // CalculoComprobanteDto fails with ClassCastException only when this loop reaches it.
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosTasa16List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosTasa8())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Ingresos Tasa 8%", ivaDirecto.getIngresosTasa8()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosTasa8List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosTasaCero())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Ingresos Tasa 0%", ivaDirecto.getIngresosTasaCero()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosTasaCeroList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosExentos())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Ingresos Exentos", ivaDirecto.getIngresosExentos()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosExentosList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosDevueltosTasa16())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Devoluciones/Ingresos Tasa 16%", ivaDirecto.getIngresosDevueltosTasa16()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosDevueltosTasa16List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosDevueltosTasa8())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Devoluciones/Ingresos Tasa 8%", ivaDirecto.getIngresosDevueltosTasa8()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosDevueltosTasa8List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }

    // The 8% and 16% amounts share one section, which is shown when either amount is positive. The
    // total is their sum, for example 80.00 + 1600.00 = 1680.00. CFDIs are listed with the 8% ones
    // first, then the 16% ones.
    if (NumericUtils.gtZero(ivaDirecto.getIva8Cobrado()) || NumericUtils.gtZero(ivaDirecto.getIva16Cobrado())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA Cobrado", NumericUtils.bgAdd(ivaDirecto.getIva8Cobrado(), ivaDirecto.getIva16Cobrado(), new BigDecimal[0])));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva8CobradoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva16CobradoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    // Same pairing as IVA Cobrado: one section holds both rates of returned collected IVA.
    if (NumericUtils.gtZero(ivaDirecto.getIva8CobradoDevuelto()) || NumericUtils.gtZero(ivaDirecto.getIva16CobradoDevuelto())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA Devuelto/Cobrado", NumericUtils.bgAdd(ivaDirecto.getIva8CobradoDevuelto(), ivaDirecto.getIva16CobradoDevuelto(), new BigDecimal[0])));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva8CobradoDevueltoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva16CobradoDevueltoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosTasa16())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Egresos Tasa 16%", ivaDirecto.getEgresosTasa16()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosTasa16List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosTasa8())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Egresos Tasa 8%", ivaDirecto.getEgresosTasa8()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosTasa8List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosTasaCero())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Egresos Tasa 0%", ivaDirecto.getEgresosTasaCero()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosTasaCeroList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosExentos())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Egresos Exentos", ivaDirecto.getEgresosExentos()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosExentosList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosDevueltosTasa16())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Devoluciones/Egresos Tasa 16%", ivaDirecto.getEgresosDevueltosTasa16()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosDevueltosTasa16List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosDevueltosTasa8())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Devoluciones/Egresos Tasa 8%", ivaDirecto.getEgresosDevueltosTasa8()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosDevueltosTasa8List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }

    // Same pairing for paid IVA: the section appears if either rate is positive, and the CFDIs are
    // listed with 8% first.
    if (NumericUtils.gtZero(ivaDirecto.getIva8Pagado()) || NumericUtils.gtZero(ivaDirecto.getIva16Pagado())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA Pagado", NumericUtils.bgAdd(ivaDirecto.getIva8Pagado(), ivaDirecto.getIva16Pagado(), new BigDecimal[0])));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva8PagadoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva16PagadoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    // Same pairing for returned paid IVA, summed across both rates.
    if (NumericUtils.gtZero(ivaDirecto.getIva8PagadoDevuelto()) || NumericUtils.gtZero(ivaDirecto.getIva16PagadoDevuelto())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA Devuelto/Pagado", NumericUtils.bgAdd(ivaDirecto.getIva8PagadoDevuelto(), ivaDirecto.getIva16PagadoDevuelto(), new BigDecimal[0])));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva8PagadoDevueltoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva16PagadoDevueltoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }


    // Retentions have a single amount and list, with no split by rate.
    if (NumericUtils.gtZero(ivaDirecto.getIvaQueMeRetuvieron())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA que me Retuvieron", ivaDirecto.getIvaQueMeRetuvieron()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIvaQueMeRetuvieronList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIvaQueRetuve())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA que Retuve", ivaDirecto.getIvaQueRetuve()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIvaQueRetuveList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }


    // From here on the figures come from the stored values, not from ivaDirecto. Each key below
    // must match a key written by the stored calculation.
    JSONObject valores = JsonUtils.parseJsonOrEmpty(calculo.getValores());
    List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
    CalculoImpuestosTituloPar titulo = null;

    // Every summary row belongs to one title, so the row order below is the print order.
    titulos.add(titulo = new CalculoImpuestosTituloPar("Cálculo de IVA"));
    // The 16% rows read the "TasaGeneral" keys, while the 8% and 0% rows use keys named by their
    // rate.
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 16%", "=", JsonValueUtils.getJsonBigDecimal(valores, "ingresosTasaGeneral"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 8%", "=", JsonValueUtils.getJsonBigDecimal(valores, "ingresosTasa8"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 0%", "=", JsonValueUtils.getJsonBigDecimal(valores, "ingresosTasaCero"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", "=", JsonValueUtils.getJsonBigDecimal(valores, "ingresosExentos"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Devoluciones/Ingresos Tasa 16%", "=", JsonValueUtils.getJsonBigDecimal(valores, "ingresosDevueltosTasaGeneral"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Devoluciones/Ingresos Tasa 8%", "=", JsonValueUtils.getJsonBigDecimal(valores, "ingresosDevueltosTasa8"), null, false));
    // The last argument is true only on the total and result rows: the totals, IVA Determinado,
    // IVA a Favor and IVA a Cargo.
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Total", "=", JsonValueUtils.getJsonBigDecimal(valores, "ingresosTotal"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Cobrado", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaCobrado"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Devuelto/Cobrado", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaCobradoDevuelto"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Cobrado Total", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaCobradoTotal"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Tasa 16%", "=", JsonValueUtils.getJsonBigDecimal(valores, "egresosTasaGeneral"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Tasa 8%", "=", JsonValueUtils.getJsonBigDecimal(valores, "egresosTasa8"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Tasa 0%", "=", JsonValueUtils.getJsonBigDecimal(valores, "egresosTasaCero"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Exentos", "=", JsonValueUtils.getJsonBigDecimal(valores, "egresosExentos"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Devoluciones/Egresos Tasa 16%", "=", JsonValueUtils.getJsonBigDecimal(valores, "egresosDevueltosTasaGeneral"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Devoluciones/Egresos Tasa 8%", "=", JsonValueUtils.getJsonBigDecimal(valores, "egresosDevueltosTasa8"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Total", "=", JsonValueUtils.getJsonBigDecimal(valores, "egresosTotal"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Pagado", "+", JsonValueUtils.getJsonBigDecimal(valores, "ivaPagado"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Devuelto/Pagado", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaPagadoDevuelto"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Pagado Total", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaPagadoTotal"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Neto", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaNeto"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Retenido", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaRetenido"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Determinado", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaDeterminado"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("ACreditar con IVA a Favor", "=", JsonValueUtils.getJsonBigDecimal(valores, "acreditarIvaAFavor"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Otros Impuestos A Favor", "=", JsonValueUtils.getJsonBigDecimal(valores, "compensarOtrosImpuestosAFavor"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA a Favor", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaAFavor"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("IVA a Cargo", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaACargo"), null, true));
    // Printed after the a favor / a cargo results and not passed as a total row.
    titulo.getPares().add(new CalculoImpuestosPar("IVA Que Retuve", "=", JsonValueUtils.getJsonBigDecimal(valores, "ivaQueRetuve"), null, false));

    return buildReport("Impuesto al Valor Agregado", ym, null, conceptos, titulos, false);

  }

}
