/*
 * Runnable that shows a dialog, over the task owner's window, saying the import finished without
 * errors.
 */
package com.belnovio.cofac.Con.actions3;

import javax.swing.JOptionPane;

/**
 * Notifica que el proceso de importación finalizo.
 */
class ImportDoneNotice implements Runnable {
	final RetencionImportTask job;

	ImportDoneNotice(final RetencionImportTask owner) {
		job = owner;
	}

	@Override
	public void run() {
		JOptionPane.showMessageDialog(job.owner.getWindow(),
				"Proceso de importaci\u00f3n finalizado sin errores");
	}
}
