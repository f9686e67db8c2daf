package com.belnovio.cofac.Con.actions3;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps the email action's enabled state in sync with the table selection.
 */
class SendEmailSelectionListener implements ListSelectionListener
{
    final SendEmailAction2 action;

    SendEmailSelectionListener(SendEmailAction2 action)
    {
        this.action = action;
    }

    /**
     * @see ListSelectionListener#valueChanged(ListSelectionEvent)
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Skips intermediate events during a drag, so the check runs once when the selection
        // settles.
        if(!e.getValueIsAdjusting())
        {
            this.action.setEnabled(this.action.isEnabledAfterAction());
        }
    }
}
