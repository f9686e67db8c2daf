/*
 * Runnable that, when run, hides the owning ProgressDialog's dialog window and then disposes of
 * it.
 */
package com.belnovio.cofac.sales.con;

class DisposeDialogTask implements Runnable {

    final ProgressDialog owner;

    DisposeDialogTask(ProgressDialog pDialog) {
       owner = pDialog;
    }

    @Override
    public void run() {
       owner.dialog.setVisible(false);
       owner.dialog.dispose();
    }
}
