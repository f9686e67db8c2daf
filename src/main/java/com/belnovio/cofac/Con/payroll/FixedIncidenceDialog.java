/*
 * Form for creating or editing a fixed payroll incidence, which applies one concept and value to
 * an employee over a consecutive range of payroll periods in one year. Callers construct it with
 * the data services, employees and concepts, then call loadIncidence, which builds the layout,
 * fills the fields and shows the dialog. Afterwards getIncidence returns the stored result. The
 * employee's periodicity and the chosen year decide which periods loadPeriods offers, and each
 * period is paired with its payroll calculation when one exists. onConfirm validates the form,
 * saves new records and reloads the incidence by id from periodService.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.DecimalTextField;
import com.belnovio.cofac.ui.StatusCellRenderer;
import com.belnovio.cofac.ui.YesNoPanel;
import com.belnovio.cofac.util2.PayrollReport;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Concepts are split by type once in the constructor, and the concept table swaps between the two
 * lists as the type combo changes, so the chosen type and concept must agree.
 */
public class FixedIncidenceDialog extends FormDialog {
    AutoCompletePanel<EmpleadoNominaDto> employeeTable;
    JTextField periodicityField;
    /**
     * Its items are the strings Percepcion and Deduccion, which refreshConcepts and loadIncidence
     * compare exactly against concept tipo values.
     */
    JComboBox conceptTypeCombo;
    AutoCompletePanel<ConceptoNominaDto> conceptTable;
    JComboBox yearCombo;
    JComboBox initialPeriodCombo;
    JComboBox finalPeriodCombo;
    DecimalTextField valueField;
    YesNoPanel disabledCheck;
    /**
     * Used only as a fallback source of periods when periodService returns none for the
     * periodicity and year.
     */
    DataAccess payrollQuery;
    /**
     * Supplies periods, payroll calculations and the reload of the saved incidence.
     */
    CatalogoDao periodService;
    RecordService incidenceService;
    List<EmpleadoNominaDto> employees;
    List<ConceptoNominaDto> perceptionConcepts;
    List<ConceptoNominaDto> deductionConcepts;
    /**
     * Null while creating; loadIncidence sets it when editing, and a successful confirm replaces
     * it with the stored copy.
     */
    IncidenciaFijaNominaDto incidence;

    public FixedIncidenceDialog(Window window, DataAccess payrollQuery, CatalogoDao periodService, RecordService incidenceService,
            List<EmpleadoNominaDto> employees, List<ConceptoNominaDto> concepts) {
        super(window);
        this.payrollQuery = payrollQuery;
        this.periodService = periodService;
        this.incidenceService = incidenceService;
        this.employees = employees;
        this.perceptionConcepts = new ArrayList<>();
        this.deductionConcepts = new ArrayList<>();
        // Any concept whose tipo is not exactly Percepcion, including one with a null tipo, goes
        // into the deduction list.
        for (ConceptoNominaDto dto : concepts)
            if ("Percepcion".equals(dto.getTipo()))
                this.perceptionConcepts.add(dto);
            else
                this.deductionConcepts.add(dto);
        setTitle("Incidencia Fija");
        setFormTitle("Capturar Incidencia Fija (para varios periodos consecutivos)");
        setFormDescription("Indique la información de la incidencia");
    }

