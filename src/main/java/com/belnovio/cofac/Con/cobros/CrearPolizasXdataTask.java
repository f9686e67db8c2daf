/*
 * Creates one póliza per payable item on a worker thread while it updates a progress dialog. For
 * each index, run() passes a ProcesarPasivoTask that shares the AtomicInteger to SwingInvoker,
 * reads the task's Boolean result, and stops at the first false. The finally block hides the
 * dialog whether the loop finishes, stops early or throws.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.ComputeTask;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class CrearPolizasXdataTask implements Runnable {
	final PayableAccountsPanel panel;
	final ProgressDialog progress;
	final List items;
	final CuentaPorPagarBancosCrearPolizaXdata xdata;
	final PolizaTemplates templates;
	CrearPolizasXdataTask(  PayableAccountsPanel panel,
					   ProgressDialog progress, 
					   List items, 
					   CuentaPorPagarBancosCrearPolizaXdata xdata,
					   PolizaTemplates templates) {
		this.panel=panel;
		this.progress=progress;
		this.items=items;
		this.xdata=xdata;
		this.templates=templates;
	}
	
	
	public void run() {
        try {
            // There is a half-second pause before the first dialog update; an interruption is
            // swallowed and processing continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        try {
        	// An empty item list skips the loop, leaving the subtitle at 0/0 before the dialog is
        	// hidden.
        	progress.setSubtitle("Creando póliza 0/"+items.size());
        	progress.setProgressIndeterminate(false);
        	progress.setProgressMaximum(items.size());

        	AtomicInteger counter = new AtomicInteger();
        	// With 4 items, the subtitles run 1/4 to 4/4, and the counter only moves past an item
        	// whose task returned true.
        	while (counter.get() < items.size()) {
          		progress.setSubtitle(String.format(
          				"Creando póliza %s/%s", 
          				counter.get() + 1, 
          				items.size()));
          		progress.setProgressValue(counter.get() + 1);
            	ComputeTask om;
    			// The same counter object goes to the task, and getResult is read right after
    			// invoke returns.
    			SwingInvoker.invoke(
    					om=new ProcesarPasivoTask(
    							    this, 
    					            counter)
    								);
    			// se detiene en cuanto una póliza no se crea
    			if (!((Boolean)om.getResult())) {
       				// The finally block below still hides the progress dialog on this early exit.
       				return;
    			}
    			counter.getAndIncrement();
    		}
		} finally {
        	progress.hideProgress();
		}			
	}
}
