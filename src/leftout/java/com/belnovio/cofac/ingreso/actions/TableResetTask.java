/*
 * Runnable queued by ImportFacturasTask through SwingInvoker that calls reset on that task's owner
 * once an import brought in at least one invoice.
 */
package com.belnovio.cofac.ingreso.actions;

class TableResetTask implements Runnable{

    final ImportFacturasTask task;
    
    TableResetTask(ImportFacturasTask task){
        this.task = task;
    }
    
    @Override
    public void run(){
        task.owner.reset();
    }
}
