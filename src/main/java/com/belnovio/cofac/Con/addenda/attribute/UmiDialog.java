/*
 * Collects a year and a decimal value and saves them as one UMI record through service. showDto
 * builds the layout, loads an existing record with its year made read-only, and shows the dialog.
 * onConfirm reads the fields through readDto and rejects years before 2016 before calling saveUmi.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Creates or edits a UMI record whose id is the year; the value is stored through service.
 */
public class UmiDialog extends FormDialog {
    DataAccess        service;
    JTextField        yearField;
    BigDecimalTextField  valueField;

    public UmiDialog(Window parent, DataAccess service){
        super(parent);
        this.service = service;
        setTitle("UMI");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        yearField     = GuiUtils.createTextField();
        valueField    = GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormat);

        JPanel p = new JPanel(new MigLayout("insets 10", "[][150!]"));
        p.add(GuiUtils.createBoldLabel("Año (*)"),"r");
        p.add(yearField,"growx, wrap");
        p.add(GuiUtils.createBoldLabel("Valor (*)"),"r");
        p.add(valueField,"growx, wrap 15");

        p.add(createAcceptCancelPanel(), "span, c");

        bindEnterNavigation(yearField, valueField);
        bindEnterNavigation(valueField, getAcceptButton());

        yearField.addKeyListener(new SoloNumerosKeyListener());
        return p;
    }

    public boolean showDto(UmiDto dto ) {
        buildLayout();
        if (dto != null) {
            yearField.setText(Integer.toString(dto.getId()));
            valueField.setValue(dto.getValor());
            // The year is the record id, so it is made read-only on edit; readDto would otherwise
            // produce a record under another id.
            yearField.setEditable(false);
            valueField.requestFocus();
        } else {
            yearField.requestFocus();
        }

        return showDialog();
    }

    /**
     * Build an UmiDto from the input fields.
     *
     * @return UmiDto containing the values in the input fields
     * @see UmiDto
     */
    public UmiDto readDto() {
        UmiDto dto = new UmiDto();

        // onConfirm calls this before any check, so an empty or non-numeric year surfaces as a
        // NumberFormatException from parseInt rather than a message.
        dto.setId(Integer.parseInt(yearField.getText().trim()));
        dto.setValor(valueField.getValue());

        return dto;
    }

    @Override
    protected void onConfirm() {
        UmiDto dto = readDto();
        // Years from 2016 on pass; the value is not checked here and goes to saveUmi as read from
        // the field.
        if (dto.getId() < 2016) {
            throw new RuntimeException("El año debe ser igual o mayor al 2016");
        }
        service.saveUmi(dto);
    }
}
