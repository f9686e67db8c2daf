/*
 * After a half-second pause, sets the progress dialog to 0 of 100 and shows the file name. It then
 * has the owner parse the CSV file while reporting through that dialog, and queues
 * ImportFinishedTask through SwingInvoker on success.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.panels.dialogs.ProgressDialog;

import java.io.File;

class ImportTask implements Runnable {

	@Override
	public void run()
	{
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
		}
		try {
			this.progressDialog.setValue(0);
			this.progressDialog.setMaximum(100);
			this.progressDialog.setMessage("Importando " + this.file.getName() + " (el proceso puede tardar unos minutos)");
			this.owner.parseCsv(this.file, this.progressDialog);
			SwingInvoker.invokeLater(new ImportFinishedTask(this));
		} catch (Exception e) {
			// Any failure is rethrown wrapped in RuntimeException, and ImportFinishedTask is not
			// queued; the dialog is still closed by the finally block.
			throw new RuntimeException(e);
		} finally {
			this.progressDialog.close();
		}
	}
	ImportTask(Articulo69Report owner, ProgressDialog progressDialog, File file) {
		this.owner = owner;
		this.progressDialog = progressDialog;
		this.file = file;
	}
	final ProgressDialog progressDialog;
	final File file;
	final Articulo69Report owner;
}
