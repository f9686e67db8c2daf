/*
 * Action that calls the owning panel's exportPolizas() to export the selected pólizas as PDF. Its
 * init only sets the label and tooltip and adds no enablement logic.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportPolizasPdfAction extends DefaultAction {

	final PolizaListPanel owner;

	ExportPolizasPdfAction(final PolizaListPanel panel) {
		this.owner = panel;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Exportar en PDF");
		putValue(Action.SHORT_DESCRIPTION, "Exportar las pólizas seleccionadas en PDF");
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.exportPolizas();
	}
}
