/*
 * Toolbar action that, when clicked, calls extendPeriodsFromLast on the payroll settings panel.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Toolbar action that hands the click to the payroll settings panel to add the period that follows
 * the year's last one.
 */
final class AddNextPeriodAction extends DefaultAction {
	
	AddNextPeriodAction(PayrollSettingsPanel panel)
	{
		owner = panel;
	}

	public void init()
	{
		// The enabled state comes from the inherited checkEnabled. Nothing in this class re-checks
		// it later, so it stays as set here.
		setEnabled(checkEnabled());

		putValue(NAME, "Agregar Siguiente");
		putValue(SHORT_DESCRIPTION, "Agrega el periodo siguiente al último del año");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_add.png"));
	}

	protected void doAction(ActionEvent e)
	{
		owner.extendPeriodsFromLast();
	}
	
	/**
	 * The panel that receives the click; it is set once in the constructor.
	 */
	final PayrollSettingsPanel owner;
}
