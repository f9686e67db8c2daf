/*
 * Swing form that lists the stored DocumentoSatDto records of tipo CSF for the current company and
 * offers download, open, save, print, email and delete through button actions built with the
 * panel. Open, save and print each take the single selected row and work on the local file
 * returned by ReportCache.cachedSatDocument. Download and email hand their work to named
 * background threads that report into one TextAreaDialog shared by both.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ReportCache;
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

public class ConstanciaPanel extends AbstractFormPanel {
    /**
     * Package-visible so the button actions can read its selection to decide whether they are
     * enabled.
     */
    PojoTable<DocumentoSatDto> table;
    /**
     * Null until the first download or email; the same dialog is then reused and retitled for each
     * run.
     */
    TextAreaDialog progressDialog;

    @Override
    public String getTitle() {
        return "Contabilidad » Constancia de Situación Fiscal";
    }

    @Override
    public String getDescription() {
        return "Descarga y administra la constancia de situación fiscal del contribuyente";
    }

    @Override
    protected JComponent createFormContent() {
        // Columns bind to the DocumentoSatDto properties creacion, archivoNombre and
        // archivoTamanio; the size column is rendered by KilobyteCellRenderer2.
        table = new PojoTable<>(DocumentoSatDto.class,
                new PojoColumn[] {
                        new DefaultPojoColumn("creacion", "Descarga",
                                "Fecha en que se ejecutó la descarga",
                                CellRendererFactory.of(LocalDateUtils.FullDateTimeSecsFormat)),

                        new DefaultPojoColumn("archivoNombre", "Nombre",
                                "Nombre del archivo almacenado"),

                        new DefaultPojoColumn("archivoTamanio", "Tamaño (KB)",
                                "Tamaño del archivo almacenado en kilobytes",
                                new KilobyteCellRenderer2(this))
                }, false, false);

        JPanel buttonsPanel = new JPanel(new MigLayout("insets 0"));
        buttonsPanel.add(
                GuiUtils.reporteForm(GuiUtils.createButton(new DownloadSatAction(this))));

        // Vertical separators split the button row into download, the per-document open, save,
        // print and email buttons, and delete.
        buttonsPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonsPanel.add(
                GuiUtils.reporteForm(GuiUtils.createButton(new OpenConstanciaAction(this))));

        buttonsPanel.add(
                GuiUtils.reporteForm(GuiUtils.createButton(new SaveConstanciaAction(this))));

        buttonsPanel.add(
                GuiUtils.reporteForm(GuiUtils.createButton(new PrintConstanciaAction(this))));

        buttonsPanel.add(
                GuiUtils.reporteForm(GuiUtils.createButton(new EmailConstanciaAction(this))));

        buttonsPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonsPanel.add(
                GuiUtils.reporteForm(GuiUtils.createButton(new EliminarAction(this))));

        // One 600-pixel column; the button row takes its preferred height and, after a 10-pixel
        // gap, the table row starts at 50 pixels, fills and grows with the panel.
        JPanel resultPanel = new JPanel(new MigLayout("insets 10", "[600]", "[]10[50,fill,grow]"));
        resultPanel.add(buttonsPanel, "wrap");
        resultPanel.add(new JScrollPane(table), "grow");
        return resultPanel;
    }

    @Override
    protected void reloadData() {
        // Without a company the table is given an empty source, so rows loaded earlier do not
        // linger.
        if (getContext().hasCompany()) {
            // Only documents with tipo CSF are listed, newest creacion first.
            List<DocumentoSatDto> documentoSatDtos = getGenericQuerier().findOrdered(
                    DocumentoSatDto.class, Filters.on().eq("tipo", "CSF").get(),
                    Orders.on().desc("creacion").get());
            table.getPojoModel().setDataSource(new LocalListPojoDataSource<>(documentoSatDtos));
        } else {
            table.getPojoModel().setDataSource(new LocalListPojoDataSource<>(Collections.emptyList()));
        }
    }

    final void confirmDownload() {
        // Anything but OK, including closing the confirm dialog, returns before a thread or dialog
        // is touched.
        if (JOptionPane.showConfirmDialog(getWindow(),
                "¿Continuar con el proceso de descarga?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
        }

        progressDialog.setTitle("Descarga");
        progressDialog.setFormTitle("Descarga de Constancia de Situación Fiscal");
        progressDialog.setFormDescription("Procedimiento de descarga");

        TextAreaDialog dialog = progressDialog;
        // The worker thread starts before resetAndShow, so SatConnectionTask reports progress into
        // the same dialog that is being shown.
        Thread connectionTask = new Thread(new SatConnectionTask(this, dialog));
        connectionTask.setName("DescargarConstanciaThread");
        connectionTask.start();
        dialog.resetAndShow();
    }

    final void openPdf() {
        DocumentoSatDto dto = table.getSelectedPojo();
        // cachedSatDocument supplies a local file for the selected record, which GuiUtils.openFile
        // then opens.
        File archivo = ReportCache.cachedSatDocument(
                getCatalogoDao(), getContext().getEmpresaId(), dto);
        GuiUtils.openFile(archivo);
    }

    final void saveCopy() {
        DocumentoSatDto documentoSatDto = table.getSelectedPojo();
        File src = ReportCache.cachedSatDocument(getCatalogoDao(),
                getContext().getEmpresaId(), documentoSatDto);

        final File dst = ReportCache.confirmOverwriteTarget(
                getWindow(),
                new File(documentoSatDto.getArchivoNombre()), "DocumentoSat", "pdf");
        // A null target ends the save without copying or showing a message.
        if (dst == null) {
            return;
        }

        try {
            FileUtils.copyFile(src, dst);
        } catch (IOException exception) {
            exception.printStackTrace();
            // A copy failure is rethrown unchecked, so the confirmation message only appears after
            // a successful copy.
            throw new RuntimeException(exception);
        }

        JOptionPane.showMessageDialog(getWindow(), "La constancia ha sido guardada", "Mensaje",
                JOptionPane.INFORMATION_MESSAGE);
    }

    final void printPdf() {
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();

        // Defaults offered in the print dialog: A4, one copy, one-sided, stapled.
        attrs.add(MediaSizeName.ISO_A4);
        attrs.add(new Copies(1));
        attrs.add(Sides.ONE_SIDED);
        attrs.add(Finishings.STAPLE);

        // The dialog lists services that accept auto-detected input streams, preselects the
        // default printer and returns null on cancel, which ends the method.
        PrintService printService =
                ServiceUI.printDialog(
                        null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
                        PrintServiceLookup.lookupDefaultPrintService(),
                        DocFlavor.INPUT_STREAM.AUTOSENSE, attrs);

        if (printService == null) {
            return;
        }

        try {
            DocumentoSatDto documentoSatDto = table.getSelectedPojo();

            PDDocument document = null;
            try {
                File documento = ReportCache.cachedSatDocument(getCatalogoDao(),
                        getContext().getEmpresaId(), documentoSatDto);
                // PDFBox loads the cached file and silentPrint sends it to the chosen service
                // without another dialog; the finally block closes the document even if printing
                // fails, ignoring close errors.
                document = PDDocument.load(documento);

                PrinterJob job = PrinterJob.getPrinterJob();
                job.setPrintService(printService);
                document.silentPrint(job);

            } finally {
                if (document != null) {
                    try {
                        document.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Exception exception) {
            // Load or print failures reach the caller as an unchecked exception.
            throw new RuntimeException(exception);
        }
    }

    final void sendByEmail() {
        DocumentoSatDto dto = table.getSelectedPojo();
        int id = CfdiReportUtils
                .selectCorreoAccountId(getCompanyService(), getContext(), getWindow());

        // A -1 account id stops the send before the contact dialog opens.
        if (id == -1) {
            return;
        }

        // These catalog values feed the dialog: rfc into its titles and default subject,
        // defaultEmail as the first argument of load.
        final String rfc = StringUtils.trimToNull(getCatalogoDao().nombrePorClave("__004__"));
        final String defaultEmail = StringUtils.trimToNull(getCatalogoDao().nombrePorClave("__018__"));

        ContactDialog cdialog = new ContactDialog(getWindow(), true, true);
        cdialog.setTitle("Envio de Correo");
        cdialog.setFormTitle("Envio de Constancia de Situación Fiscal - " + rfc);
        cdialog.setFormDescription("Rellene la información requerida");
        cdialog.buildLayout();
        cdialog.setSize(900, 650);

        // load returning false ends the send with no thread started.
        if (!cdialog.load(defaultEmail, "Constancia de Situación Fiscal - " + rfc, "")) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
        }

        progressDialog.setTitle("Envio de Correo");
        progressDialog.setFormTitle("Envio de Correo");
        progressDialog.setFormDescription("Envio de la constancia de situación fiscal");

        // Recipient, subject and body are read from the contact dialog on this thread before the
        // sender thread starts.
        String targetEmail = cdialog.getEmail();
        String subject = cdialog.getSubject();
        String body = cdialog.getContactData();

        TextAreaDialog dialog = progressDialog;
        // ConstanciaSenderTask receives the selected record, chosen account id and message parts,
        // and reports into the shared progress dialog shown right after it starts.
        ConstanciaSenderTask task =
                new ConstanciaSenderTask(this, dialog,
                        targetEmail, dto, id, subject, body);
        Thread senderThread = new Thread(task);
        senderThread.setName("SendCsfThread");
        senderThread.start();
        dialog.resetAndShow();
    }

    final void deleteSelected() {
        if (JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea eliminar las constancias seleccionadas?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }

        // Each selected row is passed by id to closeEjercicioClave and then removed from the table
        // model, one at a time.
        for (DocumentoSatDto o : table.getSelectedPojos()) {
            getRecordService().closeEjercicioClave(o.getId());
            table.getPojoModel().deletePojo(o);
        }
    }
}
