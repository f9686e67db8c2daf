/*
 * A report implements this contract so that a ReportService can render it. Both methods take the
 * same parameter map, so the template and its data are built for the same request.
 */
package com.belnovio.common.reporter;

import java.util.Map;

/**
 * A report that a ReportService renders: it gives the template and the data for the given
 * parameters, in the form its service reads (a stylesheet and XML stream for FOP, a filled
 * JasperPrint for Jasper).
 */
public interface ReportDocument {

    Object getTemplate(Map<String, Object> params);

    Object getData(Map<String, Object> params);
}
