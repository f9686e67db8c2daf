/*
 * Edits one SMTP sending account. load fills the fields from a CuentaCorreoDto, or leaves them as
 * resetDialog set them for a new account. onAccept validates the fields, builds a fresh
 * CuentaCorreoDto and persists it through the ConfigService given to the constructor. The id field
 * links the two: 0 means new, so onAccept inserts and keeps the returned id, and any other value
 * updates the existing record.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.ui.dialog.BaseDialog;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class EmailAccountDialog extends BaseDialog {

	ConfigService parent;

	/**
	 * When false, the user field is shown read-only, so the loaded user name cannot be changed in
	 * this dialog.
	 */
	boolean editable;

	JTextField accountField;
	JTextField serverField;
	JTextField portField;
	JTextField userField;
	JTextField passwordField;
	JCheckBox authCheck;
	JCheckBox tlsCheck;

	/**
	 * 0 for a new account; otherwise it comes from the loaded record or from the return of insert,
	 * and getId reads it back.
	 */
	int id;

	public EmailAccountDialog(final Window parent, final ConfigService serviceParent, final boolean editable) {
		super(parent);
		this.parent = serviceParent;
		this.editable = editable;

		this.setTitle("Cuenta de Correo");

		this.setHeaderTitle("Cuenta de Correo");
		this.setHeaderMessage("Proporcione la información requerida");
	}

	@Override
	protected JComponent buildPanel() {
		this.accountField = GuiUtils.createTextField();
		this.serverField = GuiUtils.createTextField();
		this.portField = GuiUtils.createTextField();
		this.userField = GuiUtils.createTextField();
		this.passwordField = GuiUtils.createTextField();
		this.authCheck = GuiUtils.createCheckBox("");
		this.tlsCheck = GuiUtils.createCheckBox("");

		JPanel mainPanel = new JPanel(new MigLayout("insets 20", "[]5[180!]"));

		mainPanel.add(GuiUtils.createBoldLabel("Tipo"), "al r");
		mainPanel.add(GuiUtils.createSimpleLabel("Envio (SMTP)"), "grow, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Cuenta"), "al r");
		mainPanel.add(this.accountField, "grow, wrap 10");

		mainPanel.add(GuiUtils.createBoldLabel("Servidor"), "al r");
		mainPanel.add(this.serverField, "grow, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Puerto"), "al r");
		mainPanel.add(this.portField, "grow, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Usuario"), "al r");
		mainPanel.add(editable ? userField : GuiUtils.setReadOnly(userField), "grow, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Clave"), "al r");
		mainPanel.add(this.passwordField, "grow, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("¿Autentificación?"), "al r");
		mainPanel.add(this.authCheck, "grow, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("¿TLS/SSL?"), "al r");
		mainPanel.add(this.tlsCheck, "grow, wrap 20");

		mainPanel.add(getButtonPanel(), "span 2, center");

		
		accountField.addKeyListener(new TextMirrorKeyListener(this));
		portField.addKeyListener(new SoloNumerosKeyListener());

		return mainPanel;
	}

	public boolean load(final CuentaCorreoDto data) {
		this.resetDialog();
		// The id is reset before the null check so that a dialog reused after editing one account
		// does not update that account when opened for a new one.
		this.id = 0;
		if (data != null) {
			this.id = data.getId();
			this.accountField.setText(data.getCuenta());
			this.serverField.setText(data.getServidor());
			this.portField.setText(Integer.toString(data.getPuerto()));
			this.userField.setText(data.getUsuario());
			this.passwordField.setText(data.getClave());
			this.authCheck.setSelected(data.isAutentificacion());
			this.tlsCheck.setSelected(data.isTls());
		}
		return this.showDialog();
	}
	
	public int getId() {
		return id;
	}

	private String getAccount() {
		return this.accountField.getText().trim();
	}

	private String getServer() {
		return this.serverField.getText().trim();
	}

	private int getPort() {
		return CurrencyUtils.parseInt(this.portField.getText().trim());
	}

	private String getUser() {
		return this.userField.getText().trim();
	}

	/**
	 * Because of the trim, leading and trailing spaces in a password are dropped before it is
	 * checked and saved.
	 */
	private String getPassword() {
		return this.passwordField.getText().trim();
	}
	
	private boolean isAuthentication() {
		return this.authCheck.isSelected();
	}

	private boolean isTls() {
		return this.tlsCheck.isSelected();
	}

	/**
	 * Checks run in field order, and the first failure throws a RuntimeException, so nothing is
	 * saved unless all of them pass. A NumberFormatException from parsing the port is reported as
	 * a non-numeric port, while a parsed value below 1, such as 0, gets the must-be-greater
	 * message.
	 */
	@Override
	protected void onAccept() {
		if (this.getAccount().length() == 0) {
			throw new RuntimeException("La cuenta es requerida");
		}
		if (this.getServer().length() == 0) {
			throw new RuntimeException("El servidor es requerido");
		}
		try {
			if (this.getPort() < 1) {
				throw new RuntimeException("El puerto debe ser mayor que 0");
			}
		}
		catch(NumberFormatException ex) {
			throw new RuntimeException("El puerto debe er numérico");
		}

		if (this.getUser().length() == 0) {
			throw new RuntimeException("El usuario es requerido");
		}

		if (this.getPassword().length() == 0) {
			throw new RuntimeException("La clave es requerida");
		}

		final CuentaCorreoDto data = new CuentaCorreoDto();
		data.setId(id);
		// The type is always stored as SMTP sending. The access token, refresh token and params
		// are cleared on every save, updates included.
		data.setTipo("Envio (SMTP)");
		data.setCuenta(getAccount());
		data.setServidor(getServer());
		data.setPuerto(getPort());
		data.setUsuario(getUser());
		data.setClave(getPassword());
		data.setAutentificacion(isAuthentication());
		data.setTls(isTls());
		data.setAccessToken(null);
		data.setRefreshToken(null);
		data.setParams(null);

		// The result of insert is kept in id so that getId reports the new record's id after the
		// accept.
		if (id == 0) {
			id = parent.insert(data);
		} else {
			parent.update(data);
		}

		return;
	}
}
