/*
 * Removes the record held by a CancelLiquidacionTask from the panel table's model, reaching both
 * the panel and the record through that holder.
 */
package com.belnovio.cofac.Con.finiquito;

class DeletePojoTask implements Runnable {
    DeletePojoTask(CancelLiquidacionTask holder) {
        this.holder = holder;
    }

    /**
     * This touches the Swing table model, so it must run on the event dispatch thread.
     */
    public void run() {
        holder.panel.getTable().getPojoModel().deletePojo(holder.dto);
    }

    final CancelLiquidacionTask holder;
}
