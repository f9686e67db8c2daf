/*
 * Dialog that captures or edits a fixed payroll incidence: one employee, one concept and a value
 * applied over a consecutive range of payroll periods in one year. The constructor splits the
 * concepts by type; createPanel builds the form and attaches listeners to the employee chooser,
 * year combo and concept type combo. onEmployeeChanged, loadPeriods and reloadConcepts refresh the
 * periodicity, period combos and concept list that depend on those inputs. loadIncidence fills or
 * resets the form and shows the dialog; saveIncidence validates, saves or updates through the CRUD
 * facade, then re-reads the stored record.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.accountpicker.BigDecimalTextField;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.accountpicker.PeriodoNominaRenderer;
import com.belnovio.cofac.accountpicker.support.PeriodoItem;
import com.belnovio.cofac.nomina.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Construir incidencia fija.
 *
 */
public class FixedIncidenceDialog extends BaseDialog {
  EntityChooserPanel<EmpleadoNominaDto> employeeTable;
  JTextField periodicityField;
  JComboBox conceptTypeCombo;
  EntityChooserPanel<ConceptoNominaDto> conceptTable;
  JComboBox yearCombo;
  JComboBox startPeriodCombo;
  JComboBox endPeriodCombo;
  BigDecimalTextField valueField;

  /**
   * configService supplies configured period calendars, calcService supplies computed periods,
   * calculations and the re-read incidence, and incidenceService stores new or changed incidences.
   */
  ConfigService configService;
  DataService calcService;
  CrudFacade incidenceService;
  List<EmpleadoNominaDto> employees;
  List<ConceptoNominaDto> perceptions;
  List<ConceptoNominaDto> deductions;

  /**
   * Incidence being edited; null until saveIncidence builds a new one, and after a save it holds
   * the copy re-read from calcService.
   */
  IncidenciaFijaNominaDto incidence;

  public FixedIncidenceDialog(
      Window window,
      ConfigService configService,
      DataService calcService,
      CrudFacade incidenceService,
      List<EmpleadoNominaDto> employees,
      List<ConceptoNominaDto> concepts) {
    super(window);
    this.configService = configService;
    this.calcService = calcService;
    this.incidenceService = incidenceService;
    this.employees = employees;

    perceptions = new ArrayList<>();
    deductions = new ArrayList<>();
    for (ConceptoNominaDto item : concepts) {
      // The literal comes first in the equality test, so a concept with a null tipo does not
      // throw; it goes to deductions along with every other tipo that is not exactly "Percepcion".
      if ("Percepcion".equals(item.getTipo())) {
        perceptions.add(item);
      } else {
        deductions.add(item);
      }
    }

    setTitle("Incidencia Fija");
    setHeader("Capturar Incidencia Fija (para varios periodos consecutivos)");
    setDescription("Indique la informaci\u00f3n de la incidencia");
  }

