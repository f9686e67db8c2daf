/*
 * Runs the severance recalculation for the owning dialog and streams its progress into a log
 * dialog. It writes a start time, builds the calculation dto from the owner, recalculates through
 * nominaService, then writes the end time, a separator and the report built from the result. Any
 * failure is written to the log as an error message, and the finally block always enables closing
 * the log.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.util.LocalDateUtils;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class FiniquitoCalculationTask implements Runnable{
	final IndemnizacionDialog owner;
	final TextAreaDialog log;
	
	@Override
	public void run() {
		try {
			// A short pause before the work starts; if the sleep is interrupted, the trace is
			// printed and the calculation still runs.
			Thread.sleep(500L);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}
		
		log.onMessage("Comenzando a las "+LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat));
		try {
			CalculoFiniquitoDto dto = owner.buildCalculoDto();
			// The recalculation runs on whatever thread runs this task, so the log fills as it
			// proceeds.
			ResultadoCalculoFiniquitoDto result = owner.nominaService.recalculateFiniquito(dto, false);
			log.onMessage("Terminado a las  "+LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat));
			log.onMessage("---------------------------------");
			log.onMessage(PayrollReport.buildSeveranceReportText(result.getCalculoDto(),result.getRegistros(),result.getMetadatos()));
		}catch(Exception e) {
			e.printStackTrace();
			log.onMessage(CatalogConstants.errorMessage(e));
		}finally {
			// Runs on success and on failure, so the log can always be closed.
			log.enableClose();
		}
	}
}
