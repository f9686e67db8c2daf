/*
 * Asks for one email account for the identifier passed to the constructor, which is shown in the
 * subtitle. open displays the dialog. commit accepts only a non-empty value that
 * RfcValidator.isValidEmail approves. Afterwards the caller reads the trimmed value through
 * getCuenta.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.accounting2.RfcValidator;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class EmailAccountDialog2 extends BaseDialog {
	ConfigService service;
	String cuenta;
	JTextField cuentaField;

	public EmailAccountDialog2(Window owner, ConfigService service, String rfc) {
		super(owner);
		this.service = service;
		cuenta = rfc;
		setTitle("Cuenta de Correo");
		setSubtitle("Cuenta de Correo para " + rfc);
		setHint("Proporcione la información requerida");
	}

	@Override
	protected JComponent buildContent() {
		cuentaField = GuiUtils.createTextField();
		JPanel jPanel1 = new JPanel(new MigLayout("insets 20", "[]8[]"));
		jPanel1.add(GuiUtils.createBoldLabel("Cuenta de Correo"), "al r");
		jPanel1.add(cuentaField, "w 300!, wrap 15");
		jPanel1.add(createButtonPanel(), "span 2, center");
		linkFields(cuentaField, createOkButton());
		// Lower-case handling is attached to key events in the account field through
		// LowerCaseKeyAdapter.
		cuentaField.addKeyListener(new LowerCaseKeyAdapter(this));
		return jPanel1;
	}

	public boolean open() {
		return showDialog();
	}

	public String getCuenta() {
		// Surrounding spaces are dropped here, so both validation and the caller see the trimmed
		// text.
		return cuentaField.getText().trim();
	}

	@Override
	protected void commit() {
		// The emptiness check runs first, so a blank entry reports "required" rather than a format
		// error.
		if (getCuenta().length() == 0) {
			throw new RuntimeException("La cuenta es requerida");
		}
		if (!RfcValidator.isValidEmail(getCuenta())) {
			throw new RuntimeException("La cuenta tiene formato inválido");
		}
	}

}
