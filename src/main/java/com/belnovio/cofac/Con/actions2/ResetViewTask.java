/*
 * Resets the isrRetencionesPanel held by the owning SyncHolidaysTask.
 */
package com.belnovio.cofac.Con.actions2;

class ResetViewTask implements Runnable {

   final SyncHolidaysTask owner;

   ResetViewTask(SyncHolidaysTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.isrRetencionesPanel.reset();
   }
}
