/*
 * Runnable that turns on the dialog's second close action when it is executed.
 */
package com.belnovio.cofac.Con.payroll;

class EnableButtonTask implements Runnable {

    final PtuReportDialog owner;

    EnableButtonTask(PtuReportDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getCloseAction2().setEnabled(true);
    }
}
