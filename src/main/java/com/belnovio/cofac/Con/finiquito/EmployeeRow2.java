/*
 * Holds one employee's row selection box and copies its ticked state to every day box of that
 * employee. The owner registers the box and the day cells when the grid is built, and this lookup
 * depends on that.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;

final class EmployeeRow2 implements ActionListener {
	public EmployeeRow2(OvertimePanel owner, EmpleadoNominaDto employee) {
		this.owner = owner;
		this.employee = employee;
		this.selectBox = GuiUtils.createCheckBox("");
		this.selectBox.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Integer employeeId = this.owner.employeeIdByCheckBox.get(this.selectBox);
		boolean selected = this.selectBox.isSelected();
		// Setting the day boxes fires none of their action listeners, so the cells do not
		// recompute this row box.
		List<DayCell> cells = this.owner.dayCellsByEmployee.get(employeeId);
		DayCell cell;
		// The update clause runs after next(), so each cell gets the new state.
		for (Iterator<DayCell> iterator = cells.iterator(); iterator.hasNext(); cell.selectBox.setSelected(selected)) cell = iterator.next();
	}

	EmpleadoNominaDto employee;
	JCheckBox selectBox;
	final OvertimePanel owner;
}
