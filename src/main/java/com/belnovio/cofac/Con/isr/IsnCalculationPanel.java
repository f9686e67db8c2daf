/*
 * Panel behind the ISN screen. reloadData fills the registry combo and the perception and
 * deduction concept lists, then loadCalculation reads the stored JSON record for the chosen year,
 * period and registry into employeeRows and redraws the table. calculate asks the report service
 * for fresh figures, then redraws the table and saves them through persistCalculation. The save,
 * workbook and XML exports read employeeRows and the shared excludedEmployeeIds list. CFDI records
 * are fetched on a daemon thread after each load, and every method that iterates them joins that
 * thread first through awaitIngresosLoader, while calculationId and the calculatedKey flag track
 * whether a record exists.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.ImpuestoSobreNominaDetalle;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoImpuestoSobreNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.hssf.util.HSSFColor.HSSFColorPredefined;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form panel that computes, stores and exports the ISN per employee, keeping one stored
 * calculation per year, month period and employer registry.
 */
public class IsnCalculationPanel extends AbstractFormPanel {

    /**
     * Name of the boolean property raised when a stored calculation appears and cleared when it
     * goes away.
     */
    protected final String calculatedKey = "CALCULO_REALIZADO";
    /**
     * Combo entry that stands for every registry. Choosing it filters stored records by a null
     * identifier and passes null as the registry to the service and the save, so it has its own
     * record, apart from the per-registry ones.
     */
    protected final String todosLabel = "Todos";
    /**
     * Employee ids excluded from totals and exports. toggleExclusion changes this list in place.
     */
    List<Integer> excludedEmployeeIds;

    JComboBox yearCombo;
    JComboBox periodCombo;
    /**
     * Tax rate as a percent. calculate and showEmployeeDetails accept only values above 0 and up
     * to 100, and loadCalculation overwrites the field with the stored rate.
     */
    BigDecimalTextField rateField;
    ActionEventDisableableComboBox employerRegistryCombo;
    /**
     * User-entered declared values. persistCalculation saves them into the JSON, and they are
     * reset to zero whenever no calculation is stored.
     */
    BigDecimalTextField declaredBaseField;
    BigDecimalTextField paidIsnField;

    /**
     * Footer fields of the table, made read-only by rebuildTable and filled only by refreshTotals.
     */
    JTextField employeeCountField;
    BigDecimalTextField totalBaseField;
    BigDecimalTextField totalIsnField;
    /**
     * Its view is replaced by a new panel on every rebuild, or by an empty JPanel when nothing is
     * stored or no company is selected.
     */
    JScrollPane tableScrollPane;

    /**
     * Zero means no stored calculation for the current selection.
     */
    int calculationId;
    /**
     * One row per employee of the shown calculation, wrapping the same DTO objects that the CFDI
     * loader thread later fills. The list is replaced as a whole, never edited, and is empty when
     * nothing is stored.
     */
    List<EmpleadoIsnRow> employeeRows;
    /**
     * SAT concept keys read in reloadData from comma-separated global tokens. Their sizes fix the
     * column count of the screen table, the sheets and the detail dialog.
     */
    List<String> perceptionConcepts;
    List<String> deductionConcepts;
    /**
     * Background thread that resolves the CFDI records of the loaded calculation.
     */
    Thread ingresosLoader;

    @Override
    public String getTitle() {
        return "Impuestos \u00bb Impuesto Sobre N\u00f3mina";
    }

    @Override
    public String getDescription() {
        return "C\u00e1lculo auxiliar del ISN directo de los CFDIs para su declaraci\u00f3n";
    }

