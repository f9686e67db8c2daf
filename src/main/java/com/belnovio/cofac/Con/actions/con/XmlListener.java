/*
 * Re-evaluates XmlAction's enabled flag via checkEnabled on every property change it receives,
 * without looking at the event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class XmlListener implements PropertyChangeListener {

    final XmlAction owner;

    XmlListener(XmlAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
