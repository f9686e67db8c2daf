/*
 * Form for a mail account's display name and address, with a label that shows how the two combine
 * as the sender. edit fills the fields from an existing account and locks the address, then shows
 * the dialog. The getters return trimmed text, and onConfirm refuses an address that is empty or
 * badly formed.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.facade2.Notifier;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MailAccountDialog extends FormDialog {
    
    JTextField nombreField;
    JTextField cuentaField;
    JLabel sentAsLabel;
    
    public MailAccountDialog(Window owner, String userName) {
        super(owner);
        setTitle("Cuenta de Correo");
        setFormTitle("Cuenta de Correo para " + userName);
        setFormDescription("Los campos con asterisco (*) son requeridos");
    }
    
    @Override
    protected JComponent createContent() {
        nombreField = GuiUtils.createTextField();
        cuentaField = GuiUtils.createTextField();
        sentAsLabel = GuiUtils.createSimpleLabel();
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]8[400!]"));
        panel.add(GuiUtils.createSimpleLabel("Nombre"), "al r");
        panel.add(nombreField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Cuenta de Correo (*)"), "al r");
        panel.add(cuentaField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Se envia como:"), "al r");
        panel.add(sentAsLabel, "growx, wrap");
        panel.add(createAcceptCancelPanel(), "span 2, center");
        // Ties Enter navigation from the address field to the accept button.
        bindEnterNavigation(cuentaField, getAcceptButton());
        cuentaField.addKeyListener(new LowerCaseKeyAdapter(this));
        nombreField.addKeyListener(new ReleaseKeyAdapter(this));
        cuentaField.addKeyListener(new RefreshOnKeyListener(this));
        return panel;
    }
    
    /**
     * Builds the preview from trimmed values, so leading and trailing spaces never appear in it.
     */
    final void updatePreview() {
        String nombre = nombreField.getText().trim();
        String cuenta = cuentaField.getText().trim();
        sentAsLabel.setText(Notifier.formatLabel(nombre, cuenta));
    }
    
    public boolean edit(CuentaCorreoDto dto) {
        buildLayout();
        if(dto != null) {
            nombreField.setText(dto.getNombre());
            cuentaField.setText(dto.getCuenta());
            // An existing account keeps its address; only the name can be edited.
            cuentaField.setEditable(false);
            // setText fires no key events, so the preview has to be refreshed by hand here.
            updatePreview();
        }
        return showDialog();
    }
    
    public String getNombre() {
        return nombreField.getText().trim();
    }
    
    public String getCuenta() {
        return cuentaField.getText().trim();
    }
    
    @Override
    protected void onConfirm() {
        // The empty check runs first so a blank address gets its own message instead of the format
        // error.
        if(getCuenta().length() == 0) {
            throw new RuntimeException("La cuenta de correo es requerida");
        }
        if(!RfcValidator.isValidEmail(getCuenta())) {
            throw new RuntimeException("La cuenta de correo tiene formato inválido");
        }
    }
}
