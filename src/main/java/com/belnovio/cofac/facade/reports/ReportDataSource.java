/*
 * Gives report documents the injected ReportService2 and two helpers that are used in sequence:
 * toXml turns report data into XML text, and buildReport wraps that text under a single root as a
 * UTF-8 stream.
 */
package com.belnovio.cofac.facade.reports;

import com.belnovio.cofac.report.ReportService2;
import com.belnovio.common.reporter.ReportDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.simpleframework.xml.core.Persister;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the report documents that the report services render: it gives them the company report
 * service, and, for the template (FOP) reports, turns their data into the XML stream that the
 * template transforms.
 */
public abstract class ReportDataSource implements ReportDocument {

    /**
     * Spring injects this field, so it stays null until the bean is wired, and a subclass built by
     * hand gets null from getDataService.
     */
    @Autowired
    private ReportService2 dataService;

    protected ReportService2 getDataService() {
        return dataService;
    }

    /**
     * XML text of the report data: text is taken as already being XML, any other object is
     * serialized with its simple-xml annotations.
     */
    protected String toXml(final Object data) {
        if (data instanceof String) {
            return (String) data;
        }
        try {
            final StringWriter writer = new StringWriter();
            // A new Persister is used for each call, and any checked failure from write is
            // rethrown unchecked with the original cause.
            new Persister().write(data, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The data of a template report: the XML as a UTF-8 stream, under a "reporte" root, since the
     * report builders write sibling elements (emisor, receptor, comprobante...) without one.
     */
    protected InputStream buildReport(final String dataXml) {
        // dataXml must not carry its own XML declaration because it lands inside the root; for
        // example "<emisor/><receptor/>" becomes one document whose reporte element holds both.
        final String document = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reporte>" + dataXml + "</reporte>";
        return new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));
    }
}
