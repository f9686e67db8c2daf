/*
 * Edits one employment-subsidy record: its year, a date range, a monthly cap and a UMA percentage.
 * loadDto builds the layout, copies an existing DTO into the widgets and shows the dialog.
 * onConfirm validates every field in order, throwing on the first failure, then inserts or updates
 * through the DataAccess service. On an insert it keeps the new id in currentId for getId.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class SubsidioEmpleoDialog2 extends FormDialog {
    DataAccess service;

    JTextField yearField;
    JXDatePicker sinceField;
    JXDatePicker untilField;
    BigDecimalTextField monthlyCapField;
    BigDecimalTextField umaPercentField;

    /**
     * Stays 0 for a new record; it is set by loadDto from an existing DTO, or by onConfirm from
     * the id returned on the first save.
     */
    int currentId;

    public SubsidioEmpleoDialog2(Window p,
                                 DataAccess service) {
        super(p);
        this.service = service;
        setTitle("Subsidio al Empleo");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        yearField = GuiUtils.createTextField();
        sinceField = GuiUtils.createDatePicker();
        untilField = GuiUtils.createDatePicker();
        monthlyCapField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        umaPercentField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        
        JPanel form = new JPanel(new MigLayout("insets 10", "[][150!]"));
        form.add(GuiUtils.createBoldLabel("Año (*)"), "r");
        form.add(yearField, "w 80!, wrap");
        
        form.add(GuiUtils.createBoldLabel("Desde (*)"), "r");
        form.add(sinceField, "w 100!, wrap");
        
        form.add(GuiUtils.createBoldLabel("Hasta (*)"), "r");
        form.add(untilField, "w 100!, wrap");
        
        form.add(GuiUtils.createBoldLabel("Tope Mensual (*)"), "r");
        form.add(monthlyCapField, "w 80!, wrap");
        
        form.add(GuiUtils.createBoldLabel("Porciento UMA (*)"), "r");
        form.add(umaPercentField, "w 80!, wrap 15");

        form.add(createAcceptCancelPanel(), "span, c");
        
        // Enter moves focus from the year to both date editors, then the two amounts, then the
        // accept button. The date pickers are bound through their editors.
        bindEnterNavigation(yearField, sinceField.getEditor());
        bindEnterNavigation(sinceField.getEditor(), untilField.getEditor());
        bindEnterNavigation(untilField.getEditor(), monthlyCapField);
        bindEnterNavigation(monthlyCapField, umaPercentField);
        bindEnterNavigation(umaPercentField, getAcceptButton());
        
        // Key filtering on the year field does not replace validation, because onConfirm still
        // parses and range-checks the value.
        yearField.addKeyListener(new SoloNumerosKeyListener());
        return form;
    }

    /**
     * With null data the form opens empty. Otherwise the LocalDate bounds are converted to
     * java.util.Date for the pickers, and the amounts are set directly.
     */
    public boolean loadDto(SubsidioEmpleo2024Dto data) {
        buildLayout();
        if(null!=data) {
            currentId=data.getId();
            yearField.setText(Integer.toString(data.getAnio()));
            sinceField.setDate(LocalDateUtils.fromLocalDate(data.getDesde()));
            untilField.setDate(LocalDateUtils.fromLocalDate(data.getHasta()));
            monthlyCapField.setValue(data.getTopeMensual());
            umaPercentField.setValue(data.getPorcientoUma());
        }
        yearField.requestFocus();
        return showDialog();
    }

    public int getId() {
        return currentId;
    }

    @Override
    protected void onConfirm() {
        // Accepts years from 2024 through PayrollReport.currentYear + 1 inclusive. For instance,
        // if currentYear were N, then N + 1 passes and N + 2 throws.
        int year = FormUtils.parseIntField(yearField);
        if(year<2024 || year >(PayrollReport.currentYear+1) ) {
            throw new RuntimeException("El año debe ser mayor o igual que el 2024");
        }
        java.util.Date since = sinceField.getDate();
        if(null==since) {
            throw new RuntimeException("La fecha 'desde' es inválida");
        }
        java.util.Date until = untilField.getDate();
        if(null==until) {
            throw new RuntimeException("La fecha 'hasta' es inválida");
        }
        LocalDate sinceImpl = LocalDateUtils.toLocalDate(since);
        LocalDate untilImpl = LocalDateUtils.toLocalDate(until);
        // desde must be strictly before hasta, so equal dates fail, and both dates must share a
        // calendar year. That year is not compared with the year field.
        if(! sinceImpl.isBefore(untilImpl)) {
            throw new RuntimeException("La fecha 'desde' debe ser menor que la fecha 'hasta'");
        }
        if(sinceImpl.getYear()!=untilImpl.getYear()) {
            throw new RuntimeException("El año en ambas fechas debe ser el mismo");
        }
        // Each amount is first normalized with NumericUtils.safeBg and must then be greater than
        // zero, so zero or a negative value stops the save.
        BigDecimal monthlyCap = NumericUtils.safeBg(monthlyCapField.getValue());
        if(NumericUtils.lteZero(monthlyCap)) {
            throw new RuntimeException("El tope mensual debe ser mayor que cero");
        }
        BigDecimal umaPercent = NumericUtils.safeBg(umaPercentField.getValue());
        if(NumericUtils.lteZero(umaPercent)) {
            throw new RuntimeException("El porciento UMA debe ser mayor que cero");
        }

        SubsidioEmpleo2024Dto data = new SubsidioEmpleo2024Dto();
        data.setId(currentId);
        data.setAnio(year);
        data.setDesde(sinceImpl);
        data.setHasta(untilImpl);
        data.setTopeMensual(monthlyCap);
        data.setPorcientoUma(umaPercent);
        // Id 0 inserts and keeps the returned id for getId; any other id updates the existing
        // record.
        if (data.getId() == 0) {
            currentId=service.saveSubsidioEmpleo2024(data);
        } else {
            service.updateSubsidioEmpleo2024(data);
        }
    }
}
