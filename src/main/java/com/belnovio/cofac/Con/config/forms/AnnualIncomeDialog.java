/*
 * Edits one year's accumulated income. The year list offered runs from 2014 through
 * PayrollReport.currentYear. When a list of existing years is given, the year can be chosen and
 * must not repeat an existing one. When it is null, the year is fixed to the loaded value and
 * focus goes straight to the income. load fills the fields and shows the dialog, and getYear and
 * getIncome read the result afterwards.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AnnualIncomeDialog extends FormDialog {
    /**
     * Null means the entry is being edited and its year is locked; non-null means a new year is
     * being added.
     */
    List<Integer> existingYears;
    JComboBox yearCombo;
    BigDecimalTextField incomeField;
    
    public AnnualIncomeDialog(Window owner, List<Integer> existingYears) {
        super(owner);
        this.existingYears = existingYears;
        setTitle("Incorporación Fiscal");
        setFormTitle("Ingreso Anual");
        setFormDescription("Indique el año y el ingreso");
    }
    
    @Override
    protected JComponent createContent() {
        yearCombo = GuiUtils.createComboBox();
        incomeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // Years are added as boxed Integers, so load's setSelectedItem(year) matches them by
        // equality.
        for (int i=2014;i<=PayrollReport.currentYear;i++) {
            yearCombo.addItem(i);
        }
        // A disabled combo still reports the year set by load, so getYear returns the edited
        // entry's year.
        yearCombo.setEnabled(existingYears!=null);
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[120!]"));
        panel.add(GuiUtils.createSimpleLabel("Año"));
        panel.add(yearCombo, "grow");
        panel.add(GuiUtils.createSimpleLabel("Ingreso Anual"));
        panel.add(incomeField, "grow, wrap 10");
        panel.add(createAcceptCancelPanel(), "span, align center");
        bindEnterNavigation(yearCombo, incomeField);
        bindEnterNavigation(incomeField, getAcceptButton());
        return panel;
    }

    public boolean load(int year, BigDecimal income) {
        buildLayout();
        yearCombo.setSelectedItem(year);
        incomeField.setValue(income);
        if (existingYears!=null) {
            yearCombo.requestFocus();
        } else {
            incomeField.requestFocus();
        }
        return showDialog();
    }

    public int getYear() {
        return ((Number) yearCombo.getSelectedItem()).intValue();
    }
    
    public BigDecimal getIncome() {
        return NumericUtils.safeBg(incomeField.getValue());
    }
    
    @Override
    protected void onConfirm() {
        // The duplicate check applies only when adding. An edit keeps its year and so is not
        // compared against the list.
        if (existingYears!=null && existingYears.contains(getYear())) {
            throw new RuntimeException("El año seleccionado ya fue agregado");
        }
        // Zero passes and only negative income is refused.
        if (NumericUtils.ltZero(getIncome())) {
            throw new RuntimeException("El ingreso anual acumulado debe ser mayor o igual que cero");
        }
    }
}
