package com.belnovio.cofac.egreso.importacion;

import com.belnovio.cofac.empresa.ui.dialog.ProgressDialog;

import javax.swing.JOptionPane;

/**
 * A Runnable so the error can be shown from the thread that runs it, such as the Swing event
 * thread.
 */
class ErrorDialogTask implements Runnable {

    final ProgressDialog parentFrame;
    final Exception exception;
    final UpdateServiceImpl owner;

    ErrorDialogTask(final UpdateServiceImpl owner, final ProgressDialog parentFrame,
            final Exception exception) {
        this.owner = owner;
        this.parentFrame = parentFrame;
        this.exception = exception;
    }

    @Override
    public void run() {
        // Parented on the progress dialog's owner.
        JOptionPane.showMessageDialog(parentFrame.getParent(), exception.getMessage(), "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
