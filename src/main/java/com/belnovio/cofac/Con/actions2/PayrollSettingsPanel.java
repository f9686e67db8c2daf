/*
 * Builds a payroll settings screen with six mutually exclusive toggle tabs: stored default values,
 * payroll periods per periodicity and year, and four formula editors. buildBody creates each tab's
 * panel and button and registers every button in one ButtonGroup with this panel as listener. Each
 * click then makes updatePanelVisibility swap the selected tab's panel into contentPanel. The
 * values tab reads and writes company-service texts under fixed keys. The periods tab queries,
 * generates, extends and trims period records for the chosen periodicity and year, and mirrors
 * them in periodsTable.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.Con.actions.BaseContentPanel;
import com.belnovio.cofac.Con.addenda.attribute.ConceptSelectionDialog;
import com.belnovio.cofac.Con.addenda.attribute.PayrollPeriodDialog;
import com.belnovio.cofac.Con.addenda.attribute.PeriodosDialog;
import com.belnovio.cofac.Con.auX.payroll.formulas.FormulaEditorPanel;
import com.belnovio.cofac.Con.auX.payroll.formulas.PayrollType;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PayrollSettingsPanel extends BaseContentPanel implements ActionListener {

    /**
     * Shows the panel of the selected tab; updatePanelVisibility empties and refills it on each
     * button action.
     */
    JPanel contentPanel;
    /**
     * Created by the first registerButton call; it keeps the six toggle buttons mutually
     * exclusive.
     */
    ButtonGroup buttonGroup;

    JPanel defaultsPanel;
    JToggleButton valuesButton;
    JTextField serieField;
    JTextField baseConceptsField;
    JTextField reduceConceptsField;
    /**
     * Holds NamedDescription items whose names, "+2" down to "-2", are what saveDefaults stores
     * under __047__.
     */
    JComboBox dayRuleCombo;

    JPanel periodsPanel;
    JToggleButton periodsButton;
    ActionEventDisableableComboBox periodicityCombo;
    ActionEventDisableableComboBox yearCombo;
    /**
     * Rows come from loadPeriods in ascending period order, and sorting is disabled. The last row
     * is therefore the highest period, which extendPeriodsFromLast and deleteLastPeriod rely on.
     */
    PojoTable periodsTable;

    FormulaEditorPanel nominaFormPanel;
    FormulaEditorPanel asimilablesFormPanel;
    FormulaEditorPanel finiquitoFormPanel;
    FormulaEditorPanel aguinaldoFormPanel;

    @Override
    public String getTitle() {
        return "Global \u00bb Periodos y F\u00f3rmulas";
    }

    @Override
    public String getDescription() {
        return "Configuraciones globales para el c\u00e1lculo de n\u00f3mina";
    }

    @Override
    protected JComponent buildBody() {
        contentPanel = new JPanel();
        final AppService appService = getAppService();
        final LicenciaDto licencia = getLicenseManager().getLicense();
        // These two calls must come first: they assign valuesButton, periodsButton and their
        // panels, which the tab strip and updatePanelVisibility read below.
        registerButton(createValuesPanel());
        registerButton(createPeriodsPanel());
        // fn and bi are shared by all four formula editors. fn reads a stored text by key. bi
        // stores a text under the pair's left key; when the right name is non-null and exists, it
        // also sets that name's flag to false.
        final Function<String, String> fn = s -> getCompanyService().findNameToken(s);
        final BiConsumer<Pair<String, String>, String> bi = (s, s2) -> {
            final DataAccess dataAccess = getCompanyService();
            getCompanyService().setText(s.getLeft(), s2);
            if (s.getRight() != null && dataAccess.existsByName(s.getRight()))
                dataAccess.setFlag(s.getRight(), false);
        };
        this.nominaFormPanel = new FormulaEditorPanel(fn, bi, getWindow(), "F\u00f3rmula de N\u00f3mina",
            PayrollType.NOMINA, "__035__", appService, licencia);
        registerButton(nominaFormPanel.getToggleButton());
        this.asimilablesFormPanel = new FormulaEditorPanel(fn, bi, getWindow(), "F\u00f3rmula de Asimilables",
            PayrollType.ASIMILABLES, "__715__", appService, licencia);
        registerButton(asimilablesFormPanel.getToggleButton());
        this.finiquitoFormPanel = new FormulaEditorPanel(fn, bi, getWindow(), "F\u00f3rmula de Finiquito",
            PayrollType.FINIQUITO, "__055__", appService, licencia);
        registerButton(finiquitoFormPanel.getToggleButton());
        this.aguinaldoFormPanel = new FormulaEditorPanel(fn, bi, getWindow(), "F\u00f3rmula de Aguinaldo",
            PayrollType.AGUINALDO, "__706__", appService, licencia);
        registerButton(aguinaldoFormPanel.getToggleButton());

        final JPanel tabPanel = new JPanel();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.X_AXIS));
        tabPanel.add(valuesButton);
        tabPanel.add(Box.createHorizontalStrut(10));
        tabPanel.add(periodsButton);
        tabPanel.add(Box.createHorizontalStrut(10));
        tabPanel.add(nominaFormPanel.getToggleButton());
        tabPanel.add(Box.createHorizontalStrut(10));
        tabPanel.add(asimilablesFormPanel.getToggleButton());
        tabPanel.add(Box.createHorizontalStrut(10));
        tabPanel.add(finiquitoFormPanel.getToggleButton());
        tabPanel.add(Box.createHorizontalStrut(10));
        tabPanel.add(aguinaldoFormPanel.getToggleButton());
        final JPanel panel = new JPanel();
        final FormLayout layout = new FormLayout("p:grow", "p, 3dlu, p:grow");
        final PanelBuilder builder = new PanelBuilder(layout, panel);
        builder.setDefaultDialogBorder();
        final CellConstraints cc = new CellConstraints();
        builder.add(tabPanel, cc.xy(1, 1, "l, c"));
        builder.add(contentPanel, cc.xy(1, 3, "f, f"));
        // setSelected does not fire an ActionEvent, so the explicit updatePanelVisibility call is
        // what puts the values tab into contentPanel at start.
        valuesButton.setSelected(true);
        updatePanelVisibility();
        return panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        updatePanelVisibility();
    }

    /**
     * Each button joins the shared group and notifies actionPerformed, so any tab click leads to
     * updatePanelVisibility.
     */
    protected void registerButton(final AbstractButton button) {
        if (buttonGroup == null)
            buttonGroup = new ButtonGroup();
        buttonGroup.add(button);
        button.addActionListener(this);
    }

    /**
     * Builds the values tab and returns its toggle button; the three text fields start with the
     * stored texts under __040__, __046__ and __045__.
     */
    protected JToggleButton createValuesPanel() {
        valuesButton = new JToggleButton("Valores");
        serieField = GuiUtils.createTextField();
        reduceConceptsField = GuiUtils.createTextField();
        baseConceptsField = GuiUtils.createTextField();
        serieField.setText(getCompanyService().findNameToken("__040__"));
        baseConceptsField.setText(getCompanyService().findNameToken("__046__"));
        reduceConceptsField.setText(getCompanyService().findNameToken("__045__"));
        dayRuleCombo = GuiUtils.createComboBox();
        dayRuleCombo.addItem(new NamedDescription("+2", "+Dos D\u00edas Desp\u00faes al \u00daltimo del Periodo", false));
        dayRuleCombo.addItem(new NamedDescription("+1", "+Un D\u00eda Desp\u00faes al \u00daltimo del Periodo", false));
        dayRuleCombo.addItem(new NamedDescription("0", "\u00daltimo D\u00eda del Periodo", false));
        dayRuleCombo.addItem(new NamedDescription("-1", "-Un D\u00eda Antes al \u00daltimo del Periodo", false));
        dayRuleCombo.addItem(new NamedDescription("-2", "-Dos D\u00edas Antes al \u00daltimo del Periodo", false));
        // A blank stored rule falls back to "+1". Each known name selects its item by position, so
        // "0" selects index 2. Any other text selects index 4, the "-2" item.
        String s = getCompanyService().findNameToken("__047__");
        if (StringUtils.isBlank(s))
            s = "+1";
        if ("+2".equals(s))
            dayRuleCombo.setSelectedIndex(0);
        else if ("+1".equals(s))
            dayRuleCombo.setSelectedIndex(1);
        else if ("0".equals(s))
            dayRuleCombo.setSelectedIndex(2);
        else if ("-1".equals(s))
            dayRuleCombo.setSelectedIndex(3);
        else
            dayRuleCombo.setSelectedIndex(4);

        defaultsPanel = new JPanel(new MigLayout("insets 0", "[][200!][200!][200!][]"));
        defaultsPanel.add(GuiUtils.createSimpleLabel("Indique la serie predeterminada para la generaci\u00f3n de los CFDI's"), "span, wrap");
        defaultsPanel.add(GuiUtils.createSimpleLabel("Serie"), "al r");
        defaultsPanel.add(serieField, "w 50!, wrap 10");
        defaultsPanel.add(GuiUtils.createSimpleLabel("Indique los conceptos (clave del SAT) que suman la base para el c\u00e1lculo del Impuesto Sobre N\u00f3minas"), "span, wrap");
        // The two concept fields are read-only; their text changes only through the
        // SaveDefaultsAction button beside each, which opens the concept dialog.
        defaultsPanel.add(GuiUtils.setReadOnly(baseConceptsField), "spanx 3, growx");
        defaultsPanel.add(GuiUtils.createButton(new SaveDefaultsAction(this, baseConceptsField)), "wrap 10");
        defaultsPanel.add(GuiUtils.createSimpleLabel("Indique los conceptos (clave del SAT) que reducen la base para ISR anual y en general la base de ingresos por sueldos y salarios"), "span, wrap");
        defaultsPanel.add(GuiUtils.setReadOnly(reduceConceptsField), "spanx 2, growx");
        defaultsPanel.add(GuiUtils.createButton(new SaveDefaultsAction(this, reduceConceptsField)), "wrap 10");
        defaultsPanel.add(GuiUtils.createSimpleLabel("Indique la regla para el dia de pago predeterminado al hacer los c\u00e1lculos ordinarios de n\u00f3mina"), "span, wrap");
        defaultsPanel.add(dayRuleCombo, "spanx 2, growx, wrap 15");
        defaultsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveDefaultsAction2(this))), "skip 2, align r");
        return valuesButton;
    }

    protected JToggleButton createPeriodsPanel() {
        periodsButton = new JToggleButton("Periodos");
        // Both combos are constructed with false and switched on with setEventEnabled(true) only
        // after the first loadPeriods. Filling their items and selecting the current year
        // therefore happen before that switch.
        periodicityCombo = new ActionEventDisableableComboBox(false);
        yearCombo = new ActionEventDisableableComboBox(false);
        periodsTable = new PojoTable(PeriodoNominaDto.class, new PojoColumn[]{
            new DefaultPojoColumn("periodo", "Periodo", "N\u00famero de periodo"),
            new DefaultPojoColumn("inicio", "Inicio", "Fecha de inicio del periodo", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
            new DefaultPojoColumn("termino", "T\u00e9rmino", "Fecha de t\u00e9rmino del periodo", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
            new DefaultPojoColumn("mesString", "Mes", "Mes al que pertenece el periodo"),
            new DefaultPojoColumn("bimestre", "Bimestre", "Bimestre al que pertenece el periodo")}, false, true);
        periodsTable.setSortingType(PojoTable.SORTING_DISABLED);
        periodsTable.setPreferredScrollableViewportSize(new Dimension(100, 50));

        periodicityCombo.addItem("Semanal");
        periodicityCombo.addItem("Decenal");
        periodicityCombo.addItem("Catorcenal");
        periodicityCombo.addItem("Quincenal");
        periodicityCombo.addItem("Mensual");
        periodicityCombo.setSelectedIndex(0);

        // Years offered run from 2014 to 2030 inclusive, as Integer items. The int from
        // Calendar.get is boxed, so it matches one of them when the current year lies in that
        // range.
        for (int year = 2014; year <= 2030; ++year)
            yearCombo.addItem(year);
        final Calendar c = DateUtils.getCalendar();
        c.setTime(new Date());
        yearCombo.setSelectedItem(c.get(Calendar.YEAR));
        periodsPanel = new JPanel(
            new MigLayout("insets 0", "[][100!][100!][][]10[]10[][]", "[][grow,fill]"));
        periodsPanel.add(GuiUtils.createSimpleLabel("Seleccione la periodicidad y el a\u00f1o:"));
        periodsPanel.add(periodicityCombo, "growx");
        periodsPanel.add(yearCombo, "growx");
        periodsPanel.add(GuiUtils.createButton(new CreateAllPeriodsAction(this)), "gapleft 10");
        periodsPanel.add(GuiUtils.createButton(new DeleteAllPeriodsAction(this)));
        periodsPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        periodsPanel.add(GuiUtils.createButton(new AddNextPeriodAction(this)));
        periodsPanel.add(GuiUtils.createButton(new DeleteLastPeriodAction(this)), "wrap");
        periodsPanel.add(new JScrollPane(periodsTable), " span, grow");

        periodicityCombo.addActionListener(new ReloadActionListener(this));
        yearCombo.addActionListener(new DelegatingActionListener(this));
        // Loads the table for the initial periodicity, Semanal, and the selected year, before the
        // combos' events are switched on.
        loadPeriods();
        periodicityCombo.setEventEnabled(true);
        yearCombo.setEventEnabled(true);
        return periodsButton;
    }

    /**
     * Rebuilds contentPanel with the panel of the first selected button, checked in this order.
     * With the shared group at most one button is selected, and with none the content stays empty.
     * updateUI makes the swap visible.
     */
    private void updatePanelVisibility() {
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        if (valuesButton.isSelected()) {
            contentPanel.add(defaultsPanel);
        } else if (periodsButton.isSelected()) {
            contentPanel.add(periodsPanel);
        } else if (nominaFormPanel.getToggleButton().isSelected()) {
            contentPanel.add(nominaFormPanel);
        } else if (asimilablesFormPanel.getToggleButton().isSelected()) {
            contentPanel.add(asimilablesFormPanel);
        } else if (finiquitoFormPanel.getToggleButton().isSelected()) {
            contentPanel.add(finiquitoFormPanel);
        } else if (aguinaldoFormPanel.getToggleButton().isSelected()) {
            contentPanel.add(aguinaldoFormPanel);
        }
        contentPanel.updateUI();
    }

    /**
     * Opens a ConceptSelectionDialog seeded with the field's current text. The text is replaced
     * with the selected names only when setSelectedCodes returns true. Both dialog flags are true
     * for the base concepts field and false for any other field.
     */
    void normalizeConceptField(final JTextField textField) {
        final boolean deducciones = textField == baseConceptsField;
        final boolean percepciones = textField == baseConceptsField;
        final ConceptSelectionDialog selectionDialog = new ConceptSelectionDialog(getWindow(), deducciones, percepciones);
        if (selectionDialog.setSelectedCodes(textField.getText())) {
            textField.setText(selectionDialog.getSelectedNames());
        }
    }

    /**
     * Text values are trimmed, and a null becomes an empty string. The day rule is stored by its
     * name, for example "+1", which is what createValuesPanel reads back.
     */
    final void saveDefaults() {
        getCompanyService().setText("__040__", StringUtils.trimToEmpty(serieField.getText()));
        getCompanyService().setText("__046__", StringUtils.trimToEmpty(baseConceptsField.getText()));
        getCompanyService().setText("__045__", StringUtils.trimToEmpty(reduceConceptsField.getText()));
        getCompanyService().setText("__047__", ((NamedDescription) dayRuleCombo.getSelectedItem()).getName());
        JOptionPane.showMessageDialog(getWindow(), "Los datos han sido guardados", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Queries the periods for the selected periodicity and year, ordered by period number
     * ascending, and replaces the table's data source with them. The year combo must have a
     * selection, since its value is unboxed to int.
     */
    final void loadPeriods() {
        final String periodicidad = (String) periodicityCombo.getSelectedItem();
        final int anio = (int) yearCombo.getSelectedItem();
        final List<PeriodoNominaDto> periodos = getCompanyService().findPeriodosNomina(
            CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad), FilterFactory.eq("e.anio", anio)),
            CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
        periodsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(periodos));
    }

    /**
     * Creates the periods of the selected periodicity and year through a PeriodosDialog,
     * optionally seeded with dates from the previous year.
     */
    final void generatePeriods() {
        final String periodicidad = (String) periodicityCombo.getSelectedItem();
        final int anio = (int) yearCombo.getSelectedItem();
        // With existing rows the user must confirm. On OK, setIntPair is called with 0 and the
        // table is emptied locally before anything else, so a later cancel leaves it empty.
        if (periodsTable.getRowCount() > 0) {
            if (JOptionPane.showConfirmDialog(getWindow(),
                "La periodicidad ya tiene asignados sus periodos, \u00bfDesea eliminarlos y continuar?",
                "Confirmaci\u00f3n",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;
            getCompanyService().setIntPair(periodicidad, anio, 0);
            periodsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }

        // Counts the previous year's periods for the same periodicity. A positive count means the
        // list fetched below is non-empty, so get(0) and get(size - 1) are valid.
        final int years = getCompanyService().countPeriodosNomina(CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad), FilterFactory.eq("e.anio", anio - 1)));
        LocalDate inicio = null;
        LocalDate termino = null;
        if (years > 0) {
            final int yn = JOptionPane.showConfirmDialog(getWindow(),
                "El a\u00f1o anterior ya tiene asignados periodos, \u00bfDesea continuar a partir de su \u00faltimo?",
                "Confirmaci\u00f3n",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
            // Cancel aborts. No, or closing the dialog, leaves inicio and termino null, so the
            // dialog gets no seed dates.
            if (yn == JOptionPane.CANCEL_OPTION) return;
            if (yn == JOptionPane.YES_OPTION) {
                final List<PeriodoNominaDto> periodos = getCompanyService().findPeriodosNomina(
                    CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad), FilterFactory.eq("e.anio", anio - 1)),
                    CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
                // Weekly and biweekly periods continue right after the last one; the rest repeat the first period one year later
                if ("Semanal".equals(periodicidad) || "Catorcenal".equals(periodicidad)) {
                    final PeriodoNominaDto ultimo = periodos.get(periodos.size() - 1);
                    // The new period keeps the last one's length: if the last period has 6 days
                    // between its start and end (7 days inclusive), the new one starts the day
                    // after that end and ends 6 days later.
                    inicio = ultimo.getTermino().plusDays(1L);
                    termino = inicio.plusDays(ChronoUnit.DAYS.between(ultimo.getInicio(), ultimo.getTermino()));
                } else {
                    final PeriodoNominaDto primero = periodos.get(0);
                    inicio = primero.getInicio().plusYears(1L);
                    termino = primero.getTermino().plusYears(1L);
                }
            }
        }
        // The callback saves the periods the dialog produces; the table is reloaded only when
        // fillDefaultDates returns true.
        if (new PeriodosDialog(getWindow(), periodicidad, anio, inicio, termino,
            nuevos -> getCompanyService().savePeriodosNomina(nuevos)
        ).fillDefaultDates()) {
            loadPeriods();
        }
    }

    /**
     * The confirmation is asked first, even when the table is empty, in which case nothing else
     * happens. Otherwise setIntPair is called with 0 for the selected periodicity and year, and
     * the table is emptied without a reload.
     */
    final void deletePeriods() {
        if (JOptionPane.showConfirmDialog(getWindow(), "\u00bfDesea eliminar los periodos?", "Confirmaci\u00f3n",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;
        if (periodsTable.getRowCount() == 0) return;
        final String periodicidad = (String) periodicityCombo.getSelectedItem();
        final int anio = (int) yearCombo.getSelectedItem();
        getCompanyService().setIntPair(periodicidad, anio, 0);
        periodsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
    }

    /**
     * Requires at least one row, otherwise it throws with a message asking to create the year's
     * periods first. It passes the last row, the highest period, to a PayrollPeriodDialog whose
     * callback saves the periods it produces, and reloads when edit returns true.
     */
    final void extendPeriodsFromLast() {
        if (periodsTable.getRowCount() == 0) {
            throw new RuntimeException("Debe crear primero todos los periodos del a\u00f1o");
        }
        final PeriodoNominaDto periodoNomina = (PeriodoNominaDto) periodsTable.getPojoModel().getPojo(periodsTable.getRowCount() - 1);
        if (new PayrollPeriodDialog(getWindow(), periodsNomina -> getCompanyService().savePeriodosNomina(periodsNomina)).edit(periodoNomina))
            loadPeriods();
    }

    /**
     * Requires at least one row, as extendPeriodsFromLast does. Calls setIntPair with the last
     * row's periodicity, year and period number, then removes that row from the table model
     * directly instead of reloading.
     */
    final void deleteLastPeriod() {
        if (periodsTable.getRowCount() == 0) {
            throw new RuntimeException("Debe crear primero todos los periodos del a\u00f1o");
        }
        final PeriodoNominaDto periodoNomina = (PeriodoNominaDto) periodsTable.getPojoModel().getPojo(periodsTable.getRowCount() - 1);
        getCompanyService().setIntPair(periodoNomina.getPeriodicidad(), periodoNomina.getAnio(), periodoNomina.getPeriodo());
        periodsTable.getPojoModel().deletePojo(periodsTable.getRowCount() - 1);
    }

}
