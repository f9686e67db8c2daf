/*
 * Property-change listener that, on any event, re-runs SendDropDownAction's checkEnabled and
 * applies the result, ignoring the event's contents.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class XmlMenuEnableListener implements PropertyChangeListener {
    final SendDropDownAction action;

    XmlMenuEnableListener(SendDropDownAction action) {
        this.action = action;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
