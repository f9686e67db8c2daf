/*
 * Renders reports with Apache FOP. A report bean, looked up by class in the Spring context,
 * supplies an XSL template and XML data as streams. An XSLT transform turns the data into FO, and
 * FOP consumes the resulting SAX events to either open an AWT preview window or fill an in-memory
 * PDF. Both the application context and the FopFactory must be injected, and validateConfig checks
 * for them after construction. The factory's image cache is cleared after each render.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.common.reporter.ReportDocument;
import com.belnovio.common.reporter.ReportService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

  /**
   * Used only to look up report beans by their class.
   */
  private ApplicationContext applicationContext;

  /**
   * One factory is shared by every render, and it owns the image cache that is cleared after each
   * render.
   */
  private FopFactory fopFactory;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public void setFopFactory(FopFactory factory) {
    this.fopFactory = factory;
  }

  @PostConstruct
  public void validateConfig() {
    // Runs after injection, so a missing setter call fails at startup instead of as a
    // NullPointerException on the first report.
    Assert.notNull(applicationContext, "appContext is mandatory for FopService");
    Assert.notNull(fopFactory, "PdfFactory is mandatory for FopService");
  }

  /**
   * Displays an AWT Viewer of the report.
   *
   * @param reportClass the type of report to open.
   * @param params a map of the parameters to show in the report.
   * @param <T> the report type
   */
  public <T extends ReportDocument> void showAwt(Class<T> reportClass, Map<String, Object> params) {
    // Looking up a bean by type throws if there is no single matching bean, so the assert below
    // only guards against a null result.
    T advancedReport = applicationContext.getBean(reportClass);
    Assert.notNull(advancedReport, "El reporte no existe");
    // Template and data are cast to InputStream. A report returning any other type fails here with
    // ClassCastException, before the try block is entered.
    InputStream xsl = (InputStream) advancedReport.getTemplate(params);
    InputStream xml = (InputStream) advancedReport.getData(params);

    try {
      FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
      AWTRenderer awtRenderer = new AWTRenderer(foUserAgent);
      // The override makes FOP draw into this AWT renderer instead of producing a document format.
      foUserAgent.setRendererOverride(awtRenderer);

      // The dialog is created before rendering so that it can act as the renderer's status
      // listener.
      PreviewDialog previewDialog = PreviewDialog.createPreviewDialog(foUserAgent, null, false);
      awtRenderer.setStatusListener(previewDialog);
      // Setup XSLT
      TransformerFactory factory = TransformerFactory.newInstance();
      // Transformer for that particular targets
      Transformer transformer = factory.newTransformer(new StreamSource(xsl));

      // constructs fop with desired output field
      Fop fop = fopFactory.newFop("application/X-fop-awt-preview", foUserAgent);

      // Resulting SAX events (the generated FO)
      // must be piped through to
      // FOP

      transformer.transform(new StreamSource(xml), new SAXResult(fop.getDefaultHandler()));

      // The dialog becomes visible only after the transform has finished laying out the document.
      previewDialog.setVisible(true);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    // Clears the factory-wide image cache after the preview is built. This line is not reached
    // when rendering throws, because the catch rethrows.
    fopFactory.getImageManager().getCache().clearCache();
  }

  /**
   * Creates an in-memory pdf of the report.
   *
   * @param reportClass the type of report to render.
   * @param params a map of the parameters to show in the report.
   * @param <T> the report type
   * @return pdf byte array.
   */
  public <T extends ReportDocument> byte[] createPdf(
      Class<T> reportClass, Map<String, Object> params) {
    T advancedReport = applicationContext.getBean(reportClass);
    Assert.notNull(advancedReport, "El reporte no existe");
    InputStream xsl = (InputStream) advancedReport.getTemplate(params);
    InputStream xml = (InputStream) advancedReport.getData(params);

    // The whole PDF is buffered in memory and returned as one array. Closing a
    // ByteArrayOutputStream has no effect.
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {

      // FOP writes PDF into out as SAX events arrive, so out holds the full document only after
      // transform returns.
      Fop fop = fopFactory.newFop("application/pdf", out);

      // Setup XSLT
      TransformerFactory factory = TransformerFactory.newInstance();
      // A fresh TransformerFactory and Transformer are created per call. Transformers are not
      // thread-safe, so nothing stateful is shared between renders.
      Transformer transformer = factory.newTransformer(new StreamSource(xsl));

      // Resulting SAX events (the generated FO)
      // must be piped through to
      // FOP

      transformer.transform(new StreamSource(xml), new SAXResult(fop.getDefaultHandler()));

      return out.toByteArray();
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    finally {
      // Runs on success and on failure alike, clearing the shared factory's image cache after
      // every PDF.
      fopFactory.getImageManager().getCache().clearCache();
    }
  }

  /** print not implemented */
  public <T extends ReportDocument> void print(Class<T> reportClass, Map<String, Object> params) {
    throw new RuntimeException("direct printing has not been implemented for FopService");
  }
}
