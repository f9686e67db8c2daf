/*
 * Shows a centered message asking the user to wait while the process cancels.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.dialogs2.MessageDialog;

class ShowCancelMessageTask implements Runnable {
   final SatBulkImportPanel owner;

   ShowCancelMessageTask(SatBulkImportPanel owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      // The dialog is stored in the panel's currentTask field, so the panel can still reach it
      // after this task returns.
      owner.currentTask = new MessageDialog("Mensaje", "Espere hasta que el proceso cancele", 16);
      owner.currentTask.showCentered();
   }
}
