/*
 * Recalculates the owning PTU options dialog's factors whenever the user edits a component it is
 * registered on.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class UserInputRefreshListener implements UserInputListener {
	
	final PtuOptionsDialog owner;
	
	@Override
	public void update(JComponent component) {
		owner.updateFactors();
	}
}
