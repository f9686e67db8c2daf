/*
 * Asks for a year and a month and turns them into a date range. createContent fills the year combo
 * with 2005 to 2050 and the month combo from the catalog, and preselects the current year and
 * month. It lays both out and binds Enter to move from year to month to the accept button.
 * focusPeriod builds the layout and shows the dialog with focus on the month; getPeriodRange then
 * reads both selections.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Dialogo minimo para pedir un periodo, formado por dos componentes:
 * un <strong>comboBox</strong> para el a\u00F1o y otro <i>comboBox</i> para el
 * mes.
 * 
 */
public class PeriodDialog extends FormDialog {

	JComboBox	yearBox, periodBox;

	public PeriodDialog(Window owner) {
		super(owner);
	}

	@Override
	protected JComponent createContent() {
		yearBox = GuiUtils.createComboBox();
		periodBox = GuiUtils.createComboBox();

		// Years are stored as boxed Integers, which matches the Integer cast in getPeriodRange and
		// the autoboxed setSelectedItem below.
		for (int i = 2005; i <= 2050; i++)
			yearBox.addItem(Integer.valueOf(i));

		CatalogConstants.fillMonthComboFixed(periodBox);

		GuiUtils.makeAutocompletionComboBox(yearBox);
		GuiUtils.makeAutocompletionComboBox(periodBox);

		Calendar c = DateUtils.getCalendar();
		c.setTime(new Date());
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);

		yearBox.setSelectedItem(year);
		// Selects by index, so the month combo must list months in calendar order for
		// Calendar.MONTH (0 for January) to land on the right item.
		periodBox.setSelectedIndex(month);
		// layout comienza
		FormLayout layout = new FormLayout("p, 3dlu, 90dlu", "p, 3dlu, p, 10dlu, p");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.setDefaultDialogBorder();

		builder.addLabel("A\u00f1o", cc.xy(1, 1, "r, c"));
		builder.add(yearBox, cc.xy(3, 1));
		builder.addLabel("Periodo", cc.xy(1, 3, "r, c"));
		builder.add(periodBox, cc.xy(3, 3));
		builder.add(createAcceptCancelPanel(), cc.xyw(1, 5, 3, "c, c"));

		bindEnterNavigation((JComponent) yearBox.getEditor().getEditorComponent(), periodBox);
		bindEnterNavigation((JComponent) periodBox.getEditor().getEditorComponent(), getAcceptButton());

		return builder.getPanel();
	}

	public boolean focusPeriod() {
		buildLayout();
		periodBox.requestFocus();
		return showDialog();
	}
	
	public Date[] getPeriodRange(){
		int y = ((Integer)yearBox.getSelectedItem()).intValue();
		// This id is set directly as Calendar.MONTH below, where January is 0.
		int p = ((NamedObject)periodBox.getSelectedItem()).getId();
		Calendar c = DateUtils.getCalendar();
		
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, p);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		final Date df = c.getTime();
		// The end is one millisecond before the next month starts: for a March selection the range
		// ends on 31 March at 23:59:59.999, and for December the add rolls over into the next
		// year.
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.MILLISECOND, -1);
		final Date dt = c.getTime();
		return new Date[]{df,dt};
	}
}
