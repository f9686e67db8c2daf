/*
 * Payroll attendance editor. Changing the periodicity, year or period combos drives reloadPeriods
 * and refreshGrid, which rebuild a grid with one row per active employee of that periodicity and
 * one type cell per day. While the grid is built, duplicate attendance records are removed and
 * missing day-off records are saved as DE. Afterwards applyType saves each cell's chosen type, and
 * setTypeForSelected sets one type on every checked cell. The cached employee rows and the
 * per-refresh maps of cells and checkboxes are shared by all of these, and reloadData is the entry
 * point that resets them.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor for each employee's actual attendance, one row per active employee and one cell per day
 * of the selected payroll period.
 */
public class AttendancePage extends AbstractFormPanel implements ItemListener {

	JComboBox periodicityCombo;
	JComboBox yearCombo;
	JComboBox periodCombo;
	/**
	 * Null means the rows must be reloaded. buildAttendanceGrid fills it and reuses it while only
	 * the period changes.
	 */
	List<RestDayCheckListener> employees;
	JPanel contentPanel;
	/**
	 * Rebuilt on every grid refresh, keyed by employee id; holds that employee's day cells in date
	 * order.
	 */
	Map<Integer, List<AttendanceTypePanel>> dayCellsByEmployee;
	/**
	 * Maps each row's restDayBox and each day cell's selectAllBox to its employee id. It is
	 * cleared and refilled on every grid refresh.
	 */
	Map<JCheckBox, Integer> checkBoxEmployeeIds;
	/**
	 * Used for the legend colours and, in applyType, for a cell's foreground. A code missing from
	 * it gives a null foreground.
	 */
	Map<String, Color> statusColors;
	/**
	 * One instance is shared by every day cell built on this page.
	 */
	StatusCellRenderer cellActions;

	@Override
	public String getTitle() {
		return "Nóminas » Asistencia";
	}

	@Override
	public String getDescription() {
		return "Proporcionar la asistencia ocurrida (real) de los empleados";
	}

	@Override
	protected JComponent createFormContent() {

		statusColors = new HashMap<>();
		dayCellsByEmployee = new HashMap<>();
		checkBoxEmployeeIds = new HashMap<>();
		cellActions = new StatusCellRenderer(this);

		// Attendance type codes and their display colours. IE, IM and IL share the IR colour; FG
		// and PS share the PG colour. Every code shown in a legend must have an entry here.
		statusColors.put("AT", Color.black);
		statusColors.put("DE", new Color(0xff7f27));
		statusColors.put("FA", Color.red);
		statusColors.put("IR", new Color(0x2e64fe));
		statusColors.put("IE", statusColors.get("IR"));
		statusColors.put("IM", statusColors.get("IR"));
		statusColors.put("IL", statusColors.get("IR"));
		statusColors.put("PP", new Color(0x8904b1));
		statusColors.put("VP", new Color(0xff00bf));
		statusColors.put("PG", new Color(0x298a08));
		statusColors.put("FG", statusColors.get("PG"));
		statusColors.put("PS", statusColors.get("PG"));

		this.periodicityCombo = GuiUtils.createAutocompletionComboBox();
		this.yearCombo = GuiUtils.createAutocompletionComboBox();
		this.periodCombo = GuiUtils.createAutocompletionComboBox();
		// The period combo uses the ui package's StatusCellRenderer, not this package's
		// StatusCellRenderer used for the cells.
		this.periodCombo.setRenderer(new com.belnovio.cofac.ui.StatusCellRenderer());
		periodicityCombo.addItem("Semanal");
		periodicityCombo.addItem("Decenal");
		periodicityCombo.addItem("Catorcenal");
		periodicityCombo.addItem("Quincenal");
		periodicityCombo.addItem("Mensual");
		periodicityCombo.setSelectedIndex(0);
		// Years run from 2014 through the year after the configured year.
		for (int i = 2014; i <= PayrollReport.currentYear + 1; i++) {
			yearCombo.addItem(i);
		}
		// The configured year is selected. Its item listener is attached only at the end of
		// createFormContent, so this does not trigger a reload.
		yearCombo.setSelectedItem(PayrollReport.currentYear);

		JPanel panel = new JPanel(new MigLayout("insets 0", "[100!]15[80!]15[240!]10[]5[fill,grow]",
				"[]5[]5[]5[]10[fill,grow]"));

		panel.add(DefaultComponentFactory.getInstance()
				.createSeparator("Seleccione un periodo para proporcionar la asistencia"), "span, growx, wrap");

		panel.add(periodicityCombo, "growx");
		panel.add(yearCombo, "growx");
		panel.add(periodCombo, "growx");
		panel.add(GuiUtils.createButton(new AssignAttendanceAction(this)));

		panel.add(GuiUtils
				.createSimpleLabel("(ver el rol de asistencia para conocer los días de descanso del empleado en el periodo)"),
				"wrap");

		panel.add(GuiUtils.createSimpleLabel("<html>" + formatLegend("AT", "Asistencia") + ", "
				+ formatLegend("DE", "Descanso") + ", " + formatLegend("FA", "Falta") + ", "
				+ formatLegend("IR", "Incapacidad por RT") + ", " + formatLegend("IE", "Incapacidad por Enfermedad")
				+ ", " + formatLegend("IM", "Incapacidad por Maternidad") + ", "
				+ formatLegend("IL", "Incapacidad por Licencia para cuidados de hijos con cáncer") + ", "
				+ formatLegend("PP", "Permiso por Paternidad") + "</html>"), "span, growx, wrap");

		panel.add(GuiUtils.createSimpleLabel("<html>" + formatLegend("VP", "Vacaciones YA Pagadas") + ", "
				+ formatLegend("PG", "Permiso con Goce") + ", " + formatLegend("FG", "Falta con Goce para Dia 7") + ", "
				+ formatLegend("PS", "Permiso Sin Goce") + "</html>"), "span, growx, wrap 15");

		this.contentPanel = new JPanel();
		panel.add(contentPanel, "span, grow");
		// The listeners are attached last, so filling and preselecting the combos above triggers
		// no reload.
		periodicityCombo.addItemListener(this);
		yearCombo.addItemListener(this);
		periodCombo.addItemListener(this);
		return panel;
	}

