package com.belnovio.cofac.report.impuestos;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRetencionDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.jasper.CalculoImpuestosSubtituloPar;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the annual tax preview from already computed JSON values and fills the
 * "CalculoImpuestosAnual" report; the values are only displayed, never recalculated here.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {

    @Autowired private GlobalDataContext globalDataContext;
    @Autowired private EmpresaDataContext empresaDataContext;

    @Override
    public JasperPrint renderTaxJsonPreview(int year, JSONObject json) {
        // List order is report order: the calculation section first, then the informative
        // retentions when present.
        final List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
        CalculoImpuestosTituloPar calculoPar = null;
        CalculoImpuestosTituloPar retencionesPar = null;

        {
            titulos.add(calculoPar = new CalculoImpuestosTituloPar("Simplificado de Confianza"));

            // Reused by every block: each block reassigns it before adding pairs, so pairs always
            // land in the subtitle most recently added.
            CalculoImpuestosSubtituloPar subPar = null;

            { // INGRESOS
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Ingresos"));
                subPar.getPares().add(new CalculoImpuestosPar("Total de ingresos efectivamente cobrados",
                        CfdiReportUtils.getJsonBigDecimal(json, "ingresos"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Descuentos, devoluciones y bonificaciones",
                        CfdiReportUtils.getJsonBigDecimal(json, "devoluciones"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Ingresos a disminuir",
                        CfdiReportUtils.getJsonBigDecimal(json, "ingresosPorDisminuir"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Ingresos adicionales",
                        CfdiReportUtils.getJsonBigDecimal(json, "ingresosAdicionales"), false));
                // The last flag is true only on result rows (taxable income, taxable base,
                // determined ISR, ISR payable).
                subPar.getPares().add(new CalculoImpuestosPar("Ingresos gravados",
                        CfdiReportUtils.getJsonBigDecimal(json, "totalIngresos"), true));
            }

            { // DEDUCCIONES DE OTROS EJERCICIOS
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Deducciones de ejercicios anteriores pendientes de aplicar"));
                subPar.getPares().add(new CalculoImpuestosPar("Deducciones pendientes de aplicar",
                        CfdiReportUtils.getJsonBigDecimal(json, "deduccionesPorAplicar"), false));
            }

            { // RESULTADO
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Resultado"));
                subPar.getPares().add(new CalculoImpuestosPar("Ingresos gravables",
                        CfdiReportUtils.getJsonBigDecimal(json, "ingresosAcumulables"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Pérdidas fiscales de ejercicios anteriores pendientes de aplicar",
                        CfdiReportUtils.getJsonBigDecimal(json, "resicoPerdidasFiscales"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Base gravable",
                        CfdiReportUtils.getJsonBigDecimal(json, "baseGravable"), true));
                subPar.getPares().add(new CalculoImpuestosPar("Tasa aplicable",
                        CfdiReportUtils.getJsonBigDecimal(json, "tasaAplicable"), false));
                subPar.getPares().add(new CalculoImpuestosPar("ISR Determinado",
                        CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"), true));
            }

            {
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Pagos mensuales"));
                subPar.getPares().add(new CalculoImpuestosPar("Pagos mensuales",
                       CfdiReportUtils.getJsonBigDecimal(json, "pagosProvisionales"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Subsidio",
                        CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Otros acreditamientos",
                        CfdiReportUtils.getJsonBigDecimal(json, "otrosAcreditamientos"), false));
            }

            { // ISR EXISTENTE
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Retención de ISR"));
                subPar.getPares().add(new CalculoImpuestosPar("ISR retenido",
                        CfdiReportUtils.getJsonBigDecimal(json, "isrRetenido"), false));

                final CalculoImpuestosTituloPar totalUtilidades =
                        new CalculoImpuestosTituloPar("ISR por Pagar");
                subPar.getPares().add(new CalculoImpuestosPar("ISR por Pagar",
                        CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"), true));
            }

            // RETENCIONES INFORMATIVAS
            if(json.has("retList")) {
                // Merges one "retList" object into the map keyed by RFC. Each entry holds "c"
                // (client), "i" (amount) and "r" (withheld). A known RFC accumulates, so amount
                // 100 then 50 gives 150; a new RFC is inserted as is. A null object adds nothing.
                final BiConsumer<Map<String, CalculoDirectoAnualRetencionDto>, JSONObject> mergeRetenciones = (ret, retJson)->{
                    if(retJson == null) return;
                    for(String rfc : retJson.keySet()) {
                        JSONObject v = retJson.getJSONObject(rfc);
                        final CalculoDirectoAnualRetencionDto retDto;
                        if(ret.containsKey(rfc)) {
                            retDto = ret.get(rfc);
                            retDto.setImporte(CfdiReportUtils.sumAmounts(retDto.getImporte(), new BigDecimal[]{v.getBigDecimal("i")}));
                            retDto.setRetencion(CfdiReportUtils.sumAmounts(retDto.getRetencion(), new BigDecimal[]{v.getBigDecimal("r")}));
                        } else {
                            retDto = new CalculoDirectoAnualRetencionDto(v.getString("c"), rfc);
                            retDto.setImporte(v.getBigDecimal("i"));
                            retDto.setRetencion(v.getBigDecimal("r"));
                            ret.put(rfc, retDto);
                        }
                    }
                };

                // Keyed by RFC so that repeated calls to the merge add up per client instead of
                // producing duplicate rows.
                final Map<String, CalculoDirectoAnualRetencionDto> finalList = new HashMap<>();
                // optJSONObject gives null when "retList" is not an object, so the section below
                // still appears but with no client rows.
                mergeRetenciones.accept(finalList, json.optJSONObject("retList"));

                // GENERAMOS LA INFORMACIÓN INFORMATIVA
                {
                    titulos.add(retencionesPar = new CalculoImpuestosTituloPar("Retenciones (Informativo)"));

                    { // CLIENTES
                        retencionesPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Clientes"));

                        // sorted() uses the natural ordering of the DTO, so it must be Comparable
                        // or the stream throws at runtime. HashMap order alone is not stable.
                        for(CalculoDirectoAnualRetencionDto retDto : finalList.values().stream().sorted().collect(Collectors.toList())) {
                            // Row label reads "(RFC) client"; withholding and amount go in the two
                            // extra columns.
                            subPar.getPares().add(new CalculoImpuestosPar("(" + retDto.getRfc() + ") " + retDto.getCliente(), null,
                                    retDto.getRetencion(), retDto.getImporte(), false));
                        }
                    }
                }
            }
        }

        final Map<String, Object> params = new HashMap<>();
        // The template receives the year as text.
        params.put("anio", Integer.toString(year));
        params.put("titulos", titulos);
        // Company name and RFC for the header come from the company of the current session, not
        // from the JSON.
        final EmpresaDto empresa = globalDataContext.globalEmpresaDao().findById(getSession().getEmpresaId());
        params.put("persona", empresa.getNombre());
        params.put("rfc",     empresa.getRfc());

        return fillReport(params, "CalculoImpuestosAnual");
    }

}
