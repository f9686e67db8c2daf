/*
 * Property-change listener that, on any event, recomputes DeletePdfAction2's checkEnabled() result
 * and applies it as that action's enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnSelectionListener implements PropertyChangeListener {
    final DeletePdfAction2 target;

    EnabledOnSelectionListener(DeletePdfAction2 t) {
        target = t;
    }

    public void propertyChange(PropertyChangeEvent pce) {
        target.setEnabled(target.checkEnabled());
    }
}
