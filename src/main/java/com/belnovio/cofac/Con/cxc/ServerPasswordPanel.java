/*
 * Edits the server login settings: whether users are listed at login, whether the server is
 * password-protected, and the stored password. The two flags and the MD5 password token are read
 * from the company service when the form is built. savePassword checks the input, writes all three
 * back, and refreshes hasPassword and the fields' editable state.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.common.util.EncryptionUtils;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ServerPasswordPanel extends AbstractController {

  JCheckBox showUsersCheck;
  JCheckBox protectCheck;
  JTextField currentPasswordField;
  JTextField newPasswordField;
  /**
   * True when a non-blank password token is stored. It decides whether the current password must
   * be given, and every successful save recomputes it.
   */
  boolean hasPassword;

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  protected JComponent createComponent() {
    showUsersCheck = GuiUtils.createCheckBox("Mostrar usuarios durante el inicio de sesión");
    protectCheck = GuiUtils.createCheckBox("Proteger el servidor con una contraseña");
    currentPasswordField = GuiUtils.createTextField();
    newPasswordField = GuiUtils.createTextField();
    boolean showUsers = getCompanyService().existsByName("__063__");
    boolean protect = getCompanyService().existsByName("__064__");
    // A stored token made only of spaces counts as no password.
    hasPassword = StringUtils.isNotBlank(getCompanyService().findNameToken("__065__"));
    showUsersCheck.setSelected(showUsers);
    protectCheck.setSelected(protect);
    currentPasswordField.setToolTipText("Escriba la contraseña actual");
    currentPasswordField.setText(null);
    newPasswordField.setToolTipText("Escriba la contraseña nueva");
    newPasswordField.setText(null);
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]3[fill,grow]"));
    panel.add(DefaultComponentFactory.getInstance().createTitle("Definición de una clave para la ejecución"), "spanx, growx, wrap 15");
    panel.add(showUsersCheck, "spanx, wrap 5");
    panel.add(protectCheck, "spanx, wrap 5");
    panel.add(GuiUtils.createSimpleLabel("Contraseña Anterior"));
    panel.add(currentPasswordField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Contraseña Nueva"));
    panel.add(newPasswordField, "growx, wrap");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SavePasswordAction(this))), "spanx");
    protectCheck.addActionListener(new DirectorioActionListener(this));
    // Sets the initial editable state, because the checkboxes were just loaded without firing
    // their listener.
    updateFieldState();
    return panel;
  }

  /**
   * The current-password field is editable only while a password is stored, and the new one only
   * while protection is checked. Both fields are cleared every time.
   */
  final void updateFieldState() {
    currentPasswordField.setEditable(hasPassword);
    newPasswordField.setEditable(protectCheck.isSelected());
    currentPasswordField.setText(null);
    newPasswordField.setText(null);
  }

  /**
   * Every check runs before any write, so a thrown exception leaves all three settings unchanged.
   * Example: with protection checked, a new password "xy" trims to length 2 and is rejected.
   */
  final void savePassword() {
    if (hasPassword) {
      String current = currentPasswordField.getText().trim();
      if (current.length() < 3) {
        throw new RuntimeException("Escriba la contraseña actual de al menos 3 dígitos");
      }
      // The typed password is hashed and compared with the stored token, never the plain text.
      if (!EncryptionUtils.getMd5(current).equals(getCompanyService().findNameToken("__065__"))) {
        throw new RuntimeException("La clave actual no coincide");
      }
    }
    String password = newPasswordField.getText().trim();
    if (protectCheck.isSelected() && password.length() < 3) {
      throw new RuntimeException("Escriba una clave de al menos 3 caracteres cuando existe seguridad");
    }
    // Only non-empty text is hashed. With protection off and an empty field, empty text is stored,
    // which removes the password and makes hasPassword false.
    if (password.length() > 0) {
      password = EncryptionUtils.getMd5(password);
    }
    getCompanyService().setFlag("__063__", showUsersCheck.isSelected());
    getCompanyService().setFlag("__064__", protectCheck.isSelected());
    getCompanyService().setText("__065__", password);
    hasPassword = password.length() > 0;
    updateFieldState();
    JOptionPane.showMessageDialog(getWindow(), "Los datos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
  }
}
