/*
 * A toolbar button action, enabled according to the session license, that passes each click back
 * to the owning overtime panel so every checked day cell receives one hours value.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ApplyToSelectedAction extends LicensedAction {
	ApplyToSelectedAction(OvertimePanel paramOvertimePanel) {
		super(paramOvertimePanel.getSession().getLicense());
		this.owner = paramOvertimePanel;
	}

	@Override
	protected void initialize() {
		putValue("Name", "Asignar a las Seleccionadas");
		putValue("ShortDescription", "Asignar tiempo extra a todos los dias seleccionados");
		putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/format-indent-more.png"));
	}

	@Override
	protected void perform(ActionEvent e) {
		// The panel throws an exception when no day is checked, and this method does not catch it.
		this.owner.assignHoursToSelected();
	}

	final OvertimePanel owner;
}
