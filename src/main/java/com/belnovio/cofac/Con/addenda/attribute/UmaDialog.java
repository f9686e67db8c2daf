/*
 * Form for one UMA record keyed by year. edit either fills the fields from a template or leaves
 * them for a new record, then shows the dialog. getDto reads the fields back, and onConfirm checks
 * the year before it calls the service to save.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.UmaDto;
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
 * Dialog that creates or edits one UMA record: a year plus daily, monthly and annual values.
 * Confirming saves the record through the service.
 */
public class UmaDialog extends FormDialog {

    DataAccess service;
    JTextField idField;
    BigDecimalTextField dailyField;
    BigDecimalTextField monthlyField;
    BigDecimalTextField annualField;

    public UmaDialog(Window parent, DataAccess service) {
        super(parent);
        this.service = service;
        setTitle("UMA");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        idField = GuiUtils.createTextField();
        dailyField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        monthlyField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        annualField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        JPanel panel = new JPanel(new MigLayout("insets 10", "[][150!]"));
        panel.add(GuiUtils.createBoldLabel("Año (*)"), "r");
        panel.add(idField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Diario (*)"), "r");
        panel.add(dailyField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Mensual (*)"), "r");
        panel.add(monthlyField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Anual (*)"), "r");
        panel.add(annualField, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, c");
        // Chains Enter navigation through year, daily, monthly and annual, ending at the accept
        // button.
        bindEnterNavigation(idField, dailyField);
        bindEnterNavigation(dailyField, monthlyField);
        bindEnterNavigation(monthlyField, annualField);
        bindEnterNavigation(annualField, getAcceptButton());
        idField.addKeyListener(new SoloNumerosKeyListener());
        return panel;
    }

    public boolean edit(UmaDto template) {
        buildLayout();
        if(template != null) {
            idField.setText(Integer.toString(template.getId()));
            dailyField.setValue(template.getDiario());
            monthlyField.setValue(template.getMensual());
            annualField.setValue(template.getAnual());
            // The year is the record's key, so it cannot be changed when an existing record is
            // edited.
            idField.setEditable(false);
            idField.requestFocus();
        } else {
            // For a new record the focus starts in the daily field.
            dailyField.requestFocus();
        }
        return showDialog();
    }
    
    public UmaDto getDto() {
        UmaDto dto = new UmaDto();
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, so
        // confirming with a blank year fails at this point.
        dto.setId(Integer.parseInt(idField.getText().trim()));
        dto.setDiario(dailyField.getValue());
        dto.setMensual(monthlyField.getValue());
        dto.setAnual(annualField.getValue());
        return dto;
    }

    @Override
    protected void onConfirm() {
        UmaDto dto = getDto();
        // Example: 2015 is rejected and 2016 passes; the save runs only after this check.
        if(dto.getId() < 2016) {
          throw new RuntimeException("El año debe ser igual o mayor al 2016");
        }
        service.saveUma(dto);
    }
}
