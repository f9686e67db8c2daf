/*
 * Runnable that, when run, resets the controller held by the given CfdiImportTask.
 */
package com.belnovio.cofac.Con.actions3;

class ResetRunnable2 implements Runnable {
    ResetRunnable2(CfdiImportTask session) { this.session = session; }

    @Override
    public void run() { session.controller.reset(); }

    final CfdiImportTask session;
}
