/*
 * Shows an exception's message in a modal Swing error dialog when run.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

import javax.swing.JOptionPane;

class ErrorDialogTask implements Runnable {

    final ProgressDialog parentFrame;
    final Exception exception;
    final Updater owner;

    ErrorDialogTask(final Updater owner, final ProgressDialog parentFrame,
            final Exception exception) {
        this.owner = owner;
        this.parentFrame = parentFrame;
        this.exception = exception;
    }

    @Override
    public void run() {
        // The dialog is owned by the progress dialog's parent and shows the message text of the
        // stored exception.
        JOptionPane.showMessageDialog(parentFrame.getParent(), exception.getMessage(), "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
