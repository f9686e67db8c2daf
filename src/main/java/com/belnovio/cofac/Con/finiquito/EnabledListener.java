/*
 * Property change listener that re-runs the PDF action's own enablement check on every event and
 * ignores the event's content.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledListener implements PropertyChangeListener {
    EnabledListener(ShowPdfAction action) {
        this.action = action;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
    
    final ShowPdfAction action;
}
