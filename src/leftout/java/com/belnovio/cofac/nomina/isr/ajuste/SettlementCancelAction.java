/*
 * Dialog for terminating an employee and computing the settlement. createContentPanel loads the
 * current salary event, builds the date, reason, CFDI and amount inputs, and wires the date picker
 * and CFDI checkbox to listeners. updatePeriodoAndAntiguedad derives the payroll period and
 * seniority from the termination date, and updateSalaryFields enables the amount inputs only when
 * a CFDI is requested and a period exists. runPreCalculo starts a background preview in a reusable
 * text window, while save validates the inputs, confirms with the user and stores the settlement
 * through buildSettlementDto, recording the resulting calculation id.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.catalogos.sat.nominas.bajas.MotivosBaja;
import com.belnovio.cofac.accountpicker.CurrencyField;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.AntiguedadUtils;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class SettlementCancelAction extends BaseDialog {

    ConfigService configService;
    DataService dataService;
    CrudFacade crudFacade;
    EmpleadoNominaDto empleado;
    /**
     * Payroll period that contains the termination date for the employee's periodicity; null when
     * no date is set or no period matches, which blocks both pre-calculation and saving.
     */
    PeriodoNominaDto periodoNomina;
    /**
     * Salary event found as of the day the panel is built; its daily salary seeds the amount
     * fields and is the salary sent when no CFDI is generated.
     */
    EventoSalarioDto eventoSalario;
    JXDatePicker fechaBajaPicker;
    JLabel periodoLabel;
    JComboBox motivoCombo;
    JCheckBox generarCfdiCheck;
    BigDecimalTextField antiguedadField;
    BigDecimalTextField antiguedadSemanasField;
    BigDecimalTextField sueldoPeriodoField;
    CurrencyField sueldoPagarField;
    CurrencyField bonoField;
    CurrencyField descuentoField;
    JTextField serieField;
    /**
     * Id of the stored settlement calculation, set only when save stores one, and read through
     * getCalculoId.
     */
    int calculoId;
    /**
     * Pre-calculation output window, created on first use and reused by later pre-calculations.
     */
    TextDialog calculoDialog;
    /**
     * Set once a pre-calculation thread has been started; save then skips its prompt recommending
     * one.
     */
    boolean preCalculado;

    public SettlementCancelAction(Window owner, ConfigService configService, DataService dataService, CrudFacade crudFacade, EmpleadoNominaDto empleado) {
        super(owner);
        this.configService = configService;
        this.dataService = dataService;
        this.crudFacade = crudFacade;
        this.empleado = empleado;
        setTitle("Baja de Trabajador Asimilado a Salarios");
        setHeaderText(empleado.getNumero() + " : " + empleado.getPersonaNombre() + " (" + empleado.getPeriodicidad() + ")");
        setFooterText("Fecha de Ingreso: " + FormatUtils.SimpleDateFormat.format(empleado.getFechaIngreso()));
    }

    @Override
    protected JComponent createContentPanel() {
        // The salary event is looked up as of today, not as of the termination date; the currency
        // fields below read its daily salary, so it has to be non-null here.
        this.eventoSalario = dataService.findEventoSalario(empleado.getId(), new Date());
        this.fechaBajaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        this.periodoLabel = GuiUtils.createSimpleLabel();
        this.motivoCombo = GuiUtils.makeEditableAutocompletableComboBox(GuiUtils.createComboBox(MotivosBaja.getAll()));
        this.generarCfdiCheck = GuiUtils.createCheckBox("Generar CFDI para la baja del trabajador");
        this.antiguedadField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.antiguedadSemanasField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.sueldoPeriodoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.sueldoPagarField = new CurrencyField(FormatUtils.MillionFormatSixDigits, eventoSalario.getSalarioDiario());
        this.bonoField = new CurrencyField(FormatUtils.MillionFormatSixDigits, eventoSalario.getSalarioDiario());
        this.descuentoField = new CurrencyField(FormatUtils.MillionFormatSixDigits, eventoSalario.getSalarioDiario());
        this.serieField = GuiUtils.createTextField();

        // CFDI generation starts selected, and both the period salary and the amount to pay start
        // at the daily salary; updateSalaryFields may then reset the amount to pay to zero.
        generarCfdiCheck.setSelected(true);
        sueldoPeriodoField.setValue(eventoSalario.getSalarioDiario());
        sueldoPagarField.setAmount(eventoSalario.getSalarioDiario());

        // The serie is the employee's own CFDI serie unless it is the default marker, in which
        // case resolveDefaultValue consults stored configuration and then the built-in default.
        serieField.setText(resolveDefaultValue(empleado.getCfdiSerie(), "__290__", "__040__"));

        final JPanel panel = new JPanel(new MigLayout("insets 10",
                "[]5[90!]15[][90!][30!][grow]"));
        panel.add(GuiUtils.createSimpleLabel("Fecha de Baja"));
        panel.add(fechaBajaPicker, "growx");
        panel.add(GuiUtils.createSimpleLabel("Periodo de Baja"));
        panel.add(periodoLabel, "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Motivo de Baja"));
        panel.add(motivoCombo, "span 4, growx, wrap 3");
        panel.add(generarCfdiCheck, "span, align left, wrap");

        JPanel panel2 = new JPanel(new MigLayout("insets 0",
                "[]5[90!]30[]5[200!][fill,grow]"));
        panel2.add(GuiUtils.createSimpleLabel("Antigüedad"));
        panel2.add(GuiUtils.setReadOnly(antiguedadField), "growx");
        panel2.add(GuiUtils.createSimpleLabel("Serie"));
        panel2.add(serieField, "growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Antigüedad en Semanas"));
        panel2.add(GuiUtils.setReadOnly(antiguedadSemanasField), "growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Sueldo del Periodo Actual"));
        panel2.add(GuiUtils.setReadOnly(sueldoPeriodoField), "growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Sueldo a Pagar en la Baja"));
        panel2.add(sueldoPagarField, "growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Bono por Productividad"));
        panel2.add(bonoField, "growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Descuento por Alimentos"));
        panel2.add(descuentoField, "growx, wrap");

        // The pre-calculation button is inserted at the front of the standard button panel,
        // followed by a 10-pixel gap.
        JPanel buttonPanel = createButtonPanel();
        buttonPanel.add(GuiUtils.createButton(new PreCalcAction(this)), 0);
        buttonPanel.add(Box.createHorizontalStrut(10), 1);

        panel.add(panel2, "span, growx, wrap 15");
        panel.add(buttonPanel, "span, align center");

        setFieldsEnabled(sueldoPagarField, isCfdiRequested());

        //-- Eventos
        fechaBajaPicker.addPropertyChangeListener("date", new PropertyRefreshListener(this));
        // Date changes and CFDI checkbox clicks are routed to listener objects that hold this
        // dialog.
        generarCfdiCheck.addActionListener(new DistribucionActionListener(this));

        //-- Actualizar los períodos y la antigüedad.
        updatePeriodoAndAntiguedad();
        // Order matters: the period must be resolved first, because updateSalaryFields reads
        // periodoNomina to decide what to enable.
        updateSalaryFields();
        return panel;
    }

    /**
     * Returns configuredValue unchanged, including null, unless it equals the literal "<Usar
     * Predeterminado>"; in that case it uses the stored config value for dbConfigKey and, when
     * that is empty, the default config for resourceConfigKey.
     */
    private String resolveDefaultValue(String configuredValue, String dbConfigKey, String resourceConfigKey) {
        String eventConfigSerie = configuredValue;
        if ("<Usar Predeterminado>".equals(eventConfigSerie)) {
            eventConfigSerie = dataService.getConfigValue(dbConfigKey);
            if (eventConfigSerie.length() == 0) {
                eventConfigSerie = configService.getDefaultConfig(resourceConfigKey);
            }
        }
        return eventConfigSerie;
    }

    /**
     * Searches for the period whose start is on or before and whose end is on or after the
     * termination date with the employee's periodicity, trying dataService first and configService
     * as fallback, then fills both seniority fields and the period label.
     */
    final void updatePeriodoAndAntiguedad() {
        Date fechaSalida = fechaBajaPicker.getDate();
        if (fechaSalida != null) {
            final List<Filter> filters = FilterFactory.toList(
                    FilterFactory.lte("e.inicio", fechaSalida),
                    FilterFactory.gte("e.termino", fechaSalida),
                    FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()));
            periodoNomina = dataService.findPeriodoNomina(filters);
            if (periodoNomina == null) {
                periodoNomina = configService.findPeriodoNominaFallback(filters);
            }

            // Whole years between hire and termination; the hire date moved forward by that many
            // years is the point from which the remaining days are counted.
            final int aniosAntiguedad = AnioConfig.getAniosEntre(empleado.getFechaIngreso(), fechaSalida);
            Calendar cal = DateUtils.getCalendar();

            cal.setTime(empleado.getFechaIngreso());
            cal.add(Calendar.YEAR, aniosAntiguedad);

            final int diferenciaDias = (int) DateUtils.getDatesDifferenceInDays(cal.getTime(), fechaSalida);

            cal.setTime(fechaSalida);
            // The divisor is the length of the termination date's year, 365 or 366; for example 5
            // whole years and 73 remaining days in a 365-day year give 5 + 73/365 = 5.2.
            final int divisor = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            final BigDecimal antiguedadRestante = NumericUtils.bgDivide(NumericUtils.newBg(diferenciaDias), NumericUtils.newBg(divisor));
            antiguedadField.setValue(NumericUtils.bgAdd(NumericUtils.newBg(aniosAntiguedad), antiguedadRestante));
            antiguedadSemanasField.setValue(AntiguedadUtils.getSemanasEntre(empleado.getFechaIngreso(), fechaSalida));
        } else {
            // Without a date the period is cleared, while the seniority fields keep their previous
            // values.
            periodoNomina = null;
        }
        // Shows year and period, or clears the label when no period was found.
        periodoLabel.setText(periodoNomina != null ?
                ("Año: " + periodoNomina.getAnio() + ", Periodo: " + periodoNomina.getPeriodo()) : null);
    }

    /**
     * The amount inputs and serie are editable only when a CFDI is requested and a period exists;
     * otherwise the amount to pay is reset to zero, while bono and descuento keep their values but
     * are disabled.
     */
    final void updateSalaryFields() {
        boolean b = generarCfdiCheck.isSelected() && periodoNomina != null;
        if (b) {
            sueldoPagarField.setAmount(eventoSalario.getSalarioDiario());
        } else {
            sueldoPagarField.setAmount(NumericUtils.ZERO);
        }
        sueldoPagarField.setEnabled(b);
        bonoField.setEnabled(b);
        descuentoField.setEnabled(b);
        serieField.setEnabled(b);
    }

    public boolean isAccepted() {
        return wasAccepted();
    }

    public int getCalculoId() {
        return calculoId;
    }

    /**
     * Needs periodoNomina to be non-null, which save checks before calling. The salary sent is the
     * edited amount to pay when a CFDI is generated and the salary event's daily salary otherwise;
     * integration factor, integrated salary, contribution base and days paid are sent as zero and
     * the four payment fields as empty strings.
     */
    protected CalculoFiniquitoDto buildSettlementDto() {
        final CalculoFiniquitoDto cfd = new CalculoFiniquitoDto();
        cfd.setEmpleadoId(empleado.getId());
        cfd.setEmpleadoNumero(empleado.getNumero());
        cfd.setPersonaId(empleado.getPersonaId());
        cfd.setPersonaNombre(empleado.getPersonaNombre());
        cfd.setFechaBaja(fechaBajaPicker.getDate());
        cfd.setAnio(periodoNomina.getAnio());
        cfd.setPeriodo(periodoNomina.getPeriodo());
        cfd.setPeriodicidad(periodoNomina.getPeriodicidad());
        cfd.setMotivo(StringUtils.trimToEmpty((String) motivoCombo.getSelectedItem()));
        cfd.setSalarioDiario(generarCfdiCheck.isSelected() ? sueldoPagarField.getAmount() : eventoSalario.getSalarioDiario());
        cfd.setFactorIntegracion(NumericUtils.ZERO);
        cfd.setSalarioDiarioIntegrado(NumericUtils.ZERO);
        cfd.setSalarioBaseCotizacion(NumericUtils.ZERO);
        cfd.setAntiguedad((BigDecimal) antiguedadField.getValue());
        // The weeks value is truncated to an int.
        cfd.setAntiguedadEnSemanas(antiguedadSemanasField.getValue().intValue());
        cfd.setGenerarCfdi(generarCfdiCheck.isSelected());
        cfd.setDiasPagados(NumericUtils.ZERO);
        cfd.setSerie(StringUtils.trimToEmpty(serieField.getText()));
        cfd.setFormaPago("");
        cfd.setCondicionesPago("");
        cfd.setMetodoPago("");
        cfd.setCuentaPago("");
        return cfd;
    }

    /**
     * Throws a RuntimeException with a user message when no CFDI is requested, no date is set or
     * no period exists; otherwise it points the shared output window at this period and starts
     * PreCalculoBajaRunnable on a named thread with the current bono and descuento.
     */
    final void runPreCalculo() {
        if (!generarCfdiCheck.isSelected()) {
            throw new RuntimeException("Marque la casilla para generar el CFDI");
        }

        final Date fechaSalida = fechaBajaPicker.getDate();
        if (fechaSalida == null) {
            throw new RuntimeException("La fecha de baja es inválida");
        }

        if (periodoNomina == null) {
            throw new RuntimeException("No existe un periodo de nómina para la fecha de baja");
        }

        String periodicidad = empleado.getPeriodicidad();
        int anio = periodoNomina.getAnio();
        int numPeriodo = periodoNomina.getPeriodo();

        // Bono and descuento are read on this thread before the worker starts, so edits made
        // during the run do not reach it.
        BigDecimal bono = bonoField.getAmount();
        BigDecimal descuento = descuentoField.getAmount();

        // The window is created only once, non-modal, with monospaced, unwrapped text for
        // fixed-width output.
        if (calculoDialog == null) {
            calculoDialog = new TextDialog(this);
            calculoDialog.setModal(false);
            calculoDialog.initLayout();
            calculoDialog.setSize(800, 500);
            calculoDialog.setTitle("Cálculo de Nómina (Baja)");
            calculoDialog.getTextArea().setFont(new Font("Monospaced", Font.PLAIN, 12));
            calculoDialog.getTextArea().setWrapStyleWord(false);
            calculoDialog.getTextArea().setLineWrap(false);
        }

        calculoDialog.setHeaderText(
                "Cálculo (Baja) " + periodicidad + ", " +
                        "Año: " + anio + ", " +
                        "Periodo: " + FormatUtils.TwoDigitsFormat.format(numPeriodo));
        calculoDialog.setFooterText("Fecha de la Baja: " + FormatUtils.SimpleDateFormat.format(fechaSalida) + " (PRE-CALCULO)");

        final TextDialog td = calculoDialog;

        Thread thr = new Thread(new PreCalculoBajaRunnable(this, td, bono, descuento));
        thr.setName("CalculoNominaBajaThread");
        thr.start();
        td.clear();
        // Marked as pre-calculated as soon as the thread starts, regardless of how the calculation
        // ends.
        preCalculado = true;
    }

    /**
     * Validates date, reason and period, throwing a RuntimeException with a message on the first
     * that is missing. Without a CFDI the user must confirm before the settlement is stored
     * through saveCalculoFiniquito; cancelling calls finish(true) and saves nothing. With a CFDI
     * and no pre-calculation started yet, the user may pre-calculate, proceed or cancel;
     * proceeding calculates and stores the settlement with bono and descuento.
     */
    @Override
    public void save() {
        final Date fechaSalida = fechaBajaPicker.getDate();
        if (fechaSalida == null) {
            throw new RuntimeException("La fecha de baja es inválida");
        }

        String motivo = StringUtils.trimToNull((String) motivoCombo.getSelectedItem());
        if (motivo == null) {
            throw new RuntimeException("Indique el motivo de baja del empleado");
        }

        if (periodoNomina == null) {
            throw new RuntimeException("No existe un periodo de nómina para la fecha de baja");
        }

        final int ok;
        final CalculoFiniquitoDto cfd;

        if (!generarCfdiCheck.isSelected()) {
            ok = JOptionPane.showConfirmDialog(this, "¿Desea dar de baja el empleado sin generar CFDI?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // With OK_CANCEL_OPTION the OK button returns OK_OPTION, which equals YES_OPTION, so
            // this test accepts OK.
            if (ok == JOptionPane.YES_OPTION) {
                cfd = buildSettlementDto();
                calculoId = crudFacade.saveCalculoFiniquito(cfd);
            } else {
                finish(true);
                return;
            }
        } else {
            if (!preCalculado) {
                // The three buttons return 0, 1 and 2: pre-calculate matches YES_OPTION, cancel
                // matches CANCEL_OPTION, and proceed returns NO_OPTION, which falls through to the
                // settlement calculation below.
                ok = JOptionPane.showOptionDialog(
                        this,
                        "Es recomendable realizar un pre-cálculo de la baja, ¿Desea realizarlo?",
                        "Advertencia",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        new String[]{"Realizar Pre-Cálculo", "Realizar la Baja", "Cancelar"},
                        null);
                if (ok == JOptionPane.YES_OPTION) {
                    // Starts the pre-calculation in its own window, then calls finish(true) and
                    // returns without storing a settlement.
                    runPreCalculo();
                    finish(true);
                    return;
                } else if (ok == JOptionPane.CANCEL_OPTION) {
                    finish(true);
                    return;
                }
            }
            // Bono and descuento are read at save time, so amounts edited after a pre-calculation
            // are the ones used.
            BigDecimal bono = bonoField.getAmount();
            BigDecimal descuento = descuentoField.getAmount();
            cfd = buildSettlementDto();
            calculoId = crudFacade.calculateFiniquitoWithAmounts(cfd, bono, descuento, true).getCalculoDto().getId();
        }
    }


}
