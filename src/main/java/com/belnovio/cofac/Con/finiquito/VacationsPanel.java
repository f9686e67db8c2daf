/*
 * Shows a grid of employees by year in which each cell reports and edits that employee's vacation
 * and vacation-prima control. refreshGrid clears the card panel and, with a company selected, asks
 * buildCards to query employees and their vacation records for the chosen span of years.
 * buildCards then lays out one button cell per employee and year and registers each in cells.
 * Changing the year count, toggling the inactive checkbox or reloading session data all rebuild
 * the grid. A cell click goes to handleCellAction, which either creates a missing record or opens
 * VacationDialog, whose callbacks write the edited or removed record back into the matching cell.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.payroll.VacationDialog;
import com.belnovio.cofac.Con.payroll.VacationTableDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingHelper;

/**
 * Panel de Control de Vacaciones.
 *
 */
public class VacationsPanel extends SessionAwarePanel implements ActionListener, ItemListener {

    /**
     * Employee id to year to cell. refreshGrid replaces this map on every rebuild, and
     * updateCell/clearCell find their cells through it.
     */
    Map<Integer, Map<Integer, VacationYearCell>> cells;

    /**
     * Holds how many years to show, from 10 down to 2.
     */
    JComboBox yearsCombo;
    /**
     * When checked, employees with status Baja are queried as well.
     */
    JCheckBox inactiveCheck;
    JPanel cardsPanel;

    /**
     * Shared by the cells; it pads to two integer digits, so 6 shows as 06.00 and 12.5 as 12.50.
     */
    static DecimalFormat decimalFormat = new DecimalFormat("00.00");

    @Override
    public String getTitle() {
        return ("Nóminas » Vacaciones y Prima Vacacional");
    }

    @Override
    public String getDescription() {
        return ("Controla las vacaciones y prima vacacional de los empleados");
    }

