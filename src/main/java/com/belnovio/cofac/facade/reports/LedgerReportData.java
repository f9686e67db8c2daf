/*
 * Fetches ledger rows for one account over a date-time range by passing cuentaId, desde and hasta
 * from the params map to the data service; asking for a template throws.
 */
package com.belnovio.cofac.facade.reports;

import java.time.LocalDateTime;
import java.util.Map;

public class LedgerReportData extends ReportDataSource {

	@Override
	public Object getTemplate(Map<String, Object> params) {
		throw new RuntimeException("Not required");
	}

	@Override
	public Object getData(Map<String, Object> params) {
		// Nothing is validated here: a missing key casts to null and is passed on as null.
		Integer cuentaId = (Integer) params.get("cuentaId");
		// Unlike the other reports, these dates must be LocalDateTime, not Date.
		LocalDateTime desde = (LocalDateTime) params.get("desde");
		LocalDateTime hasta = (LocalDateTime) params.get("hasta");
		return getDataService().printDateTimeRange(cuentaId, desde, hasta);
	}

}
