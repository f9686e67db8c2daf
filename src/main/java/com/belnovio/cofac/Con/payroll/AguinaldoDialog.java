/*
 * Swing form that collects the options for an aguinaldo run: period name, year, pay date,
 * pre-calculation, loan discount and an optional list of employee numbers. createContent builds a
 * non-modal PtuReportDialog for results and then the form itself. reset rebuilds the layout,
 * clears the pay date and shows the form. onConfirm validates the input and, only when
 * pre-calculation is checked, calls calcularAguinaldo and keeps the form open. calcularAguinaldo
 * clears the result panel, runs CalculoAguinaldoTask on its own thread and shows the panel while
 * that task works.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Window;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AguinaldoDialog extends FormDialog {
    CatalogoDao catalogoDao;
    RecordService recordService;
    EmpresaDto empresa;

    ActionEventDisableableComboBox periodoCombo;
    ActionEventDisableableComboBox anioCombo;
    DatePickerField fechaPagoPicker;
    JCheckBox preCalculoCheck;
    JCheckBox descontarPrestamosCheck;
    JCheckBox limitarEmpleadosCheck;
    JTextField empleadosField;

    /**
     * Result window shared by every run from this form; calcularAguinaldo empties its five data
     * sets before each new calculation.
     */
    PtuReportDialog resultadoPanel;

    public AguinaldoDialog(Window window, CatalogoDao catalogoDao, RecordService recordService, EmpresaDto empresaDto) {
        super(window);
        this.catalogoDao = catalogoDao;
        this.recordService = recordService;
        this.empresa = empresaDto;

        setTitle("Ejecutar Cálculo de Aguinaldo");
        setFormTitle("Ejecutar Cálculo de Aguinaldo");
        setFormDescription("Indique las opciónes para el cálculo de aguinaldo");
    }

    @Override
    protected JComponent createContent() {
        // The result panel is given its title, modality and company and has its layout built here,
        // before any calculation can show it.
        resultadoPanel = new PtuReportDialog(this, catalogoDao);
        resultadoPanel.setTitle("Cálculo de Aguinaldo");
        resultadoPanel.setModal(false);
        resultadoPanel.setEmpresa(empresa);

        resultadoPanel.buildLayout();

        periodoCombo = new ActionEventDisableableComboBox(false);
        anioCombo = new ActionEventDisableableComboBox(false);
        fechaPagoPicker = new DatePickerField();
        preCalculoCheck = GuiUtils.createCheckBox("Ejecutar PRE-CÁLCULO");
        descontarPrestamosCheck = GuiUtils.createCheckBox("Descontar Préstamos de la Empresa");
        limitarEmpleadosCheck = GuiUtils.createCheckBox("Habilitar el cálculo para algunos empleados (números separados por coma)");
        empleadosField = GuiUtils.createTextField();

        periodoCombo.addItem("Semanal");
        periodoCombo.addItem("Decenal");
        periodoCombo.addItem("Catorcenal");
        periodoCombo.addItem("Quincenal");
        periodoCombo.addItem("Mensual");

        // The year list runs from 2014 through the year after PayrollReport.currentYear,
        // inclusive; for a current year Y that is 2014 through Y+1.
        for (int y = 2014; y <= (PayrollReport.currentYear + 1); y++) {
            anioCombo.addItem(y);
        }

        // The int is boxed to an Integer, so it matches the Integer items added above; getAnio
        // casts the selection back.
        anioCombo.setSelectedItem(PayrollReport.currentYear);

        // Three fixed columns, 150, 100 and 200 pixels wide, with 10-pixel gaps; "span" rows
        // stretch across all three.
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[150!]10[100!]10[200!]"));

        panel.add(GuiUtils.createSimpleLabel("Seleccione el Periodo de Cálculo"), "span, wrap");
        panel.add(periodoCombo, "growx");
        panel.add(anioCombo, "growx, wrap 20");

        panel.add(preCalculoCheck, "growx");
        panel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "align r");
        panel.add(fechaPagoPicker, "w 100!, wrap");

        panel.add(descontarPrestamosCheck, "wrap 20");
        panel.add(limitarEmpleadosCheck, "span, wrap");
        panel.add(empleadosField, "span, growx, wrap 20");

        panel.add(createAcceptCancelPanel(), "span, align center");

        preCalculoCheck.addActionListener(new ForwardingActionListener2(this));
        limitarEmpleadosCheck.addActionListener(new DelegateActionListener(this));

        return panel;
    }

    /**
     * The date's enabled state changes only while the picker is editable. Checking pre-calculation
     * disables it, since getFechaPago then ignores the picker.
     */
    final void togglePreCalcFechaPago() {
        if (fechaPagoPicker.isEditable()) {
            fechaPagoPicker.setEnabled(!preCalculoCheck.isSelected());
        }
    }

    /**
     * The employee field is enabled exactly when the limit checkbox is selected; reset calls this
     * to bring the field in line with the checkbox.
     */
    final void toggleEmpleadosField() {
        empleadosField.setEnabled(limitarEmpleadosCheck.isSelected());
    }

    /**
     * Combo events are suspended while the form is reset and are turned back on before the dialog
     * is shown; the return value is that of showDialog.
     */
    public boolean reset() {
        buildLayout();

        periodoCombo.setEventEnabled(false);
        anioCombo.setEventEnabled(false);

        fechaPagoPicker.setLocalDate(null);
        fechaPagoPicker.setEditable(true);
        toggleEmpleadosField();

        periodoCombo.setEventEnabled(true);
        anioCombo.setEventEnabled(true);

        return showDialog();
    }

    public String getPeriodo() {
        return (String) periodoCombo.getSelectedItem();
    }

    /**
     * Unboxing needs a selected item; reset leaves the current year selected.
     */
    public int getAnio() {
        return (Integer) anioCombo.getSelectedItem();
    }

    /**
     * With pre-calculation on, the picker is ignored and the result is always December 15 of the
     * selected year; otherwise it is the picker's date, which may be null.
     */
    public LocalDate getFechaPago() {
        if (!preCalculoCheck.isSelected()) {
            return fechaPagoPicker.getLocalDate();
        }
        return LocalDate.of(getAnio(), Month.DECEMBER, 15);
    }

    /**
     * Splits the text on commas, trims each piece and skips blank ones, so " 12, ,7" gives [12,
     * 7]. A piece that is not a number throws NumberFormatException. Returns null, never an empty
     * list, when the checkbox is off or no numbers were found.
     */
    public List<Integer> getEmpleadoNumeros() {
        List<Integer> salida = new ArrayList<>();
        if (limitarEmpleadosCheck.isSelected()) {
            final String[] split = StringUtils.split(empleadosField.getText(), ',');
            for (String item : split) {
                if (StringUtils.trim(item).length() > 0) {
                    salida.add(Integer.parseInt(StringUtils.trim(item)));
                }
            }
        }
        return salida.size() == 0 ? null : salida;
    }

    public boolean isDescontarPrestamos() {
        return descontarPrestamosCheck.isSelected();
    }

    @Override
    public void onConfirm() {
        // A pay date is required only for a real run; a pre-calculation supplies its own date.
        if (!preCalculoCheck.isSelected() && fechaPagoPicker.getLocalDate() == null) {
            throw new RuntimeException("Indique una fecha de pago");
        }

        // With the limit checkbox on, input that yields no numbers is rejected, because
        // getEmpleadoNumeros returns null in that case.
        if (limitarEmpleadosCheck.isSelected() && (getEmpleadoNumeros() == null || getEmpleadoNumeros().size() == 0)) {
            throw new RuntimeException("Indique al menos un número de empleado");
        }

        // Only a pre-calculation starts work here, and setKeepOpen(true) keeps the form open so it
        // can be run again.
        if (preCalculoCheck.isSelected()) {
            calcularAguinaldo();
            setKeepOpen(true);
        }
    }

    /**
     * Clears the result panel, reads the options, titles the panel with the period, year, full
     * calendar year range and pay date, then starts CalculoAguinaldoTask on a named thread.
     */
    void calcularAguinaldo() {
        resultadoPanel.setCalculo((CalculoNominaDto) null);
        resultadoPanel.setCfdis((List) null);
        resultadoPanel.setRegistros((List) null);
        resultadoPanel.setMetadatos((List) null);
        resultadoPanel.setIdentificaciones((List) null);

        int periodoAnio = getAnio();
        final String periodo = getPeriodo();
        // This method is reached only with pre-calculation selected, so this is December 15 of
        // periodoAnio and is never null when it is formatted below.
        LocalDate fechaPago = getFechaPago();

        // The range is the whole selected year, also when the bonus of year N is paid in January
        // of N+1.
        final LocalDate fechaInicio = LocalDate.of(periodoAnio, Month.JANUARY, 1);
        final LocalDate fechaFin = LocalDate.of(periodoAnio, Month.DECEMBER, 31);

        resultadoPanel.setFormTitle("Cálculo: " + periodo + ", Año: " + periodoAnio);
        resultadoPanel.setFormDescription("Del " + fechaInicio.format(LocalDateUtils.DayMonthFormat) + " al " + fechaFin.format(LocalDateUtils.DayMonthFormat) + ", con fecha de pago el día: " + fechaPago.format(LocalDateUtils.DayMonthFormat));

        // The task receives this form, and the thread starts before the result panel is shown, so
        // the panel appears while the calculation runs.
        Thread thread = new Thread(new CalculoAguinaldoTask(this, periodoAnio, periodo, fechaPago));
        thread.setName("CalculoAguinaldoThread");
        thread.start();

        resultadoPanel.showText(null, true);
    }
}
