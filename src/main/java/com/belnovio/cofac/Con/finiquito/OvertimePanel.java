/*
 * Records overtime hours per employee and per day for one payroll period. Choosing a periodicity
 * or a year refills the period list and then rebuilds the grid. Choosing a period only rebuilds
 * the grid. The grid has one row for each employee with status Alta and the chosen periodicity,
 * and one DayCell for each date, filled from stored overtime records. Four lookup maps, cleared on
 * every rebuild, tie fields, check boxes and cells together. ENTER saves a cell and moves focus
 * on, and the bulk button writes one value into every checked cell.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.StatusCellRenderer;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs2.AmountCaptureDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class OvertimePanel extends AbstractFormPanel implements ItemListener {
	JComboBox periodicityBox;
	JComboBox yearBox;
	/**
	 * Holds PayrollPeriod items. The panel detaches itself as listener while refilling this box,
	 * so that adding items does not set off rebuilds.
	 */
	JComboBox periodBox;
	/**
	 * Cached employee rows. Null makes buildDayGrid query the employees again, so this is reset
	 * whenever the periodicity, year or active state may have changed.
	 */
	List<EmployeeRow2> employeeRows;
	JPanel contentPanel;
	/**
	 * Employee id mapped to that employee's day cells in date order; assignHoursToSelected reads
	 * it.
	 */
	Map<Integer, List<DayCell>> dayCellsByEmployee;
	/**
	 * Maps the row check box and every day-cell check box to the owning employee id.
	 */
	Map<JCheckBox, Integer> employeeIdByCheckBox;
	/**
	 * Hours field mapped to its cell, so SaveHoursAction can find what ENTER should save.
	 */
	Map<BigDecimalTextField, DayCell> rowByField;
	/**
	 * Maps each hours field to the one after it across the whole grid, row after row. The very
	 * last field has no entry.
	 */
	Map<JComponent, JComponent> nextFieldMap;

	@Override
	public String getTitle() {
		return "Nóminas » Tiempo Extra";
	}

	@Override
	public String getDescription() {
		return "Proporcionar el tiempo extra de cada empleado";
	}

	@Override
	protected JComponent createFormContent() {
		// The maps are created before any listener is attached, because rebuildContent calls clear
		// on them and would fail on null.
		this.dayCellsByEmployee = new HashMap<>();
		this.employeeIdByCheckBox = new HashMap<>();
		this.rowByField = new HashMap<>();
		this.nextFieldMap = new HashMap<>();

		this.periodicityBox = GuiUtils.createAutocompletionComboBox();
		this.yearBox = GuiUtils.createAutocompletionComboBox();
		this.periodBox = GuiUtils.createAutocompletionComboBox();
		this.periodBox.setRenderer(new StatusCellRenderer());
		this.periodicityBox.addItem("Semanal");
		this.periodicityBox.addItem("Decenal");
		this.periodicityBox.addItem("Catorcenal");
		this.periodicityBox.addItem("Quincenal");
		this.periodicityBox.addItem("Mensual");
		// Initial selections are made before the listeners are added at the end of this method, so
		// they trigger no reload.
		this.periodicityBox.setSelectedIndex(0);
		// Años desde 2014 hasta el siguiente al actual
		for (int i = 2014; i <= PayrollReport.currentYear + 1; i++) this.yearBox.addItem(i);
		this.yearBox.setSelectedItem(PayrollReport.currentYear);

		LinkLabel label = GuiUtils.createLinkLabel(
				"Resolución 2a./J. 107/2018 (10a.). LOS MINUTOS O FRACCIONES DE HORA SÓLO SON PAGABLES SI EN EL PERIODO DE UNA SEMANA FORMAN HORAS COMPLETAS",
				Color.blue);

		// The columns hold periodicity, year, period, the bulk button and the ENTER hint. The last
		// row grows so the content panel fills the space.
		JPanel panel = new JPanel(new MigLayout("insets 0", "[100!]15[80!]15[240!]10[][fill,grow]", "[]5[]5[]10[fill,grow]"));
		panel.add(DefaultComponentFactory.getInstance().createSeparator("Seleccione un periodo para proporcionar la asistencia"), "span, growx, wrap");
		panel.add(this.periodicityBox, "growx");
		panel.add(this.yearBox, "growx");
		panel.add(this.periodBox, "growx");
		panel.add(GuiUtils.createButton(new ApplyToSelectedAction(this)));
		panel.add(GuiUtils.createSimpleLabel("(presionar ENTER para guardar el cambio de horas)"), "wrap");
		panel.add(label, "span, wrap 10");
		// An empty holder whose children rebuildContent replaces each time the selection changes.
		this.contentPanel = new JPanel(new BorderLayout());
		panel.add(this.contentPanel, "span, grow");

		this.periodicityBox.addItemListener(this);
		this.yearBox.addItemListener(this);
		this.periodBox.addItemListener(this);
		label.addMouseListener(new PdfLinkListener(this));
		return panel;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo box fires DESELECTED for the old item and SELECTED for the new one, and only the
		// second leads to work.
		if (e.getStateChange() != ItemEvent.SELECTED) return;
		try {
			// A new periodicity or year changes which periods exist, so periods are reloaded,
			// which also rebuilds the grid. A new period only needs a rebuild.
			if (e.getSource() == this.periodicityBox || e.getSource() == this.yearBox) reloadPeriods();
			else rebuildContent();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure while reloading is shown as an error dialog instead of escaping the
			// listener.
			JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Queries the periods for the chosen periodicity and year in period order, pairs each with its
	 * payroll calculation (null when it has none), picks a default period and rebuilds.
	 */
	private void reloadPeriods() {
		String periodicity = (String) this.periodicityBox.getSelectedItem();
		Number year = (Number) this.yearBox.getSelectedItem();
		// Detached so that removeAllItems and addItem, which change the selection, do not each
		// call rebuildContent. It is reattached after the default is set.
		this.periodBox.removeItemListener(this);
		this.periodBox.removeAllItems();
		List<PeriodoNominaDto> periods = getPayrollService().findPeriodosNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.periodicidad", periodicity), FilterFactory.eq("e.anio", year) }), CollectionUtils.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);
		// When the payroll service returns no periods, the company service is asked with the same
		// filters and order.
		if (periods.size() == 0) periods = getCompanyService().findPeriodosNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.periodicidad", periodicity), FilterFactory.eq("e.anio", year) }), CollectionUtils.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);
		List<CalculoNominaDto> calculations = getPayrollService().findCalculosNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.periodicidad", periodicity), FilterFactory.eq("e.anio", year) }), CollectionUtils.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);
		Map<Integer, CalculoNominaDto> calculationsByPeriod = new HashMap<>();
		for (Iterator<CalculoNominaDto> calculationIterator = calculations.iterator(); calculationIterator.hasNext(); ) {
			CalculoNominaDto calculo = calculationIterator.next();
			// Keyed by period number. If two calculations share a number, the later one in the
			// list wins.
			calculationsByPeriod.put(calculo.getPeriodo(), calculo);
		}
		for (PeriodoNominaDto periodoNominaDto : periods) {
			PayrollPeriod period = new PayrollPeriod(calculationsByPeriod.get(periodoNominaDto.getPeriodo()), periodoNominaDto);
			this.periodBox.addItem(period);
		}
		// Selects the index equal to the number of calculations. With 24 periods and 5
		// calculations, index 5 (the sixth period) is chosen. When there are at least as many
		// calculations as periods, the last period is chosen. With no periods this gives -1, which
		// clears the selection and leads to the not-created message.
		int i = calculationsByPeriod.size() < periods.size() ? calculationsByPeriod.size() : periods.size() - 1;
		this.periodBox.setSelectedIndex(i);
		this.periodBox.addItemListener(this);
		// The periodicity may have changed, so the cached employee rows are dropped before
		// rebuilding.
		this.employeeRows = null;
		rebuildContent();
	}

	@Override
	protected void reloadData() {
		// The selectors are disabled while the controller is inactive, and rebuildContent then
		// leaves the grid empty.
		this.periodicityBox.setEnabled(this.getController().isActive());
		this.yearBox.setEnabled(this.getController().isActive());
		this.periodBox.setEnabled(this.getController().isActive());
		this.employeeRows = null;
		if (this.getController().isActive()) reloadPeriods();
		else rebuildContent();
	}

	/**
	 * Empties the content and all four lookup maps before building a new view, so fields from the
	 * previous grid can no longer be looked up for saving or focus.
	 */
	private void rebuildContent() {
		this.contentPanel.removeAll();
		this.contentPanel.setLayout(new BorderLayout());
		this.dayCellsByEmployee.clear();
		this.employeeIdByCheckBox.clear();
		this.rowByField.clear();
		this.nextFieldMap.clear();
		if (this.getController().isActive()) this.contentPanel.add(createPeriodView(), "Center");
		this.contentPanel.updateUI();
	}

	/**
	 * A null selected period means the period list is empty, so a message saying where periods are
	 * created replaces the grid.
	 */
	private JComponent createPeriodView() { return this.periodBox.getSelectedItem() != null ? buildDayGrid() : new JPanel(new MigLayout()) {{ add(GuiUtils.createBoldSizedLabel("El periodo no ha sido creado, vaya a Global -> Periodos y Fórmulas de Nómina para crearlo", 24), "gapleft 50, gaptop 50"); }}; }

	/**
	 * Employees are queried only when the cache is empty, while overtime records are queried on
	 * every build, so saved values always come from the service.
	 */
	private JComponent buildDayGrid() {
		String periodicity = (String) this.periodicityBox.getSelectedItem();
		PayrollPeriod period = (PayrollPeriod) this.periodBox.getSelectedItem();
		if (this.employeeRows == null) {
			// Only employees with status Alta and the selected periodicity, sorted by first name
			// and then by both surnames.
			List<EmpleadoNominaDto> employees = getPayrollService().findEmpleadosNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.status", "Alta"), FilterFactory.eq("e.periodicidad", periodicity) }), CollectionUtils.toList(new Order[] { Order.asc("e.nombre"), Order.asc("e.paterno"), Order.asc("e.materno") }), -1, -1);
			this.employeeRows = new ArrayList<>();
			for (EmpleadoNominaDto employee : employees) this.employeeRows.add(new EmployeeRow2(this, employee));
		}
		// Overtime records filtered on the period's start and end dates and on the employee
		// periodicity.
		List<TiempoExtraDto> extraHoursList = getPayrollService().findTiemposExtra(CollectionUtils.toList(new Filter[] { FilterFactory.bw("e.fecha", period.getStart(), period.getEnd()), FilterFactory.eq("empl.periodicidad", periodicity) }), null, -1, -1);
		Map<String, TiempoExtraDto> extraHoursByKey = new HashMap<>();
		// The key is the employee id, an underscore and the formatted date, such as 17_ followed
		// by the date. The per-cell lookup below builds the same key, so both must use the same
		// formatter.
		for (TiempoExtraDto extraHours : extraHoursList) extraHoursByKey.put(Integer.toString(extraHours.getEmpleadoId()) + "_" + extraHours.getFecha().format(LocalDateUtils.SimpleDateFormat), extraHours);
		Map<Integer, JLabel> nameLabels = new HashMap<>();
		int i = 0;
		for (Object rowObject : this.employeeRows) {
			EmployeeRow2 row = (EmployeeRow2) rowObject;
			JLabel label = GuiUtils.createSimpleLabel(String.format("(%s) %s %s", (row.employee).getNumero(), (row.employee).getNombre(), (row.employee).getPaterno()));
			label.setToolTipText(String.format("%s %s %s (%s)", (row.employee).getNombre(), (row.employee).getPaterno(), (row.employee).getMaterno(), (row.employee).getDiaDescanso()));
			// The widest name label sets the fixed first-column width of both the header and the
			// grid, so their columns line up.
			i = Math.max(i, label.getPreferredSize().width);
			nameLabels.put(row.employee.getId(), label);
		}
		// In MigLayout, columns beyond those specified reuse the last spec, so every day column is
		// a fixed 60 pixels.
		JPanel gridPanel = new JPanel(new MigLayout("insets 0", String.format("[%s]5[]10[60!]", i)));
		
		JPanel headerPanel = new JPanel(new MigLayout("insets 0", String.format("[%s]5[]10[60!]", i))) {
			{
				add(GuiUtils.createBoldLabel("Empleado"), "al c");
				add(GuiUtils.createBoldLabel("Todo"), "al c");
				// Inclusive of the end date, giving one header per day, in the same order as the
				// cells below.
				for (LocalDate date = (period).getStart(); LocalDateUtils.lte(date, (period).getEnd()); date = date.plusDays(1L)) {
					// The first three letters of the weekday name in lower case, then the
					// two-digit day, so the 5th ends in /05.
					String dayName = StringUtils.substring(CfdiReportUtils.dayOfWeekName(date.getDayOfWeek()), 0, 3).toLowerCase();
					add(GuiUtils.createBoldLabel(dayName + "/" + FormatUtils.TwoDigitsFormat.format(date.getDayOfMonth())), "al c");
				}
			}
		};
		JSeparator separator = new JSeparator();
		headerPanel.add(separator, "newline, span, growx");
		
		int j = 0;
		KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
		SaveHoursAction saveAction = new SaveHoursAction(this);
		BigDecimalTextField previousField = null;
		for (Object rowObject : this.employeeRows) {
			EmployeeRow2 row = (EmployeeRow2) rowObject;
			// A separator goes before every row except the first. j only records whether a row has
			// already been added.
			if (j != 0) gridPanel.add(new JSeparator(), "newline, span, growx, wrap");
			else j = 1;
			gridPanel.add(nameLabels.get((row.employee).getId()));
			gridPanel.add(row.selectBox, "al c");
			this.employeeIdByCheckBox.put(row.selectBox, row.employee.getId());
			ArrayList<DayCell> cells = new ArrayList<>();
			for (LocalDate date = period.getStart(); LocalDateUtils.lte(date, period.getEnd()); date = date.plusDays(1L)) {
				TiempoExtraDto extraHours = extraHoursByKey.get(Integer.toString(row.employee.getId()) + "_" + date.format(LocalDateUtils.SimpleDateFormat));
				// A day with no stored record gets a new record with null hours for this employee
				// and date, ready to be saved if edited.
				if (extraHours == null) {
					extraHours = new TiempoExtraDto();
					extraHours.setEmpleadoId(row.employee.getId());
					extraHours.setFecha(date);
					extraHours.setHoras(null);
				}
				DayCell cell = new DayCell(this, extraHours);
				gridPanel.add(cell, "al c");
				cells.add(cell);
				// All fields share one SaveHoursAction, bound to ENTER under the key guardar.
				cell.hoursField.getInputMap().put(enterKey, "guardar");
				cell.hoursField.getActionMap().put("guardar", saveAction);
				this.employeeIdByCheckBox.put(cell.selectBox, row.employee.getId());
				this.rowByField.put(cell.hoursField, cell);
				// Fields are linked across rows, so ENTER on an employee's last day moves to the
				// next employee's first day.
				if (previousField != null) this.nextFieldMap.put(previousField, cell.hoursField);
				previousField = cell.hoursField;
			}
			this.dayCellsByEmployee.put(row.employee.getId(), cells);
		}
		JPanel panel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]5[fill,grow]"));
		panel.add(headerPanel, "growx, wrap");
		panel.add(SwingHelper.createScrollPane(gridPanel), "grow");
		return panel;
	}

	/**
	 * Gathers the checked cells of all employees, asks once for an amount starting at zero, and
	 * saves it into each cell. Cancelling the dialog changes nothing.
	 */
	final void assignHoursToSelected() {
		List<DayCell> selectedCells = new ArrayList<>();
		for (EmployeeRow2 row : this.employeeRows) {
			List<DayCell> cells = this.dayCellsByEmployee.get(row.employee.getId());
			for (DayCell cell : cells) CfdiReportUtils.addIfNotNullAndFlag(selectedCells, cell.selectBox.isSelected(), cell);
		}
		// Propagates to ApplyToSelectedAction.perform, which does not catch it.
		if (selectedCells.size() == 0) throw new RuntimeException("No existen asistencias seleccionadas");
		AmountCaptureDialog dialog = new AmountCaptureDialog(getWindow(), "Horas Extra", 2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat, false, true);
		dialog.setTitle("Indicar Horas Extras");
		dialog.setFormTitle("Indicar Horas Extras");
		dialog.setFormDescription("Indique una cantidad");
		if (dialog.showWithAmount(NumericUtils.ZERO)) {
			BigDecimal hours = dialog.getAmount();
			for (DayCell cell : selectedCells) {
				// The field is set first because saveDayHours reads the value from the field.
				// Entering zero therefore cancels each checked day's stored record.
				cell.hoursField.setValue(hours);
				saveDayHours(cell);
			}
		}
	}

	/**
	 * Saves a cell's field value. Negative values are refused with a message, an unchanged value
	 * does nothing, zero cancels the stored record and resets the cell, and any other value is
	 * saved and the returned id kept.
	 */
	void saveDayHours(DayCell cell) {
		BigDecimal hours = NumericUtils.safeBg(cell.hoursField.getValue());
		if (NumericUtils.ltZero(hours)) {
			JOptionPane.showMessageDialog(getWindow(), "No se permiten horas extras negativas", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Avoids a service call when the value equals what the cell last held, for example
		// pressing ENTER again on 2.00 right after saving 2.00.
		if (NumericUtils.eq(NumericUtils.safeBg(cell.extraHours.getHoras()), hours)) return;
		if (NumericUtils.eqZero(hours)) {
			getRecordService().cancelTiempoExtra(cell.extraHours.getId());
			// After cancelling, the hours, id and field are reset, so the cell returns to the
			// unsaved state that buildDayGrid creates.
			cell.extraHours.setHoras(null);
			cell.extraHours.setId(0);
			cell.hoursField.setValue(null);
		} else {
			cell.extraHours.setHoras(hours);
			int i = getRecordService().saveTiempoExtra(cell.extraHours);
			// The returned id is kept so later edits and cancels refer to the same record.
			cell.extraHours.setId(i);
		}
	}

	/**
	 * Follows the next-field chain recursively past disabled fields, and does nothing when the
	 * field has no successor.
	 */
	protected void focusNextField(JComponent field) {
		JComponent nextField = this.nextFieldMap.get(field);
		if (nextField != null) {
			if (nextField.isEnabled()) nextField.requestFocus();
			else focusNextField(nextField);
		}
	}
}
