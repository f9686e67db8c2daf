/*
 * Runnable that, when run, puts the text captured at construction into the ProgressDialog's
 * message label.
 */
package com.belnovio.cofac.Con.dialogs2;

class SetTextTask2 implements Runnable {

	final ProgressDialog target;
	final String text;

	SetTextTask2(ProgressDialog target, String text) {
		this.target = target;
		this.text = text;
	}

	@Override
	public void run() {
		target.messageLabel.setText(text);
	}
}
