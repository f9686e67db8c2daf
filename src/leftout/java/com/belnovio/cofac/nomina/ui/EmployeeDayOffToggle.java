/*
 * Employee-level checkbox in the attendance editor. A click checks or unchecks every day cell of
 * that employee. It also turns the employee's comma-separated rest-day text into day numbers.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.apache.commons.lang3.StringUtils;

final class EmployeeDayOffToggle implements ActionListener {
        
        EmpleadoNominaDto employee;
        JCheckBox checkBox;
        /**
         * Rest days as numbers from CurrencyUtils.getDayNumber, one per trimmed name.
         * StringUtils.split skips empty tokens, so "X,,Y" gives two entries.
         */
        List<Integer> dayOffs;
        
        final AttendanceEditorPanel screen;
        
        public EmployeeDayOffToggle(AttendanceEditorPanel screen, EmpleadoNominaDto employee) {
            this.screen = screen;
            this.employee = employee;
            this.checkBox = GuiUtils.createCheckBox("");
            this.checkBox.addActionListener(this);
            this.dayOffs = new ArrayList<>();
            for ( String dayOff : StringUtils.split(employee.getDiaDescanso(), ",") ) {
                int dayNumber = CurrencyUtils.getDayNumber(StringUtils.trim(dayOff));
                this.dayOffs.add(dayNumber);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The employee is found through the editor's checkbox map, and the new state is copied
            // to each of that employee's day cells. Calling setSelected in code fires no
            // ActionEvent, so the cells' own handlers do not run in return.
            Integer employeeId = this.screen.checkBoxEmployeeIds.get(this.checkBox);
            boolean selected = this.checkBox.isSelected();
            for ( AttendanceCellPanel cell : this.screen.dayCellsByEmployee.get(employeeId) ) {
                cell.selectedCheckBox.setSelected(selected);
            }
        }

    }
