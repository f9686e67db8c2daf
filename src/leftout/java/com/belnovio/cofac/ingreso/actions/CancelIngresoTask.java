/*
 * Background job that cancels one income CFDI through the SAT service and logs each step to a text
 * dialog. A SAT session is opened only when the record has an XML id and the timbrado service
 * reports its UUID as stamped. After the cancellation request, the record is reloaded and the
 * refreshed copy is handed to the Swing thread for the table. Whatever the outcome, the finally
 * blocks close any session, clear the log area and queue a selection reset.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.AppHelpers.CfdiSatHelper;
import com.belnovio.cofac.AppHelpers.CurrencyUtils;
import com.belnovio.cofac.AppHelpers.FilterBuilder;
import com.belnovio.cofac.AppHelpers.MonthNames;
import com.belnovio.cofac.AppHelpers.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.util.PersonaMapper.CancelledException;

import java.util.Arrays;

/**
 * Useful task to cancel issued CFDI.
 * 
 */
class CancelIngresoTask implements Runnable {

	final TextDialog log;
	final IngresoDto ingreso;
	final String motivo;
	final String folioSustitucion;
	final boolean sustitucion;
	final IngresoFacturasPanel servicio;

	CancelIngresoTask(final IngresoFacturasPanel servicio,
			final TextDialog log, final IngresoDto ingreso, final String motivo,
			final String folioSustitucion, final boolean sustitucion) {
		this.servicio = servicio;
		this.log = log;
		this.ingreso = ingreso;
		this.motivo = motivo;
		this.folioSustitucion = folioSustitucion;
		this.sustitucion = sustitucion;
	}

	@Override
	public void run() {
		try {
			// Short pause before the first log line; an interrupt is only printed and the
			// cancellation still goes ahead.
			Thread.sleep(500);
		} catch (InterruptedException ex1) {
			ex1.printStackTrace();
		}
		log.appendText("Comenzando la cancelación de timbrado");
		log.appendText("-------------------------------------------------------------------------------");
		boolean timbrado = servicio.getTimbradoService().isTimbrado(ingreso.getUuid());
		String sesion = null;
		try {
			// An XML id above zero marks a record that has XML; without it, or without a stamped
			// UUID, sesion stays null and cancelar receives null.
			if (ingreso.getXmlId() > 0) {
				if (timbrado) {
					log.appendText("Conectando...");
					sesion = CfdiSatHelper.resolveSessionIdForCfdi(servicio.getSatService(), log, ingreso.getModalidad());
				}
				log.appendText("Cancelando CFDI timbrado con folio: " + CurrencyUtils.formatFolio(ingreso));
			} else {
				log.appendText("Cancelando CFDI que no habia sido timbrado con el folio: "
						+ CurrencyUtils.formatFolio(ingreso));
			}
			servicio.getSatService().cancelar(ingreso.getId(), motivo, folioSustitucion,
					sustitucion, sesion);
			// Recargamos el objeto actualizado en esta tabla
			final IngresoDto dto = servicio.getIngresoService()
					.findIngreso(FilterBuilder.filterById(ingreso.getId()));
			// refreshIngresos works on a list, so the single reloaded record is wrapped in one and
			// the first element is taken back.
			final IngresoDto dto1 = (IngresoDto) CurrencyUtils.refreshIngresos(Arrays
					.asList(new IngresoDto[] { dto })).get(0);
			// Actualizamos el Panel Visual
			SwingInvoker.invokeLater(new UpdatePojoTask(this, dto1));
			log.appendText("Solicitud de cancelación procesada satisfactoriamente, quedando: "
					+ dto1.getStatus());
			log.appendText("---------------------------------------------------------------");
		} catch (final CancelledException cancelled) {
			log.appendText("PROCESO CANCELADO");
			// Returning from a catch still runs the finally block, so the session is closed and
			// the selection cleared after a user cancel or an error as well.
			return;
		} catch (final Exception e) {
			e.printStackTrace();
			log.appendText("ERROR: " + MonthNames.errorMessage(e));
			log.appendText("---------------------------------------------------------------");
			return;
		} finally {
			try {
				if (sesion != null) {
					log.appendText("Deconectando...");
					servicio.getSatService().desconectar(sesion);
				}
			} finally {
				log.appendText("Cancelación terminada");
				log.clearArea();
				SwingInvoker.invokeLater(new ClearSelectionTask(this));
			}
		}
	}

}
