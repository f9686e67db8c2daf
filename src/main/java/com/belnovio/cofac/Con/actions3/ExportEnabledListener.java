/*
 * Property-change listener that, on any event, recomputes ExportMenuAction's checkEnabled() result
 * and applies it as that action's enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ExportEnabledListener implements PropertyChangeListener {
    final ExportMenuAction target;

    ExportEnabledListener(ExportMenuAction m) {
        target = m;
    }

    public void propertyChange(PropertyChangeEvent pce) {
        target.setEnabled(target.checkEnabled());
    }
}
