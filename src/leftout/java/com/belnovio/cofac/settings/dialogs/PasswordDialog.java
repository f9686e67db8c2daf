/*
 * Asks for an access password of at least five characters and exposes it trimmed after the dialog
 * closes; prepare shows the dialog and returns showDialog's result.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.settings.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

public class PasswordDialog extends BaseDialog {
  JPasswordField passwordField;

  public PasswordDialog(Window owner) {
    super(owner);
    setTitle("Contraseña de Acceso");
    setHeader("Contraseña de Acceso");
    setDescription("Acceso Privado");
  }


  @Override
  protected JComponent buildPanel() {
    passwordField = GuiUtils.createPasswordField();

    final JPanel panel = new JPanel(new MigLayout("insets 10", "[150!]"));
    panel.add(passwordField, "growx, wrap 15");
    panel.add(createButtons(), "al c");
    return panel;
  }

  public boolean prepare() {
    reset();
    passwordField.requestFocus();
    return showDialog();
  }

  public String getPassword() {
    return new String(passwordField.getPassword()).trim();
  }

  /**
   * Length is counted after trimming, the same way getPassword returns it: "  abcd  " has four
   * characters and is rejected, while "abcde" passes.
   */
  @Override
  protected void onAccept() {
    if (new String(passwordField.getPassword()).trim().length() < 5) {
      throw new RuntimeException("La clave debe ser minima de 5 carácteres");
    }
  }
}
