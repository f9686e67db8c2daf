/*
 * Drop-down action that lists the month's close and reopen period actions, in that order; its init
 * only sets the tooltip.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;

import javax.swing.Action;

final class MesDropDownAction extends ShowDropDownMenuAction {

	final MonthClosing owner;
	
	MesDropDownAction(MonthClosing owner, CerrarPeriodoAction cerrar,
			ReabrirPeriodoAction reabrir) {
		super(new Action[]{cerrar, reabrir});
		this.owner = owner;
	}
	
	public void init() {
		putValue(SHORT_DESCRIPTION, "Modificar el status del mes");
	}
}
