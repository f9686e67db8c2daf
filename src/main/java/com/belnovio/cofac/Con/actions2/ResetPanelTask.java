/*
 * Resets the isrAnualPanel held by the owning UpdateHolidaysTask.
 */
package com.belnovio.cofac.Con.actions2;

class ResetPanelTask implements Runnable {
   final UpdateHolidaysTask owner;

   ResetPanelTask(UpdateHolidaysTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.isrAnualPanel.reset();
   }
}
