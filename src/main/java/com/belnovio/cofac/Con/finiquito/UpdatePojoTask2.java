/*
 * Runnable that passes a payroll calculation DTO to updatePojo on the table model of the panel
 * held by its parent TimbradoTask.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;

class UpdatePojoTask2 implements Runnable {
  final CalculoNominaDto dto;
  final TimbradoTask parent;

  UpdatePojoTask2(TimbradoTask parent, CalculoNominaDto dto) {
    this.parent = parent;
    this.dto = dto;
  }

  @Override
  public void run() {
    parent.panel.getTable().getPojoModel().updatePojo(dto);
  }
}
