/*
 * Re-syncs a PdfMenuAction's enabled state each time a bound property change reaches this
 * listener.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabledListener3 implements PropertyChangeListener {
    final PdfMenuAction action;

    ActionEnabledListener3(PdfMenuAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Whatever the event carries, the result comes only from the action's checkEnabled().
        action.setEnabled(action.checkEnabled());
    }
}
