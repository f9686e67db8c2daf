/*
 * Background job that runs a trial settlement calculation for the employee termination dialog,
 * writing the start time, end time and formatted result, or an error description, into a text
 * dialog.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;
import com.belnovio.common.util.FormatUtils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

class PrecalculoTask implements Runnable {

  final TextDialog output;
  final EmployeeTerminationDialog parent;

  PrecalculoTask(EmployeeTerminationDialog parent, TextDialog output) {
    this.parent = parent;
    this.output = output;
  }

  @Override
  public void run() {
    try {
      // Short pause before starting; an interruption only prints its stack trace and the run
      // continues.
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    output.appendText("Comenzando a las " + FormatUtils.FullDateTimeFormat.format(new Date()));
    try {
      CalculoFiniquitoDto calculation = parent.buildSettlementDto();
      // A blank or missing motive is replaced with "precalculo" before calculating.
      if (StringUtils.trimToNull(calculation.getMotivo()) == null) {
        calculation.setMotivo("precalculo");
      }
      ResultadoCalculoFiniquitoDto result = parent.payrollCalculator.calculateFiniquito(calculation, false);
      output.appendText("Terminado a las  " + FormatUtils.FullDateTimeFormat.format(new Date()));
      output.appendText("---------------------------------");
      output.appendText(AppHelpers.AnioConfig.formatResultado(result.getCalculoDto(), result.getRegistros(), result
          .getMetadatos()));
    } catch (Exception e) {
      // Any failure is printed and described in the output rather than propagated out of run.
      e.printStackTrace();
      output.appendText(AppHelpers.MonthNames.describeError(e));
    } finally {
      // clearArea runs after every outcome, both success and error.
      output.clearArea();
    }
  }
}
