/*
 * Runnable that StampTask hands to SwingUtilities.invokeAndWait so the file-selection dialog's
 * display call runs on the Swing event thread.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dialogs2.CalculoTask;

class ShowDialogTask implements Runnable {

    ShowDialogTask(final StampTask task, final CalculoTask dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.display();
    }

    final CalculoTask dialog;
    final StampTask task;

}
