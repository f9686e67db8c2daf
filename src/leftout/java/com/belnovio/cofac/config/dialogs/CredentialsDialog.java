/*
 * Edits the subject, user, password and a masked date of a CertificadoEmisorDto. loadCredentials
 * fills the fields and shows the dialog. Callers then read the values back through the getters,
 * which trim the text and parse the date. onAccept requires only the subject and the user.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.accountpicker.PasswordInput;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.gui.common.BaseDialog;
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

public class CredentialsDialog extends BaseDialog {

  JTextField subjectField;
  JTextField userField;
  PasswordInput passwordField;
  JFormattedTextField expiryField;

  public CredentialsDialog(Window owner) {
    super(owner);
    setTitle("Acceso");
    setHeaderTitle("displayName");
    setHeaderMessage("Los campos con asterisco son obligatorios");
  }

  @Override
  protected JComponent buildContent() {
    this.subjectField = GuiUtils.createTextField();
    this.userField = GuiUtils.createTextField();
    this.passwordField = new PasswordInput();
    this.expiryField = new JFormattedTextField();
    // COMMIT on focus loss turns valid typed text into the field's value. If the text is invalid,
    // the previous value is kept.
    expiryField.setFocusLostBehavior(JFormattedTextField.COMMIT);
    try {
      // The mask takes exactly eight digits in a ##/##/#### pattern and shows '_' in empty
      // positions. The ParseException can only come from an invalid mask string.
      MaskFormatter formatter = new MaskFormatter("##/##/####");
      formatter.setPlaceholderCharacter('_');

      DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
      expiryField.setFormatterFactory(factory);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }

    var panel = new JPanel(new MigLayout("insets 10", "[]3[250!]"));
    panel.add(GuiUtils.createBoldLabel("Asunto *"), "al r");
    panel.add(subjectField, "span, growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Usuario *"), "al r");
    panel.add(userField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Contraseña"), "al r");
    panel.add(passwordField, "w 150!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Vigencia"), "al r");
    panel.add(expiryField, "w 150!, wrap 15");
    panel.add(createButtonPanel(), "span, al c");
    chainFocus(subjectField, userField);
    chainFocus(userField, passwordField);
    chainFocus(passwordField, expiryField);
    chainFocus(expiryField, getAcceptButton());
    return panel;
  }

  public boolean loadCredentials(CertificadoEmisorDto credentials, boolean editing) {
    resetDialog();
    passwordField.setEditing(editing);
    if (credentials != null) {
      subjectField.setText(credentials.getAsunto());
      // The user field shows the DTO's serie value.
      userField.setText(credentials.getSerie());
      passwordField.setPassword(credentials.getClave());
      // The date is formatted to text before it is set, because the mask formatter holds strings.
      // A null date leaves the value null.
      expiryField.setValue(credentials.getDesde() != null?FormatUtils.SimpleDateFormat.format(credentials.getDesde()):null);
    }
    subjectField.requestFocus();
    return showDialog();
  }

  public String getSubject() {
    return subjectField.getText().trim();
  }

  public String getUser() {
    return userField.getText().trim();
  }

  public String getPassword() {
    return passwordField.getPassword();
  }

  public Date getExpiry() {
    // Commit is attempted only when a value already exists. If it fails, for example on
    // "12/05/20__", the value is cleared before parsing.
    if (expiryField.getValue() != null) {
      try {
        expiryField.commitEdit();
      } catch (ParseException e) {
        expiryField.setValue(null);
      }
    }
    // Parsing uses the same FormatUtils.SimpleDateFormat that loadCredentials formats with, so a
    // loaded date reads back unchanged.
    return FormatUtils.parse(FormatUtils.SimpleDateFormat, (String) expiryField.getValue());
  }

  @Override
  public void onAccept() {
    // Password and date may stay blank; only these two checks can reject acceptance.
    if (getSubject().length() == 0) {
      throw new RuntimeException("El asunto es requerido");
    }
    if (getUser().length() == 0) {
      throw new RuntimeException("El usuario es requerido");
    }
  }
}
