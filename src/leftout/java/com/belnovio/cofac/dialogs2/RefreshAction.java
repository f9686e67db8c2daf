/*
 * Plain Swing action that calls the host's refresh each time it runs. This class sets no name or
 * icon.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction extends AbstractAction
{
	final ActionHost owner;

	RefreshAction(ActionHost owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		owner.refresh();
	}
}
