/*
 * Runnable that removes the parent task's calculation from the owner panel's table model, reaching
 * both through the parent's fields.
 */
package com.belnovio.cofac.Con.finiquito;

class EliminarCalculoTask implements Runnable {
    final CancelCalculoNominaTask parent;

    EliminarCalculoTask(CancelCalculoNominaTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.owner.getTable().getPojoModel().deletePojo(parent.calculo);
    }
}
