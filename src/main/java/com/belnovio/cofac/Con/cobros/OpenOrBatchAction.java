/*
 * Opens the selected payments: one selected row runs the panel's double-click handling and several
 * rows run its batch editing. With no selection or an inactive session the action stays disabled.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.Con.actions.SingleRowObservingAction;

import java.awt.event.ActionEvent;

class OpenOrBatchAction extends SingleRowObservingAction {

	final EgresosRealizadosPanel owner;

	OpenOrBatchAction(EgresosRealizadosPanel owner) {
		super(owner);
		this.owner = owner;
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return owner.getSession().isActive() && owner.getTable().getSelectedRowCount() > 0;
	}

	@Override
	protected void perform(ActionEvent e) {
		if (owner.getTable().getSelectedRowCount() == 1)
			owner.onDoubleClick();
		else
			owner.editPagos();
	}
}
