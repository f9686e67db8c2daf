/*
 * Captures one month's INPC value and saves it through service as a record spanning that whole
 * month. Callers use showDto, which calls buildLayout before touching the fields that
 * createContent creates and pre-fills from the PayrollReport year and month. If showDto receives
 * an existing record, it loads it with the period locked, then shows the dialog. onConfirm checks
 * year, month and value, throwing a RuntimeException with a Spanish message at the first failure;
 * only when every check passes does it hand readDto's record to saveInpc.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class InpcDialog extends FormDialog {
    DataAccess        service;
    JTextField        yearField;
    JComboBox         monthCombo;
    BigDecimalTextField   inpcField;

    public InpcDialog(Window parent, DataAccess service){
        super(parent);
        this.service = service;
        setTitle("INPC");
        setFormDescription("Todos los campos son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        yearField  = GuiUtils.createTextField();
        monthCombo = GuiUtils.createComboBox();
        inpcField  = GuiUtils.createBigDecimal(6,6,FormatUtils.MillionFormatSixDigits);

        FormUtils.fillMonths(monthCombo);

        // Transfer the global data to the components depending the values
        // of currentMonth and currentYear
        if (PayrollReport.currentMonth == 0) {
            // A currentMonth of 0 selects index 11 of the previous year; otherwise the 1-based
            // currentMonth maps to index currentMonth - 1, so 3 selects index 2 in currentYear.
            yearField.setText(Integer.toString(PayrollReport.currentYear - 1));
            monthCombo.setSelectedIndex(11);
        } else {
            yearField.setText(Integer.toString(PayrollReport.currentYear));
            monthCombo.setSelectedIndex(PayrollReport.currentMonth - 1);
        }

        JPanel p = new JPanel(new MigLayout("insets 10", "[]5[120!]"));
        p.add(GuiUtils.createBoldLabel("Año (*)"),"r");
        p.add(yearField,"growx, wrap");
        p.add(GuiUtils.createBoldLabel("Mes (*)"),"r");
        p.add(monthCombo,"growx, wrap");
        p.add(GuiUtils.createBoldLabel("INPC (*)"),"r");
        p.add(inpcField,"growx, wrap 15");

        p.add(createAcceptCancelPanel(), "span, c");

        // Enter moves focus from year to month to INPC and then to the accept button.
        bindEnterNavigation(yearField, monthCombo);
        bindEnterNavigation(monthCombo, inpcField);
        bindEnterNavigation(inpcField, getAcceptButton());

        yearField.addKeyListener(new SoloNumerosKeyListener());
        return p;
    }

    public boolean showDto(InpcDto dto ) {
        buildLayout();
        if (dto != null) {
            yearField.setText(Integer.toString(dto.getDesde().getYear()));
            monthCombo.setSelectedIndex(dto.getDesde().getMonthValue() - 1);
            inpcField.setValue(dto.getInpc());

            // Year and month are disabled because they determine the record id and date range, so
            // an edit can change only the INPC value.
            yearField.setEnabled(false);
            monthCombo.setEnabled(false);
            inpcField.requestFocus();
        } else {
            yearField.requestFocus();
        }

        return showDialog();
    }

    public InpcDto readDto() {
        // The combo item's id is treated as a 0-based month, so id 1 with year 2023 gives desde
        // 2023-02-01 and hasta 2023-02-28.
        LocalDate desde = LocalDate.of(Integer.parseInt(yearField.getText().trim()),((NamedObject) monthCombo.getSelectedItem()).getId() + 1,1);
        LocalDate hasta = desde.plusMonths(1).minusDays(1);

        InpcDto dto  = new InpcDto();
        // The id packs year and month as yyyymm, e.g. 2023 and February give 202302.
        dto.setId(hasta.getYear() * 100 + hasta.getMonthValue());
        dto.setDesde(desde);
        dto.setHasta(hasta);
        dto.setInpc(inpcField.getValue());

        return dto;
    }

    @Override
    protected void onConfirm() {
        if (yearField.getText().trim().length() == 0) {
            throw new  RuntimeException("El año es requerido");
        }
        // The blank check comes first so an empty year gets a message; any other non-numeric text
        // makes parseInt throw NumberFormatException.
        int year = Integer.parseInt(yearField.getText().trim());
        // Both bounds are exclusive, so only years 1981 through 2049 pass.
        if (!(year > 1980 && year < 2050)){
            throw new  RuntimeException("El año debe estar entre 1980 y 2050");
        }
        if (monthCombo.getSelectedItem() == null) {
            throw new  RuntimeException("El mes es requerido");
        }
        if (inpcField.getValue() == null) {
            throw new  RuntimeException("El INPC es requerido");
        }
        if (NumericUtils.lteZero(inpcField.getValue())){
            throw new  RuntimeException("El INPC debe ser mayor que cero");
        }
        // readDto recomputes the dates and id from the validated fields at save time.
        service.saveInpc(readDto());
    }
}
