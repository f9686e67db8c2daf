/*
 * Runs one payroll calculation off the Swing event thread and reports it through a
 * CalculoNominaDialog. After a half-second pause it logs the start time and calls the payroll
 * service. It then logs the finish time and a formatted summary, and gives the dialog the
 * calculation, CFDIs, records, metadata and an empty warnings list. For a calculation with a
 * positive id it loads related calculations and schedules either a row update or a row insert on
 * the panel's table through SwingInvoker. Errors are printed and logged to the dialog, and the
 * finally block calls terminar on every exit from the calculation step, early returns included.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.AppHelpers.AnioConfig;
import com.belnovio.cofac.AppHelpers.MonthNames;
import com.belnovio.cofac.AppHelpers.SwingInvoker;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.nomina.isr.ajuste.CalculoNominaDialog;
import com.belnovio.common.util.FormatUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

class CalculoNominaTask2 implements Runnable {

	
	final CalculoNominaDialog progreso;
	final int anio;
	final String periodicidad;
	final Date fecha;
	final List incidencias;
	final PayrollCalculationPanel panel;
	
	
	CalculoNominaTask2(PayrollCalculationPanel panel, CalculoNominaDialog progreso, int anio, String periodicidad, Date fecha, List incidencias) {
		this.panel = panel;
		this.progreso = progreso;
		this.anio = anio;
		this.periodicidad = periodicidad;
		this.fecha = fecha;
		this.incidencias = incidencias;
	}

	@Override
	public void run() {
		try {
			// An interruption during the pause is only printed; the task still goes on to
			// calculate.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		progreso.log((new StringBuilder("Comenzando a las ")).append(FormatUtils.FullDateTimeFormat.format(new Date())).toString());
		
		ResultadoCalculoNominaDto res;
		try {

			res = panel.getServicioNomina().calcularNomina(anio, periodicidad, fecha, incidencias,true);
			progreso.log((new StringBuilder("Terminado a las  ")).append(FormatUtils.FullDateTimeFormat.format(new Date())).toString());
			progreso.log("---------------------------------");
			progreso.log(AnioConfig.formatResultado(res.getRegistros(),res.getMetadatos(),false));
			
			progreso.setCalculo(res.getCalculoDto());
			progreso.setCfdis(res.getCfdis());
			progreso.setRegistros(res.getRegistros());
			progreso.setMetadatos(res.getMetadatos());
			progreso.setAvisos(Collections.emptyList());
			
			// With an id of zero or less, related calculations are not loaded and the table is
			// left alone.
			if (res.getCalculoDto().getId() > 0) {
				List otros = panel.getServicioConsultas().consultarPorCalculo(res.getCalculoDto().getId());
				progreso.setCalculosRelacionados(otros);
				
				boolean found = false;
				// A linear scan of the table rows by id decides between updating an existing row
				// and inserting a new one.
				for (int k = 0; k < panel.getTable().getRowCount();k++) {
					CalculoNominaDto dto = (CalculoNominaDto) panel.getTable().getPojoModel().getPojo(k);
					if (dto.getId() == res.getCalculoDto().getId()) {
						found = true;
						break;
					}
				}
				
				if (found) {
					SwingInvoker.invoke(new ResultadoCalculoUpdateTask(this,res));
					return;					
				}
				
				Runnable task = new InsertPojoTask(this,res);
				SwingInvoker.invoke(task);
				return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			progreso.log(MonthNames.toMessage(e));
			return;
		} finally {
			progreso.terminar();
		}
		
			
		
	}

	
	
	
}
