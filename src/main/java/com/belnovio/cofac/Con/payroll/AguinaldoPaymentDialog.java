/*
 * Modal form that asks for the payment date and number of days of one employee's aguinaldo for a
 * given year. The constructor only sets the titles from the year and the employee.
 * showAguinaldoDialog must then be called: it stores the day limit, builds the layout, resets the
 * fields and shows the dialog. onConfirm rejects a missing date, missing days, or days above the
 * limit, and the caller reads the accepted values through getPaymentDate and getDaysToPay.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AguinaldoPaymentDialog extends FormDialog {
    DatePickerField datePicker;
    BigDecimalTextField daysField;
    /**
     * Upper limit for the days field; set by showAguinaldoDialog and read only by onConfirm.
     */
    BigDecimal maxDays;

    public AguinaldoPaymentDialog(Window parent, int year, EmpleadoNominaDto empleado) {
        super(parent);
        setTitle("Pagar Aguinaldo");
        setFormTitle("Programar Pago de Aguinaldo del " + year);
        setFormDescription("No de empleado: " + empleado.getNumero() + ", " + empleado.getPersonaNombre());
    }

    @Override
    protected JComponent createContent() {
        datePicker = new DatePickerField();
        daysField = GuiUtils.createBigDecimal(2,2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[100!][130!]"));

        panel.add(GuiUtils.createSimpleLabel("Fecha para el Pago"));
        panel.add(datePicker, "growx");
        panel.add(GuiUtils.createSimpleLabel("Dias a Pagar"));
        panel.add(daysField, "growx, wrap");

        // add accept cancel panel        
        panel.add(createAcceptCancelPanel(), "span, align center");
     
        return panel;
    }

    public boolean showAguinaldoDialog(BigDecimal defaultDays, BigDecimal maxDays) {
        // The fields are filled only after buildLayout because they are created in createContent;
        // the date starts empty so the user must pick one, since onConfirm refuses a null date.
        this.maxDays = maxDays;

        // build dialog
        buildLayout();
        
        // initialize values
        datePicker.setLocalDate(null);
        daysField.setValue(defaultDays);
        return showDialog();
    }

    public LocalDate getPaymentDate() {
        return datePicker.getLocalDate();
    }

    public BigDecimal getDaysToPay() {
        return daysField.getValue();
    }

    @Override
    public void onConfirm() {
        // Each check throws at the first failure, so only one message is reported per confirm
        // attempt.
        if (getPaymentDate() == null) {
            throw new RuntimeException("La fecha de pago es inválida");
        }
        BigDecimal days = getDaysToPay();
        if (days == null) {
            throw new RuntimeException("Los días a pagar son inválidos");
        }
        
        // Example: with maxDays 15, entering 15.5 fails here, and the message shows the limit in
        // the same two-digit format the field uses.
        if (NumericUtils.gt(days, maxDays)) {
            throw new RuntimeException("Los días a pagar no pueden ser mayores a: "+FormatUtils.TwoDigitsTwoDecimalsFormat.format(maxDays));
        }
    }
}
