/*
 * Asks whether to list employees with an anniversary in the next 20 days or to search by a date
 * range, offering the two choices as grouped radio buttons.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class EmployeeAnniversaryDialog extends FormDialog {

	public EmployeeAnniversaryDialog(Window owner) {
		super(owner);
		setTitle("Empleados con Aniversario");
		setFormTitle("Empleados con Aniversario");
		setFormDescription("Indique el grupo de empleados con aniversario a mostrar");
	}

	@Override
	protected JComponent createContent() {
		buttonGroup = new ButtonGroup();
		upcomingRadio = GuiUtils.createRadioButton("Mostrar los empleados que cumplen aniversario en los próximos 20 días");
		rangeRadio = GuiUtils.createRadioButton("Buscar aniversario por un rango de fechas");

		buttonGroup.add(upcomingRadio);
		buttonGroup.add(rangeRadio);
		// With both radios in one group and the first preselected, exactly one option is chosen,
		// so isUpcomingSelected returning false means the range search.
		upcomingRadio.setSelected(true);

		JPanel panel = new JPanel(new MigLayout("insets 15"));
		panel.add(upcomingRadio, "wrap");
		panel.add(rangeRadio, "wrap");
		panel.add(createAcceptCancelPanel(), "align center");
		return panel;
	}

	public boolean isConfirmed() {
		// This shows the dialog and returns showDialog's result, so each call displays it again.
		return showDialog();
	}

	public boolean isUpcomingSelected() {
		return upcomingRadio.isSelected();
	}

	ButtonGroup buttonGroup;
	JRadioButton upcomingRadio;
	JRadioButton rangeRadio;
}
