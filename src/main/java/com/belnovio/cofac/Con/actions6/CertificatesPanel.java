/*
 * Session-aware panel that lists the company's CSD certificates in a table, with a row of six
 * action buttons above it. reloadData fills the table from the catalog DAO, or empties it when the
 * session is logged out. The delete, open, show and export operations each act on the table's
 * selected certificate. Stored .cer and .key files are written out through ReportCache by file id
 * under the name prefix_serie.ext, where the prefix comes from the catalog; they are then opened,
 * parsed or copied. The public key dialog is built on first use and kept for reuse.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.base.SetTextDialog;
import com.belnovio.cofac.Con.config.forms.AddCsdDialog;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.report.file.FileService;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.io.FileUtils;

public class CertificatesPanel extends SessionAwarePanel implements Observer {

    /**
     * Each reload replaces the table's data source; add and delete edit the current model in
     * place.
     */
    PojoTable<CertificadoEmisorDto> table;

    /**
     * Stays null until the first showPublicKey call builds it; later calls only refill its titles
     * and text.
     */
    SetTextDialog publicKeyDialog;

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected JComponent createComponent() {
        table = new PojoTable<CertificadoEmisorDto>(
                CertificadoEmisorDto.class, new PojoColumn[] {
                new DefaultPojoColumn("serie", "Serie"),
                new DefaultPojoColumn("desde", "Válido desde",
                        CellRendererFactory.of(FormatUtils.FullDateTimeFormat)),
                new DefaultPojoColumn("hasta", "Válido hasta",
                        CellRendererFactory.of(FormatUtils.FullDateTimeFormat)),
                new DefaultPojoColumn("asunto", "Asunto"),
                new DefaultPojoColumn("emisor", "Emisor"),
                new DefaultPojoColumn("clave", "Clave", "Clave de la llave privada"),
        }, false, false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A tiny preferred viewport keeps the table from setting the panel size; the scroll pane
        // takes its real size from the growing row and column it spans.
        table.setPreferredScrollableViewportSize(new Dimension(50, 10));
        JScrollPane scroll = new JScrollPane(table);
        // The JScrollPane constructor makes the viewport the table's parent, so this line paints
        // the empty area below the rows white; before wrapping, getParent would return null.
        table.getParent().setBackground(Color.white);

        // Seven p columns sit at the odd indices 1 to 13 with 5dlu gaps, and the last one grows;
        // row 1 holds the separator, row 3 the buttons and row 5 the table, which takes any extra
        // height.
        FormLayout layout = new FormLayout(
                "p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p:grow",
                "p, 10dlu, p, 5dlu, p:grow");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        builder.setDefaultDialogBorder();

        builder.addSeparator("Listado de Certificados de Sello Digital (CSD)",
                cc.xyw(1, 1, 13, "f, f"));

        // Each button sits in its own odd column of row 3; the last two are aligned left and
        // centered vertically.
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshSealsAction(this))),
                cc.xy(1, 3));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddSatCertificateAction(this))),
                cc.xy(3, 3));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteCertificateAction(this))),
                cc.xy(5, 3));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectionEnableAction(this))),
                cc.xy(7, 3));
        builder.add(
                GuiUtils.reporteForm(GuiUtils.createButton(new ShowPublicKeyAction(this))),
                cc.xy(9, 3, "l, c"));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))),
                cc.xy(11, 3, "l, c"));

        builder.add(scroll,
                cc.xyw(1, 5, 13, "f, f"));

        return builder.getPanel();
    }

    @Override
    protected void reloadData() {
        // When logged out, an empty list replaces the data source, so rows from the previous
        // session do not stay visible.
        if (getSession().isLoggedIn()) {
            reloadCertificates();
        } else {
            table.getPojoModel()
                    .setDataSource(new LocalListPojoDataSource<CertificadoEmisorDto>(
                            (List<CertificadoEmisorDto>)Collections.EMPTY_LIST));
        }
    }

    final void reloadCertificates() {
        List<CertificadoEmisorDto> certs = getCatalogoDao().listCertificadosEmisor();
        table.getPojoModel().setDataSource(
                new LocalListPojoDataSource<CertificadoEmisorDto>(certs));
    }

    final void addCertificate() {
        AddCsdDialog dialog = new AddCsdDialog(
                getWindow(), getCompanyService(), getCatalogoDao(), getRecordService());
        // On a true result, the certificate the dialog produced is inserted into the model
        // directly, without a new query to the DAO.
        if (dialog.showEmpty()) {
            table.getPojoModel().insertPojo(dialog.getIssuerCertificate());
        }
    }

    final void deleteCertificate() {
        CertificadoEmisorDto certificado = table.getSelectedPojo();
        // Any answer other than OK, including closing the dialog, leaves both the record service
        // and the table untouched.
        if (JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea eliminar el archivo de certificado?",
                "Eliminar Certificado",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The record service call runs first; the row leaves the model only if that call returns
        // without throwing.
        getRecordService().setEmpresaRfc(certificado.getSerie());
        table.getPojoModel().deletePojo(certificado);
    }

    final void openCertificateFile() {
        CertificadoEmisorDto certificado = table.getSelectedPojo();
        // The prefix is looked up in the catalog by a fixed key; with prefix P and serie 123, the
        // cached file is named P_123.cer.
        String prefix = getCatalogoDao().nombrePorClave("__004__");
        File certFile =
                ReportCache.cachedFileFromBytes(
                        getCatalogoDao(), getSession().getCompanyId(), certificado.getArchivoCerId(),
                        prefix + "_" + certificado.getSerie() + ".cer");
        GuiUtils.openFile(certFile);
    }

    final void showPublicKey() {
        CertificadoEmisorDto certificado = table.getSelectedPojo();
        String prefix = getCatalogoDao().nombrePorClave("__004__");
        File keyFile =
                ReportCache.cachedFileFromBytes(
                        getCatalogoDao(), getSession().getCompanyId(), certificado.getArchivoCerId(),
                        prefix + "_" + certificado.getSerie() + ".cer");
        // Despite the variable name, this is the .cer file; the public key of its certificate is
        // taken in encoded form and turned into Base64 text.
        byte[] publicKey = CertificateUtils.loadCertificate(keyFile).getPublicKey().getEncoded();
        String b64Data = CertificateUtils.encodeBase64(publicKey);

        // Title, layout and size are set only once; the subject, serie and text of each
        // certificate are set below on every call.
        if (publicKeyDialog == null) {
            publicKeyDialog = new SetTextDialog(getWindow());
            publicKeyDialog.setTitle("Llave Pública");
            publicKeyDialog.buildLayout();
            publicKeyDialog.setSize(new Dimension(600, 400));
        }

        publicKeyDialog.setFormTitle("Identidad: " + certificado.getAsunto());
        publicKeyDialog.setFormDescription(
                "Base64 de la llave pública con serie: " + certificado.getSerie());

        publicKeyDialog.setText(b64Data);
        publicKeyDialog.showDialog();
    }

    final void exportFiles() {
        CertificadoEmisorDto certificado = table.getSelectedPojo();
        // This single fixed serie is rejected with an exception before any directory is asked for.
        if ("99999999999999999999".equals(certificado.getSerie())) {
            throw new RuntimeException("El certificado FALSO para uso Educativo no se puede exportar");
        }
        File destinationDir = FileChooserHelper.chooseDirectory(getWindow(),
                "CsdConfigView-Exportar");
        // A null result means the chooser was cancelled, and the export then ends without a
        // message.
        if (destinationDir == null) {
            return;
        }

        // Both checks throw before any file is written out or copied.
        if (!destinationDir.exists()) {
            throw new RuntimeException("No existe el directorio");
        }
        if (!destinationDir.canWrite()) {
            throw new RuntimeException(
                    "No tiene permisos de escritura en el directorio");
        }

        String prefix = getCatalogoDao().nombrePorClave("__004__");

        // The .cer and .key come from different ids, archivoCerId and archivoKeyId, and go into
        // cache files that share the same base name.
        File certFile =
                ReportCache.cachedFileFromBytes(
                        getCatalogoDao(), getSession().getCompanyId(), certificado.getArchivoCerId(),
                        prefix + "_" + certificado.getSerie() + ".cer");
        File keyFile =
                ReportCache.cachedFileFromBytes(
                        getCatalogoDao(), getSession().getCompanyId(), certificado.getArchivoKeyId(),
                        prefix + "_" + certificado.getSerie() + ".key");

        File destinationFile1 = new File(destinationDir, prefix + "_" + certificado.getSerie()
                + ".cer");
        File destinationFile2 = new File(destinationDir, prefix + "_" + certificado.getSerie()
                + ".key");

        // FileUtils.copyFile overwrites a destination file of the same name; if the .key copy
        // fails, the .cer already copied stays in the directory.
        try {
            FileUtils.copyFile(certFile, destinationFile1);
            FileUtils.copyFile(keyFile, destinationFile2);
        } catch (IOException e) {
            // The stack trace is printed, and the IOException is replaced by a RuntimeException
            // that carries only a message for the user.
            e.printStackTrace();
            throw new RuntimeException("Ocurrió un error al exportar los archivos");
        }

        JOptionPane.showMessageDialog(getWindow(),
                "Los archivos han sido exportados",
                "Mensaje",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
