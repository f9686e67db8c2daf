/*
 * Plain Swing action that passes its owning dialog to the static IngresoDialogBase.confirm and
 * ignores the event itself.
 */
package com.belnovio.cofac.cfdi.payment;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ConfirmAction extends AbstractAction
{
	final IngresoDialogBase owner;

	ConfirmAction(IngresoDialogBase owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		IngresoDialogBase.confirm(owner);
	}
}
