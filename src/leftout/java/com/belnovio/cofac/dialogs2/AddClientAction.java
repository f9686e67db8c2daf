/*
 * Swing action whose doAction calls the host's addClient.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class AddClientAction extends DefaultAction
{
	final ActionHost owner;

	AddClientAction(ActionHost owner)
	{
		this.owner = owner;
	}

	protected void init()
	{
		// The name is an empty string, so a button built from this action shows no text, only the
		// icon and the tooltip.
		putValue(NAME, "");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo cliente");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	protected void doAction(ActionEvent actionEvent)
	{
		owner.addClient();
	}
}
