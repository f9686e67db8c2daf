/*
 * A form that shows a captcha image and collects the word the user types. promptCaptcha builds the
 * layout, clears the field, loads the image bytes, sizes the window and shows it, returning the
 * result of showDialog. getCaptchaText then reads the trimmed entry, and onConfirm rejects an
 * empty one by throwing.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class CaptchaDialog extends FormDialog {
  JLabel captchaImage;
  JTextField captchaField;

  public CaptchaDialog(Window window) {
    super(window);
    setTitle("Verificación Captcha");
    setFormTitle("Verificación Captcha");
    setFormDescription("Escriba la palabra de seguridad");
  }

  @Override
  protected JComponent createContent() {
    captchaImage = new JLabel();
    captchaField = GuiUtils.createTextField();
    // 0 is SwingConstants.CENTER, so the typed text is centered.
    captchaField.setHorizontalAlignment(0);
    JPanel panelInferior = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]5[]15[]"));
    panelInferior.add(captchaImage, "grow, wrap");
    panelInferior.add(captchaField, "growx, wrap");
    panelInferior.add(createAcceptCancelPanel(), "growx 0, al c");
    return panelInferior;
  }

  public boolean promptCaptcha(byte imagen[]) {
    buildLayout();
    // Clearing stops text from an earlier prompt from showing when the same dialog is reused.
    captchaField.setText(null);
    ImageIcon icono = new ImageIcon(imagen);
    captchaImage.setIcon(icono);
    // pack runs after the icon is set so the window is sized to fit the image.
    pack();
    captchaField.requestFocus();
    return showDialog();
  }

  public String getCaptchaText() {
    return captchaField.getText().trim();
  }

  @Override
  protected void onConfirm() {
    // Whitespace-only input counts as empty because getCaptchaText trims it first.
    if(getCaptchaText().length() == 0)
      throw new RuntimeException("Escriba el valor del captcha");
  }
}
