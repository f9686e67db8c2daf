/*
 * Runnable that stamps one IngresoDto through the host's record service and then, if e-mail
 * sending was requested and a UUID is present, collects a selection and recipient details and
 * passes them to the record service. Progress and errors are written to the TextAreaDialog logger.
 * Dialog steps go through SwingInvoker with ComputeTask objects, and their results are read back
 * after invoke returns. Every path ends by calling logger.enableClose exactly once.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ComputeTask;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.Map;

class SendInvoiceTask implements Runnable {

	final TextAreaDialog logger;
	final IngresoDto invoice;
	final boolean sendByEmail;
	final StringBuilder emailBody;
	final QuotationPanel host;

	SendInvoiceTask(QuotationPanel host, TextAreaDialog logger, IngresoDto invoice,
			boolean sendByEmail, StringBuilder emailBody) {
		this.host = host;
		this.logger = logger;
		this.invoice = invoice;
		this.sendByEmail = sendByEmail;
		this.emailBody = emailBody;
	}

	@Override
	public void run() {

		try {
			// Pausa breve antes de iniciar
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			// An interrupted pause is only printed; the task goes on to stamping regardless.
			e.printStackTrace();
		}

		//
		// TIMBRADO DE LA FACTURA
		//
		try {

			this.logger.onMessage("Timbrando comprobante para: " + this.invoice.getPersonaNombre()
					+ "...");
			this.logger.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(this.invoice));

			// Timbramos el comprobante
			final CrearXmlCfdi result = this.host.getRecordService().generarXmlCfdi(this.invoice.getId());

			// Actualizamos el uuid en el CFD
			this.invoice.setUuid(result.getUuid());

			this.logger.onMessage(
					"Comprobante timbrado satisfactoriamente con el UUID: " + this.invoice.getUuid());

		} catch (final Exception ex) {
			// A stamping failure is logged but not rethrown, so the UUID keeps whatever value it
			// had before. If that value was null, the e-mail step below is skipped.
			ex.printStackTrace();
			this.logger.onMessage("ERROR: " + CatalogConstants.errorMessage(ex));
			this.logger.onMessage("---------------------------------------------------------------");
		} finally {
			this.logger.onMessage("Timbrado terminado");
		}

		//
		// SE INDICO ENVIO POR EMAIL Y TIENE UUID
		//
		if (this.sendByEmail && this.invoice.getUuid() != null) {
			try {
				//
				// SE OBTIENE INFORMACION DEL CORREO
				//
				this.logger.onMessage("Realizando envio por correo...");

				// Obtenemos la seleccion
				final ComputeTask task1 = new ResultCounter(this);
				SwingInvoker.invoke(task1);
				// The selection is read only after invoke returns. A result of -1 counts as
				// cancellation and is turned into an exception, which the catch below logs as an
				// ERROR.
				final int selected = ((Integer) task1.getResult()).intValue();
				if (selected == -1) {
					throw new RuntimeException("Acción cancelada");
				}

				final String emailTitle = this.host.getCatalogoDao().nombrePorClave("__061__");
				final String emailFooter = this.host.getCatalogoDao().nombrePorClave("__278__");
				final Map<String, Object> params = CfdiReportUtils.ingresoParams(this.invoice, false);
				final String emailBodyString = this.emailBody.toString();

				// Construir el titulo y body del email
				final String emailTitleFinal = FormUtils.replacePlaceholders(emailTitle, params);
				// The body is built from the catalog entry fetched as emailFooter, using the same
				// invoice params. The builder text passed in is handed to the dialog task
				// separately as emailBodyString.
				final String emailBodyFinal = FormUtils.replacePlaceholders(emailFooter, params);

				// Creamos la ventana de consulta
				final ContactDialog window = new ContactDialog(this.logger, true, true);
				window.setTitle("Envío");
				window.setFormTitle("Cliente: " + this.invoice.getPersonaNombre());
				window.setFormDescription("Rellene la información requerida");

				final ComputeTask confirmTask = new ConsultaWindowTask(this, window, emailBodyString,
						emailTitleFinal, emailBodyFinal);
				SwingInvoker.invoke(confirmTask);
				// A false result cancels in the same way as -1 above.
				final boolean confirmed = ((Boolean) confirmTask.getResult()).booleanValue();
				if (!confirmed) {
					throw new RuntimeException("Acción cancelada");
				}

				final String rcpt_to = window.getEmail();
				final String rcpt_title = window.getSubject();
				final String rcpt_body = window.getContactData();

				// Recipient, subject and body are read back from the dialog after confirmation.
				// They are then sent, with the selection index, to the record service's
				// updateIngresoSeries.
				this.logger.onMessage("Enviando a la dirección: " + rcpt_to);

				// Enviamos el correo
				this.host.getRecordService().updateIngresoSeries(selected, this.invoice.getId(), rcpt_to, rcpt_title,
						rcpt_body);

				this.logger.onMessage("TERMINADO");

			} catch (final Exception e1) {
				e1.printStackTrace();
				this.logger.onMessage("ERROR: " + CatalogConstants.errorMessage(e1));
			} finally {
				// enableClose runs in finally, so the log dialog can be closed even after a
				// cancellation or failure.
				this.logger.enableClose();
			}
		} else {
			this.logger.enableClose();
		}
	}
}
