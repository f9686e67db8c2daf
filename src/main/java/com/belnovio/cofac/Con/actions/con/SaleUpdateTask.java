/*
 * Refreshes the stamped sale's row in the owner's table model; SaleStampTask queues it through
 * SwingInvoker.invokeLater.
 */
package com.belnovio.cofac.Con.actions.con;

class SaleUpdateTask implements Runnable {
    
    final SaleStampTask task;

    SaleUpdateTask(SaleStampTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.getTable().getPojoModel().updatePojo(task.sale);
    }

}
