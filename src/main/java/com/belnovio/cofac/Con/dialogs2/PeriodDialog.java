/*
 * Lets the user pick a year and a month period from two autocompleting combo boxes. It then turns
 * that choice into a start/end pair. isPeriodValid shows the dialog and returns its result.
 * Afterwards, getPeriodDates and getPeriodDateTimes both read the same selection through
 * FormUtils.selectedDates, and the second converts each Date to a LocalDateTime.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PeriodDialog extends FormDialog {

	JComboBox startYearCombo;
	JComboBox periodCombo;

	public PeriodDialog(Window padre) {
		super(padre);
		setTitle("Seleccionar Periodo");
		setFormTitle("Seleccionar Periodo");
	}

	@Override
	protected JComponent createContent() {
		startYearCombo = GuiUtils.createAutocompletionComboBox();
		periodCombo = GuiUtils.createAutocompletionComboBox();
		// The year list is filled with the false flag and the period list with the true flag, each
		// through its own FormUtils method.
		FormUtils.fillYears(startYearCombo, false);
		FormUtils.fillMonthPeriods(periodCombo, true);

		JPanel panel = new JPanel(new MigLayout("insets 15, wrap 2", "[]5[200!]"));
		panel.add(GuiUtils.createBoldLabel("Año"), "al r");
		panel.add(startYearCombo, "w 100!");
		panel.add(GuiUtils.createBoldLabel("Periodo"), "al r");
		panel.add(periodCombo, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, al c");

		// Enter in the year editor moves focus to the period combo, and Enter there moves to the
		// accept button. The editor component is bound because an editable combo delivers
		// keystrokes to its editor, not to the combo itself.
		bindEnterNavigation((JComponent) startYearCombo.getEditor().getEditorComponent(), periodCombo);
		bindEnterNavigation((JComponent) periodCombo.getEditor().getEditorComponent(), getAcceptButton());

		return panel;
	}

	public boolean isPeriodValid() {
		return showDialog();
	}

	public Date[] getPeriodDates() {
		return FormUtils.selectedDates(startYearCombo, periodCombo);
	}

	public LocalDateTime[] getPeriodDateTimes() {
		Date[] dates = FormUtils.selectedDates(startYearCombo, periodCombo);
		// Element 0 is taken as the start and element 1 as the end. Both are converted in the JVM
		// default zone, so the wall-clock values match what the Dates show locally.
		LocalDateTime from = dates[0].toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		LocalDateTime to = dates[1].toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		return new LocalDateTime[] { from, to };
	}
}
