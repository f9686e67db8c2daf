/*
 * Runnable that repaints the table of the payment registration task's controller.
 */
package com.belnovio.cofac.Con.actions3;

class RepaintTask2 implements Runnable {
	final PaymentRegistrationTask panel;

	RepaintTask2(PaymentRegistrationTask panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		panel.controller.getTable().repaint();
	}
}
