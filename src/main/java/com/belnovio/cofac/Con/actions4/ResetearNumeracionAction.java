/*
 * Action that asks a PolizaListPanel to restart poliza numbering through resetNumeracion. It
 * registers no listener, so this class does not update the enabled state after init sets it.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ResetearNumeracionAction extends DefaultAction
{
	final PolizaListPanel owner;
	
	ResetearNumeracionAction(PolizaListPanel owner)
	{
		this.owner=owner;
		super();
	}
	
	protected void init()
	{
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Resetear Numeraci\u00f3n");
		putValue(Action.SHORT_DESCRIPTION, "Reinicia la numeraci\u00f3n de p\u00f3lizas desde 1 para un periodo y tipo determinado");
	}
	
	protected void doAction(ActionEvent e) {
		owner.resetNumeracion();
	}
}
