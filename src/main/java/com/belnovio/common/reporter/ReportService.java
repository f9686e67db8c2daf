package com.belnovio.common.reporter;

import java.util.Map;

/**
 * Renders the report beans (ReportDocument) of the application context: on screen, to a PDF file
 * or to the printer.
 */
public interface ReportService {

    <T extends ReportDocument> void showAwt(Class<T> reportClass, Map<String, Object> params);

    /**
     * The report as a PDF, in the form the service gives it (a file or the bytes).
     */
    <T extends ReportDocument> Object createPdf(Class<T> reportClass, Map<String, Object> params);

    <T extends ReportDocument> void print(Class<T> reportClass, Map<String, Object> params);
}
