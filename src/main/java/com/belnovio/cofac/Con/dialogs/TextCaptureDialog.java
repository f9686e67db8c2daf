/*
 * Captures one line of text and checks its trimmed length against optional bounds. showWithText
 * builds the layout, fills and focuses the field and shows the dialog. getText returns the trimmed
 * value, and onConfirm throws when that value is shorter than minLength or longer than maxLength.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class TextCaptureDialog extends FormDialog {

	JTextField	textField;
	/**
	 * A value of zero or less turns that bound off; the one-argument constructor passes 0 for
	 * both.
	 */
	int					minLength, maxLength;

	public TextCaptureDialog(Window owner) {
		this(owner, 0, 0);
	}

	public TextCaptureDialog(Window owner, int min, int max) {
		super(owner);
		minLength = min;
		maxLength = max;
		setTitle("Capturar Cadena");
		setFormTitle("Capturar Cadena");
		setFormDescription("Escriba la cadena");
	}

	@Override
	protected JComponent createContent() {
		textField = GuiUtils.createTextField();
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[300,fill,grow]", "[]15[]"));

		panel.add(textField, "growx, wrap");
		panel.add(createAcceptCancelPanel(), "growx 0, al c");

		bindEnterNavigation(textField, getAcceptButton());

		return panel;
	}

	public boolean showEmpty() {
		return showWithText( null );
	}

	public boolean showWithText(String text) {
		buildLayout();
		textField.setText(text);
		textField.requestFocus();
		return showDialog();
	}

	public String getText() {
		return textField.getText().trim();
	}

	@Override
	protected void onConfirm() {
		// The bounds apply to the trimmed text: with a minimum of 3, "  ab " trims to "ab", whose
		// length of 2 is rejected.
		final String text = getText();

		if (minLength > 0)
			if (text.length() < minLength) {
				throw new RuntimeException("Debe capturar como mínimo " + minLength + " caractéres");
			}
		if (maxLength > 0)
			if (text.length() > maxLength) {
				throw new RuntimeException("Debe capturar como máximo " + maxLength + " caractéres");
			}
	}
}
