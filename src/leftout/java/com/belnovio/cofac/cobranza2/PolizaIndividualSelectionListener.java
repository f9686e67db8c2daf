/*
 * Keeps PolizaIndividualAction's enabled state in line with the CobroPanel table selection by
 * re-running its checkEnabled.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

///////////////////////////////////////////////////////////////////////////////
class PolizaIndividualSelectionListener implements ListSelectionListener
{
    final PolizaIndividualAction action;

    ///////////////////////////////////////////////////////////////////////////
    PolizaIndividualSelectionListener(PolizaIndividualAction action)
    {
        this.action = action;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void valueChanged(ListSelectionEvent e)
    {
        // Adjusting events are skipped, so the per-row poliza check happens once after the
        // selection is complete.
        if (!e.getValueIsAdjusting())
            action.setEnabled(action.checkEnabled());
    }
}
