/*
 * Lets the user pick a year from an autocompleting combo box of Integer years. Callers open it
 * with chooseYear and then read getSelectedYear. The combo is filled each time the content panel
 * is built.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Permite seleccionar un año
 */
public class YearSelectorDialog extends BaseDialog {

    JComboBox yearCombo;
    int defaultYear;

    public YearSelectorDialog(Window owner) {
        this(owner, 2014);
    }

    public YearSelectorDialog(Window owner, int year) {
        super(owner);
        this.defaultYear = year;
        setTitle("Seleccionar A\u00f1o");
        setHeader("Seleccionar A\u00f1o");
        setDescription("Seleccione un a\u00f1o");
    }

    @Override
    protected JComponent createContentPanel() {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        // Llenar con los años desde 2010 hasta el año siguiente al actual
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        int initYear = 2010;
        // The range is inclusive. If the current year is Y, the items run from 2010 to Y + 1,
        // which is Y − 2008 entries, so next year is already selectable.
        for (int year = initYear; year <= (calendar.get(Calendar.YEAR) + 1); year++) {
            yearCombo.addItem(year);
        }
        // Autoboxing turns the current year into an Integer equal to one of the boxed items, so it
        // is preselected.
        yearCombo.setSelectedItem(calendar.get(Calendar.YEAR));

        // Label column, 5dlu gap, then a 100dlu combo column. The button bar spans all three
        // columns in row 3.
        FormLayout layout = new FormLayout(
                "p, 5dlu, 100dlu",
                " p, 10dlu, p"
        );
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.addLabel("A\u00f1o", cc.xy(1, 1));
        builder.add(yearCombo, cc.xy(3, 1, "f, f"));
        builder.add(buildButtonBar(), cc.xyw(1, 3, 3, "c, c"));
        return builder.getPanel();
    }

    public boolean chooseYear() {
        reset();
        yearCombo.requestFocus();
        return showDialog();
    }

    public int getSelectedYear() {
        // The items are Integers, so the cast to Number holds. A null selection would fail here,
        // and validateSelection rejects that case.
        return ((Number) yearCombo.getSelectedItem()).intValue();
    }

    @Override
    protected void validateSelection() {
        if (yearCombo.getSelectedItem() == null) {
            throw new RuntimeException("Seleccione un a\u00f1o v\u00e1lido");
        }
    }

}
