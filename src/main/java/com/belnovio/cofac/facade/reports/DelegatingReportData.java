/*
 * Passes the whole parameter map unchanged to the data service's map-based report query.
 */
package com.belnovio.cofac.facade.reports;

import java.util.Map;

public class DelegatingReportData extends AbstractReport {

	@Override
	protected Object buildData(Map<String, Object> params) {
		return getDataService().printMapReport(params);
	}
}
