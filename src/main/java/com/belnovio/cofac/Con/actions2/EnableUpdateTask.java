/*
 * Sets the refresher's owning action enabled or disabled according to its isEnabledAfterAction
 * result.
 */
package com.belnovio.cofac.Con.actions2;

class EnableUpdateTask implements Runnable {
   final PropertyChangeRefresher owner;

   EnableUpdateTask(PropertyChangeRefresher owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.owner.setEnabled(owner.owner.isEnabledAfterAction());
   }
}
