/*
 * Renders report documents with Apache FOP, either as an on-screen AWT preview or as a temporary
 * PDF file. Each render looks up the ReportDocument bean for the requested class in the Spring
 * context and takes its template and data streams. It then applies the template to the data with
 * an XSLT transformer and feeds the resulting SAX events into a Fop instance for the chosen
 * output. The application context and FopFactory must be injected before use, and
 * checkDependencies enforces this at startup. The factory's image cache is cleared after each
 * successful render.
 */
package com.belnovio.cofac.egreso.importacion;

import com.belnovio.common.reporter.ReportDocument;
import com.belnovio.common.reporter.ReportService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.fop.render.awt.viewer.PreviewDialog;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

public class FopReportService implements ReportService, ApplicationContextAware {

    private ApplicationContext applicationContext;
    private FopFactory fopFactory;

    public void setApplicationContext(final ApplicationContext context) {
        this.applicationContext = context;
    }

    public void setFopFactory(final FopFactory factory) {
        this.fopFactory = factory;
    }

    /**
     * Runs after injection, so a missing context or factory fails at startup rather than on the
     * first report.
     */
    @PostConstruct
    public void checkDependencies() {
        Assert.notNull(this.applicationContext, "appContext is mandatory for FopService");
        Assert.notNull(this.fopFactory, "PdfFactory is mandatory for FopService");
    }

    public <T extends ReportDocument> void showAwt(final Class<T> clazz, final Map<String, Object> variables) {
        final ReportDocument doc = this.applicationContext.getBean(clazz);
        Assert.notNull(doc, "El reporte no existe");
        // Both the template and the data must actually be InputStreams; getTemplate and getData
        // return values that are cast here, so another type fails with a ClassCastException.
        final InputStream template = (InputStream) doc.getTemplate(variables);
        final InputStream fo = (InputStream) doc.getData(variables);
        try {
            final FOUserAgent userAgent = this.fopFactory.newFOUserAgent();
            final AWTRenderer renderer = new AWTRenderer(userAgent);
            // Overriding the renderer makes Fop draw into this AWTRenderer, which the preview
            // dialog then displays.
            userAgent.setRendererOverride(renderer);
            final PreviewDialog dialog = PreviewDialog.createPreviewDialog(userAgent, null, false);
            // The dialog is registered as the renderer's status listener, so it is told about
            // rendering progress.
            renderer.setStatusListener(dialog);
            final Fop fop = this.fopFactory.newFop("application/X-fop-awt-preview", userAgent);
            final Transformer transformer=TransformerFactory.newInstance().newTransformer(new StreamSource(template));
            // The template is the XSLT stylesheet and fo the source document; the transform output
            // goes straight into FOP's content handler, which lays out the pages.
            transformer.transform(new StreamSource(fo), new SAXResult(fop.getDefaultHandler()));
            dialog.setVisible(true);
        } catch(final Exception exc) {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        }
        // Reached only when rendering succeeds; clearing the factory-wide image cache keeps images
        // from one report from being reused in the next.
        this.fopFactory.getImageManager().getCache().clearCache();
    }

    public <T extends ReportDocument> File createPdf(final Class<T> clazz, final Map<String, Object> variables) {
        final ReportDocument doc = this.applicationContext.getBean(clazz);
        Assert.notNull(doc, "El reporte no existe");
        final InputStream template = (InputStream) doc.getTemplate(variables);
        final InputStream fo = (InputStream) doc.getData(variables);
        OutputStream output = null;
        File file;
        try {
            file = File.createTempFile("cofac", ".pdf");
            // The PDF is a temporary file that is removed when the JVM exits, so callers must copy
            // it if it has to persist.
            file.deleteOnExit();
        } catch (final IOException e1) {
            throw new RuntimeException(e1);
        }

        try {
            output = new BufferedOutputStream(new FileOutputStream(file,false));
        } catch (final FileNotFoundException e) {
            // The temp file is removed right away when it cannot be opened for writing, so no
            // empty file is left behind.
            file.delete();
            throw new RuntimeException(e);
        }
        try {
            final Fop fop = this.fopFactory.newFop("application/pdf", output);
            final Transformer transformer=TransformerFactory.newInstance().newTransformer(new StreamSource(template));
            transformer.transform(new StreamSource(fo), new SAXResult(fop.getDefaultHandler()));
        } catch(final Exception exc) {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        } finally {
            if(output != null) {
                try {
                    // Closing the buffered stream flushes the remaining PDF bytes to the file; it
                    // runs whether or not the transform failed.
                    output.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.fopFactory.getImageManager().getCache().clearCache();
        return file;
    }

    @Override
    public <T extends ReportDocument> void print(final Class<T> clazz, final Map<String, Object> variables) {
        throw new RuntimeException("direct printing has not been implemented for FopService");
    }
}
