/*
 * Property change listener that, on any event it receives, recomputes and applies the enabled
 * state of the last-page action it holds.
 */
package com.belnovio.cofac.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PageStateListener implements PropertyChangeListener {
    PageStateListener(LastPageAction ooBack) {
        this.state = ooBack;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.state.setEnabled(this.state.checkEnabled());
    }
    final LastPageAction state;
}
