/*
 * Runnable that, when run, removes the cancel task's record from the owning view's table model.
 */
package com.belnovio.cofac.Con.finiquito;

class DeletePojoTask2 implements Runnable {
    DeletePojoTask2(CancelSeveranceTask holder) {
        this.holder = holder;
    }

    public void run() {
        holder.owner.getTable().getPojoModel().deletePojo(holder.dto);
    }

    final CancelSeveranceTask holder;
}
