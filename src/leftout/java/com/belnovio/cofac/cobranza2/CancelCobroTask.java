/*
 * Background job that cancels a collection's payment CFDI and writes each step to a text dialog.
 * It first removes the association, then reloads the record and refreshes its table row through
 * SwingInvoker. For any motive except BajaMotivo.ImpuestoCodes it cancels the stamped CFDI through
 * the service; for that motive it only prints the steps for a substitution. A session opened in
 * mode 1 is disconnected in the finally block.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.payroll.catalog.BajaMotivo;

class CancelCobroTask implements Runnable {

	final CobroPanel owner;
	final TextDialog log;
	final String motivo;
	final CobroRealizadoDto cobro;
	final int fila;
	final int modo;

	CancelCobroTask(CobroPanel owner, TextDialog log, String motivo,
			CobroRealizadoDto cobro, int fila, int modo) {
		super();
		this.owner = owner;
		this.log = log;
		this.motivo = motivo;
		this.cobro = cobro;
		this.fila = fila;
		this.modo = modo;
	}

	@Override
	public void run() {
		try {
			// Short pause before the first log line; if the sleep is interrupted, the stack trace
			// is printed and the task carries on.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		log.appendText("Comenzando la cancelaci\u00f3n por motivo " + this.motivo + "...");

		String sessionId = null;

		try {
			
			log.appendText("Eliminando asociaci\u00f3n del ingreso realizado con el CFDI de Pago...");
			
			this.owner.getCobroService().removeAssociation(cobro.getId());
			
			// Reloaded after the association is removed, so the table row shows the stored state
			// rather than the old object.
			final CobroRealizadoDto actualizado = 
				this.owner.getCobroRepository().findOne(FilterBuilder.filterById(this.cobro.getId()));
			
			final int row = this.fila;
			// Table changes are queued through SwingInvoker instead of being made on this worker
			// thread. Reselecting the same row index keeps the user's place after the pojo is
			// replaced.
			SwingInvoker.invokeLater(()-> {
				owner.getTable().getPojoModel().updatePojo(actualizado);
				owner.getTable().clearSelection();
				owner.getTable().setRowSelectionInterval(row, row);
			});
			
			if (!BajaMotivo.ImpuestoCodes.getName().equals(this.motivo)) {

				// Only mode 1 opens a session, resolved from the CFDI's emission modality; in any
				// other mode cancelCfdi receives a null session id.
				if (this.modo == 1 && sessionId == null) {
					log.appendText("Conectando...");
					sessionId = CfdiSatHelper.resolveSessionIdForCfdi(this.owner.getCobroService(), 
						this.log, this.cobro.getEmitidoModalidad());
				}

				log.appendText(
					"Cancelando CFDI timbrado con folio: " + cobro.getEmitidoSerieFolio());

				owner.getCobroService().cancelCfdi(cobro.getEmitidoId(), 
					this.motivo, "", false, sessionId);
				
				log.appendText("Comprobante cancelado satisfactoriamente");

			} else {
				log.appendText("Ahora debe modificar el ingreso realizado, crear el CFDI de pago y timbrarlo.");
				log.appendText("No olvidar indicar como cfdi relacionado con tipo 04-Sustituci\u00f3n el que vamos a cancelar.");
				log.appendText("Posteriormente ir a comprobantes emitidos, buscar el cfdi que vamos a cancelar");
				log.appendText("y ejecutar la cancelaci\u00f3n indicando como sustituci\u00f3n el nuevo cfdi de pago.");
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			log.appendText("ERROR: " + MonthNames.errorMessage(ex));
			log.appendText("---------------------------------------------------------------");

		} finally {

			// Nested finally, so the closing message and clearArea run even if disconnect throws.
			try {
				if (sessionId != null) {
					log.appendText("Deconectando...");
					owner.getCobroService().disconnect(sessionId);
				}
			} finally {
				log.appendText("Cancelaci\u00f3n terminada");
				log.clearArea();
			}
		}
	}
}
