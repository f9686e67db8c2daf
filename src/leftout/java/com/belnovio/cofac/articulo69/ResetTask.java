/*
 * Runnable that, when run, calls reset on the given loader's builder field.
 */
package com.belnovio.cofac.articulo69;

class ResetTask implements Runnable {

  final NominaConceptsLoader loader;

  ResetTask(NominaConceptsLoader loader) {
    this.loader = loader;
  }

  @Override
  public void run() {
    loader.builder.reset();
  }

}
