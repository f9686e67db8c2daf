/*
 * Runnable that publishes an "ImportStarted" event with flags true and false through the task's
 * owner.
 */
package com.belnovio.cofac.articulo69;

class ImportStartedRunnable implements Runnable {
  final CfdiDownloadTask2 owner;

  ImportStartedRunnable(final CfdiDownloadTask2 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.owner.publish("ImportStarted", true, false);
  }
}
