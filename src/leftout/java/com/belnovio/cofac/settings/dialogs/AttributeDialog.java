/*
 * Collects one addenda attribute: a prefix, a name, a data type, a format and a value. load fills
 * the fields from an AddendaAtributoSupport when one is given and returns the result of
 * showDialog. onAccept validates the entries, and the public getters return the trimmed values.
 * The data-type combo drives updateFormatState, which enables or locks the format field, so the
 * format checks in onAccept depend on the chosen type.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.dto.global.support.AddendaAtributoSupport;
import com.belnovio.cofac.ui.dialog.BaseDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AttributeDialog extends BaseDialog {

	JTextField prefixField;
	JTextField nameField;
	JComboBox dataTypeCombo;
	JTextField formatField;
	JTextField valueField;

	public AttributeDialog(Window parent) {
		super(parent);
		this.setTitle("Atributo");
		this.setHeaderTitle("Nuevo Atributo");
		this.setHeaderMessage("Los campos con asterisco (*) son requeridos");
	}

	@Override
	protected JComponent buildPanel() {

		this.prefixField = GuiUtils.createTextField();

		this.nameField = GuiUtils.createTextField();

		// These five strings are matched literally in updateFormatState and onAccept, so a renamed
		// entry loses its format handling.
		this.dataTypeCombo = GuiUtils.createComboBox(Arrays.asList(new String[] { "Alfanumérico", "Decimal", "Entero", "Fecha",
				"Fecha y Tiempo" }));

		this.formatField = GuiUtils.createTextField();

		this.valueField = GuiUtils.createTextField();

		JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[]5[200!]5[300!]"));

		mainPanel.add(GuiUtils.createSimpleLabel("Prefijo"), "al r");
		mainPanel.add(prefixField, "growx, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Nombre (*)"), "al r");
		mainPanel.add(nameField, "growx, wrap");

		mainPanel.add(GuiUtils.createSimpleLabel("Tipo de Dato"), "al r");
		mainPanel.add(dataTypeCombo, "growx, wrap");

		mainPanel.add(GuiUtils.createSimpleLabel("Formato"), "al r");
		mainPanel.add(formatField, "growx, wrap");

		mainPanel.add(GuiUtils.createSimpleLabel("Valor"), "al r");
		mainPanel.add(valueField, "span, growx, wrap 15");

		mainPanel.add(this.getButtonPanel(), "span, growx 0, al c");

		this.chainFocus(this.prefixField, nameField);
		this.chainFocus(this.nameField, dataTypeCombo);
		this.chainFocus(this.dataTypeCombo, this.formatField);
		this.chainFocus(this.formatField, this.valueField);
		this.chainFocus(this.valueField, this.getAcceptButton());

		this.dataTypeCombo.addActionListener(event -> {
			this.updateFormatState();
		});

		return mainPanel;
	}

	/**
	 * With no type selected, format and value are cleared and disabled. Any type re-enables both,
	 * and Alfanumérico also blanks the format and makes it read-only, because only the numeric and
	 * date types have a pattern to check.
	 */
	private void updateFormatState() {
		final String dataType = (String) this.dataTypeCombo.getSelectedItem();
		if (dataType == null) {
			this.formatField.setText(null);
			this.valueField.setText(null);
			this.formatField.setEnabled(false);
			this.valueField.setEnabled(false);
			return;
		}

		this.formatField.setEnabled(true);
		this.valueField.setEnabled(true);
		if ("Alfanumérico".equals(dataType)) {
			this.formatField.setText(null);
		}
		this.formatField.setEditable(!"Alfanumérico".equals(dataType));
	}

	public boolean load(final AddendaAtributoSupport data) {
		this.resetDialog();
		if (data != null) {
			this.prefixField.setText(data.getPrefijo());
			this.nameField.setText(data.getNombre());
			this.dataTypeCombo.setSelectedItem(data.getTipoDato());
			this.updateFormatState();
			// The format is set only after updateFormatState, because that call blanks the format
			// field for Alfanumérico or a null type and would erase the loaded text.
			this.formatField.setText(data.getFormato());
			this.valueField.setText(data.getValor());
		}
		return this.showDialog();
	}

	/**
	 * A blank prefix or format comes back as null through trimToNull, while a blank name or value
	 * comes back as an empty string.
	 */
	public String getPrefix() {
		return StringUtils.trimToNull(prefixField.getText());
	}

	public String getAttributeName() {
		return nameField.getText().trim();
	}

	public String getDataType() {
		return (String)dataTypeCombo.getSelectedItem();
	}

	public String getFormat() {
		return StringUtils.trimToNull(formatField.getText());
	}

	public String getValue() {
		return valueField.getText().trim();
	}

	/**
	 * The first failing check throws a RuntimeException with its message: the name must be
	 * non-blank and a type must be selected. A non-blank format is test-compiled only for the
	 * numeric and date types.
	 */
	@Override
	protected void onAccept() {
		final String name = this.nameField.getText().trim();
		if (name.length() == 0) {
			throw new RuntimeException("El nombre del elemento es requerido");
		}
		final String dataType = (String)this.dataTypeCombo.getSelectedItem();
		if (dataType == null) {
			throw new RuntimeException("El tipo de dato es requerido");
		}
		final String format = StringUtils.trimToNull(this.formatField.getText());
		if (format != null) {
			if ("Decimal".equals(dataType) || "Entero".equals(dataType)) {
				try {
					// Compiling the pattern is the whole check: "#,##0.00" is accepted, while
					// "#.#.#" has more than one decimal separator, so DecimalFormat throws
					// IllegalArgumentException.
					new DecimalFormat(format);					
				} catch (IllegalArgumentException ex) {
					throw new RuntimeException("El formato es inválido");
				}
			}
			else if("Fecha".equals(dataType) || "Fecha y Tiempo".equals(dataType)) {
				try {
					// "yyyy-MM-dd" compiles, but an unquoted letter that SimpleDateFormat does not
					// define, such as q, throws IllegalArgumentException.
					new SimpleDateFormat(format);					
				} catch (IllegalArgumentException ex) {
					throw new RuntimeException("El formato es inválido");
				}
			}
		}
	}
}
