/*
 * Relays settled selection changes to the folio range edit action, so its enabled state is
 * recomputed through checkEnabled.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FirstActionSelectionListener implements ListSelectionListener {
    final EditFolioRangeAction owner;

    FirstActionSelectionListener(EditFolioRangeAction owner) {
        this.owner= owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
       // Adjusting events repeat during a drag; skipping them means dragging across five rows
       // triggers one recheck when the selection settles.
       if(!e.getValueIsAdjusting()) {
          owner.setEnabled(owner.checkEnabled());
       }
    }
}
