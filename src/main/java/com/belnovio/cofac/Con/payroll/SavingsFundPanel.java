/*
 * Collects the data needed to terminate an employee, then either saves the termination record
 * directly or has the record service calculate its amounts, optionally after a background
 * pre-calculation. createContent loads the salary event in force today and builds the form. It
 * wires the termination date picker so each committed date runs updatePeriodo, which finds the
 * payroll period and seniority, and then updateFechaPagoState, which enables or disables the CFDI
 * fields. runPreCalculo and onConfirm both validate the shared form state and the period that
 * updatePeriodo found. onConfirm stores the saved record's id in resultId, which getResultId
 * returns.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.payroll.period.DescriptionTextFormatter;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.aux.aux.labor.TerminationReason;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SavingsFundPanel extends FormDialog {

	/**
	 * Only stores the collaborators and sets the window texts; the form itself is built later in
	 * createContent, which relies on empleado and calculo set here. calculoDto may be null, but
	 * the employee's hire date is formatted here and must be non-null.
	 */
	public SavingsFundPanel(Window parent, DataAccess dataAccess, CatalogoDao catalogoDao, RecordService recordService,
			EmpleadoNominaDto empleado, CalculoNominaDto calculoDto) {
		super(parent);

		this.dataAccess = dataAccess;
		this.catalogo = catalogoDao;
		this.recordService = recordService;
		this.empleado = empleado;
		this.calculo = calculoDto;

		final String formTitle = empleado.getNumero() + " : " + empleado.getPersonaNombre() + " ("
				+ empleado.getPeriodicidad() + ")";
		final String formDescription = "Fecha de Ingreso: "
				+ empleado.getFechaIngreso().format(LocalDateUtils.SimpleDateFormat);

		this.setTitle("Baja de Trabajador Asimilado a Salarios");
		this.setFormTitle(formTitle);
		this.setFormDescription(formDescription);
	}

	@Override
	protected JComponent createContent() {
		// Salary event in force today, not on the termination date; its daily salary seeds both
		// salary fields and is reused by updateFechaPagoState and buildFiniquitoDto.
		this.evento = catalogo.findEventoSalarioPorFecha(empleado.getId(), LocalDate.now());

		this.calculoLabel = GuiUtils.createSimpleLabel(calculo != null
				? String.format("Año: %s, Periodo: %s, [%s -> %s]", calculo.getAnio(), calculo.getPeriodo(),
						LocalDateUtils.DayMonthFormat.format(calculo.getInicio()),
						LocalDateUtils.DayMonthFormat.format(calculo.getTermino()))
				: "No existen cálculos de nómina del empleado");
		// The termination date may range from the hire date to six months after today; the payment
		// date picker below gets only the lower bound.
		this.bajaPicker = new DatePickerField();
		bajaPicker.getMonthView().setLowerBound(LocalDateUtils.fromLocalDate(empleado.getFechaIngreso()));
		bajaPicker.getMonthView().setUpperBound(LocalDateUtils.fromLocalDate(LocalDate.now().plusMonths(6)));
		this.periodoLabel = GuiUtils.createSimpleLabel();
		this.motivoCombo = new PojoComboPanel<NamedDescription>(NamedDescription.class,
				TerminationReason.catalog.getEntries(), new PojoColumn[] {
						new DefaultPojoColumn("name", "Clave").setSize("50"),
						new DefaultPojoColumn("description", "Descripción").setSize("400") },
				new DescriptionTextFormatter(true));
		this.generarCfdiCheck = GuiUtils.createCheckBox("Generar CFDI para la baja del trabajador");
		this.fechaPagoPicker = new DatePickerField();
		fechaPagoPicker.getMonthView().setLowerBound(LocalDateUtils.fromLocalDate(empleado.getFechaIngreso()));
		this.antiguedadField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		this.antiguedadSemanasField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		this.sueldoPeriodoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		this.sueldoPagarField = GuiUtils.createBigDecimal();
		this.bonoProductividadField = GuiUtils.createBigDecimal();
		this.descuentoAlimentosField = GuiUtils.createBigDecimal();
		this.descontarPrestamosCheck = GuiUtils.createCheckBox("Descontar Préstamos de la Empresa");
		this.serieField = GuiUtils.createTextField();
		// The CFDI box starts checked, so the CFDI fields are enabled as soon as a period is found
		// for the default date.
		generarCfdiCheck.setSelected(true);
		sueldoPeriodoField.setValue(evento.getSalarioDiario());
		sueldoPagarField.setValue(evento.getSalarioDiario());
		// The employee's series is used as is unless it is the default placeholder, in which case
		// resolveSerie looks it up.
		serieField.setText(resolveSerie(empleado.getCfdiSerie(), "__290__", "__040__"));

		final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[90!]15[][90!][50!][grow]"));
		panel.add(GuiUtils.createSimpleLabel("Último Cálculo"),"skip 2, al r, gapright 10");
		panel.add(calculoLabel, "span, growx, wrap");

		panel.add(GuiUtils.createSimpleLabel("Fecha de Baja"));
		panel.add(bajaPicker, "growx");
		panel.add(GuiUtils.createSimpleLabel("Periodo de Baja"));
		panel.add(periodoLabel, "span 2, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Motivo de Baja"));
		panel.add(motivoCombo, "span 4, growx, wrap 3");
		panel.add(generarCfdiCheck, "span, align left, wrap");

		final JPanel cfdiPanel = new JPanel(new MigLayout("insets 0", "[]5[100!]30[]5[100!]"));
		cfdiPanel.add(GuiUtils.createSimpleLabel("Antigüedad"));
		cfdiPanel.add(GuiUtils.setReadOnly(antiguedadField), "growx");
		cfdiPanel.add(GuiUtils.createSimpleLabel("Fecha de Pago"));
		cfdiPanel.add(fechaPagoPicker, "growx, wrap");
		cfdiPanel.add(GuiUtils.createSimpleLabel("Antigüedad en Semanas"));
		cfdiPanel.add(GuiUtils.setReadOnly(antiguedadSemanasField), "growx");
		cfdiPanel.add(GuiUtils.createSimpleLabel("Serie del CFDI"));
		cfdiPanel.add(serieField, "growx, wrap");
		cfdiPanel.add(GuiUtils.createSimpleLabel("Sueldo del Periodo Actual"));
		cfdiPanel.add(GuiUtils.setReadOnly(sueldoPeriodoField), "growx, wrap");
		cfdiPanel.add(GuiUtils.createSimpleLabel("Sueldo a Pagar en la Baja"));
		cfdiPanel.add(sueldoPagarField, "growx");
		cfdiPanel.add(GuiUtils.createSimpleLabel("Descuento por Alimentos"));
		cfdiPanel.add(descuentoAlimentosField, "growx, wrap");
		cfdiPanel.add(GuiUtils.createSimpleLabel("Bono por Productividad"));
		cfdiPanel.add(bonoProductividadField, "growx");
		cfdiPanel.add(descontarPrestamosCheck, "span, growx, wrap 15");

		// The pre-calculation button goes first, followed by a 10-pixel gap, ahead of the buttons
		// the accept/cancel panel already holds.
		final JPanel acceptCancelPanel = this.createAcceptCancelPanel();
		acceptCancelPanel.add(GuiUtils.createButton(new PreCalculateTerminationAction(this)), 0);
		acceptCancelPanel.add(Box.createHorizontalStrut(10), 1);

		panel.add(cfdiPanel, "span, growx, wrap 15");
		panel.add(acceptCancelPanel, "span, align center");

		bindEnterNavigation(sueldoPagarField, getAcceptButton());

		// Both pickers start on the end date of the last calculated period, or today when there is
		// none; their editors are read-only, so dates cannot be typed.
		final LocalDate defaultDate = calculo != null ? calculo.getTermino() : LocalDate.now();
		bajaPicker.setLocalDate(defaultDate);
		bajaPicker.getEditor().setEditable(false);
		fechaPagoPicker.setLocalDate(defaultDate);
		fechaPagoPicker.getEditor().setEditable(false);
		// Only commit events recompute. updatePeriodo must run before updateFechaPagoState because
		// the latter reads the periodo that the former sets.
		bajaPicker.addActionListener((evt) -> {
			if ("datePickerCommit".equals(evt.getActionCommand())) {
				updatePeriodo();
				updateFechaPagoState();
			}
		});
		generarCfdiCheck.addActionListener(new ForwardActionListener(this));

		// First run with the default date; lastDate is still null, so period and seniority are
		// always computed here when that date is non-null.
		updatePeriodo();
		updateFechaPagoState();

		bindEnterNavigation(bajaPicker, motivoCombo.getTextField());
		bindEnterNavigation(motivoCombo.getTextField(), fechaPagoPicker);
		bindEnterNavigation(fechaPagoPicker, serieField);
		bindEnterNavigation(serieField, sueldoPagarField);
		bindEnterNavigation(sueldoPagarField, bonoProductividadField);
		bindEnterNavigation(bonoProductividadField, descuentoAlimentosField);
		bindEnterNavigation(descuentoAlimentosField, this.getAcceptButton());

		return panel;
	}

	/**
	 * Returns serie unchanged unless it equals the placeholder text; in that case it uses the
	 * catalog name for token, and if that is empty, the data access name for errorSerie. A null
	 * serie comes back as null.
	 */
	private String resolveSerie(String serie, String token, String errorSerie) {
		String serieToUse = serie;
		if ("<Usar Predeterminado>".equals(serieToUse)) {
			serieToUse = catalogo.nombrePorClave(token);
			if (serieToUse.length() == 0)
				serieToUse = dataAccess.findNameToken(errorSerie);
		}

		return serieToUse;
	}

	private void updatePeriodo() {
		// doNotify becomes true only for a non-null date that differs from the last one processed,
		// so re-committing the same date skips the lookups and field updates.
		boolean doNotify = false;

		final LocalDate value = bajaPicker.getLocalDate();
		if (value != null && (lastDate == null || !LocalDateUtils.eq(value, lastDate)))
			doNotify = true;

		if (doNotify) {
			// Matches the period whose inicio–termino range contains the date and whose
			// periodicity equals the employee's; the data access is asked only when the catalog
			// returns null.
			final List<Filter> filters = CollectionUtils.toList(FilterFactory.lte("e.inicio", value),
					FilterFactory.gte("e.termino", value),
					FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()));
			periodo = catalogo.findPeriodoNomina(filters);
			if (periodo == null) {
				periodo = dataAccess.findPeriodoNomina(filters);
			}

			// Seniority: whole years plus a fraction for the current year
			final int yearsBetweenDates = PayrollReport.yearsBetweenLocalDates(empleado.getFechaIngreso(), value);
			final LocalDate ingreso1 = empleado.getFechaIngreso().plusYears(yearsBetweenDates);
			// The +1 counts both ends. For example, 5 whole years and 98 days since the last
			// anniversary in a 365-day anniversary year give 5 + 98/365 ≈ 5.268. The divisor
			// is the length of the year that starts at the last anniversary.
			final long days = 1 + ChronoUnit.DAYS.between(ingreso1, value);
			final long daysOfYear = ChronoUnit.DAYS.between(ingreso1, ingreso1.plusYears(1));
			final BigDecimal proportional = NumericUtils.bgDivide(NumericUtils.newBg(days),
					NumericUtils.newBg(daysOfYear));
			final BigDecimal calculated = NumericUtils.bgAdd(NumericUtils.newBg(yearsBetweenDates), proportional);
			antiguedadField.setValue(calculated);
			antiguedadSemanasField.setValue(CfdiReportUtils.weeksBetween(empleado.getFechaIngreso(), value));

			// When the CFDI fields are disabled, updateFechaPagoState clears this payment date
			// again, since both call sites run it right after this method.
			fechaPagoPicker.setLocalDate(value);

			// Recorded only after a full recompute, so a later call with the same date does
			// nothing except the warning check below.
			lastDate = value;
		} else if (value == null) {
			periodo = null;
		}

		// The label changes only when the period was recomputed.
		if (doNotify)
			periodoLabel.setText(
					periodo != null
							? String.format("Año: %s, Periodo: %s, [%s -> %s]", periodo.getAnio(), periodo.getPeriodo(),
									LocalDateUtils.DayMonthFormat.format(periodo.getInicio()),
									LocalDateUtils.DayMonthFormat.format(periodo.getTermino()))
							: "No existen periodos configurados");

		// Runs on every call, even when doNotify is false. For example, a termination on the 10th
		// warns again on each commit if the last calculated period ended on the 15th.
		if (value != null && calculo != null && LocalDateUtils.lt(value, calculo.getTermino())) {
			JOptionPane.showMessageDialog(this,
					"La fecha de baja es menor a la fecha de término del último periodo calculado para el empleado",
					"Mensaje", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * The CFDI fields are editable only when the CFDI box is checked and a period exists. Each
	 * call resets the payment date to the termination date and the amount to the daily salary, or
	 * clears the date and zeroes the amount, so edits in those two fields are lost whenever this
	 * runs. With a period but no date, the fields stay enabled while the date is cleared.
	 */
	final void updateFechaPagoState() {
		final boolean enabled = generarCfdiCheck.isSelected() && periodo != null;
		final LocalDate value = bajaPicker.getLocalDate();

		if (enabled && value != null) {
			fechaPagoPicker.setLocalDate(value);
			sueldoPagarField.setValue(evento.getSalarioDiario());
		} else {
			fechaPagoPicker.setLocalDate(null);
			sueldoPagarField.setValue(NumericUtils.ZERO);
		}
		fechaPagoPicker.setEnabled(enabled);
		sueldoPagarField.setEnabled(enabled);
		bonoProductividadField.setEnabled(enabled);
		descuentoAlimentosField.setEnabled(enabled);
		serieField.setEnabled(enabled);
	}

	/**
	 * resultId keeps its default of 0 unless onConfirm saves a record while the dialog is shown.
	 */
	public boolean isAccepted() {
		return showDialog();
	}

	public int getResultId() {
		return this.resultId;
	}

	/**
	 * Needs a non-null periodo and a selected motivo; onConfirm checks both before calling this.
	 * With CFDI the daily salary is the edited amount, otherwise it is the salary event's. The
	 * integration factor, integrated salary, contribution base, days paid and payment strings are
	 * always sent as zero or empty.
	 */
	protected CalculoFiniquitoDto buildFiniquitoDto() {
		final CalculoFiniquitoDto dto = new CalculoFiniquitoDto();
		dto.setEmpleadoId(empleado.getId());
		dto.setEmpleadoNumero(empleado.getNumero());
		dto.setPersonaId(empleado.getPersonaId());
		dto.setPersonaNombre(empleado.getPersonaNombre());

		dto.setFechaBaja(bajaPicker.getLocalDate());
		dto.setFechaPago(fechaPagoPicker.getLocalDate());

		dto.setAnio(periodo.getAnio());
		dto.setPeriodo(periodo.getPeriodo());
		dto.setPeriodicidad(periodo.getPeriodicidad());

		dto.setMotivo(motivoCombo.getValue().getDescription());

		dto.setSalarioDiario(
				generarCfdiCheck.isSelected() ? CfdiReportUtils.readFieldAmount(sueldoPagarField) : evento.getSalarioDiario());
		dto.setFactorIntegracion(NumericUtils.ZERO);
		dto.setSalarioDiarioIntegrado(NumericUtils.ZERO);
		dto.setSalarioBaseCotizacion(NumericUtils.ZERO);
		dto.setAntiguedad(antiguedadField.getValue());
		// intValue drops any fraction of the weeks value.
		dto.setAntiguedadEnSemanas(antiguedadSemanasField.getValue().intValue());
		dto.setGenerarCfdi(generarCfdiCheck.isSelected());
		dto.setDiasPagados(NumericUtils.ZERO);

		// Trimmed series text; null text becomes an empty string.
		dto.setSerie(StringUtils.trimToEmpty(serieField.getText()));
		dto.setFormaPago("");
		dto.setCondicionesPago("");
		dto.setMetodoPago("");
		dto.setCuentaPago("");

		return dto;
	}

	/**
	 * Checks the CFDI box, date, period and reason in that order, and reports the first failure by
	 * throwing a RuntimeException with a user-facing message.
	 */
	final void runPreCalculo() {
		if (!generarCfdiCheck.isSelected())
			throw new RuntimeException("Marque la casilla para generar el CFDI");

		final LocalDate fechaBaja = bajaPicker.getLocalDate();
		if (fechaBaja == null)
			throw new RuntimeException("La fecha de baja es inválida");

		if (periodo == null)
			throw new RuntimeException(
					"No existen los periodos para el año donde cae la baja, debe crearlos primero");

		if (motivoCombo.getValue() == null)
			throw new RuntimeException("Indique el motivo de la baja");

		final String periodicidad = empleado.getPeriodicidad();
		final int anio = this.periodo.getAnio();
		// This local shadows the periodo field and holds only the period number.
		final int periodo = this.periodo.getPeriodo();
		// The amounts and the loan flag are read here and handed to the task at launch.
		final BigDecimal bonoProductividad = CfdiReportUtils.readFieldAmount(bonoProductividadField);
		final BigDecimal descuentoAlimentos = CfdiReportUtils.readFieldAmount(descuentoAlimentosField);
		final boolean descContinuarPrestamos = descontarPrestamosCheck.isSelected();
		// The result dialog is built once, non-modal, with unwrapped monospaced text, and is
		// reused by later pre-calculations; only its title and description change per run.
		if (calculoDialog == null) {
			calculoDialog = new TextAreaDialog(this);
			calculoDialog.setModal(false);
			calculoDialog.buildLayout();
			calculoDialog.setSize(800, 500);
			calculoDialog.setTitle("Cálculo de Nómina (Baja)");
			calculoDialog.getTextArea().setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			calculoDialog.getTextArea().setWrapStyleWord(false);
			calculoDialog.getTextArea().setLineWrap(false);
		}

		final String formTitle = "Cálculo (Baja) " + periodicidad + ", Año: " + anio + ", Periodo: "
				+ FormatUtils.TwoDigitsFormat.format(periodo);
		final String formDescription = "Fecha de la Baja: "
				+ LocalDateUtils.SimpleDateFormat.format(fechaBaja) + " (PRE-CALCULO)";
		calculoDialog.setFormTitle(formTitle);
		calculoDialog.setFormDescription(formDescription);
		final TextAreaDialog dialog = calculoDialog;

		// The task runs on its own named thread while the dialog is shown. precalculoDone is set
		// right after the launch, so onConfirm stops suggesting a pre-calculation whatever the
		// task's outcome.
		final Thread taskThread = new Thread(new PrecalcTask(this, dialog, bonoProductividad,
				descuentoAlimentos, descContinuarPrestamos));
		taskThread.setName("CalculoNominaBajaThread");
		taskThread.start();
		dialog.resetAndShow();
		precalculoDone = true;
	}

	@Override
	public void onConfirm() {
		// Date, reason and period are checked first because both paths below build the DTO from
		// them.
		if (bajaPicker.getLocalDate() == null) 
			throw new RuntimeException("La fecha de baja es inválida");
		
		if (motivoCombo.getValue() == null) throw new RuntimeException("Indique el motivo de la baja");
		
		if (periodo == null) throw new RuntimeException("No existen los periodos para el año donde cae la baja, debe crearlos primero");
		
		// Without CFDI the user must confirm; cancelling or closing the prompt keeps the dialog
		// open, otherwise the termination is saved directly.
		if (!generarCfdiCheck.isSelected()) {
			final int answer = JOptionPane.showConfirmDialog(this, "¿Desea dar de baja el empleado sin generar CFDI?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.OK_OPTION) {
				setKeepOpen(true);
				return;
			}
			CalculoFiniquitoDto dto = buildFiniquitoDto();
			resultId = recordService.saveCalculoFiniquito(dto);
		} else {
			if (!precalculoDone) {
				// Answers follow the button array: 0 runs the pre-calculation and keeps the dialog
				// open, 2 keeps it open, and 1 or closing the prompt (-1) goes on with the
				// termination.
				final int answer = JOptionPane.showOptionDialog(this, "Es recomendable realizar un pre-cálculo de la baja, ¿Desea realizarlo?", "Advertencia", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Realizar Pre-Cálculo", "Realizar la Baja", "Cancelar"}, null);
				if (answer == 0) {
					runPreCalculo();
					setKeepOpen(true);
					return;
				}
				if (answer == 2) {
					setKeepOpen(true);
					return;
				}
			}
			if (fechaPagoPicker.getLocalDate() == null) throw new RuntimeException("La fecha de pago es requerida");
			
			// The payment date may equal the termination date but must not precede it.
			if (LocalDateUtils.lt(fechaPagoPicker.getLocalDate(), bajaPicker.getLocalDate())) throw new RuntimeException("La fecha de pago debe ser igual o mayor que la fecha de baja");
			
			final BigDecimal bonoProductividad = CfdiReportUtils.readFieldAmount(bonoProductividadField);
			final BigDecimal descuentoAlimentos = CfdiReportUtils.readFieldAmount(descuentoAlimentosField);
			final boolean descContinuarPrestamos = descontarPrestamosCheck.isSelected();
			CalculoFiniquitoDto dto = buildFiniquitoDto();
			// Receives the same inputs the pre-calculation task gets, plus true; the id of the
			// resulting calculation becomes resultId.
			resultId = recordService.calculateFiniquitoMontos(dto, bonoProductividad,
					descuentoAlimentos, descContinuarPrestamos, true).getCalculoDto().getId();
		}
	}

	DataAccess dataAccess;
	CatalogoDao catalogo;
	RecordService recordService;
	EmpleadoNominaDto empleado;
	/**
	 * Period that contains the termination date, set by updatePeriodo; while null, the CFDI fields
	 * stay disabled and both pre-calculation and confirmation are refused.
	 */
	PeriodoNominaDto periodo;
	CalculoNominaDto calculo;
	/**
	 * Last termination date processed by updatePeriodo; null until the first non-null date.
	 */
	LocalDate lastDate;
	EventoSalarioDto evento;
	JLabel calculoLabel;
	DatePickerField bajaPicker;
	JLabel periodoLabel;
	PojoComboPanel<NamedDescription> motivoCombo;
	JCheckBox generarCfdiCheck;
	DatePickerField fechaPagoPicker;
	BigDecimalTextField antiguedadField;
	BigDecimalTextField antiguedadSemanasField;
	BigDecimalTextField sueldoPeriodoField;
	BigDecimalTextField sueldoPagarField;
	BigDecimalTextField bonoProductividadField;
	BigDecimalTextField descuentoAlimentosField;
	JCheckBox descontarPrestamosCheck;
	JTextField serieField;
	int resultId;
	/**
	 * Created on the first pre-calculation and reused after that.
	 */
	TextAreaDialog calculoDialog;
	/**
	 * Set once a pre-calculation has been launched and never reset.
	 */
	boolean precalculoDone;
}
