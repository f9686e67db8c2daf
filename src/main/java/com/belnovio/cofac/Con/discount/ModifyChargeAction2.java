/*
 * Action bound to a CobroFactorajeDialog that calls its editarMovimiento, enabled only while
 * exactly one row of the dialog's movimientosTable is selected. init sets the label, tooltip and
 * icon, then registers a selection listener so the enabled state follows the table.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class ModifyChargeAction2 extends DefaultAction {

	final CobroFactorajeDialog owner;

	protected ModifyChargeAction2(CobroFactorajeDialog owner0) {
		owner = owner0;
	}

	public void init() {
		putValue(NAME, "Modificar Cobro");
		putValue(SHORT_DESCRIPTION, "Modificar el importe cobrado de la cuenta seleccionada");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		// The initial state must be set here, because the listener only reacts to later selection
		// changes.
		setEnabled(checkEnabled());
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener2(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Zero or several selected rows disable the action; for example, a two-row selection gives
		// false.
		return owner.movimientosTable.getSelectedRowCount() == 1;
	}

	protected void doAction(ActionEvent event) {
		owner.editarMovimiento();
	}

}
