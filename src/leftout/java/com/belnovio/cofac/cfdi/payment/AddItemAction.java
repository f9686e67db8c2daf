/*
 * Swing action labeled "Agregar" that hands the owning ingreso dialog to the static
 * IngresoDialogBase.addNewItem.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final public class AddItemAction extends DefaultAction
{
	final IngresoDialogBase owner;

	protected AddItemAction(IngresoDialogBase owner)
	{
		this.owner = owner;
	}

	/**
	 * init sets only the name, tooltip and icon, and never changes the enabled state.
	 */
	public void init()
	{
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar nueva partida");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_add.png"));
	}

	protected void doAction(ActionEvent actionEvent)
	{
		IngresoDialogBase.addNewItem(owner);
	}
}
