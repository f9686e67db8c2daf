/*
 * Runs a payroll calculation on a worker thread and reports it in a progress dialog. After a short
 * pause it asks the payroll service to calculate, loads that year's accumulated totals, and hands
 * the summary text, CFDIs, records, metadata and totals to the dialog. When the result carries a
 * stored calculation id, the CFDIs are reloaded for that id and the panel table is scanned for it.
 * A Swing task then updates the matching row or adds a new one. Any exception is written to the
 * dialog, and finish() runs in every case.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.nomina.isr.ajuste.CalculoNominaDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@SuppressWarnings("nls")
class CalcularNominaTask implements Runnable {
	CalcularNominaTask(final PayrollCalculationPanel ventana, final CalculoNominaDialog progreso, final int anio,
			final Date fecha, final BigDecimal montoGravado, final BigDecimal montoExento, final Boolean recalcular) {
		super();
		this.ventana = ventana;
		this.progreso = progreso;
		this.anio = anio;
		this.fecha = fecha;
		this.montoGravado = montoGravado;
		this.montoExento = montoExento;
		this.recalcular = recalcular;
	}

	final PayrollCalculationPanel ventana;
	final CalculoNominaDialog progreso;
	final int anio;
	final Date fecha;
	final BigDecimal montoGravado;
	final BigDecimal montoExento;
	final Boolean recalcular;

	@Override
	public void run() {
		try {
			// The half-second pause gives the progress dialog time to show before text is
			// appended; an interruption is only printed and the run goes on.
			Thread.sleep(500);
		} catch (final InterruptedException ex) {
			ex.printStackTrace();
		}
		progreso.appendText("Comenzando a las " + FormatUtils.FullDateTimeFormat.format(new Date()));
		try {
			final ResultadoCalculoNominaDto dto = ventana.getNominaService().calcularNomina(anio, fecha, montoGravado, montoExento,
					recalcular, true);
			// Totals are filtered by the calculation year and sorted by employee number; the two
			// -1 arguments are passed through unchanged.
			final List list = ventana.getConsultaService().consultarAcumulados(
					FilterFactory.toList(new Filter[]{FilterFactory.eq("e.anio", Integer.valueOf(anio))}),
					Order.toList(new Order[]{Order.asc("empl.numero")}), -1, -1);
			progreso.appendText("Terminado a las  " + FormatUtils.FullDateTimeFormat.format(new Date()));
			progreso.appendText("---------------------------------");
			progreso.appendText(AnioConfig.formatResumen(dto.getRegistros(), dto.getMetadatos(), false));
			progreso.setCalculo(dto.getCalculoDto());
			progreso.setCfdis(dto.getCfdis());
			progreso.setRegistros(dto.getRegistros());
			progreso.setMetadatos(dto.getMetadatos());
			progreso.setAcumulados(list);
			// An id of zero or below skips the CFDI reload and leaves the table untouched.
			if (dto.getCalculoDto().getId() > 0) {
				// This replaces the CFDI list set a few lines above with the one stored for the
				// saved calculation.
				final List cfdis = ventana.getConsultaService().getCfdisCalculo(dto.getCalculoDto().getId());
				progreso.setCfdis(cfdis);
				boolean existe = false;
				// Linear scan by id: if row 3 holds id 42 and the result id is 42, the row is
				// updated instead of a second row with the same calculation being appended.
				for (int i = 0; i < ventana.getTable().getRowCount(); i++) {
					final CalculoNominaDto nomina = (CalculoNominaDto) ventana.getTable().getPojoModel().getPojo(i);
					if (nomina.getId() == dto.getCalculoDto().getId()) {
						existe = true;
						break;
					}
				}
				if (existe) {
					SwingInvoker.invokeLater(new ActualizarCalculoTask(this, dto));
				} else {
					SwingInvoker.invokeLater(new AgregarCalculoTask(this, dto));
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			progreso.appendText(MonthNames.errorMessage(ex));
		} finally {
			// Kept in finally so the dialog is closed out on success and on error alike.
			progreso.finish();
		}
	}
}
