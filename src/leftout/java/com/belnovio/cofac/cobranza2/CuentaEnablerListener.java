/*
 * Updates a ClonarPagoAction's enabled flag from its checkEnabled once a selection change
 * finishes, ignoring the intermediate adjusting events.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CuentaEnablerListener implements ListSelectionListener
{
    final ClonarPagoAction action;

    CuentaEnablerListener(ClonarPagoAction action)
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
