/*
 * Runnable that hides and then disposes the currentTask window, which it reaches through its
 * DownloadTask's owner.
 */
package com.belnovio.cofac.Con.actions2;

class CloseWindowTask implements Runnable {
  final DownloadTask owner;

  CloseWindowTask(DownloadTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.owner.currentTask.setVisible(false);
    owner.owner.currentTask.dispose();
  }
}
