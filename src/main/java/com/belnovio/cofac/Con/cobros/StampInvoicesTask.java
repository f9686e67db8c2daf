/*
 * Background runnable that stamps a batch of income invoices one by one and logs each step to a
 * TextAreaDialog. For each invoice without an XML id, the record service generates the CFDI and
 * UpdatePaymentsTask applies the result on the Swing thread via invokeAndWait. Invoices that
 * already have an XML id are only reported. Errors are caught per invoice so one failure does not
 * stop the rest, and an outer catch covers failures outside the loop. The finally block always
 * logs completion and enables closing the dialog.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class StampInvoicesTask implements Runnable {

	final CobroRealizadoEditor owner;
	final TextAreaDialog view;
	final List items;
	final Map params;

	StampInvoicesTask(
			final CobroRealizadoEditor owner,
			final TextAreaDialog view,
			final List items,
			final Map params) {
		this.owner = owner;
		this.view = view;
		this.items = items;
		this.params = params;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500L);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {

			view.onMessage("Comenzando timbrado de " + items.size() + " comprobantes");
			view.onMessage("-------------------------------------------------------------------------------");

			// The cast happens in the loop header, outside the per-invoice try. A non-IngresoDto
			// element therefore throws a ClassCastException that reaches the outer handler and
			// ends the batch.
			for (final IngresoDto ingreso : (List<IngresoDto>) items) {
				try {
					view.onMessage("Timbrando comprobante para: " + ingreso.getPersonaNombre() + "...");
					// Zero XML id means not yet stamped. In a batch of 3 with one already stamped,
					// the service is called twice and one "already stamped" message is logged.
					if (ingreso.getXmlId() == 0) {
						view.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(ingreso));
						final CrearXmlCfdi result = owner.getRecordService().generarXmlCfdi(ingreso.getId());
						// Waiting here ensures the update task has finished on the event thread
						// before the next invoice is processed.
						SwingInvoker.invokeAndWait(new UpdatePaymentsTask(this, ingreso, result));
						view.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + result.getUuid());
					} else {
						view.onMessage("Folio: " + StringUtils.trimToEmpty(ingreso.getSerie()) + StringUtils.trimToEmpty(ingreso.getFolio()));
						view.onMessage("El comprobante ya fue timbrado");
					}
					view.onMessage("---------------------------------------------------------------");
				} catch (Exception e) {
					e.printStackTrace();
					view.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
					view.onMessage("---------------------------------------------------------------");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			view.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
			view.onMessage("---------------------------------------------------------------");
		} finally {
			view.onMessage("Timbrado terminado");
			view.enableClose();
		}
	}
}
