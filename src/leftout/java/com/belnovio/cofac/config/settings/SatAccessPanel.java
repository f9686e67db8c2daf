/*
 * Edits a company's SAT access settings and keeps a list of external access credentials.
 * createContent builds the form and a table filtered by search text. loadData fills both from
 * DataService keys. save checks the FIEL pair (both files, password, a 20-character serial and a
 * key that signs for the certificate) before it writes the form values to the settings. The CER
 * and KEY files are held in memory as Base64 strings, set by loadFile and cleared by clearFile,
 * while saveFile exports the stored copy. Credential rows live in both accessList and the table's
 * event list; add, edit and delete change both, then persist through saveAccesses.
 */
package com.belnovio.cofac.config.settings;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.accountpicker.PasswordInput;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.empresa.ui.ConfigPanelBase;
import com.belnovio.cofac.config.dialogs.CredentialsDialog;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import javax.xml.bind.DatatypeConverter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SatAccessPanel extends ConfigPanelBase {
    JTextField rfcField;
    JComboBox authMethodCombo;
    PasswordInput satPassword;
    JLabel cerStatusLabel;
    JLabel expirationLabel;
    JLabel keyStatusLabel;
    PasswordInput fielPassword;
    JCheckBox cancelSearchCheckBox;
    JToggleButton showPasswordToggle;
    JTextField searchField;
    /**
     * Plain list that saveAccesses serializes; it must hold the same objects as the table's event
     * list, because deletes remove by object from both.
     */
    List<CertificadoEmisorDto> accessList;
    PojoTable accessTable;
    /**
     * Base64 of the loaded CER file, or null when none is assigned; onCerMouse and save use null
     * to mean no file.
     */
    String cerBase64;
    String keyBase64;
    /**
     * Built on first use in onCerMouse and onKeyMouse, then reused for every later click.
     */
    JPopupMenu cerPopupMenu;
    JPopupMenu keyPopupMenu;

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    protected JComponent createContent() {
        rfcField = GuiUtils.createTextField();
        authMethodCombo = GuiUtils.createComboBox();
        satPassword = new PasswordInput();
        cerStatusLabel = GuiUtils.createBoldLabel("<Sin Asignar>");
        expirationLabel = GuiUtils.createSimpleLabel();
        keyStatusLabel = GuiUtils.createBoldLabel("<Sin Asignar>");
        fielPassword = new PasswordInput();
        cancelSearchCheckBox = GuiUtils.createCheckBox("Buscar solicitudes de cancelación para esta empresa (solo si su método de autentificación es por FIEL)");
        searchField = GuiUtils.createTextField();

        accessList = new ArrayList<>();
        // The "serie" property holds the user name, and "emisor" holds only the text shown for the
        // password: asterisks or the real value taken from clave.
        PojoColumn[] columns = {
                new DefaultPojoColumn("asunto", "Asunto"),
                new DefaultPojoColumn("serie", "Usuario"),
                new DefaultPojoColumn("emisor", "Contraseña"),
                new DefaultPojoColumn("desde", "Vigencia", FormatUtils.SimpleDateFormat),
        };
        // The filter matches on the same properties the columns show, so search text is compared
        // against subject, user, the shown password text and validity.
        String[] columnProperties = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            columnProperties[i] = columns[i].getProperty();
        }
        BeanTextFilterator filterator = new BeanTextFilterator(CertificadoEmisorDto.class, columnProperties);
        FilterList list = new FilterList(GlazedLists.eventList(null));
        // Typing in searchField updates the FilterList's matcher, so the table narrows with no
        // further code.
        list.setMatcherEditor(new TextComponentMatcherEditor(searchField, filterator));
        accessTable = new PojoTable(new DataSourceTableModel(CertificadoEmisorDto.class, new EventListPojoDataSource(list), columns), false, true);
        // The very small preferred viewport leaves the table's height to the "growy" layout
        // constraint on the scroll pane.
        accessTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // The four widths follow the four columns in order.
        SwingTableUtils.setColumnPreferredWidths(accessTable, 200, 200, 140, 140);

        JScrollPane pane = new JScrollPane(accessTable);
        // getParent only returns the viewport after the JScrollPane has been created on the line
        // above.
        accessTable.getParent().setBackground(Color.white);

        JPanel searchPanel = new JPanel(new MigLayout("insets 0", "[100!]"));
        searchPanel.add(GuiUtils.createBoldLabel("Buscar..."), "wrap");
        searchPanel.add(searchField, "growx");

        satPassword.setToolTipText("Contraseña de acceso a los servicios del SAT");
        cerStatusLabel.setToolTipText("Indica si ya se estableció el archivo CER de la FIEL");
        expirationLabel.setToolTipText("Indica la fecha de vencimiento de la FIEL");
        keyStatusLabel.setToolTipText("Indica si ya se estableció el archivo KEY de la FIEL");
        fielPassword.setToolTipText("Contraseña del archivo KEY de la FIEL");
        cancelSearchCheckBox.setToolTipText("Le indica a CoFac que busque solicitudes de cancelación para esta empresa de manera desatendida y automática");
        authMethodCombo.addItem("Con Contraseña");
        authMethodCombo.addItem("Con Fiel");
        authMethodCombo.addItem("Ignorar");

        JPanel mainPanel = new JPanel(new MigLayout("insets 10",
                "[145!][150!]10[65!][fill,grow]", "[][][][][] [][][][][] [][][fill,grow]"));
        mainPanel.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones de Acceso al SAT"), "span, growx, wrap 10");
        mainPanel.add(GuiUtils.createSimpleLabel("RFC"), "r");
        mainPanel.add(GuiUtils.setReadOnly(rfcField), "growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Método de Autentificación"));
        mainPanel.add(authMethodCombo, "growx");
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveAction3(this))), "spany 2, align r, aligny t, wrap");
        mainPanel.add(DefaultComponentFactory.getInstance().createSeparator("Contraseña"), "span 2, grow, wrap 0");
        mainPanel.add(GuiUtils.createSimpleLabel("Contraseña de Acceso"));
        mainPanel.add(satPassword, "growx, wrap");
        mainPanel.add(DefaultComponentFactory.getInstance().createSeparator("FIEL"), "span 3, grow, wrap 0");
        mainPanel.add(GuiUtils.createSimpleLabel("Archivo CER"));
        mainPanel.add(cerStatusLabel, "growx");
        mainPanel.add(GuiUtils.createSimpleLabel("Vigencia"), "wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Archivo KEY"));
        mainPanel.add(keyStatusLabel, "growx");
        mainPanel.add(expirationLabel, "wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Contraseña de la FIEL"));
        mainPanel.add(fielPassword, "growx, wrap");
        mainPanel.add(cancelSearchCheckBox, "span, wrap 15");

        JPanel toolbarPanel = new JPanel(new MigLayout("insets 0"));
        toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAccessAction(this))));
        toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAccessAction(this))));
        toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectionSource(this))));
        // The toggle is kept in a field because addAccess, editAccess, toggleShowPassword and
        // loadData read or reset its state.
        toolbarPanel.add(GuiUtils.reporteForm(showPasswordToggle = new JToggleButton(new ShowHidePasswordsAction(this))));
        toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectionSourceB(this))));
        toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAccessAction(this))));
        toolbarPanel.add(searchPanel);
        mainPanel.add(DefaultComponentFactory.getInstance().createSeparator("Base de datos de accesos externos a CoFac"), "span, growx, wrap 10");
        mainPanel.add(toolbarPanel, "span 3, wrap 5");
        mainPanel.add(pane, "span, w 702!, growy");
        cerStatusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        keyStatusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cerStatusLabel.addMouseListener(new CerFileMouseListener(this));
        keyStatusLabel.addMouseListener(new KeyFileMouseListener(this));
        accessTable.addPopupSeparator();
        accessTable.addPopupAction(new DeleteAccessAction(this));
        // Ctrl+C copies the password of the selected access
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK, false);
        // Condition 0 is JComponent.WHEN_FOCUSED, so Ctrl+C copies the password only while the
        // table has focus.
        accessTable.registerKeyboardAction(event -> this.copyClave(), "Copy", keyStroke, 0);
        return SwingTableUtils.wrapInScrollPane(mainPanel);

    }

    /**
     * With no CER loaded, a click goes straight to the file chooser; once one is loaded, the click
     * opens a menu to reassign, remove or export it.
     */
    void onCerMouse(MouseEvent event) {
        if (cerBase64 == null) {
            loadFile(true);
        } else {
            if (cerPopupMenu == null) {
                cerPopupMenu = new JPopupMenu();
                cerPopupMenu.add(GuiUtils.createMenuItem(new AssignCerFileAction(this)));
                cerPopupMenu.add(GuiUtils.createMenuItem(new RemoveCerFileAction(this)));
                cerPopupMenu.add(GuiUtils.createMenuItem(new SaveCerFileAction(this)));
            }
            cerPopupMenu.show(event.getComponent(), event.getX(), event.getY());
        }

    }

    void onKeyMouse(MouseEvent event) {
        if (keyBase64 == null) {
            loadFile(false);
        } else {
            if (keyPopupMenu == null) {
                keyPopupMenu = new JPopupMenu();
                keyPopupMenu.add(GuiUtils.createMenuItem(new AssignKeyFileAction(this)));
                keyPopupMenu.add(GuiUtils.createMenuItem(new RemoveKeyFileAction(this)));
                keyPopupMenu.add(GuiUtils.createMenuItem(new SaveKeyAction(this)));
            }
            keyPopupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    /**
     * Reads the chosen file whole and stores it as Base64. For a CER file the certificate is also
     * parsed so its notAfter date fills expirationLabel, and save later stores that date. A
     * cancelled chooser returns null and changes nothing, and an IOException is rethrown
     * unchecked.
     */
    void loadFile(boolean cer) {
        File file = cer ? FileChooserUtils.openCerFile(getParentComponent())
                : FileChooserUtils.openKeyFile(getParentComponent());
        if (file == null) {
            return;
        }
        try {
            byte[] b = FileUtils.readFileToByteArray(file);
            if (cer) {
                X509Certificate certificate = CertificateUtils.loadCertificate(file);
                expirationLabel.setText(FormatUtils.SimpleDateFormat.format(certificate.getNotAfter()));
                cerBase64 = DatatypeConverter.printBase64Binary(b);
                cerStatusLabel.setText("Asignado");
            } else {
                keyBase64 = DatatypeConverter.printBase64Binary(b);
                keyStatusLabel.setText("Asignado");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removing the CER also clears the expiry text, so save writes an empty expiration along with
     * the empty certificate.
     */
    void clearFile(boolean cer) {
        if (cer) {
            cerBase64 = null;
            cerStatusLabel.setText("<Sin Asignar>");
            expirationLabel.setText(null);
        } else {
            keyBase64 = null;
            keyStatusLabel.setText("<Sin Asignar>");
        }
    }

    /**
     * Exports the CER or KEY that the DataService holds under its key, not the in-memory cerBase64
     * or keyBase64, so a file loaded but not yet saved is not what gets written.
     */
    void saveFile(boolean cer) {
        File file = null;
        if (cer) {
            file = FileChooserUtils.chooseSaveFile(getParentComponent(),
                    new File("FIEL.cer"), "SatConfigView");
        } else {
            file = FileChooserUtils.chooseSaveFile(getParentComponent(),
                    new File("FIEL.key"), "SatConfigView");
        }
        if (file == null) {
            return;
        }
        // A missing extension is appended, for example a chosen name "mifiel" becomes
        // "mifiel.cer".
        if (cer && !file.getName().endsWith(".cer")) {
            file = new File(file.getAbsolutePath() + ".cer");
        } else if (!cer && !file.getName().endsWith(".key")) {
            file = new File(file.getAbsolutePath() + ".key");
        }
        if (file.exists()) {
            int x = JOptionPane.showConfirmDialog(getParentComponent(),
                    "El archivo ya existe, ¿Desea reemplazarlo?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            // The dialog offers OK/Cancel; OK_OPTION has the same value as YES_OPTION, so this
            // test lets OK through.
            if (x != JOptionPane.YES_OPTION) {
                return;
            }
            // The old file is removed first because commons-io moveFile refuses to overwrite an
            // existing destination.
            FileUtils.deleteQuietly(file);
        }
        String key = cer ? "__041__" : "__043__";
        String base64 = getDataService().getString(key);
        File source = CofacUtils.base64ToTempFile(base64, CofacUtils.getSimpleName(file.getName()));
        try {
            FileUtils.moveFile(source, file);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        JOptionPane.showMessageDialog(getParentComponent(), "El archivo ha sido guardado",
                "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Every input is enabled only when SAT is enabled. The table's two lists are emptied and the
     * show-password toggle reset before reloading, so the masked rows built below match the toggle
     * state.
     */
    @Override
    protected void loadData() {
        authMethodCombo.setEnabled(getSatState().isSatEnabled());
        satPassword.setEnabled(getSatState().isSatEnabled());
        cerStatusLabel.setEnabled(getSatState().isSatEnabled());
        expirationLabel.setEnabled(getSatState().isSatEnabled());
        keyStatusLabel.setEnabled(getSatState().isSatEnabled());
        fielPassword.setEnabled(getSatState().isSatEnabled());
        cancelSearchCheckBox.setEnabled(getSatState().isSatEnabled());
        searchField.setEnabled(getSatState().isSatEnabled());
        accessList.clear();
        accessModel().clear();
        showPasswordToggle.setSelected(false);

        if (getSatState().isSatEnabled()) {
            DataService dataService = getDataService();
            String rfc = dataService.getString("__004__");
            String authMethod = StringUtils.trimToNull(dataService.getString("__045__"));
            String satPassword = StringUtils.trimToNull(dataService.getString("__040__"));
            // trimToNull turns blank stored values into null, so a blank certificate or key shows
            // "<Sin Asignar>" rather than "Asignado".
            cerBase64 = StringUtils.trimToNull(dataService.getString("__041__"));
            Date expiration = dataService.getDate("__042__");
            keyBase64 = StringUtils.trimToNull(dataService.getString("__043__"));
            String fielPassword = StringUtils.trimToNull(dataService.getString("__044__"));
            boolean searchCanc = dataService.getBoolean("__046__");
            JSONArray accesses = dataService.getArray("__026__");

            rfcField.setText(rfc);
            authMethodCombo.setSelectedItem(authMethod);
            this.satPassword.setValue(satPassword);
            cerStatusLabel.setText(cerBase64 != null ? "Asignado" : "<Sin Asignar>");
            expirationLabel.setText(expiration != null ? FormatUtils.SimpleDateFormat.format(expiration) : null);
            keyStatusLabel.setText(keyBase64 != null ? "Asignado" : "<Sin Asignar>");
            this.fielPassword.setValue(fielPassword);
            cancelSearchCheckBox.setSelected(searchCanc);
            List<CertificadoEmisorDto> list = new ArrayList<>();
            // Each JSON entry maps "a" to subject and "u" to user; "c" (password) and "v" (date)
            // are optional. A present password is shown masked, because the toggle was just set to
            // hidden.
            for (int i = 0; i < accesses.length(); i++) {
                JSONObject jObj = accesses.getJSONObject(i);
                CertificadoEmisorDto access = new CertificadoEmisorDto();
                access.setAsunto(jObj.getString("a"));
                access.setSerie(jObj.getString("u"));
                access.setClave(jObj.optString("c", null));
                if (access.getClave() != null) {
                    access.setEmisor("**********");
                }
                access.setDesde(jObj.has("v") ? FormatUtils.parse(FormatUtils.SimpleDateFormat, jObj.getString("v")) : null);
                list.add(access);
            }
            // Both lists get the same objects, so later identity-based removes and lookups work on
            // either.
            accessList.addAll(list);
            accessModel().addAll(list);
        } else {
            // With SAT disabled, every field and both file strings are cleared, so a later save
            // has no FIEL data to check.
            rfcField.setText(null);
            authMethodCombo.setSelectedItem(null);
            satPassword.setValue(null);
            cerStatusLabel.setText("<Sin Asignar>");
            expirationLabel.setText(null);
            keyStatusLabel.setText("<Sin Asignar>");
            fielPassword.setValue(null);
            cerBase64 = null;
            keyBase64 = null;
            cancelSearchCheckBox.setSelected(false);
        }
    }

    /**
     * Each check throws before any setValue call, so a failed validation leaves the stored
     * settings unchanged. Credential rows are not written here, because saveAccesses already
     * persists them on each change.
     */
    final void save() {
        String authMethod = StringUtils.trimToEmpty((String) authMethodCombo.getSelectedItem());
        String satPassword = this.satPassword.getValue();
        // The expiration saved is the label's text, filled either from the stored date or from the
        // loaded certificate.
        String expiration = StringUtils.trimToEmpty(expirationLabel.getText());
        String fielPassword = this.fielPassword.getValue();
        // Exactly one of CER and KEY being set is rejected; both or neither are accepted.
        if ((cerBase64 != null && keyBase64 == null) || (cerBase64 == null && keyBase64 != null)) {
            throw new RuntimeException("Debe especificar ambos archivos de la fiel");
        }
        if (cerBase64 != null) {
            if (fielPassword == null) {
                throw new RuntimeException("La contraseña de la FIEL es requerida");
            }
            // The key and certificate go through temporary files because
            // CertificateUtils.loadCertificate takes a File.
            File cerFile = CofacUtils.base64ToTempFile(cerBase64, "cer");
            File keyFile = CofacUtils.base64ToTempFile(keyBase64, "key");
            byte[] keyBytes = null;
            try {
                keyBytes = FileUtils.readFileToByteArray(keyFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            PrivateKey key = CertificateUtils.decryptPrivateKey(keyBytes, fielPassword);
            X509Certificate cert = CertificateUtils.loadCertificate(cerFile);
            // The certificate serial is turned into a hex string, and that string must be exactly
            // 20 characters long.
            int serieLength = CertificateUtils.hexToString(cert.getSerialNumber()).length();
            if (serieLength != 20) {
                throw new RuntimeException("El numero de serie de la FIEL debe contener 20 caracteres");
            }
            // sign and verify a sample message to check that key and certificate belong together
            if (!CertificateUtils.verifySignature("test_message",
                    CertificateUtils.signSha1("test_message", key), cert)) {
                throw new RuntimeException("La llave privada y el certificado no corresponden");
            }
        }
        getSettings().setValue("__045__", authMethod);
        getSettings().setValue("__040__", satPassword);
        // A missing file is stored as an empty string, which trimToNull in loadData turns back
        // into null.
        getSettings().setValue("__041__", StringUtils.trimToEmpty(cerBase64));
        getSettings().setValue("__042__", expiration);
        getSettings().setValue("__043__", StringUtils.trimToEmpty(keyBase64));
        getSettings().setValue("__044__", fielPassword);
        getSettings().setValue("__046__", cancelSearchCheckBox.isSelected());
        JOptionPane.showMessageDialog(getParentComponent(), "Los datos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Serializes accessList, not the table's event list, so the two must stay in step. A blank
     * password becomes null, and org.json drops a key put with a null value, so "c" is left out
     * and loadData's optString returns null.
     */
    private void saveAccesses() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < accessList.size(); i++) {
            CertificadoEmisorDto access = accessList.get(i);
            JSONObject obj = new JSONObject();
            obj.put("a", access.getAsunto());
            obj.put("u", access.getSerie());
            obj.put("c", StringUtils.trimToNull(access.getClave()));
            if (access.getDesde() != null) {
                // The date uses the same SimpleDateFormat that loadData parses with, so a value
                // written here reloads to the same day.
                obj.put("v", FormatUtils.SimpleDateFormat.format(access.getDesde()));
            }
            array.put(obj);
        }
        getSettings().setValue("__026__", array);
    }

    /**
     * Gives the EventList the table model reads from; adding to or removing from it updates the
     * table.
     */
    private EventList accessModel() {
        return ((DataSourceTableModel) accessTable.getPojoModel()).getEventDataSource().getSource();
    }

    final void addAccess() {
        CredentialsDialog dlg = new CredentialsDialog(getOwnerWindow());
        dlg.setDialogTitle("Nuevo Acceso");
        // A null credential opens an empty dialog; the second argument passes the toggle state,
        // and a false return means nothing is added.
        if (dlg.loadCredentials(null, showPasswordToggle.isSelected())) {
            CertificadoEmisorDto access = new CertificadoEmisorDto();
            access.setAsunto(dlg.getSubject());
            access.setSerie(dlg.getUser());
            access.setClave(dlg.getPassword());
            if (access.getClave() != null) {
                access.setEmisor(showPasswordToggle.isSelected() ? access.getClave() : "**********");
            }
            access.setDesde(dlg.getExpiry());
            accessList.add(access);
            accessModel().add(access);
            saveAccesses();
        }
    }

    /**
     * Changes the selected row's object in place, so accessList, which holds the same object,
     * needs no separate update.
     */
    final void editAccess() {
        CertificadoEmisorDto access = (CertificadoEmisorDto) accessTable.getSelectedPojo();
        CredentialsDialog dlg = new CredentialsDialog(getOwnerWindow());
        dlg.setDialogTitle("Modificar Acceso");
        if (dlg.loadCredentials(access, showPasswordToggle.isSelected())) {
            access.setAsunto(dlg.getSubject());
            access.setSerie(dlg.getUser());
            access.setClave(dlg.getPassword());
            // The display text is reset first, so a password cleared in the dialog leaves no stale
            // value shown.
            access.setEmisor(null);
            if (access.getClave() != null) {
                access.setEmisor(showPasswordToggle.isSelected() ? access.getClave() : "**********");
            }
            access.setDesde(dlg.getExpiry());
            int index = accessModel().indexOf(access);
            // Setting the same object back at its index makes the event list report a change, so
            // the table redraws the edited row.
            accessModel().set(index, access);
            saveAccesses();
        }
    }

    final void deleteAccesses() {
        int x = JOptionPane.showConfirmDialog(getOwnerWindow(), "¿Desea eliminar los accesos seleccionados?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (x != JOptionPane.YES_OPTION) {
            return;
        }
        // Every selected row is removed from both lists before a single saveAccesses call writes
        // the result.
        for (CertificadoEmisorDto access : (List<CertificadoEmisorDto>) (List) accessTable.getSelectedPojos()) {
            accessModel().remove(access);
            accessList.remove(access);
        }
        saveAccesses();
    }

    /**
     * Only the display property changes: rows with a password show it when the toggle is on and
     * asterisks when it is off, and clave itself is never changed.
     */
    final void toggleShowPassword() {
        boolean show = showPasswordToggle.isSelected();
        for (int i = 0; i < accessTable.getRowCount(); i++) {
            CertificadoEmisorDto access = (CertificadoEmisorDto) accessTable.getPojoModel().getPojo(i);
            if (access.getClave() != null) {
                access.setEmisor(show ? access.getClave() : "**********");
            }
        }
    }

    final void copySerie() {
        CertificadoEmisorDto access = (CertificadoEmisorDto) accessTable.getSelectedPojo();
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(access.getSerie()),
                null);
    }

    /**
     * Does nothing when no row is selected, so the Ctrl+C binding is harmless on an empty
     * selection.
     */
    final void copyClave() {
        CertificadoEmisorDto access = (CertificadoEmisorDto) accessTable.getSelectedPojo();
        if (access == null) {
            return;
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(access.getClave()),
                null);
    }
}
