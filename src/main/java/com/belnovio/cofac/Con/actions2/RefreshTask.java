/*
 * When run, goes from the DownloadTask to its owner and calls showErrors there.
 */
package com.belnovio.cofac.Con.actions2;

/**
 * Shows the errors of a finished import, the same list the status label opens when clicked.
 */
class RefreshTask implements Runnable {
   final DownloadTask owner;

   RefreshTask(DownloadTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      // owner.owner is the object that holds the error list.
      owner.owner.showErrors();
   }
}
