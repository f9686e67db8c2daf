/*
 * Adapts UserInputListener updates to the owning ItemDialog by calling its static access$500 hook,
 * ignoring the source component.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class UserInputUpdater implements UserInputListener
{
    final ItemDialog owner;
	
	UserInputUpdater(ItemDialog owner) {
	    this.owner = owner;
	}
	
    @Override
    public void update(final JComponent source) {
        ItemDialog.access$500(this.owner);
    }
}
