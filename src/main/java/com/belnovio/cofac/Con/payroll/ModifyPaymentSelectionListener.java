/*
 * Keeps ModifyPaymentAction's enabled state in step with the vigentes table selection by
 * re-running its checkEnabled.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ModifyPaymentSelectionListener implements ListSelectionListener {

    final ModifyPaymentAction modifyAction;

    ModifyPaymentSelectionListener(ModifyPaymentAction action) {
        modifyAction = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events with getValueIsAdjusting true are skipped, so a drag selection triggers a single
        // recheck once it settles.
        if (!e.getValueIsAdjusting()) {
            modifyAction.setEnabled(modifyAction.checkEnabled());
        }
    }
}
