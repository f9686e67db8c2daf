package com.belnovio.cofac.facade.reports;

import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasInfoDto;

import java.util.Map;

/**
 * Obtiene el reporte de ventas.
 */
public class SalesReport extends ReportDataSource {
    //Este reporte no requiere plantilla
    @Override
    public Object getTemplate(Map<String, Object> info) {
        throw new RuntimeException("Not required");
    }//getTemplate

    @Override
    public Object getData(Map<String, Object> info) {
        //Información del reporte de ventas
        final ReporteVentasInfoDto data = (ReporteVentasInfoDto) info.get("info");
        // "info" must hold a ReporteVentasInfoDto; the data is returned directly, with no template
        // and no XML.
        return this.getDataService().printVentas(data);
    }//getData
}//SalesReport
