/*
 * Fires the "ImportStarted" boolean change on the download task's owner, with the values true and
 * false.
 */
package com.belnovio.cofac.Con.actions2;

class FireImportStartedTask implements Runnable {
   final DownloadTask owner;

   FireImportStartedTask(DownloadTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.owner.fireBooleanChange("ImportStarted", true, false);
   }
}
