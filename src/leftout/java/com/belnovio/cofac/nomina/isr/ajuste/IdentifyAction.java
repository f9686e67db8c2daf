/*
 * Action labelled Identificar whose press runs the owning PTU dialog's importarEmpleados. Its init
 * takes the initial enabled state from the inherited checkEnabled and sets the label, tooltip and
 * arrow icon; no selection listener is registered here.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class IdentifyAction extends DefaultAction {
	IdentifyAction(PtuCalculoDialog owner) {
		super();
		this.owner = owner;
	}

	final PtuCalculoDialog owner;

	protected void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Identificar");
		putValue(SHORT_DESCRIPTION, "Realiza el proceso de identificaci\u00f3n de empleados que recibir\u00e1n PTU");
		putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-next.png"));
	}
	
	protected void doAction(ActionEvent e) {
		owner.importarEmpleados();
	}
}
