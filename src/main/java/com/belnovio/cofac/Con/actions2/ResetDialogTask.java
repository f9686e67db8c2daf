/*
 * Resets the panel held by the owning CreateRecordsTask.
 */
package com.belnovio.cofac.Con.actions2;

class ResetDialogTask implements Runnable {
   final CreateRecordsTask owner;

   ResetDialogTask(CreateRecordsTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.panel.reset();
   }
}
