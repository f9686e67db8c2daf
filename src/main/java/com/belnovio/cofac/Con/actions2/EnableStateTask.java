/*
 * Runs when scheduled and sets owner.target's enabled flag from its own checkEnabled result. The
 * value reflects the target's state when the task runs, not when it was created.
 */
package com.belnovio.cofac.Con.actions2;

/**
 * Re-evaluates the cancel action's enabled state on the event thread.
 */
class EnableStateTask implements Runnable {
   /**
    * The listener whose target action gets re-evaluated. It is fixed at construction and read on
    * every run.
    */
   final StatusListener owner;

   EnableStateTask(StatusListener owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.target.setEnabled(owner.target.checkEnabled());
   }
}
