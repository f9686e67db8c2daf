/*
 * Combines a password field with an icon toggle so callers can treat the pair as one component.
 * The toggle's listener calls setShowPassword, which switches the field between the echo character
 * saved at construction and the zero character that shows plain text. Enabling, tooltips and focus
 * requests made on the panel are passed on to the inner field.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

/**
 * Password field with a toggle button that shows or hides the typed text.
 */
public class PasswordPanel extends JPanel {

	JPasswordField passwordField;

	JToggleButton showButton;

	/**
	 * Saved before any toggle so that hiding the text can restore the field's original mask.
	 */
	char echoChar;

	public PasswordPanel() {
		passwordField = GuiUtils.createPasswordField();
		echoChar = passwordField.getEchoChar();
		showButton = new JToggleButton(ResourceUtils.getImage("com/famfamfam/silk/eye.png"));
		showButton.setToolTipText("Muestra u oculta la contraseña");
		// Not focusable, so clicking the toggle leaves the caret in the password field.
		showButton.setFocusable(false);
		showButton.addActionListener(e -> setShowPassword(showButton.isSelected()));
		setLayout(new MigLayout("insets 0", "[fill,grow]1[]"));
		add(passwordField);
		add(showButton);
	}

	public JPasswordField getPasswordField() {
		return passwordField;
	}

	public void setShowPassword(boolean showPassword) {
		// Setting the button here keeps it in step when the method is called from code rather than
		// by a click.
		showButton.setSelected(showPassword);
		passwordField.setEchoChar(showPassword ? (char) 0 : echoChar);
	}

	public String getPasswordText() {
		return new String(passwordField.getPassword());
	}

	public void setPasswordText(String text) {
		passwordField.setText(text);
	}

	@Override
	public void setToolTipText(String text) {
		passwordField.setToolTipText(text);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		showButton.setEnabled(enabled);
	}

	@Override
	public boolean requestFocusInWindow() {
		return passwordField.requestFocusInWindow();
	}

	@Override
	public void requestFocus() {
		passwordField.requestFocus();
	}
}
