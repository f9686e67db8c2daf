/*
 * When run, calls reset on the panel held by the ImportInvoicesTask that scheduled it.
 */
package com.belnovio.cofac.Con.actions3;

class ResetImportTask implements Runnable {
    ResetImportTask(ImportInvoicesTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.owner.reset();
    }

    final ImportInvoicesTask owner;
}
