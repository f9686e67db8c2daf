/*
 * Runnable that resets the panel held by its owning CfdiValidationTask when run.
 */
package com.belnovio.cofac.Con.actions3;

class ResetTask implements Runnable {

    ResetTask(CfdiValidationTask owner) {
        this.owner = owner;
    }

    final CfdiValidationTask owner;

    @Override
    public void run() {
        owner.panel.reset();
    }
}
