/*
 * Lets the user choose the target payroll period, by year and period, into which incidences will
 * be loaded for a given periodicity. showPeriodDialog builds the layout, stores the periodicity,
 * selects the year with combo events switched off, fills the period combo through loadPeriods and
 * shows the dialog. loadPeriods pairs each period of the year with its calculation, if any,
 * appends an Aguinaldo entry, and preselects the period that follows the last calculated one.
 * onConfirm refuses an empty or already calculated choice, and getYear and getPeriodId return the
 * accepted selection.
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
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PeriodSelectionDialog extends FormDialog {
    DataAccess payrollService;
    CatalogoDao periodService;
    /**
     * Set by showPeriodDialog before loadPeriods runs; every query filters on it, so it must be
     * set first.
     */
    String periodicity;
    
    JTextField periodicityField;
    ActionEventDisableableComboBox yearCombo;
    JComboBox periodCombo;

    public PeriodSelectionDialog(Window parent, DataAccess payrollService, CatalogoDao periodService) {
        super(parent);
        this.payrollService = payrollService;
        this.periodService = periodService;
        setTitle("Seleccionar Periodo");
        setFormTitle("Seleccionar Periodo");
        setFormDescription("Indique el periodo a donde se cargarán las incidencias");
    }

    @Override
    protected JComponent createContent() {
        periodicityField = GuiUtils.createTextField();
        yearCombo = new ActionEventDisableableComboBox(false);
        periodCombo = GuiUtils.createComboBox();

        // Years run from 2014 up to one past PayrollReport.currentYear, so the following year can
        // already be chosen.
        for (int y = 2014; y <= PayrollReport.currentYear +1; y++) {
            yearCombo.addItem(y);
        }        
        periodCombo.setRenderer(new StatusCellRenderer());
        
        JPanel panel = new JPanel(new MigLayout("insets 10", "[150!]10[100!]10[240!]"));
        panel.add(GuiUtils.createSimpleLabel("Periodo Destino"), "wrap");
        panel.add(GuiUtils.setReadOnly(periodicityField), "growx");
        panel.add(yearCombo, "growx");
        panel.add(periodCombo, "growx, wrap 20");

        // add accept cancel panel        
        panel.add(createAcceptCancelPanel(), "span, align center");
     
        // The year listener is added after the combo is populated, so filling the combo does not
        // fire it.
        yearCombo.addActionListener(new AgregarSerieAccion(this));
        return panel;
    }

    final void loadPeriods() {
        // get all year periods periods
        int year = (Integer) yearCombo.getSelectedItem();
        // Periods are first requested from periodService; when it returns none for this
        // periodicity and year, the same filters and ordering are sent to payrollService instead.
        List periodos = periodService.findPeriodosNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.periodicidad", periodicity),
            FilterFactory.eq("e.anio", year)
        }), CollectionUtils.toList(new Order[]{
                Order.asc("e.periodo")
        }), -1, -1);

        if (periodos.size() == 0) {
            periodos = payrollService.findPeriodosNomina(CollectionUtils.toList(new Filter[]{
                        FilterFactory.eq("e.periodicidad", periodicity),
                        FilterFactory.eq("e.anio", year)
                    }), CollectionUtils.toList(new Order[]{
                        Order.asc("e.periodo")
                    }), -1, -1);
        }

        // get all year calculatos periods
        List calculos = periodService.findCalculosNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.periodicidad", periodicity),
            FilterFactory.eq("e.anio", year)
        }), CollectionUtils.toList(new Order[]{
                Order.asc("e.periodo")
        }), -1, -1);

        // create a map of calculos by periodo id
        Map calculosByPeriodo = new HashMap();
        // Calculations are keyed by their period number; if two share a number, the later one in
        // the list replaces the earlier.
        for (Iterator it = calculos.iterator(); it.hasNext();) {
            CalculoNominaDto calculo = (CalculoNominaDto) it.next();
            calculosByPeriodo.put(calculo.getPeriodo(), calculo);
        }

        // put every periodo with its calculo (if any) into combo
        periodCombo.removeAllItems();
        for (Iterator it = periodos.iterator(); it.hasNext();) {
            PeriodoNominaDto periodo = (PeriodoNominaDto) it.next();
            // The map lookup yields null for a period that has no calculation, and that null is
            // passed on to PayrollPeriod.
            final PayrollPeriod pp = new PayrollPeriod((CalculoNominaDto) calculosByPeriodo.get(periodo.getPeriodo()), periodo);
            periodCombo.addItem(pp);
        }
        // The Aguinaldo entry, with id 60, is always appended last, even when the year has no
        // regular periods, and takes any calculation stored under period 60.
        periodCombo.addItem(new PayrollPeriod((CalculoNominaDto) calculosByPeriodo.get(60), new NamedObject(60, "Aguinaldo"), null, null));

        // select the period following the last calculated one
        int select = -1;
        // Example: 24 periods plus Aguinaldo give 25 items; if the periods at indices 0 to 4 are
        // calculated, the backward scan from index 23 stops at 4 and selects index 5. If index 23
        // is calculated, Aguinaldo is selected. If none is calculated, select stays -1, the combo
        // is left with no selection, and onConfirm rejects it.
        for (int i = periodCombo.getItemCount() - 2; i >= 0; i--) { // skip last
            PayrollPeriod pp = (PayrollPeriod) periodCombo.getItemAt(i);
            if (pp.isCalculated()) {
                select = i+1;
                break;
            }
        }
        periodCombo.setSelectedIndex(select);
    }

    public boolean showPeriodDialog(String periodicity, int year) {
        // build dialog
        buildLayout();
        
        // initialize values
        this.periodicity = periodicity;
        periodicityField.setText(periodicity);
        // Events are off while the year is set so the year combo's action listener does not fire;
        // loadPeriods is called directly instead, and events are turned back on so later year
        // changes reach the listener.
        yearCombo.setEventEnabled(false);
        yearCombo.setSelectedItem(year);
        loadPeriods();    
        yearCombo.setEventEnabled(true);
        return showDialog();
    }
    
    public int getYear() {
        return (Integer) yearCombo.getSelectedItem();
    }

    public int getPeriodId() {
        // Casts the selected item, so a selection must exist; onConfirm throws when there is none.
        return ((PayrollPeriod) periodCombo.getSelectedItem()).getNamedPeriod().getId();
    }

    @Override
    public void onConfirm() {
        if (periodCombo.getSelectedItem() == null) {
            throw new RuntimeException("Seleccione un periodo válido");
        }
        
        // validate selected period is not calculated
        if (((PayrollPeriod) periodCombo.getSelectedItem()).isCalculated()) {
            throw new RuntimeException("El periodo destino ya fue calculado");
        }
    }
}
