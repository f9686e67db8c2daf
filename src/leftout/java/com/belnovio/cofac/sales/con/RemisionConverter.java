/*
 * Runnable that converts a list of remisiones into sales one at a time and writes progress to a
 * TextDialog. For each row it calls nullifyFacturaById on the CrudFacade, looks up the resulting
 * sale to report its folio, then reloads the remisión and hands the refreshed record to the table
 * model through SwingInvoker. A failure on one row is written to the dialog and the loop moves on
 * to the next row.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dialogs.TextDialog;

import java.util.List;

class RemisionConverter implements Runnable {

	final TextDialog view;
	final List rows;
	final RemisionTicketsPanel panel;

	RemisionConverter(final RemisionTicketsPanel panel, TextDialog view, List rows) {
		this.panel = panel;
		this.view = view;
		this.rows = rows;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		view.appendText("Comenzando la conversión de " + Integer.toString(rows.size()) + "...");
		try {
			final DataService dataService = this.panel.getDataService();
			final CrudFacade crudFacade = this.panel.getCrudFacade();
			for (int i = 0; i < rows.size(); i++) {
				final VentaDto remision = (VentaDto) rows.get(i);
				try {
					// The counter is 1-based, so three rows produce 1 de 3, 2 de 3 and 3 de 3.
					view.appendText(
							Integer.toString(i + 1) + " de " + Integer.toString(rows.size()) + ". Folio " + remision.getFolio());
					final VentaDto venta = dataService
							.findOne(FilterBuilder.filterById(crudFacade.nullifyFacturaById(remision.getId())));
					view.appendText("Remisión convertida en la venta: " + venta.getFolio());
					final VentaDto updated = dataService.findOne(FilterBuilder.filterById(remision.getId()));
					SwingInvoker
							.invoke(() -> this.panel.getTable().getPojoModel().updatePojo(updated));
				} catch (Exception exc) {
					exc.printStackTrace();
					view.appendText("ERROR: " + MonthNames.format(exc));
					view.appendText("---------------------------------------------------------------");

				}
			}
		} finally {
			// This runs even if getting either service throws, so the dialog always gets the
			// closing message and the clear.
			view.appendText("Conversión terminada");
			view.clearArea();
		}
	}

}
