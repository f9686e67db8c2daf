/*
 * Repaints the panel's table once payment creation ends, run later through SwingInvoker.
 */
package com.belnovio.cofac.Con.actions3;

class RepaintTask3 implements Runnable {
	final PagoCreationTask task;

	RepaintTask3(PagoCreationTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.owner.getTable().repaint();
	}
}
