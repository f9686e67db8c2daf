package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoConcepto;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.service.report.impuestos.CalculoImpuestosReportService;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tax report service whose company header comes from the session's company and whose figures come
 * from the company data context.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements CalculoImpuestosReportService {

    @Autowired
    private GlobalDataContext globalDataContext;

    @Autowired
    private EmpresaDataContext empresaDataContext;

    @Override
    public JasperPrint renderTaxReport(final YearMonth fecha) {
        var dto = empresaDataContext.calculoImpuestosDao().calculoDirecto(fecha, true);
        return buildDirectoReport(fecha, dto, "Actividad Empresarial", "__347__");
    }

    // Fills the "CalculoImpuestosDirecto" template; the period shows "desde-hasta" when two months differ.
    private JasperPrint buildReport(String aplicaPara, YearMonth desde, YearMonth hasta,
                                    List<CalculoImpuestosDirectoConcepto> conceptos,
                                    List<CalculoImpuestosTituloPar> titulosTotal, boolean mostrarAcumulados) {
        var periodo = new StringBuilder();
        periodo.append(CatalogConstants.monthName(desde.getMonth()));
        // A null hasta, or the same month as desde, prints desde's month alone.
        if (hasta != null && !desde.equals(hasta)) {
            periodo.append("-").append(CatalogConstants.monthName(hasta.getMonth()));
        }
        // Keys must match the parameter names declared in the template, or the values will not
        // reach it.
        Map<String, Object> parámetros = new HashMap<>();
        parámetros.put("aplicaPara", aplicaPara);
        // The year comes only from desde, so a December-to-January range shows desde's year.
        parámetros.put("anio", Integer.toString(desde.getYear()));
        parámetros.put("periodo", periodo.toString());
        parámetros.put("mostrarAcum", mostrarAcumulados);
        parámetros.put("conceptos", conceptos);
        parámetros.put("titulos", titulosTotal);
        // The session's company must exist, or reading its name fails.
        EmpresaDto empresa = globalDataContext.globalEmpresaDao().findById(sessionContext().getEmpresaId());
        parámetros.put("persona", empresa.getNombre());
        parámetros.put("rfc", empresa.getRfc());

        return fillReport(parámetros, "CalculoImpuestosDirecto");
    }
}
