/*
 * Runnable that calls reset on the owner of the given InstallUrlTask.
 */
package com.belnovio.cofac.Con.actions2;

class TableResetTask implements Runnable {
  final InstallUrlTask task;

  TableResetTask(final InstallUrlTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.owner.reset();
  }
}
