package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Menu action that calls the panel's pendingFeature with false. It sets no icon and no enabled state
 * of its own.
 */
final class ValidateAllAction2 extends DefaultAction {
	final RetencionPagoEmitidasPanel owner;
	
	ValidateAllAction2(RetencionPagoEmitidasPanel panel) {
		super();
		owner=panel;
	}

	@Override
	public void init() {
		putValue(Action.NAME,"Validar Todo Utilizando el Filtro Superior");
		putValue(Action.SHORT_DESCRIPTION,"Validar los CFDI's que se encuentren en sistema según en el filtro superior");
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.pendingFeature(false);
	}
}
