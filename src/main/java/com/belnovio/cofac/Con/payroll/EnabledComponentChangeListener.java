/*
 * Refreshes a ShowXmlAction's enabled state on each change event by passing its own checkEnabled
 * result to setEnabled.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EnabledComponentChangeListener implements ChangeListener {
    final ShowXmlAction component;

    EnabledComponentChangeListener(ShowXmlAction component) {
        this.component = component;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        component.setEnabled(component.checkEnabled());
    }
}
