/*
 * Labels an employee as the person name followed by the periodicity in square brackets, as in
 * "name [periodicity]"; text casts its input to EmpleadoNominaDto, so other types throw
 * ClassCastException.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

class NombrePeriodoConverter implements TextProvider {final LoanFormDialog dialog; NombrePeriodoConverter(LoanFormDialog dialog){this.dialog = dialog;}public String etiqueta(EmpleadoNominaDto empleado){return empleado.getPersonaNombre() + " [" + empleado.getPeriodicidad() + "]";}
  @Override
  public String text(Object input) {
    return etiqueta((EmpleadoNominaDto) input);
  }}
