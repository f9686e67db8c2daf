/*
 * Turns every property change, whatever its name or values, into a programmatic click on the given
 * button, so the button's own listeners run as if it were pressed.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

class ButtonClickListener implements PropertyChangeListener {

    final JButton button;
    final PolizaPanel owner;

    ButtonClickListener(PolizaPanel owner, JButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        button.doClick();
    }

}
