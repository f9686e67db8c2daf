/*
 * Runnable that calls reset on the owner of the given FileImportTask.
 */
package com.belnovio.cofac.Con.actions2;

class NominaResetTask implements Runnable {
  final FileImportTask task;

  NominaResetTask(final FileImportTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.owner.reset();
  }
}
