/*
 * Button action that delegates to its owning payroll settings panel's deleteLastPeriod; the
 * enabled state comes from the inherited checkEnabled and is set once in init, with no listener
 * re-evaluating it later.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DeleteLastPeriodAction extends DefaultAction {
	
	DeleteLastPeriodAction(PayrollSettingsPanel panel)
	{
		owner = panel;
	}

	public void init()
	{
		setEnabled(checkEnabled());

		putValue(NAME, "Eliminar Último");
		putValue(SHORT_DESCRIPTION, "Elimina el último periodo del año");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_delete.png"));
	}

	protected void doAction(ActionEvent e)
	{
		owner.deleteLastPeriod();
	}
	
	final PayrollSettingsPanel owner;
}
