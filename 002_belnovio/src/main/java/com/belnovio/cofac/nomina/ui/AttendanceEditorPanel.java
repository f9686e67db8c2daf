package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.PeriodoItemHolder.PeriodoItem;
import com.belnovio.cofac.accountpicker.PeriodoNominaRenderer;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dialogs.ListSelectionDialog;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
public class AttendanceEditorPanel extends ReportPanelBase implements ItemListener {

	JComboBox periodicityCombo;
	JComboBox yearCombo;
	JComboBox periodCombo;
	List<EmployeeDayOffToggle> employees;
	JPanel contentPanel;
	/**
	 * Rebuilt on every grid refresh, keyed by employee id; holds that employee's day cells in date
	 * order.
	 */
	Map<Integer, List<AttendanceCellPanel>> dayCellsByEmployee;
	Map<JCheckBox, Integer> checkBoxEmployeeIds;
	Map<String, Color> colorByType;
	ConstantsHelper cellActions;

	@Override
	public String getMenuPath() {
		return "Nóminas » Asistencia";
	}

	@Override
	public String getDescription() {
		return "Proporcionar la asistencia ocurrida (real) de los empleados";
	}

	@Override
	protected JComponent buildContent() {

		colorByType = new HashMap<>();
		dayCellsByEmployee = new HashMap<>();
		checkBoxEmployeeIds = new HashMap<>();
		cellActions = new ConstantsHelper(this);

		// Attendance type codes and their display colours. IE, IM and IL share the IR colour; FG
		// and PS share the PG colour. Every code shown in a legend must have an entry here.
		colorByType.put("AT", Color.black);
		colorByType.put("DE", new Color(0xff7f27));
		colorByType.put("FA", Color.red);
		colorByType.put("IR", new Color(0x2e64fe));
		colorByType.put("IE", colorByType.get("IR"));
		colorByType.put("IM", colorByType.get("IR"));
		colorByType.put("IL", colorByType.get("IR"));
		colorByType.put("PP", new Color(0x8904b1));
		colorByType.put("VP", new Color(0xff00bf));
		colorByType.put("PG", new Color(0x298a08));
		colorByType.put("FG", colorByType.get("PG"));
		colorByType.put("PS", colorByType.get("PG"));

		this.periodicityCombo = GuiUtils.createAutocompletionComboBox();
		this.yearCombo = GuiUtils.createAutocompletionComboBox();
		this.periodCombo = GuiUtils.createAutocompletionComboBox();
		this.periodCombo.setRenderer(new PeriodoNominaRenderer());
		periodicityCombo.addItem("Semanal");
		periodicityCombo.addItem("Decenal");
		periodicityCombo.addItem("Catorcenal");
		periodicityCombo.addItem("Quincenal");
		periodicityCombo.addItem("Mensual");
		periodicityCombo.setSelectedIndex(0);
		// Years run from 2014 through the year after the configured year.
		for (int i = 2014; i <= AnioConfig.anio + 1; i++) {
			yearCombo.addItem(i);
		}
		yearCombo.setSelectedItem(AnioConfig.anio);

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
		periodicityCombo.addItemListener(this);
		yearCombo.addItemListener(this);
		periodCombo.addItemListener(this);
		return panel;
	}

