/*
 * Shows a grid of payroll employees against a range of years, with one vacation button and one
 * prima button per employee and year, and creates or edits those records on click. The year-count
 * combo drives refreshContent, which rebuilds the whole grid from the service: active salaried
 * employees, then their vacation and prima records for the chosen years, grouped by employee and
 * year. VacacionCell objects wrap each pair of buttons and route clicks back to onVacacionClicked
 * and onPrimaClicked. Without an active session the content panel stays empty.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.ErrorMessages;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.empresa.ui.ConfigPanelBase;
import com.belnovio.cofac.nomina.isr.ajuste.PrimaVacacionalDialog;
import com.belnovio.cofac.nomina.isr.ajuste.VacationDialog;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class VacacionesPanel extends ConfigPanelBase
    implements ItemListener {
    /**
     * Chooses how many years the grid spans; inside buildGrid a local list with the same name
     * shadows it.
     */
    JComboBox anios;
    /**
     * Emptied and refilled on each refresh; it sits inside the scroll pane.
     */
    JPanel contentPanel;

    @Override
    public String getTitle() {
        return "Nóminas » Vacaciones y Prima Vacacional";
    }

    @Override
    public String getDescription() {
        return "Controla las vacaciones y prima vacacional de los empleados";
    }

    @Override
    protected JComponent createContent() {
        anios = GuiUtils.createComboBox();
        // Fills the combo with the values 10 down to 2, so index 6 selects 4 years by default.
        for (int i = 10; i > 1; i--) {
            anios.addItem(i);
        }
        anios.setSelectedIndex(6);

        contentPanel = new JPanel();

        JPanel jPanel = new JPanel(new MigLayout("insets 10", "[]5[50!]0[grow]", "[]15[grow]"));
        jPanel.add(GuiUtils.createBoldLabel("Años a Mostrar"));
        jPanel.add(anios, "growx, wrap");

        JScrollPane pane = SwingTableUtils.wrapInScrollPane(contentPanel);
        pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jPanel.add(pane, "span, grow");

        // The listener is added after the default selection, so setting index 6 does not fire
        // itemStateChanged during construction.
        anios.addItemListener(this);

        return jPanel;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // A combo change fires DESELECTED for the old item and SELECTED for the new one, so this
        // filter gives one rebuild per change. Failures are printed and shown in a dialog rather
        // than propagated to the event thread.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            try {
                refreshContent();
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(getOwnerWindow(), ErrorMessages.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    protected void refresh() {
        // Keeps the combo disabled while no session is active, matching refreshContent, which then
        // leaves the grid empty.
        anios.setEnabled(getSession().isActive());
        refreshContent();
    }

    private void refreshContent() {
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());

        if (getSession().isActive()) {
            contentPanel.add(buildGrid(), BorderLayout.CENTER);
        }

        // Calling updateUI after swapping children makes Swing lay out and repaint the panel with
        // the new grid.
        contentPanel.updateUI();
    }

    private JComponent buildGrid() {
        // Only employees with status Alta and the salaries regime are listed, ordered by employee
        // number; their ids feed the two record queries below.
        List<EmpleadoNominaDto> empleados = getNominasService().findEmpleados(FilterFactory.toList(new Filter[]{
                FilterFactory.eq("e.status", "Alta"), FilterFactory.eq("e.regimenfiscal", RegimenFiscalUtils.SUELDOS_SALARIOS.getName())}),
            Order.toList(new Order[]{Order.asc("e.numero")}), -1, -1);

        // With no employees, the record queries are skipped and an empty panel is shown.
        if (empleados.size() == 0) {
            return new JPanel();
        }

        int anosAMostrar = ((Number) anios.getSelectedItem()).intValue();

        // Rango de años mostrado: termina en el año siguiente al actual
        int anioInicial = AnioConfig.anioActual + 2 - anosAMostrar;
        // From here on, anios is the list of years, not the combo field. For example, with 4
        // selected and anioActual Y, anioInicial is Y-2 and the loop adds Y-2, Y-1, Y and Y+1, so
        // the list holds exactly the selected number of years.
        List<Integer> anios = new ArrayList<Integer>();

        while (anioInicial <= AnioConfig.anioActual + 1) {
            anios.add(anioInicial++);
        }

        List<Integer> empleadoIds = CollectionUtils.getIds(empleados);

        // Both record queries use the same employee and year filters, and the eqOp filter ties
        // e.version to empl.version.
        List<VacacionesDto> vacaciones = getNominasService().findVacaciones(FilterFactory.toList(new Filter[]{
            FilterFactory.anyEq("e.empleado_id", empleadoIds),
            FilterFactory.in("e.anio", anios), FilterFactory.eqOp("e.version", "empl.version")}), null, -1, -1);

        List<PrimaVacacionalDto> primas = getNominasService().findPrimasVacacionales(FilterFactory.toList(new Filter[]{
            FilterFactory.anyEq("e.empleado_id", empleadoIds),
            FilterFactory.in("e.anio", anios), FilterFactory.eqOp("e.version", "empl.version")}), null, -1, -1);

        // Indexes records by employee id and then by year, so each grid cell needs two lookups; if
        // two records share an employee and year, the later one in the result list wins.
        Map<Integer, Map<Integer, VacacionesDto>> vacacionesPorEmpleado = new HashMap<Integer, Map<Integer, VacacionesDto>>();

        for (VacacionesDto v : vacaciones) {
            Map<Integer, VacacionesDto> porEmpleado = vacacionesPorEmpleado.get(v.getEmpleadoId());

            if (porEmpleado == null) {
                vacacionesPorEmpleado.put(v.getEmpleadoId(), porEmpleado = new HashMap<Integer, VacacionesDto>());
            }

            porEmpleado.put(v.getAnio(), v);
        }

        Map<Integer, Map<Integer, PrimaVacacionalDto>> primasPorEmpleado = new HashMap<Integer, Map<Integer, PrimaVacacionalDto>>();

        for (PrimaVacacionalDto p : primas) {
            Map<Integer, PrimaVacacionalDto> porEmpleado = primasPorEmpleado.get(p.getEmpleadoId());

            if (porEmpleado == null) {
                primasPorEmpleado.put(p.getEmpleadoId(), porEmpleado = new HashMap<Integer, PrimaVacacionalDto>());
            }

            porEmpleado.put(p.getAnio(), p);
        }

        LicenseInfo info = getApplication().getLicenseInfo();

        MigLayout layout = new MigLayout("insets 0, gap 5");
        JPanel panel = new JPanel(layout);

        // The header row is a bold label followed, for each year, by a vertical separator spanning
        // all rows and the year label spanning the two button columns.
        panel.add(GuiUtils.createBoldLabel("Empleado"));

        for (Integer anio : anios) {
            panel.add(new JSeparator(SwingConstants.VERTICAL), "spany, growy");
            panel.add(GuiUtils.createBoldLabel(Integer.toString(anio)), "span 2, al c");
        }

        for (EmpleadoNominaDto e : empleados) {
            Map<Integer, VacacionesDto> vacacionesDeEmpleado = vacacionesPorEmpleado.get(e.getId());
            Map<Integer, PrimaVacacionalDto> primasDeEmpleado = primasPorEmpleado.get(e.getId());

            // Each employee starts a new row showing hire date, number and full name; the per-year
            // lookups below yield null when the employee has no records, and the cell shows that
            // as S/C.
            panel.add(GuiUtils.createSimpleLabel("[" + FormatUtils.SimpleDateFormat.format(e.getFechaIngreso()) + "]" + " (" + e.getNumero() + ") " + e.getNombre() + " " + e.getPaterno() + " " + e.getMaterno()), "newline");

            for (Integer anio : anios) {
                VacacionesDto vacacionesDto = vacacionesDeEmpleado != null ? vacacionesDeEmpleado.get(anio) : null;
                PrimaVacacionalDto primaVacacionalDto = primasDeEmpleado != null ? primasDeEmpleado.get(anio) : null;

                VacacionCell vacacion = new VacacionCell(VacacionesPanel.this, anio, e, vacacionesDto, primaVacacionalDto, info);
                // Both buttons are fixed at 50 pixels, so the columns line up across employees.
                panel.add(vacacion.vacacionesButton, "w 50!");
                panel.add(vacacion.primaButton, "w 50!");
            }
        }

        return panel;
    }

    /**
     * When the vacation record is missing and the user confirms, both the vacation and the prima
     * record are created for that year and employee. They are reloaded by their new ids and pushed
     * into the cell, so its two buttons repaint in place without a grid rebuild. Cancelling
     * changes nothing.
     */
    void onVacacionClicked(VacacionCell vacacionCell) {
        if (vacacionCell.vacaciones == null) {
            if (JOptionPane.showConfirmDialog(getOwnerWindow(), "No existe seguimiento de vacaciones y prima para el año "
                + vacacionCell.anio + ", ¿Desea crearlos?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }

            int vacacionesId = getNominasManager().crearVacaciones(vacacionCell.anio, vacacionCell.empleado.getId());
            int primaId = getNominasManager().crearPrimaVacacional(vacacionCell.anio, vacacionCell.empleado.getId());

            VacacionesDto vacacionesDto = getNominasService().getVacaciones(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", vacacionesId)}));
            PrimaVacacionalDto primaVacacionalDto = getNominasService().getPrimaVacacional(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", primaId)}));

            vacacionCell.vacaciones = vacacionesDto;
            vacacionCell.prima = primaVacacionalDto;
            vacacionCell.updateVacacionesView();
            vacacionCell.updatePrimaView();
        } else {
            // For an existing record, its periods are loaded in start-date order and passed with
            // the record to VacationDialog.
            List vacacionesFinDtos = getNominasService().findVacacionesPeriodos(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.vacaciones_id", vacacionCell.vacaciones.getId())}), Order.toList(new Order[]{Order.asc("e.fechainicio")}), -1, -1);
            new VacationDialog(getOwnerWindow(), getNominasService(), getNominasManager(), vacacionCell.anio, vacacionCell.empleado, vacacionCell.vacaciones,
                vacacionesFinDtos).showDialog();
        }
    }

    /**
     * Mirrors onVacacionClicked but checks the prima record; its creation branch likewise creates
     * both records.
     */
    void onPrimaClicked(VacacionCell vacacionCell) {
        if (vacacionCell.prima == null) {
            if (JOptionPane.showConfirmDialog(getOwnerWindow(), "No existe seguimiento de vacaciones y prima para el año "
                + vacacionCell.anio + ", ¿Desea crearlos?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }

            int vacacionesId = getNominasManager().crearVacaciones(vacacionCell.anio, vacacionCell.empleado.getId());
            int primaId = getNominasManager().crearPrimaVacacional(vacacionCell.anio, vacacionCell.empleado.getId());

            VacacionesDto vacacionesDto = getNominasService().getVacaciones(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", vacacionesId)}));
            PrimaVacacionalDto primaVacacionalDto = getNominasService().getPrimaVacacional(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", primaId)}));

            vacacionCell.vacaciones = vacacionesDto;
            vacacionCell.prima = primaVacacionalDto;
            vacacionCell.updateVacacionesView();
            vacacionCell.updatePrimaView();
        } else {
            // For an existing prima, its payments are loaded in payment-date order and shown in
            // PrimaVacacionalDialog.
            List primaVacacionalFinDtos = getNominasService().findPrimaVacacionalPagos(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.primavacacional_id", vacacionCell.prima.getId())}), Order.toList(new Order[]{Order.asc("e.fechapago")}), -1, -1);
            new PrimaVacacionalDialog(getOwnerWindow(), getNominasService(), getNominasManager(), vacacionCell.anio, vacacionCell.empleado,
                vacacionCell.prima,
                primaVacacionalFinDtos).showDialog();
        }
    }
}
