/*
 * Exports each company's issued income and expense documents to a configured, writable directory
 * as a scheduled cron4j task. Global settings give the start offset, the directory, a file-name
 * prefix and a required name format, and each company may replace the prefix and format with its
 * own values. For every company the task opens an isolated tenant call and queries both document
 * kinds that are dated in the computed window and have an XML reference. It then hands each
 * document, in date order, to CurrencyUtils.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class InvoiceExportTask extends Task {

	@Autowired
	private AppContext tenantContext; 
	@Autowired
	private ConfigService settings;
	@Autowired
	private DataService repository;
	
	public boolean canBeStopped() {
		return true;
	}

	public void execute(TaskExecutionContext context) {
		int daysBack = settings.getInt("__1115__");
		String baseDir = settings.getString("__1111__");
		File dir = new File(baseDir);
		// The directory is checked once before any company is processed, so a missing or read-only
		// directory aborts the whole run instead of failing on each document.
		if(!dir.exists() || !dir.canWrite()) {
			throw new RuntimeException("El directorio no existe o no tiene permisos de escritura");
		}
		// A missing prefix becomes an empty string. A blank or missing format becomes null and
		// ends the run before any export.
		String prefijoGlobal = StringUtils.trimToEmpty(settings.getString("__1112__"));
		String formatoGlobal = StringUtils.trimToNull(settings.getString("__1113__"));
		if(formatoGlobal == null) {
			throw new RuntimeException("El formato para el nombre no ha sido definido");
		}
		Date today = new Date();
		
		Calendar cal = DateUtils.getCalendar();
		// With daysBack zero or negative the range starts at the trimmed value of today. Otherwise
		// it starts daysBack days before that midnight: daysBack 3 at 10:00 starts three days ago
		// at 00:00.
		Date fromDate = DateUtils.trimDate(today);
		cal.setTime(fromDate);
		
		if(daysBack > 0) {
			cal.add(Calendar.DAY_OF_YEAR, -daysBack);
			fromDate = cal.getTime();
		}
		String prefijo;
		String formato;
		List<EmpresaDto> empresas = settings.getEmpresas();
		List<IngresoDto> ingresos;
		List<EgresoDto> egresos;
		
		for(EmpresaDto emp : empresas) {
			try {
				// Every repository call below runs in this company's context. The finally block
				// ends that context even when an export fails or a company override is invalid.
				tenantContext.startIsolatedCall(emp.getId());
				prefijo = prefijoGlobal;
				formato = formatoGlobal;
				// The prefix and format are replaced together. An enabled override with a blank
				// format throws and skips only this company.
				if(repository.isEnabled("__065__")) {
					prefijo = StringUtils.trimToEmpty(repository.getValue("__066__"));
					formato = StringUtils.trimToNull(repository.getValue("__067__"));
					if(formato == null) {
						throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
					}
				}
				// The range ends at the moment captured before the loop, so all companies share
				// the same window.
				ingresos = repository.findIngresos(FilterFactory.toList(FilterFactory.between("e.fechaExpedicion", fromDate, today)
						, FilterFactory.notNull("e.xml_id")), Order.toList(Order.asc("e.fechaExpedicion")), -1, -1);
				egresos = repository.findEgresos(FilterFactory.toList(FilterFactory.between("e.fechaExpedicion", fromDate, today)
						, FilterFactory.notNull("e.xml_id")), Order.toList(Order.asc("e.fechaExpedicion")), -1, -1);

				for(int i=0;i<ingresos.size();i++) {
					CurrencyUtils.exportIngreso(emp, ingresos.get(i), this.tenantContext, repository, dir, prefijo, formato, false);
				}
				for(int i=0;i<egresos.size();i++) {
					CurrencyUtils.exportEgreso(emp, egresos.get(i), this.tenantContext, repository, dir, prefijo, formato, false);
				}
			}catch(Exception errr) {
				errr.printStackTrace();
			}finally {
				tenantContext.endIsolatedCall();
			}
		}
	}
}
