/*
 * Runnable that calls reset on the owner of the given ImportTask.
 */
package com.belnovio.cofac.articulo69;

class ResetTask4 implements Runnable {
	final ImportTask owner;

	ResetTask4(final ImportTask owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.owner.reset();
	}

}
