/*
 * Lets the user supply a certificate by hand: loadCertificate puts the download URL and the
 * expected file name into two link labels, and the user can open them in the system browser and
 * pick the downloaded file with a chooser. validateInput accepts the file only if it exists, is
 * writable and its serial number matches the expected one. The int field state is shared by
 * loadCertificate, markManualSelection and validateInput.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class CertificateDialog extends BaseDialog {

    /**
     * Values held by state: loadCertificate sets STATE_IDLE, markManualSelection sets STATE_MANUAL
     * and a passing validateInput sets STATE_VALIDATED.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_MANUAL = 1;
    public static final int STATE_VALIDATED = 2;
    LinkLabel remoteLinkLabel;
    LinkLabel fileLinkLabel;
    JTextField filePathField;
    String baseUrl;
    int state;

    public CertificateDialog(Window common, String defaultBaseUrl) {
        super(common);
        setTitle("Seleccionar Certificado");
        setHeader("Seleccionar Certificado");
        setSubtitle("Descargue el certificado manualmente y seleccionelo");
        // The trailing slash lets loadCertificate append the certificate path directly; a null
        // base URL throws NullPointerException here.
        if (defaultBaseUrl.endsWith("/")) {
            baseUrl = defaultBaseUrl;
        } else {
            baseUrl = defaultBaseUrl + "/";
        }
    }

    @Override
    protected JComponent buildPanel() {
        remoteLinkLabel = GuiUtils.createLinkLabel(Color.BLUE);
        remoteLinkLabel.setText("acmeware");
        fileLinkLabel = GuiUtils.createLinkLabel(Color.BLUE);
        fileLinkLabel.setText("acmeware");
        filePathField = GuiUtils.createTextField();
        // Components sit on odd rows of column 1 and even rows are fixed gaps; column 3 takes its
        // preferred width and holds the button beside the path field.
        String columnSpecs = "280dlu, 2dlu, p";
        String rowSpecs = "p, 2dlu, p, 2dlu, p, 10dlu, p, 2dlu, p, 10dlu, p, 2dlu, p, 5dlu, p, 10dlu, p";
        FormLayout layout = new FormLayout(columnSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.addLabel("Ocurrió una falla al conectarse de manera remota al SAT para la descarga del certificado.", cc.xy(1, 1));
        builder.addLabel("Por favor descárguelo manualmente e indica la ruta donde lo almacenó.", cc.xy(1, 3));
        builder.add(fileLinkLabel, cc.xy(1, 5));
        builder.addLabel("El certificado se encuentra en la siguiente dirección:", cc.xy(1, 7));
        builder.add(remoteLinkLabel, cc.xy(1, 9));
        builder.addLabel("Seleccione el certificado recién descargado:", cc.xy(1, 11));
        builder.add(GuiUtils.setReadOnly(filePathField), cc.xy(1, 13));
        builder.add(GuiUtils.createButton(new NewSeveranceAction(this)), cc.xy(3, 13));
        builder.add(GuiUtils.createButton(new OpenCertificateAction(this)), cc.xyw(1, 15, 3, "l, c"));
        builder.add(buildButtons(), cc.xyw(1, 17, 3, "c, c"));
        remoteLinkLabel.addMouseListener(new MouseClickListener(this));
        fileLinkLabel.addMouseListener(new DownloadXmlAction(this));
        return builder.getPanel();
    }

    final void openRemoteLink() {
        openUrl(remoteLinkLabel.getText());
    }

    /**
     * Appends the file label text to the remote URL text, e.g. remote text B/ and file text N.cer
     * give B/N.cer; both labels must have been filled by loadCertificate.
     */
    final void openCertificateLink() {
        openUrl(remoteLinkLabel.getText() + fileLinkLabel.getText());
    }

    /**
     * Throws RuntimeException when the platform lacks Desktop or BROWSE support; URI syntax and
     * launch errors are rethrown wrapped in RuntimeException.
     */
    private void openUrl(String ulr) {
        if (!Desktop.isDesktopSupported()) {
            throw new RuntimeException("La clase Desktop no es soportada");
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
        }
        try {
            desktop.browse(new URI(ulr));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * resetState and refreshState come from the base dialog, and the value returned is state as
     * left after refreshState.
     */
    public int loadCertificate(String certificateNumber) {
        resetState();
        remoteLinkLabel.setText(baseUrl + CertificateUtils.buildCertificatePath(certificateNumber));
        // validateInput takes the first 20 characters of this text as the required serial, so a
        // 20-character number such as 00001000000412345678 is compared without its .cer suffix.
        fileLinkLabel.setText(certificateNumber + ".cer");
        filePathField.setText(null);
        state = STATE_IDLE;
        refreshState();
        return state;
    }

    /**
     * A blank field gives a File with an empty path, so callers rely on validateInput having
     * rejected that case.
     */
    public File getSelectedFile() {
        return new File(StringUtils.trimToEmpty(filePathField.getText()));
    }

    final void chooseFile() {
        // A null result means the chooser was dismissed, and the current path is kept; the tooltip
        // shows the full path when the field is too narrow.
        File newFile = FileChooserUtils.chooseFile(this);
        if (newFile == null) {
            return;
        }
        filePathField.setText(newFile.getAbsolutePath());
        filePathField.setToolTipText(newFile.getAbsolutePath());
    }

    /**
     * Checks run in order and the first failure throws a RuntimeException with user text; state
     * becomes STATE_VALIDATED only after every check passes.
     */
    @Override
    protected void validateInput() {
        if (StringUtils.trimToEmpty(filePathField.getText()).length() == 0) {
            throw new RuntimeException("Seleccione un archivo de certificado válido");
        }
        File sel = getSelectedFile();
        if (!sel.exists()) {
            throw new RuntimeException("El archivo de certificado no existe");
        }
        if (!sel.canWrite()) {
            throw new RuntimeException("El archivo de certificado no se puede modificar");
        }
        String pendingSerial = StringUtils.substring(fileLinkLabel.getText(), 0, 20);
        // The serial from the chosen file is turned into text by hexToString, then compared
        // exactly, case included, with the expected serial.
        String certNumber = CertificateUtils.hexToString(CertificateUtils.loadCertificate(sel).getSerialNumber());
        if (!pendingSerial.equals(certNumber)) {
            throw new RuntimeException("El número de serie del certificado descargado: " + certNumber + ", no corresponde al requerido: " + pendingSerial);
        }
        state = STATE_VALIDATED;
    }

    final void markManualSelection() {
        state = STATE_MANUAL;
        updateView();
    }
}
