/*
 * Swing action labeled "Agregar" with the tooltip "Agregar nuevo alumno".
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class AddStudentAction extends DefaultAction
{
	final PartidaIeduDialog owner;

	AddStudentAction(PartidaIeduDialog owner)
	{
		this.owner = owner;
	}

	public void init()
	{
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo alumno");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	/**
	 * Calls owner.updateTotals and does nothing else.
	 */
	protected void doAction(ActionEvent actionEvent)
	{
		this.owner.updateTotals();
	}
}
