/*
 * Runnable that calls reset on the factory held by the given LoadConceptsTask.
 */
package com.belnovio.cofac.Con.actions2;

class ConceptoResetTask implements Runnable {
  final LoadConceptsTask task;

  ConceptoResetTask(final LoadConceptsTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.factory.reset();
  }
}
