/*
 * Action listener that calls toggleCuenta on the payment modification dialog for every action
 * event it receives.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener4 implements ActionListener {

	final ModificarPagoDialog owner;
	
	ForwardingActionListener4(ModificarPagoDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		owner.toggleCuenta();
	}	
}
