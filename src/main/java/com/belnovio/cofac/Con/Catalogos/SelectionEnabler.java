/*
 * Selection listener that reruns checkEnabled of its MarcarPredeterminadoAction and applies the
 * result. It skips the interim events fired while a selection is still changing.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps the MarcarPredeterminadoAction enabled state in step with the settled selection of the address table.
 */
class SelectionEnabler implements ListSelectionListener {

    final MarcarPredeterminadoAction owner;

    SelectionEnabler(MarcarPredeterminadoAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Only the settled selection is used, so a drag over several rows triggers a single
        // recheck.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
