/*
 * Background runnable that stamps an income invoice when needed and then sends it to the given
 * address, writing each step into a TextAreaDialog. An invoice with no XML id first gets its CFDI
 * generated by the record service. The result is then applied on the Swing thread through
 * UpdateCobroEmitidoTask before sending continues. Sending goes through updateIngresoSeries with
 * the chosen mode, address, name and text. An exception ends the run with an error line, and the
 * finally block always writes the closing lines and enables the dialog's close button.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class SendInvoiceTask implements Runnable {

	final TextAreaDialog connection;
	final IngresoDto invoice;
	final Map params;
	final String email;
	final int sendMode;
	final String sendName;
	final String sendText;
	final CobroRealizadoEditor owner;

	SendInvoiceTask(
			final CobroRealizadoEditor owner,
			final TextAreaDialog connection,
			final IngresoDto invoice,
			final Map params,
			final String email,
			final int sendMode,
			final String sendName,
			final String sendText) {
		this.owner = owner;
		this.connection = connection;
		this.invoice = invoice;
		this.params = params;
		this.email = email;
		this.sendMode = sendMode;
		this.sendName = sendName;
		this.sendText = sendText;
	}

	@Override
	public void run() {
		try {
			// Short delay before the first message; an interruption is printed and the task
			// continues anyway.
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			connection.onMessage("Enviando comprobante " + StringUtils.trimToEmpty(invoice.getSerie()) + StringUtils.trimToEmpty(invoice.getFolio()) + " a " + invoice.getPersonaNombre());
			// Zero XML id marks an unstamped invoice; an already stamped one skips generation and
			// is only sent.
			if (invoice.getXmlId() == 0) {
				connection.onMessage("Timbrando comprobante para: " + invoice.getPersonaNombre() + "...");
				connection.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(invoice));
				final CrearXmlCfdi result = owner.getRecordService().generarXmlCfdi(invoice.getId());
				// invokeAndWait blocks this worker until the update has run on the event thread,
				// so the UUID message follows the applied update.
				SwingInvoker.invokeAndWait(new UpdateCobroEmitidoTask(this, result));
				connection.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + result.getUuid());
			}
			connection.onMessage("Enviando el comprobante a la dirección: " + email);
			owner.getRecordService().updateIngresoSeries(sendMode, invoice.getId(), email, sendName, sendText);
			// The address is recorded on the local invoice object only when none was set, so an
			// earlier recipient is kept.
			if (invoice.getEnviado() == null) {
				invoice.setEnviado(email);
			}
			connection.onMessage("OK. Comprobante enviado.");
		} catch (Exception e) {
			connection.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
		} finally {
			connection.onMessage("TERMINADO");
			connection.onMessage("-------------------------------------------------------------------------------");
			connection.enableClose();
		}
	}
}
