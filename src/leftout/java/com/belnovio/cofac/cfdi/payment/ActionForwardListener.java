package com.belnovio.cofac.cfdi.payment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwardListener implements ActionListener
{
	final InmueblePartidaDialog owner;

	ActionForwardListener(InmueblePartidaDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		// Each action event moves focus to the next invalid field.
		this.owner.focusNextInvalidField();
	}
}
