/*
 * Background job that prints each CFDI of a payroll to a chosen print service, one PDF at a time,
 * writing progress and a final tally to a text dialog. Each CFDI has its own try block, so a
 * failure is logged and counted and the loop moves on to the next one. The outer finally writes
 * the summary and clears the dialog area even if something outside the per-item handling throws.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dialogs.TextDialog;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.List;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

class PrintNominaTask implements Runnable {
	final List cfdis;
	final TextDialog progress;
	final PrintService service;
	final ExcelReportAction panel;
	PrintNominaTask(ExcelReportAction parent, List list, TextDialog dialog, PrintService printService) {
		panel = parent;
		cfdis = list;
		progress = dialog;
		service = printService;
	}
	@Override
	public void run() {
		try {
			// Waits half a second before starting; an interrupt prints its stack trace and
			// printing still goes ahead.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int numPrinted = 0;
		int numFail = 0;
		int total = cfdis.size();
		progress.appendText("Comenzado la impresión del cálculo de nómina");
		progress.appendText("-------------------------------------------------------------------------------");
		try {
			for (int i = 0; i < cfdis.size(); i++) {
				// This cast sits outside the per-item try, so an element that is not a
				// CfdiNominaDto ends the loop. The outer finally still writes the summary.
				CfdiNominaDto cfdi = (CfdiNominaDto) cfdis.get(i);
				try {
					progress.appendText(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Imprimiendo para: " + cfdi.getEmpleadoNumero() + " - " + cfdi.getPersonaNombre());
					// A CFDI whose XML id is not above zero counts as not stamped. Assert.isTrue
					// throws, the catch below logs the message and counts a failure, and nothing
					// reaches the printer.
					Assert.isTrue(cfdi.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");
					PDDocument document = null;
					try {
						// The PDF is loaded through the document cache by company, ingreso id and
						// UUID. Each document gets a fresh PrinterJob bound to the chosen service
						// and is printed without a print dialog.
						document = PDDocument.load(DocumentFileCache.loadPdf(this.panel.getService(), this.panel.getContext().getEmpresa(), cfdi.getIngresoId(), cfdi.getIngresoUuid()));
						PrinterJob job = PrinterJob.getPrinterJob();
						job.setPrintService(service);
						document.silentPrint(job);
					} finally {
						// The document is closed even when printing fails. An IOException on close
						// is dropped, so it neither hides a print error nor turns a printed CFDI
						// into a failure.
						if (document != null) {
							try {
								document.close();
							} catch (IOException e) {
							}
						}
					}
					// Reached only when loading and printing both finished without an exception.
					numPrinted++;
				} catch (Exception ex) {
					// Example: with three CFDIs where only the second is unstamped, the summary
					// ends with OK: 2 and ERROR: 1.
					progress.appendText("ERROR: " + MonthNames.getErrorMessage(ex));
					numFail++;
				} finally {
					// A short separator follows every CFDI, whether it printed or not.
					progress.appendText("-------------------------------");
				}
			}
		} finally {
			progress.appendText("-------------------------------------------------------------------------------");
			progress.appendText("Proceso de impresión terminado");
			progress.appendText("OK: " + numPrinted);
			progress.appendText("ERROR: " + numFail);
			progress.clearArea();
		}
	}
}
