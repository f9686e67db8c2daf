/*
 * Re-runs CrearPolizaUnificadaAction.checkEnabled after each completed selection change in the
 * PagoPolizaPanel table and applies the result.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

///////////////////////////////////////////////////////////////////////////////
class CrearPolizaUnificadaSelectionListener implements ListSelectionListener
{
    final CrearPolizaUnificadaAction action;

    ///////////////////////////////////////////////////////////////////////////
    CrearPolizaUnificadaSelectionListener(CrearPolizaUnificadaAction action)
    {
        this.action = action;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void valueChanged(ListSelectionEvent e)
    {
        // Skipping adjusting events means the type and poliza checks over all selected rows run
        // once per finished selection.
        if (!e.getValueIsAdjusting())
            action.setEnabled(action.checkEnabled());
    }
}
