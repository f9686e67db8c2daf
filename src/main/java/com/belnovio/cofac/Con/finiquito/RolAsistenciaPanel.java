/*
 * Lets the user plan which days each active employee works or rests within a payroll period.
 * Choosing a periodicity or year reloads the period list in loadPeriods, and choosing a period
 * rebuilds the roster grid through refreshRoster, createRosterView and buildRosterGrid. Each day
 * cell saves its record through applyShiftChange as soon as its value changes. The employee list
 * is cached in employeeRows between period changes and is cleared when periodicity, year or
 * company state changes. shiftColors and renderer are shared by every cell, so each label keeps
 * one colour.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.ui.StatusCellRenderer;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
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
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class RolAsistenciaPanel extends AbstractFormPanel implements ItemListener {
  private final static String WORK_LABEL = "Trabaja";
  private final static String REST_LABEL = "Descansa";
  JComboBox periodicityCombo;
  JComboBox yearCombo;
  JComboBox periodCombo;
  /**
   * Cached roster rows for the current periodicity; null means buildRosterGrid must query the
   * employees again.
   */
  List<EmployeeRow> employeeRows;
  JPanel rosterPanel;
  /**
   * Text colour per combo label, read by ColorListRenderer, AttendanceCell and applyShiftChange.
   * Keys must match the combo item strings exactly.
   */
  Map<String, Color>
      shiftColors;
  ColorListRenderer renderer;

  @Override
  public String getTitle() {
    return "Nóminas » Rol de Asistencia";
  }

  @Override
  public String getDescription() {
    return "Pantalla para capturar el rol de asistencia (plan) que tendrán los empleados";
  }

  @Override
  protected JComponent createFormContent() {
    // The map and renderer exist before any AttendanceCell is built, since every cell reads them.
    shiftColors = new HashMap();
    renderer = new ColorListRenderer(this);
    shiftColors.put(WORK_LABEL, Color.black);
    shiftColors.put(REST_LABEL, new Color(16744231));
    periodicityCombo = GuiUtils.createAutocompletionComboBox();
    yearCombo = GuiUtils.createAutocompletionComboBox();
    periodCombo = GuiUtils.createAutocompletionComboBox();
    periodCombo.setRenderer(new StatusCellRenderer());
    periodicityCombo.addItem("Semanal");
    periodicityCombo.addItem("Decenal");
    periodicityCombo.addItem("Catorcenal");
    periodicityCombo.addItem("Quincenal");
    periodicityCombo.addItem("Mensual");
    periodicityCombo.setSelectedIndex(0);
    // Years run from 2014 through the year after PayrollReport.currentYear, and the current year
    // is preselected.
    for (int i = 2014; i <= PayrollReport.currentYear + 1; i++) {
      yearCombo.addItem(i);
    }
    yearCombo.setSelectedItem(PayrollReport.currentYear);
    JPanel reportFilterPanel = new JPanel(
        new MigLayout("insets 0", "[100!]15[80!]15[240!]10[fill,grow]", "[]5[]10[fill,grow]"));
    reportFilterPanel.add(DefaultComponentFactory.getInstance()
        .createSeparator("Seleccione un periodo para proporcionar la asistencia"),
        "span, growx, wrap");
    reportFilterPanel.add(periodicityCombo, "growx");
    reportFilterPanel.add(yearCombo, "growx");
    reportFilterPanel.add(periodCombo, "growx");
    reportFilterPanel
        .add(GuiUtils.createSimpleLabel(
            "(colocar el ratón sobre el empleado indica su día de descanso predeterminado)"),
            "wrap");
    rosterPanel = new JPanel();
    reportFilterPanel.add(rosterPanel, "span, grow");
    // Listeners are attached only after the initial selections, so setting up the form does not
    // load periods or rebuild the roster.
    periodicityCombo.addItemListener(this);
    yearCombo.addItemListener(this);
    periodCombo.addItemListener(this);
    return reportFilterPanel;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      try {
        // A periodicity or year change refetches the period list, which also rebuilds the roster;
        // a period change only rebuilds the roster and keeps the cached employees. Any exception
        // is printed and shown in an error dialog instead of propagating.
        if (e.getSource() == periodicityCombo || e.getSource() == yearCombo) {
          loadPeriods();
        } else {
          refreshRoster();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error",
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private void loadPeriods() {
    String periodicidad = (String) periodicityCombo.getSelectedItem();
    Number ano = (Number) yearCombo.getSelectedItem();
    // The listener is detached while the combo is refilled, because adding the first item and
    // setting the index fire selection events that would each rebuild the roster. It is reattached
    // afterwards, followed by one explicit refresh.
    periodCombo.removeItemListener(this);
    periodCombo.removeAllItems();
    List<PeriodoNominaDto> calendario = getPayrollService()
        .findPeriodosNomina(
            CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.periodicidad", periodicidad),
                FilterFactory.eq("e.anio", ano)}),
            CollectionUtils.toList(new Order[] {Order.asc("e.periodo")}), -1, -1);
    // Periods come from the payroll service first and fall back to the company service's list when
    // it returns none, using the same periodicity, year and ascending period order.
    if (calendario.size() == 0) {
      calendario = getCompanyService().findPeriodosNomina(
          CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.periodicidad", periodicidad),
              FilterFactory.eq("e.anio", ano)}),
          CollectionUtils.toList(new Order[] {Order.asc("e.periodo")}), -1, -1);
    }
    // Calculations are keyed by period number; Collectors.toMap throws IllegalStateException if
    // two share a number.
    Map<Integer, CalculoNominaDto>
        calculos =
        getPayrollService()
            .findCalculosNomina(
                CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.periodicidad", periodicidad),
                    FilterFactory.eq("e.anio", ano)}),
                CollectionUtils.toList(new Order[] {Order.asc("e.periodo")}), -1, -1)
            .stream().collect(Collectors.toMap(CalculoNominaDto::getPeriodo, c -> c));
    for (PeriodoNominaDto periodo : calendario) {
      // Each entry wraps the calendar period with its calculation, or with null when the period
      // has none yet.
      periodCombo.addItem(new PayrollPeriod(calculos.get(periodo.getPeriodo()), periodo));
    }
    // select the first period without a calculation, or the last one when all are calculated
    int controlValue = calculos.size() < calendario.size() ? calculos.size() :
        calendario.size() - 1;
    // For example, 24 periods with 5 calculations selects index 5, while 24 with 24 selects index
    // 23. With no periods the index is -1, which clears the selection, so createRosterView shows
    // the not-created message.
    periodCombo.setSelectedIndex(controlValue);
    periodCombo.addItemListener(this);
    employeeRows = null;
    refreshRoster();
  }

  @Override
  protected void reloadData() {
    // Without an open company the combos are disabled and refreshRoster leaves the roster area
    // empty.
    periodicityCombo.setEnabled(getSession().isCompanyOpen());
    yearCombo.setEnabled(getSession().isCompanyOpen());
    periodCombo.setEnabled(getSession().isCompanyOpen());
    employeeRows = null;
    if (getSession().isCompanyOpen()) {
      loadPeriods();
    } else {
      refreshRoster();
    }
  }

  private void refreshRoster() {
    // The roster area is emptied and rebuilt from scratch on every call, and updateUI then
    // refreshes the replaced content.
    rosterPanel.removeAll();
    rosterPanel.setLayout(new BorderLayout());
    if (getSession().isCompanyOpen()) {
      rosterPanel.add(createRosterView(), BorderLayout.CENTER);
    }
    rosterPanel.updateUI();
  }

  private JComponent createRosterView() {
    // A null selection means loadPeriods found no periods for the chosen periodicity and year.
    if (periodCombo.getSelectedItem() != null) {
      return buildRosterGrid();
    } else {
      JPanel emptyPanel = new JPanel(new MigLayout());
      emptyPanel.add(GuiUtils.createBoldSizedLabel(
              "El periodo no ha sido creado, vaya a Global -> Periodos y Fórmulas de Nómina " +
                  "para crearlo",
              24),
          "gapleft 50, gaptop 50");
      return emptyPanel;
    }
  }

  private JComponent buildRosterGrid() {
    String periodicidad = (String) periodicityCombo.getSelectedItem();
    PayrollPeriod periodo = (PayrollPeriod) periodCombo.getSelectedItem();
    // Employees with status Alta and the selected periodicity, ordered by first name and then both
    // surnames, are loaded only when the cache is empty.
    if (employeeRows == null) {
      List<EmpleadoNominaDto> employees = getPayrollService().findEmpleadosNomina(
          CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.status", "Alta"),
              FilterFactory.eq("e.periodicidad", periodicidad)}),
          CollectionUtils.toList(new Order[] {Order.asc("e.nombre"), Order.asc("e.paterno"),
              Order.asc("e.materno")}), -1, -1);
      employeeRows = new ArrayList<>();
      for (EmpleadoNominaDto e : employees) {
        employeeRows.add(new EmployeeRow(this, e));
      }
    }
    // Fetches holidays within the period that are either global (null company id) or belong to the
    // open company.
    List<DiaFestivoDto>
        holidays =
        getCompanyService().findDiasFestivos(
            CollectionUtils.toList(new Filter[] {
                FilterFactory.bw("e.fecha", periodo.getStart(), periodo.getEnd()),
                FilterFactory.or(FilterFactory.isNull("e.empresaid"),
                    FilterFactory.eq("e.empresaid", getSession().getCompanyId()), new Filter[0])}),
            null, -1, -1);
    // Only each holiday's day of month is kept, so a default cell is marked as rest when its
    // date's day of month matches.
    Set<Integer> holidayKeys = new HashSet<>();
    for (DiaFestivoDto holiday : holidays) {
      holidayKeys.add(holiday.getFecha().getDayOfMonth());
    }
    // Saved attendance is grouped by employee id and then keyed by the date formatted with
    // SimpleDateFormat; the lookup below formats each date the same way. A second record for the
    // same employee and date would make toMap throw.
    Map<Integer, Map<String, RolAsistenciaDto>>
        attendancesMap =
        getPayrollService()
            .findRolesAsistencia(CollectionUtils.toList(new Filter[] {
                    FilterFactory.bw("e.fecha", periodo.getStart(), periodo.getEnd()),
                    FilterFactory.eq("empl.periodicidad", periodicidad)}), null, -1, -1).stream()
            .collect(
                Collectors.groupingBy(RolAsistenciaDto::getEmpleadoId,
                    Collectors.toMap(rol -> rol.getFecha().format(LocalDateUtils.SimpleDateFormat),
                        rol -> rol)));
    // Labels are built first to find the widest preferred width, which sizes the first column of
    // both the header and the grid.
    Map<Integer, JLabel> employeeLabels = new HashMap();
    int maxEmployeeLabelWidth = 0;
    JLabel label;
    for (EmployeeRow row : employeeRows) {
      label = GuiUtils.createSimpleLabel(
          String.format(
              "(%s) %s %s",
              row.employee.getNumero(),
              row.employee.getNombre(),
              row.employee.getPaterno()));
      label.setToolTipText(String.format(
          "%s %s %s (%s)",
          row.employee.getNombre(),
          row.employee.getPaterno(),
          row.employee.getMaterno(),
          row.employee.getDiaDescanso()));
      maxEmployeeLabelWidth = Math.max(maxEmployeeLabelWidth, label.getPreferredSize().width);
      employeeLabels.put(row.employee.getId(), label);
    }
    // The header and the grid use the same column spec, so each day header sits above its 70-pixel
    // column of combos.
    JPanel headerGrid = new JPanel(
        new MigLayout(
            "insets 0",
            String.format("[%s]10[70!]", maxEmployeeLabelWidth)));
    JPanel grid = new JPanel(
        new MigLayout(
            "insets 0",
            String.format("[%s]10[70!]", maxEmployeeLabelWidth)));
    headerGrid.add(GuiUtils.createBoldLabel("Empleado"), "al c");
    // Adds one header per day from start to end inclusive: the first three letters of the weekday
    // name in lower case, a slash, and the two-digit day of month.
    for (LocalDate date = periodo.getStart(); LocalDateUtils.lte(date, periodo.getEnd());
         date = date.plusDays(1)) {
      String day = StringUtils
          .substring(CfdiReportUtils.dayOfWeekName(date.getDayOfWeek()), 0, 3)
          .toLowerCase();
      int month = date.getDayOfMonth();
      headerGrid.add(GuiUtils.createBoldLabel(day + "/" + FormatUtils.TwoDigitsFormat.format(month)), "al c");
    }
    headerGrid.add(new JSeparator(), "newline, span, growx");
    // The flag puts a separator before every row except the first.
    boolean first = false;
    for (EmployeeRow row : employeeRows) {
      if (!first) {
        first = true;
      } else {
        grid.add(new JSeparator(), "newline, span, growx, wrap");
      }
      JLabel employeeLabel = employeeLabels.get(row.employee.getId());
      grid.add(employeeLabel);
      // Employees without any saved attendance get an empty map, so every one of their days falls
      // to the default branch.
      Map<String, RolAsistenciaDto>
          attendances =
          attendancesMap.getOrDefault(row.employee.getId(), Collections.emptyMap());
      for (LocalDate date = periodo.getStart(); LocalDateUtils.lte(date, periodo.getEnd());
           date = date.plusDays(1)) {
        RolAsistenciaDto attendance = attendances.get(date.format(LocalDateUtils.SimpleDateFormat));
        // A day with no saved record gets a new unsaved record with 8 hours. It is marked as rest
        // when the weekday is one of the employee's rest days or the day of month is a holiday,
        // and it is stored only if the user changes the cell.
        if (attendance == null) {
          DayOfWeek dayOfWeek = date.getDayOfWeek();
          int dayOfMonth = date.getDayOfMonth();
          attendance = new RolAsistenciaDto();
          attendance.setEmpleadoId(row.employee.getId());
          attendance.setFecha(date);
          attendance.setDescanso(row.restDays.contains(dayOfWeek)
              || holidayKeys.contains(dayOfMonth));
          attendance.setHoras(NumericUtils.newBg(8));
        }
        AttendanceCell cell = new AttendanceCell(this, attendance, renderer);
        grid.add(cell.shiftCombo, "al c");
        row.cells.add(cell);
      }
    }
    // The header stays outside the scroll pane, so it remains visible while the employee grid
    // scrolls.
    JPanel rosterArea = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]5[fill,grow]"));
    rosterArea.add(headerGrid, "growx, wrap");
    rosterArea.add(SwingHelper.createScrollPane(grid), "grow");
    return rosterArea;
  }

  /**
   * Called by an AttendanceCell on a new selection. It maps the label to the rest flag, saves the
   * record, keeps the returned id on the record and recolours the combo.
   */
  void applyShiftChange(AttendanceCell cell) {
    String selectedShift = (String) cell.shiftCombo.getSelectedItem();
    cell.attendance.setDescanso(REST_LABEL.equals(selectedShift));
    int id = getRecordService().saveRolAsistencia(cell.attendance, true);
    cell.attendance.setId(id);
    cell.shiftCombo.setForeground(shiftColors.get(selectedShift));
  }
}
