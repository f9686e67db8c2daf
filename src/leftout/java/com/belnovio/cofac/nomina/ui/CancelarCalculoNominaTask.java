/*
 * Cancels each payroll CFDI of a calculation in turn, logging each step to a text dialog, and
 * cancels the calculation itself only when no CFDI failed. SAT sessions are opened lazily: at most
 * one for "CFDI 3.3" and one for every other modality. They are reused across the loop and
 * disconnected in a finally block. A SatGeneralError is logged but not counted, while any other
 * exception is counted. With zero counted errors, the calculation is cancelled and a Swing task
 * removes it from the panel.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.aux.error.SatGeneralError;

import java.util.List;

@SuppressWarnings("nls")
class CancelarCalculoNominaTask implements Runnable {
	CancelarCalculoNominaTask(final PayrollCalculationPanel ventana, final List cfdis, final TextDialog progreso, final int tipo,
			final String motivo, final CalculoNominaDto calculo) {
		super();
		this.ventana = ventana;
		this.cfdis = cfdis;
		this.progreso = progreso;
		this.tipo = tipo;
		this.motivo = motivo;
		this.calculo = calculo;
	}

	final PayrollCalculationPanel ventana;
	final List cfdis;
	final TextDialog progreso;
	final int tipo;
	final String motivo;
	final CalculoNominaDto calculo;

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (final InterruptedException ex) {
			ex.printStackTrace();
		}
		final int n = cfdis.size();
		progreso.appendText("Comenzando la cancelaci\u00f3n del c\u00e1lculo de n\u00f3mina");
		progreso.appendText("-------------------------------------------------------------------------------");
		int errores = 0;
		String sesion33 = null;
		String sesion40 = null;
		try {
			for (int i = 0; i < cfdis.size(); i++) {
				final CfdiNominaDto cfdi = (CfdiNominaDto) cfdis.get(i);
				try {
					progreso.appendText(Integer.toString(i + 1) + " de " + Integer.toString(n) + ". Ejecutando para: "
							+ cfdi.getEmpleadoNumero() + " - " + cfdi.getPersonaNombre());
					String sesion = null;
					// A session is requested only when the CFDI has an income XML id above zero
					// and tipo is 1; otherwise cancelarCfdi receives a null session.
					if (cfdi.getIngresoXmlId() > 0 && tipo == 1) {
						final String v33 = "CFDI 3.3";
						// Only the exact modality "CFDI 3.3" uses the 3.3 session; any other
						// value, null included, goes to the 4.0 branch.
						if (v33.equals(cfdi.getIngresoModalidad())) {
							// The first 3.3 CFDI connects and later ones reuse sesion33, so ten
							// mixed CFDIs open at most two sessions.
							if (sesion33 == null) {
								progreso.appendText("Conectando v3.3...");
								sesion33 = CfdiSatHelper.resolveSessionIdForCfdi(ventana.getNominaService(), progreso, v33);
							}
							sesion = sesion33;
						} else {
							if (sesion40 == null) {
								progreso.appendText("Conectando v4.0...");
								sesion40 = CfdiSatHelper.resolveSessionIdForCfdi(ventana.getNominaService(), progreso, "CFDI 4.0");
							}
							sesion = sesion40;
						}
					}
					progreso.appendText("Serie/Folio: "
							+ CurrencyUtils.formatSerieFolio(cfdi.getIngresoSerie(), cfdi.getIngresoFolio(), cfdi.getIngresoUuid()));
					ventana.getNominaService().cancelarCfdi(cfdi.getId(), sesion, motivo);
					progreso.appendText("Cancelaci\u00f3n realizada exitosamente");
				} catch (final SatGeneralError ex) {
					progreso.appendText(MonthNames.errorMessage(ex));
				} catch (final Exception ex) {
					ex.printStackTrace();
					progreso.appendText("ERROR: " + MonthNames.errorMessage(ex));
					errores++;
				} finally {
					progreso.appendText("-------------------------------");
				}
			}
		} finally {
			try {
				if (sesion33 != null) {
					progreso.appendText("Deconectando v3.3...");
					ventana.getNominaService().desconectar(sesion33);
				}
				if (sesion40 != null) {
					progreso.appendText("Deconectando v4.0...");
					ventana.getNominaService().desconectar(sesion40);
				}
				progreso.appendText("-------------------------------------------------------------------------------");
				// Even one counted failure, e.g. 1 of 20 CFDIs throwing a general exception,
				// leaves the calculation in place and skips the table removal.
				if (errores > 0) {
					progreso.appendText("Ocurrieron " + errores + " errores y no se pudo cancelar el c\u00e1lculo");
				} else {
					ventana.getNominaService().cancelarCalculo(calculo.getId());
					progreso.appendText("Proceso de cancelaci\u00f3n terminado");
					SwingInvoker.invokeLater(new DeletePayrollTask(this));
				}
			} finally {
				// The inner finally clears the dialog area even if a disconnect or cancelarCalculo
				// throws.
				progreso.clearArea();
			}
		}
	}
}
