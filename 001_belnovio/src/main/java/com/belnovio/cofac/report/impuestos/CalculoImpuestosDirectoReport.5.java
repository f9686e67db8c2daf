package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoSimplificadoDeConfianzaDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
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
 * Builds the printable monthly tax balance for the "Simplificado de Confianza" regime. It has two
 * sections: concepts listed with their CFDIs, and a single "Cálculo de ISR" block whose rows are
 * read from the stored calculation values.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {

  @Autowired private GlobalDataContext globalDataContext;

  @Autowired private EmpresaDataContext empresaDataContext;

  @Override
  public JasperPrint renderTaxBalance(YearMonth yearMonth) {
    // The month is matched by its name in "e.periodicidad", not by number, so the value from
    // CatalogConstants must match how the calculation was stored.
    List<CalculoImpuestosDto> dtos =
        empresaDataContext
            .calculoImpuestosDao()
            .findByFilters(
                CollectionUtils.toList(
                    new Filter[] {
                      FilterFactory.eq("e.tipo", "P"),
                      FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                      FilterFactory.eq("e.anio", yearMonth.getYear()),
                      FilterFactory.eq(
                          "e.periodicidad", CatalogConstants.monthNameByMonth(yearMonth.getMonth()))
                    }));
    // Both zero and several matching rows fail here. Duplicates therefore also produce the "not
    // performed" message; the check does not pick one of them.
    Assert.isTrue(dtos.size() == 1, "El cálculo de impuestos no ha sido realizado");
    CalculoImpuestosDto dto = dtos.get(0);
    // A null last change means nothing changed after the calculation. Otherwise the last change
    // must be at or before the last calculation, and equal timestamps pass. This keeps the report
    // from printing values that are out of date.
    Assert.isTrue(
        dto.getUltimoCambio() == null
            || DateUtils.lte(dto.getUltimoCambio(), dto.getUltimoCalculo()),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");
    // Concepts and their CFDIs come from this freshly loaded DTO. The calculation rows below come
    // instead from the JSON stored in dto, so the two sections are filled from different sources.
    CalculoSimplificadoDeConfianzaDirectoDto calculoSimplificadoDeConfianza =
        empresaDataContext.calculoImpuestosDao().getCalculoSimplificadoDeConfianzaDirecto(yearMonth, true);
    // Each concept with a positive amount is listed together with its CFDIs
    List<CalculoImpuestosDirectoConcepto> conceptos = new ArrayList<>();
    // One variable is reused across all blocks. Each block reassigns it before adding CFDIs, so
    // the CFDIs always attach to the concept created in that same block. The block order sets the
    // order of concepts in the report.
    CalculoImpuestosDirectoConcepto concepto = null;

    // A concept is skipped, together with its whole CFDI list, when its amount is not greater than
    // zero. A non-empty list under a zero or negative amount is never printed.
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosActividadEmpresarial())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Actividad Empresarial",
              calculoSimplificadoDeConfianza.getIngresosActividadEmpresarial());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosActividadEmpresarialList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosServiciosProfesionales())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Servicios Profesionales",
              calculoSimplificadoDeConfianza.getIngresosServiciosProfesionales());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosServiciosProfesionalesList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosAgapes())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Actividades AGAPES", calculoSimplificadoDeConfianza.getIngresosAgapes());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosAgapesList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosEnajenacionActivosFijos())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Enajenación de Activos Fijos y Terrenos Propios",
              calculoSimplificadoDeConfianza.getIngresosEnajenacionActivosFijos());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosEnajenacionActivosFijosList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosUsoGoceTemporalBienes())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Uso o Goce Temporal de Bienes",
              calculoSimplificadoDeConfianza.getIngresosUsoGoceTemporalBienes());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosUsoGoceTemporalBienesList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    // Retained, refunded and offset ISR follow the income concepts and use the same
    // add-if-positive rule.
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIsrQueMeRetuvieron())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "ISR que me Retuvieron", calculoSimplificadoDeConfianza.getIsrQueMeRetuvieron());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIsrQueMeRetuvieronList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIsrRetenidoSueldos())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "ISR por Sueldos", calculoSimplificadoDeConfianza.getIsrRetenidoSueldos());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIsrRetenidoSueldosList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIsrReintegrado())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Reintegro de ISR", calculoSimplificadoDeConfianza.getIsrReintegrado());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIsrReintegradoList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIsrCompensado())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "ISR Compensado", calculoSimplificadoDeConfianza.getIsrCompensado());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIsrCompensadoList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    // Payroll-related concepts come last, in the same order as their rows in the calculation
    // block.
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getImss())) {
      concepto =
          new CalculoImpuestosDirectoConcepto("IMSS", calculoSimplificadoDeConfianza.getImss());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto : calculoSimplificadoDeConfianza.getImssList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getInfonavit())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Infonavit", calculoSimplificadoDeConfianza.getInfonavit());
      conceptos.add(concepto);
      // This loop has no braces, so only the next statement belongs to it. Adding a second
      // statement requires braces.
      for (CalculoComprobanteDto comprobanteDto : calculoSimplificadoDeConfianza.getInfonavitList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getFonacot())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Fonacot", calculoSimplificadoDeConfianza.getFonacot());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto : calculoSimplificadoDeConfianza.getFonacotList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getNominaExento())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Per. Exentas", calculoSimplificadoDeConfianza.getNominaExento());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getNominaExentoList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getNominaExentoAl47())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Per. Exentas Ded. al 47%", calculoSimplificadoDeConfianza.getNominaExentoAl47());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getNominaExentoAl47List()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getNominaExentoAl53())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Per. Exentas Ded. al 53%", calculoSimplificadoDeConfianza.getNominaExentoAl53());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getNominaExentoAl53List()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }

    // DATOS DEL CÁLCULO
    JSONObject valores = VentaJsonUtils.parseJsonOrEmpty(dto.getValores());
    // Only one title block is created, and every row below is added to it in display order.
    List<CalculoImpuestosTituloPar> tituloPars = new ArrayList<>();
    CalculoImpuestosTituloPar tituloPar = null;
    tituloPar = new CalculoImpuestosTituloPar("Cálculo de ISR");
    tituloPars.add(tituloPar);
    // The "Actividad Empresarial" row combines two stored keys. For example, isrIngresosActEmpr
    // 1000 and isrIngresosCobrados 250 give 1250.
    BigDecimal ingresosIsr =
        CfdiReportUtils.sumAmounts(
            CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosActEmpr"),
            new BigDecimal[] {CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosCobrados")});
    // The accumulated column is combined the same way from the two "Acum" keys.
    BigDecimal ingresosIsrAcum =
        CfdiReportUtils.sumAmounts(
            CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosActEmprAcum"),
            new BigDecimal[] {
              CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosCobradosAcum")
            });
    // Row arguments are label, operator shown, monthly amount, accumulated amount and a flag. The
    // flag is true only on the result rows: Total Ingresos, Impuesto Mensual, Impuesto a Cargo and
    // ISR por Sueldos Neto.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Actividad Empresarial", "+", ingresosIsr, ingresosIsrAcum, false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Servicios Profesionales",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosServProf"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosServProfAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Actividades AGAPES",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosAgapes"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosAgapesAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Enajenación de Activos Fijos y Terrenos Propios",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosEnaActFijos"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosEnaActFijosAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Uso o Goce Temporal de Bienes",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosUsoGoceTemp"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosUsoGoceTempAcum"),
                false));
    // Every JSON key here must match a key written into valores by the calculation. A renamed key
    // on either side silently changes what this row reads.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Ingresos Adicionales",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosAdicionales"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosAdicionalesAcum"),
                false));
    // The total is read from its own stored key, not summed from the rows above it. Adding or
    // removing an income row does not change it.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Total Ingresos",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrTotalIngresos"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrTotalIngresosAcum"),
                true));
    // Base, rate, monthly tax and tax due are shown for the month only, so their accumulated value
    // is null.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Base Gravable",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrBaseGravable"),
                null,
                false));
    // The "x" and "=" symbols are only printed. No arithmetic happens here, and the tax is
    // whatever value was stored.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Tasa Aplicable",
                "x",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrTasaAplicable"),
                null,
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Impuesto Mensual",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrDeterminado"),
                null,
                true));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "ISR Retenido",
                "-",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrRetenido"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrRetenidoAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Impuesto a Cargo",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrPorPagar"),
                null,
                true));
    // From here on each payroll row uses "=" and has both a monthly and an accumulated value,
    // unlike the monthly-only tax rows above.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "ISR por Sueldos",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrSueldos"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrSueldosAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Reintegro de ISR",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrReintegrado"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrReintegradoAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Compensanción de ISR",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrCompensado"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrCompensadoAcum"),
                false));
    // The net ISR on wages is also a stored value. It is not computed here from the wage, refund
    // and offset rows.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "ISR por Sueldos Neto",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrSueldosNeto"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrSueldosNetoAcum"),
                true));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "IMSS",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "imss"),
                CfdiReportUtils.getJsonBigDecimal(valores, "imssAcum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Infonavit",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "infonavit"),
                CfdiReportUtils.getJsonBigDecimal(valores, "infonavitAcum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Fonacot",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "fonacot"),
                CfdiReportUtils.getJsonBigDecimal(valores, "fonacotAcum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Per. Exentas",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajador"),
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorAcum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Per. Exentas Ded. al 47%",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorDedAl47"),
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorDedAl47Acum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Per. Exentas Ded. al 53%",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorDedAl53"),
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorDedAl53Acum"),
                false));

    // The lists are passed in the order they were built, which is the order in which they appear
    // in the report.
    return buildReport("Simplificado de Confianza", yearMonth, null, conceptos, tituloPars, true);
  }

}
