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

/**
 * Grid for entering overtime hours per employee and per day of the selected payroll period. ENTER
 * in a day field saves that day and moves focus to the next field.
 */
public class OvertimePanel extends AbstractFormPanel implements ItemListener {
	JComboBox periodicityBox;
	JComboBox yearBox;
	JComboBox periodBox;
	List<EmployeeRow2> employeeRows;
	JPanel contentPanel;
	/**
	 * Keyed by employee id; each list holds that employee's day cells in date order, from the
	 * period start to its end.
	 */
	Map<Integer, List<DayCell>> dayCellsByEmployee;
	/**
	 * Holds both the employee-row box and every day box, so either kind of box can find its
	 * employee.
	 */
	Map<JCheckBox, Integer> employeeIdByCheckBox;
	Map<BigDecimalTextField, DayCell> rowByField;
	/**
	 * Links each hours field to the one after it in grid order, across employees. The last field
	 * has no entry.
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
		// These maps are cleared and refilled on every rebuild, because the cells they point to
		// are recreated each time.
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
		this.periodicityBox.setSelectedIndex(0);
		// Años desde 2014 hasta el siguiente al actual
		for (int i = 2014; i <= PayrollReport.currentYear + 1; i++) this.yearBox.addItem(i);
		this.yearBox.setSelectedItem(PayrollReport.currentYear);

		LinkLabel label = GuiUtils.createLinkLabel(
				"Resolución 2a./J. 107/2018 (10a.). LOS MINUTOS O FRACCIONES DE HORA SÓLO SON PAGABLES SI EN EL PERIODO DE UNA SEMANA FORMAN HORAS COMPLETAS",
				Color.blue);

		JPanel panel = new JPanel(new MigLayout("insets 0", "[100!]15[80!]15[240!]10[][fill,grow]", "[]5[]5[]10[fill,grow]"));
		panel.add(DefaultComponentFactory.getInstance().createSeparator("Seleccione un periodo para proporcionar la asistencia"), "span, growx, wrap");
		panel.add(this.periodicityBox, "growx");
		panel.add(this.yearBox, "growx");
		panel.add(this.periodBox, "growx");
		panel.add(GuiUtils.createButton(new ApplyToSelectedAction(this)));
		panel.add(GuiUtils.createSimpleLabel("(presionar ENTER para guardar el cambio de horas)"), "wrap");
		panel.add(label, "span, wrap 10");
		this.contentPanel = new JPanel(new BorderLayout());
		panel.add(this.contentPanel, "span, grow");

		// Listeners are attached only after the initial selections, so setting up the boxes does
		// not trigger a load.
		this.periodicityBox.addItemListener(this);
		this.yearBox.addItemListener(this);
		this.periodBox.addItemListener(this);
		label.addMouseListener(new PdfLinkListener(this));
		return panel;
	}

	@Override
	public void itemStateChanged(ItemEvent paramItemEvent) {
		// 1 is ItemEvent.SELECTED. Deselection events are ignored, so each change is handled once.
		if (paramItemEvent.getStateChange() != 1) return;
		try {
			// A periodicity or year change reloads the period list. A period change only rebuilds
			// the grid.
			if (paramItemEvent.getSource() == this.periodicityBox || paramItemEvent.getSource() == this.yearBox) reloadPeriods();
			else rebuildContent();
		} catch (Exception localException) {
			localException.printStackTrace();
			JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(localException), "Error", 0);
		}
	}

	/**
	 * Fills the period box for the chosen periodicity and year, then rebuilds the grid for the
	 * employees of that periodicity.
	 */
	private void reloadPeriods() {
		String str = (String) this.periodicityBox.getSelectedItem();
		Number localNumber = (Number) this.yearBox.getSelectedItem();
		// The period box listener is removed while the box is refilled, so removeAllItems and
		// addItem do not rebuild the grid for each item.
		this.periodBox.removeItemListener(this);
		this.periodBox.removeAllItems();
		List<PeriodoNominaDto> f1 = getPayrollService().findPeriodosNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.periodicidad", str), FilterFactory.eq("e.anio", localNumber) }), CollectionUtils.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);
		// Falls back to the company service when the payroll service returns no periods.
		if (f1.size() == 0) f1 = getCompanyService().findPeriodosNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.periodicidad", str), FilterFactory.eq("e.anio", localNumber) }), CollectionUtils.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);
		List<CalculoNominaDto> f2 = getPayrollService().findCalculosNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.periodicidad", str), FilterFactory.eq("e.anio", localNumber) }), CollectionUtils.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);
		// Maps calculations by period number. A period with no calculation gets a null
		// calculation.
		Map<Integer, CalculoNominaDto> localHashMap = new HashMap<>();
		for (Iterator<CalculoNominaDto> f2Iterator = f2.iterator(); f2Iterator.hasNext(); ) {
			CalculoNominaDto localCalculoNominaDto = f2Iterator.next();
			localHashMap.put(localCalculoNominaDto.getPeriodo(), localCalculoNominaDto);
		}
		for (PeriodoNominaDto periodoNominaDto : f1) {
			PayrollPeriod localPayrollPeriod = new PayrollPeriod(localHashMap.get(periodoNominaDto.getPeriodo()), periodoNominaDto);
			this.periodBox.addItem(localPayrollPeriod);
		}
		// Selects the index equal to the number of calculations when there are fewer calculations
		// than periods. For example, 26 periods and 3 calculations select index 3, the fourth
		// period. Otherwise the last period is selected. With no periods this is -1, which clears
		// the selection and shows the message view.
		int i = localHashMap.size() < f1.size() ? localHashMap.size() : f1.size() - 1;
		this.periodBox.setSelectedIndex(i);
		this.periodBox.addItemListener(this);
		// Forces the employee list to be reloaded for the new periodicity.
		this.employeeRows = null;
		rebuildContent();
	}

