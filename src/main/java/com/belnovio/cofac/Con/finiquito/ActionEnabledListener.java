/*
 * Keeps an OpenPdfAction's enabled flag in step with the properties this listener is registered
 * for, whatever property fired.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabledListener implements PropertyChangeListener {
    final OpenPdfAction panel;

    ActionEnabledListener(OpenPdfAction panel) {
        this.panel = panel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's contents are ignored; the action's own checkEnabled() alone decides the new
        // state.
        panel.setEnabled(panel.checkEnabled());
    }
}
