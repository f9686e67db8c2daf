/*
 * Re-checks the calculation-cancel action's enabled state on every property change, ignoring which
 * property changed or its values.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PanelEnabledListener implements PropertyChangeListener {
    final CancelarCalculoAction panel;

    PanelEnabledListener(CancelarCalculoAction panel) {
        this.panel = panel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        panel.setEnabled(panel.isEnabledAfterAction());
    }
}
