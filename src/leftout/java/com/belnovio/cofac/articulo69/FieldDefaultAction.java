/*
 * Button action tied to one text field that passes that field to
 * PayrollSettingsPanel.normalizeField when triggered. That method opens a formatter dialog and
 * writes the edited value back into the field.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;

final class FieldDefaultAction extends DefaultAction {
	JTextField targetField;
	final PayrollSettingsPanel owner;

	FieldDefaultAction(final PayrollSettingsPanel owner, final JTextField targetField) {
		super();
		this.owner = owner;
		this.targetField = targetField;
	}

	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.putValue("Name", "Seleccionar");
		this.putValue("ShortDescription", "Guardar valores predeterminados");
		this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/package_go.png"));
	}

	@Override
	protected void doAction(final ActionEvent event) {
		// The panel compares this field with its own fields to decide which formatter options to
		// turn on.
		this.owner.normalizeField(this.targetField);
	}
}
