/*
 * Refreshes the owning action's enabled state only when an item becomes selected.
 */
package com.belnovio.cofac.cfdi.payment;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemEnableListener implements ItemListener
{
	final ItemEnableAction owner;

	ItemEnableListener(ItemEnableAction owner)
	{
		this.owner = owner;
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// DESELECTED events fall through here, so deselection alone never changes the enabled
		// state.
		if (ItemEvent.SELECTED == e.getStateChange())
		{
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
