/*
 * Redraws the stamped sale's table row. StampingTask queues it with SwingInvoker.invokeLater when
 * stamping ends.
 */
package com.belnovio.cofac.sales.con;

class RefreshRowTask implements Runnable {

  final StampingTask parent;

  RefreshRowTask(StampingTask parent) {
    this.parent = parent;
  }

  @Override
  public void run() {
    parent.owner.getTable().getPojoModel().updatePojo(parent.venta);
  }
}
