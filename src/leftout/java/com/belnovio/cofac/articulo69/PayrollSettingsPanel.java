/*
 * Payroll settings tab that shows one of six content panels, chosen by a row of toggle buttons:
 * default values, pay periods, and four formula editors. buildComponent builds every panel up
 * front and puts all the toggle buttons in one ButtonGroup whose clicks call refreshContent. The
 * values tab reads and writes named variables through the nomina service. The periods tab lists,
 * generates, extends and trims the stored periods for the periodicity and year chosen in two
 * combos. The small action and listener classes created here call back into the package-visible
 * methods, such as saveDefaults, loadPeriods and generatePeriods.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.services.CfdiServices;
import com.belnovio.cofac.empresa.ui.settings.formula.FormulaPanel;
import com.belnovio.cofac.empresa.ui.settings.formula.FormulaType;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.empresa.ui.BaseSatTab;
import com.belnovio.cofac.settings.dialogs.AddPeriodoDialog;
import com.belnovio.cofac.settings.dialogs.FieldValueFormatter;
import com.belnovio.cofac.settings.dialogs.PeriodsDialog;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * The panel is the ActionListener of every tab button, so any tab click rebuilds the visible
 * content.
 */
public class PayrollSettingsPanel extends BaseSatTab implements ActionListener {

  /**
   * Holder whose single child refreshContent swaps; the outer layout places it below the row of
   * tab buttons.
   */
  JPanel contentPanel;
  /**
   * addToTabGroup creates this on first use, and the group keeps only one tab button selected at a
   * time.
   */
  ButtonGroup tabGroup;
  JPanel valuesPanel;
  JToggleButton valuesButton;
  JTextField seriesField;
  JTextField reducingConceptsField;
  JTextField baseConceptsField;
  /**
   * Holds NamedObject items with ids -1, 0 and 1; saveDefaults stores the selected id as an int
   * variable.
   */
  JComboBox payDayRuleCombo;
  JPanel periodsPanel;
  JToggleButton periodsButton;
  /**
   * Both combos are created with events off, so filling and preselecting them triggers no reload;
   * buildPeriodsTab turns events on after the first load.
   */
  ActionEventDisableableComboBox periodicityCombo;
  ActionEventDisableableComboBox yearCombo;
  /**
   * Rows are kept in ascending period order, and addNextPeriod and deleteLastPeriod treat the last
   * row as the latest period.
   */
  PojoTable periodsTable;
  FormulaPanel nominaFormulaPanel;
  FormulaPanel asimilablesFormulaPanel;
  FormulaPanel finiquitoFormulaPanel;
  FormulaPanel aguinaldoFormulaPanel;

  @Override
  public String getTitle() {
    return "Global » Periodos y Fórmulas";
  }

  @Override
  public String getDescription() {
    return "Configuraciones globales para el cálculo de nómina";
  }

