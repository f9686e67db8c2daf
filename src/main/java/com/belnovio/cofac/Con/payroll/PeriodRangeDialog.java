/*
 * Form dialog that asks for a year and a range of payroll periods for a given periodicity. openFor
 * sets the periodicity, selects the year, fills both period combos through reloadPeriodos and
 * shows the dialog; later year changes go through the listener registered in createContent. Both
 * combos hold PayrollPeriod items built from catalog periods, or from dataAccess ones when the
 * catalog has none, joined with the year's calculations. onConfirm accepts only a range whose
 * start and end are not yet calculated and whose end is not before its start. Callers then read
 * the choice with getAnio, getPeriodoInicio and getPeriodoFin.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.ui.StatusCellRenderer;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PeriodRangeDialog extends FormDialog {

    DataAccess dataAccess;
    CatalogoDao catalogoDao;
    /**
     * Set only by openFor; reloadPeriodos filters on it, so openFor must run before any reload.
     */
    String periodicidad;
    JTextField periodicidadField;
    /**
     * Its events can be switched off with setEventEnabled; openFor does this while it sets the
     * year itself.
     */
    ActionEventDisableableComboBox anioCombo;
    JComboBox periodoInicioCombo;
    JComboBox periodoFinCombo;

    public PeriodRangeDialog(Window owner, DataAccess dataAccess, CatalogoDao catalogoDao) {
        super(owner);
        this.dataAccess = dataAccess;
        this.catalogoDao = catalogoDao;
        setTitle("Seleccionar Periodos");
        setFormTitle("Seleccionar Periodos");
        setFormDescription("Indique el rango de periodos a donde se cargarán las incidencias");
    }

    @Override
    protected JComponent createContent() {
        this.periodicidadField = GuiUtils.createTextField();
        this.anioCombo = new ActionEventDisableableComboBox(false);
        this.periodoInicioCombo = GuiUtils.createComboBox();
        this.periodoFinCombo = GuiUtils.createComboBox();
        // The years are added before the listener is attached, so filling the combo sends nothing
        // to it.
        for (int i = 2014; i <= PayrollReport.currentYear + 1; i++) {
            this.anioCombo.addItem(i);
        }
        periodoInicioCombo.setRenderer(new StatusCellRenderer());
        periodoFinCombo.setRenderer(new StatusCellRenderer());
        JPanel panel = new JPanel(new MigLayout("insets 10", "[150!]10[100!]10[240!]"));
        panel.add(GuiUtils.createSimpleLabel("Rango de Periodos"), "wrap");
        panel.add(GuiUtils.setReadOnly(periodicidadField), "growx");
        panel.add(this.anioCombo, "growx");
        panel.add(periodoInicioCombo, "growx, wrap");
        // skip 2 moves past the first two columns, placing the end combo under the start combo.
        panel.add(periodoFinCombo, "skip 2, growx, wrap 20");
        panel.add(this.createAcceptCancelPanel(), "span, align center");
        this.anioCombo.addActionListener(new ActionForwarder2(this));
        return panel;
    }

    /**
     * Rebuilds both combos with the same periods and preselects a suggested period in each; unlike
     * the incident dialog, it adds no Aguinaldo entry.
     */
    final void reloadPeriodos() {
        // The cast to Integer means the year combo must hold Integer items and have a selection.
        int anio = ((Integer) this.anioCombo.getSelectedItem()).intValue();
        List<PeriodoNominaDto> periodos = this.catalogoDao.findPeriodosNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.periodicidad", periodicidad),
                                                                                                                   FilterFactory.eq("e.anio", Integer.valueOf(anio))}),
                                                                              CollectionUtils.toList(new Order[]{Order.asc("e.periodo")}), -1, -1);
        // Si no hay periodos, se buscan en la otra fuente
        if (periodos.size() == 0) {
            periodos = this.dataAccess.findPeriodosNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.periodicidad", periodicidad),
                                                                                               FilterFactory.eq("e.anio", Integer.valueOf(anio))}),
                                                          CollectionUtils.toList(new Order[]{Order.asc("e.periodo")}), -1, -1);
        }
        // Calculos del año, por periodo
        List<CalculoNominaDto> calculos = this.catalogoDao.findCalculosNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.periodicidad", periodicidad),
                                                                                                                   FilterFactory.eq("e.anio", Integer.valueOf(anio))}),
                                                                              CollectionUtils.toList(new Order[]{Order.asc("e.periodo")}), -1, -1);
        Map<Integer, CalculoNominaDto> calculoMap = new HashMap<Integer, CalculoNominaDto>();
        for (CalculoNominaDto c : calculos) {
            calculoMap.put(c.getPeriodo(), c);
        }
        // Both combos are cleared and refilled together, so they always list the same periods in
        // the same order.
        this.periodoInicioCombo.removeAllItems();
        this.periodoFinCombo.removeAllItems();
        for (PeriodoNominaDto p : periodos) {
            // Each combo gets its own PayrollPeriod instances built from the same period and
            // calculation.
            this.periodoInicioCombo.addItem(new PayrollPeriod(calculoMap.get(p.getPeriodo()), p));
            this.periodoFinCombo.addItem(new PayrollPeriod(calculoMap.get(p.getPeriodo()), p));
        }
        // Uses the number of calculated periods as the index while some remain uncalculated,
        // otherwise the last period. Example: 24 periods and 5 calculations select index 5; 24 and
        // 24 select index 23; no periods give -1 and nothing is selected. The index is the first
        // uncalculated period only when the calculated ones are the earliest.
        int selectedIndex = calculoMap.size() < periodos.size() ? calculoMap.size() : periodos.size() - 1;
        this.periodoInicioCombo.setSelectedIndex(selectedIndex);
        this.periodoFinCombo.setSelectedIndex(selectedIndex);
    }

    /**
     * Prepares the dialog for a periodicity and year and returns showDialog's result; the
     * periodicity must be set before reloadPeriodos queries with it.
     */
    public boolean openFor(String periodicidad, int anio) {
        this.buildLayout();
        this.periodicidad = periodicidad;
        this.periodicidadField.setText(this.periodicidad);
        // Events are off while the year is set from code, so the listener does not react;
        // reloadPeriodos is then called directly once.
        this.anioCombo.setEventEnabled(false);
        this.anioCombo.setSelectedItem(anio);
        this.reloadPeriodos();
        this.anioCombo.setEventEnabled(true);
        return this.showDialog();
    }

    public int getAnio() {
        return ((Integer) this.anioCombo.getSelectedItem());
    }

    /**
     * Needs a selection, which onConfirm enforces; with none, the unboxing chain throws
     * NullPointerException.
     */
    public int getPeriodoInicio() {
        PayrollPeriod periodo = (PayrollPeriod) this.periodoInicioCombo.getSelectedItem();
        return periodo.getNamedPeriod().getId();
    }

    public int getPeriodoFin() {
        PayrollPeriod periodo = (PayrollPeriod) this.periodoFinCombo.getSelectedItem();
        return periodo.getNamedPeriod().getId();
    }

    @Override
    public void onConfirm() {
        // The null checks come first so the casts and getNamedPeriod calls below never see an
        // empty selection.
        if (this.periodoInicioCombo.getSelectedItem() == null) {
            throw new RuntimeException("Seleccione un periodo inicial válido");
        }
        if (this.periodoFinCombo.getSelectedItem() == null) {
            throw new RuntimeException("Seleccione un periodo final válido");
        }
        PayrollPeriod inicio = (PayrollPeriod) this.periodoInicioCombo.getSelectedItem();
        PayrollPeriod fin = (PayrollPeriod) this.periodoFinCombo.getSelectedItem();
        // A calculated period is rejected at either end, while equal start and end are allowed.
        // Example: start 6 with end 4 fails the last check, and start 6 with end 6 passes.
        if (inicio.isCalculated()) {
            throw new RuntimeException("El periodo inicial ya fue calculado");
        } else if (fin.isCalculated()) {
            throw new RuntimeException("El periodo final ya fue calculado");
        } else if (fin.getNamedPeriod().getId() < inicio.getNamedPeriod().getId()) {
            throw new RuntimeException("El periodo final debe ser igual o mayor al periodo inicial");
        }
    }
}
