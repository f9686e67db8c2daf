/*
 * Collects a date, a payment type and a number of days for scheduling one employee's
 * vacation-premium payment, then checks them on confirmation. The constructor only sets captions
 * from the period and the employee. createContent builds the three inputs. edit stores the upper
 * limit for days, builds the layout, resets the date and shows the dialog. onConfirm reads the
 * inputs back through the same public getters that callers use once the dialog returns.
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

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AddPrimaPaymentDialog extends FormDialog {

    public AddPrimaPaymentDialog(final Window parent, int periodo, final EmpleadoNominaDto dto) {
        super(parent);
        this.setTitle("Pagar Prima Vacacional");
        // The period number appears only in the captions and is not stored.
        this.setFormTitle("Programar Pago de Prima Vacacional del " + periodo);
        this.setFormDescription("No de empleado: " + dto.getNumero() + ", " + dto.getPersonaNombre());
    }

    @Override
    protected JComponent createContent() {
        this.fechaPago = new DatePickerField();
        this.tipoPago = GuiUtils.createAutocompletionComboBox();
        // Numeric field for the days; the error message in onConfirm prints the limit with the
        // same format.
        this.diasPago = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);

        // The type list is fixed to these three entries and nothing else is added to it.
        this.tipoPago.addItem("En Ejercicio");
        this.tipoPago.addItem("Anticipada");
        this.tipoPago.addItem("Atrasada");

        final JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[100!][130!]"));
        panel.add(GuiUtils.createSimpleLabel("Fecha para el Pago"));
        panel.add(this.fechaPago, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Pago"));
        panel.add(this.tipoPago, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Dias a Pagar"));
        panel.add(this.diasPago, "growx, wrap");
        panel.add(this.createAcceptCancelPanel(), "span, align center");

        return panel;
    }

    public boolean edit(final BigDecimal dias, final BigDecimal maxDias) {
        // Stored before the dialog is shown so onConfirm can compare against it; each call
        // replaces the previous limit.
        this.maxDias = maxDias;
        this.buildLayout();
        // The date is cleared on every call, so the user must pick one again, and onConfirm
        // rejects a missing date.
        this.fechaPago.setLocalDate(null);
        this.diasPago.setValue(dias);
        return this.showDialog();
    }

    public LocalDate getFechaPago() {
        return this.fechaPago.getLocalDate();
    }

    public String getTipoPago() {
        // The selection is trimmed to null, so a blank or missing selection counts as no type.
        return StringUtils.trimToNull((String) this.tipoPago.getSelectedItem());
    }

    public BigDecimal getDiasPago() {
        return this.diasPago.getValue();
    }

    @Override
    public void onConfirm() {
        if (this.getFechaPago() == null) {
            throw new RuntimeException("La fecha de pago es inválida");
        }
        if (this.getTipoPago() == null) {
            throw new RuntimeException("el tipo  de pago es inválido");
        }
        BigDecimal dias = this.getDiasPago();
        if (dias == null) {
            throw new RuntimeException("Los días a pagar son inválidos");
        }
        // Rejects days above maxDias: with a limit of 6.00, a value of 6.50 fails and the message
        // shows 6.00.
        if (NumericUtils.gt(dias, this.maxDias)) {
            throw new RuntimeException("Los días a pagar no pueden ser mayores a: "
                    + FormatUtils.TwoDigitsTwoDecimalsFormat.format(this.maxDias));
        }
    }

    DatePickerField fechaPago;
    JComboBox tipoPago;
    BigDecimalTextField diasPago;
    BigDecimal maxDias;
}
