/*
 * Background job that runs a payroll calculation through the panel's nomina service and reports
 * progress into a CalculoNominaDialog. It logs start and end times and a summary, then gives the
 * result's calculation, CFDIs, records and metadata to the dialog. When the calculation has a
 * positive id, it posts a Swing task that either updates the matching table row or inserts a new
 * one. Any exception is written to the dialog, and finish() is always called on it.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.app.ErrorMessages;
import com.belnovio.cofac.app.NominaResumen;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.core.periodos.PeriodoItem;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.nomina.isr.ajuste.CalculoNominaDialog;
import com.belnovio.common.util.FormatUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

class CalculoNominaTask implements Runnable {

  final CalculoNominaDialog log;
  final int periodoId;
  final PeriodoItem entidad;
  final String periodoTipo;
  final Date fechaInicial;
  final boolean incluirX;
  final boolean conTimbrar;
  final List conceptos;
  final PayrollCalculationPanel owner;

  CalculoNominaTask(PayrollCalculationPanel panel, CalculoNominaDialog dialog, int periodoId,
                    PeriodoItem entidad, String tipoPeriodo,
                    Date fechaInicial, boolean incluirX, boolean conTimbrar, List conceptos) {
    this.owner = panel;
    this.log = dialog;
    this.periodoId = periodoId;
    this.entidad = entidad;
    this.periodoTipo = tipoPeriodo;
    this.fechaInicial = fechaInicial;
    this.incluirX = incluirX;
    this.conTimbrar = conTimbrar;
    this.conceptos = conceptos;
  }

  @Override
  public void run() {
    try {
      // Waits half a second before starting; an interrupt is only printed and the calculation
      // still goes ahead.
      Thread.sleep(500);
    } catch (InterruptedException ee) {
      ee.printStackTrace();
    }
    log.appendText("Comenzando a las " + FormatUtils.FullDateTimeFormat.format(new Date()));
    try {
      ResultadoCalculoNominaDto resultado = owner.getNominaService().calcularNomina(periodoId,
          entidad.getEntidad().getId(), periodoTipo, fechaInicial, incluirX, conTimbrar, conceptos, true);
      log.appendText("Terminado a las  "
          + FormatUtils.FullDateTimeFormat.format(new Date()));
      log.appendText("---------------------------------");
      log.appendText(NominaResumen.format(resultado.getRegistros(), resultado.getMetadatos(), false));
      log.setCalculo(resultado.getCalculoDto());
      log.setCfdis(resultado.getCfdis());
      log.setRegistros(resultado.getRegistros());
      log.setMetadatos(resultado.getMetadatos());
      log.setDetalles(Collections.emptyList());
      // Only a calculation with a positive id is looked up again and matched against the table;
      // otherwise the dialog keeps the CFDIs taken from the result.
      if (resultado.getCalculoDto().getId() > 0) {
        // Replaces the CFDI list just set from the result with the one the consultation service
        // returns for this calculation id.
        List difs = owner.getConsultaService().findCfdisByCalculo(resultado.getCalculoDto().getId());
        log.setCfdis(difs);
        // Busca si el cálculo ya está en la tabla
        boolean existe = false;
        // Linear scan by id: with rows holding ids 4, 9 and 12 and a result id of 9, the loop
        // stops at the second row and existe becomes true.
        for (int i = 0; i < owner.getTable().getRowCount(); i++) {
          if (((CalculoNominaDto) owner.getTable().getPojoModel()
              .getPojo(i)).getId() == resultado.getCalculoDto()
              .getId()) {
            existe = true;
            break;
          }
        }
        // Table changes are posted through SwingInvoker rather than made here: PojoUpdateTask for
        // a row already present, RefreshCalculoTask to insert a new one.
        if (existe) {
          SwingInvoker.invoke(new PojoUpdateTask(this, resultado));
        } else {
          SwingInvoker.invoke(new RefreshCalculoTask(this, resultado));
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      log.appendText(ErrorMessages.describe(ex));
    } finally {
      log.finish();
    }
  }
}