    @Override
    protected JComponent createContent() {
        PojoColumn[] employeeColumns = new PojoColumn[] { new DefaultPojoColumn("numero", "Número").setSize("50"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
                new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno").setSize("150"),
                new DefaultPojoColumn("materno", "A. Materno", "Apellido materno").setSize("150") };
        PojoColumn[] conceptColumns = new PojoColumn[] { new DefaultPojoColumn("clave", "Clave").setSize("80"),
                new DefaultPojoColumn("descripcion", "Descripción").setSize("400") };
        employeeTable = new AutoCompletePanel<>(EmpleadoNominaDto.class, employees, employeeColumns,
                new EmpleadoNombreConverter(this));
        periodicityField = GuiUtils.createTextField();
        conceptTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Percepcion", "Deduccion"));
        // Starts with no items; refreshConcepts and loadIncidence fill it with the list for the
        // selected type.
        conceptTable = new AutoCompletePanel<ConceptoNominaDto>(ConceptoNominaDto.class, null, conceptColumns,
                new ConceptoTextFormatter(this));
        yearCombo = GuiUtils.createComboBox();
        initialPeriodCombo = GuiUtils.createComboBox();
        finalPeriodCombo = GuiUtils.createComboBox();
        valueField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, NumericUtils.ZERO);
        disabledCheck = new YesNoPanel();
        initialPeriodCombo.setRenderer(new StatusCellRenderer());
        finalPeriodCombo.setRenderer(new StatusCellRenderer());

        // Years run from 2014 through the year after PayrollReport.currentYear.
        for (int i = 2014; i <= PayrollReport.currentYear + 1; i++)
            yearCombo.addItem(i);

        // There are six columns: one for labels, then fixed widths of 80, 80, 160, 240 and 80; the
        // spans below line the fields up against them.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[][80!][80!][160!][240!][80!]"));
        panel.add(GuiUtils.createSimpleLabel("Empleado"), "al r");
        panel.add(employeeTable, "span 5, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Periodicidad"), "al r");
        panel.add(GuiUtils.setReadOnly(periodicityField), "span 2, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Concepto"), "al r");
        panel.add(conceptTypeCombo, "span 2, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Concepto"), "al r");
        panel.add(conceptTable, "span 5, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Año y Periodos"), "al r");
        panel.add(yearCombo, "w 80!");
        panel.add(initialPeriodCombo, "span 2, growx");
        panel.add(finalPeriodCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Valor"), "al r");
        panel.add(valueField, "grow");
        panel.add(GuiUtils.createSimpleLabel("(pueden ser importe, días o minutos)"), "span, al l, wrap");
        panel.add(GuiUtils.createSimpleLabel("Deshabilitada"), "al r");
        panel.add(disabledCheck.getCombo(), "grow");
        panel.add(GuiUtils.createSimpleLabel("(Sí = no usar en cálculos de nómina)"), "span, al l, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, align center");

        // eventos
        employeeTable.addPropertyChangeListener("elemento", new PropertyRefreshListener(this));
        yearCombo.addActionListener(new RefreshActionListener(this));
        conceptTypeCombo.addActionListener(new RefreshConceptsListener(this));
        // The Enter chain runs from the employee search through to the accept button, and
        // yearCombo is left out of it.
        bindEnterNavigation(employeeTable.getSearchField(), conceptTypeCombo);
        bindEnterNavigation(conceptTypeCombo, conceptTable.getSearchField());
        bindEnterNavigation(conceptTable.getSearchField(), initialPeriodCombo);
        bindEnterNavigation(initialPeriodCombo, finalPeriodCombo);
        bindEnterNavigation(finalPeriodCombo, valueField);
        bindEnterNavigation(valueField, disabledCheck.getCombo());
        bindEnterNavigation(disabledCheck.getCombo(), getAcceptButton());

        return panel;
    }

    /**
     * Reloads the period combos only when the shown periodicity actually changes. Clearing the
     * employee reloads, which empties the combos, only if a periodicity was shown. Switching
     * between two employees with the same periodicity text skips loadPeriods and keeps the current
     * period selections.
     */
    final void syncEmployeePeriodicity() {
        String current = StringUtils.trimToNull(periodicityField.getText());
        EmpleadoNominaDto dto = employeeTable.getValue();

        if (dto == null) {
            periodicityField.setText(null);
            if (current != null)
                loadPeriods();
        } else {
            periodicityField.setText(dto.getPeriodicidad());
            if (current == null || !current.equals(dto.getPeriodicidad()))
                loadPeriods();
        }
    }

    /**
     * Needs a selected year, or the cast fails. It reads periodicity from the text field, so
     * callers must set the field first; with no periodicity, both combos are simply emptied.
     */
    final void loadPeriods() {
        String periodicity = StringUtils.trimToNull(periodicityField.getText());
        int year = ((Number) yearCombo.getSelectedItem()).intValue();

        initialPeriodCombo.removeAllItems();
        finalPeriodCombo.removeAllItems();

        if (periodicity != null) {
            // periodService is asked first; payrollQuery is consulted only when that returns no
            // periods.
            List<PeriodoNominaDto> periods = periodService.findPeriodosNomina(
                    CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicity), FilterFactory.eq("e.anio", year)),
                    CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);

            if (periods.size() == 0) {
                periods = payrollQuery.findPeriodosNomina(
                        CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicity), FilterFactory.eq("e.anio", year)),
                        CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
            }

            List<CalculoNominaDto> calcs = periodService.findCalculosNomina(
                    CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicity), FilterFactory.eq("e.anio", year)),
                    CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
            // Calculations are keyed by period number, and a period with no entry gets a null
            // calculation in its PayrollPeriod. If a period number repeats, the last calculation
            // in the list wins.
            Map<Integer, CalculoNominaDto> map = new HashMap<>();
            for (CalculoNominaDto cdto : calcs)
                map.put(cdto.getPeriodo(), cdto);

            for (PeriodoNominaDto dto : periods) {
                PayrollPeriod item = new PayrollPeriod(map.get(dto.getPeriodo()), dto);
                // The same PayrollPeriod instance goes into both combos.
                initialPeriodCombo.addItem(item);
                finalPeriodCombo.addItem(item);
            }

            // Preselects the period just past the count of calculations, or the last period when
            // there are at least as many calculations as periods. For example, 24 periods with 5
            // calculations selects index 5, the sixth period, and 24 with 24 selects index 23.
            // With no periods the index is -1, which clears the selection.
            int index = (map.size() < periods.size()) ? map.size() : periods.size() - 1;
            initialPeriodCombo.setSelectedIndex(index);
            finalPeriodCombo.setSelectedIndex(index);
        }
    }

    /**
     * Replaces the concept items with the list for the selected type and clears the chosen
     * concept, so a concept of the other type cannot stay selected.
     */
    final void refreshConcepts() {
        String type = conceptTypeCombo.getSelectedItem().toString();

        conceptTable.getItems().clear();

        if ("Percepcion".equals(type))
            conceptTable.getItems().addAll(perceptionConcepts);
        else
            conceptTable.getItems().addAll(deductionConcepts);
        conceptTable.select((ConceptoNominaDto) null);
    }

    /**
     * buildLayout runs first so the components exist before they are filled. A null dto resets the
     * form for a new incidence; otherwise every field is loaded from the dto. Returns the result
     * of showDialog.
     */
    public boolean loadIncidence(IncidenciaFijaNominaDto dto) {
        buildLayout();
        incidence = dto;

        if (dto != null) {
            // The employee is matched by id; if none matches, no employee is selected.
            for (EmpleadoNominaDto e : employees)
                if (e.getId() == dto.getEmpleadoId()) {
                    employeeTable.select(e);
                    break;
                }

            // Periodicity is taken from the stored incidence rather than the selected employee,
            // and it must be set before loadPeriods reads it.
            periodicityField.setText(dto.getEmpleadoPeriodicidad());
            conceptTypeCombo.setSelectedItem(dto.getConceptoTipo());

            // Fills the concept list directly for the stored type before matching its clave, so
            // the saved concept can be selected.
            conceptTable.getItems().clear();
            List<ConceptoNominaDto> concepts = "Percepcion".equals(dto.getConceptoTipo()) ? perceptionConcepts : deductionConcepts;
            conceptTable.getItems().addAll(concepts);
            for (ConceptoNominaDto c : concepts) {
                if (c.getClave().equals(dto.getConcepto())) {
                    conceptTable.select(c);
                    break;
                }
            }

            yearCombo.setSelectedItem(dto.getAnio());
            // Runs after the year is set, so the combos hold that year's periods before the stored
            // ones are looked up.
            loadPeriods();

            // Periods are matched by their named-period id. If none matches, the index stays -1,
            // which clears the selection, and onConfirm will then ask for a period.
            int index = -1;

            for (int i = 0; i < initialPeriodCombo.getItemCount(); i++) {
                PayrollPeriod pp = (PayrollPeriod) initialPeriodCombo.getItemAt(i);

                if (pp.getNamedPeriod().getId() == dto.getPeriodoInicial()) {
                    index = i;
                    break;
                }
            }
            initialPeriodCombo.setSelectedIndex(index);

            index = -1;

            for (int i = 0; i < finalPeriodCombo.getItemCount(); i++) {
                PayrollPeriod pp = (PayrollPeriod) finalPeriodCombo.getItemAt(i);

                if (pp.getNamedPeriod().getId() == dto.getPeriodoFinal()) {
                    index = i;
                    break;
                }
            }

            finalPeriodCombo.setSelectedIndex(index);
            valueField.setValue(dto.getValor());
            disabledCheck.setYes(dto.isDeshabilitada());
        } else {
            employeeTable.select((EmpleadoNominaDto) null);
            periodicityField.setText(null);
            conceptTypeCombo.setSelectedIndex(0);
            conceptTable.select((ConceptoNominaDto) null);
            yearCombo.setSelectedItem(PayrollReport.currentYear);
            valueField.setValue(NumericUtils.ZERO);
            disabledCheck.setYes(false);
            // Called last so the periods follow the cleared periodicity; with no periodicity, both
            // period combos end up empty.
            loadPeriods();
        }

        return showDialog();
    }

    public IncidenciaFijaNominaDto getIncidence() {
        return incidence;
    }

    @Override
    protected void onConfirm() {
        // Checks run in order, and the first failure throws a RuntimeException naming what is
        // missing or wrong; nothing is written until all of them pass.
        EmpleadoNominaDto employee = employeeTable.getValue();
        ConceptoNominaDto concept = conceptTable.getValue();
        Number year = (Number) yearCombo.getSelectedItem();
        PayrollPeriod initial = (PayrollPeriod) initialPeriodCombo.getSelectedItem();
        PayrollPeriod end = (PayrollPeriod) finalPeriodCombo.getSelectedItem();
        BigDecimal value = valueField.getValue();

        if (employee == null)
            throw new RuntimeException("Seleccione un empleado");

        if (concept == null)
            throw new RuntimeException("Seleccione un concepto");

        if (year == null)
            throw new RuntimeException("Seleccione un año");

        if (initial == null)
            throw new RuntimeException("Seleccione un periodo inicial");

        if (end == null)
            throw new RuntimeException("Seleccione un periodo final");

        // Order is judged by named-period id, not by period number, so this range check holds only
        // while those ids rise with the period order.
        if (initial.getNamedPeriod().getId() > end.getNamedPeriod().getId())
            throw new RuntimeException("El periodo final debe ser igual o mayor que el periodo inicial");

        if (value == null)
            throw new RuntimeException("Seleccione un valor");

        // A zero value is rejected even though the field starts at zero, so the user must enter a
        // value.
        if (NumericUtils.eqZero(value))
            throw new RuntimeException("El valor es cero");

        // When editing, the loaded object is updated in place, so it keeps its id.
        if (incidence == null)
            incidence = new IncidenciaFijaNominaDto();

        incidence.setEmpleadoId(employee.getId());
        incidence.setConcepto(concept.getClave());
        incidence.setConceptoDescripcion(concept.getDescripcion());
        incidence.setConceptoTipo(concept.getTipo());
        incidence.setConceptoVirtual(concept.isVirtual());
        incidence.setAnio(year.intValue());
        incidence.setPeriodoInicial(initial.getNamedPeriod().getId());
        incidence.setPeriodoFinal(end.getNamedPeriod().getId());
        incidence.setValor(value);
        incidence.setDeshabilitada(disabledCheck.isYes());

        // An id of 0 marks an incidence not yet stored; the id returned by saving is needed for
        // the reload below.
        if (incidence.getId() == 0) {
            int id = incidenceService.saveIncidenciaFijaNomina(incidence);
            incidence.setId(id);
        } else {
            incidenceService.deleteIncidenciaFijaNomina(incidence);
        }

        // Reloads the incidence by id, so getIncidence returns what periodService reads back
        // rather than the object built from the form.
        incidence = periodService.findIncidenciaFijaNomina(CollectionUtils.toList(FilterFactory.eq("e.id", incidence.getId())));
    }
}
