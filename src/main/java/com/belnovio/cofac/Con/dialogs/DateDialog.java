/*
 * Form dialog that captures one date through a date picker. Callers use showFor or confirmToday,
 * which build the layout, preset the picker and return showDialog's result; getDate then reads the
 * picker. The notify flag lets a confirmation pass with no date chosen; otherwise onConfirm
 * rejects an empty picker with a RuntimeException.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.util.Date;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXDatePicker;

public class DateDialog extends FormDialog {

	boolean notify;
	JXDatePicker datePicker;

	public DateDialog(Window host) {
		this(host, false);
	}

	public DateDialog(Window host, boolean notify) {
		super(host);

		this.notify = notify;

		setTitle("Capturar Fecha");
		setFormTitle("Capturar Fecha");
		setFormDescription("Indique la fecha de notificación");
	}

	@Override
	protected JComponent createContent() {

		datePicker = GuiUtils.createDatePicker();

		FormLayout formLayout = new FormLayout("110dlu", " p, 10dlu, p");
		PanelBuilder panelBuilder = new PanelBuilder(formLayout);
		CellConstraints cellContraints = new CellConstraints();

		panelBuilder.setDefaultDialogBorder();

		panelBuilder.add(datePicker, cellContraints.xy(1, 1, "c, c"));

		panelBuilder.add(createAcceptCancelPanel(),
				cellContraints.xy(1, 3, "c, c"));

		return panelBuilder.getPanel();
	}

	public boolean confirmToday() {
		return showFor(new Date());
	}

	public boolean showFor(Date date) {
		// datePicker is only assigned in createContent, so the layout must be built before setDate
		// is called on it.
		buildLayout();

		datePicker.setDate(date);

		return showDialog();
	}

	public Date getDate() {
		return datePicker.getDate();
	}

	@Override
	protected void onConfirm() {
		// With notify true an empty picker is accepted and getDate returns null.
		if (!notify && getDate() == null)
			throw new RuntimeException("Seleccione una fecha");
	}
}
