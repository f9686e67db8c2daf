/*
 * Runnable that calls reset on the owning CargaPanel's loader when run.
 */
package com.belnovio.cofac.ingreso.actions;

class ResetTask implements Runnable {

	final CargaPanel owner;

	ResetTask(CargaPanel owner) {
		this.owner = owner;
	}

    @Override
    public void run() {
			owner.loader.reset();
		}
}
