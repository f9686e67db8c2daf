/*
 * Emails each payroll CFDI of a calculation to its employee, logging per-CFDI progress and a
 * closing tally to a text dialog. The address is the person's sales email, or else the employee's
 * email marked predeterminado. With neither, the CFDI counts as a failure. Each CFDI is tried
 * independently, so one failure does not stop the rest.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.aux.cancel.SatPasswordConnection;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("nls")
class EnviarCfdiNominaTask implements Runnable {
	EnviarCfdiNominaTask(final PayrollCalculationPanel ventana, final List cfdis, final TextDialog progreso,
			final int calculoId) {
		super();
		this.ventana = ventana;
		this.cfdis = cfdis;
		this.progreso = progreso;
		this.calculoId = calculoId;
	}

	final PayrollCalculationPanel ventana;
	final List cfdis;
	final TextDialog progreso;
	final int calculoId;

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (final InterruptedException ex) {
			ex.printStackTrace();
		}
		final int n = cfdis.size();
		int exitosos = 0;
		int fallidos = 0;
		SatPasswordConnection satpc = null;
		String sesion = null;
		try {
			for (int i = 0; i < cfdis.size(); i++) {
				final CfdiNominaDto cfdi = (CfdiNominaDto) cfdis.get(i);
				try {
					progreso.appendText(Integer.toString(i + 1) + " de " + Integer.toString(n) + ". Ejecutando para: "
							+ cfdi.getEmpleadoNumero() + " - " + cfdi.getPersonaNombre());
					final PersonaDto cliente = ventana.getConsultaService()
							.getPersona(com.belnovio.cofac.accounting2.FilterBuilder.filterById(cfdi.getPersonaId()));
					// trimToNull makes a blank address count as missing, which triggers the
					// fallback lookup.
					String correo = StringUtils.trimToNull(cliente.getClienteCorreoVentas());
					if (correo == null) {
						// Looks up this person's employee email flagged as predeterminado.
						correo = StringUtils.trimToNull(ventana.getConsultaService().getCorreoEmpleado(
								Arrays.asList(FilterFactory.eq("e.persona_id", cfdi.getPersonaId()), FilterFactory.eq("e.predeterminado", true)))
								.getCorreoElectronico());
					}
					if (correo == null) {
						throw new RuntimeException("El empleado: " + cliente.getNombre() + " no posee correo electr\u00f3nico");
					}
					progreso.appendText("Enviando el CFDI de n\u00f3mina a la direcci\u00f3n: " + correo);
					ventana.getNominaService().enviarCorreo(calculoId, cfdi.getIngresoId(), correo, null, null);
					// Only the first address used is recorded on the DTO; an existing non-blank
					// value is kept.
					if (StringUtils.trimToNull(cfdi.getIngresoEnviado()) == null) {
						cfdi.setIngresoEnviado(correo);
					}
				} catch (final Exception ex) {
					progreso.appendText("ERROR. " + MonthNames.errorMessage(ex));
					fallidos++;
					// continue skips exitosos++, but the finally block still prints TERMINADO and
					// the separator.
					continue;
				} finally {
					progreso.appendText("TERMINADO");
					progreso.appendText("-------------------------------------------------------------------------------");
				}
				// Reached only when sending did not throw: 5 CFDIs with one lacking an email end
				// as 4 successful and 1 failed.
				exitosos++;
			}
		} finally {
			try {
				if (satpc != null) {
					satpc.disconnect();
				}
				if (sesion != null) {
					progreso.appendText("Deconectando del SAT...");
					ventana.getNominaService().desconectar(sesion);
				}
			} finally {
				// n is the number of CFDIs attempted, not only the ones sent.
				progreso.appendText("Total de comprobantes enviados: " + n);
				progreso.appendText("Exitosamente: " + exitosos);
				progreso.appendText("Err\u00f3neas: " + fallidos);
				progreso.clearArea();
			}
		}
	}
}
