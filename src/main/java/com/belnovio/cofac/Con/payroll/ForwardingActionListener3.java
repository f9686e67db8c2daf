/*
 * Action listener that makes the payroll incident dialog reload its periods on every action event,
 * whatever the event's source.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener3 implements ActionListener {
	
	final PayrollIncidentDialog owner;
	
	ForwardingActionListener3(PayrollIncidentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		owner.reloadPeriodos();
	}
}
