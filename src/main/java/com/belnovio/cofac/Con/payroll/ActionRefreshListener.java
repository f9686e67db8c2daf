/*
 * Forwards every action event from the control it listens to into the owning incident dialog's
 * onTipoChanged refresh.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class ActionRefreshListener implements ActionListener {
	final PayrollIncidentDialog owner;
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.onTipoChanged();
	}
}
