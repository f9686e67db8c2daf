/*
 * Menu action that asks the owner panel to delete the expense linked to the selected fixed asset,
 * enabled only when exactly one asset with a positive payment id is selected.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EliminarEgresoAction extends DefaultAction {

	final ActivoFijoPanel owner;

	EliminarEgresoAction(ActivoFijoPanel owner) {
		this.owner = owner;
		super();
	}

	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Eliminar Egreso");
		owner.addListener("TABLE_ROW_SELECTION", new EliminarEgresoSelectionListener(this));
	}

	public void doAction(ActionEvent e) {
		owner.eliminarEgreso();
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getSesion().isLoggedIn() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			final ActivoFijoDto dto = (ActivoFijoDto) owner.getTable().getSelectedPojo();
			// A payment id of zero or below counts as no linked expense, e.g. 0 disables the
			// action and 15 enables it.
			return dto.getPagoId() > 0;

		} else {
			return false;
		}
	}
}