    @Override
    protected JComponent createFormContent() {
        // Read once when the form is built; reloadData does not refresh it, so later changes come
        // only through toggleExclusion.
        excludedEmployeeIds = getIdListSource().listIds();
        yearCombo = GuiUtils.createComboBox();
        periodCombo = GuiUtils.createComboBox();
        rateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        employerRegistryCombo = new ActionEventDisableableComboBox();
        declaredBaseField = GuiUtils.createBigDecimal(10, 0, FormatUtils.MillionNoDecimalsFormat);
        paidIsnField = GuiUtils.createBigDecimal(10, 0, FormatUtils.MillionNoDecimalsFormat);
        employeeCountField = GuiUtils.createTextField();
        totalBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        totalIsnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        employeeCountField.setHorizontalAlignment(SwingConstants.RIGHT);
        totalBaseField.setHorizontalAlignment(SwingConstants.RIGHT);
        totalIsnField.setHorizontalAlignment(SwingConstants.RIGHT);
        tableScrollPane = new JScrollPane();
        tableScrollPane.setSize(100, 50);
        tableScrollPane.getHorizontalScrollBar().setUnitIncrement(5);
        tableScrollPane.getVerticalScrollBar().setUnitIncrement(5);

        final YearMonth yearMonth = YearMonth.now();
        // The range end is exclusive, hence the +1 to include the current year.
        IntStream.range(2014, yearMonth.getYear() + 1)
                .boxed()
                .sorted(Comparator.reverseOrder())
                .forEach(anio -> yearCombo.addItem(new NamedObject(anio, Integer.toString(anio))));
        // Years are listed newest first, so index 0 is the current year and index 1 the previous
        // one. In January the previous year is preselected.
        yearCombo.setSelectedIndex(yearMonth.getMonth() == Month.JANUARY ? 1 : 0);
        // The period names set here are what loadCalculation filters by and persistCalculation
        // saves, so the yearly export finds a month only when its name here matches.
        FormUtils.fillMonthPeriods(periodCombo, false);
        // Shared grid for all rows. The [100!] column holds the year combo and then the registry
        // combo, and [60!] holds the rate field. The last column and the fourth row, which holds
        // the table, take the spare space.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][100!][] 15 [][60!] 20 []5[]5[]5[]5[][fill,grow]", "[][][][fill,grow]"));
        panel.add(GuiUtils.createBoldLabel("NOTA: se toman las claves SAT indicadas en Global -> Periodos y F\u00f3rmulas de N\u00f3mina -> Valores"), "span, align left, wrap");
        panel.add(GuiUtils.createSimpleLabel("Seleccione el Mes"));
        panel.add(yearCombo, "growx");
        panel.add(periodCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tasa %"));
        panel.add(rateField, "growx");
        panel.add(GuiUtils.createButton(new IsnGenerateAction(this)));
        panel.add(GuiUtils.createButton(new XmlExportAction(this)));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(GuiUtils.createButton(new ExportarPeriodoAction(this)));
        panel.add(GuiUtils.createButton(new YearExportAction(this)), "wrap");

        JPanel subPanel = new JPanel(new MigLayout("insets 0", "20[]3[100!]10[]3[100!]"));
        subPanel.add(GuiUtils.createBoldLabel("Base Declarada"));
        subPanel.add(declaredBaseField, "growx");
        subPanel.add(GuiUtils.createBoldLabel("ISN Pagado"));
        subPanel.add(paidIsnField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Registro Patronal"));
        panel.add(employerRegistryCombo, "growx");
        // The declared-value subpanel spans four grid columns, so the save button lands in the
        // column after it.
        panel.add(subPanel, "span 4, al r");
        panel.add(GuiUtils.createButton(new GuardarCalculoAction(this)), "wrap");
        panel.add(tableScrollPane, "span, grow");

        // Any combo change reloads the stored calculation. Errors are shown in a dialog instead of
        // propagating out of the event.
        final ActionListener listener = event -> {
            try {
                loadCalculation();
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(getParentWindow(), com.belnovio.cofac.util2.CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
            }
        };
        // The listener is attached only after the year combo is filled and preselected, so
        // building the form does not trigger a load.
        yearCombo.addActionListener(listener);
        periodCombo.addActionListener(listener);
        employerRegistryCombo.addActionListener(listener);
        // Keeps the declared-value fields in step with whether a stored calculation exists.
        addListener(calculatedKey, e -> updateDeclaredFieldsState());
        return panel;
    }

    /**
     * Refreshes the screen for the session's company, clearing all calculation state before
     * loading anything.
     */
    @Override
    protected void reloadData() {
        // Every input stays disabled without a selected company, and the table is then left empty
        // below.
        yearCombo.setEnabled(getSession().isCompanySelected());
        periodCombo.setEnabled(getSession().isCompanySelected());
        rateField.setEnabled(getSession().isCompanySelected());
        employerRegistryCombo.setEnabled(getSession().isCompanySelected());
        // Events are off while clearing, so emptying the combo does not trigger loadCalculation
        // through the shared listener.
        employerRegistryCombo.setEventEnabled(false);
        employerRegistryCombo.removeAllItems();
        employerRegistryCombo.setEventEnabled(true);
        // State is reset before the registry combo is refilled, so a failure in the lookups below
        // leaves no stale calculation on screen.
        calculationId = 0;
        employeeRows = Collections.emptyList();
        perceptionConcepts = Collections.emptyList();
        deductionConcepts = Collections.emptyList();
        // Announces the flag going from true to false whatever its earlier state, so listeners on
        // calculatedKey reset the declared fields.
        fireBooleanChange(calculatedKey, true, false);
        if (getSession().isCompanySelected()) {
            // Each key of this catalog object becomes a registry entry; its values are not used
            // here.
            final JSONObject catalog = getCatalogoDao().jsonObjetoPorClave("__070__");
            final List<String> registries = new ArrayList<>();
            for (String key : catalog.keySet()) {
                registries.add(key);
            }
            // The all-registries entry goes first, followed by the registries in ascending string
            // order.
            employerRegistryCombo.addItem(todosLabel);
            registries
                    .stream()
                    .sorted()
                    .forEach(item -> employerRegistryCombo.addItem(item));
            perceptionConcepts = CollectionUtils.stringCommaToStringList(getGlobalService().findNameToken("__046__"));
            deductionConcepts = CollectionUtils.stringCommaToStringList(getGlobalService().findNameToken("__045__"));
            // Called directly once the concept lists are set, so the record for the current
            // selection is shown.
            loadCalculation();
        } else {
            tableScrollPane.setViewportView(new JPanel());
        }
    }

    /**
     * True only while a stored calculation is loaded or was just created.
     */
    final boolean hasCalculation() {
        return calculationId > 0;
    }

    /**
     * The declared base and paid ISN are editable only once a calculation is stored. Otherwise
     * they are reset to zero.
     */
    private void updateDeclaredFieldsState() {
        declaredBaseField.setEnabled(hasCalculation());
        paidIsnField.setEnabled(hasCalculation());
        // Without a record the fields are also disabled above, so the zeros cannot be edited until
        // a calculation is stored.
        if (!hasCalculation()) {
            declaredBaseField.setValue(NumericUtils.ZERO);
            paidIsnField.setValue(NumericUtils.ZERO);
        }
    }

    /**
     * Shows the stored calculation for the selected year, period and registry, or an empty panel
     * when there is none.
     */
    private void loadCalculation() {
        // The year is used by its id and the period by its name in the filter below.
        final NamedObject selectedYear = (NamedObject) yearCombo.getSelectedItem();
        final NamedObject selectedPeriod = (NamedObject) periodCombo.getSelectedItem();
        final String selectedRegistry = (String) employerRegistryCombo.getSelectedItem();

        // Kept so the calculated flag fires only when the state actually changes between "stored"
        // and "none".
        int previousCalculationId = calculationId;
        calculationId = 0;
        employeeRows = Collections.emptyList();
        // The year, the period and the registry, or a null identifier for the all-registries
        // entry, must all match for a record to be found.
        List<CalculoImpuestosDto> calculations = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(
                        FilterFactory.eq("e.aplicapara", "Impuesto Sobre Nomina"),
                        FilterFactory.eq("e.anio", selectedYear.getId()),
                        FilterFactory.eq("e.periodicidad", selectedPeriod.getName()),
                        (todosLabel.equals(selectedRegistry) ? FilterFactory.isNull("e.identificador") : FilterFactory.eq("e.identificador", selectedRegistry))
                ));
        // Clean up duplicated calculations...
        for (int i = 1; i < calculations.size(); i++) {
            // The first record returned is kept and each later one is cancelled. With three
            // matches, the records at indexes 1 and 2 are removed just by loading the view.
            getRecordService().cancelEjercicioClave(calculations.get(i).getId());
        }
        if (calculations.size() == 0) {
            if (previousCalculationId > 0) {
                fireBooleanChange(calculatedKey, true, false);
            }
            tableScrollPane.setViewportView(new JPanel());
            return;
        }

        // From here calculationId names a record, so later saves overwrite it instead of creating
        // another.
        calculationId = calculations.get(0).getId();
        // The record's values hold the JSON written by persistCalculation.
        final JSONObject json = new JSONObject(calculations.get(0).getValores());
        final Function<JSONObject, Map<String, BigDecimal>> toBigDecimalMap = bdJson -> {
            final Map<String, BigDecimal> result = new HashMap<>();
            for (String key : bdJson.keySet()) {
                result.put(key, bdJson.getBigDecimal(key));
            }
            return result;
        };
        // Date keys are parsed with the same formatter persistCalculation writes them with; a key
        // in another format makes LocalDate.parse throw out of loadCalculation.
        final Function<JSONObject, Map<LocalDate, Map<String, BigDecimal>>> toDetailMap = detJson -> {
            final Map<LocalDate, Map<String, BigDecimal>> result = new HashMap<>();
            for (String key : detJson.keySet()) {
                final JSONObject dayJson = detJson.getJSONObject(key);
                result.put(LocalDate.parse(key, LocalDateUtils.SimpleDateFormatGuion), toBigDecimalMap.apply(dayJson));
            }
            return result;
        };
        final List<Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>>> pairs = new ArrayList<>();
        // The rate is required: getBigDecimal throws when the key is missing, unlike the two
        // optional keys below.
        final BigDecimal rate = json.getBigDecimal("tasa");
        // A record without these keys loads them as zero instead of failing.
        final BigDecimal baseDeclarada = json.optBigDecimal("baseDeclarada", NumericUtils.ZERO);
        final BigDecimal isnPagado = json.optBigDecimal("isnPagado", NumericUtils.ZERO);
        final JSONArray employeesJson = json.getJSONArray("empleados");
        for (int i = 0; i < employeesJson.length(); i++) {
            final JSONObject singleJson = employeesJson.getJSONObject(i);
            // id, numero, nombre and rfc are read with the throwing getters, so a row missing any
            // of them aborts the whole load.
            final EmpleadoImpuestoSobreNominaDto dto = new EmpleadoImpuestoSobreNominaDto(singleJson.getInt("id"), singleJson.getInt("numero"), singleJson.getString("nombre"), singleJson.getString("rfc"));
            final JSONObject percepcionesDetalle = singleJson.getJSONObject("percepcionesDetalle");
            final JSONObject deduccionesDetalle = singleJson.getJSONObject("deduccionesDetalle");
            final JSONObject percepcionesResumen = singleJson.getJSONObject("percepcionesResumen");
            final JSONObject deduccionesResumen = singleJson.getJSONObject("deduccionesResumen");
            final JSONArray ingresoIds = singleJson.getJSONArray("ingresos");
            dto.setBase(singleJson.getBigDecimal("base"));
            dto.setIsn(singleJson.getBigDecimal("isn"));
            dto.setPercepcionesDetallesMap(toDetailMap.apply(percepcionesDetalle));
            dto.setDeduccionesDetallesMap(toDetailMap.apply(deduccionesDetalle));
            dto.setPercepcionesResumenMap(toBigDecimalMap.apply(percepcionesResumen));
            dto.setDeduccionesResumenMap(toBigDecimalMap.apply(deduccionesResumen));
            // Only the CFDI ids are kept here; they are resolved to full records in the background
            // thread below.
            pairs.add(Pair.of(dto, StreamSupport.stream(Spliterators.spliteratorUnknownSize(ingresoIds.iterator(), 0), false).map(item -> (Integer) item).collect(Collectors.toList())));
        }

        // Reset values...
        rateField.setValue(rate);
        // The declared fields show the stored figures and replace whatever was typed before the
        // selection changed.
        declaredBaseField.setValue(baseDeclarada);
        paidIsnField.setValue(isnPagado);
        // The table needs only the stored amounts, not the CFDI records.
        rebuildTable(pairs.stream().map(Pair::getLeft).collect(Collectors.toList()));
        // Moving between two stored records keeps the flag raised and fires nothing, so the
        // declared fields stay enabled with the new values.
        if (previousCalculationId == 0 && calculationId > 0) {
            fireBooleanChange(calculatedKey, false, true);
        }

        // Load the CFDIs of each employee asynchronously...
        Thread thread = new Thread(() -> {
            try {
                // The ids of every employee go into one list, so the query below fetches all CFDIs
                // in a single call.
                List<Integer> allIngresoIds = new ArrayList<>();
                for (Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>> pair : pairs) {
                    allIngresoIds.addAll(pair.getRight());
                }
                List<IngresoDto> ingresos = getCatalogoDao().findIngresos(CollectionUtils.toList(FilterFactory.anyEq("e.id", allIngresoIds)), null, -1, -1);
                // Collectors.toMap throws on a repeated id. Like any failure here, it is only
                // printed by the catch below and leaves the CFDI lists unset.
                Map<Integer, IngresoDto> ingresoMap = ingresos.stream().collect(Collectors.toMap(IngresoDto::getId, Function.identity()));
                for (Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>> pair : pairs) {
                    List<IngresoDto> ingresosAsociados = new ArrayList<>();
                    for (Integer ingresoId : pair.getRight()) {
                        // An id with no matching record adds a null entry to the employee's CFDI
                        // list.
                        ingresosAsociados.add(ingresoMap.get(ingresoId));
                    }
                    // This writes into the same DTO objects that employeeRows wraps, from a
                    // background thread. The methods that read these lists call
                    // awaitIngresosLoader first, so they see the finished lists.
                    pair.getLeft().setIngresos(ingresosAsociados);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // Daemon, so an unfinished load does not keep the JVM running on exit.
        thread.setDaemon(true);
        thread.setName("ImpuestoSobreNomina");
        // Only the newest loader is tracked. An older one still running fills only the DTOs of the
        // calculation it was started for, which are no longer shown.
        ingresosLoader = thread;
        thread.start();
    }

    /**
     * A row is marked exempt when its employee id is in the excluded list. Columns are rebuilt on
     * every call because their count depends on the concept lists.
     */
    private void rebuildTable(List<EmpleadoImpuestoSobreNominaDto> employees) {
        // Repopulate the list...
        employeeRows = employees.stream().map(item -> new EmpleadoIsnRow(this, item, excludedEmployeeIds.contains(item.getId()))).collect(Collectors.toList());

        // Rebuild the table since we have dynamic columns...
        StringBuilder layoutColSpec = new StringBuilder();
        // Icon and number columns first, then the name, one 60px column per concept, and 80px
        // columns for Base and ISN.
        layoutColSpec.append("[20!]5[20!]5[]");
        // With 2 perceptions and 1 deduction this adds three 60px columns, giving eight columns in
        // all.
        for (int i = 0; i < perceptionConcepts.size() + deductionConcepts.size(); i++) {
            layoutColSpec.append("5[60!]");
        }
        layoutColSpec.append("5[80!]5[80!]");
        JPanel tablePanel = new JPanel(new MigLayout("insets 0", layoutColSpec.toString()));
        // skip 1 leaves the icon column without a header.
        tablePanel.add(GuiUtils.createBoldLabel("No"), "skip 1, al l");
        tablePanel.add(GuiUtils.createBoldLabel("Empleado"), "al l");

        for (String conceptoPercepcion : perceptionConcepts) {
            final JLabel label = GuiUtils.createColoredBoldLabel(conceptoPercepcion, Color.blue);
            // Tooltips show the catalog description of each concept key, the same text the sheet
            // headers put on their second row.
            label.setToolTipText(com.belnovio.aux.catalog.PerceptionTypeCatalog.operationCatalog.findByName(conceptoPercepcion).getDescription());
            tablePanel.add(label, "al r");
        }
        for (String conceptoDeduccion : deductionConcepts) {
            final JLabel label = GuiUtils.createColoredBoldLabel(conceptoDeduccion, Color.red);
            label.setToolTipText(com.belnovio.aux.catalog.PayrollConceptCatalog.DEDUCTION_REGISTRY.find(conceptoDeduccion).getDescription());
            tablePanel.add(label, "al r");
        }

        tablePanel.add(GuiUtils.createBoldLabel("Base"), "al r");
        tablePanel.add(GuiUtils.createBoldLabel("ISN"), "al r, wrap");

        for (EmpleadoIsnRow row : employeeRows) {
            final EmpleadoImpuestoSobreNominaDto item = row.empleado;
            // Null deduction maps become empty so containsKey below and the JSON writer do not hit
            // null. Perception maps get no such guard.
            if (item.getDeduccionesDetallesMap() == null) {
                item.setDeduccionesDetallesMap(Collections.EMPTY_MAP);
            }
            if (item.getDeduccionesResumenMap() == null) {
                item.setDeduccionesResumenMap(Collections.EMPTY_MAP);
            }

            // Cell order must match the header cells above: icon, number, name, perceptions,
            // deductions, Base, ISN.
            tablePanel.add(row.lbEstado, "al c, aligny c");
            tablePanel.add(row.createLabel(Integer.toString(item.getNumero())), "al l");
            tablePanel.add(row.createLabel(item.getNombre()), "al l");

            for (String conceptoPercepcion : perceptionConcepts) {
                // A concept the employee did not receive shows "-", which keeps it apart from a
                // stored zero amount.
                if (item.getPercepcionesResumenMap().containsKey(conceptoPercepcion)) {
                    tablePanel.add(row.createLabel(FormatUtils.MillionFormat.format(item.getPercepcionesResumenMap().get(conceptoPercepcion))), "al r");
                } else {
                    tablePanel.add(row.createLabel("-"), "al r");
                }
            }
            for (String conceptoDeduccion : deductionConcepts) {
                if (item.getDeduccionesResumenMap().containsKey(conceptoDeduccion)) {
                    tablePanel.add(row.createLabel(FormatUtils.MillionFormat.format(item.getDeduccionesResumenMap().get(conceptoDeduccion))), "al r");
                } else {
                    tablePanel.add(row.createLabel("-"), "al r");
                }
            }
            tablePanel.add(row.createLabel(FormatUtils.MillionFormat.format(item.getBase())), "al r");
            tablePanel.add(row.createLabel(FormatUtils.MillionFormat.format(item.getIsn())), "al r");
            // The detail button takes one cell past the ISN column, then wrap ends the row.
            tablePanel.add(GuiUtils.createButton(new VerDetalleEmpleadoAction(this, item)), "wrap");
            // Called after the row's labels are added so the icon reflects its exempt state.
            row.refreshIcon();
        }

        // Aggregate row...
        tablePanel.add(new JSeparator(SwingConstants.HORIZONTAL), "span, growx, wrap");
        // span 3 covers the icon, number and name columns, so the label sits just left of the
        // first concept column.
        tablePanel.add(GuiUtils.createBoldLabel("Num de Empleados y Totales"), "span 3, al r");
        tablePanel.add(GuiUtils.setReadOnly(employeeCountField), "growx");
        // The count field takes the first concept column after the three spanned ones, so the base
        // field skips the remaining concept columns to land under Base. With 2 perception and 1
        // deduction concepts, the count sits in the first concept column and "skip 2" puts the
        // base under Base.
        tablePanel.add(GuiUtils.setReadOnly(totalBaseField), "skip " + (perceptionConcepts.size() + deductionConcepts.size() - 1) + ", growx");
        // Lands in the ISN column, right after the base total.
        tablePanel.add(GuiUtils.setReadOnly(totalIsnField), "growx");
        // Totals are recomputed here because the new rows may differ in count and exemption from
        // the old ones.
        refreshTotals();
        tableScrollPane.setViewportView(tablePanel);
    }

    /**
     * Totals and the employee count exclude exempt rows.
     */
    private void refreshTotals() {
        // Summed from scratch on each call. Rows with bases 100, 200 and 300, where the first is
        // exempt, give a count of 2 and a base total of 500.
        BigDecimal total = NumericUtils.ZERO;
        BigDecimal totalImpuesto = NumericUtils.ZERO;
        final List<EmpleadoIsnRow> filteredRows = employeeRows.stream().filter(item -> !item.exempt).collect(Collectors.toList());
        for (EmpleadoIsnRow item : filteredRows) {
            total = NumericUtils.bgAdd(total, item.empleado.getBase());
            totalImpuesto = NumericUtils.bgAdd(totalImpuesto, item.empleado.getIsn());
        }
        employeeCountField.setText(Integer.toString(filteredRows.size()));
        totalBaseField.setValue(total);
        totalIsnField.setValue(totalImpuesto);
    }

    /**
     * Runs a new calculation through the service and replaces the table and the stored record with
     * its result.
     */
    final void calculate() {
        final NamedObject selectedYear = (NamedObject) yearCombo.getSelectedItem();
        final NamedObject selectedPeriod = (NamedObject) periodCombo.getSelectedItem();
        final String selectedRegistry = (String) employerRegistryCombo.getSelectedItem();
        // The pair's left and right bound the payroll dates passed to the report service.
        final Pair<LocalDateTime, LocalDateTime> periodDates = FormUtils.selectedDateTimes(selectedYear, selectedPeriod);
        // Read from the field as typed, so the value checked here is also the rate that
        // persistCalculation saves.
        final BigDecimal taxRate = com.belnovio.cofac.util2.CfdiReportUtils.readFieldAmount(rateField);
        // The rate is a percent and must satisfy 0 < rate <= 100.
        if (NumericUtils.lteZero(taxRate) || NumericUtils.gt(taxRate, NumericUtils.ONE_HUNDRED)) {
            // A rate of 0 or 100.5 is refused and 100 is accepted. The exception leaves the table
            // and the record untouched.
            throw new RuntimeException("La tasa debe ser mayor que 0% y menor o igual que 100%");
        }
        // When a record is already loaded its id is kept, so persistCalculation overwrites that
        // record with these results instead of adding another.
        List<EmpleadoImpuestoSobreNominaDto> results = getReportService().getImpuestoSobreNomina(periodDates.getLeft(), periodDates.getRight(), taxRate, todosLabel.equals(selectedRegistry) ? null : selectedRegistry);
        rebuildTable(results);
        // Persists after rebuildTable because persistCalculation reads employeeRows. The declared
        // base and paid ISN are saved as currently shown in their fields.
        persistCalculation();
        JOptionPane.showMessageDialog(getParentWindow(), "El c\u00e1lculo ha terminado", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Writes the JSON layout that loadCalculation and exportYearSummary read back, so key names
     * and the date format must stay in step with both. Every row is written, exempt or not. Each
     * row's CFDI list is iterated, so it must already be set; for a loaded calculation the
     * background thread in loadCalculation sets it.
     */
    private void persistCalculation() {
        // Joining first means the ids written for a loaded calculation come from the finished CFDI
        // lists.
        awaitIngresosLoader();
        final NamedObject selectedYear = (NamedObject) yearCombo.getSelectedItem();
        final NamedObject selectedPeriod = (NamedObject) periodCombo.getSelectedItem();
        final String selectedRegistry = (String) employerRegistryCombo.getSelectedItem();
        // All three values are read at save time, so whatever is typed in the fields goes into the
        // record.
        final BigDecimal tasa = com.belnovio.cofac.util2.CfdiReportUtils.readFieldAmount(rateField);
        final BigDecimal baseDeclarada = com.belnovio.cofac.util2.CfdiReportUtils.readFieldAmount(declaredBaseField);
        final BigDecimal isnPagado = com.belnovio.cofac.util2.CfdiReportUtils.readFieldAmount(paidIsnField);
        final Function<Map<String, BigDecimal>, JSONObject> toJsonObject = map -> {
            final JSONObject result = new JSONObject();
            for (String key : map.keySet()) {
                result.put(key, map.get(key));
            }
            return result;
        };
        final Function<Map<LocalDate, Map<String, BigDecimal>>, JSONObject> toDatedJson = map -> {
            final JSONObject result = new JSONObject();
            for (LocalDate localDate : map.keySet()) {
                final Map<String, BigDecimal> detailMap = map.get(localDate);
                // Dates are keyed with the same formatter the readers use to parse them back.
                result.put(localDate.format(LocalDateUtils.SimpleDateFormatGuion), toJsonObject.apply(detailMap));
            }
            return result;
        };
        // Only ids are stored; loadCalculation and exportYearSummary fetch the records again from
        // them.
        final Function<List<IngresoDto>, JSONArray> toIdArray = ingresos -> {
            final JSONArray result = new JSONArray();
            for (IngresoDto ingreso : ingresos) {
                result.put(ingreso.getId());
            }
            return result;
        };
        // Rows are written in screen order, and loadCalculation rebuilds them in that same order.
        JSONArray employeeCalcs = new JSONArray();
        for (EmpleadoIsnRow row : employeeRows) {
            final EmpleadoImpuestoSobreNominaDto item = row.empleado;
            final JSONObject calcJson = new JSONObject();
            calcJson.put("id", item.getId());
            calcJson.put("numero", item.getNumero());
            calcJson.put("nombre", item.getNombre());
            calcJson.put("rfc", item.getRfc());
            calcJson.put("base", item.getBase());
            calcJson.put("isn", item.getIsn());
            calcJson.put("percepcionesDetalle", toDatedJson.apply(item.getPercepcionesDetallesMap()));
            calcJson.put("deduccionesDetalle", toDatedJson.apply(item.getDeduccionesDetallesMap()));
            calcJson.put("percepcionesResumen", toJsonObject.apply(item.getPercepcionesResumenMap()));
            calcJson.put("deduccionesResumen", toJsonObject.apply(item.getDeduccionesResumenMap()));
            calcJson.put("ingresos", toIdArray.apply(item.getIngresos()));
            employeeCalcs.put(calcJson);
        }
        // The top-level keys are the same names that loadCalculation and exportYearSummary look
        // up.
        final JSONObject json = new JSONObject();
        json.put("tasa", tasa);
        json.put("baseDeclarada", baseDeclarada);
        json.put("isnPagado", isnPagado);
        json.put("empleados", employeeCalcs);
        // The first save creates the record and raises the calculated flag; later saves overwrite
        // the JSON of the same record.
        if (calculationId == 0) {
            // The new record is saved with a null registry for the all-registries entry, which
            // matches the isNull filter that loadCalculation uses to find it again.
            calculationId = getRecordService().saveEjercicioCodigo("F", "Impuesto Sobre Nomina", selectedYear.getId(), selectedPeriod.getName(), todosLabel.equals(selectedRegistry) ? null : selectedRegistry, json.toString());
            fireBooleanChange(calculatedKey, false, true);
        } else {
            // Only the JSON of the existing record is replaced.
            getRecordService().setEjercicioNota(calculationId, json.toString());
        }
    }

    /**
     * Deletes the stored calculation and clears the table. With none stored, it throws.
     */
    final void deleteCalculation() {
        // With no record there is nothing to cancel, and the exception reaches whoever called
        // this.
        if (calculationId == 0) {
            throw new RuntimeException("[Ctrl + Clic] No existe c\u00e1lculo para el periodo seleccionado");
        }
        // Cancelled through the same call that removes duplicate records during loading.
        getRecordService().cancelEjercicioClave(calculationId);
        // The concept lists and exclusions are kept; only the calculation state and the table are
        // cleared.
        calculationId = 0;
        employeeRows = Collections.emptyList();
        fireBooleanChange(calculatedKey, true, false);
        tableScrollPane.setViewportView(new JPanel());
        JOptionPane.showMessageDialog(getParentWindow(), "El c\u00e1lculo ha sido eliminado", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Saving with no loaded record creates one from the rows on screen and raises the calculated
     * flag.
     */
    final void saveCalculation() {
        persistCalculation();
        JOptionPane.showMessageDialog(getParentWindow(), "El c\u00e1lculo ha sido guardado", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Waits until the CFDI records of the loaded calculation are resolved.
     */
    private void awaitIngresosLoader() {
        // Copied to a local, so a new loader started meanwhile does not change which thread is
        // joined.
        final Thread loader = ingresosLoader;
        if (loader != null) {
            try {
                // Blocks the caller until the loader has finished.
                loader.join();
            } catch (InterruptedException ex) {
                // On interruption the flag is restored and the method returns, so callers go on
                // even if the loader has not finished.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Exports the shown period to one sheet. It waits for the CFDI loader first because the sheet
     * lists every CFDI.
     */
    final void exportIsnWorkbook() {
        awaitIngresosLoader();
        // Validate params...
        final List<EmpleadoImpuestoSobreNominaDto> empleadosImpuesto = employeeRows.stream().filter(item -> !item.exempt).map(item -> item.empleado).collect(Collectors.toList());
        if (empleadosImpuesto == null || empleadosImpuesto.size() == 0) {
            throw new RuntimeException("No existe informaci\u00f3n o empleados habilitados para exportar");
        }

        // Prepare params...
        final int anio = ((NamedObject) yearCombo.getSelectedItem()).getId();
        final NamedObject periodo = (NamedObject) periodCombo.getSelectedItem();
        // A null field value is replaced by safeBg instead of reaching the sheet as null.
        final BigDecimal tasa = NumericUtils.safeBg(rateField.getValue());
        final BigDecimal baseDeclarada = NumericUtils.safeBg(declaredBaseField.getValue());
        final BigDecimal isnPagado = NumericUtils.safeBg(paidIsnField.getValue());
        final String registroPatronalPdf = (String) employerRegistryCombo.getSelectedItem();
        final EmpresaDto empresa = getGlobalService().findEmpresa(getSession().getCompanyId());

        // Generate an Excel XLSX file
        final SXSSFWorkbook targetWorkbook = com.belnovio.cofac.util2.ExcelHelper.createStreamingWorkbook();
        // The single sheet is named after the period.
        final Sheet mainSheet = com.belnovio.cofac.util2.ExcelHelper.createSheet(targetWorkbook, periodo.getName());
        writeCalculationSheets(empresa, anio, periodo, tasa, baseDeclarada, isnPagado, registroPatronalPdf, targetWorkbook, mainSheet, empleadosImpuesto);

        // The period name goes into the file name with spaces removed.
        final File targetFile = com.belnovio.cofac.util2.ExcelHelper.saveToTempFile(targetWorkbook, String.format("ISN-%s%s", anio, StringUtils.remove(periodo.getName(), ' ')));
        // The saved temporary file is then opened.
        GuiUtils.openFile(targetFile);
    }

    /**
     * Builds a workbook with a yearly summary sheet plus one sheet per month, read from each
     * month's stored calculation. Duplicate records found along the way are deleted. Excluded
     * employees are left out.
     */
    final void exportYearSummary() {
        // The year NamedObject itself is passed to the summary title and to String.format for the
        // file name.
        final NamedObject anio = (NamedObject) yearCombo.getSelectedItem();
        final String registroPatronalPdf = (String) employerRegistryCombo.getSelectedItem();
        final EmpresaDto empresa = getGlobalService().findEmpresa(getSession().getCompanyId());

        // Prepare data...
        final List<NamedObject> months = new ArrayList<>();
        // Lookups match stored records by name, so these must equal the period names saved from
        // the period combo. Ids 0..11 serve as map keys and fix the column and sheet order.
        months.add(new NamedObject(0, "Enero"));
        months.add(new NamedObject(1, "Febrero"));
        months.add(new NamedObject(2, "Marzo"));
        months.add(new NamedObject(3, "Abril"));
        months.add(new NamedObject(4, "Mayo"));
        months.add(new NamedObject(5, "Junio"));
        months.add(new NamedObject(6, "Julio"));
        months.add(new NamedObject(7, "Agosto"));
        months.add(new NamedObject(8, "Septiembre"));
        months.add(new NamedObject(9, "Octubre"));
        months.add(new NamedObject(10, "Noviembre"));
        months.add(new NamedObject(11, "Diciembre"));
        // Maps month id to that month's employees plus the stored rate, declared base and paid
        // ISN, in left, middle, right order.
        final Map<Integer, Pair<List<EmpleadoImpuestoSobreNominaDto>, Triple<BigDecimal, BigDecimal, BigDecimal>>> monthEmployeesMap = new HashMap<>();
        // Maps employee number to month id to that month's DTO; this feeds the summary rows.
        final Map<Integer, Map<Integer, EmpleadoImpuestoSobreNominaDto>> aggregateEmployees = new HashMap<>();
        // Maps month id to the declared base and paid ISN shown in the Declarado row.
        final Map<Integer, Pair<BigDecimal, BigDecimal>> declarationValues = new HashMap<>();

        for (final NamedObject month : months) {
            // Same lookup as loadCalculation, repeated for each month of the selected year and
            // registry.
            List<CalculoImpuestosDto> calculations = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(
                            FilterFactory.eq("e.aplicapara", "Impuesto Sobre Nomina"),
                            FilterFactory.eq("e.anio", anio.getId()),
                            FilterFactory.eq("e.periodicidad", month.getName()),
                            (todosLabel.equals(registroPatronalPdf) ? FilterFactory.isNull("e.identificador") : FilterFactory.eq("e.identificador", registroPatronalPdf))
                    ));
            // Clean up duplicated calculations...
            for (int i = 1; i < calculations.size(); i++) {
                // As in loadCalculation, every match after the first is cancelled, here for each
                // of the twelve months.
                getRecordService().cancelEjercicioClave(calculations.get(i).getId());
            }
            final CalculoImpuestosDto calculation = calculations.size() > 0 ? calculations.get(0) : null;

            if (calculation == null) {
                // A month without a record still gets entries, so the sheet loop below finds all
                // twelve ids.
                monthEmployeesMap.put(month.getId(), Pair.of(Collections.EMPTY_LIST, Triple.of(NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO)));
                declarationValues.put(month.getId(), Pair.of(NumericUtils.ZERO, NumericUtils.ZERO));
                continue;
            }

            // Recovery of calculation results...
            final JSONObject json = new JSONObject(calculation.getValores());
            final Function<JSONObject, Map<String, BigDecimal>> toBigDecimalMap = bdJson -> {
                Map<String, BigDecimal> result = new HashMap<>();
                for (String key : bdJson.keySet()) {
                    result.put(key, bdJson.getBigDecimal(key));
                }
                return result;
            };
            final Function<JSONObject, Map<LocalDate, Map<String, BigDecimal>>> toDetailMap = detJson -> {
                final Map<LocalDate, Map<String, BigDecimal>> result = new HashMap<>();
                for (String key : detJson.keySet()) {
                    final JSONObject dayJson = detJson.getJSONObject(key);
                    result.put(LocalDate.parse(key, LocalDateUtils.SimpleDateFormatGuion), toBigDecimalMap.apply(dayJson));
                }
                return result;
            };
            final List<Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>>> pairs = new ArrayList<>();
            // Per-month rate; each monthly sheet shows the rate stored for that month.
            final BigDecimal tasa = json.getBigDecimal("tasa");
            final BigDecimal baseDeclarada = json.optBigDecimal("baseDeclarada", NumericUtils.ZERO);
            final BigDecimal isnPagado = json.optBigDecimal("isnPagado", NumericUtils.ZERO);
            final JSONArray employeesJson = json.getJSONArray("empleados");
            final JSONArray filteredEmployees = new JSONArray();
            for (int i = 0; i < employeesJson.length(); i++) {
                // Exclusions are checked against the current list, not against the state when the
                // month was calculated.
                if (excludedEmployeeIds.contains(employeesJson.getJSONObject(i).getInt("id"))) {
                    continue;
                }
                filteredEmployees.put(employeesJson.getJSONObject(i));
            }
            // A stored month whose employees are all excluded aborts the whole yearly export, not
            // just that month.
            if (filteredEmployees.length() == 0) {
                throw new RuntimeException("No existe informaci\u00f3n o empleados habilitados para exportar");
            }
            for (int i = 0; i < filteredEmployees.length(); i++) {
                final JSONObject singleJson = filteredEmployees.getJSONObject(i);
                final EmpleadoImpuestoSobreNominaDto dto = new EmpleadoImpuestoSobreNominaDto(singleJson.getInt("id"), singleJson.getInt("numero"), singleJson.getString("nombre"), singleJson.getString("rfc"));
                final JSONObject percepcionesDetalle = singleJson.getJSONObject("percepcionesDetalle");
                final JSONObject deduccionesDetalle = singleJson.getJSONObject("deduccionesDetalle");
                final JSONObject percepcionesResumen = singleJson.getJSONObject("percepcionesResumen");
                // Same decoding as loadCalculation, but excluded employees were already dropped
                // above.
                final JSONObject deduccionesResumen = singleJson.getJSONObject("deduccionesResumen");
                final JSONArray ingresoIds = singleJson.getJSONArray("ingresos");
                dto.setBase(singleJson.getBigDecimal("base"));
                dto.setIsn(singleJson.getBigDecimal("isn"));
                dto.setPercepcionesDetallesMap(toDetailMap.apply(percepcionesDetalle));
                dto.setDeduccionesDetallesMap(toDetailMap.apply(deduccionesDetalle));
                dto.setPercepcionesResumenMap(toBigDecimalMap.apply(percepcionesResumen));
                dto.setDeduccionesResumenMap(toBigDecimalMap.apply(deduccionesResumen));
                pairs.add(Pair.of(dto, StreamSupport.stream(Spliterators.spliteratorUnknownSize(ingresoIds.iterator(), 0), false).map(item -> (Integer) item).collect(Collectors.toList())));
            }

            // Retrieve payrolls for each employee...
            List<Integer> allIngresoIds = pairs.stream().flatMap(item -> item.getRight().stream()).collect(Collectors.toList());
            List<IngresoDto> ingresos = getCatalogoDao().findIngresos(CollectionUtils.toList(FilterFactory.anyEq("e.id", allIngresoIds)), null, -1, -1);
            Map<Integer, IngresoDto> ingresoMap = ingresos.stream().collect(Collectors.toMap(IngresoDto::getId, Function.identity()));
            for (Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>> pair : pairs) {
                List<IngresoDto> ingresosAsociados = new ArrayList<>();
                for (Integer ingresoId : pair.getRight()) {
                    // Missing ids add null entries here, as in loadCalculation.
                    ingresosAsociados.add(ingresoMap.get(ingresoId));
                }
                pair.getLeft().setIngresos(ingresosAsociados);
            }

            // Fill in employee aggregation for year sheet...
            final List<EmpleadoImpuestoSobreNominaDto> empleados = pairs.stream().map(Pair::getLeft).collect(Collectors.toList());
            // Stored before aggregation, so the monthly sheets and the summary read the same DTO
            // objects.
            monthEmployeesMap.put(month.getId(), Pair.of(empleados, Triple.of(tasa, baseDeclarada, isnPagado)));
            for (EmpleadoImpuestoSobreNominaDto empleado : empleados) {
                // The year summary groups by employee number, not id, so two ids sharing a number
                // merge into one row.
                if (!aggregateEmployees.containsKey(empleado.getNumero())) {
                    aggregateEmployees.put(empleado.getNumero(), new HashMap<>());
                }
                // If one number appears twice in the same month, the later employee replaces the
                // earlier one for that month.
                aggregateEmployees.get(empleado.getNumero()).put(month.getId(), empleado);
            }

            // Fill in summary...
            declarationValues.put(month.getId(), Pair.of(baseDeclarada, isnPagado));
        }

        // Generate an Excel XLSX file
        final Workbook targetWorkbook = com.belnovio.cofac.util2.ExcelHelper.createXlsxWorkbook();
        final Font boldFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, true, false);
        final Font boldHeaderFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, true, false);
        // Blue bold font for the month names above the summary columns.
        final Font blueFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, true, false);
        blueFont.setColor(HSSFColorPredefined.BLUE.getIndex());
        final Font defaultFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, false, false);
        final CellStyle boldStyle = targetWorkbook.createCellStyle();
        boldStyle.setFont(boldFont);
        final CellStyle boldCenterStyle = targetWorkbook.createCellStyle();
        boldCenterStyle.setFont(boldHeaderFont);
        boldCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        final CellStyle titleBlueStyle = targetWorkbook.createCellStyle();
        titleBlueStyle.setFont(blueFont);
        titleBlueStyle.setAlignment(HorizontalAlignment.CENTER);
        final CellStyle defaultStyle = targetWorkbook.createCellStyle();
        defaultStyle.setFont(defaultFont);
        final CellStyle defaultNoDecimalStyle = targetWorkbook.createCellStyle();
        defaultNoDecimalStyle.setFont(defaultFont);
        // Built-in format 1 is the integer format "0"; 4 is "#,##0.00".
        defaultNoDecimalStyle.setDataFormat((short) 1);
        final CellStyle defaultNumberStyle = targetWorkbook.createCellStyle();
        defaultNumberStyle.setFont(defaultFont);
        defaultNumberStyle.setDataFormat((short) 4);

        // Summary Sheet...
        final Sheet summarySheet = com.belnovio.cofac.util2.ExcelHelper.createSheet(targetWorkbook, "Resumen");
        // The subtitle carries the year and the selected registry, including the all-registries
        // label.
        com.belnovio.cofac.util2.ExcelHelper.writeReportHeader(targetWorkbook, summarySheet, empresa, "Impuesto sobre N\u00f3mina", "Resumen Mensual del " + anio + ", RP " + registroPatronalPdf);

        int colCounter = 0;
        // Rows 6 and 7 hold the two header levels; employee rows start at 8.
        final Row headerRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(summarySheet, 6);
        final Row subHeaderRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(summarySheet, 7);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter++, "No", boldStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter++, "Empleado", boldStyle);
        // Month id m takes columns 2+2m and 3+2m: Enero takes 2–3 and Diciembre 24–25.
        for (NamedObject month : months) {
            // Each month's name is merged over its Base and ISN sub-columns.
            summarySheet.addMergedRegion(CellRangeAddress.valueOf(com.belnovio.cofac.util2.ExcelHelper.toRangeAddress(headerRow.getRowNum(), colCounter, headerRow.getRowNum(), colCounter + 1)));
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter, month.getName(), titleBlueStyle);
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(subHeaderRow, colCounter++, "Base", boldCenterStyle);
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(subHeaderRow, colCounter++, "ISN", boldCenterStyle);
        }
        // After 12 months of two columns each, the totals start at column 26.
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter, "Total", boldCenterStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(subHeaderRow, colCounter++, "Base", boldCenterStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter, "Total", boldCenterStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(subHeaderRow, colCounter, "ISN", boldCenterStyle);

        // The keys are employee numbers, so rows come out in ascending number order.
        List<Integer> employeeIds = aggregateEmployees.keySet().stream().sorted().collect(Collectors.toList());
        // First data row, right below the sub-header.
        int rIndex = 8;
        for (Integer empleadoId : employeeIds) {
            final Map<Integer, EmpleadoImpuestoSobreNominaDto> monthIsnMap = aggregateEmployees.get(empleadoId);
            final Row row = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(summarySheet, rIndex);
            int cIndex = 0;
            // Entries come from a HashMap, so "first" is any month that has this employee. The
            // number is the same in every month because it is the key, but the name shown is from
            // that arbitrary month.
            final Map.Entry<Integer, EmpleadoImpuestoSobreNominaDto> first = monthIsnMap.entrySet().iterator().next();
            com.belnovio.cofac.util2.ExcelHelper.setCellDoubleStyled(row, cIndex++, first.getValue().getNumero(), defaultNoDecimalStyle);
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(row, cIndex++, first.getValue().getNombre(), defaultStyle);
            BigDecimal totalBase = NumericUtils.ZERO;
            BigDecimal totalImpuesto = NumericUtils.ZERO;
            // Months are walked in id order, so each employee's cells line up under the month
            // headers.
            for (NamedObject month : months) {
                final EmpleadoImpuestoSobreNominaDto empleado = monthIsnMap.get(month.getId());
                if (empleado != null) {
                    com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(row, cIndex++, empleado.getBase(), defaultNumberStyle);
                    com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(row, cIndex++, empleado.getIsn(), defaultNumberStyle);
                    // Row totals are summed in Java, while the Totales row below uses sheet
                    // formulas.
                    totalBase = com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts(totalBase, empleado.getBase());
                    totalImpuesto = com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts(totalImpuesto, empleado.getIsn());
                } else {
                    // A month without this employee gets two zero cells, so the later months keep
                    // their columns.
                    com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(row, cIndex++, NumericUtils.ZERO, defaultNumberStyle);
                    com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(row, cIndex++, NumericUtils.ZERO, defaultNumberStyle);
                }
            }
            // Row totals land in columns 26 and 27, under the Total headers.
            com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(row, cIndex++, totalBase, defaultNumberStyle);
            com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(row, cIndex, totalImpuesto, defaultNumberStyle);
            rIndex++;
        }
        // The Totales row follows the last employee row directly.
        Row summaryRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(summarySheet, rIndex++);
        // Column 1 is the name column, so the label sits beside the first month's Base sum in
        // column 2.
        colCounter = 1;
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(summaryRow, colCounter++, "Totales", boldStyle);
        // Data rows are 0-based rows 8 through 7 + n inclusive. With 3 employees that is rows 8–10
        // and lastRow is 10.
        final int lastRow = 7 + employeeIds.size();
        // Adds a sum row for each month's Base and ISN columns; the two Total columns get none.
        for (int i = 0; i < months.size(); i++) {
            // The column index advances in step with the header loop, so each formula sits under
            // its month's Base or ISN. With no employees the cell holds 0 instead of a range.
            com.belnovio.cofac.util2.ExcelHelper.setCellFormulaStyled(summaryRow, colCounter, employeeIds.isEmpty() ? "0" : String.format("sum(%s)", com.belnovio.cofac.util2.ExcelHelper.toRangeAddress(8, colCounter, lastRow, colCounter)), defaultNumberStyle);
            colCounter++;
            com.belnovio.cofac.util2.ExcelHelper.setCellFormulaStyled(summaryRow, colCounter, employeeIds.isEmpty() ? "0" : String.format("sum(%s)", com.belnovio.cofac.util2.ExcelHelper.toRangeAddress(8, colCounter, lastRow, colCounter)), defaultNumberStyle);
            colCounter++;
        }
        // The Declarado row comes right after Totales and shows each month's stored declared base
        // and paid ISN, or zeros for months without a record.
        summaryRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(summarySheet, rIndex++);
        colCounter = 1;
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(summaryRow, colCounter++, "Declarado", boldStyle);
        for (NamedObject month : months) {
            final Pair<BigDecimal, BigDecimal> declarationValue = declarationValues.get(month.getId());
            com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(summaryRow, colCounter++, declarationValue.getLeft(), defaultNumberStyle);
            com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(summaryRow, colCounter++, declarationValue.getRight(), defaultNumberStyle);
        }

        // Monthly detail sheets...
        for (NamedObject month : months) {
            final Pair<List<EmpleadoImpuestoSobreNominaDto>, Triple<BigDecimal, BigDecimal, BigDecimal>> calcResults = monthEmployeesMap.get(month.getId());
            // One sheet per month, named after it and added after the summary in calendar order.
            final Sheet monthSheet = com.belnovio.cofac.util2.ExcelHelper.createSheet(targetWorkbook, month.getName());
            // Rate, declared base and paid ISN come out of the triple in the order they were put
            // in.
            final Triple<BigDecimal, BigDecimal, BigDecimal> calcData = calcResults.getRight();
            // Every month gets a sheet. A month with no stored calculation gets an empty list and
            // a zero rate, base and paid amount.
            writeCalculationSheets(empresa, anio.getId(), month, calcData.getLeft(), calcData.getMiddle(), calcData.getRight(), registroPatronalPdf, targetWorkbook, monthSheet, calcResults.getLeft());
        }

        // Persist assets...
        final File targetFile = com.belnovio.cofac.util2.ExcelHelper.saveToTempFile(targetWorkbook, String.format("ISN-%s", anio));
        GuiUtils.openFile(targetFile);
    }

    /**
     * Writes one period sheet. Columns are number, name, one per perception concept, one per
     * deduction concept, then Base, ISN and the rate cell. Headers are on rows 6–7 and employees
     * start at row 8.
     */
    private void writeCalculationSheets(EmpresaDto empresa,
                                        int anio,
                                        NamedObject periodo,
                                        BigDecimal tasa,
                                        BigDecimal baseDeclarada,
                                        BigDecimal isnPagado,
                                        String registroPatronalPdf,
                                        Workbook targetWorkbook,
                                        Sheet mainSheet,
                                        List<EmpleadoImpuestoSobreNominaDto> empleadosImpuesto) {
        // Styles...
        final Font boldFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, true, false);
        final Font boldOrangeFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, true, false);
        boldOrangeFont.setColor(HSSFColorPredefined.ORANGE.getIndex());
        final Font boldRedFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, true, false);
        boldRedFont.setColor(HSSFColorPredefined.RED.getIndex());
        final Font boldBlueFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, true, false);
        boldBlueFont.setColor(HSSFColorPredefined.BLUE.getIndex());
        final Font defaultFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, false, false);
        com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, false, false)
                .setColor(HSSFColorPredefined.RED.getIndex());
        final Font defaultBlueFont = com.belnovio.cofac.util2.ExcelHelper.createFont(targetWorkbook, null, 10, false, false);
        defaultBlueFont.setColor(HSSFColorPredefined.BLUE.getIndex());

        final CellStyle boldStyle = targetWorkbook.createCellStyle();
        boldStyle.setFont(boldFont);
        final CellStyle boldRedStyle = targetWorkbook.createCellStyle();
        boldRedStyle.setFont(boldRedFont);
        final CellStyle boldBlueStyle = targetWorkbook.createCellStyle();
        boldBlueStyle.setFont(boldBlueFont);
        final CellStyle defaultStyle = targetWorkbook.createCellStyle();
        defaultStyle.setFont(defaultFont);
        final CellStyle defaultNoDecimalStyle = targetWorkbook.createCellStyle();
        defaultNoDecimalStyle.setFont(defaultFont);
        defaultNoDecimalStyle.setDataFormat((short) 1);
        final CellStyle defaultNumberStyle = targetWorkbook.createCellStyle();
        defaultNumberStyle.setFont(defaultFont);
        defaultNumberStyle.setDataFormat((short) 4);
        final CellStyle defaultOrangeAmountStyle = targetWorkbook.createCellStyle();
        defaultOrangeAmountStyle.setFont(boldOrangeFont);
        defaultOrangeAmountStyle.setDataFormat((short) 4);
        final CellStyle defaultDecimalStyle = targetWorkbook.createCellStyle();
        defaultDecimalStyle.setFont(defaultBlueFont);
        // Built-in format 10 is "0.00%"; 16 is "d-mmm".
        defaultDecimalStyle.setDataFormat((short) 10);
        final CellStyle defaultDateStyle = targetWorkbook.createCellStyle();
        defaultDateStyle.setFont(defaultFont);
        defaultDateStyle.setDataFormat((short) 16);

        // Headers...
        com.belnovio.cofac.util2.ExcelHelper.writeReportHeader(targetWorkbook, mainSheet, empresa, "Impuesto sobre N\u00f3mina", String.format("Periodo %s del %s, Tasa del %s, RP %s", periodo.getName(), anio, FormatUtils.PercentNineDecimalsFormat.format(tasa) + "%", registroPatronalPdf));

        // Headers use rows 6 and 7, the same layout as the summary sheet.
        int rowCount = 6;
        int colCounter = 0;
        final Row headerRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(mainSheet, rowCount);
        final Row subHeaderRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(mainSheet, rowCount + 1);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter++, "No", boldStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter++, "Empleado", boldStyle);

        // Each perception gets its key on row 6 and its catalog description on row 7, in blue;
        // deductions follow in red.
        for (String conceptoPercepcion : perceptionConcepts) {
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter, conceptoPercepcion, boldBlueStyle);
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(subHeaderRow, colCounter++, com.belnovio.aux.catalog.PerceptionTypeCatalog.operationCatalog.findByName(conceptoPercepcion).getDescription(), boldBlueStyle);
        }
        for (String conceptoDeduccion : deductionConcepts) {
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter, conceptoDeduccion, boldRedStyle);
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(subHeaderRow, colCounter++, com.belnovio.aux.catalog.PayrollConceptCatalog.DEDUCTION_REGISTRY.find(conceptoDeduccion).getDescription(), boldRedStyle);
        }

        // Base & ISN Columns...
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter++, "Base", boldStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter++, "ISN", boldStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(headerRow, colCounter, "Tasa", boldStyle);
        // The rate is held as a percent (0 to 100) but written as a fraction for the
        // percent-formatted cell. A rate of 3 becomes 0.03 and shows as 3.00%.
        com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(subHeaderRow, colCounter, NumericUtils.bgDivide(tasa, NumericUtils.ONE_HUNDRED), defaultDecimalStyle);
        // Kept so that every ISN formula below points at this one rate cell.
        final String tasaCellAddress = com.belnovio.cofac.util2.ExcelHelper.toCellAddress(subHeaderRow.getRowNum(), colCounter);

        // Table of employees and formulas...
        rowCount = 8;
        for (EmpleadoImpuestoSobreNominaDto empleadoImpuesto : empleadosImpuesto) {
            final Row row = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(mainSheet, rowCount);
            colCounter = 0;

            // Number and name fill columns 0 and 1, matching the header.
            com.belnovio.cofac.util2.ExcelHelper.setCellDoubleStyled(row, colCounter++, empleadoImpuesto.getNumero(), defaultNoDecimalStyle);
            com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(row, colCounter++, empleadoImpuesto.getNombre(), defaultStyle);
            // A missing concept leaves the cell empty but still advances the column, so the later
            // cells stay under their headers.
            for (String conceptoPercepcion : perceptionConcepts) {
                final BigDecimal monto = empleadoImpuesto.getPercepcionesResumenMap().get(conceptoPercepcion);
                if (monto != null) {
                    com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(row, colCounter, monto, defaultNumberStyle);
                }
                colCounter++;
            }
            for (String conceptoDeduccion : deductionConcepts) {
                final BigDecimal monto = empleadoImpuesto.getDeduccionesResumenMap().get(conceptoDeduccion);
                if (monto != null) {
                    com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(row, colCounter, monto, defaultNumberStyle);
                }
                colCounter++;
            }
            // Base equals the sum of the perception cells minus the sum of the deduction cells in
            // this row. With 2 perceptions and 1 deduction, this is columns 2–3 minus column 4,
            // and the formula goes in column 5.
            com.belnovio.cofac.util2.ExcelHelper.setCellFormulaStyled(row, colCounter++, "sum(" + com.belnovio.cofac.util2.ExcelHelper.toRangeAddress(rowCount, 2, rowCount, 1 + perceptionConcepts.size()) + ")" + (deductionConcepts.isEmpty() ? "" : "-" +
                    "sum(" + com.belnovio.cofac.util2.ExcelHelper.toRangeAddress(rowCount, 2 + perceptionConcepts.size(), rowCount, 1 + perceptionConcepts.size() + deductionConcepts.size()) + ")"), defaultNumberStyle);
            // ISN is a formula of this row's Base cell times the rate cell, so editing the rate in
            // the sheet recomputes every row. The result is not rounded, unlike the detail dialog,
            // which rounds to 2 decimals.
            com.belnovio.cofac.util2.ExcelHelper.setCellFormulaStyled(row, colCounter, com.belnovio.cofac.util2.ExcelHelper.toCellAddress(rowCount, 2 + perceptionConcepts.size() + deductionConcepts.size()) + "*" + tasaCellAddress, defaultNumberStyle);
            rowCount++;
        }
        // The totals row follows the last employee directly; with no employees it is row 8.
        final Row totalsRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(mainSheet, rowCount);
        // The employee count sits in column 2, the first concept column.
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(totalsRow, 1, "Empleados", defaultStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellDoubleStyled(totalsRow, 2, empleadosImpuesto.size(), defaultNoDecimalStyle);
        // Totals go under the Base and ISN columns, summing the rows just written.
        colCounter = 2 + perceptionConcepts.size() + deductionConcepts.size();
        // The sum spans the rows just written: with 3 employees it covers rows 8 to 10, and the
        // totals row is 11. An empty list writes 0 instead.
        com.belnovio.cofac.util2.ExcelHelper.setCellFormulaStyled(totalsRow, colCounter,
                empleadosImpuesto.isEmpty() ? "0" : "sum(" + com.belnovio.cofac.util2.ExcelHelper.toRangeAddress(rowCount - empleadosImpuesto.size(), colCounter, rowCount - 1, colCounter) + ")", defaultOrangeAmountStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellFormulaStyled(totalsRow, colCounter + 1,
                empleadosImpuesto.isEmpty() ? "0" : "sum(" + com.belnovio.cofac.util2.ExcelHelper.toRangeAddress(rowCount - empleadosImpuesto.size(), colCounter + 1, rowCount - 1, colCounter + 1) + ")", defaultOrangeAmountStyle);

        // Declaration values...
        colCounter = 1 + perceptionConcepts.size() + deductionConcepts.size();
        // The Declarado row comes right after the totals row.
        rowCount++;
        final Row declaredRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(mainSheet, rowCount);
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(declaredRow, colCounter++, "Declarado", defaultStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(declaredRow, colCounter++, baseDeclarada, defaultNumberStyle);
        com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled(declaredRow, colCounter++, isnPagado, defaultNumberStyle);

        // Leaves one blank row between the declared values and the CFDI list.
        rowCount += 2;
        // Title of the CFDI list; its entries start on the next row.
        com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(mainSheet, rowCount), 0, "Listado de CFDI's incluidos", boldStyle);

        // Employees keep the order of the given list, and one with no CFDIs adds no rows.
        for (int n = 0; n < empleadosImpuesto.size(); n++) {
            final EmpleadoImpuestoSobreNominaDto empleado = empleadosImpuesto.get(n);
            // Each employee's CFDIs are listed in payment-date order. Number and name appear only
            // on the employee's first CFDI row.
            List<IngresoDto> ingresos = empleado.getIngresos().stream().sorted((a, b) -> a.getNominaFechaPago().compareTo(b.getNominaFechaPago())).collect(Collectors.toList());
            for (int k = 0; k < ingresos.size(); k++) {
                IngresoDto ingreso = ingresos.get(k);
                // Each CFDI takes its own row: payment date in column 2, then series, folio and
                // UUID, with nulls written as empty text.
                rowCount++;
                final Row dataRow = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(mainSheet, rowCount);
                if (k == 0) {
                    com.belnovio.cofac.util2.ExcelHelper.setCellDoubleStyled(dataRow, 0, empleado.getNumero(), defaultNoDecimalStyle);
                    com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(dataRow, 1, empleado.getNombre(), defaultStyle);
                }
                com.belnovio.cofac.util2.ExcelHelper.setCellLocalDateStyled(dataRow, 2, ingreso.getNominaFechaPago(), defaultDateStyle);
                com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(dataRow, 3, StringUtils.trimToEmpty(ingreso.getSerie()), defaultStyle);
                com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(dataRow, 4, StringUtils.trimToEmpty(ingreso.getFolio()), defaultStyle);
                com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled(dataRow, 5, StringUtils.trimToEmpty(ingreso.getUuid()), defaultStyle);
            }
        }

    }

    /**
     * Writes the XML of every CFDI of each non-exempt employee. Choosing no directory cancels
     * silently.
     */
    final void exportXmlFiles() {
        awaitIngresosLoader();
        // Validate params...
        final List<EmpleadoImpuestoSobreNominaDto> empleados = employeeRows.stream().filter(item -> !item.exempt).map(item -> item.empleado).collect(Collectors.toList());
        if (empleados == null || empleados.size() == 0) {
            throw new RuntimeException("No existe informaci\u00f3n o empleados habilitados para guardar");
        }
        final File dir = com.belnovio.cofac.util2.FileChooserHelper.chooseDirectory(getParentWindow(), "ImpuestoSobreNominaImpuestos-Exportar");
        if (dir == null) {
            return;
        }
        // Looked up once and reused for every CFDI.
        final EmpresaDto empresa = getGlobalService().findEmpresa(getSession().getCompanyId());
        for (EmpleadoImpuestoSobreNominaDto empleado : empleados) {
            for (IngresoDto ingreso : empleado.getIngresos()) {
                // Every CFDI of every kept employee is written into the chosen directory, named
                // from the pattern passed.
                com.belnovio.cofac.util2.CfdiReportUtils.exportIngreso(empresa, ingreso, getSession(), getCatalogoDao(), dir, "", "${UUID}.xml", false);
            }
        }
        // Shown only after all files are written; an exception from any export stops the loop
        // before this message.
        JOptionPane.showMessageDialog(getParentWindow(), "Los XML's de n\u00f3mina han sido guardados", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the stored per-payment-date detail of one employee, recomputing base and ISN for each
     * date.
     */
    void showEmployeeDetails(EmpleadoImpuestoSobreNominaDto item) {
        // Uses the rate now in the field, which may differ from the stored one if it was edited
        // after loading.
        final BigDecimal tasa = NumericUtils.safeBg(rateField.getValue());
        // Same range check as calculate, applied before any row is built.
        if (NumericUtils.lteZero(tasa) || NumericUtils.gt(tasa, NumericUtils.ONE_HUNDRED)) {
            throw new RuntimeException("La tasa debe ser mayor que 0% y menor o igual que 100%");
        }
        final List<ImpuestoSobreNominaDetalle> resultList = new ArrayList<>();
        // Rows come only from perception dates. A date that has deductions but no perceptions does
        // not appear.
        final List<LocalDate> localDates = item.getPercepcionesDetallesMap().keySet().stream().sorted((a, b) -> a.compareTo(b)).collect(Collectors.toList());
        for (LocalDate localDate : localDates) {
            final ImpuestoSobreNominaDetalle detalle = new ImpuestoSobreNominaDetalle();
            detalle.setFechaPago(localDate);
            detalle.setPercepciones(new HashMap<>());
            detalle.setDeducciones(new HashMap<>());
            BigDecimal base = NumericUtils.ZERO;
            Map<String, BigDecimal> percepciones = item.getPercepcionesDetallesMap().get(localDate);

            for (String key : percepciones.keySet()) {
                // The "+" and "-" prefixes match the keys of the MapValueColumns below and keep a
                // perception and a deduction with the same code apart.
                detalle.getPercepciones().put("+" + key, percepciones.get(key));
                base = NumericUtils.bgAdd(base, percepciones.get(key));
            }
            // Deductions are optional for a date: a null map, or a date without deductions, leaves
            // the base at the perception sum.
            if (item.getDeduccionesDetallesMap() != null && item.getDeduccionesDetallesMap().containsKey(localDate)) {
                Map<String, BigDecimal> deducciones = item.getDeduccionesDetallesMap().get(localDate);
                for (String key : deducciones.keySet()) {
                    detalle.getDeducciones().put("-" + key, deducciones.get(key));
                    base = NumericUtils.bgDel(base, deducciones.get(key));
                }
            }
            detalle.setBase(base);
            // Base is perceptions minus deductions for that date. Perceptions of 1000 and 200 with
            // a deduction of 50 give 1150. The ISN uses the rate currently in the field, rounded
            // to 2 decimals.
            detalle.setIsn(com.belnovio.cofac.util2.CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(base, tasa)));
            resultList.add(detalle);
        }
        List<PojoColumn> columns = new ArrayList<>();
        // The column list follows the screen table's order: date, perceptions, deductions, Base
        // and ISN.
        columns.add(new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        for (String conceptoPercepcion : perceptionConcepts) {
            // Each column is keyed with the same "+" prefix that the loop above used when filling
            // the percepciones map.
            columns.add(new MapValueColumn("percepciones", BigDecimal.class, "+" + conceptoPercepcion, com.belnovio.aux.catalog.PerceptionTypeCatalog.operationCatalog.findByName(conceptoPercepcion).getDescription(), CellRendererFactory.of(FormatUtils.MillionFormat), "+" + conceptoPercepcion));
        }
        for (String conceptoDeduccion : deductionConcepts) {
            columns.add(new MapValueColumn("deducciones", BigDecimal.class, "-" + conceptoDeduccion, com.belnovio.aux.catalog.PayrollConceptCatalog.DEDUCTION_REGISTRY.find(conceptoDeduccion).getDescription(), CellRendererFactory.of(FormatUtils.MillionFormat), "-" + conceptoDeduccion));
        }
        // Base and ISN use the six-digit format, although the ISN is already rounded to 2
        // decimals.
        columns.add(new DefaultPojoColumn("base", "Base", "Base del impuesto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("isn", "ISN", "Impuesto sobre n\u00f3mina", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));

        final PojoTable table = new PojoTable(ImpuestoSobreNominaDetalle.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
        table.setPreferredScrollableViewportSize(new Dimension(50, 10));
        final SingleTableDialog dialog = new SingleTableDialog(getParentWindow(), table);
        dialog.setTitle("Detalles del C\u00e1lculo");
        dialog.setFormTitle("Detalles del C\u00e1lculo");
        dialog.setFormDescription("Montos pagados por concepto");
        dialog.buildLayout();
        dialog.setSize(800, 400);
        // The dialog receives the computed rows directly, and nothing here is stored.
        dialog.showWithItems(resultList);
    }

    /**
     * Flips the exclusion flag and keeps three things in step: the shared id list (also read by
     * rebuildTable and exportYearSummary), the stored setting, and the totals and icon.
     */
    void toggleExclusion(EmpleadoIsnRow row) {
        // A row marked exempt is restored; any other row is excluded.
        if (row.exempt) {
            row.exempt = false;
            // Integer.valueOf makes this call List.remove(Object), so the id itself is removed; a
            // plain int would call remove(int) and drop whatever id sits at that index.
            excludedEmployeeIds.remove(Integer.valueOf(row.empleado.getId()));
        } else {
            row.exempt = true;
            excludedEmployeeIds.add(row.empleado.getId());
        }
        // The new state is stored at once. The saved calculation JSON is not touched, because
        // exclusions act only on totals, icons and exports.
        getRecordService().setEmpleadoActivo(row.empleado.getId(), row.exempt);
        // The totals drop or regain this row's base and ISN at once.
        refreshTotals();
        row.refreshIcon();
    }
}
