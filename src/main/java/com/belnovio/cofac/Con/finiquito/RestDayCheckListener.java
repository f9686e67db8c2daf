/*
 * Holds one employee's rest-day checkbox and listens to it: ticking or unticking copies that state
 * to every day-cell checkbox that the owner maps to the employee. The constructor parses the
 * employee's comma-separated rest-day names into DayOfWeek values.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.apache.commons.lang3.StringUtils;

import com.belnovio.cofac.util2.CfdiReportUtils;

final class RestDayCheckListener implements ActionListener {
	EmpleadoNominaDto employee;
	JCheckBox restDayBox;
	List<DayOfWeek> restDays;

	final AttendancePage owner;

	public RestDayCheckListener(AttendancePage owner, EmpleadoNominaDto employee) {
		this.owner = owner;
		this.employee = employee;
		this.restDayBox = GuiUtils.createCheckBox("");
		this.restDayBox.addActionListener(this);
		this.restDays = new ArrayList<DayOfWeek>();
		// StringUtils.split drops empty tokens between adjacent commas, and trim strips the spaces
		// after each comma before the name is converted.
		for (String d : StringUtils.split(employee.getDiaDescanso(), ",")) {
			this.restDays.add(CfdiReportUtils.dayNameToDayOfWeek(StringUtils.trim(d)));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Integer employeeId = owner.checkBoxEmployeeIds.get(this.restDayBox);
		boolean restDay = restDayBox.isSelected();
		for (AttendanceTypePanel attendancePanel : owner.dayCellsByEmployee.get(employeeId)) {
			// setSelected fires no ActionEvent, so the cells' own click handlers, which recompute
			// this box, do not run.
			attendancePanel.selectAllBox.setSelected(restDay);
		}
	}
}
