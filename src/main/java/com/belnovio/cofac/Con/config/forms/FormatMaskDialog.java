/*
 * Modal form that edits an account-number mask and, on accept, rejects a blank mask, a mask that
 * breaks the required prefix while accounts already exist, or one that MaskFormatter cannot parse.
 * The caller runs loadFormat, which builds the layout, seeds and selects the text and shows the
 * dialog. It then reads the trimmed result through getMascara.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

import org.apache.commons.lang3.StringUtils;

public class FormatMaskDialog extends FormDialog {
	JTextField maskField;
	String prefijo;
	int cuentasExistentes;

	public FormatMaskDialog(Window parent) {
		super(parent);
		setTitle("Formato o Máscara");
		setFormTitle("Formato o Máscara");
		setFormDescription("Solo ceros y guiones medios permitidos");
	}

	@Override
	protected JComponent createContent() {
		maskField = GuiUtils.createTextField();
		maskField.setHorizontalAlignment(JTextField.CENTER);

		FormLayout layout = new FormLayout("150dlu", // columns
				"p, 10dlu, p" // rows
		);

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.setDefaultDialogBorder();
		builder.add(maskField, cc.xy(1, 1));
		builder.add(createAcceptCancelPanel(), cc.xy(1, 3, "c, c"));
		maskField.addKeyListener(new NumericKeyFilter(this));

		return builder.getPanel();
	}

	/**
	 * The initial format doubles as the required prefix. When cuentasExistentes is above zero, the
	 * accepted mask must start with fmt trimmed. The return value is whatever showDialog returns.
	 */
	public boolean loadFormat(String fmt, int cuentasExistentes) {
		this.prefijo = fmt;
		this.cuentasExistentes = cuentasExistentes;
		buildLayout();
		maskField.setText(fmt);
		maskField.selectAll();
		maskField.requestFocus();
		return showDialog();
	}

	public String getMascara() {
		return StringUtils.trimToNull(maskField.getText());
	}

	@Override
	protected void onConfirm() {
		String mascara = getMascara();
		if (mascara == null) {
			throw new RuntimeException("El formato o máscara es inválido");
		}

		// Example: prefix "000-" with 3 existing accounts accepts "000-00" and rejects "00-000". A
		// null or blank prefix trims to "", which every mask starts with.
		if (cuentasExistentes > 0) {
			String p = StringUtils.trimToEmpty(this.prefijo);
			if (!mascara.startsWith(p)) {
				throw new RuntimeException("Ya existen cuentas en el catálogo, por lo que forzosamente el formato debe iniciar con: " + p);
			}
		}

		// each '0' of the mask stands for a digit, which MaskFormatter writes as '#'
		String patron = StringUtils.replaceChars(mascara, '0', '#');
		try {
			// The formatter is built only to test the pattern; getMascara still returns the mask
			// with its zeros.
			new MaskFormatter(patron);
		} catch (ParseException e) {
			throw new RuntimeException("El formato o máscara no es válido");
		}
	}
}
