/*
 * "Mostrar" entry that opens the selected row's XML file through the panel, passing along whether
 * Ctrl and Alt were held. Its enabled rule is the same as the PDF variant: session enabled, table
 * present and exactly one selected row.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class OpenXmlAction extends DefaultAction {
	final FiniquitoNominaView panel;

	OpenXmlAction(final FiniquitoNominaView panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		this.setEnabled(checkEnabled());

		this.putValue(NAME, "Mostrar");
		this.putValue(SHORT_DESCRIPTION, "Abrir los archivos XML seleccionados");

		// Attaches to the panel's "TABLE_ROW_SELECTION" notifications through a listener built
		// around this action.
		this.panel.addRowSelectionListener("TABLE_ROW_SELECTION", new ActionEnabledListener2(this));
	}

	@Override
	protected boolean checkEnabled() {
		return this.panel.getSessionContext().isEnabled() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() == 1;
	}

	protected void doAction(final ActionEvent e) {
		// Each flag tests one bit of the event modifiers: a Ctrl+click sets CTRL_MASK, so ctrlDown
		// is true and altDown false unless Alt was also held.
		final boolean ctrlDown = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
		final boolean altDown = (e.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;
		this.panel.openXmlFile(ctrlDown, altDown);
	}
}
