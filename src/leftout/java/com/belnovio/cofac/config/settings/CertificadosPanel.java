/*
 * Settings panel that lists the company's digital seal certificates in a table above a row of six
 * buttons. Each button's action receives this panel and calls back into one of its package-private
 * methods: add, open certificate file, delete, open key, show public key or export. refreshData
 * loads the list from the document file cache only while the persona mapper is active, and
 * otherwise shows an empty table. The row-level methods read the table's selected pojo, so they
 * expect a row to be selected when called. The public-key dialog is built on first use and then
 * reused.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.files.CompanyFiles;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.empresa.ui.ConfigPanelBase;
import com.belnovio.cofac.config.dialogs.AddCertificadoDialog;
import com.belnovio.cofac.ui.dialogs.ErrorDialog;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.io.FileUtils;

public class CertificadosPanel extends ConfigPanelBase implements Observer {

    /**
     * Package-visible so the actions can read its selection, as PublicKeyAction does when it
     * attaches its selection listener.
     */
    PojoTable certificatesTable;
    /**
     * Stays null until the first showPublicKey call, then keeps the same dialog for later calls.
     */
    ErrorDialog publicKeyDialog;

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getHeaderText() {
        return "";
    }

    @Override
    protected JComponent createPanel() {
        // Each column is bound by property name to CertificadoEmisorDto, and both validity columns
        // are rendered with the full date-time format.
        this.certificatesTable = new PojoTable(
                CertificadoEmisorDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("serie", "Serie"),
                        new DefaultPojoColumn("clave", "Clave", "Clave de la llave privada"),
                        new DefaultPojoColumn("asunto", "Asunto"),
                        new DefaultPojoColumn("emisor", "Emisor"),
                        new DefaultPojoColumn("desde", "Válido desde", FormatUtils.FullDateTimeFormat),
                        new DefaultPojoColumn("hasta", "Válido hasta", FormatUtils.FullDateTimeFormat)
                },
                false, false);
        // Several rows may be selected, but every row operation below acts only on the single pojo
        // returned by getSelectedPojo.
        this.certificatesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A small preferred viewport keeps the table from forcing a large panel; the grow row
        // below lets it expand.
        this.certificatesTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        final JScrollPane scrollPane = new JScrollPane(this.certificatesTable);
        // This must come after the scroll pane wraps the table: only then is the parent the
        // viewport, whose background is painted white below the rows.
        this.certificatesTable.getParent().setBackground(Color.white);

        // Thirteen columns: the six buttons sit in odd columns 1 to 11 with 5dlu gaps, and column
        // 13 takes the remaining width. Rows: separator, 10dlu gap, buttons, 5dlu gap, then the
        // growing table.
        final String colSpecs = "p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p:grow";
        final String rowSpecs = "p, 10dlu, p, 5dlu, p:grow";
        final FormLayout layout = new FormLayout(colSpecs, rowSpecs);
        final PanelBuilder builder = new PanelBuilder(layout);
        final CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        // Spans all thirteen columns so the separator runs the full width above the buttons.
        builder.addSeparator("Listado de Certificados de Sello Digital (CSD)", cc.xyw(1, 1, 13, CellConstraints.FILL, CellConstraints.FILL));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCertificateAction(this))), cc.xy(1, 3));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new OpenCertificateAction(this))), cc.xy(3, 3));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteCertificateAction(this))), cc.xy(5, 3));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new OpenKeyFileAction(this))), cc.xy(7, 3));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new PublicKeyAction(this))), cc.xy(9, 3, CellConstraints.LEFT, CellConstraints.CENTER));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))), cc.xy(11, 3, CellConstraints.LEFT, CellConstraints.CENTER));
        builder.add(scrollPane, cc.xyw(1, 5, 13, CellConstraints.FILL, CellConstraints.FILL));
        return builder.getPanel();
    }

    @Override
    protected void refreshData() {
        // With an inactive mapper the table gets an empty data source, so rows from an earlier
        // load stop being shown.
        if (getPersonaMapper().isActive()) {
            loadCertificates();
        } else {
            certificatesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
        }
    }

    final void loadCertificates() {
        // Replaces the whole data source on each call instead of merging into the rows already
        // shown.
        final List<CertificadoEmisorDto> certs = getDocumentFileCache().listCertificates();
        certificatesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(certs));
    }

    /**
     * The dialog receives the config source, file cache and certificate service; only a confirmed
     * result is inserted into the table model, without reloading from the cache.
     */
    final void addCertificate() {
        final AddCertificadoDialog dialog = new AddCertificadoDialog(
                getOwnerWindow(),
                getConfigSource(),
                getDocumentFileCache(),
                getCertificateService()
        );
        if (dialog.showAndConfirm()) {
            this.certificatesTable.getPojoModel().insertPojo(dialog.getResult());
        }
    }

    final void deleteCertificate() {
        final CertificadoEmisorDto certificado = (CertificadoEmisorDto) certificatesTable.getSelectedPojo();
        final String message = "¿Desea eliminar el archivo de certificado?";
        // Any answer other than OK, including closing the dialog, leaves both the certificate and
        // the table untouched.
        final int cancel = JOptionPane.showConfirmDialog(getOwnerWindow(), message, "Eliminar Certificado", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (cancel != JOptionPane.OK_OPTION) {
            return;
        }
        // The service removes the certificate by serie before the row is dropped, so the row stays
        // visible if that call throws.
        getCertificateService().removeBySerie(certificado.getSerie());
        this.certificatesTable.getPojoModel().deletePojo(certificado);
    }

    final void openCertificateFile() {
        final CertificadoEmisorDto certificado = (CertificadoEmisorDto) certificatesTable.getSelectedPojo();
        // The .cer file is resolved from the certificate's file id through CompanyFiles and passed
        // to GuiUtils to open.
        GuiUtils.openFile(CompanyFiles.getCerFileForCompany(getPersonaMapper(), certificado.getArchivoCerId(), getDocumentFileCache()));
    }

    final void showPublicKey() {
        final CertificadoEmisorDto certificado = (CertificadoEmisorDto) certificatesTable.getSelectedPojo();
        // Loads the certificate from its resolved .cer file; getEncoded on the public key returns
        // its standard encoded form, which is then turned into Base64 text.
        final X509Certificate x509 = CertificateUtils.loadCertificate(CompanyFiles.getCerFileForCompany(getPersonaMapper(), certificado.getArchivoCerId(), getDocumentFileCache()));
        final byte[] binaryKey = x509.getPublicKey().getEncoded();
        final String base64Key = CertificateUtils.toBase64(binaryKey);
        // Title, layout and size are applied only when the dialog is first created, so later calls
        // reuse that setup.
        if (this.publicKeyDialog == null) {
            publicKeyDialog = new ErrorDialog(this.getOwnerWindow());
            publicKeyDialog.setTitle("Llave Pública");
            publicKeyDialog.buildLayout();
            publicKeyDialog.setSize(new Dimension(600, 400));
        }
        // Header, subheader and content are reset on every call, so a reused dialog always shows
        // the currently selected certificate.
        publicKeyDialog.setHeader("Identidad: " + certificado.getAsunto());
        publicKeyDialog.setSubheader("Base64 de la llave pública con serie: " + certificado.getSerie());
        publicKeyDialog.setContent(base64Key);
        publicKeyDialog.showDialog();
    }

    final void exportFiles() {
        final CertificadoEmisorDto certificado = (CertificadoEmisorDto) certificatesTable.getSelectedPojo();
        // A certificate with this fixed serie is refused before any directory chooser opens.
        if("99999999999999999999".equals(certificado.getSerie())) {
            throw new RuntimeException("El certificado FALSO para uso Educativo no se puede exportar");
        }
        final File dir =  FileChooserUtils.chooseDirectory(getOwnerWindow(), "CsdConfigView-Exportar");
        // A null result means the chooser was cancelled, so export ends quietly without any
        // message.
        if(dir == null) {
            return;
        }
        // Each check throws a RuntimeException carrying a user-facing message before any file is
        // copied.
        if(!dir.exists()) {
            throw new RuntimeException("No existe el directorio");
        }
        if(!dir.canWrite()) {
            throw new RuntimeException("No tiene permisos de escritura en el directorio");
        }
        // The configured value under this key becomes the file name prefix of both exported files.
        final String prefix = getDocumentFileCache().getConfigValue("__004__");
        final File originCert = CompanyFiles.getCerFileForCompany(getPersonaMapper(), certificado.getArchivoCerId(), getDocumentFileCache());
        final File originKey = CompanyFiles.getKeyFileForCompany(getPersonaMapper(), certificado.getArchivoKeyId(), getDocumentFileCache());
        // With prefix "ABC" and serie "123", the files are written as ABC_123.cer and ABC_123.key
        // in the chosen directory.
        final File certFile = new File(dir, prefix + "_" + certificado.getSerie() + ".cer");
        final File keyFile = new File(dir, prefix + "_" + certificado.getSerie() + ".key");
        try {
            // The certificate is copied before the key, so a failure on the key copy can leave
            // only the .cer file in the directory.
            FileUtils.copyFile(originCert, certFile);
            FileUtils.copyFile(originKey, keyFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Ocurrió un error al exportar los archivos");
        }
        // The success message appears only after both copies have finished without an IOException.
        JOptionPane.showMessageDialog(getOwnerWindow(), "Los archivos han sido exportados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

}
