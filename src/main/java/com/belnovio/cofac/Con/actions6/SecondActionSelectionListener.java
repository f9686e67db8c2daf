/*
 * Relays settled selection changes to the folio range delete action, so it recomputes its enabled
 * state with checkEnabled.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SecondActionSelectionListener implements ListSelectionListener {
    final DeleteFolioRangeAction owner;

    SecondActionSelectionListener(DeleteFolioRangeAction owner) {
        this.owner= owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
       // Skipping adjusting events means a drag over several rows produces one recheck, made once
       // the selection is final.
       if(!e.getValueIsAdjusting()) {
          owner.setEnabled(owner.checkEnabled());
       }
    }
}
