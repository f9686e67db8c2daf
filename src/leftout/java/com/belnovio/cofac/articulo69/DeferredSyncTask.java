/*
 * After a half-second pause, syncs holidays from the owner's sync source to its sync target for
 * the given row, reporting through the progress dialog. SyncFinishedTask is queued only when the
 * sync returns normally.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.FiscalDataSync;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.panels.dialogs.ProgressDialog;

class DeferredSyncTask implements Runnable {
	@Override
	public void run()
	{
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
		}
		try {
			FiscalDataSync.syncDiasFestivos(this.owner.getSyncSource(), this.owner.getSyncTarget(), this.rowIndex, this.task);
			SwingInvoker.invokeLater(new SyncFinishedTask(this));
		} finally {
			// Closing the dialog in finally ensures it goes away even when the sync throws.
			this.task.close();
		}
	}
	DeferredSyncTask(HolidaysGlobal owner, int rowIndex, ProgressDialog task) {
		this.owner = owner;
		this.rowIndex = rowIndex;
		this.task = task;
	}
	final HolidaysGlobal owner;
	final int rowIndex;
	final ProgressDialog task;
}
