package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;

final class EmployeeRow2 implements ActionListener {
	
	EmpleadoNominaDto	employee;
	JCheckBox			selectCheckBox;
	final OvertimeHoursPanel	owner;
	
	public EmployeeRow2(OvertimeHoursPanel owner, EmpleadoNominaDto employee) {
		this.owner = owner;
		this.employee = employee;
		// The checkbox is created once per employee and reused when the grid is rebuilt for
		// another period, so its ticked state carries over.
		selectCheckBox = GuiUtils.createCheckBox("");
		selectCheckBox.addActionListener(this);
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		// The employee id is looked up through the panel's map rather than taken from the employee
		// field, so it only resolves once the grid has registered this checkbox.
		Integer employeeId = owner.employeeIdByCheckBox.get(selectCheckBox);
		boolean selected = selectCheckBox.isSelected();
		List<HorasEditorPanel> editors = owner.rowsByEmployeeId.get(employeeId);
		for (HorasEditorPanel editor : editors) {
			editor.checkBox.setSelected(selected);
		}
	}

}
