/*
 * Swing action that opens amount editing for the employee selected in the savings delivery dialog,
 * and keeps itself enabled only while exactly one table row is selected.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class AssignAmountsAction extends DefaultAction {

	final SavingsDeliveryDialog owner;

	AssignAmountsAction(SavingsDeliveryDialog owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(NAME, "Asignar Montos");
		putValue(SHORT_DESCRIPTION, "Indicar los montos a entregar");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
		// Starts disabled; the listener below re-checks after every settled selection change and
		// skips events that are still adjusting.
		setEnabled(false);

		owner.employeeTable.getSelectionModel().addListSelectionListener((ev) -> {
			if (!ev.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	public boolean checkEnabled() {
		return owner.employeeTable.getSelectedRowCount() == 1;
	}

	public void doAction(ActionEvent ev) {
		owner.editSelectedEmployee();
	}
}
