package com.belnovio.cofac.facade.reports;

import java.util.List;
import java.util.Map;

/**
 * Obtiene la información de los impuestos calculados para la generación del reporte.
 */
public class TaxCalculationReport extends ReportDataSource {
    //Este reporte no requiere plantilla
    @Override
    public Object getTemplate(Map<String, Object> info) {
        throw new RuntimeException("Not required");
    }//getTemplate

    @Override
    public Object getData(Map<String, Object> info) {
        // A single "calculoId" with its "rp" account wins; only when it is absent is the
        // "calculosId" list used.
        if (info.containsKey("calculoId")) {
            //bean con el id del cálculo de impuestos
            Integer bean = (Integer) info.get("calculoId");
            //cuenta con el valor de "rp"
            String cuenta = (String) info.get("rp");

            return this.getDataService().printByName(bean, cuenta);
        } else {
            //bean con los ids de los cálculos de impuestos
            List<Integer> bean = (List<Integer>) info.get("calculosId");
            // The cast is unchecked; a list of non-Integer values fails only when elements are
            // read.
            return this.getDataService().printIds(bean);
        }
    }//getData
}//TaxCalculationReport
