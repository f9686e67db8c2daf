/*
 * Recomputes the terminal edit action's enabled state with checkEnabled each time the terminals
 * table selection settles.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ModifyTerminalSelectionListener implements ListSelectionListener {
    final ModifyTerminalAction owner;

    ModifyTerminalSelectionListener(ModifyTerminalAction owner) {
        this.owner= owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
       // Adjusting events are skipped, so a drag across rows rechecks only once, at the end of the
       // gesture.
       if(!e.getValueIsAdjusting()) {
          owner.setEnabled(owner.checkEnabled());
       }
    }
}
