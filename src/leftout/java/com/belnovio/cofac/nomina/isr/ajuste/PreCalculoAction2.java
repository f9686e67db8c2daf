/*
 * Swing action labeled for a pre-calculation of an employee's termination. init sets its name,
 * tooltip and calculator icon, and running it calls preCalculo on the form owner.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PreCalculoAction2 extends DefaultAction {

	final NominaFormOwner owner;

	PreCalculoAction2(NominaFormOwner owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Pre-Cálculo");
		putValue(Action.SHORT_DESCRIPTION, "Realizar un pre-cálculo de la baja del empleado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.preCalculo();
	}
}
