/*
 * Runnable that puts a StringBuilder's content, read when run rather than when constructed, into a
 * PtuReportDialog's text area.
 */
package com.belnovio.cofac.Con.payroll;

class ShowTextTask implements Runnable {
	final StringBuilder text;

	final PtuReportDialog dialog;

	ShowTextTask(PtuReportDialog dialog, StringBuilder text) {
		this.dialog = dialog;
		this.text = text;
	}

	@Override
	public void run() {
		dialog.getTextArea().setText(text.toString());
	}

}
