/*
 * Shows one stored overtime record as an hours field beside a selection box, laid out in one row
 * with fixed widths of 35 and 18 px. Ticking the box checks whether every day box of the same
 * employee is now ticked and sets that employee's row box to match. Leaving the field without
 * saving puts the stored hours back. The cell finds its employee, its sibling cells and the row
 * box through the owner's maps, so it works only after the grid has registered it there.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * One day of one employee in the grid: an hours field and a selection box.
 */
final class DayCell extends JPanel implements ActionListener, FocusListener {
	/**
	 * The same record object the save code updates in place with new hours and id, so focusLost
	 * always compares against the last saved value.
	 */
	TiempoExtraDto extraHours;
	BigDecimalTextField hoursField;
	JCheckBox selectBox;

	public DayCell(OvertimePanel owner, TiempoExtraDto extraHours) {
		super();
		this.owner = owner;
		this.extraHours = extraHours;
		this.hoursField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		this.selectBox = GuiUtils.createCheckBox("");
		this.hoursField.setValue(extraHours.getHoras());
		this.hoursField.addFocusListener(this);
		this.selectBox.addActionListener(this);
		this.setLayout(new MigLayout("insets 0", "[]2[]"));
		this.add(this.hoursField, "w 35!");
		this.add(this.selectBox, "w 18!");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Integer employeeId = this.owner.employeeIdByCheckBox.get(this.selectBox);
		List<DayCell> cells = this.owner.dayCellsByEmployee.get(employeeId);
		boolean allSelected = true;
		// The loop stops at the first unticked box; the list always holds this cell.
		for (Object o : cells) {
			DayCell cell = (DayCell) o;
			if (!cell.selectBox.isSelected()) {
				allSelected = false;
				break;
			}
		}
		for (Object o : this.owner.employeeRows) {
			EmployeeRow2 row = (EmployeeRow2) o;
			if ((row.employee).getId() == employeeId) {
				// setSelected fires no ActionEvent, so the row's own listener does not run and
				// untick or tick all the days again.
				if (row.selectBox.isSelected() != allSelected) row.selectBox.setSelected(allSelected);
				break;
			}
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Un valor no guardado con ENTER se descarta y se muestra el registrado
		BigDecimal savedHours = NumericUtils.safeBg(this.extraHours.getHoras());
		BigDecimal hours = NumericUtils.safeBg(this.hoursField.getValue());
		// For example, stored 2.50 with 3 typed but not saved shows 2.50 again.
		if (NumericUtils.ne(savedHours, hours)) hours = savedHours;
		// Zero or negative is shown as an empty field.
		if (NumericUtils.lteZero(hours)) this.hoursField.setValue(null);
		else this.hoursField.setValue(hours);
	}

	final OvertimePanel owner;
}
