/*
 * Listens for property changes and answers any change it is registered for by calling doClick on
 * the stored button, which fires that button's own action listeners.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

class ButtonClickListener implements PropertyChangeListener {
    final JButton button;

    final PolizaFormPanel owner;

    ButtonClickListener(PolizaFormPanel owner, JButton button) {
        this.owner = owner;
        this.button = button;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        button.doClick();
    }
}
