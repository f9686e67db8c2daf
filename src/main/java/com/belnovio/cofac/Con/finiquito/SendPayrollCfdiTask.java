/*
 * Background task that emails each selected severance payroll CFDI to its employee and reports
 * progress to a TextAreaDialog. For each record it looks up the person, takes the sales email or
 * else the default fiscal address email, and calls updateIngresoSeries with that address. It
 * counts successes and failures, and prints totals and enables closing even if the loop ends
 * abruptly.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SendPayrollCfdiTask implements Runnable {
	final List dtos;
	final TextAreaDialog dialog;
	final int companyId;
	final IndemnizacionView panel;

	SendPayrollCfdiTask(final IndemnizacionView panel, final List dtos, final TextAreaDialog dialog, final int companyId) {
		this.panel = panel;
		this.dtos = dtos;
		this.dialog = dialog;
		this.companyId = companyId;
	}

	@Override
	public void run() {

		try {
			// Pauses half a second first. An interruption is printed and ignored.
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		final int total = this.dtos.size();
		int success = 0;
		int errors = 0;

		try {
			for (int i = 0; i < this.dtos.size(); i++) {
				final CalculoFiniquitoDto p = (CalculoFiniquitoDto) this.dtos.get(i);

				try {
					// Progress uses 1-based positions, so the first of four shows "1 de 4".
					this.dialog.onMessage(
							Integer.toString(1 + i) + " de " + Integer.toString(total) + ". Ejecutando para: " + p.getEmpleadoNumero() + " - " + p.getPersonaNombre());

					// step: get employee (persona)
					final PersonaDto persona = this.panel.getCatalogoDao().findPersona(FilterBuilders.byId(p.getPersonaId()));

					// step: check employee email (persona)
					// if it's null, fall back to the default contact's email
					String email = StringUtils.trimToNull(persona.getClienteCorreoVentas());
					// trimToNull turns a blank address into null, so a value of only spaces also
					// triggers the fallback lookup.
					if (email == null) {
						final List filters = CollectionUtils.toList(FilterFactory.eq("e.persona_id", p.getPersonaId()),
								FilterFactory.eq("e.predeterminado", Boolean.TRUE));
						// The filters select the person's address marked predeterminado; its email
						// is trimmed the same way.
						email = StringUtils.trimToNull(this.panel.getCatalogoDao().findDomicilioFiscal(filters).getCorreoElectronico());

					}

					// step: check if we finally got the email
					if (email == null) {
						// Throwing here routes the record into the catch below, so it counts as an
						// error and the loop continues.
						throw new RuntimeException("El empleado: " + persona.getNombre() + " no posee correo electrónico");
					}

					// step: send comprobante
					this.dialog.onMessage("Enviando el CFDI de nómina a la dirección: " + email);
					// The CFDI is sent to the resolved address; the last two arguments are passed
					// as null.
					this.panel.getCfdiService().updateIngresoSeries(this.companyId, p.getIngresoId(), email, null, null);

					// Only a blank stored address is replaced. A record that already has one keeps
					// it, and only the in-memory DTO changes here.
					if (StringUtils.trimToNull(p.getIngresoEnviado()) == null) {
						this.dialog.onMessage("Actualizando dirección de envio en el comprobante...");
						p.setIngresoEnviado(email);

					}

					// sent without errors
					success++;

				} catch (final Exception ex) {
					this.dialog.onMessage("ERROR. " + CatalogConstants.errorMessage(ex));
					errors++;

				} finally {
					// Printed after every record, whether it succeeded or failed.
					this.dialog.onMessage("TERMINADO");
					this.dialog.onMessage("-------------------------------------------------------------------------------");
				}

			}

		} finally {
			// The first total is the list size, not the count sent. Five records with one failure
			// print 5, 4 and 1.
			this.dialog.onMessage("Total de comprobantes enviados: " + total);
			this.dialog.onMessage("Exitosamente: " + success);
			this.dialog.onMessage("Erróneas: " + errors);

			// Reached even if the loop throws, so the dialog can always be closed.
			this.dialog.enableClose();
		}
	}
}