	@Override
	protected void reloadData() {
		this.periodicityBox.setEnabled(this.getController().isActive());
		this.yearBox.setEnabled(this.getController().isActive());
		this.periodBox.setEnabled(this.getController().isActive());
		this.employeeRows = null;
		if (this.getController().isActive()) reloadPeriods();
		else rebuildContent();
	}

	private void rebuildContent() {
		this.contentPanel.removeAll();
		this.contentPanel.setLayout(new BorderLayout());
		this.dayCellsByEmployee.clear();
		this.employeeIdByCheckBox.clear();
		this.rowByField.clear();
		this.nextFieldMap.clear();
		// With no active controller the panel stays empty.
		if (this.getController().isActive()) this.contentPanel.add(createPeriodView(), "Center");
		this.contentPanel.updateUI();
	}

	/**
	 * A null selected period shows the message view instead of the grid.
	 */
	private JComponent createPeriodView() { return this.periodBox.getSelectedItem() != null ? buildDayGrid() : new JPanel(new MigLayout()) {{ add(GuiUtils.createBoldSizedLabel("El periodo no ha sido creado, vaya a Global -> Periodos y Fórmulas de Nómina para crearlo", 24), "gapleft 50, gaptop 50"); }}; }

	private JComponent buildDayGrid() {
		String str = (String) this.periodicityBox.getSelectedItem();
		PayrollPeriod localPayrollPeriod = (PayrollPeriod) this.periodBox.getSelectedItem();
		// Employee rows are kept across period changes and reloaded only after being reset to
		// null, so the row boxes survive a period switch.
		if (this.employeeRows == null) {
			// Only employees with status "Alta" and the selected periodicity, ordered by name,
			// then paternal and maternal surname.
			List<EmpleadoNominaDto> f1 = getPayrollService().findEmpleadosNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.status", "Alta"), FilterFactory.eq("e.periodicidad", str) }), CollectionUtils.toList(new Order[] { Order.asc("e.nombre"), Order.asc("e.paterno"), Order.asc("e.materno") }), -1, -1);
			this.employeeRows = new ArrayList<>();
			for (EmpleadoNominaDto localEmpleadoNominaDto : f1) this.employeeRows.add(new EmployeeRow2(this, localEmpleadoNominaDto));
		}
		List<TiempoExtraDto> f1 = getPayrollService().findTiemposExtra(CollectionUtils.toList(new Filter[] { FilterFactory.bw("e.fecha", localPayrollPeriod.getStart(), localPayrollPeriod.getEnd()), FilterFactory.eq("empl.periodicidad", str) }), null, -1, -1);
		Map<String, TiempoExtraDto> localHashMap = new HashMap<>();
		// The key is the employee id, "_" and the formatted date. The lookup while building cells
		// must use the same format. If two records share a key, the last one wins.
		for (TiempoExtraDto localTiempoExtraDto : f1) localHashMap.put(Integer.toString(localTiempoExtraDto.getEmpleadoId()) + "_" + localTiempoExtraDto.getFecha().format(LocalDateUtils.SimpleDateFormat), localTiempoExtraDto);
		Map<Integer, JLabel> localHashMap1 = new HashMap<>();
		int i = 0;
		for (Object localObject6 : this.employeeRows) {
			EmployeeRow2 localEmployeeRow = (EmployeeRow2) localObject6;
			JLabel localJLabel = GuiUtils.createSimpleLabel(String.format("(%s) %s %s", (localEmployeeRow.employee).getNumero(), (localEmployeeRow.employee).getNombre(), (localEmployeeRow.employee).getPaterno()));
			localJLabel.setToolTipText(String.format("%s %s %s (%s)", (localEmployeeRow.employee).getNombre(), (localEmployeeRow.employee).getPaterno(), (localEmployeeRow.employee).getMaterno(), (localEmployeeRow.employee).getDiaDescanso()));
			// The widest name label sets the fixed first column. Header and body use the same
			// column spec so their columns line up.
			i = Math.max(i, localJLabel.getPreferredSize().width);
			localHashMap1.put(localEmployeeRow.employee.getId(), localJLabel);
		}
		JPanel localJPanel1 = new JPanel(new MigLayout("insets 0", String.format("[%s]5[]10[60!]", i)));
		
		// The header is a separate panel outside the scroll pane, so it stays visible while the
		// rows scroll. MigLayout repeats the last column constraint, so every day column is 60 px
		// wide.
		JPanel localJPanel2 = new JPanel(new MigLayout("insets 0", String.format("[%s]5[]10[60!]", i))) {
			{
				add(GuiUtils.createBoldLabel("Empleado"), "al c");
				add(GuiUtils.createBoldLabel("Todo"), "al c");
				for (LocalDate localLocalDate = (localPayrollPeriod).getStart(); LocalDateUtils.lte(localLocalDate, (localPayrollPeriod).getEnd()); localLocalDate = localLocalDate.plusDays(1L)) {
					// The header text is the first three letters of the day name in lower case, a
					// slash and the two-digit day of the month.
					String str = StringUtils.substring(CfdiReportUtils.dayOfWeekName(localLocalDate.getDayOfWeek()), 0, 3).toLowerCase();
					add(GuiUtils.createBoldLabel(str + "/" + FormatUtils.TwoDigitsFormat.format(localLocalDate.getDayOfMonth())), "al c");
				}
			}
		};
		JSeparator localJSeparator = new JSeparator();
		localJPanel2.add(localJSeparator, "newline, span, growx");
		
		int j = 0;
		KeyStroke localKeyStroke = KeyStroke.getKeyStroke("pressed ENTER");
		SaveHoursAction localSaveHoursAction = new SaveHoursAction(this);
		BigDecimalTextField localBigDecimalTextField = null;
		for (Object localObject2 : this.employeeRows) {
			EmployeeRow2 localEmployeeRow = (EmployeeRow2) localObject2;
			// Adds a separator before every row except the first.
			if (j != 0) localJPanel1.add(new JSeparator(), "newline, span, growx, wrap");
			else j = 1;
			localJPanel1.add(localHashMap1.get((localEmployeeRow.employee).getId()));
			localJPanel1.add(localEmployeeRow.selectBox, "al c");
			this.employeeIdByCheckBox.put(localEmployeeRow.selectBox, localEmployeeRow.employee.getId());
			ArrayList<DayCell> localArrayList = new ArrayList<>();
			for (LocalDate localLocalDate = localPayrollPeriod.getStart(); LocalDateUtils.lte(localLocalDate, localPayrollPeriod.getEnd()); localLocalDate = localLocalDate.plusDays(1L)) {
				TiempoExtraDto localTiempoExtraDto = localHashMap.get(Integer.toString(localEmployeeRow.employee.getId()) + "_" + localLocalDate.format(LocalDateUtils.SimpleDateFormat));
				// A day with no stored record gets an unsaved placeholder with null hours, which
				// the first save creates.
				if (localTiempoExtraDto == null) {
					localTiempoExtraDto = new TiempoExtraDto();
					localTiempoExtraDto.setEmpleadoId(localEmployeeRow.employee.getId());
					localTiempoExtraDto.setFecha(localLocalDate);
					localTiempoExtraDto.setHoras(null);
				}
				DayCell localDayCell = new DayCell(this, localTiempoExtraDto);
				localJPanel1.add(localDayCell, "al c");
				localArrayList.add(localDayCell);
				// ENTER is bound on each field's focused input map to one shared save action.
				localDayCell.hoursField.getInputMap().put(localKeyStroke, "guardar");
				localDayCell.hoursField.getActionMap().put("guardar", localSaveHoursAction);
				this.employeeIdByCheckBox.put(localDayCell.selectBox, localEmployeeRow.employee.getId());
				this.rowByField.put(localDayCell.hoursField, localDayCell);
				// The previous field carries over between employees, so the last day of one row
				// links to the first day of the next.
				if (localBigDecimalTextField != null) this.nextFieldMap.put(localBigDecimalTextField, localDayCell.hoursField);
				localBigDecimalTextField = localDayCell.hoursField;
			}
			this.dayCellsByEmployee.put(localEmployeeRow.employee.getId(), localArrayList);
		}
		JPanel localJPanel3 = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]5[fill,grow]"));
		localJPanel3.add(localJPanel2, "growx, wrap");
		localJPanel3.add(SwingHelper.createScrollPane(localJPanel1), "grow");
		return localJPanel3;
	}

	/**
	 * Applies one captured amount to every selected day cell and saves each cell in turn. A zero
	 * amount deletes the existing records of those days.
	 */
	final void assignHoursToSelected() {
		List<DayCell> localArrayList = new ArrayList<>();
		for (EmployeeRow2 localEmployeeRow : this.employeeRows) {
			List<DayCell> localList = this.dayCellsByEmployee.get(localEmployeeRow.employee.getId());
			for (DayCell localDayCell : localList) CfdiReportUtils.addIfNotNullAndFlag(localArrayList, localDayCell.selectBox.isSelected(), localDayCell);
		}
		// Throws when no day is selected, before any dialog is shown.
		if (localArrayList.size() == 0) throw new RuntimeException("No existen asistencias seleccionadas");
		AmountCaptureDialog localAmountCaptureDialog = new AmountCaptureDialog(getWindow(), "Horas Extra", 2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat, false, true);
		localAmountCaptureDialog.setTitle("Indicar Horas Extras");
		localAmountCaptureDialog.setFormTitle("Indicar Horas Extras");
		localAmountCaptureDialog.setFormDescription("Indique una cantidad");
		if (localAmountCaptureDialog.showWithAmount(NumericUtils.ZERO)) {
			BigDecimal localBigDecimal = localAmountCaptureDialog.getAmount();
			for (DayCell localDayCell : localArrayList) {
				localDayCell.hoursField.setValue(localBigDecimal);
				saveDayHours(localDayCell);
			}
		}
	}

	/**
	 * Saves, updates or deletes the record behind one cell, depending on the value in its field.
	 */
	void saveDayHours(DayCell paramDayCell) {
		BigDecimal localBigDecimal = NumericUtils.safeBg((BigDecimal) paramDayCell.hoursField.getValue());
		// A negative value is rejected without touching the record. The field keeps the value
		// until focus leaves it.
		if (NumericUtils.ltZero(localBigDecimal)) {
			JOptionPane.showMessageDialog(getWindow(), "No se permiten horas extras negativas", "Error", 0);
			return;
		}
		// An unchanged value makes no service call.
		if (NumericUtils.eq(NumericUtils.safeBg(paramDayCell.extraHours.getHoras()), localBigDecimal)) return;
		// Zero deletes the record and resets the id to 0 and the hours to null, so a later nonzero
		// value creates a new record.
		if (NumericUtils.eqZero(localBigDecimal)) {
			getRecordService().cancelTiempoExtra(paramDayCell.extraHours.getId());
			paramDayCell.extraHours.setHoras(null);
			paramDayCell.extraHours.setId(0);
			paramDayCell.hoursField.setValue(null);
		} else {
			paramDayCell.extraHours.setHoras(localBigDecimal);
			int i = getRecordService().saveTiempoExtra(paramDayCell.extraHours);
			// Stores the returned id so later saves of this cell act on the same record.
			paramDayCell.extraHours.setId(i);
		}
	}

	/**
	 * Walks the chain past disabled fields. It stops silently after the last field.
	 */
	protected void focusNextField(JComponent paramJComponent) {
		JComponent localJComponent = this.nextFieldMap.get(paramJComponent);
		if (localJComponent != null) {
			if (localJComponent.isEnabled()) localJComponent.requestFocus();
			else focusNextField(localJComponent);
		}
	}
}
