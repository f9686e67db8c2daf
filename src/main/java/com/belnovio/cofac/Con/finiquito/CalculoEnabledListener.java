/*
 * On every property change, asks the ShowXmlAction whether it should be enabled and applies the
 * answer, whatever property changed.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CalculoEnabledListener implements PropertyChangeListener {
    final ShowXmlAction panel;

    CalculoEnabledListener(ShowXmlAction panel) {
        this.panel = panel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        panel.setEnabled(panel.checkEnabled());
    }
}
