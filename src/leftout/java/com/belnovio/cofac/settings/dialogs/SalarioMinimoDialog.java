/*
 * Edits a minimum-wage record, made up of zone A or B, a year, a validity date range and a wage
 * amount, and stores it through ConfigService. showSalario loads every field from the given DTO,
 * which it dereferences without a null check, and opens the dialog. save validates each input in
 * turn, passes both dates through DateUtils, and then creates or updates depending on whether id
 * is 0. getId returns the stored id afterwards, including one newly assigned by createSalario.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.main.common.BaseDialog;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class SalarioMinimoDialog extends BaseDialog {

    ConfigService service;
    /**
     * Zero means the record is new; save then replaces it with the id returned by createSalario.
     */
    int id;
    JComboBox zonaCombo;
    JTextField anioField;
    JXDatePicker desdePicker;
    JXDatePicker hastaPicker;
    BigDecimalTextField salarioField;

    public SalarioMinimoDialog(Window parent, ConfigService service) {
        super(parent);
        this.service = service;
        this.setTitle("Salario Mínimo");
        this.setHeader("displayName");
        this.setNote("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createPanel() {
        zonaCombo = GuiUtils.createComboBox(Arrays.asList("A", "B"));
        anioField = GuiUtils.createTextField();
        desdePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        hastaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        salarioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        var panel = new JPanel(new MigLayout("insets 10", "[][100!]"));

        panel.add(GuiUtils.createSimpleLabel("Zona (*)"), "r");
        panel.add(zonaCombo, "w 100!, wrap");

        panel.add(GuiUtils.createSimpleLabel("Año (*)"), "r");
        panel.add(anioField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Desde (*)"), "r");
        panel.add(desdePicker, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Hasta (*)"), "r");
        panel.add(hastaPicker, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Salario (*)"), "r");
        panel.add(salarioField, "growx, wrap");

        panel.add(this.createButtons(), "span, c");

        anioField.addKeyListener(new SoloNumerosKeyListener());

        linkNext(zonaCombo, anioField);
        linkNext(anioField, desdePicker);
        // The links go on the pickers' text editors, because that is where keyboard focus sits
        // while a date is typed.
        linkNext(desdePicker.getEditor(), hastaPicker);
        linkNext(hastaPicker.getEditor(), salarioField);
        linkNext(salarioField, getOkButton());

        return panel;
    }

    public boolean showSalario(SalarioMinimoDto salario) {
        resetFields();
        this.id = salario.getId();
        zonaCombo.setSelectedItem(salario.getZona());
        // A year of 0 or less is shown as an empty field instead of as a number.
        anioField.setText(salario.getAnio() > 0 ? Integer.toString(salario.getAnio()) : null);
        desdePicker.setDate(salario.getDesde());
        hastaPicker.setDate(salario.getHasta());
        salarioField.setValue(salario.getSalario());

        zonaCombo.requestFocus();
        return this.showDialog();
    }

    public int getId() {
        return this.id;
    }

    @Override
    protected void save() {
        var zona = StringUtils.trimToNull((String)zonaCombo.getSelectedItem());
        if (zona == null)
            throw new RuntimeException("La zona es inválida");

        int anio = 0;
        // An empty or non-numeric year makes parseInt throw NumberFormatException, which becomes
        // the format message. A parsed value of 0 or less throws a plain RuntimeException, which
        // the catch does not match, so the positive-year message passes through unchanged.
        try {
            anio = Integer.parseInt(anioField.getText());
            if (anio <= 0)
                throw new RuntimeException("El año debe ser mayor que 0");
        }
        catch(NumberFormatException e) {
            throw new RuntimeException("El año tiene un formato inválido");
        }

        var desde = desdePicker.getDate();
        if (desde == null)
            throw new RuntimeException("La fecha desde es inválida");
        var hasta = hastaPicker.getDate();
        if (hasta == null)
            throw new RuntimeException("La fecha hasta es inválida");

        // The bounds are passed through DateUtils before saving, desde through trimDate and hasta
        // through dateEndDay, so the stored times come from those helpers and not from the
        // pickers.
        desde = DateUtils.trimDate(desde);
        hasta = DateUtils.dateEndDay(hasta);

        // The field value may be null, so it goes through safeBg before the lteZero check, which
        // rejects the amounts the message describes as not greater than zero.
        var salario = NumericUtils.safeBg((BigDecimal)salarioField.getValue());
        if (NumericUtils.lteZero(salario))
            throw new RuntimeException("El salario debe ser mayor que cero");

        var value = new SalarioMinimoDto();
        value.setId(this.id);
        value.setZona(zona);
        value.setAnio(anio);
        value.setDesde(desde);
        value.setHasta(hasta);
        value.setSalario(salario);

        // For example, a record opened with id 0 is created and takes the new key; an existing id
        // such as 7 is updated and keeps 7.
        if (value.getId() == 0)
            this.id = service.createSalario(value);
        else
            service.updateSalario(value);
    }
}
