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
	TiempoExtraDto extraHours;
	BigDecimalTextField hoursField;
	JCheckBox selectBox;

	public DayCell(OvertimePanel paramOvertimePanel, TiempoExtraDto paramTiempoExtraDto) {
		super();
		this.owner = paramOvertimePanel;
		this.extraHours = paramTiempoExtraDto;
		this.hoursField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		this.selectBox = GuiUtils.createCheckBox("");
		this.hoursField.setValue(paramTiempoExtraDto.getHoras());
		this.hoursField.addFocusListener(this);
		this.selectBox.addActionListener(this);
		this.setLayout(new MigLayout("insets 0", "[]2[]"));
		this.add(this.hoursField, "w 35!");
		this.add(this.selectBox, "w 18!");
	}

	@Override
	public void actionPerformed(ActionEvent paramActionEvent) {
		Integer localInteger = this.owner.employeeIdByCheckBox.get(this.selectBox);
		List<DayCell> localList = this.owner.dayCellsByEmployee.get(localInteger);
		boolean bool = true;
		for (Object o : localList) {
			DayCell localDayCell = (DayCell) o;
			if (!localDayCell.selectBox.isSelected()) {
				bool = false;
				break;
			}
		}
		for (Object o : this.owner.employeeRows) {
			EmployeeRow2 localEmployeeRow = (EmployeeRow2) o;
			if ((localEmployeeRow.employee).getId() == localInteger) {
				if (localEmployeeRow.selectBox.isSelected() != bool) localEmployeeRow.selectBox.setSelected(bool);
				break;
			}
		}
	}

	@Override
	public void focusGained(FocusEvent paramFocusEvent) {
	}

	@Override
	public void focusLost(FocusEvent paramFocusEvent) {
		// Un valor no guardado con ENTER se descarta y se muestra el registrado
		BigDecimal localBigDecimal1 = NumericUtils.safeBg(this.extraHours.getHoras());
		BigDecimal localBigDecimal2 = NumericUtils.safeBg((BigDecimal) this.hoursField.getValue());
		if (NumericUtils.ne(localBigDecimal1, localBigDecimal2)) localBigDecimal2 = localBigDecimal1;
		// Zero or negative is shown as an empty field.
		if (NumericUtils.lteZero(localBigDecimal2)) this.hoursField.setValue(null);
		else this.hoursField.setValue(localBigDecimal2);
	}

	final OvertimePanel owner;
}
