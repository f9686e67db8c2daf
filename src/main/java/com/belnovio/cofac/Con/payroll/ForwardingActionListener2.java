/*
 * Action listener that forwards every action event to the aguinaldo dialog's
 * togglePreCalcFechaPago and ignores the event itself.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener2 implements ActionListener {
	
	final AguinaldoDialog owner;
	
	ForwardingActionListener2(AguinaldoDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		owner.togglePreCalcFechaPago();
	}
}
