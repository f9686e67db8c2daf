/*
 * Bound to ENTER on every hours field, this action saves the edited cell through the panel and
 * then moves focus to the next enabled field in grid order.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.swing.components.BigDecimalTextField;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

final class SaveHoursAction extends DefaultAction {
	protected void init() {

	}

	protected void doAction(ActionEvent e) {
		// Looks up the field that fired. A field missing from this map is also missing from the
		// next-field map, so it is neither saved nor left.
		DayCell cell = this.owner.rowByField.get((BigDecimalTextField) e.getSource());
		if (cell != null) this.owner.saveDayHours(cell);
		this.owner.focusNextField((JComponent) e.getSource());
	}

	final OvertimePanel owner;

	SaveHoursAction(OvertimePanel owner) {
		this.owner = owner;
	}
}