    @Override
    protected JComponent createComponent() {
        yearsCombo = GuiUtils.createComboBox();
        inactiveCheck = GuiUtils.createCheckBox("Mostrar Empleados en Baja (solo los que tienen al menos 1 año con control de vacaciones)");

        // Nine options, 10 down to 2; index 6 selects 4 years by default.
        for (int year = 10; year > 1; year--) {
            yearsCombo.addItem(year);
        }

        yearsCombo.setSelectedIndex(6);

        cardsPanel = new JPanel();

        JPanel p = new JPanel(new MigLayout("insets 10", "[]5[50!]20[]0[grow]", "[]15[grow]"));
        p.add(GuiUtils.createBoldLabel("Años a Mostrar"));
        p.add(yearsCombo, "growx");
        p.add(inactiveCheck, "wrap");
        JScrollPane sp = SwingHelper.createScrollPaneDefault(cardsPanel);
        sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        p.add(sp, "span, grow");

        // Listeners are attached after the default selection so that building the component does
        // not trigger a refresh.
        yearsCombo.addItemListener(this);
        inactiveCheck.addActionListener(this);

        return (p);
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // A selection change fires a DESELECTED and a SELECTED event; refreshing only on SELECTED
        // rebuilds once per change.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            try {
                this.refreshGrid();
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this.getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            this.refreshGrid();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this.getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected void reloadData() {
        // Without the vacations feature, the year selector is disabled and refreshGrid
        // leaves the card panel empty.
        yearsCombo.setEnabled(getSessionContext().hasCompanySelected());
        this.cells = null;
        this.refreshGrid();
    }

    private void refreshGrid() {
        // Every rebuild starts from an empty panel and a fresh cells map, so dialog callbacks only
        // reach cells of the current grid.
        this.cardsPanel.removeAll();
        this.cardsPanel.setLayout(new BorderLayout());
        this.cells = new HashMap<>();

        if (getSessionContext().hasCompanySelected()) {
            this.cardsPanel.add(buildCards(), BorderLayout.CENTER);
        }

        // Refreshes the panel so the replaced children are shown.
        this.cardsPanel.updateUI();
    }

    private JComponent buildCards() {
        List<Filter> filters = new ArrayList<>();
        // Active employees are always included; inactive ones only when the checkbox is selected.
        List<String> includeStatus = new ArrayList<String>();
        includeStatus.add("Alta");

        if (this.inactiveCheck.isSelected()) {
            includeStatus.add("Baja");
        }

        filters.add(FilterFactory.in("e.status", includeStatus));
        // Only employees whose fiscal regime matches the salaries perception type are listed.
        filters.add(FilterFactory.eq("e.regimenfiscal", PerceptionTypeCatalog2.salaries.getName()));

        List<EmpleadoNominaDto> empleados = getCatalogoDao().findEmpleadosNomina(filters, CollectionUtils.toList(Order.asc("e.numero")), -1, -1);

        // With no employees the grid is an empty panel and cells stays empty.
        if (empleados.size() == 0) {
            return (new JPanel());
        }

        int numYears = ((Number)this.yearsCombo.getSelectedItem()).intValue();
        // The span ends one year past the current one: with 4 years and current year Y, the loop
        // yields Y-2, Y-1, Y and Y+1.
        int year = PayrollReport.currentYear + 2 - numYears;
        // Esta operación es para incluir algunos años adicionales..

        List<Integer> years = new ArrayList<>();
        for (; year <= PayrollReport.currentYear + 1; year++) {
          years.add(year);
        }

        // The same list is reused for the vacation query: records of the listed employees, in the
        // chosen years, whose version equals the employee's version.
        filters.clear();
        filters.add(FilterFactory.anyEq("e.empleado_id", CollectionUtils.getIds(empleados)));
        filters.add(FilterFactory.in("e.anio", years));
        filters.add(FilterFactory.eqOp("e.version", "empl.version"));

        List<VacacionesDto> vacations = getCatalogoDao().findVacaciones(filters, null, -1, -1);
        Map<Integer, Map<Integer, VacacionesDto>> vMap = new HashMap<>();

        // Groups records as employee id to year to record; a second record for the same employee
        // and year replaces the first.
        for (VacacionesDto vacaciones : vacations) {
            Map<Integer, VacacionesDto> vEntry = vMap.get(vacaciones.getEmpleadoId());

            if (vEntry == null) {
                vEntry = new HashMap<>();
                vMap.put(vacaciones.getEmpleadoId(), vEntry);
            }

            vEntry.put(vacaciones.getAnio(), vacaciones);
        }

        LicenciaDto license = getLicenseManager().getLicense();
        // Header row: an Empleado label, then a vertical separator and a centered label for each
        // year, with the separators spanning all rows.
        JPanel container = new JPanel(new MigLayout("insets 0, gap 5"));
        container.add(GuiUtils.createBoldLabel("Empleado"));

        for (Integer curYear : years) {
            container.add(new JSeparator(JSeparator.VERTICAL), "spany, growy");
            container.add(GuiUtils.createBoldLabel(Integer.toString(curYear)), "al c");
        }

        for (EmpleadoNominaDto empleado : empleados) {
            Map<Integer, VacacionesDto> empleadoMap = vMap.get(empleado.getId());

            // Employees without any vacation record in the span get no row and no entry in cells.
            if (!vMap.containsKey(empleado.getId())) {
                continue;
            }

            // Local map that shadows the field; it is stored under the employee id once the row is
            // complete.
            Map<Integer, VacationYearCell> cells = new HashMap<>();

            // Row label: hire date in brackets, employee number in parentheses, then the name and
            // both surnames.
            String text = String.format("[%s] (%s) %s %s %s",
                    empleado.getFechaIngreso().format(LocalDateUtils.SimpleDateFormat),
                    empleado.getNumero(),
                    empleado.getNombre(),
                    empleado.getPaterno(),
                    empleado.getMaterno());
            container.add(GuiUtils.createSimpleLabel(text), "newline");

            for (Integer curYear : years) {
                // A year with no record passes null, so the cell shows Sin Control and a click
                // offers to create the record.
                VacationYearCell cell = new VacationYearCell(this, curYear, empleado, empleadoMap.get(curYear), license);
                // A fixed 165 by 40 size keeps all cells aligned under the year headers.
                container.add(cell.button, "w 165!, h 40!");
                cells.put(curYear, cell);
            }

            this.cells.put(empleado.getId(), cells);
        }

        return (container);
    }

    /**
     * Called from a cell's button. Without a record it offers to create one and stops there; with
     * a record it loads the related payments and opens the edit dialog.
     */
    void handleCellAction(VacationYearCell yearCell) {
        if (yearCell.vacation == null) {
            // An employee already in Baja cannot get a new control, so the click ends in an
            // exception instead of the prompt.
            if ("Baja".equals(yearCell.employee.getStatus())) {
                throw new RuntimeException("No existe seguimiento de vacaciones y el empleado ya se encuentra en BAJA");
            }

            int result = JOptionPane.showConfirmDialog(this.getWindow(),
                    "No existe seguimiento de vacaciones y prima para el año " + yearCell.year + ", ¿Desea crearlos?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            if (result == JOptionPane.OK_OPTION) {
                VacationTableDialog vacationTableDialog = new VacationTableDialog(this.getWindow(), getCompanyService());
                vacationTableDialog.setFormTitle("Crear Control de Vacaciones para " + yearCell.year);

                // Saving happens only if the table dialog returns true; the new record is then
                // read back by the returned id so the cell shows the stored values.
                if (vacationTableDialog.loadVacationTable(yearCell.employee.getTablaVacaciones())) {
                    int id = getRecordService().saveNominaPeriodo(
                            yearCell.employee.getId(),
                            yearCell.year,
                            vacationTableDialog.getSelectedTable());

                    yearCell.vacation = getCatalogoDao().findVacacion(Filters.on().eq("e.id", id).get());
                    yearCell.refreshText();
                }
            }

            return;
        }

        // Loads day payments ordered by start date and prima payments ordered by payment date,
        // both for this record.
        List vacationDays = getCatalogoDao().findPagosVacaciones(
                CollectionUtils.toList(FilterFactory.eq("e.vacaciones_id", yearCell.vacation.getId())),
                CollectionUtils.toList(Order.asc("e.fechainicio")), -1, -1);
        List vacationPayments = getCatalogoDao().findPagosPrimaVacacional(
                CollectionUtils.toList(FilterFactory.eq("e.vacaciones_id", yearCell.vacation.getId())),
                CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);

        // The dialog reports edits through updateCell and removals through clearCell.
        VacationDialog vd = new VacationDialog(
                this.getWindow(),
                getCompanyService(),
                getCatalogoDao(),
                getRecordService(),
                yearCell.year,
                yearCell.employee,
                yearCell.vacation,
                vacationDays,
                vacationPayments,
                this::updateCell,
                this::clearCell);
        vd.showDialog();
    }

    /**
     * Expects the record's employee and year to have a cell in the current grid, which it finds
     * through cells.
     */
    private void updateCell(VacacionesDto vacation) {
        VacationYearCell yearCell = this.cells.get(vacation.getEmpleadoId()).get(vacation.getAnio());
        yearCell.vacation = vacation;
        yearCell.refreshText();
    }

    /**
     * Leaves the cell with no record, so it reverts to Sin Control and a later click offers
     * creation again.
     */
    private void clearCell(VacacionesDto vacation) {
        VacationYearCell yearCell = this.cells.get(vacation.getEmpleadoId()).get(vacation.getAnio());
        yearCell.vacation = null;
        yearCell.refreshText();
    }
}
