/*
 * Form dialog for choosing the month to process: setPeriod builds the layout, preloads a year and
 * month and shows the dialog, and getPeriod reads the choice back as a YearMonth. The year field
 * is read-only, so only the month can be changed. setPeriod calls buildLayout before touching
 * yearField and monthCombo because createContent is what assigns them.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.time.YearMonth;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PeriodSelectorDialog extends FormDialog {

	JTextField yearField;

	JComboBox monthCombo;

	public PeriodSelectorDialog(Window window) {
		super(window);
		setTitle("Selector de Periodo");
		setFormTitle("Seleccionar Mes");
		setFormDescription("Indique el mes a procesar");
	}

	@Override
	protected JComponent createContent() {
		yearField = GuiUtils.createTextField();
		monthCombo = GuiUtils.createComboBox();
		CatalogConstants.fillMonthCombo(monthCombo);
		// Columns are an auto-sized label column, a 3-pixel gap, a fixed 100-pixel field column
		// and a fixed 50-pixel spare column.
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[100!][50!]"));
		panel.add(GuiUtils.createBoldLabel("Año"), "al r");
		panel.add(GuiUtils.setReadOnly(yearField), "growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Mes"), "al r");
		// "wrap 15" leaves a 15-pixel gap before the button row, which spans every column and is
		// centred.
		panel.add(monthCombo, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, al c");
		return panel;
	}

	public boolean setPeriod(YearMonth period) {
		buildLayout();
		yearField.setText(Integer.toString(period.getYear()));
		// Combo indices are zero-based while months run 1 to 12, so March (3) selects index 2;
		// this relies on fillMonthCombo listing months in calendar order from index 0.
		monthCombo.setSelectedIndex(period.getMonthValue() - 1);
		monthCombo.requestFocus();
		return showDialog();
	}

	public YearMonth getPeriod() {
		// The month comes from the selected NamedObject's id, not the combo index, so an id
		// outside 1 to 12 makes YearMonth.of throw; non-numeric year text makes parseInt throw.
		return YearMonth.of(Integer.parseInt(yearField.getText()), ((NamedObject) monthCombo.getSelectedItem()).getId());
	}

	@Override
	protected void onConfirm() {
		// A null selection is rejected here because getPeriod would throw a NullPointerException
		// calling getId on it.
		if (monthCombo.getSelectedItem() == null) {
			throw new RuntimeException("El mes es inválido");
		}
	}

}
