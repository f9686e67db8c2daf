/*
 * Per-entry overtime editor: a two-digit, two-decimal hours field beside a checkbox. Toggling the
 * checkbox syncs the employee's select checkbox with whether all of that employee's entry
 * checkboxes are checked. Losing focus redisplays the stored hours, or leaves the field blank when
 * they are zero or less. It relies on the parent panel's employeeIdByCheckBox and rowsByEmployeeId
 * maps and its employeeRows list.
 */
package com.belnovio.cofac.nomina.ui;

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

final class HorasEditorPanel extends JPanel implements ActionListener, FocusListener {
	public HorasEditorPanel(final OvertimeHoursPanel padre, final TiempoExtraDto tiempoExtra) {
		super();
		this.padre = padre;
		this.tiempoExtra = tiempoExtra;
		this.horasField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		this.checkBox = GuiUtils.createCheckBox("");
		this.horasField.setValue(tiempoExtra.getHoras());
		this.horasField.addFocusListener(this);
		this.checkBox.addActionListener(this);
		setLayout(new MigLayout("insets 0", "[]2[]"));
		add(horasField, "w 35!");
		add(checkBox, "w 18!");
	}

	TiempoExtraDto tiempoExtra;
	BigDecimalTextField horasField;
	JCheckBox checkBox;
	final OvertimeHoursPanel padre;

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Finds the employee owning this checkbox, then every editor row belonging to that
		// employee.
		final Integer employeeId = padre.employeeIdByCheckBox.get(checkBox);
		final List rows = padre.rowsByEmployeeId.get(employeeId);
		// Starts true and drops to false at the first unchecked row: with three rows and two
		// checked, the employee's box is cleared; with all three checked, it is set.
		boolean selected = true;
		for (final HorasEditorPanel row : (List<HorasEditorPanel>) rows) {
			if (!row.checkBox.isSelected()) {
				selected = false;
				break;
			}
		}
		EmployeeRow2 employeeRow = null;
		for (final EmployeeRow2 row2 : padre.employeeRows) {
			if (row2.employee.getId() == employeeId.intValue()) {
				employeeRow = row2;
				break;
			}
		}
		// If no employee row matches, nothing changes; the box is set only when its state differs
		// from the computed one.
		if (employeeRow != null && employeeRow.selectCheckBox.isSelected() != selected) {
			employeeRow.selectCheckBox.setSelected(selected);
		}
	}

	@Override
	public void focusGained(final FocusEvent e) {}

	@Override
	public void focusLost(final FocusEvent e) {
		BigDecimal bg = NumericUtils.safeBg(tiempoExtra.getHoras());
		BigDecimal vv = NumericUtils.safeBg((BigDecimal) horasField.getValue());
		// an edited value is replaced by the stored hours
		if (NumericUtils.ne(bg, vv)) {
			vv = bg;
		}
		// Zero or negative hours show as an empty field: stored 0.00 leaves it blank, 1.50 shows
		// 1.50.
		if (NumericUtils.lteZero(vv)) {
			horasField.setValue(null);
		} else {
			horasField.setValue(vv);
		}
	}
}
