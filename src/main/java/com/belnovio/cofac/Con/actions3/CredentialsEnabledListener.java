/*
 * Keeps a SingleCollectAction's enabled state in step with property changes, setting it on each
 * event to isEnabledAfterAction's result.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CredentialsEnabledListener implements PropertyChangeListener {
    final SingleCollectAction owner;

    CredentialsEnabledListener(SingleCollectAction owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        boolean enabled = owner.isEnabledAfterAction();
        this.owner.setEnabled(enabled);
    }
}
