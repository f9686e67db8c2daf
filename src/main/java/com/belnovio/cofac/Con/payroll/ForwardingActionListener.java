/*
 * Action listener that, on every action event, asks the savings fund calculation dialog to update
 * the state of its employee numbers.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener implements ActionListener {

	final SavingsFundCalculationDialog owner;
	
	ForwardingActionListener(SavingsFundCalculationDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		owner.updateEmployeeNumbersState();
	}	
}
