/*
 * Runnable that runs a settlement pre-calculation for the savings fund panel and writes progress
 * to a text area dialog. It writes the start time, then the finish time, a separator and the
 * severance report text, or an error description if something fails. The panel supplies the DTO
 * and the record service, and the employee amount, company amount and recalcular flag go to the
 * service unchanged.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.util.LocalDateUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

class PrecalcTask implements Runnable {
	
	final SavingsFundPanel owner;
	final TextAreaDialog dialog;
	final BigDecimal montoEmpleado;
	final BigDecimal montoEmpresa;
	final boolean recalcular;
	
	PrecalcTask(SavingsFundPanel owner, TextAreaDialog dialog, BigDecimal montoEmpleado, BigDecimal montoEmpresa, boolean recalcular) {
		this.owner = owner;
		this.dialog = dialog;
		this.montoEmpleado = montoEmpleado;
		this.montoEmpresa = montoEmpresa;
		this.recalcular = recalcular;
	}

	@Override
	public void run() {
        try {
        	// pausa breve antes de iniciar el calculo
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        dialog.onMessage("Comenzando a las " + LocalDateUtils.FullDateTimeFormat.format(LocalDateTime.now()));
        try {
        	CalculoFiniquitoDto dto = owner.buildFiniquitoDto();
        	// A null, empty or whitespace-only reason is replaced with "precalculo" before the
        	// service call.
        	if(StringUtils.trimToNull(dto.getMotivo()) == null) {
        		dto.setMotivo("precalculo");
        	}
			ResultadoCalculoFiniquitoDto ac = owner.recordService.calculateFiniquitoMontos(
					dto,
					montoEmpleado, montoEmpresa,
					recalcular, false);
			dialog.onMessage("Terminado a las  " + LocalDateUtils.FullDateTimeFormat.format(LocalDateTime.now()));
			dialog.onMessage("---------------------------------");
			dialog.onMessage(PayrollReport.buildSeveranceReportText(ac.getCalculoDto(), ac.getRegistros(), ac.getMetadatos()));
		} catch (Exception ex) {
			ex.printStackTrace();
			dialog.onMessage(CatalogConstants.describe(ex));
		} finally {
			// Called on success and on failure alike, so the dialog's close is re-enabled whatever
			// the outcome.
			dialog.enableClose();
		}
	}
}
