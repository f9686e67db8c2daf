/*
 * Run on the Swing thread after StampNominaTask stamps a receipt, it pushes the updated dto into
 * the vigentes table model through updatePojo.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;

class UpdateDtoTask implements Runnable {
  final StampNominaTask owner;
  final CfdiNominaDto dto;

  UpdateDtoTask(final StampNominaTask task,
      final CfdiNominaDto data) {
    owner = task;
    dto = data;
  }

  @Override
  public void run() {
    owner.panel.getVigentesTable().getPojoModel().updatePojo(dto);
  }
}
