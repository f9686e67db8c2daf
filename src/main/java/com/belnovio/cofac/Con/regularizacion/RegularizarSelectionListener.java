/*
 * Re-evaluates RegularizarAction's enabled state whenever the product table's selection settles.
 */
package com.belnovio.cofac.Con.regularizacion;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RegularizarSelectionListener implements ListSelectionListener {
    final RegularizarAction action;

    RegularizarSelectionListener(RegularizarAction x){
        action = x;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are skipped, so the check runs once, when the
        // selection is final.
        if (e.getValueIsAdjusting())
            return;
        action.setEnabled(action.checkEnabled());
    }
}
