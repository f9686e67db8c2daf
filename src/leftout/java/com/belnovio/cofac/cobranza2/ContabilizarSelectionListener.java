/*
 * Forwards finished selection changes in the PagoPolizaPanel table to ContabilizarAction, so its
 * enabled state follows the selection.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

///////////////////////////////////////////////////////////////////////////////
class ContabilizarSelectionListener implements ListSelectionListener
{
    final ContabilizarAction action;

    ///////////////////////////////////////////////////////////////////////////
    ContabilizarSelectionListener(ContabilizarAction action)
    {
        this.action = action;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void valueChanged(ListSelectionEvent e)
    {
        // Events with getValueIsAdjusting true are skipped, which avoids repeated checks during a
        // drag selection.
        if (!e.getValueIsAdjusting())
            action.setEnabled(action.checkEnabled());
    }
}
