/*
 * Toolbar action that has the owning loan form calculate the loan's interest.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class CalculateInterestAction extends DefaultAction{
	final LoanFormDialog owner;
	
	/**
	 * Sets the label, tooltip and calculator icon.
	 */
	protected void init() {
		putValue(NAME, "Calcular Interés");
		putValue(SHORT_DESCRIPTION, "Calcular interés del préstamo");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
	}
	
	@Override
	public void doAction(ActionEvent e) {
		owner.calculateInterest();
	}
}