  @Override
  protected JComponent createPanel() {
    PojoColumn[] employeeColumns = new PojoColumn[]{
        new DefaultPojoColumn("numero", "N\u00famero").setSize("50"),
        new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
        new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno").setSize("150"),
        new DefaultPojoColumn("materno", "A. Materno", "Apellido materno").setSize("150")
    };
    PojoColumn[] conceptColumns = new PojoColumn[]{
        new DefaultPojoColumn("clave", "Clave").setSize("80"),
        new DefaultPojoColumn("descripcion", "Descripci\u00f3n").setSize("400")
    };

    employeeTable = new EntityChooserPanel<>(
        EmpleadoNominaDto.class, employees, employeeColumns, new EmployeeNameTextProvider(this)
    );

    periodicityField = GuiUtils.createTextField();
    conceptTypeCombo = GuiUtils.createComboBox(Arrays.asList("Percepcion", "Deduccion"));

    // The concept chooser is created with a null list; its items are filled later by
    // reloadConcepts or loadIncidence.
    conceptTable = new EntityChooserPanel<>(
        ConceptoNominaDto.class, null, conceptColumns, new ConceptoNominaFormatter(this));

    yearCombo = GuiUtils.createComboBox();
    startPeriodCombo = GuiUtils.createComboBox();
    endPeriodCombo = GuiUtils.createComboBox();
    valueField = new BigDecimalTextField(FormatUtils.MillionFormatSixDigits, NumericUtils.ZERO);

    startPeriodCombo.setRenderer(new PeriodoNominaRenderer());
    endPeriodCombo.setRenderer(new PeriodoNominaRenderer());

    // Years run from 2014 to the configured year plus one, so a configured year of 2020 gives the
    // eight entries 2014 through 2021.
    for (int y = 2014; y <= AppHelpers.AnioConfig.anio + 1; y++) {
      yearCombo.addItem(y);
    }

    // The first column holds the right-aligned labels; the five fixed-width columns (80, 80, 160,
    // 240, 80) are what the span counts below refer to.
    JPanel panel = new JPanel(new MigLayout("insets 10", "[][80!][80!][160!][240!][80!]"));

    panel.add(GuiUtils.createSimpleLabel("Empleado"), "al r");
    panel.add(employeeTable, "span 5, grow, wrap");

    panel.add(GuiUtils.createSimpleLabel("Periodicidad"), "al r");
    panel.add(GuiUtils.setReadOnly(periodicityField), "span 2, grow, wrap");

    panel.add(GuiUtils.createSimpleLabel("Tipo de Concepto"), "al r");
    panel.add(conceptTypeCombo, "span 2, grow, wrap");

    panel.add(GuiUtils.createSimpleLabel("Concepto"), "al r");
    panel.add(conceptTable, "span 5, grow, wrap");

    panel.add(GuiUtils.createSimpleLabel("A\u00f1o y Periodos"), "al r");
    panel.add(yearCombo, "w 80!");
    panel.add(startPeriodCombo, "span 2, growx");
    panel.add(endPeriodCombo, "growx, wrap");

    panel.add(GuiUtils.createSimpleLabel("Valor"), "al r");
    panel.add(valueField, "grow");
    panel.add(GuiUtils.createSimpleLabel("(pueden ser importe, d\u00edas o minutos)"), "span, al l, wrap 15");

    panel.add(createButtonPanel(), "span, align center");

    employeeTable.addPropertyChangeListener("elemento", new PropertyChangeRefresher(this));
    yearCombo.addActionListener(new YearChangeListener(this));
    conceptTypeCombo.addActionListener(new ConceptTypeListener(this));

    // Pairs each input with the one after it in form order, ending with the value field paired to
    // getDefaultValue().
    bindSelection(employeeTable.getInputComponent(), conceptTypeCombo);
    bindSelection(conceptTypeCombo, conceptTable.getInputComponent());
    bindSelection(conceptTable.getInputComponent(), startPeriodCombo);
    bindSelection(startPeriodCombo, endPeriodCombo);
    bindSelection(endPeriodCombo, valueField);
    bindSelection(valueField, getDefaultValue());

    return panel;
  }

  final void onEmployeeChanged() {
    // The periodicity shown before this change is read first, because it decides whether the
    // period combos must be reloaded.
    String period = StringUtils.trimToNull(periodicityField.getText());
    EmpleadoNominaDto employee = employeeTable.getSelected();
    if (employee == null) {
      periodicityField.setText(null);
      // Clearing the employee reloads only if a periodicity had been shown; with the field now
      // empty, loadPeriods just empties both combos.
      if (period != null) {
        loadPeriods();
      }
    } else {
      periodicityField.setText(employee.getPeriodicidad());
      // Switching between two employees with the same periodicity keeps the current period lists
      // and selections.
      if (period == null || !period.equals(employee.getPeriodicidad())) {
        loadPeriods();
      }
    }
  }

