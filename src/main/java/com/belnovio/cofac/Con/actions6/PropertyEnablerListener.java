/*
 * On every property change it receives, resets the AddCoeficienteAction owner's enabled state to
 * the owner's own checkEnabled result. The event's contents are ignored.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnablerListener implements PropertyChangeListener {
    final AddCoeficienteAction owner;
    PropertyEnablerListener(AddCoeficienteAction owner) {
        this.owner = owner;
    }
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.setEnabled(this.owner.checkEnabled());
    }
}
