/*
 * Form dialog that asks for a year and a month through two autocompleting combo boxes, whose
 * selected items are read back as NamedObject ids. Enter navigation is bound from the year editor
 * to the month combo, and from the month editor to the accept button. showValidated builds the
 * layout, focuses the year combo and returns showDialog's result, while onConfirm throws when no
 * year is selected.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MonthYearDialog extends FormDialog {

    JComboBox yearCombo;
    JComboBox monthCombo;

    public MonthYearDialog(Window owner) {
        super(owner);
        setTitle("Seleccionar Año/Mes");
        setFormTitle("Seleccionar Año/Mes");
        setFormDescription("Seleccione un año y mes");
    }

    @Override
    protected JComponent createContent() {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        monthCombo = GuiUtils.createAutocompletionComboBox();
        // The year list starts at 1990.
        FormUtils.fillYears(yearCombo, 1990, false);
        FormUtils.fillMonths(monthCombo);
        // Labels sit right-aligned in the first column, and the fields sit in a fixed 100-pixel
        // second column. The year combo is narrowed to a fixed 60 pixels.
        JPanel panel = new JPanel(new MigLayout("insets 10 50 10 50", "[][100!]"));
        panel.add(GuiUtils.createBoldLabel("Año *"), "al r");
        panel.add(yearCombo, "w 60!, wrap");
        panel.add(GuiUtils.createBoldLabel("Mes *"), "al r");
        panel.add(monthCombo, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        // The bindings attach to each combo's editor component, because that component, not the
        // combo, holds focus while the user types.
        bindEnterNavigation((JComponent) yearCombo.getEditor().getEditorComponent(), monthCombo);
        bindEnterNavigation((JComponent) monthCombo.getEditor().getEditorComponent(), getAcceptButton());

        return panel;
    }

    public boolean showValidated() {
        buildLayout();
        yearCombo.requestFocus();
        return showDialog();
    }

    public int getSelectedYear() {
        // With nothing selected the cast succeeds on null, but getId then throws
        // NullPointerException.
        return ((NamedObject) yearCombo.getSelectedItem()).getId();
    }

    public int getSelectedMonth() {
        return ((NamedObject) monthCombo.getSelectedItem()).getId();
    }

    @Override
    protected void onConfirm() {
        if (yearCombo.getSelectedItem() == null) {
            throw new RuntimeException("Seleccione un año válido");
        }
    }
}
