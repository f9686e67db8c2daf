/*
 * Supplies an employee's display text for FixedIncidenceDialog: text casts its input to
 * EmpleadoNominaDto and returns getNombre, so any other input type throws ClassCastException.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

class EmpleadoNombreConverter implements TextProvider {final FixedIncidenceDialog dialog; EmpleadoNombreConverter(FixedIncidenceDialog dialog){this.dialog = dialog;}public String nombre(EmpleadoNominaDto empleado){return empleado.getNombre();}
  @Override
  public String text(Object input) {
    return nombre((EmpleadoNominaDto) input);
  }}
