/*
 * Holds one employee of the attendance roster, the weekdays parsed from its comma-separated
 * rest-day text, and the day cells the panel adds when it builds the grid.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class EmployeeRow {
  EmpleadoNominaDto employee;
  List<DayOfWeek> restDays;
  List<AttendanceCell> cells;
  final RolAsistenciaPanel owner;

  public EmployeeRow(RolAsistenciaPanel owner, EmpleadoNominaDto employee) {
    this.owner = owner;
    this.employee = employee;
    restDays = new ArrayList();
    // StringUtils.split drops empty tokens, so stray commas add no entries; each name is trimmed
    // before conversion.
    for (String dayName : StringUtils.split(employee.getDiaDescanso(), ",")) {
      restDays.add(CfdiReportUtils.dayNameToDayOfWeek(StringUtils.trim(dayName)));
    }
    cells = new ArrayList();
  }
}
