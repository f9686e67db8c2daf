/*
 * Form panel that lists the stored compliance opinions, which are SAT documents of type OPN_CUMPL,
 * newest first, and holds the toolbar actions that act on them. Each action calls back into a
 * package-private method here. Downloads and email sends run on a new thread that reports into one
 * TextAreaDialog, created on first use and reused afterwards. Open, save, print and delete run on
 * the calling thread against the selected rows. Documents are resolved to local files through
 * ReportCache, using the session's ejercicio id.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

public class OpinionCumplimientoPanel extends AbstractFormPanel {
  /**
   * The actions of this package read this field directly to track the selection. It is created
   * only in createFormContent, so that method must run before reloadData or any action.
   */
  PojoTable<DocumentoSatDto> table;
  /**
   * Null until the first download or email; after that, every background task writes into this
   * same dialog.
   */
  TextAreaDialog progressWindow;

  @Override
  public String getTitle() {
    return "Contabilidad » Opinión de Cumplimiento (32-D)";
  }

  @Override
  public String getDescription() {
    return "Descarga y administra la opinión de cumplimiento del contribuyente";
  }

  @Override
  protected JComponent createFormContent() {
    this.table = new PojoTable<>(
      DocumentoSatDto.class,
      new PojoColumn[]{
        new DefaultPojoColumn("creacion", "Descarga", "Fecha en que se ejecutó la descarga", CellRendererFactory.of(LocalDateUtils.FullDateTimeSecsFormat)),
        new DefaultPojoColumn("indicador", "Resultado", "Muestra el resultado de la opinión"),
        new DefaultPojoColumn("archivoNombre", "Nombre", "Nombre del archivo almacenado"),
        new DefaultPojoColumn("archivoTamanio", "Tamaño (KB)", "Tamaño del archivo almacenado en kilobytes", new KilobyteCellRenderer(this))
      },
      false,
      false
    );

    JPanel toolBar = new JPanel(new MigLayout("insets 0"));
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadOpinionAction(this))));
    toolBar.add(new JSeparator(JSeparator.VERTICAL), "growy");
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AbrirOpinionAction(this))));
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveOpinionAction(this))));
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintOpinionAction(this))));
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailAction(this))));
    toolBar.add(new JSeparator(JSeparator.VERTICAL), "growy");
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteOpinionAction(this))));

    // One column 600 wide. The toolbar row is followed by a gap of 10 and by a table row that
    // fills and grows from a minimum of 50.
    JPanel content = new JPanel(new MigLayout("insets 10", "[600]", "[]10[50,fill,grow]"));
    content.add(toolBar, "wrap");
    content.add(new JScrollPane(this.table), "grow");
    return content;
  }

  @Override
  protected void reloadData() {
    // Without a ready session, the table gets an empty list instead of being queried.
    if (getSessionContext().isReady()) {
      List<DocumentoSatDto> documentos = getGenericQuerier().findOrdered(
        DocumentoSatDto.class,
        Filters.on().eq("tipo", "OPN_CUMPL").get(),
        Orders.on().desc("creacion").get()
      );
      table.getPojoModel().setDataSource(new LocalListPojoDataSource<>(documentos));
    } else {
      table.getPojoModel().setDataSource(new LocalListPojoDataSource<>(Collections.emptyList()));
    }
  }

  final void startDownload(boolean open) {
    // OK_OPTION and YES_OPTION share the value 0, so pressing OK continues; Cancel or closing the
    // dialog ends the method here.
    if (JOptionPane.showConfirmDialog(getWindow(), "¿Continuar con el proceso de descarga?",
      "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    if (this.progressWindow == null) this.progressWindow = new TextAreaDialog(getWindow());
    progressWindow.setTitle("Descarga");
    progressWindow.setFormTitle("Descarga de Opinión de Cumplimiento");
    progressWindow.setFormDescription("Procedimiento de descarga");

    // The open flag goes to ConstanciaDownloadTask unchanged, and the thread is started before the
    // dialog is reset and shown.
    final Thread thread = new Thread(new ConstanciaDownloadTask(this, progressWindow, open));
    thread.setName("DescargarOpinionThread");
    thread.start();
    progressWindow.resetAndShow();
  }

  final void openConstancia() {
    DocumentoSatDto documento = table.getSelectedPojo();
    // Uses the single selected document; ReportCache supplies its local file for the session's
    // ejercicio.
    GuiUtils.openFile(ReportCache.cachedSatDocument(getCatalogoDao(), this.getSessionContext().getEjercicioId(), documento));
  }

  final void saveConstancia() {
    final DocumentoSatDto documento = table.getSelectedPojo();
    final File file = ReportCache.cachedSatDocument(getCatalogoDao(), this.getSessionContext().getEjercicioId(), documento);
    // The suggested target carries the document's stored file name. A null result ends the save
    // with nothing copied and no message shown.
    File target = ReportCache.confirmOverwriteTarget(getWindow(), new File(documento.getArchivoNombre()), "DocumentoSat", "pdf");
    if (target == null) {
      return;
    }
    try {
      // A copy failure is rethrown unchecked, so the confirmation message appears only after a
      // successful copy.
      FileUtils.copyFile(file, target);
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    JOptionPane.showMessageDialog(getWindow(), "La constancia ha sido guardada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }

  final void printConstancia() {

    // Custom parameters
    PrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
    set.add(MediaSizeName.ISO_A4);
    set.add(new Copies(1));
    set.add(Sides.ONE_SIDED);
    set.add(Finishings.STAPLE);

    // Shows the platform print dialog at 200,200 with no parent. It lists the services that accept
    // an autosensed input stream, with the default service preselected, and returns null when the
    // user cancels.
    PrintService ps = ServiceUI.printDialog(
      null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
      PrintServiceLookup.lookupDefaultPrintService(),
      DocFlavor.INPUT_STREAM.AUTOSENSE, set
    );

    if (ps == null) {
      return;
    }
    try {
      DocumentoSatDto documento = table.getSelectedPojo();
      PDDocument doc = null;
      // The inner finally closes the loaded PDF even when printing fails and ignores errors from
      // close; the outer catch rethrows any failure unchecked.
      try {
        final File file = ReportCache.cachedSatDocument(getCatalogoDao(), getSessionContext().getEjercicioId(), documento);
        // Cargar archivo pdf
        doc = PDDocument.load(file);
        // Preparar impresión directa
        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintService(ps);
        // silentPrint sends the pages to the chosen service without showing a second dialog.
        doc.silentPrint(printJob);
      } finally {
        if (doc != null) {
          try {
            doc.close();
          } catch (IOException ignore) {
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  final void sendEmail() {
    final DocumentoSatDto documento = this.table.getSelectedPojo();
    // A result of -1 means no mail account was chosen, so nothing is sent.
    int correoAccountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getWindow());
    if (correoAccountId == -1) return;

    // trimToNull turns blank catalog values into null. The first value is shown in the titles and
    // the second prefills the address.
    String rfc = StringUtils.trimToNull(getCatalogoDao().nombrePorClave("__004__"));
    String defaultEmail = StringUtils.trimToNull(getCatalogoDao().nombrePorClave("__018__"));

    final ContactDialog contactDialog = new ContactDialog(getWindow(), true, true);
    contactDialog.setTitle("Envio de Correo");
    contactDialog.setFormTitle("Envio de Opinión de Cumplimiento - " + rfc);
    contactDialog.setFormDescription("Rellene la información requerida");
    contactDialog.buildLayout();
    contactDialog.setSize(900, 650);
    // A false result from load ends the method without starting a send.
    if (!contactDialog.load(defaultEmail, "Opinión de Cumplimiento - " + rfc, "")) {
      return;
    }
    if (progressWindow == null) {
      this.progressWindow = new TextAreaDialog(getWindow());
    }
    progressWindow.setTitle("Envio de Correo");
    progressWindow.setFormTitle("Envio de Correo");
    progressWindow.setFormDescription("Envio de la opinión de cumplimiento");
    final String emailAddress = contactDialog.getEmail();
    final String subject = contactDialog.getSubject();
    final String message = contactDialog.getContactData();
    // The selected document was captured before the dialogs opened. The account id goes to
    // SendOpinionTask together with the address, subject and message entered in the dialog.
    final Thread thread = new Thread(new SendOpinionTask(this, progressWindow, emailAddress, documento, correoAccountId, subject, message));
    thread.setName("SendCsfThread");
    thread.start();
    progressWindow.resetAndShow();
  }

  final void deleteSelected() {
    if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las opiniones seleccionadas?",
      "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    // Each selected document is closed through the record service and then removed from the table
    // model, one after the other, with no reload afterwards.
    for (DocumentoSatDto documento : table.getSelectedPojos()) {
      getRecordService().closeEjercicioClave(documento.getId());
      table.getPojoModel().deletePojo(documento);
    }
  }

  // Lets the download actions of this package start a download.
  static void downloadOpinion(OpinionCumplimientoPanel panel, boolean open) {
    panel.startDownload(open);
  }
}
