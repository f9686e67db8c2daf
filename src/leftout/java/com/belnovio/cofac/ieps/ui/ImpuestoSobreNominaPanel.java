/*
 * Swing report panel that calculates, stores, reloads and exports a payroll tax (ISN) figure per
 * employee for a chosen year, period and registro patronal. refreshState reads the percepcion and
 * deduccion concept key lists and fills the registro patronal choices. loadCalculo then finds the
 * stored calculation for the selection, parses its JSON into employee DTOs, draws them with
 * showEmpleados, and fetches each employee's CFDIs on a background thread. calcular asks the
 * payroll service for fresh figures, draws them and writes them back in the same JSON shape,
 * guardarCalculo rewrites only the declared values, and eliminarCalculo deletes the stored row.
 * calculoId, empleados and the two key lists are shared by the screen table, the detail dialog and
 * the three exports, so the key lists must be read before anything is drawn. The CALCULO_REALIZADO
 * state event keeps the declared-value fields enabled only while calculoId is positive.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.ImpuestoSobreNominaDetalle;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoImpuestoSobreNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImpuestoSobreNominaPanel extends ReportPanelBase {
    /**
     * Holds the same text as the state name that buildPanel, refreshState, loadCalculo, calcular
     * and eliminarCalculo pass as a literal.
     */
    protected final String calculoKey = "CALCULO_REALIZADO";

    /**
     * Same text as the first registro patronal item, which every query and save in this panel
     * turns into a null identificador.
     */
    protected final String todosLabel = "Todos";

    /**
     * Each item is a NamedObject whose id is the year number itself and whose name is that number
     * as text, so getId() gives, for example, 2023.
     */
    JComboBox yearCombo;

    /**
     * The selected item's name is saved as the periodicidad of a calculation and, together with
     * the year, gives the date range in calcular.
     */
    JComboBox periodicidadCombo;

    /**
     * Percentage typed by the user, for example 3 for 3%. It must lie in (0, 100] before calcular
     * or showDetalles will run.
     */
    BigDecimalTextField tasaField;

    ActionEventDisableableComboBox registroPatronalCombo;

    /**
     * Declared base, saved in the stored JSON as baseDeclarada and exported on the "Declarado"
     * rows.
     */
    BigDecimalTextField baseDeclaradaField;

    /**
     * Paid ISN, saved in the stored JSON as isnPagado and exported next to the declared base.
     */
    BigDecimalTextField isnPagadoField;

    /**
     * Its viewport is replaced by a new panel on every load, calculation or deletion, never
     * updated in place.
     */
    JScrollPane resultScroll;

    /**
     * 0 means no stored calculation for the current selection. A positive value is the id of the
     * stored one.
     */
    int calculoId;

    /**
     * Employees on screen. refreshState, loadCalculo and eliminarCalculo reset it to an empty
     * list, and showEmpleados replaces it. Both exports read it.
     */
    List<EmpleadoImpuestoSobreNominaDto> empleados;

    /**
     * Percepcion concept keys, in the order that drives column order everywhere in this panel. An
     * empty list when there is no empresa.
     */
    List<String> percepcionesKeys;

    /**
     * Deduccion concept keys, placed after the percepcion columns in every table and sheet.
     */
    List<String> deduccionesKeys;

    @Override
    public String getMenuPath() {
        return "Impuestos » Impuesto Sobre Nómina";
    }

    @Override
    public String getDescription3() {
        return "Cálculo auxiliar del ISN directo de los CFDIs (cuando se realizaron en otras plataformas)";
    }

    /**
     * Creates every control once and lays them out. Filling the registro patronal combo and
     * loading data happen in refreshState, not here.
     */
    @Override
    protected JComponent buildPanel() {
        this.yearCombo = GuiUtils.createComboBox();
        this.periodicidadCombo = GuiUtils.createComboBox();
        this.tasaField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.registroPatronalCombo = new ActionEventDisableableComboBox();
        this.baseDeclaradaField = GuiUtils.createBigDecimal(10, 0, FormatUtils.MillionNoDecimalsFormat);
        this.isnPagadoField = GuiUtils.createBigDecimal(10, 0, FormatUtils.MillionNoDecimalsFormat);
        this.resultScroll = new JScrollPane();
        this.resultScroll.setSize(100, 50);
        // Each arrow click on either scroll bar moves the result view by 5 pixels.
        this.resultScroll.getHorizontalScrollBar().setUnitIncrement(5);
        this.resultScroll.getVerticalScrollBar().setUnitIncrement(5);
        YearMonth month = YearMonth.now();
        // Offers the years 2014 through the current year, newest first.
        IntStream.range(2014, month.getYear() + 1).boxed()
                .sorted(Comparator.reverseOrder())
                .forEach(integer -> this.yearCombo.addItem(new NamedObject(integer.intValue(), Integer.toString(integer.intValue()))));
        // Index 0 is the current year, so in January the previous year is preselected.
        this.yearCombo.setSelectedIndex((month.getMonth() == Month.JANUARY) ? 1 : 0);
        // The period names placed here are the ones stored as periodicidad. exportarResumenExcel
        // looks them up by month name.
        CofacUtils.fillPeriodCombo(this.periodicidadCombo, false);
        // Four rows: the note, the period controls, the registro patronal line, and the result
        // table, which is the only row that grows vertically. The registro patronal combo shares
        // the fixed 100-pixel column with the year combo.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][100!][] 15 [][60!] 20 []5[]5[]5[]5[][fill,grow]", "[][][][fill,grow]"));
        panel.add(GuiUtils.createBoldLabel("NOTA: se toman las claves SAT indicadas en Global -> Periodos y Fórmulas de Nómina -> Valores"), "span, align left, wrap");
        panel.add(GuiUtils.createSimpleLabel("Seleccione el Mes"));
        panel.add(this.yearCombo, "growx");
        panel.add(this.periodicidadCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tasa %"));
        panel.add(this.tasaField, "growx");
        panel.add(GuiUtils.createButton(new CalcularAction(this)));
        panel.add(GuiUtils.createButton(new ExportarExcelAction(this)));
        // Orientation 1 is SwingConstants.VERTICAL, and growy stretches the separator to the row
        // height between the two export groups.
        panel.add(new JSeparator(1), "growy");
        panel.add(GuiUtils.createButton(new ExportarResumenAction(this)));
        panel.add(GuiUtils.createButton(new ExportarXmlAction(this)), "wrap");
        // Inner grid for the declared base and paid ISN: a label followed by a fixed 100-pixel
        // field for each, with a 20-pixel indent at the start.
        JPanel panel1 = new JPanel(new MigLayout("insets 0", "20[]3[100!]10[]3[100!]"));
        panel1.add(GuiUtils.createBoldLabel("Base Declarada"));
        panel1.add(this.baseDeclaradaField, "growx");
        panel1.add(GuiUtils.createBoldLabel("ISN Pagado"));
        panel1.add(this.isnPagadoField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Registro Patronal"));
        panel.add(this.registroPatronalCombo, "growx");
        // The inner panel spans four cells and is right-aligned, so the GuardarDeclarado button
        // lands after it on the same row.
        panel.add(panel1, "span 4, al r");
        panel.add(GuiUtils.createButton(new GuardarDeclaradoAction(this)), "wrap");
        panel.add(this.resultScroll, "span, grow");
        // Any change of year, period or registro patronal reloads the stored calculation. Errors
        // are shown in a dialog instead of being thrown.
        ActionListener listener = event -> {
            try {
                loadCalculo();
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(getParentComponent(), MonthNames.describe(e), "Error", 0);
            }
        };
        this.yearCombo.addActionListener(listener);
        this.periodicidadCombo.addActionListener(listener);
        this.registroPatronalCombo.addActionListener(listener);
        // Ties the declared-value fields to the CALCULO_REALIZADO changes fired by refreshState,
        // loadCalculo, calcular and eliminarCalculo.
        addStateListener("CALCULO_REALIZADO", event -> updateFieldsEnabled());
        return panel;
    }

    @Override
    protected void refreshState() {
        // The four inputs are usable only with an empresa selected. The declared fields are
        // handled separately by updateFieldsEnabled.
        this.yearCombo.setEnabled(getContext().hasEmpresa());
        this.periodicidadCombo.setEnabled(getContext().hasEmpresa());
        this.tasaField.setEnabled(getContext().hasEmpresa());
        this.registroPatronalCombo.setEnabled(getContext().hasEmpresa());
        // Events are suppressed while the combo is emptied, so clearing it does not run
        // loadCalculo against an empty selection.
        this.registroPatronalCombo.setEventEnabled(false);
        this.registroPatronalCombo.removeAllItems();
        this.registroPatronalCombo.setEventEnabled(true);
        this.calculoId = 0;
        this.empleados = Collections.emptyList();
        this.percepcionesKeys = Collections.emptyList();
        this.deduccionesKeys = Collections.emptyList();
        // Always fires the true-to-false change here, so the declared fields are disabled and
        // zeroed even if loadCalculo later finds a calculation and re-enables them.
        fireStateChange("CALCULO_REALIZADO", true, false);
        if (getContext().hasEmpresa()) {
            // Only the keys of this JSON object are read. Each key becomes one registro patronal
            // choice, and the values are ignored.
            JSONObject object = getEmpresaService().getJsonValue("__070__");
            List<String> list = new ArrayList<>();
            for (String s : object.keySet()) {
                list.add(s);
            }
            // Comma-separated concept keys. Their order fixes the column order on screen, in the
            // Excel sheets and in the detail table.
            this.percepcionesKeys = CollectionUtils.stringCommaToStringList(getGlobalService().getValue("__046__"));
            this.deduccionesKeys = CollectionUtils.stringCommaToStringList(getGlobalService().getValue("__045__"));
            this.registroPatronalCombo.addItem("Todos");
            list.stream().sorted().forEach(s -> this.registroPatronalCombo.addItem(s));
            // loadCalculo runs here, after the concept key lists have been read.
            loadCalculo();
        } else {
            // With no empresa the table area is blanked and no service is called.
            this.resultScroll.setViewportView(new JPanel());
        }
    }

    /**
     * True exactly when a stored calculation for the current selection is loaded or has just been
     * saved.
     */
    final boolean hasCalculo() {
        return (this.calculoId > 0);
    }

    /**
     * The declared values can be edited only while a stored calculation exists. Otherwise they are
     * reset to zero.
     */
    private void updateFieldsEnabled() {
        this.baseDeclaradaField.setEnabled(hasCalculo());
        this.isnPagadoField.setEnabled(hasCalculo());
        if (!hasCalculo()) {
            this.baseDeclaradaField.setValue(NumericUtils.ZERO);
            this.isnPagadoField.setValue(NumericUtils.ZERO);
        }
    }

    private void loadCalculo() {
        // Reads the current year, period and registro patronal and resets state before querying. A
        // failure anywhere below reaches the listener in buildPanel, which shows it in a dialog.
        NamedObject selectedItem = (NamedObject)this.yearCombo.getSelectedItem();
        NamedObject selectedItem1 = (NamedObject)this.periodicidadCombo.getSelectedItem();
        String selectedItem2 = (String)this.registroPatronalCombo.getSelectedItem();
        // The previous id decides whether a CALCULO_REALIZADO event must fire after the lookup, in
        // one direction or the other.
        int previousId = this.calculoId;
        this.calculoId = 0;
        this.empleados = Collections.emptyList();
        List<CalculoImpuestosDto> list = getEmpresaService().findCalculosImpuestos(FilterFactory.toList(FilterFactory.eq("e.aplicapara", "Impuesto Sobre Nomina"), FilterFactory.eq("e.anio", Integer.valueOf(selectedItem.getId())), FilterFactory.eq("e.periodicidad", selectedItem1.getName()), "Todos".equals(selectedItem2) ? FilterFactory.isNul("e.identificador") : FilterFactory.eq("e.identificador", selectedItem2)));
        // only the first stored calculation of the period is kept
        for (int j = 1; j < list.size(); j++)
            getImpuestosService().deleteCalculoImpuestos(((CalculoImpuestosDto)list.get(j)).getId());
        if (list.size() == 0) {
            // Switching to a period with no calculation fires the state change only when one was
            // loaded before. This disables and zeroes the declared fields.
            if (previousId > 0)
                fireStateChange("CALCULO_REALIZADO", true, false);
            this.resultScroll.setViewportView(new JPanel());
            return;
        }
        // calculoId is set before the JSON is parsed, so it points at the stored row even while
        // the employees are still being read.
        this.calculoId = ((CalculoImpuestosDto)list.get(0)).getId();
        // valores is the JSON text that calcular builds: tasa, baseDeclarada, isnPagado and an
        // empleados array.
        JSONObject object = new JSONObject(((CalculoImpuestosDto)list.get(0)).getValores());
        // Reads a map of concept key to amount. Every value must be numeric, or getBigDecimal
        // throws and the whole load fails.
        Function<JSONObject, Map> function = object1 -> {
            Map<Object, Object> map = new HashMap<>();
            for (String s : object1.keySet())
                map.put(s, object1.getBigDecimal(s));
            return map;
        };
        // Reads a map of payment date to concept amounts. The date keys must parse with
        // SimpleDateFormatGuion, the same format calcular writes them with.
        Function<JSONObject, Map> function1 = object1 -> {
            Map<Object, Object> map = new HashMap<>();
            for (String s : object1.keySet()) {
                JSONObject jsonObject5 = object1.getJSONObject(s);
                map.put(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, s), function.apply(jsonObject5));
            }
            return map;
        };
        // Pairs each rebuilt employee with the CFDI ids stored for it. The background thread below
        // later resolves these ids into DTOs.
        List<Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>>> list1 = new ArrayList<>();
        // "tasa" is required. The declared base and paid ISN are optional and default to zero.
        BigDecimal bigDecimal = object.getBigDecimal("tasa");
        BigDecimal decimal = object.optBigDecimal("baseDeclarada", NumericUtils.ZERO);
        BigDecimal decimal1 = object.optBigDecimal("isnPagado", NumericUtils.ZERO);
        JSONArray jsonArray = object.getJSONArray("empleados");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            EmpleadoImpuestoSobreNominaDto dto = new EmpleadoImpuestoSobreNominaDto(jsonObject
                    .getInt("id"), jsonObject
                    .getInt("numero"), jsonObject
                    .getString("nombre"), jsonObject
                    .getString("rfc"));
            JSONObject jsonObject1 = jsonObject.getJSONObject("percepcionesDetalle");
            JSONObject jsonObject2 = jsonObject.getJSONObject("deduccionesDetalle");
            JSONObject jsonObject3 = jsonObject.getJSONObject("percepcionesResumen");
            JSONObject jsonObject4 = jsonObject.getJSONObject("deduccionesResumen");
            JSONArray jsonArray1 = jsonObject.getJSONArray("ingresos");
            // Base and ISN are taken exactly as stored. They are not recomputed from the concept
            // maps or from the tasa.
            dto.setBase(jsonObject.getBigDecimal("base"));
            dto.setIsn(jsonObject.getBigDecimal("isn"));
            dto.setPercepcionesDetallesMap(function1.apply(jsonObject1));
            dto.setDeduccionesDetallesMap(function1.apply(jsonObject2));
            dto.setPercepcionesResumenMap(function.apply(jsonObject3));
            dto.setDeduccionesResumenMap(function.apply(jsonObject4));
            // The ingresos array holds only CFDI ids, and each element is cast to Integer. The
            // DTOs are fetched afterwards.
            list1.add(Pair.of(dto, StreamSupport.stream(Spliterators.spliteratorUnknownSize(jsonArray1.iterator(), 0), false).map(o -> (Integer)o).collect(Collectors.toList())));
        }
        // The tasa and declared fields change only after every employee has parsed, so a malformed
        // row leaves the previous values in them.
        this.tasaField.setValue(bigDecimal);
        this.baseDeclaradaField.setValue(decimal);
        this.isnPagadoField.setValue(decimal1);
        // The table is drawn from DTOs that have no CFDIs yet. Only the background thread attaches
        // them.
        showEmpleados(list1.stream().map(pair -> (EmpleadoImpuestoSobreNominaDto)pair.getLeft()).collect(Collectors.toList()));
        // The state event fires only on the change from no calculation to a calculation, so
        // reloading one period after another does not fire it again.
        if (previousId == 0 && this.calculoId > 0)
            fireStateChange("CALCULO_REALIZADO", false, true);
        // the CFDIs of each employee are loaded in the background
        Thread thread = new Thread(() -> {
            try {
                List<Integer> list2 = new ArrayList<>();
                for (Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>> pair : list1)
                    list2.addAll(pair.getRight());
                // A single query fetches the CFDIs of every employee at once, and the result is
                // indexed by id for the lookups below.
                Map<Integer, IngresoDto> map = getEmpresaService().findIngresos(Arrays.asList(new Filter[]{FilterFactory.anyEq("e.id", list2)}), null, -1, -1).stream().collect(Collectors.toMap(dto2 -> Integer.valueOf(dto2.getId()), Function.identity()));
                for (Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>> pair : list1) {
                    List<IngresoDto> list3 = new ArrayList();
                    for (Integer integer : pair.getRight())
                        list3.add(map.get(integer));
                    ((EmpleadoImpuestoSobreNominaDto)pair.getLeft()).setIngresos(list3);
                }
            } catch (Exception e) {
                // Errors are printed and nothing else happens. The employees then keep whatever
                // ingresos they held before.
                e.printStackTrace();
            }
        });
        // As a daemon thread it does not keep the application alive if the window closes while the
        // query runs.
        thread.setDaemon(true);
        thread.setName("ImpuestoSobreNomina");
        thread.start();
    }

    /**
     * Rebuilds the result table: one row per employee with concept amounts from the resumen maps,
     * base, ISN and a detail button, then a line with the employee count and the totals.
     */
    private void showEmpleados(List<EmpleadoImpuestoSobreNominaDto> empleados) {
        // Replacing the shared list here is what both exports and exportarXml later read.
        this.empleados = empleados;
        // One 60px column per percepcion and deduccion key sits between the name and the 80px Base
        // and ISN columns. For 2 percepciones and 1 deduccion the spec is
        // "[20!]5[]5[60!]5[60!]5[60!]5[80!]5[80!]".
        StringBuilder builder = new StringBuilder("[20!]5[]");
        for (int i = 0; i < this.percepcionesKeys.size() + this.deduccionesKeys.size(); i++)
            builder.append("5[60!]");
        builder.append("5[80!]5[80!]");
        JPanel panel = new JPanel(new MigLayout("insets 0", builder.toString()));
        panel.add(GuiUtils.createBoldLabel("No"), "al l");
        panel.add(GuiUtils.createBoldLabel("Empleado"), "al l");
        for (String s : this.percepcionesKeys) {
            // Percepcion headers are blue and deduccion headers are red, and each tooltip is the
            // concept's registry description.
            JLabel label = GuiUtils.createColoredBoldLabel(s, Color.blue);
            label.setToolTipText(PayrollConcepts.registry.find(s).getDescription());
            panel.add(label, "al r");
        }
        for (String s : this.deduccionesKeys) {
            JLabel label = GuiUtils.createColoredBoldLabel(s, Color.red);
            label.setToolTipText(ConceptoDeduccion.registry.find(s).getDescription());
            panel.add(label, "al r");
        }
        panel.add(GuiUtils.createBoldLabel("Base"), "al r");
        panel.add(GuiUtils.createBoldLabel("ISN"), "al r, wrap");
        // Running totals of base (decimal) and ISN (decimal1), summed over every employee shown.
        BigDecimal decimal = NumericUtils.ZERO;
        BigDecimal decimal1 = NumericUtils.ZERO;
        // Deducciones maps may be null in a fresh result, so they are replaced with empty maps
        // before containsKey is called on them.
        for (EmpleadoImpuestoSobreNominaDto dto : this.empleados) {
            if (dto.getDeduccionesDetallesMap() == null)
                dto.setDeduccionesDetallesMap(Collections.EMPTY_MAP);
            if (dto.getDeduccionesResumenMap() == null)
                dto.setDeduccionesResumenMap(Collections.EMPTY_MAP);
            decimal = NumericUtils.bgAdd(decimal, dto.getBase(), new BigDecimal[0]);
            decimal1 = NumericUtils.bgAdd(decimal1, dto.getIsn(), new BigDecimal[0]);
            panel.add(GuiUtils.createSimpleLabel(Integer.toString(dto.getNumero())), "al l");
            panel.add(GuiUtils.createSimpleLabel(dto.getNombre()), "al l");
            for (String s : this.percepcionesKeys) {
                // A key missing from the employee's map shows "-" rather than 0, so an absent
                // concept is distinct from a zero amount.
                if (dto.getPercepcionesResumenMap().containsKey(s)) {
                    panel.add(GuiUtils.createSimpleLabel(FormatUtils.MillionFormat.format(dto.getPercepcionesResumenMap().get(s))), "al r");
                    continue;
                }
                panel.add(GuiUtils.createSimpleLabel("-"), "al r");
            }
            for (String s : this.deduccionesKeys) {
                if (dto.getDeduccionesResumenMap().containsKey(s)) {
                    panel.add(GuiUtils.createSimpleLabel(FormatUtils.MillionFormat.format(dto.getDeduccionesResumenMap().get(s))), "al r");
                    continue;
                }
                panel.add(GuiUtils.createSimpleLabel("-"), "al r");
            }
            panel.add(GuiUtils.createSimpleLabel(FormatUtils.MillionFormat.format(dto.getBase())), "al r");
            panel.add(GuiUtils.createSimpleLabel(FormatUtils.MillionFormat.format(dto.getIsn())), "al r");
            // Each row's button gets the DTO of that row, and "wrap" ends the row after it.
            panel.add(GuiUtils.createButton(new DetalleEmpleadoAction(this, dto)), "wrap");
        }
        panel.add(new JSeparator(0), "span, growx, wrap");
        JTextField field = GuiUtils.createTextField();
        // The total fields use the plain MillionFormat, while each cell in the rows is a label
        // formatted with the same format.
        BigDecimalTextField field1 = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        BigDecimalTextField field2 = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        field.setText(Integer.toString(this.empleados.size()));
        // 4 is SwingConstants.RIGHT.
        field.setHorizontalAlignment(4);
        field1.setValue(decimal);
        field1.setHorizontalAlignment(4);
        field2.setValue(decimal1);
        field2.setHorizontalAlignment(4);
        panel.add(GuiUtils.createBoldLabel("Num de Empleados y Totales"), "span 2, al r");
        panel.add(GuiUtils.setReadOnly(field), "growx");
        // The count field takes the first concept column, and the skip lands the base total under
        // the Base column. With 2 percepciones and 1 deduccion the count sits in column 2, columns
        // 3 and 4 are skipped, and the base total goes to column 5.
        panel.add(GuiUtils.setReadOnly(field1), "skip " + (this.percepcionesKeys.size() + this.deduccionesKeys.size() - 1) + ", growx");
        panel.add(GuiUtils.setReadOnly(field2), "growx");
        this.resultScroll.setViewportView(panel);
    }

    /**
     * Recalculates the selected period from payroll and stores it. The stored JSON keys (tasa,
     * baseDeclarada, isnPagado, empleados and the per-employee fields) must match what loadCalculo
     * reads.
     */
    final void calcular() {
        NamedObject selectedItem = (NamedObject)this.yearCombo.getSelectedItem();
        NamedObject selectedItem1 = (NamedObject)this.periodicidadCombo.getSelectedItem();
        String selectedItem2 = (String)this.registroPatronalCombo.getSelectedItem();
        Pair<LocalDateTime, LocalDateTime> pair = CofacUtils.getDateTimePeriod(selectedItem, selectedItem1);
        // safeBg is applied to every field read in this method, so empty declared fields are
        // stored as zero.
        BigDecimal decimal = NumericUtils.safeBg((BigDecimal)this.tasaField.getValue());
        // The tasa is a percentage and must satisfy 0 < tasa <= 100. Null counts as zero and is
        // rejected.
        if (NumericUtils.lteZero(decimal) || NumericUtils.gt(decimal, NumericUtils.ONE_HUNDRED))
            throw new RuntimeException("La tasa debe ser mayor que 0% y menor o igual que 100%");
        BigDecimal decimal1 = NumericUtils.safeBg((BigDecimal)this.baseDeclaradaField.getValue());
        BigDecimal decimal2 = NumericUtils.safeBg((BigDecimal)this.isnPagadoField.getValue());
        List<EmpleadoImpuestoSobreNominaDto> list = getNominaService().calcularImpuestoSobreNomina((LocalDateTime)pair.getLeft(), (LocalDateTime)pair.getRight(), decimal, "Todos".equals(selectedItem2) ? null : selectedItem2);
        // The new result is drawn and becomes the shared employee list before it is serialized and
        // stored.
        showEmpleados(list);
        // Turns a concept-key-to-amount map into a JSON object. Every key is cast to String.
        Function<Map, JSONObject> function = map -> {
            JSONObject object = new JSONObject();
            for (Object obj : map.keySet())
                object.put((String)obj, map.get(obj));
            return object;
        };
        // Date keys are written with SimpleDateFormatGuion. loadCalculo and exportarResumenExcel
        // parse them with the same format, so changing it here breaks reading stored calculations.
        Function<Map, JSONObject> function1 = map -> {
            JSONObject object = new JSONObject();
            for (Object obj : map.keySet()) {
                Date date = (Date)obj;
                Map map1 = (Map)map.get(date);
                object.put(FormatUtils.SimpleDateFormatGuion.format(date), function.apply(map1));
            }
            return object;
        };
        // Only each CFDI's id is stored. loadCalculo and exportarResumenExcel fetch the full CFDIs
        // again from these ids.
        Function<List<IngresoDto>, JSONArray> function2 = list1 -> {
            JSONArray array2 = new JSONArray();
            for (Object obj : list1)
                array2.put(((IngresoDto)obj).getId());
            return array2;
        };
        JSONArray array = new JSONArray();
        for (EmpleadoImpuestoSobreNominaDto dto : list) {
            JSONObject object = new JSONObject();
            object.put("id", dto.getId());
            object.put("numero", dto.getNumero());
            object.put("nombre", dto.getNombre());
            object.put("rfc", dto.getRfc());
            object.put("base", dto.getBase());
            object.put("isn", dto.getIsn());
            object.put("percepcionesDetalle", function1.apply(dto.getPercepcionesDetallesMap()));
            object.put("deduccionesDetalle", function1.apply(dto.getDeduccionesDetallesMap()));
            object.put("percepcionesResumen", function.apply(dto.getPercepcionesResumenMap()));
            object.put("deduccionesResumen", function.apply(dto.getDeduccionesResumenMap()));
            object.put("ingresos", function2.apply(dto.getIngresos()));
            array.put(object);
        }
        JSONObject object = new JSONObject();
        object.put("tasa", decimal);
        object.put("baseDeclarada", decimal1);
        object.put("isnPagado", decimal2);
        object.put("empleados", array);
        // With no stored calculation a new row is saved and the state event enables the declared
        // fields. Otherwise the existing row is overwritten, together with the declared values
        // currently typed.
        if (this.calculoId == 0) {
            // The id returned by the save becomes calculoId, so a second calcular on the same
            // selection updates this row instead of inserting another one.
            this.calculoId = getImpuestosService().saveCalculoImpuestos("F", "Impuesto Sobre Nomina", selectedItem
                    .getId(), selectedItem1
                    .getName(), "Todos".equals(selectedItem2) ? null : selectedItem2, object
                    .toString());
            fireStateChange("CALCULO_REALIZADO", false, true);
        } else {
            // The update replaces the whole valores text. tasa, employees and declared values are
            // all taken from the screen at this moment.
            getImpuestosService().updateCalculoImpuestos(this.calculoId, object.toString());
        }
        JOptionPane.showMessageDialog(getParentComponent(), "El cálculo ha terminado", "Información", 1);
    }

    /**
     * Deletes the stored calculation of the current selection and clears the table.
     */
    final void eliminarCalculo() {
        if (this.calculoId == 0)
            throw new RuntimeException("[Ctrl + Clic] No existe cálculo para el periodo seleccionado");
        // Only the row whose id is calculoId is deleted. Calculations for other periods or
        // registros patronales are left alone.
        getImpuestosService().deleteCalculoImpuestos(this.calculoId);
        this.calculoId = 0;
        this.empleados = Collections.emptyList();
        // Disables and zeroes the declared fields through updateFieldsEnabled.
        fireStateChange("CALCULO_REALIZADO", true, false);
        this.resultScroll.setViewportView(new JPanel());
        JOptionPane.showMessageDialog(getParentComponent(), "El cálculo ha sido eliminado", "Información", 1);
    }

    /**
     * Rewrites only baseDeclarada and isnPagado in the stored JSON, so the employee data and tasa
     * stay as they were calculated.
     */
    final void guardarCalculo() {
        BigDecimal decimal1 = NumericUtils.safeBg((BigDecimal)this.baseDeclaradaField.getValue());
        BigDecimal decimal2 = NumericUtils.safeBg((BigDecimal)this.isnPagadoField.getValue());
        // The stored JSON is read back from the service rather than rebuilt from the screen, so
        // employee data, tasa and CFDI ids stay as they were saved.
        CalculoImpuestosDto dto = getEmpresaService().findCalculosImpuestos(FilterBuilder.byId(this.calculoId)).stream().findAny().orElse(null);
        JSONObject object = ExtraJsonParser.parse(dto.getValores());
        object.put("baseDeclarada", decimal1);
        object.put("isnPagado", decimal2);
        getImpuestosService().updateCalculoImpuestos(this.calculoId, object.toString());
        JOptionPane.showMessageDialog(getParentComponent(), "El cálculo ha sido guardado", "Información", 1);
    }

    /**
     * Exports only the period on screen and needs employees loaded. The temporary file is deleted
     * when the JVM exits.
     */
    final void exportarExcel() {
        // Refuses to export when no employees are shown, for example right after a deletion or for
        // a period with no calculation.
        if (this.empleados == null || this.empleados.size() == 0)
            throw new RuntimeException("No existe información para exportar");
        // The year combo's id is the year number itself, which goes into the sheet subheader.
        int id = ((NamedObject)this.yearCombo.getSelectedItem()).getId();
        NamedObject selectedItem = (NamedObject)this.periodicidadCombo.getSelectedItem();
        // The tasa, declared base and paid ISN come from the fields as they are now, which can
        // differ from the stored values if edited without saving.
        BigDecimal decimal1 = NumericUtils.safeBg((BigDecimal)this.tasaField.getValue());
        BigDecimal decimal2 = NumericUtils.safeBg((BigDecimal)this.baseDeclaradaField.getValue());
        BigDecimal decimal3 = NumericUtils.safeBg((BigDecimal)this.isnPagadoField.getValue());
        String selectedItem2 = (String)this.registroPatronalCombo.getSelectedItem();
        EmpresaDto dto = getGlobalService().getEmpresa(getContext().getEmpresaId());
        File file = null;
        try {
            // A fresh temporary file is used for each export, with a name that starts with "cofac"
            // and ends in ".xlsx".
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Workbook workbook = ExcelUtils.createWorkbook(file);
        // A single sheet, named after the selected period, holds the whole export.
        Sheet sheet = ExcelUtils.createSheet(workbook, selectedItem.getName());
        writeSheet(dto, id, selectedItem, decimal1, decimal2, decimal3, selectedItem2, workbook, sheet, this.empleados);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            workbook.write(stream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // A failed write is rethrown, while a failure to close the stream is ignored so it
            // does not hide the written file.
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException iOException) {}
        }
        // The finished file is handed to GuiUtils.openFile once the stream is closed.
        GuiUtils.openFile(file);
    }

    /**
     * Builds one workbook: a "Resumen" sheet with every employee across the twelve months, then
     * one sheet per month. Month names are compared with the stored periodicidad, so they must
     * match those names exactly.
     */
    final void exportarResumenExcel() {
        NamedObject selectedItem = (NamedObject)this.yearCombo.getSelectedItem();
        // The registro patronal selection applies to all twelve months. Only the year changes
        // which rows are read.
        String selectedItem2 = (String)this.registroPatronalCombo.getSelectedItem();
        EmpresaDto dto = getGlobalService().getEmpresa(getContext().getEmpresaId());
        List<NamedObject> list = new ArrayList<>();
        // Ids 0 to 11 are the keys of map1 and map3 and of the inner maps in map2. The names must
        // equal the stored periodicidad text.
        list.add(new NamedObject(0, "Enero"));
        list.add(new NamedObject(1, "Febrero"));
        list.add(new NamedObject(2, "Marzo"));
        list.add(new NamedObject(3, "Abril"));
        list.add(new NamedObject(4, "Mayo"));
        list.add(new NamedObject(5, "Junio"));
        list.add(new NamedObject(6, "Julio"));
        list.add(new NamedObject(7, "Agosto"));
        list.add(new NamedObject(8, "Septiembre"));
        list.add(new NamedObject(9, "Octubre"));
        list.add(new NamedObject(10, "Noviembre"));
        list.add(new NamedObject(11, "Diciembre"));
        // map1: month id to (employees, (tasa, base declarada, ISN pagado)). map2: employee number
        // to month id to employee. map3: month id to (base declarada, ISN pagado).
        Map<Object, Object> map1 = new HashMap<>();
        Map<Integer, Object> map2 = new HashMap<>();
        Map<Object, Object> map3 = new HashMap<>();
        for (NamedObject object : list) {
            // The same lookup as loadCalculo, repeated once per month name with the selected year
            // and registro patronal.
            List<CalculoImpuestosDto> list1 = getEmpresaService().findCalculosImpuestos(FilterFactory.toList(FilterFactory.eq("e.aplicapara", "Impuesto Sobre Nomina"), FilterFactory.eq("e.anio", Integer.valueOf(selectedItem.getId())), FilterFactory.eq("e.periodicidad", object.getName()), "Todos".equals(selectedItem2) ? FilterFactory.isNul("e.identificador") : FilterFactory.eq("e.identificador", selectedItem2)));
            // only the first stored calculation of the month is kept
            for (int j = 1; j < list1.size(); j++)
                getImpuestosService().deleteCalculoImpuestos(((CalculoImpuestosDto)list1.get(j)).getId());
            CalculoImpuestosDto dto1 = (list1.size() > 0) ? list1.get(0) : null;
            // A month without a calculation still gets zeros here and an empty sheet later, so
            // every month keeps its two columns.
            if (dto1 == null) {
                // A month with no row gets tasa 0, so its sheet header shows a 0 tasa and every
                // ISN formula in that sheet evaluates to 0.
                map1.put(Integer.valueOf(object.getId()), Pair.of(Collections.EMPTY_LIST, Triple.of(NumericUtils.ZERO, NumericUtils.ZERO, NumericUtils.ZERO)));
                map3.put(Integer.valueOf(object.getId()), Pair.of(NumericUtils.ZERO, NumericUtils.ZERO));
                continue;
            }
            // Each month's valores is parsed the same way loadCalculo parses it, key for key.
            JSONObject object1 = new JSONObject(dto1.getValores());
            Function<JSONObject, Map> function = object2 -> {
                Map<Object, Object> map = new HashMap<>();
                for (String s : object2.keySet())
                    map.put(s, object2.getBigDecimal(s));
                return map;
            };
            Function<JSONObject, Map> function1 = object2 -> {
                Map<Object, Object> map = new HashMap<>();
                for (String s : object2.keySet()) {
                    JSONObject jsonObject5 = object2.getJSONObject(s);
                    map.put(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, s), function.apply(jsonObject5));
                }
                return map;
            };
            List<Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>>> list2 = new ArrayList<>();
            BigDecimal bigDecimal = object1.getBigDecimal("tasa");
            BigDecimal decimal = object1.optBigDecimal("baseDeclarada", NumericUtils.ZERO);
            BigDecimal decimal1 = object1.optBigDecimal("isnPagado", NumericUtils.ZERO);
            JSONArray jsonArray = object1.getJSONArray("empleados");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                EmpleadoImpuestoSobreNominaDto dto2 = new EmpleadoImpuestoSobreNominaDto(jsonObject
                        .getInt("id"), jsonObject
                        .getInt("numero"), jsonObject
                        .getString("nombre"), jsonObject
                        .getString("rfc"));
                JSONObject jsonObject1 = jsonObject.getJSONObject("percepcionesDetalle");
                JSONObject jsonObject2 = jsonObject.getJSONObject("deduccionesDetalle");
                JSONObject jsonObject3 = jsonObject.getJSONObject("percepcionesResumen");
                JSONObject jsonObject4 = jsonObject.getJSONObject("deduccionesResumen");
                JSONArray jsonArray1 = jsonObject.getJSONArray("ingresos");
                dto2.setBase(jsonObject.getBigDecimal("base"));
                dto2.setIsn(jsonObject.getBigDecimal("isn"));
                dto2.setPercepcionesDetallesMap(function1.apply(jsonObject1));
                dto2.setDeduccionesDetallesMap(function1.apply(jsonObject2));
                dto2.setPercepcionesResumenMap(function.apply(jsonObject3));
                dto2.setDeduccionesResumenMap(function.apply(jsonObject4));
                list2.add(Pair.of(dto2, StreamSupport.stream(Spliterators.spliteratorUnknownSize(jsonArray1.iterator(), 0), false).map(o2 -> (Integer)o2).collect(Collectors.toList())));
            }
            // Collects every CFDI id of the month so that a single query per month resolves them
            // all.
            List<Integer> list3 = list2.stream().flatMap(pair1 -> pair1.getRight().stream()).collect(Collectors.toList());
            // Unlike loadCalculo, the CFDIs are fetched synchronously here, because the month
            // sheets list them before the file is written.
            Map<Integer, IngresoDto> map = getEmpresaService().findIngresos(Arrays.asList(new Filter[]{FilterFactory.anyEq("e.id", list3)}), null, -1, -1).stream().collect(Collectors.toMap(dto3 -> Integer.valueOf(dto3.getId()), Function.identity()));
            for (Pair<EmpleadoImpuestoSobreNominaDto, List<Integer>> pair1 : list2) {
                List<IngresoDto> list4 = new ArrayList<>();
                for (Integer integer : pair1.getRight())
                    list4.add(map.get(integer));
                ((EmpleadoImpuestoSobreNominaDto)pair1.getLeft()).setIngresos(list4);
            }
            List<EmpleadoImpuestoSobreNominaDto> list5 = (List<EmpleadoImpuestoSobreNominaDto>)list2.stream().map(pair -> (EmpleadoImpuestoSobreNominaDto)pair.getLeft()).collect(Collectors.toList());
            map1.put(Integer.valueOf(object.getId()), Pair.of(list5, Triple.of(bigDecimal, decimal, decimal1)));
            // Keyed by employee number, so if two entries in one month share a numero, the later
            // one replaces the earlier one in map2.
            for (EmpleadoImpuestoSobreNominaDto dto2 : list5) {
                if (!map2.containsKey(Integer.valueOf(dto2.getNumero())))
                    map2.put(Integer.valueOf(dto2.getNumero()), new HashMap<>());
                ((Map<Object, EmpleadoImpuestoSobreNominaDto>)map2.get(Integer.valueOf(dto2.getNumero()))).put(Integer.valueOf(object.getId()), dto2);
            }
            map3.put(Integer.valueOf(object.getId()), Pair.of(decimal, decimal1));
        }
        File file = null;
        try {
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Workbook workbook = ExcelUtils.createWorkbook(file);
        Font font = ExcelUtils.createFont(workbook, null, 10, true, false);
        Font font1 = ExcelUtils.createFont(workbook, null, 10, true, false);
        Font font2 = ExcelUtils.createFont(workbook, null, 10, true, false);
        // Blue bold font for the merged month names in row 6.
        font2.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        Font font3 = ExcelUtils.createFont(workbook, null, 10, false, false);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        CellStyle style1 = workbook.createCellStyle();
        style1.setFont(font1);
        style1.setAlignment(HorizontalAlignment.CENTER);
        CellStyle style2 = workbook.createCellStyle();
        style2.setFont(font2);
        style2.setAlignment(HorizontalAlignment.CENTER);
        CellStyle style3 = workbook.createCellStyle();
        style3.setFont(font3);
        CellStyle style4 = workbook.createCellStyle();
        style4.setFont(font3);
        // Built-in format 1 is "0" and 4 is "#,##0.00".
        style4.setDataFormat((short)1);
        CellStyle style5 = workbook.createCellStyle();
        style5.setFont(font3);
        style5.setDataFormat((short)4);
        Sheet sheet = ExcelUtils.createSheet(workbook, "Resumen");
        ExcelUtils.writeHeader(workbook, sheet, dto, "Impuesto sobre Nómina", "Resumen Mensual del " + selectedItem + ", RP " + selectedItem2);
        int i = 0;
        // Rows 6 and 7 are the two header rows below what writeHeader writes, with month names
        // above and Base/ISN below.
        Row row = ExcelUtils.createRow(sheet, 6);
        Row row1 = ExcelUtils.createRow(sheet, 7);
        ExcelUtils.setCell(row, i++, "No", style);
        ExcelUtils.setCell(row, i++, "Empleado", style);
        for (NamedObject object : list) {
            // Each month name is merged over its Base and ISN columns. Months take columns 2 to
            // 25, and the totals go in columns 26 and 27.
            sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeRef(row.getRowNum(), i, row.getRowNum(), i + 1)));
            ExcelUtils.setCell(row, i, object.getName(), style2);
            ExcelUtils.setCell(row1, i++, "Base", style1);
            ExcelUtils.setCell(row1, i++, "ISN", style1);
        }
        // "Total" is written over both total columns with no merged region, so it appears once
        // above Base and once above ISN.
        ExcelUtils.setCell(row, i, "Total", style1);
        ExcelUtils.setCell(row1, i++, "Base", style1);
        ExcelUtils.setCell(row, i, "Total", style1);
        ExcelUtils.setCell(row1, i, "ISN", style1);
        // Employee rows start at row 8, right under the two header rows.
        int k = 8;
        // Employees are matched across months by numero, not by id, and listed in ascending numero
        // order.
        List<Integer> list1 = (List<Integer>)map2.keySet().stream().sorted().collect(Collectors.toList());
        for (Integer integer : list1) {
            Map<Object, EmpleadoImpuestoSobreNominaDto> map4 = (Map)map2.get(integer);
            Row row2 = ExcelUtils.createRow(sheet, k);
            int j = 0;
            // Number and name come from whichever month entry the HashMap yields first.
            Map.Entry<Object, EmpleadoImpuestoSobreNominaDto> entry = map4.entrySet().iterator().next();
            ExcelUtils.setCell(row2, j++, ((EmpleadoImpuestoSobreNominaDto)entry.getValue()).getNumero(), style4);
            ExcelUtils.setCell(row2, j++, ((EmpleadoImpuestoSobreNominaDto)entry.getValue()).getNombre(), style3);
            BigDecimal decimal4 = NumericUtils.ZERO;
            BigDecimal decimal5 = NumericUtils.ZERO;
            // Months are walked in list order, so each employee's cells follow the same
            // Enero-to-Diciembre columns as the headers.
            for (NamedObject object : list) {
                EmpleadoImpuestoSobreNominaDto dto3 = map4.get(Integer.valueOf(object.getId()));
                if (dto3 != null) {
                    ExcelUtils.setCell(row2, j++, dto3.getBase(), style5);
                    ExcelUtils.setCell(row2, j++, dto3.getIsn(), style5);
                    decimal4 = CurrencyUtils.sum(decimal4, new BigDecimal[] { dto3.getBase() });
                    decimal5 = CurrencyUtils.sum(decimal5, new BigDecimal[] { dto3.getIsn() });
                    continue;
                }
                // A month with no entry for this employee shows zeros here, whereas writeSheet
                // leaves missing concepts blank.
                ExcelUtils.setCell(row2, j++, NumericUtils.ZERO, style5);
                ExcelUtils.setCell(row2, j++, NumericUtils.ZERO, style5);
            }
            // The employee's yearly totals are summed in Java rather than written as formulas.
            ExcelUtils.setCell(row2, j++, decimal4, style5);
            ExcelUtils.setCell(row2, j, decimal5, style5);
            k++;
        }
        // The totals row follows the last employee row. With no employees it lands on row 8.
        Row row3 = ExcelUtils.createRow(sheet, k++);
        // Starting at column 1 puts "Totales" under the name column, so the first sum lines up
        // with Enero's Base column, index 2.
        int l = 1;
        ExcelUtils.setCell(row3, l++, "Totales", style);
        // The last data row. Employees start at row 8, so with 3 employees n = 10 and each sum
        // covers rows 8 to 10. Ranges use the same indexes passed to createRow and setCell.
        int n = 7 + list1.size();
        for (int m = 0; m < list.size(); m++) {
            // With no employees the range would run from row 8 to row 7, so a literal 0 is written
            // instead.
            ExcelUtils.setFormula(row3, l, list1.isEmpty() ? "0" : String.format("sum(%s)", ExcelUtils.rangeRef(8, l, n, l)), style5);
            l++;
            ExcelUtils.setFormula(row3, l, list1.isEmpty() ? "0" : String.format("sum(%s)", ExcelUtils.rangeRef(8, l, n, l)), style5);
            l++;
        }
        // The "Declarado" row takes each month's declared base and paid ISN from map3, or zeros
        // for months with no calculation.
        Row row4 = ExcelUtils.createRow(sheet, k++);
        int i1 = 1;
        ExcelUtils.setCell(row4, i1++, "Declarado", style);
        for (NamedObject object : list) {
            Pair<BigDecimal, BigDecimal> pair = (Pair<BigDecimal, BigDecimal>)map3.get(Integer.valueOf(object.getId()));
            ExcelUtils.setCell(row4, i1++, (BigDecimal)pair.getLeft(), style5);
            ExcelUtils.setCell(row4, i1++, (BigDecimal)pair.getRight(), style5);
        }
        // One sheet per month is added after "Resumen", in month order, including empty months.
        for (NamedObject object : list) {
            Pair<List<EmpleadoImpuestoSobreNominaDto>, Triple<BigDecimal, BigDecimal, BigDecimal>> pair = (Pair<List<EmpleadoImpuestoSobreNominaDto>, Triple<BigDecimal, BigDecimal, BigDecimal>>)map1.get(Integer.valueOf(object.getId()));
            Sheet sheet1 = ExcelUtils.createSheet(workbook, object.getName());
            Triple<BigDecimal, BigDecimal, BigDecimal> triple = pair.getRight();
            // Each month sheet is written with that month's own stored tasa and declared values,
            // not the values in the fields.
            writeSheet(dto, selectedItem.getId(), object, (BigDecimal)triple.getLeft(), (BigDecimal)triple.getMiddle(), (BigDecimal)triple.getRight(), selectedItem2, workbook, sheet1, pair.getLeft());
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            workbook.write(stream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException iOException) {}
        }
        GuiUtils.openFile(file);
    }

    /**
     * Writes one period's sheet. Header rows 6 and 7 hold the concept keys and their descriptions,
     * employees start at row 8, and then come the totals, the declared values and the list of
     * CFDIs.
     */
    private void writeSheet(EmpresaDto dto, int i, NamedObject object, BigDecimal decimal1, BigDecimal decimal2, BigDecimal decimal3, String s, Workbook workbook, Sheet sheet, List<EmpleadoImpuestoSobreNominaDto> list) {
        // Fonts and styles are created anew on every call, once per sheet written.
        Font font = ExcelUtils.createFont(workbook, null, 10, true, false);
        Font font1 = ExcelUtils.createFont(workbook, null, 10, true, false);
        // Orange is used only for the employee totals of Base and ISN, through style6.
        font1.setColor(HSSFColor.HSSFColorPredefined.ORANGE.getIndex());
        Font font2 = ExcelUtils.createFont(workbook, null, 10, true, false);
        font2.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        Font font3 = ExcelUtils.createFont(workbook, null, 10, true, false);
        // Blue marks percepcion headers, and red, through font2 and style1, marks deduccion
        // headers.
        font3.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        Font font4 = ExcelUtils.createFont(workbook, null, 10, false, false);
        Font font5 = ExcelUtils.createFont(workbook, null, 10, false, false);
        font5.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        Font font6 = ExcelUtils.createFont(workbook, null, 10, false, false);
        font6.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        CellStyle style1 = workbook.createCellStyle();
        style1.setFont(font2);
        CellStyle style2 = workbook.createCellStyle();
        style2.setFont(font3);
        CellStyle style3 = workbook.createCellStyle();
        style3.setFont(font4);
        CellStyle style4 = workbook.createCellStyle();
        style4.setFont(font4);
        style4.setDataFormat((short)1);
        CellStyle style5 = workbook.createCellStyle();
        style5.setFont(font4);
        style5.setDataFormat((short)4);
        CellStyle style6 = workbook.createCellStyle();
        style6.setFont(font1);
        style6.setDataFormat((short)4);
        CellStyle style7 = workbook.createCellStyle();
        style7.setFont(font6);
        // Built-in format 10 is "0.00%" and 16 is "d-mmm".
        style7.setDataFormat((short)10);
        CellStyle style8 = workbook.createCellStyle();
        style8.setFont(font4);
        style8.setDataFormat((short)16);
        // The tasa in the subheader is formatted and followed by a literal "%", while the tasa
        // cell below holds the fraction.
        ExcelUtils.writeHeader(workbook, sheet, dto, "Impuesto sobre Nómina", String.format("Periodo %s del %s, Tasa del %s, RP %s", new Object[] { object.getName(), Integer.valueOf(i), FormatUtils.PercentNineDecimalsFormat.format(decimal1) + "%", s }));
        int i1 = 0;
        Row row = ExcelUtils.createRow(sheet, 6);
        Row row1 = ExcelUtils.createRow(sheet, 7);
        ExcelUtils.setCell(row, i1++, "No", style);
        ExcelUtils.setCell(row, i1++, "Empleado", style);
        // Row 6 holds each concept key and row 7 the matching description, in the key-list order
        // used on screen.
        for (String s2 : this.percepcionesKeys) {
            ExcelUtils.setCell(row, i1, s2, style2);
            ExcelUtils.setCell(row1, i1++, PayrollConcepts.registry.find(s2).getDescription(), style2);
        }
        for (String s2 : this.deduccionesKeys) {
            ExcelUtils.setCell(row, i1, s2, style1);
            ExcelUtils.setCell(row1, i1++, ConceptoDeduccion.registry.find(s2).getDescription(), style1);
        }
        ExcelUtils.setCell(row, i1++, "Base", style);
        ExcelUtils.setCell(row, i1++, "ISN", style);
        // "Tasa" is the header in row 6, and its value goes in the same column of row 7.
        ExcelUtils.setCell(row, i1, "Tasa", style);
        // The tasa is written once as a fraction, for example 3 becomes 0.03, and every ISN
        // formula points at this cell through s1.
        ExcelUtils.setCell(row1, i1, NumericUtils.bgDivide(decimal1, NumericUtils.ONE_HUNDRED), style7);
        // Reference to the tasa cell, placed in every employee's ISN formula.
        String s1 = ExcelUtils.cellRef(row1.getRowNum(), i1);
        int j = 8;
        // With 2 percepciones and 1 deduccion, Base is column 5 = sum(columns 2–3) − column 4, ISN
        // is column 6 = column 5 × the tasa cell in column 7. A missing concept is left blank, and
        // sum counts it as zero.
        for (EmpleadoImpuestoSobreNominaDto dto1 : list) {
            Row row2 = ExcelUtils.createRow(sheet, j);
            int k = 0;
            // k tracks the column: 0 is the number, 1 the name, then one column per concept, then
            // the Base and ISN formulas.
            ExcelUtils.setCell(row2, k++, dto1.getNumero(), style4);
            ExcelUtils.setCell(row2, k++, dto1.getNombre(), style3);
            for (String s2 : this.percepcionesKeys) {
                BigDecimal decimal = (BigDecimal)dto1.getPercepcionesResumenMap().get(s2);
                if (decimal != null)
                    ExcelUtils.setCell(row2, k, decimal, style5);
                k++;
            }
            for (String s2 : this.deduccionesKeys) {
                BigDecimal decimal = (BigDecimal)dto1.getDeduccionesResumenMap().get(s2);
                if (decimal != null)
                    ExcelUtils.setCell(row2, k, decimal, style5);
                k++;
            }
            // base = sum of percepciones minus sum of deducciones; ISN = base * tasa cell
            ExcelUtils.setFormula(row2, k++, "sum(" + ExcelUtils.rangeRef(j, 2, j, 1 + this.percepcionesKeys.size()) + ")" + (this.deduccionesKeys.isEmpty() ? "" : "-sum(" + ExcelUtils.rangeRef(j, 2 + this.percepcionesKeys.size(), j, 1 + this.percepcionesKeys.size() + this.deduccionesKeys.size()) + ")"), style5);
            ExcelUtils.setFormula(row2, k, ExcelUtils.cellRef(j, 2 + this.percepcionesKeys.size() + this.deduccionesKeys.size()) + "*" + s1, style5);
            j++;
        }
        // The totals row comes right after the last employee row, with the employee count in
        // column 2.
        Row row3 = ExcelUtils.createRow(sheet, j);
        ExcelUtils.setCell(row3, 1, "Empleados", style3);
        ExcelUtils.setCell(row3, 2, list.size(), style4);
        // Base and ISN are summed over the employee rows just written, from row j − size to row j
        // − 1.
        int n = 2 + this.percepcionesKeys.size() + this.deduccionesKeys.size();
        // With no employees the range would be inverted, so a literal 0 is written for both totals
        // instead.
        ExcelUtils.setFormula(row3, n, list.isEmpty() ? "0" : "sum(" + ExcelUtils.rangeRef(j - list.size(), n, j - 1, n) + ")", style6);
        ExcelUtils.setFormula(row3, n + 1, list.isEmpty() ? "0" : "sum(" + ExcelUtils.rangeRef(j - list.size(), n + 1, j - 1, n + 1) + ")", style6);
        // The "Declarado" label sits just left of the Base column, so the declared base and paid
        // ISN line up under Base and ISN.
        int m = 1 + this.percepcionesKeys.size() + this.deduccionesKeys.size();
        // The declared values go one row below the totals. Then two more rows leave one blank line
        // before the CFDI listing.
        j++;
        Row row4 = ExcelUtils.createRow(sheet, j);
        ExcelUtils.setCell(row4, m++, "Declarado", style3);
        ExcelUtils.setCell(row4, m++, decimal2, style5);
        ExcelUtils.setCell(row4, m++, decimal3, style5);
        j += 2;
        ExcelUtils.setCell(ExcelUtils.createRow(sheet, j), 0, "Listado de CFDI's incluidos", style);
        // CFDIs are sorted by payment date. Number and name appear only on each employee's first
        // CFDI line.
        for (int l = 0; l < list.size(); l++) {
            EmpleadoImpuestoSobreNominaDto dto1 = list.get(l);
            // Each employee's CFDIs are sorted by payment date on a copy, so the order of the
            // DTO's own list is unchanged.
            List<IngresoDto> list1 = (List<IngresoDto>)dto1.getIngresos().stream().sorted((dto3, dto4) -> dto3.getNominaFechaPago().compareTo(dto4.getNominaFechaPago())).collect(Collectors.toList());
            for (int k = 0; k < list1.size(); k++) {
                IngresoDto dto2 = list1.get(k);
                j++;
                Row row2 = ExcelUtils.createRow(sheet, j);
                if (k == 0) {
                    ExcelUtils.setCell(row2, 0, dto1.getNumero(), style4);
                    ExcelUtils.setCell(row2, 1, dto1.getNombre(), style3);
                }
                // style8 shows the payment date in the short day-month format.
                ExcelUtils.setCell(row2, 2, dto2.getNominaFechaPago(), style8);
                // trimToEmpty writes "" for a null serie, folio or UUID, so no cell is left empty
                // because of null.
                ExcelUtils.setCell(row2, 3, StringUtils.trimToEmpty(dto2.getSerie()), style3);
                ExcelUtils.setCell(row2, 4, StringUtils.trimToEmpty(dto2.getFolio()), style3);
                ExcelUtils.setCell(row2, 5, StringUtils.trimToEmpty(dto2.getUuid()), style3);
            }
        }
    }

    /**
     * Writes each CFDI as "${UUID}.xml" into the chosen folder. Cancelling the chooser returns
     * without writing anything.
     */
    final void exportarXml() {
        // Checks only that employees are shown. Their CFDIs come from getIngresos, which the
        // background load in loadCalculo or the result of calcular fills.
        if (this.empleados == null || this.empleados.size() == 0)
            throw new RuntimeException("No existe información para guardar");
        // A null result means the chooser was cancelled, and then no files are written.
        File file = FileChooserUtils.chooseDirectory(getParentComponent(), "ImpuestoSobreNominaImpuestos-Exportar");
        if (file == null)
            return;
        // The empresa is fetched once and passed with each CFDI to saveXml.
        EmpresaDto dto = getGlobalService().getEmpresa(getContext().getEmpresaId());
        for (EmpleadoImpuestoSobreNominaDto dto1 : this.empleados) {
            for (IngresoDto dto2 : dto1.getIngresos())
                CurrencyUtils.saveXml(dto, dto2, getContext(), getEmpresaService(), file, "", "${UUID}.xml", false);
        }
        JOptionPane.showMessageDialog(getParentComponent(), "Los XML's de nómina han sido guardados", "Información", 1);
    }

    /**
     * Shows one row per payment date, using the tasa currently in the field, which can differ from
     * the stored one after an edit.
     */
    private void showDetalles(EmpleadoImpuestoSobreNominaDto empleado) {
        // The same (0, 100] range check as calcular, applied to the field's current value.
        BigDecimal decimal = NumericUtils.safeBg((BigDecimal)this.tasaField.getValue());
        if (NumericUtils.lteZero(decimal) || NumericUtils.gt(decimal, NumericUtils.ONE_HUNDRED))
            throw new RuntimeException("La tasa debe ser mayor que 0% y menor o igual que 100%");
        // One detail row per payment date, built from the employee's detalle maps rather than from
        // the resumen maps shown in the main table.
        List<ImpuestoSobreNominaDetalle> list = new ArrayList<>();
        // Only dates that have percepciones become rows. Deducciones on any other date are not
        // shown.
        for (Date fecha : (Iterable<Date>)empleado.getPercepcionesDetallesMap().keySet().stream().sorted((date1, date2) -> date1.compareTo(date2)).collect(Collectors.toList())) {
            ImpuestoSobreNominaDetalle detalle = new ImpuestoSobreNominaDetalle();
            detalle.setFechaPago(fecha);
            // Fresh maps for every row, so amounts of one date never carry into another.
            detalle.setPercepciones(new HashMap<>());
            detalle.setDeducciones(new HashMap<>());
            BigDecimal decimal1 = NumericUtils.ZERO;
            Map percepcionesMap = (Map)empleado.getPercepcionesDetallesMap().get(fecha);
            for (Object key1 : percepcionesMap.keySet()) {
                // The "+" and "-" prefixes must match the keys given to the MapPojoColumns below,
                // or the amounts do not appear.
                detalle.getPercepciones().put("+" + key1, (BigDecimal)percepcionesMap.get(key1));
                decimal1 = NumericUtils.bgAdd(decimal1, (BigDecimal)percepcionesMap.get(key1), new BigDecimal[0]);
            }
            // A null deducciones map, or one with no entry for this date, simply leaves
            // deducciones out of the row.
            if (empleado.getDeduccionesDetallesMap() != null && empleado.getDeduccionesDetallesMap().containsKey(fecha)) {
                Map deduccionesMap = (Map)empleado.getDeduccionesDetallesMap().get(fecha);
                for (Object key1 : deduccionesMap.keySet()) {
                    detalle.getDeducciones().put("-" + key1, (BigDecimal)deduccionesMap.get(key1));
                    // Each deducción on the same date is subtracted from the running base.
                    decimal1 = NumericUtils.bgDel(decimal1, (BigDecimal)deduccionesMap.get(key1), new BigDecimal[0]);
                }
            }
            // Base for the date is percepciones minus deducciones. With 10,000 paid and 1,000
            // deducted it is 9,000.
            detalle.setBase(decimal1);
            detalle.setIsn(CurrencyUtils.round(NumericUtils.bgAmountOfPercent(decimal1, decimal)));
            list.add(detalle);
        }
        List<PojoColumn> list1 = new ArrayList<>();
        // The first column shows the payment date. Then come one column per concept key, in the
        // same order as the main table, then base and ISN.
        list1.add(new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", FormatUtils.SimpleDateFormat));
        for (String s : this.percepcionesKeys)
            list1.add(new MapValueColumn("percepciones", BigDecimal.class, "+" + s, PayrollConcepts.registry.find(s).getDescription(), FormatUtils.MillionFormat, "+" + s));
        for (String s : this.deduccionesKeys)
            list1.add(new MapValueColumn("deducciones", BigDecimal.class, "-" + s, ConceptoDeduccion.registry.find(s).getDescription(), FormatUtils.MillionFormat, "-" + s));
        // Base and ISN are shown with six decimals, unlike the two-decimal concept amounts.
        list1.add(new DefaultPojoColumn("base", "Base", "Base del impuesto", FormatUtils.MillionFormatSixDigits));
        list1.add(new DefaultPojoColumn("isn", "ISN", "Impuesto sobre nómina", FormatUtils.MillionFormatSixDigits));
        PojoTable table = new PojoTable(ImpuestoSobreNominaDetalle.class, list1.<PojoColumn>toArray(new PojoColumn[list1.size()]), false, true);
        table.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // The dialog is titled, sized to 800 by 400 and given content before the rows are set.
        EmpresaTableDialog n = new EmpresaTableDialog(getParentComponent(), table);
        n.setTitle("Detalles del Cálculo");
        n.setHeader("Detalles del Cálculo");
        n.setSubheader("Montos pagados por concepto");
        n.buildContent();
        n.setSize(800, 400);
        n.setRows(list);
    }

}
