/*
 * Creates or edits a remote user account with a display name, a user name, an optional new
 * password and a disabled flag, and saves it through DataAccess. populate fills the fields from an
 * existing RemotoDto or prepares a blank form, then shows the dialog. The "Modificar Clave" check
 * decides whether the password fields can be edited and whether a password is sent. onConfirm
 * validates the input, builds a fresh RemotoDto and either inserts it, keeping the new id, or
 * updates it.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.EncryptionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class RemotoUserDialog extends FormDialog {
    DataAccess service;
    JTextField nameField;
    JTextField userField;
    JCheckBox changePasswordCheck;
    JPasswordField passwordField;
    JPasswordField repeatPasswordField;
    JCheckBox disabledCheck;
    /**
     * Stays 0 until an existing record is loaded or a new one is saved.
     */
    int id;

    public RemotoUserDialog(Window parent, DataAccess service) {
        super(parent);
        this.service = service;
        setTitle("Usuario Remoto");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco son obligatorios");
    }

    @Override protected JComponent createContent() {
        nameField = GuiUtils.createTextField();
        userField = GuiUtils.createTextField();
        changePasswordCheck = GuiUtils.createCheckBox("Modificar Clave");
        passwordField = GuiUtils.createPasswordField();
        repeatPasswordField = GuiUtils.createPasswordField();
        disabledCheck = GuiUtils.createCheckBox("Deshabilitado");
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]0[150!]"));
        panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
        panel.add(nameField, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Usuario (*)"), "r");
        panel.add(userField, "growx, wrap");
        panel.add(changePasswordCheck, "skip 1, span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Clave (*)"), "r");
        panel.add(passwordField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Repetir Clave (*)"), "r");
        panel.add(repeatPasswordField, "growx, wrap");
        panel.add(disabledCheck, "skip 1, span, growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, align center");
        bindEnterNavigation(nameField, userField);
        bindEnterNavigation(userField, passwordField);
        bindEnterNavigation(passwordField, repeatPasswordField);
        bindEnterNavigation(repeatPasswordField, disabledCheck);
        bindEnterNavigation(disabledCheck, getAcceptButton());
        // Toggling the password check goes through ConfigButtonListener, which receives this
        // dialog.
        changePasswordCheck.addActionListener(new ConfigButtonListener(this));
        return panel;
    }

    /**
     * When the check is cleared, both password fields become read-only and are emptied, so no
     * leftover text reaches onConfirm.
     */
    final void updatePasswordFields() {
        boolean change = changePasswordCheck.isSelected();
        passwordField.setEditable(change);
        repeatPasswordField.setEditable(change);
        if (!change) {
            passwordField.setText(null);
            repeatPasswordField.setText(null);
        }
    }

    public boolean populate(RemotoDto source) {
        buildLayout();
        if (source != null) {
            id = source.getId();
            nameField.setText(source.getNombre());
            userField.setText(source.getUsuario());
            disabledCheck.setSelected(source.isDeshabilitado());
            // Editing an existing user starts with the password fields matched to the check's
            // current state, so changing the password has to be an explicit choice.
            updatePasswordFields();
        } else {
            // A new user must get a password, so the check is forced on and locked.
            changePasswordCheck.setSelected(true);
            changePasswordCheck.setEnabled(false);
        }
        nameField.requestFocus();
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override protected void onConfirm() {
        String displayName = StringUtils.trimToEmpty(nameField.getText());
        // The trimmed name needs at least 6 characters: "Juan P" (6) passes, while "Juan" (4) or
        // any 5-character name is rejected.
        if (displayName.length() <= 5) {
            throw new RuntimeException("El nombre debe ser mayor de 5 caracteres");
        }
        String username = StringUtils.trimToEmpty(userField.getText());
        if (username.length() < 3) {
            throw new RuntimeException("El usuario debe contener almenos 3 caracteres");
        }
        String password = new String(passwordField.getPassword()).trim();
        String repeatPassword = new String(repeatPasswordField.getPassword()).trim();
        // Password length and match are checked only when a change is requested; otherwise the
        // password fields are ignored.
        if (changePasswordCheck.isSelected()) {
            if (password.length() < 3) {
                throw new RuntimeException("La clave debe contener al menos 3 caracteres");
            }
            if (!password.equals(repeatPassword)) {
                throw new RuntimeException("La clave no coincide");
            }
        }
        RemotoDto target = new RemotoDto();
        target.setId(id);
        target.setNombre(displayName);
        target.setUsuario(username);
        // When no change is requested, the clave is sent as null. Otherwise the trimmed password
        // is passed through EncryptionUtils.getMd5, and only that result is stored on the DTO.
        target.setClave(changePasswordCheck.isSelected() ? EncryptionUtils.getMd5(password) : null);
        target.setDeshabilitado(disabledCheck.isSelected());
        if (target.getId() == 0) {
            id = service.saveRemoto(target);
        } else {
            service.updateRemoto(target);
        }
    }
}
