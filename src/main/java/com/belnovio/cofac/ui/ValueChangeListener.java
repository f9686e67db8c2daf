/*
 * Property listener that calls its AccountSelector owner's updateEnabled on every change it
 * receives.
 */
package com.belnovio.cofac.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ValueChangeListener implements PropertyChangeListener {

    final AccountSelector owner;

    ValueChangeListener(AccountSelector owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        owner.updateEnabled();
    }
}
