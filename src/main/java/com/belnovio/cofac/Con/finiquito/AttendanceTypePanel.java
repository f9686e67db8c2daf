/*
 * Shows one employee-day cell as a combo of fixed attendance codes, preset to the record's type,
 * plus a checkbox marking the day. Picking a new code passes the whole panel to the owner's
 * applyType. Clicking the checkbox sets the employee's rest-day box to match whether all of that
 * employee's day checkboxes are ticked. The owner's maps from checkbox to employee id, and from id
 * to that employee's cells, link the cells to the RestDayCheckListener rows.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

final class AttendanceTypePanel extends JPanel
		implements ActionListener, ItemListener {
	AsistenciaDto attendance;
	JComboBox typeBox;
	JCheckBox selectAllBox;

	final AttendancePage owner;

	public AttendanceTypePanel(
			AttendancePage owner,
			AsistenciaDto attendance,
			StatusCellRenderer statusCellRenderer,
			boolean rest) {
		this.owner = owner;
		super();
		this.attendance = attendance;
		this.typeBox = GuiUtils.createComboBox();
		this.selectAllBox = GuiUtils.createCheckBox("");
		this.typeBox.addItem("AT");
		this.typeBox.addItem("DE");
		this.typeBox.addItem("FA");
		this.typeBox.addItem("IR");
		this.typeBox.addItem("IE");
		this.typeBox.addItem("IM");
		this.typeBox.addItem("IL");
		this.typeBox.addItem("PP");
		this.typeBox.addItem("VP");
		this.typeBox.addItem("PG");
		this.typeBox.addItem("FG");
		this.typeBox.addItem("PS");
		// The initial type is selected before the item listener is attached, so it does not call
		// applyType.
		this.typeBox.setSelectedItem(attendance.getTipo());
		this.typeBox.addItemListener(this);
		this.typeBox.setRenderer(statusCellRenderer);
		this.typeBox.setForeground(owner.statusColors.get(attendance.getTipo()));
		selectAllBox.addActionListener(this);
		this.setLayout(new MigLayout(
				"insets 0",
				"[]2[]"));
		this.add(this.typeBox, "w 40!");
		this.add(selectAllBox, "w 18!");
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo change fires DESELECTED for the old item and SELECTED for the new one, so
		// filtering on SELECTED calls applyType once per change.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			owner.applyType(AttendanceTypePanel.this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Integer employeeId = owner.checkBoxEmployeeIds.get(this.selectAllBox);
		// si todas las filas están seleccionadas en la fila entonces seleccionar el día de descanso
		final List<AttendanceTypePanel> attendanceTypePanels = owner.dayCellsByEmployee.get(employeeId);
		// Starts true, so an empty cell list counts as all ticked. Example: with three cells and
		// two already ticked, ticking the third leaves selectIt true and ticks the rest-day box.
		boolean selectIt = true;
		for (AttendanceTypePanel attendanceTypePanel : attendanceTypePanels) {
			if (attendanceTypePanel.selectAllBox.isSelected() == false) {
				selectIt = false;
				break;
			}
		}
		for (RestDayCheckListener rdl : owner.employees) {
			if (rdl.employee.getId() != employeeId.intValue()) {
				continue;
			}
			if (rdl.restDayBox.isSelected() != selectIt) {
				// setSelected fires no ActionEvent, so this does not re-enter
				// RestDayCheckListener, which would push the state back to every cell.
				rdl.restDayBox.setSelected(selectIt);
			}
			break;
		}
	}
}
