/*
 * When run, resets the counter held by the owning CounterPanel.
 */
package com.belnovio.cofac.articulo69;

class CounterResetTask implements Runnable {
	@Override
	public void run()
	{
		this.owner.counter.reset();
	}
	CounterResetTask(CounterPanel owner) {
		this.owner = owner;
	}
	final CounterPanel owner;
}
