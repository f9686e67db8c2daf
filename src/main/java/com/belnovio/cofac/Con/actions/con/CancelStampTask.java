/*
 * Background job that cancels the loaded sale's stamped CFDI with the reason and substitute UUID
 * it was built with. It then replaces the screen's income with a fresh read, and on the event
 * thread paints statusLabel red and fires "actualizar" so dependent actions recompute.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingInvoker;

import java.awt.Color;

/**
 * Cancels the stamped CFDI of the loaded sale with the chosen reason and substitute UUID, then
 * reloads the income and shows it as cancelled.
 */
class CancelStampTask implements Runnable {
	final ProgressDialog progress;
	final String reason;
	final String substituteUuid;
	final ImportedSalesInvoiceScreen report;

	CancelStampTask(ImportedSalesInvoiceScreen panel, ProgressDialog progressDialog, String reason, String substituteUuid) {
		this.report = panel;
		this.progress = progressDialog;
		this.reason = reason;
		this.substituteUuid = substituteUuid;
	}

	@Override
	public void run() {
		// Short pause before starting. An interrupt is ignored.
		try { Thread.sleep(500); } catch (InterruptedException e) { }

		try {
			progress.setProgressIndeterminate(true);
			progress.setSubtitle("Cancelando CFDI ...");
			// The ticket keeps its products, so the inventory is left as it is.
			report.getRecordService().cancelIngresoMotivo(report.income.getId(), reason, substituteUuid, false);
			// Re-read by id, so later enabled checks see the income as the catalogue now returns
			// it.
			report.income = report.getCatalogoDao().findIngreso(FilterBuilders.byId(report.income.getId()));
			SwingInvoker.runOnEdt(() -> {
				report.statusLabel.setForeground(Color.red);
				report.statusLabel.setText("CFDI CANCELADO");
				report.fireBooleanChange("actualizar", false, true);
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure is printed and rethrown unchecked, so the thread running this task ends
			// with the error.
			throw new RuntimeException(ex);
		} finally {
			// Runs on success and failure alike.
			progress.hideProgress();
		}
	}
}
