/*
 * Defines the button action that writes one overtime value into every selected day cell of an
 * OvertimeHoursPanel; configure supplies the label, tooltip and icon, and performing it delegates
 * entirely to the panel.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AssignHoursAction extends BaseAction {
	
	final OvertimeHoursPanel  panel;

	AssignHoursAction(OvertimeHoursPanel panel) {
		// Registers with the action manager from the panel's frame context, so the panel must
		// already have that context when the action is built.
		super(panel.getFrameContext().getActionManager());
		this.panel = panel;
	}

	@Override
	protected void configure() {
		putValue(Action.NAME, "Asignar a las Seleccionadas");
		putValue(Action.SHORT_DESCRIPTION, "Asignar tiempo extra a todos los dias seleccionados");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/format-indent-more.png"));
	}

	@Override
	protected void performAction(ActionEvent e) {
		// Any exception thrown here, such as the one raised when no cell is selected, propagates
		// to BaseAction's handling.
		panel.assignExtraHours();
	}

}
