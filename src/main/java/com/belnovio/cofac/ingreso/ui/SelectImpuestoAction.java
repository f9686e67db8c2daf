/*
 * An icon-only action that asks ItemEditorPanel to pick a tax option for the TaxRowListener row it
 * was built with.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class SelectImpuestoAction extends DefaultAction {

	/**
	 * Unlike editor this field is not final, so doAction passes whatever row it holds at the
	 * moment of the trigger.
	 */
	TaxRowListener row;

	final ItemEditorPanel editor;

	SelectImpuestoAction(ItemEditorPanel editor, TaxRowListener row) {
		super();
		this.row = row;
		this.editor = editor;
	}

	@Override
	protected void init() {
		putValue(SHORT_DESCRIPTION, "Seleccionar impuesto entre su limite inferior y superior");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/text_indent.png"));
	}

	/**
	 * The editor receives the row as it is; this action reads nothing from the event.
	 */
	@Override
	protected void doAction(ActionEvent evt) {
		this.editor.pickTaxOption(row);
	}
}
