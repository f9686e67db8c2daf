/*
 * Action labelled Pre-Cálculo that asks the owning settlement-cancel action to show a
 * pre-calculation of the employee's termination. Its init sets only the label, tooltip and
 * calculator icon and never calls setEnabled.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class PreCalcAction extends DefaultAction {
	PreCalcAction(SettlementCancelAction owner) {
		super();
		this.owner = owner;
	}

	final SettlementCancelAction owner;

	protected void init() {
		putValue(NAME, "Pre-C\u00e1lculo");
		putValue(SHORT_DESCRIPTION, "Realizar un pre-c\u00e1lculo de la baja del empleado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.showPreCalculation();
	}
}