	/**
	 * Builds an HTML legend entry in the code's colour. For example, DE's 0xff7f27 becomes
	 * "#FF7F27". The code must be a key of colorByType.
	 */
	private String formatLegend(String code, String description) {
		Color color = colorByType.get(code);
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
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this.getParentComponent(), MonthNames.errorMessage(ex), "Error",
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
		List<PeriodoNominaDto> periodos = getNominaService()
				.findPeriodos(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicity),
						FilterFactory.eq("e.anio", selectedYear)), Order.toList(Order.asc("e.periodo")), -1, -1);

		// When the payroll service has no periods for this periodicity and year, the calendar
		// service's periods are used instead.
		if (periodos.size() == 0) {
			periodos = getCalendarioService()
					.findPeriodosAlt(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicity),
							FilterFactory.eq("e.anio", selectedYear)), Order.toList(Order.asc("e.periodo")), -1, -1);
		}

		List<CalculoNominaDto> calculos = getNominaService()
				.findCalculos(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicity),
						FilterFactory.eq("e.anio", selectedYear)), Order.toList(Order.asc("e.periodo")), -1, -1);
		// Keyed by period number; if several calculations share a period, the last one listed
		// wins.
		Map<Integer, CalculoNominaDto> calcByPeriodo = new HashMap<>();
		for (CalculoNominaDto dto : calculos) {
			calcByPeriodo.put(dto.getPeriodo(), dto);
		}

		for (PeriodoNominaDto dto : periodos) {
			PeriodoItem periodoItem = new PeriodoItem(calcByPeriodo.get(dto.getPeriodo()), dto);
			this.periodCombo.addItem(periodoItem);
		}
		// select the first period without a payroll calculation, or the last one
		final int index = calcByPeriodo.size() < periodos.size() ? calcByPeriodo.size() : periodos.size() - 1;
		this.periodCombo.setSelectedIndex(index);
		this.periodCombo.addItemListener(this);
		// Clearing the cached employees forces a reload, since the periodicity may have changed.
		this.employees = null;
		refreshGrid();
	}

	@Override
	protected void onRefresh() {
		// Period selection is only possible while payroll is active for the company.
		this.periodicityCombo.setEnabled(getEmpresaContext().isNominaActiva());
		this.yearCombo.setEnabled(getEmpresaContext().isNominaActiva());
		this.periodCombo.setEnabled(getEmpresaContext().isNominaActiva());
		this.employees = null;
		if (getEmpresaContext().isNominaActiva()) {
			reloadPeriods();
		} else {
			refreshGrid();
		}
	}

	private void refreshGrid() {
		contentPanel.removeAll();
		this.contentPanel.setLayout(new BorderLayout());
		// The cell maps are cleared because every cell and checkbox is recreated below.
		this.dayCellsByEmployee.clear();
		this.checkBoxEmployeeIds.clear();
		if (getEmpresaContext().isNominaActiva()) {
			contentPanel.add(buildGridOrMessage(), BorderLayout.CENTER);
		}
		contentPanel.updateUI();
	}

	private JComponent buildGridOrMessage() {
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
		PeriodoItem selectedPeriodo = (PeriodoItem) periodCombo.getSelectedItem();
		// Employees are cached across period changes. They are reloaded only after a periodicity
		// or year change or a panel refresh.
		if (employees == null) {
			List<EmpleadoNominaDto> empleados = getNominaService().findEmpleados(
					FilterFactory.toList(FilterFactory.eq("e.status", "Alta"),
							FilterFactory.eq("e.periodicidad", periodicity)),
					Order.toList(Order.asc("e.nombre"), Order.asc("e.paterno"), Order.asc("e.materno")), -1, -1);
			this.employees = new ArrayList<EmployeeDayOffToggle>();
			for (EmpleadoNominaDto dto : empleados) {
				employees.add(new EmployeeDayOffToggle(this, dto));
			}
		}
		// Holidays include the company's own and those with no company.
		final List<DiaFestivoDto> holidays = getCalendarioService().findDiasFestivos(FilterFactory.toList(
				FilterFactory.between("e.fecha", selectedPeriodo.getInicio(), selectedPeriodo.getFin()),
				FilterFactory.or(FilterFactory.isNul("e.empresaid"),
						FilterFactory.eq("e.empresaid", getEmpresaContext().getEmpresaId()))),
				null, -1, -1);
		// Holidays are matched by day of month only, not by full date.
		Set<Integer> holidayDays = new HashSet<>();
		Calendar calendar = DateUtils.getCalendar();
		for (DiaFestivoDto dto : holidays) {
			calendar.setTime(dto.getFecha());
			holidayDays.add(calendar.get(Calendar.DAY_OF_MONTH));
		}

		// Roles are grouped per employee, then per formatted date. Collectors.toMap throws
		// IllegalStateException if one employee has two roles on the same date.
		final Map<Integer, Map<String, RolAsistenciaDto>> rolesByEmployee = getNominaService()
				.findRoles(FilterFactory.toList(FilterFactory.between("e.fecha", selectedPeriodo.getInicio(), selectedPeriodo.getFin()),
						FilterFactory.eq("empl.periodicidad", periodicity)), null, -1, -1)
				.stream()
				.collect(Collectors.groupingBy(dto -> dto.getEmpleadoId(), Collectors.toMap(
						(RolAsistenciaDto dto) -> FormatUtils.SimpleDateFormat.format(dto.getFecha()), dto -> dto)));

		// Attendance records are grouped into lists, so duplicates on the same date survive and
		// can be trimmed below.
		final Map<Integer, Map<String, List<AsistenciaDto>>> asistenciasByEmployee = getNominaService()
				.findAsistencias(FilterFactory.toList(FilterFactory.between("e.fecha", selectedPeriodo.getInicio(), selectedPeriodo.getFin()),
						FilterFactory.eq("empl.periodicidad", periodicity)), null, -1, -1)
				.stream()
				.collect(Collectors.groupingBy(dto -> dto.getEmpleadoId(), Collectors
						.groupingBy(dto -> FormatUtils.SimpleDateFormat.format(dto.getFecha()))));

		final JPanel panel = new JPanel(new MigLayout("insets 0", "[]5[]5[60!]"));
		panel.add(GuiUtils.createBoldLabel("Empleado"), "al c");
		panel.add(GuiUtils.createBoldLabel("Todo"), "al c");
		calendar.setTime(selectedPeriodo.getInicio());
		while (DateUtils.lte(calendar.getTime(), selectedPeriodo.getFin())) {
			String dayName = StringUtils.substring(AppHelpers.dayName(calendar.get(Calendar.DAY_OF_WEEK)),
					0, 3).toLowerCase();
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			panel.add(GuiUtils.createBoldLabel("" + dayName + "/" + FormatUtils.TwoDigitsFormat.format(dayOfMonth)), "al c");
			calendar.add(Calendar.DAY_OF_YEAR, +1);
		}
		for (EmployeeDayOffToggle row : employees) {
			JLabel label = GuiUtils
					.createSimpleLabel("(" + row.employee.getNumero() + ") " + row.employee.getNombre() + " " + row.employee.getPaterno());
			label.setToolTipText("" + row.employee.getNombre() + " " + row.employee.getPaterno() + " "
					+ row.employee.getMaterno() + " (" + row.employee.getDiaDescanso() + ")");
			// The separator starts each employee row on a new line.
			panel.add(new JSeparator(), "newline, span, growx, wrap");
			panel.add(label);
			panel.add(row.checkBox, "al c");
			this.checkBoxEmployeeIds.put(row.checkBox, row.employee.getId());
			Map<String, RolAsistenciaDto> dayRoles = rolesByEmployee.getOrDefault(row.employee.getId(),
					Collections.emptyMap());
			Map<String, List<AsistenciaDto>> dayAsistencias = asistenciasByEmployee.getOrDefault(row.employee.getId(),
					Collections.emptyMap());
			List<AttendanceCellPanel> dayCells = new ArrayList<>();
			calendar.setTime(selectedPeriodo.getInicio());
			while (DateUtils.lte(calendar.getTime(), selectedPeriodo.getFin())) {
				String dateKey = FormatUtils.SimpleDateFormat.format(calendar.getTime());
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				RolAsistenciaDto rol = dayRoles.get(dateKey);
				// the attendance role wins; otherwise the employee's rest days and holidays apply
				boolean isDayOff = rol != null ? rol.isDescanso()
						: row.dayOffs.contains(dayOfWeek) || holidayDays.contains(dayOfMonth);
				List<AsistenciaDto> asistencias = dayAsistencias.getOrDefault(dateKey, Collections.emptyList());
				// keep only one attendance record per day
				while (asistencias.size() > 1) {
					// The first record is kept; extra records are deleted from storage, not just
					// hidden.
					AsistenciaDto extra = asistencias.remove(1);
					getAsistenciaService().deleteAsistencia(extra.getId());
				}
				AsistenciaDto dto = asistencias.size() > 0 ? asistencias.get(0) : null;
				// A missing day-off record is saved right away as DE. A missing working day gets
				// an unsaved AT record with no id.
				if (dto == null) {
					dto = new AsistenciaDto();
					dto.setEmpleadoId(row.employee.getId());
					dto.setFecha(calendar.getTime());
					if (isDayOff) {
						dto.setTipo("DE");
						dto.setId(getAsistenciaService().saveAsistencia(dto, false));
					} else {
						dto.setTipo("AT");
					}
				}
				// The cell's day-off flag uses only the employee's weekly rest days, not roles or
				// holidays.
				AttendanceCellPanel cell = new AttendanceCellPanel(this, dto, cellActions, row.dayOffs.contains(calendar.get(Calendar.DAY_OF_WEEK)));
				panel.add(cell, "al c");
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				dayCells.add(cell);
				this.checkBoxEmployeeIds.put(cell.selectedCheckBox, row.employee.getId());
			}
			this.dayCellsByEmployee.put(row.employee.getId(), dayCells);
		}
		return SwingTableUtils.wrapInNoBorderScroll(panel);
	}

	/**
	 * Applies one chosen type to every checked day cell across all employees.
	 */
	final void applyTypeToSelected() {
		List<AttendanceCellPanel> selectedCells = new ArrayList<>();
		for (EmployeeDayOffToggle row : employees) {
			for (AttendanceCellPanel cell : this.dayCellsByEmployee.get(row.employee.getId())) {
				AppHelpers.addSelected(selectedCells, cell.selectedCheckBox.isSelected(), cell);
			}
		}
		if (selectedCells.size() == 0) {
			// Thrown when no cell is checked, so the dialog is never shown.
			throw new RuntimeException("No existen asistencias seleccionadas");
		}
		// The codes offered here must match the keys of colorByType.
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
		final ListSelectionDialog<NamedDescription> dialog = new ListSelectionDialog<>(getParentComponent(), tipos);
		dialog.setTitle("Seleccionar Tipo");
		dialog.setFilterLabel("Seleccionar Tipo");
		dialog.setHelpText("Indique solo una opción");
		if (dialog.reset()) {
			String name = dialog.getSelectedItem().getName();
			for (AttendanceCellPanel cell : selectedCells) {
				// Cells already showing the chosen type are left untouched.
				if (((String) cell.typeCombo.getSelectedItem()).equals(name)) {
					continue;
				}
				cell.typeCombo.setSelectedItem(name);
			}
		}
	}

	/**
	 * Persists the cell's selected type and recolours its combo.
	 */
	private void updateAttendanceType(AttendanceCellPanel cell) {
		final String selected = (String) cell.typeCombo.getSelectedItem();
		cell.attendance.setTipo(selected);
		final int id = getAsistenciaService().saveAsistencia(cell.attendance, true);
		// The returned id is stored, so later saves of the same cell target the same record.
		cell.attendance.setId(id);
		cell.typeCombo.setForeground(colorByType.get(selected));
	}

}
