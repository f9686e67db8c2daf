/*
 * Re-evaluates a CancelTask's enabled flag on each property change, regardless of which property
 * changed.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PanelEnablerListener implements PropertyChangeListener {
    
    final CancelTask owner;

    PanelEnablerListener(CancelTask owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isActionEnabled());
    }

}
