/*
 * Modal login form. onConfirm trims the user name and rejects it if empty. It then passes the user
 * and the raw password as a UsernamePasswordAuthenticationToken to the DataAccess bean, fetched
 * from the Spring context on every attempt. A null result is rejected with a mismatch message; any
 * other result is stored and exposed by getAuthentication.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * Asks for user and password and checks them with the DataAccess bean (the AuthenticationManager).
 * showDialog returns true only once the credentials were accepted; getAuthentication then holds
 * the authenticated user. Wrong credentials keep the dialog open with the error shown.
 */
public class LoginDialog extends FormDialog {

	final ApplicationContext context;
	JTextField userField;
	JPasswordField passwordField;
	/**
	 * Null until an attempt succeeds, and reset at the start of each attempt.
	 */
	Authentication authentication;

	public LoginDialog(Window owner, ApplicationContext context) {
		super(owner);
		this.context = context;
		setTitle("Iniciar Sesión");
		setFormTitle("Iniciar Sesión");
		setFormDescription("Proporcione su usuario y contraseña");
	}

	@Override
	protected JComponent createContent() {
		userField = GuiUtils.createTextField();
		passwordField = new JPasswordField();
		JPanel panel = new JPanel(new MigLayout("insets 10", "[][200!]"));
		panel.add(GuiUtils.createSimpleLabel("Usuario"), "al r");
		panel.add(userField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Contraseña"), "al r");
		panel.add(passwordField, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, center");
		bindEnterNavigation(userField, passwordField);
		bindEnterNavigation(passwordField, getAcceptButton());
		return panel;
	}

	@Override
	protected void onConfirm() {
		// Cleared first, so a failed attempt after an earlier success never leaves a stale result
		// behind.
		authentication = null;
		String user = StringUtils.trimToEmpty(userField.getText());
		if (user.length() == 0) {
			throw new RuntimeException("El usuario es requerido");
		}
		Authentication result = context.getBean(DataAccess.class)
				.authenticate(new UsernamePasswordAuthenticationToken(user, new String(passwordField.getPassword())));
		if (result == null) {
			throw new RuntimeException("El usuario o la contraseña no coinciden");
		}
		authentication = result;
	}

	public Authentication getAuthentication() {
		return authentication;
	}
}
