/*
 * Runnable that, when run, calls reset on the owner field of the given downloader.
 */
package com.belnovio.cofac.articulo69;

class ResetTaskSecond implements Runnable {

  final FileDownloader downloader;

  ResetTaskSecond(FileDownloader downloader) {
    this.downloader = downloader;
  }

  @Override
  public void run() {
    downloader.owner.reset();
  }

}
