/*
 * Recomputes ReprintCfdiAction's enabled flag from its checkEnabled on each property change it
 * receives, whatever property changed.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReprintCfdiListener implements PropertyChangeListener {

    final ReprintCfdiAction owner;

    ReprintCfdiListener(ReprintCfdiAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
