/*
 * Property-change listener that, on any event, recomputes XmlViewAction's checkEnabled() result
 * and applies it as that action's enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RowSelectionListener implements PropertyChangeListener {
    final XmlViewAction target;

    RowSelectionListener(XmlViewAction t) {
        target = t;
    }

    public void propertyChange(PropertyChangeEvent pce) {
        target.setEnabled(target.checkEnabled());
    }
}
