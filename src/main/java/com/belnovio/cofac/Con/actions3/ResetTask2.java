/*
 * Runnable that calls reset() on the view that owns the given import task.
 */
package com.belnovio.cofac.Con.actions3;

class ResetTask2 implements Runnable {
   final RetencionImportTask owner;

   ResetTask2(RetencionImportTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.owner.reset();
   }
}
