/*
 * Recomputes an AsociarPagoAction's enabled state from its checkEnabled when a list selection
 * settles, ignoring intermediate adjusting events so the check runs once per completed change.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AsociarEnablerListener implements ListSelectionListener
{
    final AsociarPagoAction action;

    AsociarEnablerListener(AsociarPagoAction action)
    {
        this.action = action;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        if (!e.getValueIsAdjusting())
            action.setEnabled(
                    action.checkEnabled());
    }
}
