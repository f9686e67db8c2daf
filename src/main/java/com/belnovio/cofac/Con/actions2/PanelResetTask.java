/*
 * Runnable that calls reset on the owner held by the given UninstallUrlTask.
 */
package com.belnovio.cofac.Con.actions2;

class PanelResetTask implements Runnable {
  final UninstallUrlTask task;

  PanelResetTask(final UninstallUrlTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.owner.reset();
  }
}
