/*
 * Modal form for the access data of an issuer certificate: a required subject and user, an
 * optional password and an optional masked validity date. A caller opens it with loadCertificate,
 * which builds the layout, fills the fields from a CertificadoEmisorDto when one is given and
 * shows the dialog. Afterwards the caller reads the results through the getters. onConfirm refuses
 * a blank subject or user.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.ui.PasswordPanel;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class AccessForm extends FormDialog {
    JTextField subjectField;
    JTextField userField;
    PasswordPanel passwordField;
    JFormattedTextField validityField;

    public AccessForm(Window parent) {
        super(parent);
        setTitle("Acceso");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        subjectField = GuiUtils.createTextField();
        userField = GuiUtils.createTextField();
        passwordField = new PasswordPanel();
        validityField = new JFormattedTextField();
        // COMMIT keeps text that does not parse in the field instead of reverting it on focus
        // loss, so getValidity can still try to commit it later.
        validityField.setFocusLostBehavior(JFormattedTextField.COMMIT);

        try {
            // The mask is a fixed literal, so the checked ParseException is only rethrown
            // unchecked.
            MaskFormatter formatter = new MaskFormatter("##/##/####");
            // Positions not yet typed show as underscores, e.g. "12/__/____".
            formatter.setPlaceholderCharacter('_');
            DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(formatter);
            validityField.setFormatterFactory(formatterFactory);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // Labels take their natural width, then a 3px gap, then a field column fixed at 250px.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[250!]"));
        panel.add(GuiUtils.createBoldLabel("Asunto *"), "al r");
        panel.add(subjectField, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Usuario *"), "al r");
        panel.add(userField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Contraseña"), "al r");
        panel.add(passwordField, "w 150!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Vigencia"), "al r");
        panel.add(validityField, "w 150!, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        // Enter moves focus through subject, user, password and validity, then to the accept
        // button.
        bindEnterNavigation(subjectField, userField);
        bindEnterNavigation(userField, passwordField);
        bindEnterNavigation(passwordField, validityField);
        bindEnterNavigation(validityField, getAcceptButton());
        return panel;
    }

    /**
     * With a null value the fields stay empty, as for a new entry. The boolean returned is
     * whatever showDialog returns.
     */
    public boolean loadCertificate(CertificadoEmisorDto value, boolean showPassword) {
        buildLayout();
        passwordField.setShowPassword(showPassword);
        if (value != null) {
            subjectField.setText(value.getAsunto());
            userField.setText(value.getSerie());
            passwordField.setPasswordText(value.getClave());
            // The date is turned into text with FormatUtils.SimpleDateFormat so it can fill the
            // mask. A null date leaves the value null.
            validityField.setValue(value.getDesde() != null ? FormatUtils.SimpleDateFormat.format(value.getDesde()) : null);
        }
        subjectField.requestFocus();
        return showDialog();
    }

    /**
     * Trimmed so that a field holding only spaces counts as empty in onConfirm.
     */
    public String getSubject() {
        return subjectField.getText().trim();
    }

    public String getUser() {
        return userField.getText().trim();
    }

    public String getPassword() {
        return passwordField.getPasswordText();
    }

    /**
     * Commits the typed text if possible, clears the value when the text does not parse, then
     * parses the remaining string value back into a Date with the same formatter used in
     * loadCertificate.
     */
    public Date getValidity() {
        Date validezDate = null;
        // The commit is attempted only when the field already holds a value.
        if (validityField.getValue() != null) {
            try {
                validityField.commitEdit();
            } catch (ParseException e) {
                validityField.setValue(null);
            }
        }
        validezDate = FormatUtils.parse(FormatUtils.SimpleDateFormat, (String) validityField.getValue());
        return validezDate;
    }

    @Override
    public void onConfirm() {
        // Only subject and user are checked, matching the two labels marked with an asterisk.
        if (getSubject().length() == 0)
            throw new RuntimeException("El asunto es requerido");
        if (getUser().length() == 0)
            throw new RuntimeException("El usuario es requerido");
    }
}
