/*
 * Asks for a new password twice and checks the two entries before the dialog accepts. clearAndShow
 * empties both fields and opens the dialog. commit rejects entries that are too short or do not
 * match. After acceptance, the caller reads the value with getClave.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

public class ChangePasswordDialog extends BaseDialog {
	JPasswordField clave;
	JPasswordField repetirClave;

	public ChangePasswordDialog(Window owner) {
		super(owner);
		setTitle("Cambiar Clave");
		setSubtitle("Cambiar Clave");
		setHint("Escriba la nueva clave");
	}

	@Override
	protected JComponent buildContent() {
		clave = GuiUtils.createPasswordField();
		repetirClave = GuiUtils.createPasswordField();
		// The three columns are label, gap and field. Rows 1 and 3 hold the two fields, and row 5
		// holds the buttons across all three columns.
		FormLayout formLayout = new FormLayout(
				"p, 3dlu, 120dlu",
				"p, 3dlu, p, 10dlu, p");
		PanelBuilder builder = new PanelBuilder(formLayout);
		final CellConstraints cc = new CellConstraints();
		builder.setDefaultDialogBorder();
		builder.addLabel("Nueva Clave", cc.xy(1, 1));
		builder.add(clave, cc.xy(3, 1));
		builder.addLabel("Repetir Nueva Clave", cc.xy(1, 3));
		builder.add(repetirClave, cc.xy(3, 3));
		builder.add(createButtonPanel(), cc.xyw(1, 5, 3, "c, c"));
		return builder.getPanel();
	}

	/**
	 * Clears both fields on every call, so a value from an earlier use is never shown again.
	 */
	public boolean clearAndShow() {
		resetFields();
		clave.setText(null);
		repetirClave.setText(null);
		clave.requestFocus();
		return showDialog();
	}

	public String getClave() {
		// Trimmed the same way as in commit, so the value returned is the one that was validated.
		return new String(clave.getPassword()).trim();
	}

	@Override
	protected void commit() {
		String pass1 = new String(clave.getPassword()).trim();
		String pass2 = new String(repetirClave.getPassword()).trim();
		// The length is checked after trimming: "ab " becomes "ab", which has 2 characters and is
		// rejected.
		if (pass1.length() < 3) {
			throw new RuntimeException("La clave debe contener al menos 3 caracteres");
		}
		if (!pass1.equals(pass2)) {
			throw new RuntimeException("La clave no coincide");
		}
	}

}
