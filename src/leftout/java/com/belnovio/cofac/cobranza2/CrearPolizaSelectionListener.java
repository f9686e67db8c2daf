/*
 * Keeps CrearPolizaAction2 enabled only when its checkEnabled holds for the current
 * PagoPolizaPanel table selection.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

///////////////////////////////////////////////////////////////////////////////
class CrearPolizaSelectionListener implements ListSelectionListener
{
    final CrearPolizaAction2 action;

    ///////////////////////////////////////////////////////////////////////////
    CrearPolizaSelectionListener(CrearPolizaAction2 action)
    {
        this.action = action;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void valueChanged(ListSelectionEvent e)
    {
        // Adjusting events are ignored, so the selected rows are scanned once per completed
        // selection change.
        if (!e.getValueIsAdjusting())
            action.setEnabled(action.checkEnabled());
    }
}
