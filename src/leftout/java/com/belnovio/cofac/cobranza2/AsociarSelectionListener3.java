/*
 * Keeps a StampTask's enabled state in step with a table selection by re-running its checkEnabled.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

///////////////////////////////////////////////////////////////////////////////
class AsociarSelectionListener3 implements ListSelectionListener
{
    final StampTask action;

    ///////////////////////////////////////////////////////////////////////////
    AsociarSelectionListener3(StampTask action)
    {
        this.action = action;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void valueChanged(ListSelectionEvent e)
    {
        // Events fired while the selection is still being dragged or extended are skipped, so the
        // check runs once per finished change.
        if (!e.getValueIsAdjusting())
            action.setEnabled(action.checkEnabled());
    }
}
