/*
 * Runnable that passes one import record to the updatePojo method of the table model of the owning
 * task's panel.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.nominas.support.ReciboImportacion;

class PojoUpdateTask implements Runnable {
	final NominaStampingTask    task;
	final ReciboImportacion import1;
	
	PojoUpdateTask(NominaStampingTask t, ReciboImportacion importacion) {
		task=t;
		import1=importacion;
	}
	
	@Override
	public void run() {
		task.owner.getTable().getPojoModel().updatePojo(import1);
	}

}