  @Override
  protected JComponent buildComponent() {
    this.contentPanel = new JPanel();
    final CfdiServices cfdiServices = this.getCfdiServices();
    final LicenseInfo licenseInfo = this.getApplication().getLicenseInfo();
    // These three lambdas look up the nomina service each time they run, so all four formula
    // panels read and write the same stored variables.
    final Supplier companySupplier = () -> getNominaService().getEmpresa();
    final Function<String, String> varValueFunction = (variableId) -> getNominaService().getVariable(variableId);
    final BiConsumer<String, String> valueSaverConsumer = (variableId, value) -> {
      getNominaService().setVariable(variableId, value);
    };
    // The values and periods tabs must be built before the tab row is assembled below, because
    // building them assigns valuesButton and periodsButton.
    this.addToTabGroup(this.buildValuesTab());
    this.addToTabGroup(this.buildPeriodsTab());
    this.addToTabGroup((this.nominaFormulaPanel =
            new FormulaPanel(
                companySupplier,
                varValueFunction,
                valueSaverConsumer,
                this.getParentWindow(),
                "Fórmula de Nómina",
                FormulaType.NOMINA,
                cfdiServices,
                licenseInfo))
        .getToggleButton());
    this.addToTabGroup((this.asimilablesFormulaPanel =
            new FormulaPanel(
                companySupplier,
                varValueFunction,
                valueSaverConsumer,
                this.getParentWindow(),
                "Fórmula de Asimilables",
                FormulaType.ASIMILABLES,
                cfdiServices,
                licenseInfo))
        .getToggleButton());
    this.addToTabGroup((this.finiquitoFormulaPanel =
            new FormulaPanel(
                companySupplier,
                varValueFunction,
                valueSaverConsumer,
                this.getParentWindow(),
                "Fórmula de Finiquito",
                FormulaType.FINIQUITO,
                cfdiServices,
                licenseInfo))
        .getToggleButton());
    this.addToTabGroup((this.aguinaldoFormulaPanel =
            new FormulaPanel(
                companySupplier,
                varValueFunction,
                valueSaverConsumer,
                this.getParentWindow(),
                "Fórmula de Aguinaldo",
                FormulaType.AGUINALDO,
                cfdiServices,
                licenseInfo))
        .getToggleButton());
    // The buttons are laid out left to right in the same order they were grouped, with 10-pixel
    // gaps between them.
    final JPanel tabPanel = new JPanel();
    tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.X_AXIS));
    tabPanel.add(this.valuesButton);
    tabPanel.add(Box.createHorizontalStrut(10));
    tabPanel.add(this.periodsButton);
    tabPanel.add(Box.createHorizontalStrut(10));
    tabPanel.add(this.nominaFormulaPanel.getToggleButton());
    tabPanel.add(Box.createHorizontalStrut(10));
    tabPanel.add(this.asimilablesFormulaPanel.getToggleButton());
    tabPanel.add(Box.createHorizontalStrut(10));
    tabPanel.add(this.finiquitoFormulaPanel.getToggleButton());
    tabPanel.add(Box.createHorizontalStrut(10));
    tabPanel.add(this.aguinaldoFormulaPanel.getToggleButton());
    final JPanel mainPanel = new JPanel();
    // The form has one column: row 1 holds the tab buttons, row 3 the content panel, which grows
    // to take the remaining height, and a 3dlu gap row sits between them.
    final FormLayout mainLayout = new FormLayout("p:grow", "p, 3dlu, p:grow");
    final PanelBuilder mainBuilder = new PanelBuilder(mainLayout, mainPanel);
    mainBuilder.setDefaultDialogBorder();
    final CellConstraints mainCC = new CellConstraints();
    mainBuilder.add(tabPanel, mainCC.xy(1, 1, "l, c"));
    mainBuilder.add(this.contentPanel, mainCC.xy(1, 3, "f, f"));
    // setSelected on a toggle button fires no ActionEvent, so refreshContent is called directly to
    // show the values panel on first display.
    this.valuesButton.setSelected(true);
    this.refreshContent();
    return mainPanel;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    this.refreshContent();
  }

  /**
   * Each button joins the shared group and reports its clicks to this panel's actionPerformed.
   */
  protected void addToTabGroup(final AbstractButton tabButton) {
    if (this.tabGroup == null) {
      this.tabGroup = new ButtonGroup();
    }
    this.tabGroup.add(tabButton);
    tabButton.addActionListener(this);
  }

  /**
   * Builds the values panel and returns its toggle button. The text fields start with the stored
   * variables __040__, __045__ and __046__, and saveDefaults writes the same keys back.
   */
  protected JToggleButton buildValuesTab() {
    this.valuesButton = new JToggleButton("Valores");
    this.seriesField = GuiUtils.createTextField();
    this.reducingConceptsField = GuiUtils.createTextField();
    this.baseConceptsField = GuiUtils.createTextField();
    this.seriesField.setText(this.getNominaService().getVariable("__040__"));
    this.reducingConceptsField.setText(this.getNominaService().getVariable("__045__"));
    this.baseConceptsField.setText(this.getNominaService().getVariable("__046__"));
    // The item order must line up with the ids: index 0 holds -1, index 1 holds 0 and index 2
    // holds 1. For example, a stored 0 selects index 1.
    this.payDayRuleCombo = GuiUtils.createComboBox();
    this.payDayRuleCombo.addItem(new NamedObject(-1, "Último Día del Periodo"));
    this.payDayRuleCombo.addItem(new NamedObject(0, "Un Día Despúes al Último del Periodo"));
    this.payDayRuleCombo.addItem(new NamedObject(1, "Dos Días Despúes al Último del Periodo"));
    // stored rule ids start at -1, so shift by one to get the combo index
    this.payDayRuleCombo.setSelectedIndex(this.getNominaService().getIntVariable("__047__") + 1);
    this.valuesPanel = new JPanel(new MigLayout("insets 0", "[][200!][200!][200!][]"));
    this.valuesPanel.add(
        GuiUtils.createSimpleLabel("Indique la serie predeterminada para la generación de los CFDI's"),
        "span, wrap");
    this.valuesPanel.add(GuiUtils.createSimpleLabel("Serie"), "al r");
    this.valuesPanel.add(this.seriesField, "w 50!, wrap 10");
    this.valuesPanel.add(
        GuiUtils.createSimpleLabel(
            "Indique los conceptos (clave del SAT) que suman la base para el cálculo del Impuesto Sobre Nóminas"),
        "span, wrap");
    // Both concept fields are read-only, so their text changes only through the FieldDefaultAction
    // button beside each one.
    this.valuesPanel.add(GuiUtils.setReadOnly(this.baseConceptsField), "spanx 3, growx");
    this.valuesPanel.add(GuiUtils.createButton(new FieldDefaultAction(this, this.baseConceptsField)), "wrap 10");
    this.valuesPanel.add(
        GuiUtils.createSimpleLabel(
            "Indique los conceptos (clave del SAT) que reducen la base para ISR anual y en general la base de ingresos por sueldos y salarios"),
        "span, wrap");
    this.valuesPanel.add(GuiUtils.setReadOnly(this.reducingConceptsField), "spanx 2, growx");
    this.valuesPanel.add(GuiUtils.createButton(new FieldDefaultAction(this, this.reducingConceptsField)), "wrap 10");
    this.valuesPanel.add(
        GuiUtils.createSimpleLabel("Indique la regla para el dia de pago predeterminado al hacer los cálculos ordinarios de nómina"),
        "span, wrap");
    this.valuesPanel.add(this.payDayRuleCombo, "spanx 2, growx, wrap 15");
    // Nothing on this tab is persisted until this button runs saveDefaults.
    this.valuesPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveDefaultsAction(this))), "skip 2, align r");
    return this.valuesButton;
  }

  /**
   * Builds the periods panel and returns its toggle button; the table shows PeriodoNominaDto rows
   * for the chosen periodicity and year.
   */
  protected JToggleButton buildPeriodsTab() {
    this.periodsButton = new JToggleButton("Periodos");
    this.periodicityCombo = new ActionEventDisableableComboBox(false);
    this.yearCombo = new ActionEventDisableableComboBox(false);
    this.periodsTable =
        new PojoTable(
            PeriodoNominaDto.class,
            new PojoColumn[] {
                new DefaultPojoColumn("periodo", "Periodo", "Número de periodo"),
                new DefaultPojoColumn(
                    "inicio", "Inicio", "Fecha de inicio del periodo", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn(
                    "termino",
                    "Término",
                    "Fecha de término dell periodo",
                    FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("mesString", "Mes", "Mes al que pertenece el periodo"),
                new DefaultPojoColumn("bimestre", "Bimestre", "Bimestre al que pertenece el periodo")
            },
            false,
            true);
    // Sorting is disabled so the table keeps the ascending period order from the query, which the
    // last-row logic depends on.
    this.periodsTable.setSortingType(PojoTable.SORTING_DISABLED);
    this.periodsTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
    // These strings are also the periodicity values sent in the queries and tested in the date
    // branch of generatePeriods.
    this.periodicityCombo.addItem("Semanal");
    this.periodicityCombo.addItem("Decenal");
    this.periodicityCombo.addItem("Catorcenal");
    this.periodicityCombo.addItem("Quincenal");
    this.periodicityCombo.addItem("Mensual");
    this.periodicityCombo.setSelectedIndex(0);
    // Adds the years 2014 through 2030 inclusive as Integer items, which loadPeriods and the other
    // methods cast back to int.
    for (int i = 2014; i <= 2030; i++) {
      this.yearCombo.addItem(i);
    }
    final Calendar calendar = DateUtils.getCalendar();
    calendar.setTime(new Date());
    this.yearCombo.setSelectedItem(calendar.get(Calendar.YEAR));
    this.periodsPanel = new JPanel(new MigLayout("insets 0", "[][100!][100!][][]10[]10[][]", "[][grow,fill]"));
    this.periodsPanel.add(GuiUtils.createSimpleLabel("Seleccione la periodicidad y el año:"));
    this.periodsPanel.add(this.periodicityCombo, "growx");
    this.periodsPanel.add(this.yearCombo, "growx");
    this.periodsPanel.add(GuiUtils.createButton(new PeriodGenerateAction(this)), "gapleft 10");
    this.periodsPanel.add(GuiUtils.createButton(new PeriodDeleteAction(this)));
    this.periodsPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
    this.periodsPanel.add(GuiUtils.createButton(new PeriodExtendAction(this)));
    this.periodsPanel.add(GuiUtils.createButton(new PeriodsReportAction(this)), "wrap");
    // The table spans the full second row, which grows to fill the remaining height.
    this.periodsPanel.add(new JScrollPane(this.periodsTable), " span, grow");
    this.periodicityCombo.addActionListener(new ReloadActionListener(this));
    this.yearCombo.addActionListener(new YearChangeListener(this));
    // load once before enabling the combo events
    this.loadPeriods();
    this.periodicityCombo.setEventEnabled(true);
    this.yearCombo.setEventEnabled(true);
    return this.periodsButton;
  }

  /**
   * Replaces the content with the panel of whichever tab button is selected, then calls updateUI
   * so the swapped child is shown.
   */
  private void refreshContent() {
    this.contentPanel.removeAll();
    this.contentPanel.setLayout(new BorderLayout());
    if (this.valuesButton.isSelected()) {
      this.contentPanel.add(this.valuesPanel);
    } else if (this.periodsButton.isSelected()) {
      this.contentPanel.add(this.periodsPanel);
    } else if (this.nominaFormulaPanel.getToggleButton().isSelected()) {
      this.contentPanel.add(this.nominaFormulaPanel);
    } else if (this.asimilablesFormulaPanel.getToggleButton().isSelected()) {
      this.contentPanel.add(this.asimilablesFormulaPanel);
    } else if (this.finiquitoFormulaPanel.getToggleButton().isSelected()) {
      this.contentPanel.add(this.finiquitoFormulaPanel);
    } else if (this.aguinaldoFormulaPanel.getToggleButton().isSelected()) {
      this.contentPanel.add(this.aguinaldoFormulaPanel);
    }
    this.contentPanel.updateUI();
  }

  /**
   * Opens a FieldValueFormatter on the field's current text. Only the base concepts field gets
   * autoSort and rectificable set to true. The field changes only when the dialog returns true, so
   * cancelling keeps the old text.
   */
  void normalizeField(final JTextField field) {
    final boolean autoSort = field == this.baseConceptsField;
    final boolean rectificable = field == this.baseConceptsField;
    final FieldValueFormatter formater = new FieldValueFormatter(this.getParentWindow(), autoSort, rectificable);
    if (formater.showDialog(field.getText())) {
      field.setText(formater.getResult());
    }
  }

  /**
   * Writes the three trimmed text values and the selected pay-day rule id, then confirms with a
   * message. For example, choosing the third combo item stores 1 under __047__.
   */
  final void saveDefaults() {
    this.getNominaService().setVariable("__040__", StringUtils.trimToEmpty(this.seriesField.getText()));
    this.getNominaService().setVariable("__045__", StringUtils.trimToEmpty(this.reducingConceptsField.getText()));
    this.getNominaService().setVariable("__046__", StringUtils.trimToEmpty(this.baseConceptsField.getText()));
    this.getNominaService().setIntVariable("__047__", ((NamedObject) this.payDayRuleCombo.getSelectedItem()).getId());
    JOptionPane.showMessageDialog(this.getParentWindow(), "Los datos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Replaces the table's data source with the periods that match the selected periodicity and
   * year, ordered by period number ascending. The casts assume both combos have a selection.
   */
  final void loadPeriods() {
    final String periodicidad = (String) this.periodicityCombo.getSelectedItem();
    final int anio = (Integer) this.yearCombo.getSelectedItem();
    final List<PeriodoNominaDto> periods =
        this
        .getNominaService()
        .findPeriodos(
            FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicidad), FilterFactory.eq("e.anio", anio)),
            Order.toList(Order.asc("e.periodo")),
            -1,
            -1);
    this.periodsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<PeriodoNominaDto>(periods));
  }

  /**
   * Runs in three steps. If the table already has periods, the user must confirm, and they are
   * deleted first. If the previous year has periods for the same periodicity, the user may
   * continue from them, which fixes the dates handed to PeriodsDialog. The dialog saves through
   * the nomina service, and the table reloads only when it returns true.
   */
  final void generatePeriods() {
    final String periodicidad = (String) this.periodicityCombo.getSelectedItem();
    final int anio = (Integer) this.yearCombo.getSelectedItem();
    if (this.periodsTable.getRowCount() > 0) {
      final int delete =
          JOptionPane.showConfirmDialog(
              this.getParentWindow(),
              "La periodicidad ya tiene asignados sus periodos, ¿Desea eliminarlos y continuar?",
              "Confirmación",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.WARNING_MESSAGE);
      // This dialog offers OK and Cancel; OK_OPTION and YES_OPTION share the value 0, so only OK
      // passes this test, while Cancel or closing the dialog returns.
      if (delete != JOptionPane.YES_OPTION) {
        return;
      }
      // Stored periods are removed and the table emptied before new ones are generated.
      this.getNominaService().deletePeriodos(periodicidad, anio, 0);
      this.periodsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<PeriodoNominaDto>(Collections.emptyList()));
    }
    final int lastYearTotalPeriods =
        this
        .getNominaService()
        .countPeriodos(
            FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad), FilterFactory.eq("e.anio", anio - 1)));
    Date startDate = null;
    Date endDate = null;
    // Cancel aborts, Yes derives the dates from last year's periods, and No or closing the dialog
    // continues with null dates.
    if (lastYearTotalPeriods > 0) {
      final int opcion =
          JOptionPane.showConfirmDialog(
              this.getParentWindow(),
              "El año anterior ya tiene asignados periodos, ¿Desea continuar a partir de su último?",
              "Confirmación",
              JOptionPane.YES_NO_CANCEL_OPTION,
              JOptionPane.WARNING_MESSAGE);
      if (opcion == JOptionPane.CANCEL_OPTION) {
        return;
      }
      if (opcion == JOptionPane.YES_OPTION) {
        final List<PeriodoNominaDto> lastYearPeriods =
            this
            .getNominaService()
            .findPeriodos(
                FilterFactory.toList(
                    FilterFactory.eq("e.periodicidad", periodicidad),
                    FilterFactory.eq("e.anio", anio - 1)),
                Order.toList(Order.asc("e.periodo")),
                -1,
                -1);
        final Calendar calendar = DateUtils.getCalendar();
        // weekly and fourteen-day periods continue right after the last one;
        // the others repeat the previous year's first period one year later
        if ("Semanal".equals(periodicidad) || "Catorcenal".equals(periodicidad)) {
          // For example, if the last period ends on day N and DateUtils reports 6 days between its
          // start and end, the new start is day N+1 and the new end day N+7.
          final PeriodoNominaDto lastPeriod = lastYearPeriods.get(lastYearPeriods.size() - 1);
          calendar.setTime(lastPeriod.getTermino());
          calendar.add(Calendar.DAY_OF_YEAR, 1);
          startDate = calendar.getTime();
          calendar.add(Calendar.DAY_OF_YEAR, (int) DateUtils.getDatesDifferenceInDays(lastPeriod.getInicio(), lastPeriod.getTermino()));
          endDate = calendar.getTime();
        } else {
          // Here the first period of the previous year is moved forward one year, both its start
          // and its end.
          final PeriodoNominaDto lastPeriod = lastYearPeriods.get(0);
          calendar.setTime(lastPeriod.getInicio());
          calendar.add(Calendar.YEAR, 1);
          startDate = calendar.getTime();
          calendar.setTime(lastPeriod.getTermino());
          calendar.add(Calendar.YEAR, 1);
          endDate = calendar.getTime();
        }
      }
    }
    // startDate and endDate stay null unless the user chose to continue from the previous year.
    final PeriodsDialog dialog =
        new PeriodsDialog(
            this.getParentWindow(),
            periodicidad,
            anio,
            startDate,
            endDate,
            (periods) -> {
              // The dialog calls this consumer to persist the periods it produced.
              this.getNominaService().savePeriodos(periods);
            });
    if (dialog.showDialog()) {
      this.loadPeriods();
    }
  }

  /**
   * The confirmation comes before the empty check, so an empty table still shows the prompt and
   * then returns without calling the service.
   */
  final void deleteAllPeriods() {
    final int delete =
        JOptionPane.showConfirmDialog(
            this.getParentWindow(),
            "¿Desea eliminar los periodos?",
            "Confirmación",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE);
    if (delete != JOptionPane.YES_OPTION) {
      return;
    }
    if (this.periodsTable.getRowCount() == 0) {
      return;
    }
    final String periodicidad = (String) this.periodicityCombo.getSelectedItem();
    final int anio = (Integer) this.yearCombo.getSelectedItem();
    // Clears the stored periods for the selected periodicity and year and empties the table
    // without querying again.
    this.getNominaService().deletePeriodos(periodicidad, anio, 0);
    this.periodsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<PeriodoNominaDto>(Collections.emptyList()));
  }

  /**
   * Throws when the table is empty. Otherwise it passes the last row to AddPeriodoDialog as the
   * period to continue from, and the table reloads only if the dialog reports success.
   */
  final void addNextPeriod() {
    if (this.periodsTable.getRowCount() == 0) {
      throw new RuntimeException("Debe crear primero todos los periodos del año");
    }
    final PeriodoNominaDto lastPeriod =
        (PeriodoNominaDto) this.periodsTable.getPojoModel().getPojo(this.periodsTable.getRowCount() - 1);
    final AddPeriodoDialog dialog =
        new AddPeriodoDialog(
            this.getParentWindow(),
            (periods) -> {
              this.getNominaService().savePeriodos(periods);
            });
    if (dialog.showDialog(lastPeriod)) {
      this.loadPeriods();
    }
  }

  /**
   * Removes the last row's period from storage, keyed by that period's own periodicity, year and
   * number, and then from the table model, so no reload is needed.
   */
  final void deleteLastPeriod() {
    if (this.periodsTable.getRowCount() == 0) {
      throw new RuntimeException("Debe crear primero todos los periodos del año");
    }
    final PeriodoNominaDto lastPeriod =
        (PeriodoNominaDto) this.periodsTable.getPojoModel().getPojo(this.periodsTable.getRowCount() - 1);
    this.getNominaService().deletePeriodos(lastPeriod.getPeriodicidad(), lastPeriod.getAnio(), lastPeriod.getPeriodo());
    this.periodsTable.getPojoModel().deletePojo(this.periodsTable.getRowCount() - 1);
  }
}
