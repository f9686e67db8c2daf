/*
 * showMessageDialog blocks until the user closes the box, so running it on the event thread keeps
 * that thread's queue waiting meanwhile; a null parent window centres the box on the screen.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

import javax.swing.JOptionPane;

/**
 * A Runnable, so the error box can be posted to the Swing event thread. It is centred on the
 * progress dialog's parent window.
 */
class MessageDialogTask implements Runnable {
    final ProgressDialog parent;
    final String message;
    final Updater owner;

    MessageDialogTask(final Updater owner,final ProgressDialog parent, final String message) {
        this.owner = owner;
        this.parent = parent;
        this.message = message;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(this.parent.getParent(), this.message, "Error", JOptionPane.ERROR_MESSAGE);
    }

}
