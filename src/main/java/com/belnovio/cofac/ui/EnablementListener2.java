/*
 * A property listener bound to one FirstPageAction. It ignores which property changed and what the
 * event carries, and only reapplies the action's own checkEnabled.
 */
package com.belnovio.cofac.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recomputes the first-page action's enablement whenever the viewer reports a page change.
 */
class EnablementListener2 implements PropertyChangeListener {
    final FirstPageAction action;

    EnablementListener2(FirstPageAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
