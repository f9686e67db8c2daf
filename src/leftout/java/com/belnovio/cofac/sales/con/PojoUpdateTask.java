/*
 * Updates the table model entry for the service order held by the InvoiceStampTask2 that owns this
 * runnable.
 */
package com.belnovio.cofac.sales.con;

class PojoUpdateTask implements Runnable {
	final InvoiceStampTask2 owner;

	PojoUpdateTask(InvoiceStampTask2 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.owner.getTable().getPojoModel().updatePojo(owner.serviceOrder);
	}
}
