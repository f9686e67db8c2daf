/*
 * Form dialog that asks for a start date and a number of vacation days for one employee, capped by
 * the available days passed in. createContent preloads the days field with the whole part of that
 * allowance. onConfirm validates the date and day count, then asks
 * recordService.listPagosVacaciones for the resulting payments, which getPagos returns afterwards.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class VacationDialog2 extends FormDialog {

    RecordService recordService;
    int empleadoId;
    EmpleadoNominaDto empleado;
    BigDecimal diasDisponibles;
    DatePickerField fechaInicio;
    JTextField diasField;
    /**
     * Null until onConfirm passes validation.
     */
    List<PagoVacacionesDto> pagos;

    /**
     * empleado must be non-null because its number and name are read here; anio is used only in
     * the form title.
     */
    public VacationDialog2(Window owner, RecordService recordService, int empleadoId, EmpleadoNominaDto empleado, int anio, BigDecimal diasDisponibles) {
        super(owner);
        this.recordService = recordService;
        this.empleadoId = empleadoId;
        this.empleado = empleado;
        this.diasDisponibles = diasDisponibles;
        setTitle("Vacaciones Disfrutadas");
        setFormTitle("Programar Vacaciones del " + anio);
        setFormDescription("No de empleado: " + empleado.getNumero() + ", " + empleado.getPersonaNombre());
    }

    @Override
    protected JComponent createContent() {
        fechaInicio = new DatePickerField();
        diasField = GuiUtils.createTextField();
        JPanel mainPanel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[100!][130!]"));
        mainPanel.add(GuiUtils.createSimpleLabel("Fecha de Inicio"));
        mainPanel.add(fechaInicio, "growx");
        mainPanel.add(GuiUtils.createSimpleLabel("Días a Disfrutar"));
        mainPanel.add(diasField, "growx, wrap 15");
        mainPanel.add(this.createAcceptCancelPanel(), "span, align center");
        diasField.addKeyListener(new SoloNumerosKeyListener());
        // intValue truncates, so an allowance of 7.5 days shows as 7; diasDisponibles must be
        // non-null.
        diasField.setText(Integer.toString(this.diasDisponibles.intValue()));
        return mainPanel;
    }

    public List<PagoVacacionesDto> getPagos() {
        return pagos;
    }

    @Override
    public void onConfirm() {
        LocalDate fecha = fechaInicio.getLocalDate();
        if (fecha == null) {
            throw new RuntimeException("La fecha de inicio es inválida");
        }
        // Any result of zero or less is rejected by the next check.
        int dias = CfdiReportUtils.parseIntOrZero(diasField.getText().trim());
        if (dias <= 0) {
            throw new RuntimeException("Los días de vacaciones a disfrutar son requeridos");
        } else if (NumericUtils.gt(NumericUtils.newBg(dias), this.diasDisponibles)) {
            throw new RuntimeException("Los días a disfrutar no pueden ser mayores a: " + FormatUtils.TwoDigitsTwoDecimalsFormat.format(this.diasDisponibles));
        }
        pagos = recordService.listPagosVacaciones(empleadoId, fecha, dias);
    }
}
