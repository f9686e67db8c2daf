package com.belnovio.cofac.ingreso.actions;

/**
 * Runnable that calls reset on the owning ResetPanel's resettable field.
 */
class ResetTask2 implements Runnable {

	final ResetPanel owner;
	
	ResetTask2(ResetPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		this.owner.resettable.reset();
	}

}
