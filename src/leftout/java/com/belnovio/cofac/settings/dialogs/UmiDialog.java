/*
 * Edits a yearly UMI value keyed by year and stores it through ConfigService.saveUmi. showUmi
 * either loads an existing record, locking the year field because the year is the record's id, or
 * opens blank with the year editable. readUmi builds a DTO from the fields, and save rejects any
 * year before 2016 before storing.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.main.common.BaseDialog;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.cofac.report.ConfigService;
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

public class UmiDialog extends BaseDialog {

    ConfigService service;
    JTextField anioField;
    BigDecimalTextField valorField;

    public UmiDialog(Window parent, ConfigService service) {
        super(parent);
        this.service = service;
        this.setTitle("UMI");
        this.setNote("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createPanel() {
        anioField = GuiUtils.createTextField();
        valorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

        var panel = new JPanel(new MigLayout("insets 10", "[][150!]"));

        panel.add(GuiUtils.createBoldLabel("Año (*)"), "r");
        panel.add(anioField, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Valor (*)"), "r");
        panel.add(valorField, "growx, wrap 15");

        panel.add(this.createButtons(), "span, c");

        this.linkNext(anioField, valorField);
        this.linkNext(valorField, this.getOkButton());

        anioField.addKeyListener(new SoloNumerosKeyListener());

        return panel;
    }

    public boolean showUmi(UmiDto umi) {
        resetFields();
        if (umi != null) {
            // The DTO's id holds the year, so the id is what appears in the year field.
            anioField.setText(Integer.toString(umi.getId()));
            valorField.setValue(umi.getValor());
            anioField.setEditable(false);
            anioField.requestFocus();
        }
        else {
            anioField.setEditable(true);
            valorField.requestFocus();
        }
        return this.showDialog();
    }

    public UmiDto readUmi() {
        var value = new UmiDto();
        // An empty or non-numeric year makes parseInt throw NumberFormatException here, before
        // save reaches its 2016 check.
        value.setId(Integer.parseInt(anioField.getText().trim()));
        value.setValor((BigDecimal)valorField.getValue());
        return value;
    }

    @Override
    protected void save() {
        var value = readUmi();
        // For example, 2015 is rejected while 2016 passes; saveUmi handles both new and existing
        // years, so there is no create/update split here.
        if (value.getId() < 2016)
            throw new RuntimeException("El año debe ser igual o mayor al 2016");

        service.saveUmi(value);
    }
}
