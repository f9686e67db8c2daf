/*
 * Re-evaluates SendEmailAction's enabled state whenever the vigentes table selection changes.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SendEmailSelectionListener implements ListSelectionListener {
    final SendEmailAction sendAction;
    
    SendEmailSelectionListener(SendEmailAction action) {
        sendAction = action;
    }
    
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are ignored, so a selection in progress causes one recheck only after
        // it ends.
        if (!e.getValueIsAdjusting()) {
            sendAction.setEnabled(sendAction.checkEnabled());
        }
    }
}
