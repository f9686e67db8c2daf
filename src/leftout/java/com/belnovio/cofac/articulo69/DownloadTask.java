/*
 * Background job that syncs one year's UMI values through FiscalDataSync and reports to a progress
 * dialog. When the sync returns, it hands a CompletionTask to SwingInvoker, which refreshes the
 * owner's UMI list.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.FiscalDataSync;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.gui.modules.progress.ProgressDialog;

class DownloadTask implements Runnable {
	final int year;
	final ProgressDialog progressDialog;
	final UmaUmiTables owner;

	DownloadTask(final UmaUmiTables owner, final int year, final ProgressDialog progressDialog) {
		super();
		this.owner = owner;
		this.year = year;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run() {
		try {
			// Pausa de medio segundo antes de sincronizar
			try {
				Thread.sleep(500);
			} catch (final InterruptedException e) {
			}
			FiscalDataSync.syncUmi(owner.getService(), owner.getSession(), year, progressDialog);
			SwingInvoker.execute(new CompletionTask(this));
		} finally {
			// Closes the dialog even when the sync throws; in that case no refresh is scheduled.
			progressDialog.close();
		}
	}
}
