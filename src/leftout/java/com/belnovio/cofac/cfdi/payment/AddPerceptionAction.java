/*
 * Swing action labeled "Agregar" whose doAction calls owner.addPercepcion.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddPerceptionAction extends DefaultAction
{
	final PartidasPanel2 owner;

	AddPerceptionAction(PartidasPanel2 owner)
	{
		this.owner = owner;
	}

	/**
	 * init sets only the name, tooltip and icon, and never changes the enabled state.
	 */
	public void init()
	{
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar percepción");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	protected void doAction(ActionEvent actionEvent)
	{
		owner.addPercepcion();
	}
}
