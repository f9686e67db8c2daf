/*
 * Looks up a report bean of the requested class in the Spring context, casts its data to a
 * JasperPrint, and then shows it in a viewer window, exports it to PDF bytes, or sends it to the
 * printer. The context arrives through setApplicationContext, and checkConfiguration asserts it is
 * present once construction finishes, so every report method relies on that order. Failures in the
 * three operations surface as RuntimeException, with the stack trace printed first in the viewer
 * and print paths.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.ui.ReportViewerFrame;
import com.belnovio.common.reporter.ReportDocument;
import com.belnovio.common.reporter.ReportService;
import com.belnovio.common.util.LocationUtils;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

/**
 * Renders report beans through JasperReports. Each report bean's getData must return a
 * JasperPrint, or the cast fails.
 */
public class JasperReportService implements ReportService, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @PostConstruct
    public void checkConfiguration() {
        // Fails at startup, instead of at the first report, when the context was never injected.
        Assert.notNull(applicationContext, "appContext is mandatory for JasperReportService");
    }

    @Override
    public <T extends ReportDocument> void showAwt(final Class<T> reportClass,
            final Map<String, Object> parameters) {
        // Lookup is by type, so Spring throws when no bean or more than one bean of this class
        // exists.
        final T reportService = applicationContext.getBean(reportClass);
        Assert.notNull(reportService, "El reporte no existe");
        try {
            final JasperPrint jasperPrint = (JasperPrint) reportService.getData(parameters);
            // Optional, so it may be null. parameters itself must not be null.
            final JRHyperlinkListener linkListener =
                    (JRHyperlinkListener) parameters.get("linkListener");
            // Set on the print before the viewer opens, so spreadsheet exports from the viewer
            // write numeric cells as numbers.
            jasperPrint.setProperty("net.sf.jasperreports.export.xls.detect.cell.type", "true");
            // The viewer gets the context and the optional link listener along with the print, so
            // hyperlinks in the report can reach application beans.
            final ReportViewerFrame reportViewer = new ReportViewerFrame(jasperPrint,
                    applicationContext, linkListener);
            // A fixed 900 by 600 pixel window is sized before centering and only made visible
            // afterwards.
            reportViewer.setSize(900, 600);
            LocationUtils.centerToScreen(reportViewer);
            reportViewer.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only the formatted message is kept; the original exception is not attached as the
            // cause.
            throw new RuntimeException(CatalogConstants.errorMessage(ex));
        }
    }

    @Override
    public <T extends ReportDocument> byte[] createPdf(final Class<T> reportClass,
            final Map<String, Object> parameters) {
        final T reportService = applicationContext.getBean(reportClass);
        Assert.notNull(reportService, "El reporte no existe");
        // The PDF is built fully in memory, and toByteArray returns the whole document once export
        // finishes.
        ByteArrayOutputStream pdfFile = new ByteArrayOutputStream();
        JRPdfExporter jrPdfExporter = new JRPdfExporter(DefaultJasperReportsContext.getInstance());
        // getData runs outside the try here, so its exceptions propagate unwrapped, unlike in
        // showAwt and print.
        jrPdfExporter.setExporterInput(
                new SimpleExporterInput((JasperPrint) reportService.getData(parameters)));
        jrPdfExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(pdfFile));
        try {
            jrPdfExporter.exportReport();
        } catch (Exception e) {
            // Export failures are wrapped with the original exception kept as the cause.
            throw new RuntimeException(e);
        }
        return pdfFile.toByteArray();
    }

    @Override
    public <T extends ReportDocument> void print(final Class<T> reportClass,
            final Map<String, Object> parameters) {
        final T reportService = applicationContext.getBean(reportClass);
        Assert.notNull(reportService, "El reporte no existe");
        try {
            final JasperPrint jasperPrint = (JasperPrint) reportService.getData(parameters);
            // The true argument makes JasperReports show the print dialog before printing, so the
            // user picks the printer.
            JasperPrintManager.getInstance(
                    DefaultJasperReportsContext.getInstance()).print(jasperPrint, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(
                    "Ocurrió un error durante la creación del reporte: " + CatalogConstants.errorMessage(e));
        }
    }
}