  final void loadPeriods() {
    String period = StringUtils.trimToNull(periodicityField.getText());
    // Precondition: yearCombo has a selected Number; a null selection makes this line throw.
    int year = ((Number) yearCombo.getSelectedItem()).intValue();
    // Both combos are emptied first, so with no periodicity they stay empty.
    startPeriodCombo.removeAllItems();
    endPeriodCombo.removeAllItems();
    if (period != null) {
      List<PeriodoNominaDto> periods = calcService.findPeriodosNomina(
          FilterFactory.toList(new Filter[]{FilterFactory.eq("e.periodicidad", period), FilterFactory.eq("e.anio", year)}),
          Order.toList(new Order[]{Order.asc("e.periodo")}),
          -1, -1
      );
      // When no computed periods exist for the periodicity and year, the configured calendar is
      // used instead.
      if (periods.size() == 0) {
        periods = configService.findPeriodosNominaConfig(
            FilterFactory.toList(new Filter[]{FilterFactory.eq("e.periodicidad", period), FilterFactory.eq("e.anio", year)}),
            Order.toList(new Order[]{Order.asc("e.periodo")}),
            -1, -1);
      }
      List<CalculoNominaDto> calculations = calcService.findCalculosNomina(
          FilterFactory.toList(new Filter[]{FilterFactory.eq("e.periodicidad", period), FilterFactory.eq("e.anio", year)}),
          Order.toList(new Order[]{Order.asc("e.periodo")}),
          -1, -1
      );

      // Calculations are keyed by period number; if two share a number, the later one in the list
      // wins.
      Map<Integer, CalculoNominaDto> calculationsMap = new HashMap<>();
      for (CalculoNominaDto c : calculations) {
        calculationsMap.put(c.getPeriodo(), c);
      }

      for (PeriodoNominaDto p : periods) {
        // Each item pairs the period with its calculation, or with null when that period has none;
        // the same item object goes into both combos.
        PeriodoItem item = new PeriodoItem(calculationsMap.get(p.getPeriodo()), p);
        startPeriodCombo.addItem(item);
        endPeriodCombo.addItem(item);
      }
      // The default index is the number of calculations, or the last period when there are at
      // least as many calculations as periods. With 24 periods and 5 calculations it is 5 (the
      // sixth period); with 24 calculations it is 23; with no periods it is -1, which leaves both
      // combos unselected.
      int pos = calculationsMap.size() < periods.size() ?
          calculationsMap.size() :
          periods.size() - 1;
      startPeriodCombo.setSelectedIndex(pos);
      endPeriodCombo.setSelectedIndex(pos);
    }
  }

  final void reloadConcepts() {
    // conceptTypeCombo must have a selection, or toString fails on null.
    String value = conceptTypeCombo.getSelectedItem().toString();
    conceptTable.getItems().clear();
    if ("Percepcion".equals(value)) {
      conceptTable.getItems().addAll(perceptions);
    } else {
      conceptTable.getItems().addAll(deductions);
    }
    // Clears the chosen concept so none from the other type's list stays selected.
    conceptTable.select((ConceptoNominaDto) null);
  }

  public boolean loadIncidence(IncidenciaFijaNominaDto incidence) {
    // this.incidence is set before the form is filled, so a later save updates this same object
    // rather than creating a new one.
    clearFields();
    this.incidence = incidence;
    if (incidence != null) {
      // loads the fixed incidence
      for (EmpleadoNominaDto employee : employees) {
        // If no employee id matches, this loop selects no employee.
        if (employee.getId() == incidence.getEmpleadoId()) {
          employeeTable.select(employee);
          break;
        }
      }
      periodicityField.setText(incidence.getEmpleadoPeriodicidad());
      conceptTypeCombo.setSelectedItem(incidence.getConceptoTipo());
      // reload concept items:
      conceptTable.getItems().clear();
      List<ConceptoNominaDto> items;
      if ("Percepcion".equals(incidence.getConceptoTipo())) {
        items = perceptions;
      } else {
        items = deductions;
      }
      conceptTable.getItems().addAll(items);
      // now locate the selected item:
      for (ConceptoNominaDto concept : items) {
        if (concept.getClave().equals(incidence.getConcepto())) {
          conceptTable.select(concept);
          break;
        }
      }
      yearCombo.setSelectedItem(incidence.getAnio());
      // loadPeriods reads the periodicity field and year combo, so it has to run after both are
      // set above.
      loadPeriods();// reload periods
      // The stored periods are located by period id; if one is not in the reloaded list, its index
      // stays -1 and that combo is left unselected.
      int startIndex = -1;
      for (int j = 0; j < startPeriodCombo.getItemCount(); j++) {
        if (((PeriodoItem) startPeriodCombo.getItemAt(j)).getPeriodoNomina().getId() == incidence.getPeriodoInicial()) {
          startIndex = j;
          break;
        }
      }
      startPeriodCombo.setSelectedIndex(startIndex);
      int endIndex = -1;
      for (int j = 0; j < endPeriodCombo.getItemCount(); j++) {
        if (((PeriodoItem) endPeriodCombo.getItemAt(j)).getPeriodoNomina().getId() == incidence.getPeriodoFinal()) {
          endIndex = j;
          break;
        }
      }
      endPeriodCombo.setSelectedIndex(endIndex);
      valueField.setValue(incidence.getValor());
    } else {
      // New incidence: the form is reset to empty choices, the first concept type, the configured
      // year and a zero value.
      employeeTable.select((EmpleadoNominaDto) null);
      periodicityField.setText(null);
      conceptTypeCombo.setSelectedIndex(0);
      conceptTable.select((ConceptoNominaDto) null);
      yearCombo.setSelectedItem(AppHelpers.AnioConfig.anio);
      valueField.setValue(NumericUtils.ZERO);
      loadPeriods();
    }
    // The form is fully prepared before the dialog is shown; its result is returned to the caller.
    return showDialog();
  }

