/*
 * Calls the owning ItemDialog's static access$300 hook each time the window becomes active,
 * without reading any event details.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivationHandler extends WindowAdapter 
{
    final ItemDialog owner;
    
    WindowActivationHandler(ItemDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public void windowActivated(final WindowEvent evt) {
        ItemDialog.access$300(this.owner);
    }
}
