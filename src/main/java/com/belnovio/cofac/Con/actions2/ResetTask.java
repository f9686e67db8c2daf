/*
 * When run, calls reset on the owner of the Csv69BDownloadTask held since construction.
 */
package com.belnovio.cofac.Con.actions2;

/**
 * Resets the owner of a Csv69BDownloadTask once the downloaded list has been imported.
 */
class ResetTask implements Runnable {
  final Csv69BDownloadTask task;

  ResetTask(final Csv69BDownloadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.owner.reset();
  }
}
