/*
 * Modal form dialog that captures a single code. askCode builds the layout, clears the field and
 * shows the dialog; getCode then returns the trimmed text. onConfirm rejects an empty or all-blank
 * entry by throwing, so a code that passes is never empty after trimming.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Captures an activation or package code. The dialog only takes the text; whoever receives it
 * (the update service or the stamp service) checks and applies it.
 */
public class LicenseDialog extends FormDialog {

	JTextField codeField;

	public LicenseDialog(Window owner) {
		super(owner);
		setTitle("Registrar Licencia");
		setFormTitle("Capturar Código de Activación");
		setFormDescription("Proporcione el código que recibió");
	}

	@Override
	protected JComponent createContent() {
		codeField = GuiUtils.createTextField();
		// A label column sized to its content and a fixed 350-pixel field column; the
		// accept/cancel row spans both columns and is centered.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[][350!]"));
		panel.add(GuiUtils.createSimpleLabel("Código"), "al r");
		panel.add(codeField, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, center");
		bindEnterNavigation(codeField, getAcceptButton());
		return panel;
	}

	/**
	 * Shows the dialog with an empty field. Returns true when the user accepted a code.
	 */
	public boolean askCode() {
		buildLayout();
		codeField.setText(null);
		return showDialog();
	}

	public String getCode() {
		// trimToEmpty turns a null text into an empty string, so callers never get null.
		return StringUtils.trimToEmpty(codeField.getText());
	}

	@Override
	protected void onConfirm() {
		if (getCode().length() == 0) {
			throw new RuntimeException("El código es requerido");
		}
	}
}
