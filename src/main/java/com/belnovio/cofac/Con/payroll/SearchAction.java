/*
 * Action for the savings delivery dialog that reloads the employees.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SearchAction extends DefaultAction {
	
	final SavingsDeliveryDialog owner;
	
	/**
	 * Sets the label, a tooltip about employees with a balance at the payment date, and a zoom
	 * icon.
	 */
	protected void init() {
		putValue(NAME,"Buscar");
		putValue(SHORT_DESCRIPTION, "Mostrar todos los empleados con saldo a la fecha de pago");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/zoom.png"));
	}
	
	@Override
	public void doAction(ActionEvent e) {
		owner.loadEmployees();
	}
}
