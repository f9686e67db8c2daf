/*
 * Worker started by ProductStockReportPanel.runAbcAnalysis that waits until the progress dialog is
 * showing and purges product movements in the chosen range through the record service. On success
 * it queues a report reset on the Swing thread, and it always queues closing the dialog, even when
 * the purge throws.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs2.MessageDialog;
import com.belnovio.cofac.util2.SwingInvoker;

import java.time.LocalDateTime;

class AbcAnalysisTask implements Runnable {

	final MessageDialog progressDialog;
	final LocalDateTime[] dateRange;
	
	final ProductStockReportPanel report;
	
	AbcAnalysisTask(ProductStockReportPanel panel, MessageDialog dialog,LocalDateTime[] dateRange2)
	{
		report=panel;
		this.progressDialog=dialog;
		this.dateRange=dateRange2;
	}
	@Override
	public void run() {
		
		try
		{
			// Polls every 500 ms because runAbcAnalysis starts this thread before it calls
			// showCentered on the dialog.
			while(!this.progressDialog.isVisible())
				Thread.sleep(500);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		
		try
		{
	    	this.report.getRecordService().purgeProductoMovimientos(this.dateRange[0],this.dateRange[1]);
		  	SwingInvoker.runOnEdt(new ResetReportTask(this));
		}
		finally
		{
			SwingInvoker.runOnEdt(new CloseProgressTask(this));
		}
	}

}
