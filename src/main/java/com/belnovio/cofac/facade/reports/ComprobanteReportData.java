/*
 * Supplies comprobante report data by choosing between a date-range query and an id-list query,
 * both of which are given the same signatures flag.
 */
package com.belnovio.cofac.facade.reports;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ComprobanteReportData extends ReportDataSource {

	@Override
	public Object getTemplate(Map<String, Object> params) {
		throw new RuntimeException("Not required");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getData(Map<String, Object> params) {
		// 1. Primero determinar el tipo
		Integer modo = (Integer) params.get("opcion");
		// When "conFirmas" is absent, the flag defaults to false.
		Boolean ConFirmas = (Boolean) params.getOrDefault("conFirmas", Boolean.FALSE);
		// Option 0 reads "desde" and "hasta"; any other value reads the "ids" list instead.
		if (modo == 0) {
			Date desde = (Date) params.get("desde");
			Date hasta = (Date) params.get("hasta");
			return getDataService().printFechas(desde, hasta, ConFirmas);
		} else {
			List<Integer> ids = (List<Integer>) params.get("ids");
			return getDataService().printIdsConFlag(ids, ConFirmas);
		}
	}

}
