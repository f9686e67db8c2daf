package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;

final class EmployeeRow2 implements ActionListener {
	public EmployeeRow2(OvertimePanel paramEmpl, EmpleadoNominaDto paramEmpleadoNominaDto) {
		this.owner = paramEmpl;
		this.employee = paramEmpleadoNominaDto;
		this.selectBox = GuiUtils.createCheckBox("");
		this.selectBox.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent paramActionEvent) {
		Integer localInteger = this.owner.employeeIdByCheckBox.get(this.selectBox);
		boolean bool = this.selectBox.isSelected();
		List<DayCell> localList = this.owner.dayCellsByEmployee.get(localInteger);
		DayCell localDayCell;
		// The update clause runs after next(), so each cell gets the new state.
		for (Iterator<DayCell> localIterator = localList.iterator(); localIterator.hasNext(); localDayCell.selectBox.setSelected(bool)) localDayCell = localIterator.next();
	}

	EmpleadoNominaDto employee;
	JCheckBox selectBox;
	final OvertimePanel owner;
}
