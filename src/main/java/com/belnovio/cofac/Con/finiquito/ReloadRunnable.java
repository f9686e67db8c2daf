/*
 * Runnable that, when run, asks the CancelTimbradoTask's owner to recompute its match percentage.
 */
package com.belnovio.cofac.Con.finiquito;

class ReloadRunnable implements Runnable {
  final CancelTimbradoTask controller;

  ReloadRunnable(CancelTimbradoTask controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.owner.updateMatchPercentage();
  }
}
