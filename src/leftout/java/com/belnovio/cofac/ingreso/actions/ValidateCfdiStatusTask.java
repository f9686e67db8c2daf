/*
 * Background job that checks received CFDIs with the SAT validator and stores the status it
 * reports. The records are either the table's selected rows or all received ones in the chosen
 * year and month. Each record's issuer RFC, total and UUID, plus the receiver RFC from parameter
 * __004__, go to the validator, and a status is written only when it differs from the stored one.
 * Finally closes the progress dialog and queues a panel reset on the Swing thread.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cfdi.api.validation.SatCfdiValidador;
import com.belnovio.cofac.AppHelpers.SwingInvoker;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.ui.ingreso.progress.ProgressDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.util.PersonaMapper.CancelledException;
import com.belnovio.common.util.NamedObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ValidateCfdiStatusTask implements Runnable {

	final ReceivedCfdis panel;
	final ProgressDialog view;
	/**
	 * True to validate the table selection, false to use the year and month combos.
	 */
	final boolean seleccionados;

	ValidateCfdiStatusTask(final ReceivedCfdis panel, final ProgressDialog view, final boolean seleccionados) {
		this.panel = panel;
		this.view = view;
		this.seleccionados = seleccionados;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		final String rfcReceptor = panel.getIngresoService().getParametro("__004__");
		final SatCfdiValidador validador = (SatCfdiValidador) panel.getService(SatCfdiValidador.class);
		// Shared parameter map: rfcReceptor is set once, and the per-record keys are overwritten
		// on each pass.
		final Map parametros = new HashMap();
		parametros.put("rfcReceptor", rfcReceptor);
		this.view.setStatusText("Buscando CFDI's indicados...");
		List cfdis = null;
		if (seleccionados) {
			final List selectedPojos = panel.getTable().getSelectedPojos();
			cfdis = new ArrayList();
			for (final EgresoDto dto : (List<EgresoDto>) selectedPojos) {
				// A single CFD-modality row aborts before any record is validated.
				if ("CFD".equals(dto.getModalidad())) {
					throw new RuntimeException("Selecciono comprobantes de tipo CFD");
				}
				cfdis.add(new CfdiStatusDto(dto));
			}
		} else {
			final NamedObject namedObject = (NamedObject) panel.yearCombo.getSelectedItem();
			// An id of -1 means no year was chosen, as the error raised here states.
			if (namedObject.getId() == -1) {
				throw new RuntimeException("Se debe seleccionar el año para realizar la validación");
			}
			final Date[] dates = CofacUtils.getDateRange(panel.yearCombo, panel.monthCombo);
			cfdis = panel.getIngresoService().findReceivedStatusByDates(dates[0], dates[1]);
			if (cfdis.size() == 0) {
				throw new RuntimeException("No existen CFDI's con el rango utilizado");
			}
		}
		view.setIndeterminate(false);
		view.setMaximum(cfdis.size());
		view.setStatusText("Validando CFDI's 0/" + cfdis.size());
		int i = 0;
		try {
			while (i < cfdis.size()) {
				final CfdiStatusDto dto = (CfdiStatusDto) cfdis.get(i);
				view.setStatusText("Validando CFDI " + (i + 1) + "/" + cfdis.size());
				view.setProgress(i + 1);
				try {
					parametros.put("rfcEmisor", dto.getRfc());
					parametros.put("total", dto.getTotal());
					parametros.put("uuid", dto.getUuid());
					// Any reply other than Vigente, Cancelado or En Proceso is stored as Invalido;
					// Cancelado and En Proceso are dated with the current time, the others with
					// null.
					switch (validador.validar(parametros)) {
					case "Vigente": {
						if (!"Vigente".equals(dto.getStatus())) {
							panel.getSatService().actualizarStatusEgreso(dto.getId(), "Vigente", (Date) null);
						}
						break;
					}
					case "Cancelado": {
						if (!"Cancelado".equals(dto.getStatus())) {
							final Date date = new Date();
							panel.getSatService().actualizarStatusEgreso(dto.getId(), "Cancelado", date);
						}
						break;
					}
					case "En Proceso": {
						if (!"En Proceso".equals(dto.getStatus())) {
							final Date date = new Date();
							panel.getSatService().actualizarStatusEgreso(dto.getId(), "En Proceso", date);
						}
						break;
					}
					default: {
						if (!"Invalido".equals(dto.getStatus())) {
							panel.getSatService().actualizarStatusEgreso(dto.getId(), "Invalido", (Date) null);
						}
						break;
					}
					}
				} catch (CancelledException ce) {
					// A CancelledException ends the task quietly; finally still closes the dialog
					// and resets the panel.
					return;
				} catch (Exception ex2) {
					// Any other error stops validation of the remaining records, wrapped as
					// unchecked because run cannot throw checked exceptions.
					throw new RuntimeException(ex2);
				}
				++i;
			}
		} finally {
			view.close();
			SwingInvoker.invokeLater(new ResetValidationTask(this));
		}
	}
}
