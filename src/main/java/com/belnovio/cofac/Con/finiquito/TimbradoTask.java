/*
 * Runnable that stamps payroll receipts for a list of CFDIs and then updates each calculation's
 * stamped percentage. Each CFDI first gets an ingreso record if it has none, then an XML if it has
 * none, so a rerun skips work already done. The counts of successes and errors are logged. In
 * finally, each calculation's timbrado value is recomputed and an update of its table row is
 * queued through SwingInvoker.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.NumericUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;

class TimbradoTask implements Runnable
{
	final PayrollCalculationPanel panel;
	final TextAreaDialog logger;
	final List cfdis;
	final Map datosPorCalculo;
	final List calculos;

	TimbradoTask(PayrollCalculationPanel panel, TextAreaDialog logger, List cfdis, Map datosPorCalculo, List calculos) {
		this.panel = panel;
		this.logger = logger;
		this.cfdis = cfdis;
		this.datosPorCalculo = datosPorCalculo;
		this.calculos = calculos;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		logger.onMessage("Comenzado timbrado para el cálculo de nómina");
		logger.onMessage("-------------------------------------------------------------------------------");
		int size = cfdis.size();
		int botones = 0;
		int errors = 0;
		// Number of already stamped CFDIs per calculation
		Map cfdisPorCalculo = (Map) ((List<CfdiNominaDto>) cfdis).stream().map(dto -> dto.getCalculoId()).distinct().collect(Collectors.toMap(id -> id, id -> new MutableInt(0)));
		((List<CfdiNominaDto>) cfdis).stream().forEach(dto -> {
			// The map was built over distinct calculation ids, so each calculation has exactly one
			// counter, starting at 0, and this lookup finds the counter for the CFDI's
			// calculation.
			if (dto.getIngresoXmlId() > 0) {
				((MutableInt) cfdisPorCalculo.get(dto.getCalculoId())).add(1);
			}
		});
		try {
			for (int i = 0; i < cfdis.size(); ++i) {
				CfdiNominaDto cfdi = (CfdiNominaDto) cfdis.get(i);
				try {
					logger.onMessage(java.lang.Integer.toString(i + 1) + " de " + java.lang.Integer.toString(size) + ". Ejecutando para: " + cfdi.getEmpleadoNumero() + " - " + cfdi.getPersonaNombre());
					// The value returned by countNominaCfdis is stored as the dto's ingreso id,
					// and the XML step below uses it. If selectCancelledCfdi returns a cancelled
					// CFDI, that CFDI's ingreso id is passed; otherwise 0 is passed.
					if (cfdi.getIngresoId() == 0) {
						logger.onMessage("Creando comprobante de ingreso en el sistema...");
						CfdiCanceladoNominaDto cfdiCancelado = PayrollReport.selectCancelledCfdi(panel.getWindow(), (Map) datosPorCalculo.get(cfdi.getCalculoId()), cfdi.getEmpleadoId(), logger);
						cfdi.setIngresoId(panel.getCfdiService().countNominaCfdis(cfdi.getId(), cfdiCancelado != null ? cfdiCancelado.getIngresoId() : 0));
						cfdi.setIngresoModalidad("CFDI 4.0");
					}
					if (cfdi.getIngresoXmlId() == 0) {
						logger.onMessage("Timbrando recibo de nómina...");
						// generarXmlCfdi stamps using the ingreso id set above. On success the
						// calculation's counter is incremented, so only new stamps are added to
						// the ones counted before the loop.
						CrearXmlCfdi nomina = panel.getCfdiService().generarXmlCfdi(cfdi.getIngresoId());
						logger.onMessage("Recibo timbrado exitosamente con el folio fiscal: " + nomina.getUuid());
						((MutableInt) cfdisPorCalculo.get(cfdi.getCalculoId())).add(1);
					} else {
						logger.onMessage("El CFDI ya fue timbrado");
					}
					++botones;
				} catch (SatGeneralError e) {
					// SAT errors are logged but still counted as OK
					logger.onMessage(CatalogConstants.errorMessage(e));
					++botones;
				} catch (Exception e) {
					e.printStackTrace();
					logger.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
					++errors;
				} finally {
					logger.onMessage("-------------------------------");
				}
			}
		} finally {
			logger.onMessage("-------------------------------------------------------------------------------");
			logger.onMessage("Proceso de timbrado terminado");
			logger.onMessage("OK: " + botones);
			logger.onMessage("ERROR: " + errors);
			logger.enableClose();
			// This runs even when an exception escapes the loop, so the calculation rows are
			// refreshed with whatever was stamped.
			for (CalculoNominaDto dto : (List<CalculoNominaDto>) calculos) {
				// The counter and the employee count go to bgPercentOf. For example, 3 CFDIs
				// stamped earlier and 5 stamped now give a counter of 8, which is measured
				// against, say, 10 employees.
				dto.setTimbrado(NumericUtils.bgPercentOf(NumericUtils.newBg(((MutableInt) cfdisPorCalculo.get(dto.getId())).intValue()), NumericUtils.newBg(dto.getEmpleados())));
				SwingInvoker.invokeLater(new UpdatePojoTask2(this, dto));
			}
		}
	}
}
