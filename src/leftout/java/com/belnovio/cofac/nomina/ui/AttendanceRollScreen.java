/*
 * Captures the planned attendance roll. For a chosen periodicity, year and payroll period, it
 * shows a grid with one row per active employee and one combo per day saying whether that employee
 * works or rests. Choosing a periodicity or year reloads the period list, and choosing a period
 * rebuilds the grid; reloadPeriods finishes by calling refreshDetail. Employee rows are cached in
 * employees and rebuilt only after that field is set to null. Days with no stored record default
 * from the employee's rest days and the period's holidays, and each combo change is saved right
 * away through updateCell.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.accountpicker.PeriodoNominaRenderer;
import com.belnovio.cofac.accountpicker.model.PeriodoItem;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Calendar;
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

public class AttendanceRollScreen 
    extends ReportPanelBase 
    implements ItemListener {
    
    /**
     * These are the combo values for a working day and a resting day. updateCell marks a record as
     * a rest day only when RESTING_CODE is chosen, and both values are keys of colorByStatus.
     */
    private final static String WORKING_CODE = "Trabaja";
    private final static String RESTING_CODE = "Descansa";
    
    JComboBox periodicityCombo;
    JComboBox yearCombo;
    JComboBox periodCombo;
    JPanel contentPanel;
    /**
     * Foreground colour for each combo value, filled in createMainPanel.
     */
    Map<String, Color> colorByStatus;

    /**
     * Renderer given to every day combo; it receives this screen when it is constructed.
     */
    ColoredListCellRenderer controller;
    
    /**
     * Cached rows for the current periodicity. Null means they are loaded again on the next grid
     * build.
     */
    List<EmployeeRow> employees;

    @Override
    public String getMenuPath() {
        return "N\u00f3minas \u00bb Rol de Asistencia";
    }

    @Override
    public String getDescription() {
        return "Pantalla para capturar el rol de asistencia (plan) que tendr\u00e1n los empleados";
    }

    @Override
    protected JComponent createMainPanel() {
        // The colour map and the renderer are created here, so they exist before any grid is
        // built.
        colorByStatus = new HashMap<>();
        controller = new ColoredListCellRenderer(this);
        colorByStatus.put(WORKING_CODE, Color.black);
        colorByStatus.put(RESTING_CODE, new Color(0xff7f27));
        this.periodicityCombo = GuiUtils.createAutocompletionComboBox();
        this.yearCombo = GuiUtils.createAutocompletionComboBox();
        this.periodCombo = GuiUtils.createAutocompletionComboBox();
        this.periodCombo.setRenderer(new PeriodoNominaRenderer());
        this.periodicityCombo.addItem("Semanal");
        this.periodicityCombo.addItem("Decenal");
        this.periodicityCombo.addItem("Catorcenal");
        this.periodicityCombo.addItem("Quincenal");
        this.periodicityCombo.addItem("Mensual");
        this.periodicityCombo.setSelectedIndex(0);
        // Years run from 2014 through one past the configured year, and the configured year is
        // selected. Listeners are attached only at the end, so these first selections do not
        // trigger a reload.
        for ( int i = 2014; i <= (AnioConfig.anio + 1); i++ ) this.yearCombo.addItem(i);
        this.yearCombo.setSelectedItem(AnioConfig.anio);
        // The columns hold the periodicity, year, period and hint label. The third row grows,
        // giving the grid all the remaining space.
        JPanel mainPanel = new JPanel(new MigLayout("insets 0", "[100!]15[80!]15[240!]10[fill,grow]",
                "[]5[]10[fill,grow]"));
        mainPanel.add(
            DefaultComponentFactory.getInstance().createSeparator("Seleccione un periodo para proporcionar la asistencia"), "span, growx, wrap");
        mainPanel.add(this.periodicityCombo, "growx");
        mainPanel.add(this.yearCombo, "growx");
        mainPanel.add(this.periodCombo, "growx");
        mainPanel.add(GuiUtils.createSimpleLabel("(colocar el rat\u00f3n sobre el empleado indica su d\u00eda de descanso predeterminado)"), "wrap");
        this.contentPanel = new JPanel();
        mainPanel.add(this.contentPanel, "span, grow");
        this.periodicityCombo.addItemListener(this);                
        this.yearCombo.addItemListener(this);
        this.periodCombo.addItemListener(this);
        return mainPanel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events are handled, so one change runs one reload. Periodicity and year
        // rebuild the period list, and the period combo only rebuilds the grid. Failures are
        // printed and shown in an error dialog instead of leaving the event handler.
        if ( e.getStateChange() == ItemEvent.SELECTED ) {
            try {
                if ( e.getSource() == this.periodicityCombo || e.getSource() == yearCombo ) {
                    reloadPeriods();
                } else {
                    refreshDetail();
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this.getParentComponent(), 
                    MonthNames.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    private void reloadPeriods() {
        String periodicidad = (String)this.periodicityCombo.getSelectedItem();
        Number selectedYear = (Number)this.yearCombo.getSelectedItem();
        // The listener is removed while the combo is emptied, refilled and given a selection, so
        // those steps do not each rebuild the grid. refreshDetail runs once at the end instead.
        this.periodCombo.removeItemListener(this);
        this.periodCombo.removeAllItems();
        // Periods from the payroll service are used first. When it has none for this periodicity
        // and year, the calendar service's periods are used instead.
        List<PeriodoNominaDto> periodos = this.getNominaService().findPeriodos(FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad), 
                FilterFactory.eq("e.anio", selectedYear)), 
            Order.toList(Order.asc("e.periodo")), -1, -1);
        if ( periodos.size() == 0 ) {
            periodos = this.getCalendarService().findAllPeriodos(FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad), 
                FilterFactory.eq("e.anio", selectedYear)), 
            Order.toList(Order.asc("e.periodo")), -1, -1);
        }
        // Calculations are keyed by period number, and Collectors.toMap throws
        // IllegalStateException if two of them share a period. A period with no calculation gets a
        // null calculation in its PeriodoItem.
        Map<Integer, CalculoNominaDto> calculosByPeriodo = this.getNominaService().findCalculos(FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad), 
                FilterFactory.eq("e.anio", selectedYear)), 
        Order.toList(Order.asc("e.periodo")), -1, -1).stream().collect( 
                Collectors.toMap(dto -> dto.getPeriodo(), dto -> dto));
        for ( PeriodoNominaDto dto : periodos ) {
            this.periodCombo.addItem(
                    new PeriodoItem(calculosByPeriodo.get(dto.getPeriodo()), dto));
        }
        // Se selecciona el primer periodo sin cálculo
        // o el último si todos lo tienen.
        int selectedIndex = calculosByPeriodo.size() < periodos.size() ? calculosByPeriodo.size() : periodos.size() - 1; 
        // With 24 periods and 5 calculations the index is 5, which is the sixth period. With 24 of
        // each it is 23, the last period. With no periods both counts are 0 and the index is -1,
        // so the combo has no selection and buildAttendanceContent shows the missing-period
        // message.
        this.periodCombo.setSelectedIndex(selectedIndex);
        this.periodCombo.addItemListener(this);
        // Employees are filtered by periodicity, so the cache is cleared before the grid is
        // rebuilt.
        this.employees = null;
        refreshDetail();
    }

    @Override
    protected void refreshState() {
        // The selectors follow the session's editable state. Only an editable session reloads the
        // periods. Otherwise the grid area is simply rebuilt, and refreshDetail leaves it empty.
        this.periodicityCombo.setEnabled(this.getSession().isEditable());
        this.yearCombo.setEnabled(this.getSession().isEditable());
        this.periodCombo.setEnabled(this.getSession().isEditable());
        this.employees = null;
        if ( this.getSession().isEditable() ) {
            this.reloadPeriods();
        } else {
            refreshDetail();
        }
    }

    private void refreshDetail() {
        // The content is replaced as a whole, and it stays empty when the session is not editable.
        // updateUI is called after the swap so the new children are shown.
        this.contentPanel.removeAll();
        this.contentPanel.setLayout(new BorderLayout());
        if ( this.getSession().isEditable() ) this.contentPanel.add(buildAttendanceContent(), BorderLayout.CENTER);
        this.contentPanel.updateUI();
    }

    private JComponent buildAttendanceContent() {
        // A null selection means the period list was empty, so a message pointing to the period
        // setup screen is shown instead of a grid.
        if ( this.periodCombo.getSelectedItem() != null ) {
            return buildAttendanceGrid();        
        } else {
            JPanel fill = new JPanel(new MigLayout());
            fill.add(GuiUtils.createBoldSizedLabel("El periodo no ha sido creado, "
                    + "vaya a Global -> Periodos y F\u00f3rmulas de N\u00f3mina para crearlo", 24), "gapleft 50, gaptop 50");
            return fill;
        }
    }

    private JComponent buildAttendanceGrid() {
        final String periodicidad = (String)this.periodicityCombo.getSelectedItem();
        final PeriodoItem periodo = (PeriodoItem)this.periodCombo.getSelectedItem();
        // Active employees of the selected periodicity are loaded only when the cache is empty,
        // sorted by name and then both surnames. Switching periods therefore reuses the same rows.
        if ( this.employees == null ) {
            List<EmpleadoNominaDto> empleados = this.getNominaService().findEmpleadosAlta(
                    FilterFactory.toList(FilterFactory.eq("e.status", "Alta"),
                            FilterFactory.eq("e.periodicidad", periodicidad)), 
                            Order.toList(
                                Order.asc("e.nombre"), 
                                Order.asc("e.paterno"),
                                Order.asc("e.materno")), -1, -1);
            this.employees = new ArrayList<>();
            for ( EmpleadoNominaDto dto : empleados ) {
                this.employees.add(new EmployeeRow(this, dto));
            }
        }
        // Holidays inside the period that are either global, with a null company id, or belong to
        // the session's company.
        List<DiaFestivoDto> festivos = getCalendarService().findDiasFestivos(
                FilterFactory.toList(
                        FilterFactory.between("e.fecha", periodo.getFechaInicio(), periodo.getFechaFin()),
                        FilterFactory.or(
                            FilterFactory.isNul("e.empresaid"),
                            FilterFactory.eq("e.empresaid", this.getSession().getEmpresaId()))), null, -1, -1);
        // Holidays are kept as day-of-month numbers and later matched against the date number of
        // each grid day.
        Set<Integer> holidays = new HashSet<>();
        Calendar calendar = DateUtils.getCalendar();
        for ( DiaFestivoDto dto : festivos ) {
            calendar.setTime(dto.getFecha());
            holidays.add(calendar.get(Calendar.DATE));
        }
        // Stored roles for the period, grouped by employee id and then keyed by the date formatted
        // with SimpleDateFormat, which is the same format used for the lookups below. Two records
        // for one employee on one date make toMap throw.
        Map<Number, Map<String, RolAsistenciaDto>> param = this.getNominaService().findRolesAsistencia(
            FilterFactory.toList(
                    FilterFactory.between("e.fecha", periodo.getFechaInicio(), periodo.getFechaFin()),
                    FilterFactory.eq("empl.periodicidad", periodicidad)), null, -1, -1).
        stream().collect( Collectors.groupingBy(
                    (RolAsistenciaDto dto) -> dto.getEmpleadoId(),
                    Collectors.toMap( 
                        (RolAsistenciaDto dto) -> FormatUtils.SimpleDateFormat.format(dto.getFecha()),
                            dto -> dto)));
        // The first column holds the employee labels, and the next column is fixed at 70 pixels.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]5[70!]"));
        panel.add(GuiUtils.createBoldLabel("Empleado"), "al c");
        calendar.setTime(periodo.getFechaInicio());
        // There is one header label per day from the start date through the end date. Each is the
        // first three characters of the day name in lowercase, a slash and the two-digit day, so
        // day 5 ends in /05.
        while ( DateUtils.lte(calendar.getTime(), periodo.getFechaFin()) ) {
            String dayName = StringUtils.substring(CurrencyUtils.getDayName(calendar.get(Calendar.DAY_OF_WEEK)), 0, 3).toLowerCase();
            int day = calendar.get(Calendar.DATE);
            panel.add(GuiUtils.createBoldLabel(dayName + "/" + FormatUtils.TwoDigitsFormat.format(day)), "al c");
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        for ( EmployeeRow row : this.employees ) {
            // The label shows the number, first name and first surname. The tooltip adds the
            // second surname and the raw rest-day text.
            JLabel label = GuiUtils.createSimpleLabel("(" + row.employee.getNumero() + ") " + row.employee.getNombre() + " " + row.employee.getPaterno());
            label.setToolTipText(row.employee.getNombre() + " " + row.employee.getPaterno() + " " + row.employee.getMaterno() + " (" + row.employee.getDiaDescanso() + ")");
            // The separator starts a new line and spans the grid, so each employee row begins
            // below it.
            panel.add(new JSeparator(), "newline, span, growx, wrap");
            panel.add(label);
            // An employee with no stored roles gets an empty map, so every one of their days falls
            // through to a default record.
            Map<String, RolAsistenciaDto> rolDay = param.getOrDefault(row.employee.getId(), Collections.emptyMap());
            calendar.setTime(periodo.getFechaInicio());
            while ( DateUtils.lte(calendar.getTime(), periodo.getFechaFin()) ) {
                RolAsistenciaDto attendance = rolDay.get(FormatUtils.SimpleDateFormat.format(calendar.getTime()));
                // A missing day gets a new record with no id and 8 hours. It is marked as rest
                // when its weekday is one of the employee's rest days or its date number is a
                // holiday; with a holiday on day 16, every employee rests that day.
                if ( attendance == null ) {
                    int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    int dayOfTheMonth = calendar.get(Calendar.DATE);
                    attendance = new RolAsistenciaDto();
                    attendance.setEmpleadoId(row.employee.getId());
                    attendance.setFecha(calendar.getTime());
                    attendance.setDescanso(row.dayOffs.contains(dayOfTheWeek) || holidays.contains(dayOfTheMonth));
                    attendance.setHoras(NumericUtils.newBg(8));
                }
                // The editor's combo goes into the grid, and the editor is also kept in the row's
                // cells list.
                WorkRestComboBoxEditor editor = new WorkRestComboBoxEditor(this, attendance, this.controller);
                panel.add(editor.combo, "al c");
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                row.cells.add(editor);
            }
        }
        return SwingTableUtils.wrapInNoBorderScroll(panel);
    }

    /**
     * Takes the editor whose combo changed. The record becomes a rest day only for RESTING_CODE
     * and is saved through the roles service with true as the second argument. The returned int is
     * stored as the record's id, and the combo colour then follows colorByStatus for the chosen
     * value.
     */
    void updateCell(WorkRestComboBoxEditor cellEditor) {
        String selectedItem = (String)cellEditor.combo.getSelectedItem();
        cellEditor.attendance.setDescanso(RESTING_CODE.equals(selectedItem));
        int guardaRol = this.getRolService().saveRol(cellEditor.attendance, true);
        cellEditor.attendance.setId(guardaRol);
        cellEditor.combo.setForeground(this.colorByStatus.get(selectedItem));
    }
}
