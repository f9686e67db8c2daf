/*
 * Form for a yearly utility coefficient: a year chosen from a combo box and a non-negative
 * decimal. existingYears sets the mode. When it is non-null, the year can be chosen but must not
 * already be in the list. When it is null, the year combo is disabled and only the coefficient can
 * change. loadCoefficient preselects both values and shows the dialog, and getYear and
 * getCoefficient read them back.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.Year;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class UtilityCoefficientDialog extends FormDialog {
    JComboBox yearCombo;
    BigDecimalTextField coefficientField;
    List<Integer> existingYears;

    public UtilityCoefficientDialog(final Window parent, final List<Integer> existingYears) {
        super(parent);
        this.existingYears = existingYears;
        this.setTitle("Coeficiente de Utilidad");
        this.setFormTitle("Coeficiente de Utilidad");
        this.setFormDescription("Indique el año y su coeficiente");
    }

    @Override
    protected JComponent createContent() {
        this.yearCombo = GuiUtils.createComboBox();
        this.coefficientField = GuiUtils.createBigDecimal(2, 6, FormatUtils.MillionFormatSixDigits);
        // The list runs from 2014 through the year after the current one.
        int maxYear = Year.now().getValue() + 1;
        for (int i = 2014; i <= maxYear; i++) {
            this.yearCombo.addItem(i);
        }
        this.yearCombo.setEnabled(this.existingYears != null);

        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[120!]"));
        panel.add(GuiUtils.createSimpleLabel("Año"));
        panel.add(this.yearCombo, "grow");

        panel.add(GuiUtils.createSimpleLabel("Coeficiente"));
        panel.add(this.coefficientField, "grow, wrap 10");
        panel.add(createAcceptCancelPanel(), "span, align center");
        return panel;
    }

    public boolean loadCoefficient(final int year, final BigDecimal coefficient) {
        this.buildLayout();
        // On a non-editable combo, setSelectedItem ignores a value that is not in the list. A year
        // outside 2014 to next year therefore leaves the previous selection in place.
        this.yearCombo.setSelectedItem(year);
        this.coefficientField.setValue(coefficient);
        return this.showDialog();
    }

    public int getYear() {
        // The combo holds the boxed Integers added in createContent, hence the Number cast.
        return ((Number) this.yearCombo.getSelectedItem()).intValue();
    }

    public BigDecimal getCoefficient() {
        return NumericUtils.safeBg(this.coefficientField.getValue());
    }

    @Override
    protected void onConfirm() {
        // The duplicate check applies only when a list was given. Example: with [2020, 2021],
        // selecting 2021 throws. A coefficient of zero is accepted.
        if (this.existingYears != null && this.existingYears.contains(getYear())) {
            throw new RuntimeException("El año seleccionado ya fue agregado");
        }
        if (NumericUtils.ltZero(getCoefficient())) {
            throw new RuntimeException("El coeficiente de utilidad debe ser mayor o igual que cero");
        }
    }
}