  /**
   * Returns the incidence passed to loadIncidence, or the stored record re-read after a successful
   * save.
   */
  public IncidenciaFijaNominaDto getIncidence() {
    return incidence;
  }

  @Override
  protected void saveIncidence() {
    EmpleadoNominaDto employee = employeeTable.getSelected();
    ConceptoNominaDto concept = conceptTable.getSelected();
    Number year = (Number) yearCombo.getSelectedItem();
    PeriodoItem initialPeriod = (PeriodoItem) startPeriodCombo.getSelectedItem();
    PeriodoItem finalPeriod = (PeriodoItem) endPeriodCombo.getSelectedItem();
    BigDecimal value = valueField.getValue();
    // Checks run in order, and the first failure throws with a message before anything is written.
    if (employee == null) {
      throw new RuntimeException("Seleccione un empleado");
    }
    if (concept == null) {
      throw new RuntimeException("Seleccione un concepto");
    }
    if (year == null) {
      throw new RuntimeException("Seleccione un a\u00f1o");
    }
    if (initialPeriod == null) {
      throw new RuntimeException("Seleccione un periodo inicial");
    }
    if (finalPeriod == null) {
      throw new RuntimeException("Seleccione un periodo final");
    }
    // The range check compares period ids, so start id 10 with end id 9 is rejected while equal
    // ids pass.
    if (initialPeriod.getPeriodoNomina().getId() > finalPeriod.getPeriodoNomina().getId()) {
      throw new RuntimeException("El periodo final debe ser igual o mayor que el periodo inicial");
    }
    if (value == null) {
      throw new RuntimeException("Seleccione un valor");
    }
    // A zero value is rejected just like a missing one.
    if (NumericUtils.eqZero(value)) {
      throw new RuntimeException("El valor es cero");
    }

    if (incidence == null) {
      incidence = new IncidenciaFijaNominaDto();
    }
    incidence.setEmpleadoId(employee.getId());
    incidence.setConcepto(concept.getClave());
    incidence.setConceptoDescripcion(concept.getDescripcion());
    incidence.setConceptoTipo(concept.getTipo());
    incidence.setConceptoVirtual(concept.isVirtual());
    incidence.setAnio(year.intValue());
    incidence.setPeriodoInicial(initialPeriod.getPeriodoNomina().getId());
    incidence.setPeriodoFinal(finalPeriod.getPeriodoNomina().getId());
    incidence.setValor(value);

    // An id of 0 marks an incidence that has not been stored yet; the id returned by the save is
    // copied onto it.
    if (incidence.getId() == 0) {
      int id = incidenceService.saveIncidenciaFijaNomina(incidence);
      incidence.setId(id);
    } else {
      incidenceService.updateIncidenciaFijaNomina(incidence);
    }

    // The incidence is replaced by the stored record looked up by id, so getIncidence reflects
    // what was persisted.
    incidence = calcService.findIncidencia(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", incidence.getId())}));
  }
}
