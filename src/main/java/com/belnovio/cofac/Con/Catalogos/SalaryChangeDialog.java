/*
 * Modal form that collects the parameters for a batch of scheduled salary changes: an effective
 * date, an increment type and an increment value. clear resets the inputs and shows the dialog,
 * after which the caller reads the three getters. onConfirm only checks that each value is present
 * and stores nothing. Salary type and payment type are shown read-only with fixed text saying they
 * stay the same as the current values.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class SalaryChangeDialog extends FormDialog {

    JXDatePicker dateField;
    JComboBox changeTypeCombo;
    BigDecimalTextField incrementField;
    JTextField salaryTypeField;
    JTextField paymentTypeField;

    /**
     * n appears only in the form description, as the number of changes the batch will schedule.
     */
    public SalaryChangeDialog(final Window owner, final int n) {
        super(owner);
        setTitle("Cambios de Salario");
        setFormTitle("Cambios de Salario Masivos");
        setFormDescription("Programar " + n + " cambios de salarios");
    }

    @Override
    protected JComponent createContent() {
        dateField = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        changeTypeCombo = GuiUtils.createComboBox();
        incrementField = GuiUtils.createBigDecimal(9, 4, FormatUtils.MillionFormatSixDigits);
        salaryTypeField = GuiUtils.createTextField();
        paymentTypeField = GuiUtils.createTextField();
        // The four entries are plain strings, and getChangeType returns the selected one as it is,
        // so callers have to compare against these exact texts; index 0, Ninguno, is the value
        // clear resets to.
        changeTypeCombo.addItem("Ninguno");
        changeTypeCombo.addItem("Fijo");
        changeTypeCombo.addItem("Porcentaje");
        changeTypeCombo.addItem("Suma");
        // Wraps after every two components, so each row holds one label and one input, with inputs
        // fixed at 150 pixels wide.
        final JPanel content = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[150!]"));
        content.add(GuiUtils.createSimpleLabel("Fecha de Cambio"), "r");
        content.add(dateField, "growx");
        content.add(GuiUtils.createSimpleLabel("Tipo de Incremento"), "r");
        content.add(changeTypeCombo, "growx");
        content.add(GuiUtils.createSimpleLabel("Valor de Incremento"), "r");
        content.add(incrementField, "growx");
        content.add(GuiUtils.createSimpleLabel("Tipo de Salario"), "r");
        content.add(GuiUtils.setReadOnly(salaryTypeField), "growx");
        content.add(GuiUtils.createSimpleLabel("Tipo de Pago"), "r");
        content.add(GuiUtils.setReadOnly(paymentTypeField), "growx");
        content.add(createAcceptCancelPanel(), "span, align center");
        // Enter moves from the date to the type, then to the value, then to Accept, skipping both
        // read-only fields.
        this.bindEnterNavigation(dateField, changeTypeCombo);
        this.bindEnterNavigation(changeTypeCombo, incrementField);
        this.bindEnterNavigation(incrementField, getAcceptButton());
        salaryTypeField.setText("Mismo que el actual");
        paymentTypeField.setText("Mismo que el actual");
        return content;
    }

    /**
     * Resets the date to empty, the type to Ninguno and the value to zero on every call, so
     * reusing the dialog does not carry over the previous batch's input.
     */
    public boolean clear() {
        buildLayout();
        dateField.setDate(null);
        changeTypeCombo.setSelectedIndex(0);
        incrementField.setValue(NumericUtils.ZERO);
        dateField.requestFocus();
        return showDialog();
    }

    public LocalDate getChangeDate() {
        final Date date = dateField.getDate();
        // A picker with no date gives null, which onConfirm reports as an invalid date.
        return date != null ? LocalDateUtils.toLocalDate(date) : null;
    }

    public String getChangeType() {

        return (String) changeTypeCombo.getSelectedItem();

    }

    public BigDecimal getChangeValue() {

        return incrementField.getValue();

    }

    /**
     * Checks presence only, so any pairing of type and value is accepted, such as Fijo with zero.
     */
    @Override
    public void onConfirm() {
        if (getChangeDate() == null) {
            throw new RuntimeException("La fecha de aplicaci\u00f3n es inv\u00e1lida");
        }
        // clear selects index 0, so this check applies only when the combo has no selection.
        if (getChangeType() == null) {
            throw new RuntimeException("El tipo de incremento es inv\u00e1lido");
        }
        // clear sets the value to zero, and a zero value passes this check.
        if (getChangeValue() == null) {
            throw new RuntimeException("El valor del incremento es inv\u00e1lido");
        }
    }
}
