/*
 * Background job that checks CFDI status with the status query service and writes any change back
 * through the panel's record service. It validates either the table's selected records or every
 * record in the year and period chosen in the panel's combos, and reports progress to the dialog
 * for each record. Rejected input is raised as a RuntimeException. The finally block hides the
 * dialog and queues a ResetTask on the Swing thread whether the run ends normally or not.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cfdi.sat.CfdiStatusQuery;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.NamedObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class CfdiValidationTask implements Runnable {

	final ProgressDialog progressDialog;
	final boolean selectedOnly;
	final IngresosEmitidosPanel panel;

	CfdiValidationTask(IngresosEmitidosPanel panel, ProgressDialog progressDialog, boolean selectedOnly) {
		this.panel = panel;
		this.progressDialog = progressDialog;
		this.selectedOnly = selectedOnly;
	}

	@Override
	public void run() {
		try {
			// Short pause before the work starts; an interruption is only printed and does not
			// stop the run.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		final CfdiStatusQuery statusQuery = panel.getBean(CfdiStatusQuery.class);
		progressDialog.setSubtitle("Buscando CFDI's indicados...");
		List<CfdiStatusDto> todo;
		try {
			if (selectedOnly) {
				final List<IngresoDto> selected = panel.getTable().getSelectedPojos();
				boolean sinTimbrar = false;
				todo = new ArrayList<>();
				for (IngresoDto ingreso : selected) {
					// An xmlId of 0 marks an unstamped record. A Cancelado or Invalido one is
					// reset to Pendiente in storage, in the DTO and in the table, and after the
					// loop the whole run is rejected.
					if (ingreso.getXmlId() == 0) {					
						sinTimbrar = true;
						if("Cancelado".equals(ingreso.getStatus()) || "Invalido".equals(ingreso.getStatus())) {
							panel.getRecordService().setIngresoFecha(ingreso.getId(), "Pendiente", null);
							ingreso.setStatus("Pendiente");
							panel.getTable().getPojoModel().updatePojo(ingreso);
						}
					} else if("CFD".equals(ingreso.getModalidad())) {
						throw new RuntimeException("Selecciono comprobantes de tipo CFD");
					} else {
						todo.add(new CfdiStatusDto(ingreso));
					}
				}
				if(sinTimbrar) {
					throw new RuntimeException("Existen CFDI's sin timbrar no se pueden validar");
				}
				if(todo.size()==0) {
					throw new RuntimeException("No seleccionó ningún CFDIv3");
				}
			} else {
				// A year id of -1 is rejected, because the date range is built from the year and
				// period combos.
				if (((NamedObject) panel.anioCombo.getSelectedItem()).getId() == -1)
					throw new RuntimeException("Se debe seleccionar el año para realizar la validación");
				final Date[] range = FormUtils.selectedDates(panel.anioCombo, panel.periodoCombo);
				todo = panel.getCatalogoDao().findEstatusCfdi(range[0], range[1]);
				if (todo.size() == 0) {
					throw new RuntimeException("No existen CFDI's con el rango utilizado");
				}
			}
			// Progress switches to determinate with one step per record. setProgress(i + 1) lets
			// the bar reach its maximum on the last record, for example 3 of 3.
			progressDialog.setProgressIndeterminate(false);
			progressDialog.setProgressMaximum(todo.size());
			progressDialog.setSubtitle("Validando CFDI's 0/" + todo.size());
			final CatalogoDao dao = panel.getCatalogoDao();
			for (int i = 0; i < todo.size(); i++) {
				CfdiStatusDto dto = todo.get(i);
				progressDialog.setSubtitle("Validando CFDI " + (i + 1) + "/" + todo.size());
				progressDialog.setProgress(i + 1);
				try {
					// Loads the stored XML archive for the record, parses it as a CFDI and asks
					// the status service for its current state.
					String estatus = statusQuery.queryStatus(CfdiXml.readCfdi(dao.getArchivo(dto.getXmlId()).getContenido())).getEstado();
					// Storage is written only when the returned state differs from the DTO's
					// status. Any state other than Cancelado, Vigente or En Proceso is stored as
					// Invalido.
					switch (estatus) {
					case "Cancelado":
						if (!"Cancelado".equals(dto.getStatus())) {
							// Only a cancellation records a date; the other states store a null
							// date.
							final Date statusDate = new Date();
							panel.getRecordService().setIngresoFecha(dto.getId(), "Cancelado", statusDate);
							// Only the Cancelado branch also updates the DTO's status in memory.
							dto.setStatus(estatus);
						}
						
						break;
					case "Vigente":
						if (!"Vigente".equals(dto.getStatus())) {
							panel.getRecordService().setIngresoFecha(dto.getId(), "Vigente", null);
						}
						break;
					case "En Proceso":
						if (!"En Proceso".equals(dto.getStatus())) {
							panel.getRecordService().setIngresoFecha(dto.getId(), "En Proceso", null);
						}
						break;
					default:
						if (!"Invalido".equals(dto.getStatus())) {
							panel.getRecordService().setIngresoFecha(dto.getId(), "Invalido", null);
						}						
						break;
					}
				} catch (CofacException ex) {
					// A CofacException stops the loop and leaves the remaining records unchecked,
					// but it is not rethrown.
					break;
				} catch (Exception e) {
					// Any other failure aborts the whole run, wrapped in a RuntimeException.
					throw new RuntimeException(e);
				}
			}
		}
		finally {
			// Runs on every exit path, including the validation exceptions thrown above.
			progressDialog.hideProgress();
			SwingInvoker.invokeLater(new ResetTask(this));
		}

	}

}
