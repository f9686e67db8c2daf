package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.swing.components.BigDecimalTextField;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/**
 * Shared ENTER action for all hours fields.
 */
final class SaveHoursAction extends DefaultAction {
	protected void init() {

	}

	protected void doAction(ActionEvent paramActionEvent) {
		// Saves only fields registered in the current grid, but always moves focus along the
		// chain.
		DayCell localDayCell = this.owner.rowByField.get((BigDecimalTextField) paramActionEvent.getSource());
		if (localDayCell != null) this.owner.saveDayHours(localDayCell);
		this.owner.focusNextField((JComponent) paramActionEvent.getSource());
	}

	final OvertimePanel owner;

	SaveHoursAction(OvertimePanel paramOvertimePanel) {
		this.owner = paramOvertimePanel;
	}
}
