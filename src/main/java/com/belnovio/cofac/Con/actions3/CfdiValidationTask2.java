/*
 * Runs in the background to recheck the status of received CFDIs and store any state that has
 * changed. It builds a list of CfdiStatusDto either from the rows selected in the table or from
 * the year and period combos through the catalog DAO. For each entry it reads the stored XML, asks
 * CfdiStatusQuery for its current state, and calls the record service only when that state differs
 * from the stored one. The progress dialog follows the count. The finally block hides the dialog
 * and queues ResetAfterValidationTask, so the panel resets whether the run finishes or throws.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.sat.CfdiStatusQuery;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.NamedObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class CfdiValidationTask2 implements Runnable {
	final ProgressDialog progress;
	final boolean selectedOnly;
	final ComprobantesRecibidosPanel owner;

	CfdiValidationTask2(ComprobantesRecibidosPanel owner, ProgressDialog progress, boolean selectedOnly) {
		this.owner = owner;
		this.progress = progress;
		this.selectedOnly = selectedOnly;
	}

	@Override
	public void run() {
		try {
			// Pauses briefly before any work starts; an interruption is only printed, and the run
			// continues.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		CfdiStatusQuery query = owner.getBean(CfdiStatusQuery.class);
		progress.setSubtitle("Buscando CFDI's indicados...");
		List cfdis = null;
		try {
			// In selection mode, any selected row with modality "CFD" aborts the whole run before
			// any status query. For example, with three rows selected and the second one CFD,
			// nothing is validated, and the finally block still resets the panel.
			if (selectedOnly) {
				List egresos2 = owner.getTable().getSelectedPojos();
				cfdis = new ArrayList();
				for (Iterator ite = egresos2.iterator(); ite.hasNext();) {
					EgresoDto eg = (EgresoDto) ite.next();
					if ("CFD".equals(eg.getModalidad())) {
						throw new RuntimeException("Selecciono comprobantes de tipo CFD");
					}
					CfdiStatusDto status = new CfdiStatusDto(eg);
					cfdis.add(status);
				}
			} else {
				int year = ((NamedObject) owner.anioCombo.getSelectedItem()).getId();
				// An id of -1 on the year combo means no year is chosen.
				if (year == -1) {
					throw new RuntimeException("Se debe seleccionar el a\u00f1o para realizar la validaci\u00f3n");
				} else {
					// range[0] and range[1] are the start and end dates derived from the year and
					// period combos.
					Date[] range = FormUtils.selectedDates(owner.anioCombo, owner.periodoCombo);
					cfdis = owner.getCatalogoDao().findEstatusCfdiEgreso(range[0], range[1]);
					// An empty result aborts the run here rather than showing a progress bar with
					// a maximum of zero.
					if (cfdis.size() == 0) {
						throw new RuntimeException("No existen CFDI's con el rango utilizado");
					}
				}
			}
			// The bar becomes determinate with the count as its maximum, so setting idx + 1 fills
			// it on the last item. With 4 CFDIs the subtitle runs from 1/4 to 4/4.
			progress.setProgressIndeterminate(false);
			progress.setProgressMaximum(cfdis.size());
			progress.setSubtitle("Validando CFDI's 0/" + cfdis.size());
			CatalogoDao dao = owner.getCatalogoDao();
			int idx = 0;
			for (; idx < cfdis.size(); ++idx) {
				CfdiStatusDto status = (CfdiStatusDto) (cfdis).get(idx);
				progress.setSubtitle("Validando CFDI " + (idx + 1) + "/" + cfdis.size());
				progress.setProgressValue(idx + 1);
				try {
					// query the SAT status of the stored XML and store it when it changed
					switch (query.queryStatus(CfdiXml.readCfdi(dao.getArchivo(status.getXmlId()).getContenido()))
							.getEstado()) {
						// "Vigente" is stored with a null date, while "Cancelado" and "En Proceso"
						// are stamped with the current time; each write happens only when the
						// stored status differs.
						case "Vigente": {
							if (!"Vigente".equals(status.getStatus())) {
								owner.getRecordService().updateEgresoFecha(status.getId(),"Vigente", null);
							}
							break;
						}
						case "Cancelado": {
							if (!"Cancelado".equals(status.getStatus())) {
								Date now = new Date();
								owner.getRecordService().updateEgresoFecha(status.getId(),"Cancelado", now);
							}
							break;
						}
						case "En Proceso": {
							if (!"En Proceso".equals(status.getStatus())) {
								Date now = new Date();
								owner.getRecordService().updateEgresoFecha(status.getId(),"En Proceso", now);
							}
							break;
						}
						// Any other state the query returns is stored as "Invalido" with a null
						// date.
						default: {
							if (!"Invalido".equals(status.getStatus())) {
								owner.getRecordService().updateEgresoFecha(status.getId(),"Invalido", null);
							}
							break;
						}
					}
				} catch (CofacException ex2) {
					// A CofacException ends the run and leaves the remaining CFDIs unchecked. Any
					// other exception is rethrown unchecked. In both cases the finally block still
					// hides the progress dialog and resets the panel.
					return;
				} catch (Exception ex3) {
					throw new RuntimeException(ex3);
				}
			}
		} finally {
			progress.hideProgress();
			// The reset is queued through SwingInvoker rather than run on this worker thread.
			SwingInvoker.invokeLater(new ResetAfterValidationTask(this));
		}
	}
}