	/**
	 * Builds an HTML legend entry in the code's colour. For example, DE's 0xff7f27 becomes
	 * "#FF7F27". The code must be a key of statusColors.
	 */
	private String formatLegend(String code, String description) {
		Color color = statusColors.get(code);
		return "" + "<font color=\"" + String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue())
				+ "\"><b>" + code + "</b>-" + description + "</font>";

	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo change fires both DESELECTED and SELECTED; reacting only to SELECTED reloads
		// once per change.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			try {
				if (e.getSource() == this.periodicityCombo || e.getSource() == this.yearCombo) {
					reloadPeriods();
				} else {
					refreshGrid();
				}
			} catch (Exception ex) {
				// Errors are printed and shown in a dialog instead of being thrown out of the
				// event handler.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this.getWindow(), CatalogConstants.errorMessage(ex), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void reloadPeriods() {
		final String periodicity = (String) periodicityCombo.getSelectedItem();
		final Number selectedYear = (Number) yearCombo.getSelectedItem();
		// The listener is detached while the combo is refilled, so that removeAllItems, addItem
		// and setSelectedIndex don't each rebuild the grid. The grid is refreshed once at the end.
		this.periodCombo.removeItemListener(this);
		this.periodCombo.removeAllItems();
		// Periods are looked up by periodicity and year, sorted by period number, and the same
		// filters are used for both services.
		List<PeriodoNominaDto> periodos = getCatalogoDao()
				.findPeriodosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicity),
						FilterFactory.eq("e.anio", selectedYear)), Order.toList(Order.asc("e.periodo")), -1, -1);

		// When the payroll service has no periods for this periodicity and year, the calendar
		// service's periods are used instead.
		if (periodos.size() == 0) {
			periodos = getCompanyService()
					.findPeriodosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicity),
							FilterFactory.eq("e.anio", selectedYear)), Order.toList(Order.asc("e.periodo")), -1, -1);
		}

		List<CalculoNominaDto> calculos = getCatalogoDao()
				.findCalculosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicity),
						FilterFactory.eq("e.anio", selectedYear)), Order.toList(Order.asc("e.periodo")), -1, -1);
		// Keyed by period number; if several calculations share a period, the last one listed
		// wins.
		Map<Integer, CalculoNominaDto> calcByPeriodo = new HashMap<>();
		for (CalculoNominaDto dto : calculos) {
			calcByPeriodo.put(dto.getPeriodo(), dto);
		}

		for (PeriodoNominaDto dto : periodos) {
			// A period without a calculation gets null as its calculation.
			PayrollPeriod periodoItem = new PayrollPeriod(calcByPeriodo.get(dto.getPeriodo()), dto);
			this.periodCombo.addItem(periodoItem);
		}
		// select the first period without a payroll calculation, or the last one
		final int index = calcByPeriodo.size() < periodos.size() ? calcByPeriodo.size() : periodos.size() - 1;
		// This selection fires no item event to this page because its listener was removed above.
		this.periodCombo.setSelectedIndex(index);
		this.periodCombo.addItemListener(this);
		// Clearing the cached employees forces a reload, since the periodicity may have changed.
		this.employees = null;
		refreshGrid();
	}

	@Override
	protected void reloadData() {
		// Period selection is only possible while a company is open.
		this.periodicityCombo.setEnabled(getSession().isActive());
		this.yearCombo.setEnabled(getSession().isActive());
		this.periodCombo.setEnabled(getSession().isActive());
		// Clearing the cache means the next grid build re-reads the employees, for example after a
		// different company is opened.
		this.employees = null;
		if (getSession().isActive()) {
			reloadPeriods();
		} else {
			// With no active session, refreshGrid only empties the content panel.
			refreshGrid();
		}
	}

	private void refreshGrid() {
		contentPanel.removeAll();
		this.contentPanel.setLayout(new BorderLayout());
		// The cell maps are cleared because every cell and checkbox is recreated below.
		this.dayCellsByEmployee.clear();
		this.checkBoxEmployeeIds.clear();
		if (getSession().isActive()) {
			contentPanel.add(buildGridOrMessage(), BorderLayout.CENTER);
		}
		// The grid is swapped inside a panel that is already displayed, so it must be refreshed
		// for the change to show.
		contentPanel.updateUI();
	}

	private JComponent buildGridOrMessage() {
		// A null selection happens when the selected periodicity and year have no periods.
		if (this.periodCombo.getSelectedItem() != null) {
			return buildAttendanceGrid();
		}
		JPanel panel = new JPanel(new MigLayout());
		panel.add(GuiUtils.createBoldSizedLabel(
				"El periodo no ha sido creado, vaya a Global -> Periodos y Fórmulas de Nómina para crearlo", 24),
				"gapleft 50, gaptop 50");
		return panel;
	}

	private JComponent buildAttendanceGrid() {
		final String periodicity = (String) periodicityCombo.getSelectedItem();
		PayrollPeriod selectedPeriodo = (PayrollPeriod) periodCombo.getSelectedItem();
		// Employees are cached across period changes. They are reloaded only after a periodicity
		// or year change or a panel refresh.
		if (employees == null) {
			// Only employees with status "Alta" and the selected periodicity are listed, sorted by
			// first name, then paternal and maternal surname.
			List<EmpleadoNominaDto> empleados = getCatalogoDao().findEmpleadosNomina(
					FilterFactory.toList(FilterFactory.eq("e.status", "Alta"),
							FilterFactory.eq("e.periodicidad", periodicity)),
					Order.toList(Order.asc("e.nombre"), Order.asc("e.paterno"), Order.asc("e.materno")), -1, -1);
			this.employees = new ArrayList<RestDayCheckListener>();
			for (EmpleadoNominaDto dto : empleados) {
				employees.add(new RestDayCheckListener(this, dto));
			}
		}
		// Holidays include the company's own and those with no company.
		final List<DiaFestivoDto> holidays = getCompanyService().findDiasFestivos(FilterFactory.toList(
				FilterFactory.bw("e.fecha", selectedPeriodo.getStart(), selectedPeriodo.getEnd()),
				FilterFactory.or(FilterFactory.isNull("e.empresaid"),
						FilterFactory.eq("e.empresaid", getSession().getEmpresaId()))),
				null, -1, -1);
		// Holidays are matched by day of month only, not by full date.
		Set<Integer> holidayDays = new HashSet<>();
		for (DiaFestivoDto dto : holidays) {
			holidayDays.add(dto.getFecha().getDayOfMonth());
		}

		// Roles are grouped per employee, then per formatted date. Collectors.toMap throws
		// IllegalStateException if one employee has two roles on the same date.
		final Map<Integer, Map<String, RolAsistenciaDto>> rolesByEmployee = getCatalogoDao()
				.findRolesAsistencia(FilterFactory.toList(FilterFactory.bw("e.fecha", selectedPeriodo.getStart(), selectedPeriodo.getEnd()),
						FilterFactory.eq("empl.periodicidad", periodicity)), null, -1, -1)
				.stream()
				.collect(Collectors.groupingBy(dto -> dto.getEmpleadoId(), Collectors.toMap(
						(RolAsistenciaDto dto) -> dto.getFecha().format(LocalDateUtils.SimpleDateFormat), dto -> dto)));

		// Attendance records are grouped into lists, so duplicates on the same date survive and
		// can be trimmed below.
		final Map<Integer, Map<String, List<AsistenciaDto>>> asistenciasByEmployee = getCatalogoDao()
				.findAsistencias(FilterFactory.toList(FilterFactory.bw("e.fecha", selectedPeriodo.getStart(), selectedPeriodo.getEnd()),
						FilterFactory.eq("empl.periodicidad", periodicity)), null, -1, -1)
				.stream()
				.collect(Collectors.groupingBy(dto -> dto.getEmpleadoId(), Collectors
						.groupingBy(dto -> dto.getFecha().format(LocalDateUtils.SimpleDateFormat))));

		final JPanel panel = new JPanel(new MigLayout("insets 0", "[]5[]5[60!]"));
		panel.add(GuiUtils.createBoldLabel("Empleado"), "al c");
		panel.add(GuiUtils.createBoldLabel("Todo"), "al c");
		for (LocalDate date = selectedPeriodo.getStart(); LocalDateUtils.lte(date, selectedPeriodo.getEnd()); date = date.plusDays(1)) {
			// The header shows the first three letters of the day name, lowercased, then a slash
			// and the two-digit day of the month, so day 5 appears as 05.
			String dayName = StringUtils.substring(CfdiReportUtils.dayOfWeekName(date.getDayOfWeek()),
					0, 3).toLowerCase();
			int dayOfMonth = date.getDayOfMonth();
			panel.add(GuiUtils.createBoldLabel("" + dayName + "/" + FormatUtils.TwoDigitsFormat.format(dayOfMonth)), "al c");
		}
		for (RestDayCheckListener row : employees) {
			JLabel label = GuiUtils
					.createSimpleLabel("(" + row.employee.getNumero() + ") " + row.employee.getNombre() + " " + row.employee.getPaterno());
			label.setToolTipText("" + row.employee.getNombre() + " " + row.employee.getPaterno() + " "
					+ row.employee.getMaterno() + " (" + row.employee.getDiaDescanso() + ")");
			// The separator starts each employee row on a new line.
			panel.add(new JSeparator(), "newline, span, growx, wrap");
			panel.add(label);
			panel.add(row.restDayBox, "al c");
			this.checkBoxEmployeeIds.put(row.restDayBox, row.employee.getId());
			// An employee with no roles or attendance in the period gets empty maps, so every day
			// falls back to the defaults below.
			Map<String, RolAsistenciaDto> dayRoles = rolesByEmployee.getOrDefault(row.employee.getId(),
					Collections.emptyMap());
			Map<String, List<AsistenciaDto>> dayAsistencias = asistenciasByEmployee.getOrDefault(row.employee.getId(),
					Collections.emptyMap());
			List<AttendanceTypePanel> dayCells = new ArrayList<>();
			for (LocalDate date = selectedPeriodo.getStart(); LocalDateUtils.lte(date, selectedPeriodo.getEnd()); date = date.plusDays(1)) {
				String dateKey = date.format(LocalDateUtils.SimpleDateFormat);
				int dayOfMonth = date.getDayOfMonth();
				RolAsistenciaDto rol = dayRoles.get(dateKey);
				// the attendance role wins; otherwise the employee's rest days and holidays apply
				boolean isDayOff = rol != null ? rol.isDescanso()
						: row.restDays.contains(date.getDayOfWeek()) || holidayDays.contains(dayOfMonth);
				List<AsistenciaDto> asistencias = dayAsistencias.getOrDefault(dateKey, Collections.emptyList());
				// keep only one attendance record per day
				while (asistencias.size() > 1) {
					// The first record is kept; extra records are deleted from storage, not just
					// hidden.
					AsistenciaDto extra = asistencias.remove(1);
					getRecordService().closeRolAsistencia(extra.getId());
				}
				AsistenciaDto dto = asistencias.size() > 0 ? asistencias.get(0) : null;
				// A missing day-off record is saved right away as DE. A missing working day gets
				// an unsaved AT record with no id.
				if (dto == null) {
					dto = new AsistenciaDto();
					dto.setEmpleadoId(row.employee.getId());
					dto.setFecha(date);
					if (isDayOff) {
						dto.setTipo("DE");
						// The DE record is saved during the build, so the next refresh finds it
						// and does not create it again.
						dto.setId(getRecordService().saveAsistencia(dto, false));
					} else {
						dto.setTipo("AT");
					}
				}
				// The cell's day-off flag uses only the employee's weekly rest days, not roles or
				// holidays.
				AttendanceTypePanel cell = new AttendanceTypePanel(this, dto, cellActions, row.restDays.contains(date.getDayOfWeek()));
				panel.add(cell, "al c");
				dayCells.add(cell);
				this.checkBoxEmployeeIds.put(cell.selectAllBox, row.employee.getId());
			}
			// setTypeForSelected reads this list, so the grid must have been built for the current
			// employees before it runs.
			this.dayCellsByEmployee.put(row.employee.getId(), dayCells);
		}
		return GuiUtils.createNoBorderScroll(panel);
	}

	/**
	 * Applies one chosen type to every checked day cell across all employees.
	 */
	final void setTypeForSelected() {
		List<AttendanceTypePanel> selectedCells = new ArrayList<>();
		for (RestDayCheckListener row : employees) {
			// A cell is collected when its selectAllBox is checked.
			for (AttendanceTypePanel cell : this.dayCellsByEmployee.get(row.employee.getId())) {
				CfdiReportUtils.addIfNotNullAndFlag(selectedCells, cell.selectAllBox.isSelected(), cell);
			}
		}
		if (selectedCells.size() == 0) {
			// Thrown when no cell is checked, so the dialog is never shown.
			throw new RuntimeException("No existen asistencias seleccionadas");
		}
		// The codes offered here must match the keys of statusColors.
		List<NamedDescription> tipos = Arrays.asList(new NamedDescription("AT", "Asistencia"),
				new NamedDescription("DE", "Descanso"), new NamedDescription("FA", "Falta"),
				new NamedDescription("IR", "Incapacidad por RT"),
				new NamedDescription("IE", "Incapacidad por Enfermedad"),
				new NamedDescription("IM", "Incapacidad por Maternidad"),
				new NamedDescription("IL", "Incapacidad por Licencia para cuidados de hijos con cáncer"),
				new NamedDescription("PP", "Permiso por Paternidad"),
				new NamedDescription("VP", "Vacaciones YA Pagadas"), new NamedDescription("PG", "Permiso con Goce"),
				new NamedDescription("FG", "Falta con Goce para Dia 7"),
				new NamedDescription("PS", "Permiso sin Goce"));
		final ListSelectorDialog<NamedDescription> dialog = new ListSelectorDialog<>(getWindow(), tipos);
		dialog.setTitle("Seleccionar Tipo");
		dialog.setFormTitle("Seleccionar Tipo");
		dialog.setFormDescription("Indique solo una opción");
		// The chosen code is compared with each cell's current type, as a string.
		if (dialog.showSelector()) {
			String name = dialog.getSelected().getName();
			for (AttendanceTypePanel cell : selectedCells) {
				// Cells already showing the chosen type are left untouched.
				if (((String) cell.typeBox.getSelectedItem()).equals(name)) {
					continue;
				}
				// Setting the combo item leaves the saving to whatever reacts to the combo's
				// change. This loop does not call applyType itself.
				cell.typeBox.setSelectedItem(name);
			}
		}
	}

	/**
	 * Persists the cell's selected type and recolours its combo.
	 */
	void applyType(AttendanceTypePanel cell) {
		final String selected = (String) cell.typeBox.getSelectedItem();
		// The record is changed in place, so the cell keeps the record that was saved.
		cell.attendance.setTipo(selected);
		final int id = getRecordService().saveAsistencia(cell.attendance, true);
		// The returned id is stored, so later saves of the same cell target the same record.
		cell.attendance.setId(id);
		// The combo's text colour follows the saved type, matching the legend.
		cell.typeBox.setForeground(statusColors.get(selected));
	}

}
