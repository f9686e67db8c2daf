/*
 * Listener that sets the ShowXmlAction's enabled flag to its checkEnabled result on every property
 * change, including the table row selections it is registered for.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ShowXmlStateListener implements PropertyChangeListener {
    final ShowXmlAction owner;

    ShowXmlStateListener(ShowXmlAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
