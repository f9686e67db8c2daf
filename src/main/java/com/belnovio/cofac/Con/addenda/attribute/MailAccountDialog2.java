/*
 * Form dialog for one outgoing SMTP mail account. loadAccount builds the layout, copies an
 * optional CuentaCorreoDto into the fields, including reply-to and return-path values kept in a
 * JSON params string, and then shows the dialog. onConfirm checks the fields for consistency,
 * builds a new DTO and inserts or updates it through DataAccess, with accountId holding the
 * account's identity between calls. The editable flag passed to the constructor decides whether
 * the user field accepts typing.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.ui.PasswordPanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MailAccountDialog2 extends FormDialog {

	DataAccess service;
	boolean editable;
	JTextField nameField;
	JTextField accountField;
	JTextField serverField;
	JTextField portField;
	JTextField userField;
	PasswordPanel passwordField;
	JCheckBox authCheckBox;
	JCheckBox tlsCheckBox;
	JTextField replyToField;
	JTextField bounceField;
	/**
	 * Zero for a new account. It is set from the loaded DTO or from saveCuentaCorreo, and
	 * getAccountId returns it.
	 */
	int accountId;

	public MailAccountDialog2(Window owner, DataAccess service, boolean editable) {
		super(owner);
		this.service = service;
		this.editable = editable;
		setTitle("Cuenta de Correo");
		setFormTitle("Cuenta de Correo");
		setFormDescription("Los campos con asterisco (*) son requeridos");
	}

	@Override
	protected JComponent createContent() {
		nameField = GuiUtils.createTextField();
		accountField = GuiUtils.createTextField();
		serverField = GuiUtils.createTextField();
		portField = GuiUtils.createTextField();
		userField = GuiUtils.createTextField();
		passwordField = new PasswordPanel();
		authCheckBox = GuiUtils.createCheckBox("");
		tlsCheckBox = GuiUtils.createCheckBox("");
		replyToField = GuiUtils.createTextField();
		bounceField = GuiUtils.createTextField();
		JPanel content = new JPanel(new MigLayout("insets 20", "[]5[180!]"));
		content.add(GuiUtils.createBoldLabel("Tipo (*)"), "al r");
		// The type is shown as a fixed label that matches the value onConfirm writes on every
		// save.
		content.add(GuiUtils.createSimpleLabel("Envio (SMTP)"), "grow, wrap");
		content.add(GuiUtils.createSimpleLabel("Nombre"), "al r");
		content.add(nameField, "grow, wrap");
		content.add(GuiUtils.createBoldLabel("Cuenta (*)"), "al r");
		content.add(accountField, "grow, wrap");
		content.add(DefaultComponentFactory.getInstance().createSeparator("Conexión al Servidor"), "span, growx, wrap");
		content.add(GuiUtils.createBoldLabel("Servidor (*)"), "al r");
		content.add(serverField, "grow, wrap");
		content.add(GuiUtils.createBoldLabel("Puerto (*)"), "al r");
		content.add(portField, "grow, wrap");
		content.add(GuiUtils.createSimpleLabel("Usuario"), "al r");
		// When not editable, the user field is read-only, so only the loaded user value can be
		// kept.
		content.add((editable ? userField : GuiUtils.setReadOnly(userField)), "grow, wrap");
		content.add(GuiUtils.createSimpleLabel("Clave"), "al r");
		content.add(passwordField, "grow, wrap");
		content.add(GuiUtils.createSimpleLabel("¿Autentificación?"), "al r");
		content.add((authCheckBox), "grow, wrap");
		content.add(GuiUtils.createSimpleLabel("¿TLS/SSL?"), "al r");
		content.add((tlsCheckBox), "grow, wrap 10");
		content.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones Adicionales"), "span, growx, wrap");
		content.add(GuiUtils.createSimpleLabel("Responder A"), "al r");
		content.add(replyToField, "grow, wrap");
		content.add(GuiUtils.createSimpleLabel("Rebotes A"), "al r");
		content.add(bounceField, "grow, wrap 20");
		content.add(createAcceptCancelPanel(), "span 2, center");
		accountField.addKeyListener(new TextCopyKeyAdapter(this));
		portField.addKeyListener(new SoloNumerosKeyListener());
		bindEnterNavigation(nameField, accountField);
		bindEnterNavigation(accountField, serverField);
		bindEnterNavigation(serverField, portField);
		bindEnterNavigation(portField, userField);
		bindEnterNavigation(userField, passwordField);
		bindEnterNavigation(passwordField.getPasswordField(), authCheckBox);
		bindEnterNavigation(authCheckBox, tlsCheckBox);
		bindEnterNavigation(tlsCheckBox, replyToField);
		bindEnterNavigation(replyToField, bounceField);
		bindEnterNavigation(bounceField, getAcceptButton());
		return content;
	}

	public boolean loadAccount(CuentaCorreoDto account) {
		// The fields are assigned only in createContent, so they must exist through buildLayout
		// before the account values are copied in.
		buildLayout();
		if (account != null) {
			accountId = account.getId();
			nameField.setText(account.getNombre());
			accountField.setText(account.getCuenta());
			serverField.setText(account.getServidor());
			portField.setText(Integer.toString(account.getPuerto()));
			userField.setText(account.getUsuario());
			passwordField.setPasswordText(account.getClave());
			authCheckBox.setSelected(account.isAutentificacion());
			tlsCheckBox.setSelected(account.isTls());
			// optString returns an empty string for an absent key, so an account without these
			// entries shows blank fields rather than null.
			JSONObject params = VentaJsonUtils.parseJsonOrEmpty(account.getParams());
			replyToField.setText(params.optString("replyto"));
			bounceField.setText(params.optString("returnpath"));
		}
		return showDialog();
	}

	public int getAccountId() {
		return accountId;
	}

	@Override
	protected void onConfirm() {
		String name = nameField.getText().trim();
		// The name is optional, but it must not itself be a valid email address, so an address
		// typed into the name field is refused.
		if (RfcValidator.isValidEmail(name)) {
			throw new RuntimeException("El nombre debe ser la persona que es dueño de la cuenta, no debe ser el correo/cuenta en sí");
		}
		String account = accountField.getText().trim();
		if (account.length() == 0) {
			throw new RuntimeException("La cuenta es requerida");
		}
		if (!RfcValidator.isValidEmail(account)) {
			throw new RuntimeException("La cuenta no es una dirección de correo válida");
		}
		String server = serverField.getText().trim();
		if (server.length() == 0) {
			throw new RuntimeException("El servidor es requerido");
		}
		// Ports below 1 are refused.
		int port = CfdiReportUtils.parseIntOrZero(portField.getText().trim());
		if (port < 1) {
			throw new RuntimeException("El puerto debe ser mayor que 0");
		}
		String user = userField.getText().trim();
		String password = passwordField.getPasswordText().trim();
		// User and password must be given together. With the next two checks, the authentication
		// box must be ticked exactly when a user is given, so only two combinations pass: no user,
		// no password and the box clear, or user, password and the box ticked. TLS does not affect
		// these checks.
		if (user.length() == 0 && password.length() > 0) {
			throw new RuntimeException("Debe capturar el usuario cuando captura la clave");
		}
		if (user.length() > 0 && password.length() == 0) {
			throw new RuntimeException("Debe capturar la clave cuando captura el usuario");
		}
		if (authCheckBox.isSelected() && user.length() == 0) {
			throw new RuntimeException("La autentificación no es requerida cuando no se proporciona usuario y clave");
		}
		if (!authCheckBox.isSelected() && user.length() > 0) {
			throw new RuntimeException("La autentificación es requerida cuando se proporciona usuario y clave");
		}
		// Blank optional addresses become null, so they skip the email validation below.
		String replyTo = StringUtils.trimToNull(replyToField.getText());
		String bounceTo = StringUtils.trimToNull(bounceField.getText());
		if (replyTo != null && !RfcValidator.isValidEmail(replyTo)) {
			throw new RuntimeException("La dirección 'Responder A' no es una cuenta de correo válida");
		}
		if (bounceTo != null && !RfcValidator.isValidEmail(bounceTo)) {
			throw new RuntimeException("La dirección 'Rebotes A' no es una cuenta de correo válida");
		}
		// org.json drops a key whose value is null, so a blank address leaves no entry. If both
		// are blank the object is empty and params is stored as null; for example, a filled
		// reply-to with a blank bounce gives an object holding only replyto.
		JSONObject params = new JSONObject().put("replyto", replyTo).put("returnpath", bounceTo);
		CuentaCorreoDto info = new CuentaCorreoDto();
		info.setId(accountId);
		info.setTipo("Envio (SMTP)");
		info.setNombre(name);
		info.setCuenta(account);
		info.setServidor(server);
		info.setPuerto(port);
		info.setUsuario(user);
		info.setClave(password);
		info.setAutentificacion(authCheckBox.isSelected());
		info.setTls(tlsCheckBox.isSelected());
		// Both tokens are cleared on every save, whether it inserts or updates.
		info.setAccessToken(null);
		info.setRefreshToken(null);
		info.setParams(params.length() > 0 ? params.toString() : null);
		// Inserts when accountId is 0 and keeps the returned id, so confirming again updates the
		// same account.
		if (accountId == 0) {
			accountId = service.saveCuentaCorreo(info);
		} else {
			service.updateCuentaCorreo(info);
		}
	}
}
