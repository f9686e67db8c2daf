/*
 * Forwards each key release to the owning IngresoNominaPanel through its static access$300 hook.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.components.BigDecimalTextField;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AmountKeyListener extends KeyAdapter 
{
    final IngresoNominaPanel owner;
    
    AmountKeyListener(IngresoNominaPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void keyReleased(final KeyEvent evt) {
        // The cast fails with ClassCastException unless the event source is a BigDecimalTextField.
        IngresoNominaPanel.access$300(this.owner, (BigDecimalTextField)evt.getComponent());
    }
}
