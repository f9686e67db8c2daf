/*
 * Keeps a ButtonHost's enabled flag current: any property change, whatever its contents, makes the
 * host recompute isActionEnabled and apply the result.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ButtonStateListener implements PropertyChangeListener {
    final ButtonHost owner;
    ButtonStateListener(ButtonHost owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isActionEnabled());
    }
}
