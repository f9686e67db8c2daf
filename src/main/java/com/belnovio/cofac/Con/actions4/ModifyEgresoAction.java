/*
 * Action that calls the fixed-asset panel's reapplyInflationDeduction(). It is enabled only for a
 * single selected row that already has an inflation id. It is re-evaluated on the panel's
 * "TABLE_ROW_SELECTION" notifications.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ModifyEgresoAction extends DefaultAction {
	final FixedAssetPanel owner;

	ModifyEgresoAction(final FixedAssetPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Modificar Egreso");
		owner.addListener("TABLE_ROW_SELECTION", new ComponentPropertyListener(this));
	}

	public void doAction(final ActionEvent e) {
		owner.reapplyInflationDeduction();
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getSession().isConnected() && owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() == 1) {
			// This requires a strictly positive id. An id of 0 leaves this action disabled and
			// enables CreateEgresoAction instead.
			return (owner.getTable().getSelectedPojo().getInflacionId() > 0);
		} else {
			return false;
		}
	}
}
