/*
 * Action that calls the fixed-asset panel's addInflationUpdateExpense(). It is enabled only for a
 * single selected row with no inflation id yet. It is re-evaluated on the panel's
 * "TABLE_ROW_SELECTION" notifications.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CreateEgresoAction extends DefaultAction {
	final FixedAssetPanel owner;

	CreateEgresoAction(final FixedAssetPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Crear Egreso");
		owner.addListener("TABLE_ROW_SELECTION", new EnabledPropertyListener(this));
	}

	public void doAction(final ActionEvent e) {
		owner.addInflationUpdateExpense();
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getSession().isConnected() && owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() == 1) {
			// This is the reverse of ModifyEgresoAction. A row with inflacionId 0 enables this
			// action only, a row with 7 enables only the modify action, and a negative id enables
			// neither.
			return (owner.getTable().getSelectedPojo().getInflacionId() == 0);
		} else {
			return false;
		}
	}
}
