/*
 * Holds one employee of the attendance roll screen, that employee's rest weekdays parsed from its
 * comma-separated rest-day text, and the day editors the grid adds for it.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class EmployeeRow {
        
        EmpleadoNominaDto employee;
        /**
         * These numbers are compared in AttendanceRollScreen with Calendar.DAY_OF_WEEK.
         * getDayNumber must therefore return values in that numbering for the defaults to mark
         * rest days.
         */
        List<Integer> dayOffs;
        
        List<WorkRestComboBoxEditor> cells;
        
        final AttendanceRollScreen screen;
        
        public EmployeeRow(AttendanceRollScreen screen, EmpleadoNominaDto employee) {
            this.screen = screen;
            this.employee = employee;
            this.dayOffs = new ArrayList<>();
            for ( String dayOff : StringUtils.split(employee.getDiaDescanso(), ",") ) {
                int dayNumber = CurrencyUtils.getDayNumber(StringUtils.trim(dayOff));
                this.dayOffs.add(dayNumber);
            }
            this.cells = new ArrayList<>();
        }        
    }
