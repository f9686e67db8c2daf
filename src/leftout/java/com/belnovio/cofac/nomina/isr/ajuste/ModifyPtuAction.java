/*
 * Action labelled Modificar that asks the owning PTU dialog to edit one employee's PTU data. It is
 * enabled only while the dialog's table has exactly one selected row.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyPtuAction extends DefaultAction {
	ModifyPtuAction(PtuCalculoDialog owner) {
		super();
		this.owner = owner;
	}

	final PtuCalculoDialog owner;

	protected void doAction(ActionEvent e) {
		owner.modificarEmpleado();
	}

	protected void init() {
		putValue(NAME, "Modificar");
		putValue(SHORT_DESCRIPTION, "Modificar la informaci\u00f3n para recibir PTU");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_edit.png"));
		setEnabled(checkEnabled());
		// Hands this action to a listener on the table's selection model, since the enabled state
		// depends on the row count.
		owner.getTabla().getSelectionModel().addListSelectionListener(new SeleccionHabilitadorListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Both zero rows and two or more rows give false.
		return owner.getTabla().getSelectedRowCount() == 1;
	}
}
