/*
 * Swing panel for a company's SAT access settings and its list of external access credentials.
 * reloadData fills the fields from catalog keys, and saveSettings writes them back through the
 * record service. importFielFiles, clearFiel and the export and email methods work on the Base64
 * CER/KEY strings held in cerData and keyData. The external accesses are kept twice, in accessList
 * (which saveAccesses serializes) and in the event list behind the filtered table, so add, edit
 * and delete must change both before saving. The action objects built in createComponent receive
 * this panel and call its package-level methods.
 */
package com.belnovio.cofac.Con.actions6;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.DistinguishedName;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.config.forms.AccessForm;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.ui.PasswordPanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SatAccessPanel extends SessionAwarePanel {
    JTextField rfcField;
    JComboBox authMethodCombo;
    PasswordPanel passwordField;
    JLabel cerStatusLabel;
    JLabel expirationLabel;
    JLabel keyStatusLabel;
    PasswordPanel fielPasswordField;
    JCheckBox cancelSearchCheckBox;
    JToggleButton showPasswordToggle;
    JTextField searchField;
    /**
     * Plain copy of the table rows, in insertion order; saveAccesses serializes this list, not the
     * table, so it must mirror the event list.
     */
    List<CertificadoEmisorDto> accessList;
    PojoTable accessTable;
    /**
     * Base64 text of the CER file, or null when none is assigned; shown as "Asignado" in
     * cerStatusLabel.
     */
    String cerData;
    /**
     * Base64 text of the KEY file, or null when none is assigned; shown as "Asignado" in
     * keyStatusLabel.
     */
    String keyData;

    JPopupMenu popupMenu;
    JPopupMenu fallbackPopupMenu;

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
        rfcField = GuiUtils.createTextField();
        authMethodCombo = GuiUtils.createComboBox();
        passwordField = new PasswordPanel();
        cerStatusLabel = GuiUtils.createBoldLabel("<Sin Asignar>");
        expirationLabel = GuiUtils.createSimpleLabel();
        keyStatusLabel = GuiUtils.createBoldLabel("<Sin Asignar>");
        fielPasswordField = new PasswordPanel();
        cancelSearchCheckBox = GuiUtils.createCheckBox("Buscar solicitudes de cancelación para esta empresa (solo si su método de autentificación es por FIEL)");
        searchField = GuiUtils.createTextField();
        accessList = new ArrayList<>();

        // The DTO fields are reused for access data: asunto holds the subject, serie the user,
        // emisor the displayed password (a mask or the real clave), and desde the validity date.
        final PojoColumn[] columns = {
                new DefaultPojoColumn("asunto","Asunto"),
                new DefaultPojoColumn("serie","Usuario"),
                new DefaultPojoColumn("emisor","Contraseña"),
                new DefaultPojoColumn("desde","Vigencia", CellRendererFactory.of(FormatUtils.SimpleDateFormat))
        };
        // The filterator needs the bean property names of the columns. Text typed in searchField
        // matches any of the four shown properties. While passwords are masked, the emisor column
        // only holds asterisks, so the real passwords are not searched.
        final String[] properties=new String[columns.length];
        for(int i=0;i<columns.length;i++){
            properties[i]=columns[i].getProperty();
        }
        BeanTextFilterator filterator=new BeanTextFilterator(CertificadoEmisorDto.class,properties);
        // The FilterList wraps an empty base event list. Rows are later added to that base list
        // through accessEventList(), and the filter decides which of them the table shows.
        FilterList<CertificadoEmisorDto> eventList=new FilterList<>(GlazedLists.eventList(null));
        eventList.setMatcherEditor(new TextComponentMatcherEditor<>(searchField,filterator));
        accessTable=new PojoTable(new DataSourceTableModel(CertificadoEmisorDto.class,new EventListPojoDataSource<>(eventList),columns),false,true);
        accessTable.setPreferredScrollableViewportSize(new Dimension(50,10));
        SwingHelper.setPreferredColumnWidths(accessTable,200,200,140,140);

        JScrollPane tableScrollPane = new JScrollPane(accessTable);
        // The table only has a parent (the viewport) after the JScrollPane above wraps it, so this
        // line must stay after that constructor.
        accessTable.getParent().setBackground(Color.white);

        JPanel searchPanel= new JPanel(new MigLayout("insets 0","[100!]"));
        searchPanel.add(GuiUtils.createBoldLabel("Buscar..."),"wrap");
        searchPanel.add(searchField,"growx");

        passwordField.setToolTipText("Contraseña de acceso a los servicios del SAT");
        cerStatusLabel.setToolTipText("Indica si ya se estableció el archivo CER de la FIEL");
        expirationLabel.setToolTipText("Indica la fecha de vencimiento de la FIEL");
        keyStatusLabel.setToolTipText("Indica si ya se estableció el archivo KEY de la FIEL");
        fielPasswordField.setToolTipText("Contraseña del archivo KEY de la FIEL");
        cancelSearchCheckBox.setToolTipText("Le indica a CoFac que busque solicitudes de cancelación para esta empresa de manera desatendida y automática");

        // These item strings are what saveSettings stores and what reloadData selects again, so
        // changing the text breaks the match with values already saved.
        authMethodCombo.addItem("Con Contraseña");
        authMethodCombo.addItem("Con Fiel");
        authMethodCombo.addItem("Ignorar");

        JPanel fielFileButtonsPanel = new JPanel(new MigLayout("insets 0"));
        fielFileButtonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectFielFilesAction(this))));
        fielFileButtonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteFielAction(this))));
        fielFileButtonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportDropDownAction(this))));

        JPanel panel = new JPanel(
                new MigLayout("insets 10", "[145!][150!]10[65!][fill,grow]", "[][][][][]" + " " + "[][][][][]" + " " + "[][][fill,grow]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones de Acceso al SAT"), "span, growx, wrap 10");
        panel.add(GuiUtils.createSimpleLabel("RFC"), "r");
        panel.add(GuiUtils.setReadOnly(rfcField), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Método de Autentificación"));
        panel.add(authMethodCombo, "growx");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveSettingsAction(this))), "spany 2, align r, aligny t, wrap");
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Contraseña"), "span 2, grow, wrap 0");
        panel.add(GuiUtils.createSimpleLabel("Contraseña de Acceso"));
        panel.add(passwordField, "growx, wrap");
        panel.add(DefaultComponentFactory.getInstance().createSeparator("FIEL"), "span 3, grow, wrap 0");
        panel.add(GuiUtils.createSimpleLabel("Archivo CER"));
        panel.add(cerStatusLabel, "growx");
        panel.add(GuiUtils.createSimpleLabel("Vigencia"));
        panel.add(fielFileButtonsPanel, "al l, spany 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Archivo KEY"));
        panel.add(keyStatusLabel, "growx");
        panel.add(expirationLabel, "wrap");
        panel.add(GuiUtils.createSimpleLabel("Contraseña de la FIEL"));
        panel.add(fielPasswordField, "growx, wrap");
        panel.add(cancelSearchCheckBox, "span, wrap 15");
        JPanel tablePanel=new JPanel(new MigLayout("insets 0"));
        tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAccessAction(this))));
        tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyAccessAction(this))));
        tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteChargeAction(this))));
        // The toggle is kept in a field because addAccess, editAccess, updateEmisorVisibility and
        // reloadData read or reset its state to decide between masked and plain passwords.
        tablePanel.add(GuiUtils.reporteForm(showPasswordToggle=new JToggleButton(new TogglePasswordVisibilityAction(this))));
        tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CopyUserAction(this))));
        tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CopyPasswordAction(this))));
        tablePanel.add(searchPanel);
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Base de datos de accesos externos a CoFac"), "span, growx, wrap 10");
        panel.add(tablePanel,"span 3, wrap 5");
        panel.add(tableScrollPane,"span, w 702!, growy");

        accessTable.addPopupSeparator();
        accessTable.addPopupAction(new CopyPasswordAction(this));

        // Ctrl+C copies the password of the selected access
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);
        // WHEN_FOCUSED makes Ctrl+C copy the selected row's clave only while the table has focus,
        // instead of the default cell copy.
        accessTable.registerKeyboardAction(event -> copyClave(),
                "Copy",
                keyStroke,
                JComponent.WHEN_FOCUSED);

        return SwingHelper.createScrollPaneDefault(panel);
    }

    @Override
    protected void reloadData() {
        // Every editable control follows the session state, so with no active session the panel is
        // read-only and the else branch below blanks it.
        authMethodCombo.setEnabled(getSession().isActive());
        this.passwordField.setEnabled(getSession().isActive());
        cerStatusLabel.setEnabled(getSession().isActive());
        expirationLabel.setEnabled(getSession().isActive());
        keyStatusLabel.setEnabled(getSession().isActive());
        fielPasswordField.setEnabled(getSession().isActive());
        cancelSearchCheckBox.setEnabled(getSession().isActive());
        searchField.setEnabled(getSession().isActive());
        // Both lists are cleared and the toggle is reset before loading. The rows built below
        // always mask the password, so the toggle must start unselected to match.
        accessList.clear();
        accessEventList().clear();
        showPasswordToggle.setSelected(false);
        if(getSession().isActive()){
            CatalogoDao catalogoDao=getCatalogoDao();
            final String rfc = catalogoDao.nombrePorClave("__004__");
            final String authMethod = StringUtils.trimToNull(catalogoDao.nombrePorClave("__045__"));
            final String password = StringUtils.trimToNull(catalogoDao.nombrePorClave("__040__"));
            cerData = StringUtils.trimToNull(catalogoDao.nombrePorClave("__041__"));
            final Date expirationDate = catalogoDao.fechaPorClave("__042__");
            keyData = StringUtils.trimToNull(catalogoDao.nombrePorClave("__043__"));
            final String fielPassword = StringUtils.trimToNull(catalogoDao.nombrePorClave("__044__"));
            final boolean cancelationSearch = catalogoDao.existePorClave("__046__");
            // The access list is stored as a JSON array whose objects use keys a, u, c and v.
            // saveAccesses writes the same keys.
            final JSONArray accessesArray=catalogoDao.jsonArregloPorClave("__026__");

            rfcField.setText(rfc);
            authMethodCombo.setSelectedItem(authMethod);
            passwordField.setPasswordText(password);
            cerStatusLabel.setText(cerData != null ? "Asignado" : "<Sin Asignar>");
            expirationLabel.setText(expirationDate != null ? FormatUtils.SimpleDateFormat.format(expirationDate) : null);
            keyStatusLabel.setText(keyData != null ? "Asignado" : "<Sin Asignar>");
            fielPasswordField.setPasswordText(fielPassword);
            cancelSearchCheckBox.setSelected(cancelationSearch);
            List<CertificadoEmisorDto> accesses=new ArrayList<>();
            for(int i=0;i<accessesArray.length();i++){
                final JSONObject accessObj=accessesArray.getJSONObject(i);
                CertificadoEmisorDto dto =new CertificadoEmisorDto();
                dto.setAsunto(accessObj.getString("a"));
                dto.setSerie(accessObj.getString("u"));
                // A missing or null "c" gives a null clave; only rows that have a clave get the
                // mask, and the others show an empty password cell.
                dto.setClave(accessObj.optString("c",null));
                if(dto.getClave()!=null){
                    dto.setEmisor("**********");
                }
                // The date is parsed with the same SimpleDateFormat that saveAccesses uses to
                // write it, so both sides must use one format.
                dto.setDesde(accessObj.has("v")?FormatUtils.parse(FormatUtils.SimpleDateFormat,accessObj.getString("v")):null);
                accesses.add(dto);
            }
            accessList.addAll(accesses);
            accessEventList().addAll(accesses);
        }else{
            rfcField.setText(null);
            authMethodCombo.setSelectedItem(null);
            passwordField.setPasswordText(null);
            cerStatusLabel.setText("<Sin Asignar>");
            expirationLabel.setText(null);
            keyStatusLabel.setText("<Sin Asignar>");
            fielPasswordField.setPasswordText(null);
            cerData = null;
            keyData = null;
            cancelSearchCheckBox.setSelected(false);
        }
    }

    /**
     * Writes each setting back under the key reloadData read it from; RFC and the access list are
     * not written here. Validation runs first, and a RuntimeException stops the save before
     * anything is stored.
     */
    final void saveSettings() {
        final String authMethod = StringUtils.trimToEmpty((String) authMethodCombo.getSelectedItem());
        final String password = passwordField.getPasswordText();
        // The expiration is saved as the label's formatted text, so it is empty when no CER was
        // imported or after clearFiel.
        final String expirationString = StringUtils.trimToEmpty(expirationLabel.getText());
        String fielPassword = "";
        // Rejects exactly one of the two files being set. For example, a CER imported without a
        // KEY fails here, while both set or both null pass.
        if (cerData != null && keyData == null || cerData == null && keyData != null) {
            throw new RuntimeException("Debe especificar ambos archivos de la FIEL");
        }
        if (cerData != null) {
            // With both files present, validateFiel also requires a FIEL password and proves that
            // the key matches the certificate; its return value is what gets stored.
            fielPassword = validateFiel();
        } else {
            if(fielPasswordField.getPasswordText().length()>0){
                throw new RuntimeException("La contraseña de la FIEL no debe ser asignada cuando no se asigna");
            }
        }
        getRecordService().setConfiguracionTexto("__045__", authMethod);
        getRecordService().setConfiguracionTexto("__040__", password);
        getRecordService().setConfiguracionTexto("__041__", StringUtils.trimToEmpty(cerData));
        getRecordService().setConfiguracionTexto("__042__", expirationString);
        getRecordService().setConfiguracionTexto("__043__", StringUtils.trimToEmpty(keyData));
        getRecordService().setConfiguracionTexto("__044__", fielPassword);
        getRecordService().setConfiguracionBoolean("__046__", cancelSearchCheckBox.isSelected());
        JOptionPane.showMessageDialog(getWindow(),"Los datos han sido guardados","Información",JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Accepts one CER, one KEY, or both from a single chooser. Files with other extensions are
     * ignored, and a second file of the same type aborts the import.
     */
    final void importFielFiles() {
        final File[] fielFiles = FileChooserHelper.chooseCerKey(getWindow());
        if (fielFiles == null || fielFiles.length == 0){
            return;
        }
        File cerFile= null;
        File keyFile= null;
        for (final File fielFile : fielFiles) {
            final String ext =FormUtils.afterLastDot(fielFile.getName());
            if(StringUtils.equalsIgnoreCase(ext,"cer")){
                if(cerFile!=null){
                    throw new RuntimeException("Selecciono dos archivos *.cer");
                }
                cerFile=fielFile;
            }
            if(StringUtils.equalsIgnoreCase(ext,"key")){
                if(keyFile!=null){
                    throw new RuntimeException("Selecciono dos archivos *.key");
                }
                keyFile=fielFile;
            }
        }
        if(cerFile==null&&keyFile==null){
            throw new RuntimeException("No selecciono ningún archivo *.cer o *.key");
        }
        // The CER is handled before the KEY. A failed check or a cancelled confirmation leaves the
        // method before keyData is touched, so the previous KEY stays assigned.
        if (cerFile != null) {
            try {
                final byte[] cerBinaryData = FileUtils.readFileToByteArray(cerFile);
                final X509Certificate certificateInfo = CertificateUtils.readCertificate(cerBinaryData);
                // The serial number, converted by CertificateUtils.toByteString, must come out as
                // exactly 20 characters; any other length rejects the file.
                if(CertificateUtils.toByteString(certificateInfo.getSerialNumber()).length()!=20){
                    throw new RuntimeException("El numero de serie de la FIEL debe contener 20 caracteres");
                }
                // Reads the subject attribute identified by this OID from the RFC1779 form of the
                // certificate subject; a blank value counts as absent.
                String rfcFromFiel=CertificateUtils.getFirstValue(new DistinguishedName(certificateInfo.getSubjectX500Principal(),"RFC1779"),"OID.2.5.4.45");
                rfcFromFiel=StringUtils.trimToNull(rfcFromFiel);
                if(rfcFromFiel==null){
                    final int option=JOptionPane.showConfirmDialog(getWindow(),"La FIEL no contiene el RFC del contribuyente, ¿Desea continuar?","Confirmación",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
                    if(option!=JOptionPane.OK_OPTION){
                        return;
                    }
                }else{
                    // When the attribute holds several values separated by '/', only the first one
                    // is compared. For example, "AAA/BBB" is checked as "AAA" against the RFC
                    // field.
                    if(StringUtils.contains(rfcFromFiel,'/')){
                        rfcFromFiel= StringUtils.trimToEmpty(StringUtils.split(rfcFromFiel,'/')[0]);
                    }
                    if(!rfcField.getText().trim().equals(rfcFromFiel)){
                        throw new RuntimeException("EL RFC indicado en la FIEL es diferente al RFC del contribuyente");
                    }
                }
                // The expiry check runs after the RFC check, and the message shows the expiry date
                // in full date-time format.
                if(!CertificateUtils.isValid(certificateInfo)){
                    throw new RuntimeException("La FIEL se encuentra vencida: "+CertificateUtils.getExpiryDate(certificateInfo).format(LocalDateUtils.FullDateTimeSecsFormat));
                }
                // The label, cerData and the status change only after every check passed, so a
                // rejected CER leaves the earlier certificate in place.
                expirationLabel.setText(FormatUtils.SimpleDateFormat.format(certificateInfo.getNotAfter()));
                cerData = CertificateUtils.encodeBase64(cerBinaryData);
                cerStatusLabel.setText("Asignado");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (keyFile != null) {
            try {
                keyData = CertificateUtils.encodeBase64(FileUtils.readFileToByteArray(keyFile));
                keyStatusLabel.setText("Asignado");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Clears only in-memory state and labels; nothing is persisted until saveSettings stores the
     * emptied values.
     */
    final void clearFiel() {
        cerData = null;
        cerStatusLabel.setText("<Sin Asignar>");
        expirationLabel.setText(null);
        keyData = null;
        keyStatusLabel.setText("<Sin Asignar>");
        fielPasswordField.setPasswordText(null);
    }

    /**
     * Used both as a save check and as the gate for every export. It throws unless both files are
     * loaded and a password is typed, then decrypts the key with that password. A fixed message is
     * signed with the private key and verified with the certificate, so a pair that does not match
     * fails here.
     */
    private String validateFiel(){
        if (cerData != null && keyData != null) {
            final String fielPassword = fielPasswordField.getPasswordText();
            if (fielPassword.length() == 0) {
                throw new RuntimeException("La contraseña de la FIEL es requerida");
            }
            final byte[] cerBinaryData = CertificateUtils.decodeBase64(cerData);
            final PrivateKey privateKey = CertificateUtils.decryptPrivateKey(CertificateUtils.decodeBase64(keyData), fielPassword);
            final X509Certificate certificateInfo = CertificateUtils.readCertificate(cerBinaryData);
            // signs with the private key and verifies with the certificate to check that both belong together
            final String unsignedData = "test_message";
            final String signedData = CertificateUtils.signSha1(unsignedData, privateKey);
            if (!CertificateUtils.verifySha1(unsignedData, signedData, certificateInfo)) {
                throw new RuntimeException("La llave privada y el certificado no corresponden");
            }
            return fielPassword;
        }
        throw new RuntimeException("La FIEL no ha sido asignada");
    }

    /**
     * validateFiel runs before the folder chooser, so a missing or mismatched FIEL fails without
     * asking for a folder. Cancelling the chooser returns silently.
     */
    final void exportFielToFolder() {
        validateFiel();
        final File selectedFolder = FileChooserHelper.chooseDirectory(getWindow(),"cer_key");
        if (selectedFolder == null) {
            return;
        }
        final X509Certificate certificateInfo = CertificateUtils.parseCertificate(cerData);
        // File names combine the RFC field text with the certificate expiry in yyyyMMdd_HHmmss
        // (eight digits, underscore, six digits), so exports for different certificates do not
        // collide.
        final String expirationDate=CertificateUtils.getExpiryDate(certificateInfo).format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        final File cerFile = new File(selectedFolder,String.format("FIEL_%s_%s.cer",rfcField.getText(),expirationDate));
        final File keyFile = new File(selectedFolder,String.format("FIEL_%s_%s.key",rfcField.getText(),expirationDate));
        // One confirmation covers both files; when accepted, both are overwritten.
        if (cerFile.exists() || keyFile.exists()) {
            final int option = JOptionPane.showConfirmDialog(getWindow(), "El archivo CER o KEY o ambos ya existen, ¿Desea reemplazarlos?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option != JOptionPane.OK_OPTION) {
                return;
            }
        }
        try {
            FileUtils.writeByteArrayToFile(cerFile, CertificateUtils.decodeBase64(cerData));
            FileUtils.writeByteArrayToFile(keyFile, CertificateUtils.decodeBase64(keyData));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        JOptionPane.showMessageDialog(getWindow(), "La FIEL ha sido exportada", "Confirmación", JOptionPane.INFORMATION_MESSAGE);

    }

    /**
     * Suggests a default zip name with the same RFC and expiry pattern used for the individual
     * files, then lets the user change it.
     */
    final void exportFielToZip(){
        validateFiel();
        final X509Certificate certificateInfo = CertificateUtils.parseCertificate(cerData);
        final String expirationDate=CertificateUtils.getExpiryDate(certificateInfo).format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        File zipFile=new File(String.format("FIEL_%s_%s.zip",rfcField.getText(),expirationDate));
        zipFile=FileChooserHelper.chooseSaveFile(getWindow(),zipFile,"cer_key");
        if(zipFile==null){
            return;
        }
        // Forces a .zip extension, compared without regard to case. "fiel" becomes "fiel.zip",
        // "fiel." becomes "fiel.zip" rather than "fiel..zip", and "fiel.ZIP" is kept.
        if(!StringUtils.equalsIgnoreCase("zip",FormUtils.afterLastDot(zipFile.getName()))){
            if(zipFile.getName().endsWith(".")){
                zipFile=new File(zipFile.getParentFile(),zipFile.getName()+"zip");
            }else{
                zipFile=new File(zipFile.getParentFile(),zipFile.getName()+".zip");
            }
        }
        if (zipFile.exists()) {
            final int option = JOptionPane.showConfirmDialog(getWindow(), "El archivo ZIP ya existe, ¿Desea reemplazarlo?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option != JOptionPane.OK_OPTION) {
                return;
            }
        }
        try {
            // writeFielZip closes the ZipOutputStream, and closing it also closes this
            // FileOutputStream.
            writeFielZip(new FileOutputStream(zipFile),expirationDate);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        JOptionPane.showMessageDialog(getWindow(), "La FIEL ha sido exportada", "Confirmación", JOptionPane.INFORMATION_MESSAGE);

    }

    /**
     * Needs a valid FIEL and a chosen mail account; -1 from the account selector ends the method
     * without sending. The zip is built in memory, turned into a file token by the company
     * service, and passed by token together with the address, subject and body from the dialog.
     */
    final void sendFielByEmail() {
        validateFiel();
        final int correoId=CfdiReportUtils.selectCorreoAccountId(getCompanyService(),getSession(), getWindow());
        if(correoId==-1){
            return;
        }
        final String empresaName=getCatalogoDao().nombrePorClave("__003__");
        final String email=getCatalogoDao().nombrePorClave("__018__");
        final ContactDialog dialog=new ContactDialog(getWindow(),true, true);
        dialog.setTitle("Envío por Correo Electrónico");
        dialog.setFormTitle("Empresa: "+empresaName);
        dialog.setFormDescription("Envío de la FIEL por Correo Electrónico");
        dialog.buildLayout();
        dialog.setSize(900,650);

        // The dialog is pre-filled with the company email and a subject that names the company; a
        // false return means the user cancelled.
        if(!dialog.load(email, String.format("FIEL Adjunta de %s",empresaName),"TIP. Por seguridad, no se adjunta la contraseña en este correo")){
            return;
        }
        final String contactEmail= dialog.getEmail();
        final String contactTitle= dialog.getSubject();
        final String contactData= dialog.getContactData();
        final X509Certificate certificateInfo = CertificateUtils.parseCertificate(cerData);
        final String expirationDate=CertificateUtils.getExpiryDate(certificateInfo).format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        final ByteArrayOutputStream baos=new ByteArrayOutputStream();
        writeFielZip(baos,expirationDate);
        final String tmpFileName=getCompanyService().buildFileToken(String.format("FIEL_%s_%s.zip",rfcField.getText(),expirationDate),baos.toByteArray());
        getCompanyService().saveRecordWithList(correoId,contactEmail,contactTitle,contactData, CollectionUtils.toList(new String[]{tmpFileName}));
        JOptionPane.showMessageDialog(getWindow(), "La FIEL ha sido enviada", "Confirmación", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Writes two entries, CER then KEY, named like the folder export. The try-with-resources
     * closes the zip and therefore the given stream, so callers must not use os after this call.
     * IO errors are rethrown unchecked.
     */
    private void writeFielZip(final OutputStream os,final String expirationDate){
        try (final ZipOutputStream zip = new ZipOutputStream(os)) {
            final byte []cer=CertificateUtils.decodeBase64(cerData);
            final byte []key=CertificateUtils.decodeBase64(keyData);
            final String cerName = String.format("FIEL_%s_%s.cer",rfcField.getText(),expirationDate);
            final String keyName = String.format("FIEL_%s_%s.key",rfcField.getText(),expirationDate);
            ZipEntry entry=new ZipEntry(cerName);
            // Each entry's size is set to the decoded byte count before the entry is opened.
            entry.setSize(cer.length);
            zip.putNextEntry(entry);
            IOUtils.write(cer,zip);
            zip.closeEntry();

            entry =new ZipEntry(keyName);
            entry.setSize(key.length);
            zip.putNextEntry(entry);
            IOUtils.write(key,zip);
            zip.closeEntry();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the whole JSON array from accessList and replaces the stored list. Row order is
     * kept, and edits made only in the event list are lost.
     */
    private void saveAccesses(){
        final JSONArray accessArray=new JSONArray();
        for(int i=0;i<accessList.size();i++){
            final CertificadoEmisorDto acceso=accessList.get(i);
            final JSONObject accessData=new JSONObject();
            accessData.put("a",acceso.getAsunto());
            accessData.put("u",acceso.getSerie());
            // Putting a null value makes org.json leave out the "c" key, which reloadData reads
            // back as a null clave through optString.
            accessData.put("c",StringUtils.trimToNull(acceso.getClave()));
            // The "v" key is written only when a date exists, matching the has("v") check in
            // reloadData.
            if(acceso.getDesde()!=null){
                accessData.put("v",FormatUtils.SimpleDateFormat.format(acceso.getDesde()));
            }
            accessArray.put(accessData);
        }
        getRecordService().setConfiguracionLista("__026__",accessArray);
    }

    /**
     * Goes from the table model to the unfiltered source list under the FilterList, so adds and
     * removes reach all rows whatever the current search text.
     */
    private EventList accessEventList(){
        return ((DataSourceTableModel)accessTable.getPojoModel()).getEventDataSource().getSource();
    }

    /**
     * The form gets the toggle state so it can show the password in the same way as the table. The
     * new row is added to both lists and then saved at once.
     */
    final void addAccess(){
        final AccessForm newAccessForm =new AccessForm(getBusinessContext());
        newAccessForm.setFormTitle("Nuevo Acceso");
        if(!newAccessForm.loadCertificate(null, showPasswordToggle.isSelected())){
            return;
        }
        final CertificadoEmisorDto accessDto =new CertificadoEmisorDto();
        accessDto.setAsunto(newAccessForm.getSubject());
        accessDto.setSerie(newAccessForm.getUser());
        accessDto.setClave(newAccessForm.getPassword());
        if(accessDto.getClave()!=null){
            // The displayed value follows the current toggle, so the new row matches the rows
            // already shown.
            accessDto.setEmisor(showPasswordToggle.isSelected()?accessDto.getClave():"**********");
        }
        accessDto.setDesde(newAccessForm.getValidity());
        accessList.add(accessDto);
        accessEventList().add(accessDto);
        saveAccesses();
    }

    final void editAccess(){
        final CertificadoEmisorDto accessDto= (CertificadoEmisorDto) accessTable.getSelectedPojo();
        final AccessForm form =new AccessForm(getBusinessContext());
        form.setFormTitle("Modificar Acceso");
        if(!form.loadCertificate(accessDto, showPasswordToggle.isSelected())){
            return;
        }
        accessDto.setAsunto(form.getSubject());
        accessDto.setSerie(form.getUser());
        accessDto.setClave(form.getPassword());
        // Reset first so that a password cleared in the form leaves the cell empty instead of
        // keeping the old mask or text.
        accessDto.setEmisor(null);
        if(accessDto.getClave()!=null){
            accessDto.setEmisor(showPasswordToggle.isSelected()?accessDto.getClave():"**********");
        }
        accessDto.setDesde(form.getValidity());
        // The same object was changed in place; setting it back at its own index makes the event
        // list send an update so the table repaints the row. accessList holds the same instance,
        // so it needs no change.
        final int index=accessEventList().indexOf(accessDto);
        accessEventList().set(index,accessDto);
        saveAccesses();
    }

    final void deleteAccesses(){
        // Confirmation comes first. Cancelling leaves both lists and the stored data untouched.
        if(JOptionPane.showConfirmDialog(getBusinessContext(),"¿Desea eliminar los accesos seleccionados?","Confirmación",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)!=JOptionPane.OK_OPTION){
            return;
        }
        // Each selected DTO is removed from the event list and from accessList, matched by equals,
        // and the result is saved once after the loop.
        final List<CertificadoEmisorDto> accessDtoList= (List<CertificadoEmisorDto>) accessTable.getSelectedPojos();
        for (CertificadoEmisorDto accessDto : accessDtoList) {
            accessEventList().remove(accessDto);
            accessList.remove(accessDto);
        }
        saveAccesses();
    }

    /**
     * Rewrites emisor for each row the table currently reports, showing the clave or the mask
     * according to the toggle. Rows without a clave keep an empty cell.
     */
    final void updateEmisorVisibility(){
        final boolean showEmisor=showPasswordToggle.isSelected();
        for(int i=0;i< accessTable.getRowCount();i++){
            final CertificadoEmisorDto accessDto=(CertificadoEmisorDto) accessTable.getPojoModel().getPojo(i);
            if(accessDto.getClave()!=null){
                accessDto.setEmisor(showEmisor?accessDto.getClave():"**********");
            }
        }
    }

    /**
     * Puts the selected row's user (the serie field) on the system clipboard.
     */
    final void copySerie(){
        final CertificadoEmisorDto accessDto= (CertificadoEmisorDto) accessTable.getSelectedPojo();
        final Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(new StringSelection(accessDto.getSerie()),null);
    }

    /**
     * Copies the real clave, not the displayed emisor, so it works the same whether passwords are
     * masked or not. The Ctrl+C binding and the popup action both call this.
     */
    final void copyClave(){
        final CertificadoEmisorDto accessDto= (CertificadoEmisorDto) accessTable.getSelectedPojo();
        final Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(new StringSelection(accessDto.getClave()),null);
    }
}
