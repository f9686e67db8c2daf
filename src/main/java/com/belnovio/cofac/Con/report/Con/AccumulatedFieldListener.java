/*
 * Forwards action events from whatever controls it is registered on to the owning panel's
 * updateDateFields, keeping no state of its own.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AccumulatedFieldListener implements ActionListener {

    final RelatedCfdiExportPanel owner;

    AccumulatedFieldListener(final RelatedCfdiExportPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Each action event re-applies the owner's dependent field states.
        owner.updateDateFields();
    }
}
