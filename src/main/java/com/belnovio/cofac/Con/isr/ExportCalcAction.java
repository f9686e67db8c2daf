/*
 * Swing action that asks MoralFlowTaxPanel to export its calculation, passing the click event
 * along. init must run after construction to set the starting enabled state, hand the action to
 * the owner and set the label, tooltip and icon. update recomputes the state on each notification.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Excel export for MoralFlowTaxPanel. It is enabled only while the owner's calculation model reports
 * calculated.
 */
final class ExportCalcAction extends DefaultAction implements Observer {

	final MoralFlowTaxPanel owner;

	ExportCalcAction(final MoralFlowTaxPanel owner) {
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		this.owner.registerAction(this);
		putValue(Action.NAME, "Exportar");
		putValue(Action.SHORT_DESCRIPTION, "Exportar a Excel el cálculo de impuestos");
		putValue(Action.SMALL_ICON,
				ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
	}

	protected void doAction(ActionEvent ev) {
		owner.exportExcel(ev);
	}

	@Override
	protected boolean checkEnabled() {
		// The flag is read afresh on every call, and this class keeps no copy of it.
		return owner.getCalculoModel().isCalculated();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
