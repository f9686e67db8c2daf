/*
 * Collects a .cer and .key file pair and a password, checks that they form a usable seal
 * certificate for this company, and saves it with its file contents. showEmpty clears earlier
 * state, opens the file chooser at once through loadCertFiles, then shows the dialog. onConfirm
 * runs the checks in order: files and password present, key decrypted, certificate parsed and not
 * a CA, serial length, key pair match, issuer attribute, and subject tax id. Any failed check
 * throws a RuntimeException or returns early after a declined prompt. Only a full pass sets
 * issuerCertificate, which callers read through getIssuerCertificate after the dialog closes.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.DistinguishedName;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class AddCsdDialog extends FormDialog {
    
    CatalogoDao companyConfig;
    DataAccess csdService;
    RecordService csdStore;
    JTextField cerPathField;
    JTextField keyPathField;
    JTextField keyPasswordField;
    /**
     * Set only by loadCertFiles and read by onConfirm; showEmpty clears both to null, so
     * confirming before any selection fails the first checks.
     */
    File cerFile;
    File keyFile;
    /**
     * Stays null unless onConfirm reaches the save; a cancelled prompt or a failed check leaves it
     * null.
     */
    CertificadoEmisorDto issuerCertificate;

    public AddCsdDialog(Window owner, DataAccess csdService, CatalogoDao companyConfig, RecordService csdStore) {
        super(owner);
        this.csdService = csdService;
        this.companyConfig = companyConfig;
        this.csdStore = csdStore;
        setTitle("Agregar CSD");
        setFormTitle("Agregar Certificado de Sello Digital");
        setFormDescription("Seleccione la información solicitada");
    }

    @Override
    protected JComponent createContent() {
        cerPathField = GuiUtils.createTextField();
        keyPathField = GuiUtils.createTextField();
        keyPasswordField = GuiUtils.createTextField();
        // Columns are label, gap, two 100dlu columns that the fields span together, gap, and a
        // 10dlu column for the browse button on the CER row. Rows 1, 3 and 5 hold the inputs and
        // row 7 holds the buttons.
        FormLayout layout = new FormLayout(
                "p, 3dlu, 100dlu, 100dlu, 3dlu, 10dlu",
                "p, 2dlu, p, 2dlu, p, 10dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.addLabel("Archivo CER", cc.xy(1, 1));
        builder.add(GuiUtils.setReadOnly(cerPathField), cc.xyw(3, 1, 2));
        builder.add(GuiUtils.createButton(new BrowseCertificateAction(this)), cc.xy(6, 1));
        builder.addLabel("Archivo KEY", cc.xy(1, 3));
        builder.add(GuiUtils.setReadOnly(keyPathField), cc.xyw(3, 3, 2));
        builder.addLabel("Clave", cc.xy(1, 5));
        builder.add(keyPasswordField, cc.xyw(3, 5, 2));
        builder.add(createAcceptCancelPanel(), cc.xyw(1, 7, 6, CellConstraints.CENTER, CellConstraints.CENTER));
        return builder.getPanel();
    }

    /**
     * Runs the chooser before the dialog opens, so the form usually appears with the paths filled
     * in; the result is whatever showDialog reports.
     */
    public boolean showEmpty() {
        buildLayout();
        cerFile = null;
        keyFile = null;
        issuerCertificate = null;
        cerPathField.setText(null);
        keyPathField.setText(null);
        keyPasswordField.setText(null);
        loadCertFiles();
        return showDialog();
    }
    
    public CertificadoEmisorDto getIssuerCertificate() {
        return issuerCertificate;
    }

    /**
     * Sorts the chosen files by extension, ignoring case, and ignores any file that is neither
     * .cer nor .key. A cancelled or empty selection changes nothing.
     */
    final void loadCertFiles() {
        File[] files = FileChooserHelper.chooseCerKey(this);
        if (files==null || files.length==0) {
            return;
        }
        // Locals shadow the fields so nothing is stored until the whole selection is checked; a
        // duplicate-extension throw leaves the earlier choice untouched.
        File cerFile = null;
        File keyFile = null;
        // Analisis de los archivos
        for (File file : files) {
            String ext = FormUtils.afterLastDot(file.getName());
            if (StringUtils.equalsIgnoreCase(ext, "cer")) {
                if (cerFile!=null) {
                    throw new RuntimeException("Selecciono dos archivos *.cer");
                }
                cerFile = file;
            }
            if (StringUtils.equalsIgnoreCase(ext, "key")) {
                if (keyFile!=null) {
                    throw new RuntimeException("Selecciono dos archivos *.key");
                }
                keyFile = file;
            }
        }
        // Each kind is replaced only if present, so choosing just a .key keeps a previously chosen
        // .cer.
        if (cerFile!=null) {
            this.cerFile = cerFile;
            this.cerPathField.setText(cerFile.getAbsolutePath());
        }
        if (keyFile!=null) {
            this.keyFile = keyFile;
            this.keyPathField.setText(keyFile.getAbsolutePath());
        }
    }
    
    @Override
    protected void onConfirm() {
        if (cerFile==null) {
            throw new RuntimeException("Seleccione el archivo cer");
        }
        if (keyFile==null) {
            throw new RuntimeException("Seleccione el archivo key");
        }
        String password = keyPasswordField.getText();
        // A password made only of spaces has a nonzero length and passes this check.
        if (password.length()==0) {
            throw new RuntimeException("Escriba la clave del archivo key");
        }
        PrivateKey privateKey = null;
        X509Certificate x509Certificate = null;
        // Preparando la llave privada
        { 
            byte[] data = null;
            try {
                data = FileUtils.readFileToByteArray(keyFile);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            // A wrong password or a bad key file is expected to fail here, before the certificate
            // is read.
            privateKey = CertificateUtils.decryptPrivateKey(data, password);
        }
        // Preparando el certificado X509
        {
            x509Certificate = CertificateUtils.loadCertificate(cerFile);
            // X509Certificate.getBasicConstraints returns -1 only when the certificate is not a
            // CA, so any CA certificate is refused.
            if (x509Certificate.getBasicConstraints()!=-1) {
                throw new RuntimeException("El certificado no es un CSD, posee el atributo de Autoridad Certificadora (CA)");
            }
            String serie = CertificateUtils.toByteString(x509Certificate.getSerialNumber());
            // The serial's string form from toByteString must have exactly 20 characters; the same
            // string later names the stored files and the record.
            if (serie.length()!=20) {
                throw new RuntimeException("El numero de serie del certificado debe contener 20 caracteres");
            }
            // Probando el par de llaves
            {
                // Signs a fixed text with the private key and verifies it with the certificate's
                // public key. A failed check means the key does not belong to this certificate.
                String test2 = CertificateUtils.signSha1("test_message", privateKey);
                if (!CertificateUtils.verifySha1("test_message", test2, x509Certificate)) {
                    throw new RuntimeException("La llave privada y el certificado no corresponden");
                }
            }
        }

        DistinguishedName issuerDN = new DistinguishedName(x509Certificate.getIssuerX500Principal());
        // A missing issuer attribute is a warning and not an error; any answer other than OK stops
        // without saving.
        if (CertificateUtils.getFirstValue(issuerDN, "1.2.840.113549.1.9.2")==null) {
            int confirmado = JOptionPane.showConfirmDialog(this, "El certificado no posee el atributo '1.2.840.113549.1.9.2' del SAT, ¿Desea continuar agregándolo?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirmado!=JOptionPane.OK_OPTION) {
                return;
            }
        }

        // The subject name is rendered in RFC1779 form, which is why the attribute is looked up
        // under its "OID."-prefixed name.
        DistinguishedName subjectDN = new DistinguishedName(x509Certificate.getSubjectX500Principal(), "RFC1779");
        String rfc = CertificateUtils.getFirstValue(subjectDN, "OID.2.5.4.45");
        rfc = StringUtils.trimToNull(rfc);
        if (rfc==null) {
            int confirmado = JOptionPane.showConfirmDialog(this, "El sello no contiene el RFC del contribuyente, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirmado!=JOptionPane.OK_OPTION) {
                return;
            }
        } else {
            // Only values before the first '/' are compared. For example " X1 / Y2 " trims to "X1
            // / Y2", splits to "X1 ", and becomes "X1". The result must equal the company value
            // exactly, including case.
            String taxId = companyConfig.nombrePorClave("__004__");
            if (StringUtils.contains(rfc, '/')) {
                rfc = StringUtils.trimToEmpty(StringUtils.split(rfc, '/')[0]);
            }
            if (!taxId.equals(rfc)) {
                throw new RuntimeException("EL RFC indicado en el sello es diferente al RFC de la empresa");
            }
        }
        // Guardando el certificado
        String serie = CertificateUtils.toByteString(x509Certificate.getSerialNumber());
        // Both files are stored under the serial number, as "<serial>.cer" and "<serial>.key",
        // whatever their names on disk.
        ArchivoDto cer = new ArchivoDto();
        ArchivoDto key = new ArchivoDto();
        try {
            cer.setNombre(serie + ".cer");
            cer.setContenido(FileUtils.readFileToByteArray(cerFile));
            key.setNombre(serie + ".key");
            key.setContenido(FileUtils.readFileToByteArray(keyFile));
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        CertificadoEmisorDto nuevoCertificado = new CertificadoEmisorDto();
        nuevoCertificado.setSerie(serie);
        nuevoCertificado.setAsunto(subjectDN.getName());
        nuevoCertificado.setEmisor(issuerDN.getName());
        nuevoCertificado.setDesde(x509Certificate.getNotBefore());
        nuevoCertificado.setHasta(x509Certificate.getNotAfter());
        nuevoCertificado.setCertificadoSat(StringUtils.repeat('0', 20));
        // The typed password is stored with the record so the key can be decrypted later.
        nuevoCertificado.setClave(password);
        // The store's returned object, not nuevoCertificado, becomes the dialog's result.
        issuerCertificate = csdStore.saveCertificadoEmisor(nuevoCertificado, cer, key);
    }
}
