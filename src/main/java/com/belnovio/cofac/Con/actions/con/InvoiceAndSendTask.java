/*
 * Background job that stamps a sale's income record as a CFDI if it has none yet, then optionally
 * prints it and sends it by mail, updating the progress dialog's subtitle at each stage. The
 * stages run in that order, and later ones depend on earlier results: the uuid set by stamping is
 * used to fetch the cached PDF. The two steps that need user choices, picking a printer and
 * picking a mail account, run on the Swing thread through SwingInvoker.invokeAndWait, with helper
 * Runnables that write into a list or map shared with this job. Any exception stops the remaining
 * stages.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.mail.con.content.CfdiMailContent;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

class InvoiceAndSendTask implements Runnable {

  final CounterSalesScreen owner;

  final IngresoDto income;

  final ProgressDialog progress;

  final boolean printFlag;

  final VentaDto sale;

  final boolean emailFlag;

  InvoiceAndSendTask(final CounterSalesScreen owner, final IngresoDto income, final ProgressDialog progress,
      final boolean printFlag, final VentaDto sale, final boolean emailFlag) {
    this.owner = owner;
    this.income = income;
    this.progress = progress;
    this.printFlag = printFlag;
    this.sale = sale;
    this.emailFlag = emailFlag;
  }

  @Override
  public void run() {
    try {
      // The job waits half a second before it starts; an interrupt is only printed, and the work
      // continues.
      Thread.sleep(500L);
    } catch (InterruptedException ignore) {
      ignore.printStackTrace();
    }
    try {
      // An xmlId of 0 means no CFDI XML exists yet. Stamping writes the new xmlId and uuid back
      // onto the income object so that later stages see them.
      if (income.getXmlId() == 0) {
        progress.setSubtitle("Timbrando Folio: " + income.getSerie() + income.getFolio());
        final CrearXmlCfdi xmlCfdi = owner.getSalesService().generarXmlCfdi(income.getId());
        income.setXmlId(xmlCfdi.getXmlId());
        income.setUuid(xmlCfdi.getUuid());
      }
      if (printFlag) {
        progress.setSubtitle("Imprimiendo el CFDI...");
        // The literal is compared first, so a null paperFormat takes the PDF branch instead of
        // failing. Only the exact value "Ticket" prints the text version.
        if ("Ticket".equals(owner.paperFormat)) {
          // impresión en papel Ticket
          final String ticket = owner.getReportService().getCorteCajaTexto(income.getId());
          VentaCfdiHelper.createPrinterFromContext(owner.getWindow(), owner.getApplicationContext(),
              new CfdiMailContent(sale), ticket);
        } else {
          // impresión en papel normal
          final List<PrintService> printers = new ArrayList<PrintService>();
          // The printers list is read only after invokeAndWait returns, so whatever
          // PrinterSelectionTask added on the Swing thread is visible here.
          SwingInvoker.invokeAndWait(new PrinterSelectionTask(this, printers));
          // An empty list means no printer was chosen; printing is skipped without an error, and
          // the mail stage still runs.
          if (printers.size() > 0) {
            PDDocument document = null;
            try {
              document = PDDocument
                  .load(ReportCache.cachedPdf(owner.getCatalogoDao(), owner.getSession().getEmpresaId(),
                      income.getId(), income.getUuid()));
              final PrinterJob printerJob = PrinterJob.getPrinterJob();
              // Only the first service in the list is used, even if more were added.
              printerJob.setPrintService(printers.get(0));
              document.silentPrint(printerJob);
            } finally {
              // Closing in finally frees the loaded PDF even when printing throws. A close failure
              // is swallowed so it cannot replace the print result.
              if (document != null) {
                try {
                  document.close();
                } catch (IOException ignored) {
                }
              }
            }
          }
        }
      }
      if (emailFlag) {
        progress.setSubtitle("Enviando por correo...");
        final String correoElectronico = StringUtils
            .trimToNull(owner.getCatalogoDao()
                .findDomicilioFiscal(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.id", income.getDomicilioId())}))
                .getCorreoElectronico());
        // trimToNull turns a blank or whitespace-only address into null, so such customers also
        // stop the job here.
        if (correoElectronico == null) {
          throw new RuntimeException("El cliente no posee correo electrónico");
        }
        final Map<String, Integer> result = new HashMap<String, Integer>();
        SwingInvoker.invokeAndWait(new ReceiverIdTask(this, result));
        // ReceiverIdTask fills the map on the Swing thread before invokeAndWait returns. An id of
        // -1 makes the job throw with a cancelled-send message, so no update is made.
        final int cuentaId = result.get("id");
        if (cuentaId == -1) {
          throw new RuntimeException("Envio cancelado");
        }
        // The chosen account id, the income id and the trimmed address are passed, with the last
        // two arguments left null.
        owner.getSalesService().updateIngresoSeries(cuentaId, income.getId(), correoElectronico, null, null);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Every failure is printed and rethrown unchecked. The finally block still calls hideProgress
      // on the progress dialog.
      throw new RuntimeException(e);
    } finally {
      progress.hideProgress();
    }
  }
}
