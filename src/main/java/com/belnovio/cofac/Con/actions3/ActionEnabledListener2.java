/*
 * Property-change listener that, on any event, recomputes ExportMenuAction3's checkEnabled()
 * result and applies it as that action's enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabledListener2 implements PropertyChangeListener {
    final ExportMenuAction3 target;

    ActionEnabledListener2(ExportMenuAction3 lpt) {
        target = lpt;
    }

    public void propertyChange(PropertyChangeEvent pce) {
        target.setEnabled(target.checkEnabled());
    }
}
