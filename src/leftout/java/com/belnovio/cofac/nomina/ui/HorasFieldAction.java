/*
 * Fired from an hours field. It saves the entry of the editor mapped to that field, if any, and
 * then moves focus on through the panel's focusNext().
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.swing.components.BigDecimalTextField;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

final class HorasFieldAction extends DefaultAction {
	HorasFieldAction(final OvertimeHoursPanel padre) {
		super();
		this.padre = padre;
	}

	final OvertimeHoursPanel padre;

	protected void init() {}

	protected void doAction(final ActionEvent e) {
		final HorasEditorPanel editor = padre.hoursFieldRows.get((BigDecimalTextField) e.getSource());
		if (editor != null) {
			padre.saveHours(editor);
		}
		// Focus advances even when no editor is mapped to the source field.
		padre.focusNext((JComponent) e.getSource());
	}
}
