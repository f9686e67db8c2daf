/*
 * Keeps a CancelarVacacionesAction's enabled state in step with a list selection by re-running its
 * checkEnabled test on each settled selection change.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener
    implements ListSelectionListener
{

    final CancelarVacacionesAction owner;

    SelectionEnableListener(CancelarVacacionesAction owner)
    {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Skipping adjusting events avoids a re-check for every intermediate step of a drag
        // selection.
        if (!e.getValueIsAdjusting())
        {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
