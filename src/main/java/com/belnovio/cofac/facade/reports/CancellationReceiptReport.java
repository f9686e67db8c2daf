package com.belnovio.cofac.facade.reports;

import com.belnovio.cofac.dto.empresa.IngresoDto;

import java.util.Map;

/**
 * Obtiene el acuse de la cancelación de un ingreso.
 */
public class CancellationReceiptReport extends ReportDataSource {
    //Este reporte no requiere plantilla
    @Override
    public Object getTemplate(Map<String, Object> info) {
        // This report has no template; asking for one always throws.
        throw new RuntimeException("Not required");
    }//getTemplate

    @Override
    public Object getData(Map<String, Object> info) {
        //Obtiene el registro del ingreso
        final Object obj = info.get("dto");
        //Valida el objeto ingreso
        if (obj instanceof IngresoDto) {
            // Only an IngresoDto is accepted; a missing dto or another type throws. The data is
            // returned without conversion to XML.
            return this.getDataService().printIngreso(((IngresoDto) obj));
        } else {
            throw new RuntimeException("Tipo de objeto no soportado para el acuse de cancelaion");
        }
    }//getData
}//CancellationReceiptReport
