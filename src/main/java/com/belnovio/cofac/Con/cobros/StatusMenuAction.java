/*
 * Drop-down action behind each MonthButton, whose menu offers closing or reopening that month. The
 * two actions are the same instances the MonthButton refreshes, so their enabled states follow the
 * month status.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;

import javax.swing.Action;

final class StatusMenuAction extends ShowDropDownMenuAction {
	final BloqueoMesesPanel panel;

	StatusMenuAction(BloqueoMesesPanel panel, CerrarPeriodoAction closePeriodAction, ReopenPeriodAction reopenPeriodAction) {
		super(new Action[] { closePeriodAction, reopenPeriodAction });
		this.panel = panel;
	}

	@Override
	public void init() {
		putValue(SHORT_DESCRIPTION, "Modificar el status del mes");
	}
}
