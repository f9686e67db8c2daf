/*
 * Form dialog that asks for one e-mail address in a text field. confirm builds the layout,
 * preloads the given text and selects it so typing replaces it, focuses the field and returns
 * showDialog's result; getEmail returns the trimmed text. onConfirm throws when the trimmed text
 * is empty, so whitespace-only input is refused.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class EmailDialog extends FormDialog {

	JTextField emailField;

	public EmailDialog(Window host) {
		super(host);

		setTitle("Capturar Correo");
		setFormTitle("Capturar Correo");
		setFormDescription("Escriba la dirección de envío");
	}

	@Override
	protected JComponent createContent() {

		emailField = GuiUtils.createTextField();

		FormLayout formLayout = new FormLayout("200dlu", " p, 10dlu, p");
		PanelBuilder panelBuilder = new PanelBuilder(formLayout);
		CellConstraints cellContraints = new CellConstraints();

		panelBuilder.setDefaultDialogBorder();

		panelBuilder.add(emailField, cellContraints.xy(1, 1, "f, f"));

		panelBuilder.add(createAcceptCancelPanel(),
				cellContraints.xy(1, 3, "c, c"));

		return panelBuilder.getPanel();
	}

	public boolean confirm(String initialValue) {
		buildLayout();

		emailField.setText(initialValue);
		emailField.selectAll();
		emailField.requestFocus();

		return showDialog();
	}

	public String getEmail() {
		// Trimmed, so "  x  " comes back as "x" and blank input as an empty string.
		return emailField.getText().trim();
	}

	@Override
	protected void onConfirm() {
		String text = getEmail();

		if (text.length() == 0) {
			throw new RuntimeException("Escriba un correo");
		}
	}
}
