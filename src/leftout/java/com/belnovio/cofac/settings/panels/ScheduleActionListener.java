/*
 * ActionListener that forwards every action event to performAction() on its ScheduleConfigPanel
 * owner.
 */
package com.belnovio.cofac.settings.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ScheduleActionListener implements ActionListener {
	final ScheduleConfigPanel owner;

	ScheduleActionListener(ScheduleConfigPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.performAction();
	}
}
