/*
 * Action that selects the customer in its owner's table. It starts disabled and becomes enabled
 * only while exactly one row is selected.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SelectCustomerAction extends DefaultAction{
	
	final CustomerSelector owner;
	
	SelectCustomerAction(CustomerSelector owner){
		this.owner=owner;
	}

	@Override
	public void init() {
		putValue(NAME, "Seleccionar");
		putValue(SHORT_DESCRIPTION, "Seleccionar cliente");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
		setEnabled(false);
		// Enablement is rechecked only after the selection stops adjusting, not on every
		// intermediate event.
		owner.table.getSelectionModel().addListSelectionListener(e -> {
			if(!e.getValueIsAdjusting()) setEnabled(checkEnabled());
		});
	}
	
	@Override
	protected boolean checkEnabled() {
		return owner.table.getSelectedRowCount()==1;
	}

	@Override
	protected void doAction(ActionEvent event) {
		owner.selectCustomer();
	}
}
