/*
 * Defines a "Layout" action that calls owner.exportToExcel. Its description says it builds an
 * Excel template for importing movements. Unlike the table actions, it sets no enabled state and
 * attaches no selection listener.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class GenerateLayoutAction extends DefaultAction {
	final PolizaFormPanel owner;

	GenerateLayoutAction(PolizaFormPanel panel) {
		owner=panel;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Layout");
		putValue(Action.SHORT_DESCRIPTION, "Genera una plantilla en excel para la importación de movimientos (asientos)");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.exportToExcel();
	}
}
