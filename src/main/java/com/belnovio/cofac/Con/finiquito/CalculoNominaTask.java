/*
 * Runnable that runs a payroll calculation handed in by the caller and reports on it in a
 * PtuReportDialog. After a short pause it times the supplier call, writes the payroll report text,
 * and gives the dialog the result's calculation, CFDIs, records and metadata. For a saved
 * calculation it reloads the CFDIs from the payroll service. It then queues, through
 * SwingInvoker.invokeLater, either a refresh of the matching table row or the insertion of a new
 * row.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.payroll.PtuReportDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.LocalDateUtils;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

class CalculoNominaTask implements Runnable {
	final Supplier resultadoSupplier;
	final PtuReportDialog log;
	final PayrollCalculationPanel t;

	CalculoNominaTask(PayrollCalculationPanel t, PtuReportDialog log, Supplier supplier) {
		this.t = t;
		this.log = log;
		this.resultadoSupplier = supplier;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		log.appendText("Comenzando a las " + LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat ));
		try {
			// The supplier does the actual calculation. Any exception from it or from the later
			// steps is written to the dialog, and reload still runs in finally.
			ResultadoCalculoNominaDto resultado = (ResultadoCalculoNominaDto) this.resultadoSupplier.get();
			log.appendText("Terminado a las  " + LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat ));
			log.appendText("---------------------------------");
			log.appendText(PayrollReport.buildPayrollReportText(resultado.getRegistros(), resultado.getMetadatos(), false));
			log.setCalculo(resultado.getCalculoDto());
			log.setCfdis(resultado.getCfdis());
			log.setRegistros(resultado.getRegistros());
			log.setMetadatos(resultado.getMetadatos());
			log.setIdentificaciones(Collections.emptyList());
			// When the id is zero or less, the table is left alone and the dialog keeps the CFDI
			// list that came with the result.
			if (resultado.getCalculoDto().getId() > 0) {
				List cfdis = t.getNominaService().listCfdisNominaPorIndice(resultado.getCalculoDto().getId());
				log.setCfdis(cfdis);
				boolean found = false;
				int index = 0;
				// This is a linear scan of the table rows by id. With 0 rows, found stays false
				// and an insert is queued.
				for (; index < t.getTable().getRowCount(); ++index) {
					CalculoNominaDto pojo = t.getTable().getPojoModel().getPojo(index);
					if (pojo.getId() == resultado.getCalculoDto().getId()) {
						found = true;
						break;
					}
				}
				if (found) {
					SwingInvoker.invokeLater(new RefreshPojoTask(this, resultado));
				} else {
					SwingInvoker.invokeLater(new InsertarCalculoTask(this, resultado));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.appendText(CatalogConstants.errorMessage(e));
		} finally {
			log.reload();
		}
	}
}
