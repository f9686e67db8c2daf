/*
 * Sends each payroll CFDI in the list by email and reports progress to a text-area dialog. run
 * walks the list in order. For each entry it looks up the person, picks an email address, and
 * passes it to updateIngresoSeries together with nominaId and the entry's ingreso id. It counts
 * successes and failures as it goes. At the end it logs a summary and re-enables the dialog's
 * close control.
 */
package com.belnovio.cofac.Con.finiquito;

import static com.belnovio.cofac.util2.CatalogConstants.errorMessage;
import static com.belnovio.cofac.util2.FilterBuilders.byId;
import static com.belnovio.common.querier.FilterFactory.eq;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class CfdiSendTask implements Runnable {
	final List cfdis;
	final TextAreaDialog logger;
	final int nominaId;
	final PayrollCalculationPanel panel;

	CfdiSendTask(PayrollCalculationPanel objTituloSat, List c, TextAreaDialog dialog, int nominaId_) {
		panel = objTituloSat;
		cfdis = c;
		logger = dialog;
		nominaId = nominaId_;
	}

	@Override
	public void run() {
		try {
			// Waits half a second before the first message. If the wait is interrupted, the stack
			// trace is printed and the run carries on.
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int exitos = 0, errores = 0;
		final int total = cfdis.size();
		try {
			for (int i = 0; i < cfdis.size(); i++) {
				// The cast sits outside the per-item try, so a list element that is not a
				// CfdiNominaDto ends the whole loop; the outer finally still writes the summary.
				final CfdiNominaDto dto = (CfdiNominaDto) cfdis.get(i);
				try {
					logger.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Ejecutando para: " + dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());
					PersonaDto empleado = panel.getNominaService().findPersona(byId(dto.getPersonaId()));
					String email = StringUtils.trimToNull(empleado.getClienteCorreoVentas());
					if (email == null) {
						// When the person's own address is blank, the email address of the
						// person's default fiscal address is used instead. A null address result
						// throws inside the try and is counted as an error.
						email = StringUtils.trimToNull(panel.getNominaService().findDomicilioFiscal(CollectionUtils.toList(eq("e.persona_id", dto.getPersonaId()), eq("e.predeterminado", Boolean.TRUE))).getCorreoElectronico());
					}
					if (email == null) {
						throw new RuntimeException("El empleado: " + empleado.getNombre() + " no posee correo electrónico");
					}
					logger.onMessage("Enviando el CFDI de nómina a la dirección: " + email);
					panel.getRecordService().updateIngresoSeries(nominaId, dto.getIngresoId(), email, null, null);
					// Keeps any address already recorded on the DTO and fills it in only when it
					// was blank.
					if (StringUtils.trimToNull(dto.getIngresoEnviado()) == null) {
						dto.setIngresoEnviado(email);
					}
					exitos++;
				} catch (Exception ex) {
					logger.onMessage("ERROR. " + errorMessage(ex));
					errores++;
				} finally {
					logger.onMessage("TERMINADO");
					logger.onMessage("-------------------------------------------------------------------------------");
				}
			}
		} finally {
			logger.onMessage("Total de comprobantes enviados: " + total);
			logger.onMessage("Exitosamente: " + exitos);
			logger.onMessage("Erróneas: " + errores);
			logger.enableClose();
		}
	}
}
