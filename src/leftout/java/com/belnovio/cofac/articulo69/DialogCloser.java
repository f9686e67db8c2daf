/*
 * Runnable that hides and then disposes the waitingDialog reached through the owning
 * CfdiDownloadTask2's own owner field.
 */
package com.belnovio.cofac.articulo69;

class DialogCloser implements Runnable {
  DialogCloser(CfdiDownloadTask2 owner) {
    this.owner=owner;
  }
  final CfdiDownloadTask2 owner;
  @Override
  public void run() {
    owner.owner.waitingDialog.setVisible(false);
    owner.owner.waitingDialog.dispose();
  }
}
