/*
 * Menu entry that asks the panel to validate CFDIs matching the current filter, passing false
 * where the selected-rows entry passes true; it registers no listener, so its enabled state is not
 * tied to row selection.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ValidateAllFilteredAction extends DefaultAction {

	ValidateAllFilteredAction(ComprobantesRecibidosPanel paramComprobantesRecibidosPanel) {
		owner = paramComprobantesRecibidosPanel;
		super();
	}

	public void init() {
		putValue("Name", "Validar Todo Utilizando el Filtro Superior");
		putValue("ShortDescription", "Validar los CFDI's que se encuentren en sistema según en el filtro superior");
	}

	protected void doAction(ActionEvent evt) {
		this.owner.validateCfdis(false);
	}
	final ComprobantesRecibidosPanel owner;
}
