/*
 * Creates or edits one exchange rate, made of a currency code, a date and a positive factor, and
 * saves it through DataAccess when the dialog is accepted. populate loads an existing
 * TipoCambioDto, or nothing for a new one, and shows the dialog. onConfirm validates the three
 * values, builds a new DTO and saves it, and getId afterwards gives the record id.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExchangeRateDialog extends FormDialog {
    DataAccess service;
    List<MonedaDto> currencies;
    JComboBox currencyCombo;
    DatePickerField dateField;
    BigDecimalTextField factorField;
    /**
     * Holds the id of the record being edited. It stays 0 for a new record until onConfirm stores
     * the id returned by saveTipoCambio.
     */
    int id;

    public ExchangeRateDialog(Window parent, DataAccess service, List<MonedaDto> currencies) {
        super(parent);
        this.service = service;
        this.currencies = currencies;
        setTitle("Tipo de Cambio");
        setFormDescription("Rellene la información requerida");
    }

    @Override protected JComponent createContent() {
        // The combo holds only the currency codes, so source.getDivisa() must be one of these
        // codes to appear selected.
        currencyCombo = GuiUtils.createComboBox(currencies.stream().map(MonedaDto::getCodigo).collect(Collectors.toList()));
        dateField = new DatePickerField();
        factorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        GuiUtils.makeAutocompletionComboBox(currencyCombo);
        JPanel panel = new JPanel(new MigLayout("insets 10", "[][150!]"));
        panel.add(GuiUtils.createBoldLabel("Divisa"));
        panel.add(currencyCombo, "grow, wrap");
        panel.add(GuiUtils.createBoldLabel("Fecha"));
        panel.add(dateField, "grow, wrap");
        panel.add(GuiUtils.createBoldLabel("Factor"));
        panel.add(factorField, "grow, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, align center");
        bindEnterNavigation(currencyCombo, dateField.getEditor());
        bindEnterNavigation(dateField.getEditor(), factorField);
        bindEnterNavigation(factorField, getAcceptButton());
        return panel;
    }

    public boolean populate(TipoCambioDto source) {
        buildLayout();
        if (source != null) {
            id = source.getId();
            currencyCombo.setSelectedItem(source.getDivisa());
            dateField.setLocalDate(source.getFecha());
            factorField.setValue(source.getFactor());
        }
        // Currency and date can only be changed for new records (no source, or id 0); for an
        // existing rate only the factor can be edited.
        currencyCombo.setEnabled(source == null || source.getId() == 0);
        dateField.setEnabled(source == null || source.getId() == 0);
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override protected void onConfirm() {
        String code = (String) currencyCombo.getSelectedItem();
        if (code == null) {
            throw new RuntimeException("El código es requerido");
        }
        LocalDate date = dateField.getLocalDate();
        if (date == null) {
            throw new RuntimeException("La fecha es requerida");
        }
        BigDecimal factor = NumericUtils.safeBg(factorField.getValue());
        // A factor of 0 or below, such as -1.5, is refused, while any positive value such as
        // 0.000001 passes.
        if (NumericUtils.lteZero(factor)) {
            throw new RuntimeException("El factor debe ser mayor que cero");
        }
        TipoCambioDto target = new TipoCambioDto();
        target.setId(id);
        target.setDivisa(code);
        target.setFecha(date);
        target.setFactor(factor);
        // The returned id is kept only for a new record, so later getId calls and any repeated
        // confirm carry the saved id instead of 0.
        if (target.getId() == 0) {
            id = service.saveTipoCambio(target);
        } else {
            service.saveTipoCambio(target);
        }
    }
}
