/*
 * Turns the screen's sale into an invoice, stamps it, then emails or prints it, setting the
 * progress subtitle for each stage. Creation is skipped when the sale already has an income id,
 * and stamping is skipped when the income already has an xml id. Screen fields are updated from
 * this worker thread, while UI follow-ups go through SwingInvoker tasks. On failure, an invoice
 * that was created but not stamped is cancelled and the sale is cleared before the error is
 * rethrown wrapped. The progress dialog is hidden either way.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.mail.con.content.CfdiMailContent;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.springframework.util.Assert;

class InvoiceAndPrintTask implements Runnable {
	final ProgressDialog progress;  
	final  NamedObject    address;
	final  String         usage;
	final  String         paymentForm;
	final  boolean        sendByEmail;
	/**
	 * Used only on the email path, together with email, as arguments to updateIngresoSeries.
	 */
	final   int 				printMode;
	final   String 				email;

	final ImportedSalesInvoiceScreen report;

	InvoiceAndPrintTask(ImportedSalesInvoiceScreen panel, ProgressDialog progressDialog,
		    NamedObject addr, String usage, String paymentForm, boolean sendByEmail, int printMode,
		    String email) {
			
			report=panel;
		  progress = progressDialog;
		  this.address = addr;
		  this.usage = usage;
		  this.paymentForm = paymentForm;
		  this.sendByEmail = sendByEmail;
		  this.printMode = printMode;
		  this.email = email;
		  
	  }

	@Override
	public void run() {
		// An interrupt only ends this fixed 500 ms pause early.
		try { Thread.sleep(500); } catch (InterruptedException e) { }
		
		try
		{
			progress.setProgressIndeterminate(true);
			// Facturar
			if (report.sale.getIngresoId() == 0) {
				progress.setSubtitle("Creando factura ...");
				// Hacer factura sobre el ticket
				JSONObject extra = new JSONObject();
				// The issuer's regime is read from catalog key "__002__" under key "1". That
				// object must hold exactly one entry, or Assert throws before anything is saved.
				JSONObject jsRf = report.getCatalogoDao().jsonObjetoPorClave("__002__");
				Assert.isTrue(jsRf.length() == 1, "Existe más de 1 régimen fiscal en datos fiscales, por favor deje solo 1");
				extra.put("rf", jsRf.getString("1"));
				// The customer's regimes are a pipe-separated list that must yield exactly one
				// entry; "a|b" gives two entries and fails.
				List<String> rfClienteList = FormUtils.splitPipeList(report.customer.getRegimenesFiscales());
				Assert.isTrue(rfClienteList.size() == 1, "El cliente debe registrado tener sólo un régimen fiscal, actualmente tiene: " + rfClienteList.size());
				extra.put("rf_rec", rfClienteList.get(0));
				extra.put("pdv", new JSONObject().put("t", report.sale.getFolio()));
				// Returns the header at index 0 and the detail lines at index 1. The product is
				// passed only when the consumption radio button is selected.
				Object []result=VentaCfdiHelper.buildInvoiceFromSales(
						report.getCatalogoDao(), 
						CollectionUtils.toList(report.sale), 
						report.currency, 
						report.asConsumptionRadio.isSelected()?report.product:null);
				
				IngresoDto header = (IngresoDto)result[0];
				List detail = (List)result[1];
				header.setPersonaId(report.customer.getId());
				header.setDomicilioId(address.getId());
				header.setSerie(report.serieConfig.getSerieClientesContado());
				header.setFechaExpedicion(LocalDateUtils.fromLocalDateTime(LocalDateTime.now().minusMinutes(10)));
				header.setUso(usage);
				header.setFormaPago(paymentForm);
				header.setExtra(extra.toString());
				// The new income id is stored on the sale and used to reload the income, whose
				// serie and folio are joined; for example, "A" and "15" give "A15".
				int ingresoId = report.getRecordService().registerIngresoCfdi(CollectionUtils.toList(report.sale.getId()), header, detail, null);
				report.sale.setIngresoId(ingresoId);
				report.income = report.getCatalogoDao().findIngreso(FilterBuilders.byId(ingresoId));
				report.sale.setIngresoSerieFolio(report.income.getSerie() + report.income.getFolio());
				SwingInvoker.runOnEdt(new MarkPendingStampTask(this));
			}
			// Timbrar
			if (report.income.getXmlId() == 0) {
				progress.setSubtitle("Timbrando venta ...");
				CrearXmlCfdi xml = report.getRecordService().generarXmlCfdi(report.sale.getIngresoId());
				report.sale.setIngresoXmlId(xml.getXmlId());
				report.sale.setIngresoUuid(xml.getUuid());
				report.income.setXmlId(xml.getXmlId());
				report.income.setUuid(xml.getUuid());
				SwingInvoker.runOnEdt(new MarkInvoicedTask(this,xml));
			}
			if (sendByEmail) {
				progress.setSubtitle("Enviando correo electrónico ...");
				report.getRecordService().updateIngresoSeries(printMode, report.sale.getIngresoId(), email, null, null);
				SwingInvoker.runOnEdtWait(new ShowCfdiSentMessage(this));
			} else {
				progress.setSubtitle("Imprimiendo ...");
				if ("Ticket".equals(report.printFormat)) {
					String fmtText = report.getReportService().getCorteCajaTexto(report.income.getId());
					VentaCfdiHelper.createPrinterFromContext(report.getWindow(), report.getApplicationContext(), new CfdiMailContent(report.sale), fmtText);
				} else {
					// PrintSetupTask receives this empty list. Printing happens only if the list
					// is non-empty afterwards, using its first entry, with no print dialog.
					List<PrintService> printerList = new ArrayList();
					SwingInvoker.runOnEdt(new PrintSetupTask(this,printerList));
					if (printerList.size() > 0) {
						PDDocument document = null;
						try {
							 document = PDDocument.load(ReportCache.cachedPdf(report.getCatalogoDao(), report.getSession().getEmpresaId(), report.income.getId(), report.income.getUuid()));
							 PrinterJob printJob = PrinterJob.getPrinterJob();
							 printJob.setPrintService(printerList.get(0));
							 document.silentPrint(printJob);
						} finally {
							// The document is closed after success or failure; a close error is
							// ignored.
							if (document != null)
								try { document.close(); } catch (IOException ignore) { }
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// La factura creada que no llegó a timbrarse se cancela
			if (report.sale.getIngresoXmlId() == 0 && report.sale.getIngresoId() > 0) {
				try {
					report.getRecordService().cancelIngreso(report.sale.getIngresoId());
					report.sale.setIngresoId(0);
					report.sale.setIngresoSerieFolio(null);
					report.income = null;
					SwingInvoker.runOnEdt(new MarkPendingInvoiceTask(this));
				} catch (Exception ignore) { }
			}
			throw new RuntimeException(ex);
		} finally {
			progress.hideProgress();
		}
	}

}
