/*
 * Provides the "Eliminar" action for PaymentsDialog. The action is enabled only while the payments
 * table has at least one selected row, and it delegates the deletion to the owner's
 * deletePayments.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class DeletePaymentAction extends DefaultAction {

	DeletePaymentAction(PaymentsDialog owner) {
		// The owner must be set before the superclass constructor runs init()
		this.owner = owner;
		super();
	}
	
	/**
	 * Reads owner.paymentsTable, so it depends on owner already being assigned; the listener keeps
	 * the enabled state in step with later selection changes.
	 */
	protected void init() {
		putValue("Name", "Eliminar");
		putValue("ShortDescription", "Eliminar los pagos seleccionados");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		setEnabled(checkEnabled());
		owner.paymentsTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.paymentsTable.getSelectedRowCount() > 0;
	}

	public void doAction(ActionEvent e) {
		owner.deletePayments();
	}
	
	final PaymentsDialog owner;
}
