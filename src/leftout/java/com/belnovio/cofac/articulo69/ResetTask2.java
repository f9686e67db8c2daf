/*
 * Runnable that calls reset on the owner held by the given ZoneImportTask.
 */
package com.belnovio.cofac.articulo69;

class ResetTask2 implements Runnable {
  final ZoneImportTask owner;

  ResetTask2(final ZoneImportTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    this.owner.owner.reset();
  }
}
