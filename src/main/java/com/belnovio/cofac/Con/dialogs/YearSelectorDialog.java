/*
 * Form dialog for picking a year from an autocompleting combo box filled by FormUtils.fillYears
 * from the constructor's year. showYearSelector builds the layout, focuses the combo and returns
 * showDialog's result; getSelectedYear then reads the id of the selected NamedObject.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class YearSelectorDialog extends FormDialog {

	JComboBox yearCombo;
	int year;

	public YearSelectorDialog(Window host) {
		// Without a year argument, 2014 is passed on as the year used to fill the combo.
		this(host, 2014);
	}

	public YearSelectorDialog(Window host, int year) {
		super(host);

		this.year = year;

		setTitle("Seleccionar Año");
		setFormTitle("Seleccionar Año");
		setFormDescription("Seleccione un año");
	}

	@Override
	protected JComponent createContent() {

		yearCombo = GuiUtils.createAutocompletionComboBox();

		// The items depend on year when the content is built, so year must be set beforehand, as
		// both constructors do.
		FormUtils.fillYears(yearCombo, year, false, true);

		FormLayout formLayout = new FormLayout("p, 5dlu, 100dlu", " p, 10dlu, p");
		PanelBuilder panelBuilder = new PanelBuilder(formLayout);
		CellConstraints cellContraints = new CellConstraints();

		panelBuilder.setDefaultDialogBorder();

		panelBuilder.addLabel("Año", cellContraints.xy(1, 1));

		panelBuilder.add(yearCombo, cellContraints.xy(3, 1, "f, f"));

		panelBuilder.add(createAcceptCancelPanel(),
				cellContraints.xyw(1, 3, 3, "c, c"));

		return panelBuilder.getPanel();
	}

	public boolean showYearSelector() {

		buildLayout();

		yearCombo.requestFocus();

		return showDialog();
	}

	public int getSelectedYear() {
		// Each item is cast to NamedObject and its id is returned as the year, so anything placed
		// in the combo must be a NamedObject.
		NamedObject year = (NamedObject) yearCombo.getSelectedItem();
		return year.getId();
	}

	@Override
	protected void onConfirm() {
		// An empty selection is refused here with a RuntimeException, before getSelectedYear would
		// dereference it.
		if (yearCombo.getSelectedItem() == null)
			throw new RuntimeException("Seleccione un año válido");
	}
}
