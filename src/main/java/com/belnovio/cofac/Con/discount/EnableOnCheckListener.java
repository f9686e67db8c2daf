/*
 * Item listener that recomputes the enabled state of an EditSourceAccountAction2 when an item
 * becomes selected and ignores deselection.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EnableOnCheckListener implements ItemListener{
	final EditSourceAccountAction2 owner;

	EnableOnCheckListener(EditSourceAccountAction2 owner){
		this.owner=owner;
	}

	@Override
	public void itemStateChanged(ItemEvent e){
		if (e.getStateChange()==ItemEvent.SELECTED){
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
