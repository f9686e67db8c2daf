/*
 * Item listener that reloads a PolizaListPanel whenever a new item is selected.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ResetOnSelectItemListener implements ItemListener
{
	final PolizaListPanel owner;
	
	ResetOnSelectItemListener(PolizaListPanel owner)
	{
		this.owner=owner;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Switching items fires DESELECTED and then SELECTED, so reacting only to SELECTED gives
		// one reset per change.
		if(e.getStateChange()==ItemEvent.SELECTED)
		{
			owner.reset();
		}
	}
}
