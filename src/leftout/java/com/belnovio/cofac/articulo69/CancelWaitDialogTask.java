/*
 * Creates a new ImportState message dialog asking the user to wait while the process cancels,
 * stores it in the owner's cancelDialog field, and shows it.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.ui.panels.dialogs.ImportState;

class CancelWaitDialogTask implements Runnable {
	@Override
	public void run()
	{
		this.owner.cancelDialog = new ImportState("Mensaje", "Espere hasta que el proceso cancele", 16);
		this.owner.cancelDialog.show();
	}
	CancelWaitDialogTask(ProgressPanel owner) {
		this.owner = owner;
	}
	final ProgressPanel owner;
}
