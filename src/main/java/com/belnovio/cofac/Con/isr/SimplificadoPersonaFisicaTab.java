/*
 * Swing tab that works out, stores and exports the month-by-month income tax figures for one
 * selected year under the "Simplificado de Confianza" regime for a natural person. Choosing a
 * year, or reloading, rebuilds a grid of twelve IsrMonthAction2 rows seeded from the records saved
 * for that year. The rows are kept in monthRows, which every later method reads. Calculating a
 * month fetches its amounts from the catalog DAO, fills the row, adds the previous row's running
 * totals, works out the tax and saves the row as JSON. Months must be calculated in calendar
 * order, and export, report and effective-paid saving all need rows that were built or calculated
 * first.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoSimplificadoDeConfianzaDirectoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

/**
 * Overrides the panel hooks getTitle, getDescription, createFormContent and reloadData. The DAO,
 * service, session, license, bean and window getters called here are inherited. exportExcel,
 * calculateMonth, showReport and saveEffectivePaid are package-private, so action classes in this
 * package that are handed this tab can call them.
 */
public class SimplificadoPersonaFisicaTab extends AbstractFormPanel {
    /**
     * createIsrGrid, exportExcel, calculateMonth and showReport each read its selected item as a
     * Number at the moment they run, so every calculation, export and report uses whichever year
     * is showing then.
     */
    JComboBox yearCombo;
    /**
     * Holds a single CENTER child, which is swapped out each time the year changes or the data
     * reloads.
     */
    JPanel contentPanel;
    /**
     * Shows the month buttons and status labels. It has no scrollbars of its own and moves only
     * through syncHorizontalScroll.
     */
    JScrollPane headerScroll;
    /**
     * Shows the row labels and operator signs. It has no scrollbars of its own and moves only
     * through syncVerticalScroll.
     */
    JScrollPane labelsScroll;
    JScrollPane valuesScroll;
    /**
     * Holds one IsrMonthAction2 per Month once the grid is built, and it is cleared before every
     * rebuild. calculateMonth and saveEffectivePaid find the previous month here through
     * Month.minus(1), and exportExcel treats an empty map as having no data.
     */
    Map<Month, IsrMonthAction2> monthRows = new HashMap<>();

    /**
     * calculateMonth compares this against the accumulated total income. Once the accumulated
     * total reaches it, tax is worked out even for a row whose locked flag is set.
     */
    BigDecimal incomeLimit = NumericUtils.newBg(900000);

    @Override
    public String getTitle() {
        return "Impuestos » Simplificado de Confianza Persona Física";
    }

    @Override
    public String getDescription() {
        return "Cálculo directo de los CFDI's para simplificado de confianza persona física";
    }

    @Override
    protected JComponent createFormContent() {

        // Year selector
        yearCombo = GuiUtils.createAutocompletionComboBox();
        YearMonth ym = YearMonth.now();
        // Lists the years from 2022 up to the current year, newest first. The +1 is needed because
        // IntStream.range leaves out its upper bound.
        IntStream.range(2022, ym.getYear() + 1).boxed().sorted(Comparator.reverseOrder()).forEach(integer -> yearCombo.addItem(integer));
        // In January of any year N after 2022, the list starts N, N-1, so index 1 preselects the
        // previous year; in other months index 0 picks the current year. The listener is added
        // only further down, so this preselection does not build a grid by itself.
        yearCombo.setSelectedIndex(ym.getYear() > 2022 && ym.getMonth() == Month.JANUARY ? 1 : 0);

        // Three columns: the combo, the export button, and a growing column for the note. The
        // second row grows so contentPanel gets the remaining height.
        JPanel grid = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]", "[]10[fill,grow]"));
        grid.add(yearCombo);
        // ExportCalcSheetAction is handed this tab, and exportExcel is package-private so such an
        // action can reach it.
        grid.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportCalcSheetAction(this))));
        grid.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"), "wrap");

        contentPanel = new JPanel(new BorderLayout());
        grid.add(contentPanel, "span, grow");

        // Only SELECTED events are handled, because a JComboBox change also fires DESELECTED for
        // the old item and would otherwise rebuild the grid twice.
        yearCombo.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                try {
                    // Clearing monthRows first means that, if the feature check fails and only a
                    // message is built, no rows from the previously shown year remain for export
                    // or calculation.
                    monthRows.clear();
                    contentPanel.removeAll();
                    contentPanel.setLayout(new BorderLayout());
                    contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
                    contentPanel.updateUI();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        return grid;
    }

    @Override
    protected void reloadData() {
        yearCombo.setEnabled(getSession().hasCompanySelected());
        // With no company, monthRows stays empty after this, so exportExcel reports that there is
        // no information.
        monthRows.clear();

        // Property support
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        if (getSession().hasCompanySelected()) {
            contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
        }
        contentPanel.updateUI();
    }

    /**
     * Shows the ISR grid only when the catalog has an entry under key "__336__" and the name
     * stored under "__004__" passes RfcValidator.isValid. Otherwise it returns a panel saying the
     * calculation is not enabled, and monthRows stays empty.
     */
    private JPanel buildContentOrMessage() {
        boolean feactureOn = getCatalogoDao().existePorClave("__336__");
        String personaFisica = getCatalogoDao().nombrePorClave("__004__");
        if (feactureOn && RfcValidator.isValid(personaFisica)) {
            return createIsrGrid();
        } else {
            JPanel statusPane = new JPanel(new MigLayout());
            statusPane.add(GuiUtils.createBoldSizedLabel("El cálculo provisional para RESICO Persona Física no está habilitado", 20), "gapleft 50, gaptop 50");
            return statusPane;
        }
    }

    /**
     * Builds three panels: isrGrid with two buttons and two status labels per month, fixedLabels
     * with one label and one operator sign per row, and valuesGrid with the amounts. Each row is
     * added to fixedLabels and valuesGrid at the same point in sequence. A row added, removed or
     * reordered in one panel must be mirrored in the other, or the labels stop lining up with
     * their values.
     */
    private JPanel createIsrGrid() {
        int year = ((Number) yearCombo.getSelectedItem()).intValue();
        // Takes the first year-status entry returned for the selected year and maps it by month
        // with the "Cerrado" marker. Every month row receives the same map.
        Map statusEjercicio = CfdiReportUtils.monthStatusByMonth(getRecordService().listStatusEjercicio(year, 1).get(0), "Cerrado");

        // Every month row receives, as advancePayments, whether the catalog has an entry under key
        // "__340__".
        boolean advancePayments = getCatalogoDao().existePorClave("__340__");

        // License passed to the calculate actions
        LicenciaDto licenciaDto = getLicenseManager().getLicense();

        // Saved calculations for the selected year
        Map<String, CalculoImpuestosDto> calculoImpuestosDtoMap = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(
                FilterFactory.eq("e.tipo", "P"),
                FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                FilterFactory.eq("e.anio", year)))
                .stream()
                .collect(Collectors.toMap(CalculoImpuestosDto::getPeriodicidad, Function.identity()));

        // Twelve pairs of fixed 85-pixel columns, one pair per month for its monthly and
        // accumulated values. Columns are 2 pixels apart within a month and 15 pixels apart
        // between months. The header has one extra 30-pixel column that valuesGrid lacks.
        JPanel isrGrid = new JPanel(new MigLayout("insets 0 5 0 0",
                "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!][30!]"));

        // Each row is a 140-pixel label and a 20-pixel sign. wrap 2 starts a new row after every
        // pair, so each row must add exactly two components.
        JPanel fixedLabels = new JPanel(new MigLayout("insets 5, wrap 2", "[140!]0[20!]"));
        // Uses the same 24 columns as isrGrid, so each month's pair of values sits under that
        // month's two buttons.
        JPanel valuesGrid = new JPanel(new MigLayout("insets 5", "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!]"));

        // First row with action buttons
        for (Month mon : Month.values()) {
            // Month names from CatalogConstants.monthNameByMonth are also the key calculateMonth
            // saves under, which is how a month finds its own saved record again.
            CalculoImpuestosDto calcuDto = calculoImpuestosDtoMap.get(CatalogConstants.monthNameByMonth(mon));
            // The saved record id becomes the row's calculation state. 0 means no record, which
            // calculateMonth, showReport, saveEffectivePaid and the export header all treat as not
            // calculated.
            final int calcStateId = (calcuDto != null) ? calcuDto.getId() : 0;
            // When there is no record, null is passed and parsed into an empty JSON object, so a
            // new row starts without stored values.
            final JSONObject valuesJson = VentaJsonUtils.parseJsonOrEmpty((calcuDto != null) ? calcuDto.getValores() : null);

            IsrMonthAction2 monthRow = new IsrMonthAction2(this, mon, statusEjercicio, calcStateId, valuesJson, advancePayments);
            // The calculate button goes in the month's first column and the print button in its
            // second. December's print button ends the header row.
            isrGrid.add(GuiUtils.createButton(new CalculateDetailAction(this, monthRow, licenciaDto)), "al c");
            isrGrid.add(GuiUtils.createButton(new PrintCalcAction(this, monthRow)), "al c" + ((mon == Month.DECEMBER) ? ", wrap" : ""));

            // Rows are stored here before the later loops read them back by month, so this loop
            // must stay first.
            monthRows.put(mon, monthRow);
        }

        // Second row with status labels
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // The second header row puts each month's two status labels under its two buttons.
            isrGrid.add(monthRow.monthStatusLabel, "align c");
            isrGrid.add(monthRow.totalStatusLabel, "align c"  + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }

        // ACTIVIDAD EMPRESARIAL
        fixedLabels.add(GuiUtils.createSimpleLabel("Act. Empresarial"));
        // Each label row carries an operator sign that shows how its amount combines toward the
        // bold total rows.
        fixedLabels.add(createOperatorField("+"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // Each income row adds, for every month, the monthly field and then its accumulated
            // field into the month's two columns. December's accumulated field ends the line.
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrEmprActIncome), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrEmprActIncomeCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // ACTIVIDAD PROFESIONAL
        fixedLabels.add(GuiUtils.createSimpleLabel("Serv. Profesionales"));
        fixedLabels.add(createOperatorField("+"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrServProfIncome), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrServProfIncomeCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // AGAPES
        fixedLabels.add(GuiUtils.createSimpleLabel("Actividades AGAPES"));
        fixedLabels.add(createOperatorField("+"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrAgapesIncome), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrAgapesIncomeCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // ENAJENACION
        fixedLabels.add(GuiUtils.createSimpleLabel("Enajenación de AF's"));
        fixedLabels.add(createOperatorField("+"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrFixedAssetIncome), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrFixedAssetIncomeCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // GOCE TEMPORAL
        fixedLabels.add(GuiUtils.createSimpleLabel("Uso Goce Temp. Bienes"));
        fixedLabels.add(createOperatorField("+"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrTempUseIncome), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrTempUseIncomeCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // OTROS INGRESOS
        fixedLabels.add(GuiUtils.createSimpleLabel("Ingresos Adicionales"));
        fixedLabels.add(createOperatorField("+"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // This field is not passed through setReadOnly, and neither are isrOtherCredits and
            // taxPaid. calculateMonth uses the typed amount as it stands, after turning an empty
            // value into zero.
            valuesGrid.add(monthRow.isrAdditionalIncome, "growx"); // editable by user
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrAdditionalIncomeCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // TOTAL INGRESOS
        fixedLabels.add(GuiUtils.createBoldLabel("Total Ingresos"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // calculateMonth fills this field as the sum of the five fetched income rows plus
            // Ingresos Adicionales.
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrTotalIncome), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrTotalIncomeCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // BASE GRAVABLE
        fixedLabels.add(GuiUtils.createSimpleLabel("Base Gravable"));
        fixedLabels.add(createOperatorField("+"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // Rows with only a monthly value place January in column 0. Each later month uses skip
            // 1 to pass over the previous month's unused accumulated column, so February lands in
            // column 2, March in 4 and December in 22, each under its month's first button.
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrTaxableBase), (mon == Month.JANUARY) ? "growx" : (mon != Month.DECEMBER) ? "skip 1, growx" : "skip 1, growx, wrap");
        }
        // TASA APLICABLE
        fixedLabels.add(GuiUtils.createSimpleLabel("Tasa Aplicable"));
        fixedLabels.add(createOperatorField("+"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // Shows the rate in percentage points, as returned by TaxUtils.getIncorporationFactor
            // in calculateMonth.
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrApplicableRate), (mon == Month.JANUARY) ? "growx" : (mon != Month.DECEMBER) ? "skip 1, growx" : "skip 1, growx, wrap");
        }
        // IMPUESTO MENSUAL
        fixedLabels.add(GuiUtils.createBoldLabel("Impuesto Mensual"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrDetermined), (mon == Month.JANUARY) ? "growx" : (mon != Month.DECEMBER) ? "skip 1, growx" : "skip 1, growx, wrap");
        }
        // ISR RETENIDO
        fixedLabels.add(GuiUtils.createSimpleLabel("ISR Retenido"));
        fixedLabels.add(createOperatorField("-"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // These amounts, the employment subsidy and the other credits are what calculateMonth
            // applies against a positive monthly tax.
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrWithheld), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrWithheldCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // SUBSIDIO EMPLEO
        fixedLabels.add(GuiUtils.createSimpleLabel("Sub. al Empleo"));
        fixedLabels.add(createOperatorField("-"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrEmploymentSubsidy), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrEmploymentSubsidyCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // OTROS ACREDITAMIENTOS
        fixedLabels.add(GuiUtils.createSimpleLabel("Otros Acreditamientos"));
        fixedLabels.add(createOperatorField("-"), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // calculateMonth reads the typed amount when working out the payable tax, and
            // accumulateMonth adds it into isrOtherCreditsCum.
            valuesGrid.add(monthRow.isrOtherCredits, "growx"); // editable by user
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrOtherCreditsCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // IMPUESTO A CARGO
        fixedLabels.add(GuiUtils.createBoldLabel("Impuesto a Cargo"));
        // wrap 15 here matches the wrap 15 after December's Impuesto a Cargo in valuesGrid, so
        // both panels leave the same gap before the salary rows.
        fixedLabels.add(createOperatorField("-"), "w 15!, wrap 15");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrPayable), (mon == Month.JANUARY) ? "growx" : (mon != Month.DECEMBER) ? "skip 1, growx" : "skip 1, growx, wrap 15");
        }
        // ISR RETENIDOR POR SUELDOS
        fixedLabels.add(GuiUtils.createSimpleLabel("Ret de ISR por Sueldos"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // The salary rows come straight from the fetched calculation and are not rounded,
            // unlike the income rows.
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrSalaries), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrSalariesCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // REINTEGRO
        fixedLabels.add(GuiUtils.createSimpleLabel("Reintegro de ISR"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrReinstated), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrReinstatedCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // COMPENSADO
        fixedLabels.add(GuiUtils.createSimpleLabel("Compensación de ISR"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrCompensated), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrCompensatedCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // ISR TOTAL
        fixedLabels.add(GuiUtils.createBoldLabel("ISR por Sueldos Neto"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // calculateMonth fills this with the salary withholding minus the reinstated and
            // compensated amounts.
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrNetSalaries), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.isrNetSalariesCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // IMSS
        fixedLabels.add(GuiUtils.createSimpleLabel("Retención de IMSS"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.imssField), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.imssCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // INFONAVIT
        fixedLabels.add(GuiUtils.createSimpleLabel("Retención de Infonavit"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.infonavitField), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.infonavitCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // FONACOT
        fixedLabels.add(GuiUtils.createSimpleLabel("Retención de Fonacot"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.fonacotField), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.fonacotCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // EXENTAS (PERCEPCIONES)
        fixedLabels.add(GuiUtils.createSimpleLabel("Per. Exentas"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.exemptWorkerPer), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.exemptWorkerPerCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // EXENTAS AL 47 (PERCEPCIONES)
        fixedLabels.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 47%"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.exemptWorkerPerDedArt47), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.exemptWorkerPerDedArt47Cum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // EXENTAS AL 53 (PERCEPCIONES)
        fixedLabels.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 53%"));
        fixedLabels.add(createOperatorField("="), "w 15!");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.exemptWorkerPerDedArt53), "growx");
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.exemptWorkerPerDedArt53Cum), "growx" + ((mon == Month.DECEMBER) ? ", wrap" : ""));
        }
        // EFECTIVAMENTE PAGADO
        fixedLabels.add(GuiUtils.createSimpleLabel("ISR Efectivamente Pagado"));
        fixedLabels.add(createOperatorField("="), "w 15!, wrap 47");
        for (Month mon : Month.values()) {
            IsrMonthAction2 monthRow = monthRows.get(mon);
            // The note above the grid asks the user to type this amount and press ENTER.
            // saveEffectivePaid accumulates it and stores the row.
            valuesGrid.add(monthRow.taxPaid, "growx");
            // The final wrap 10 leaves a gap below the last value row.
            valuesGrid.add(GuiUtils.setReadOnly(monthRow.taxPaidCum), "growx" + ((mon == Month.DECEMBER) ? ", wrap 10" : ""));
        }

        isrGrid.setBorder(BorderFactory.createEmptyBorder());
        valuesGrid.setBorder(BorderFactory.createEmptyBorder());

        // Scrolls
        this.headerScroll = GuiUtils.createNoBorderScroll(isrGrid);
        this.headerScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.headerScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // Fixed labels for 'values' rows
        this.labelsScroll = GuiUtils.createNoBorderScroll(fixedLabels);
        this.labelsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.labelsScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        this.valuesScroll = GuiUtils.createNoBorderScroll(valuesGrid);
        // One wheel notch or arrow click moves 16 pixels instead of the default step.
        this.valuesScroll.getVerticalScrollBar().setUnitIncrement(16);

        // Top row: the ISR title in the 160-pixel column, with the header next to it. Second row:
        // the labels at that width, with the values growing to fill the rest.
        JPanel sPanel = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]"));
        sPanel.add(GuiUtils.createBoldSizedLabel("ISR", 24));
        // The header is fixed at 45 pixels high so it never takes height from the values.
        sPanel.add(this.headerScroll, "h 45!, wrap");
        sPanel.add(this.labelsScroll, "top");
        sPanel.add(this.valuesScroll, "top, grow");

        // EVENTS
        this.valuesScroll.getHorizontalScrollBar().addAdjustmentListener(new RowScrollListener(this));
        this.valuesScroll.getVerticalScrollBar().addAdjustmentListener(new ResumenScrollListener(this));

        return sPanel;
    }

    /**
     * Builds a one-column, read-only, non-focusable text field showing the operator sign, so
     * keyboard focus passes over it.
     */
    private JComponent createOperatorField(String operator) {
        JTextField field = GuiUtils.createTextField();
        field.setText(operator);
        field.setColumns(1);
        GuiUtils.setNotFocusable(field);
        return GuiUtils.setReadOnly(field);
    }

    /**
     * Copies only the x offset of the values viewport to the header viewport and pins y at 0, so
     * the month buttons stay above their columns when the user scrolls sideways.
     */
    final void syncHorizontalScroll() {
        Point location = valuesScroll.getViewport().getViewPosition();
        Point locationX = new Point(location.x, 0);
        this.headerScroll.getViewport().setViewPosition(locationX);
    }

    /**
     * Copies only the y offset to the labels viewport and pins x at 0, so each label stays beside
     * its row when the user scrolls up or down.
     */
    final void syncVerticalScroll() {
        Point location = valuesScroll.getViewport().getViewPosition();
        Point locationY = new Point(0, location.y);
        this.labelsScroll.getViewport().setViewPosition(locationY);
    }

    /**
     * Writes the values currently shown in the grid, not the saved JSON, into a new .xlsx temp
     * file and then opens it. Months never calculated are written with whatever their fields hold,
     * read through NumericUtils.safeBg. Any failure is rethrown as a RuntimeException.
     */
    void exportExcel(ActionEvent e) {
        // An empty map means no company is selected or the feature check failed, so there is
        // nothing to export.
        if (monthRows.size() == 0) {
            throw new RuntimeException("No hay información");
        }

        File xlsx;
        try {
            // The file is marked deleteOnExit, so it is removed when the JVM ends. A copy must be
            // saved elsewhere to keep it.
            xlsx = File.createTempFile("cofac_actemp", ".xlsx");
            xlsx.deleteOnExit();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        // The selected year appears only in the sheet's subtitle.
        int year = ((Number) yearCombo.getSelectedItem()).intValue();

        // Company data
        EmpresaDto empresaDto = getCompanyService().findEmpresa(getSession().getEmpresaId());

        try {
            Workbook workbook = ExcelHelper.createWorkbookForFile(xlsx);

            // Fonts
            Font textPlain = ExcelHelper.createFont(workbook, "Arial", 10, true, false);

            Font numberBold = ExcelHelper.createFont(workbook, "Arial", 10, false, false);

            Font numberWarn = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            numberWarn.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());

            Font numberLogic = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
            numberLogic.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());

            Font amountBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            amountBold.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());

            Font amountOk = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            amountOk.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());

            Font warnIfZero = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            warnIfZero.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());

            // Styles
            CellStyle styleLabelBigFont = workbook.createCellStyle();
            styleLabelBigFont.setFont(textPlain);
            styleLabelBigFont.setAlignment(HorizontalAlignment.CENTER);

            CellStyle styleLabelIfRed = workbook.createCellStyle();
            styleLabelIfRed.setFont(amountBold);
            styleLabelIfRed.setAlignment(HorizontalAlignment.CENTER);

            CellStyle styleLabelIfGreen = workbook.createCellStyle();
            styleLabelIfGreen.setFont(amountOk);
            styleLabelIfGreen.setAlignment(HorizontalAlignment.CENTER);

            CellStyle styleLabelIfZero = workbook.createCellStyle();
            styleLabelIfZero.setFont(warnIfZero);
            styleLabelIfZero.setAlignment(HorizontalAlignment.CENTER);

            CellStyle styleText = workbook.createCellStyle();
            styleText.setFont(numberBold);

            CellStyle styleTextIfZero = workbook.createCellStyle();
            styleTextIfZero.setFont(numberBold);
            styleTextIfZero.setAlignment(HorizontalAlignment.CENTER);

            CellStyle styleValueIfZero = workbook.createCellStyle();
            styleValueIfZero.setDataFormat((short) 7);
            styleValueIfZero.setFont(numberBold);

            // styleValue is used for the income, base, tax and withheld rows, styleValueLogic
            // (blue font) for Total Ingresos, Impuesto a Cargo and the net salary row, and
            // styleValueIfZero for the other salary-related rows.
            CellStyle styleValue = workbook.createCellStyle();
            styleValue.setDataFormat((short) 6);
            styleValue.setFont(numberBold);

            CellStyle styleValueLogic = workbook.createCellStyle();
            styleValueLogic.setDataFormat((short) 6);
            styleValueLogic.setFont(numberLogic);

            CellStyle styleValuePrct = workbook.createCellStyle();
            styleValuePrct.setDataFormat((short) 9);
            styleValuePrct.setFont(numberBold);

            // Sheet
            Sheet ws = ExcelHelper.createSheet(workbook, "ISR");

            // writeReportHeader writes the company and titles above the data. The month header row
            // starts at row index 6, so rows 0 to 5 are left to it.
            ExcelHelper.writeReportHeader(workbook, ws, empresaDto,
                    "Simplificado de Confianza Persona Física",
                    "Cálculo de Impuestos para el año " + year
            );

            // Months header
            int rIdx = 6, cIdx = 2;
            Row row = ExcelHelper.getOrCreateRow(ws, rIdx++);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                // Header color per month: red when calcState is 0, green when calculated and
                // lockByMonth marks the month true, and dark yellow when calculated but not
                // marked.
                CellStyle monthStyle = monthRow.calcState > 0 ? (monthRow.lockByMonth.get(mon) ? styleLabelIfGreen : styleLabelIfZero) : styleLabelIfRed;
                ExcelHelper.setCellStringStyled(row, cIdx++, CatalogConstants.monthNameByMonth(mon), monthStyle);
                ExcelHelper.setCellStringStyled(row, cIdx++, "Acumulado", monthStyle);
            }
            // Act. Empresarial
            int cIdx1 = 0;
            Row rowEmpAct = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowEmpAct, cIdx1++, "Actividad Empresarial", styleText);
            ExcelHelper.setCellStringStyled(rowEmpAct, cIdx1++, "+", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowEmpAct, cIdx1++, NumericUtils.safeBg(monthRow.isrEmprActIncome.getValue()), styleValue);
                ExcelHelper.setCellDecimalStyled(rowEmpAct, cIdx1++, NumericUtils.safeBg(monthRow.isrEmprActIncomeCum.getValue()), styleValue);
            }
            // Serv. Prof
            int cIdx2 = 0;
            Row rowServProf = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowServProf, cIdx2++, "Servicios Profesionales", styleText);
            ExcelHelper.setCellStringStyled(rowServProf, cIdx2++, "+", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowServProf, cIdx2++, NumericUtils.safeBg(monthRow.isrServProfIncome.getValue()), styleValue);
                ExcelHelper.setCellDecimalStyled(rowServProf, cIdx2++, NumericUtils.safeBg(monthRow.isrServProfIncomeCum.getValue()), styleValue);
            }
            // Agapes
            int cIdx3 = 0;
            Row rowAgapes = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowAgapes, cIdx3++, "Actividades AGAPES", styleText);
            ExcelHelper.setCellStringStyled(rowAgapes, cIdx3++, "+", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowAgapes, cIdx3++, NumericUtils.safeBg(monthRow.isrAgapesIncome.getValue()), styleValue);
                ExcelHelper.setCellDecimalStyled(rowAgapes, cIdx3++, NumericUtils.safeBg(monthRow.isrAgapesIncomeCum.getValue()), styleValue);
            }
            // Enajenacion
            int cIdx4 = 0;
            Row rowEnaj = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowEnaj, cIdx4++, "Enajenación de Activos Fijos y Terrenos de su Propiedad Afectos a la Actividad", styleText);
            ExcelHelper.setCellStringStyled(rowEnaj, cIdx4++, "+", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowEnaj, cIdx4++, NumericUtils.safeBg(monthRow.isrFixedAssetIncome.getValue()), styleValue);
                ExcelHelper.setCellDecimalStyled(rowEnaj, cIdx4++, NumericUtils.safeBg(monthRow.isrFixedAssetIncomeCum.getValue()), styleValue);
            }
            // Goce
            int cIdx5 = 0;
            Row rowGoce = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowGoce, cIdx5++, "Uso o Goce Temporal de Bienes", styleText);
            ExcelHelper.setCellStringStyled(rowGoce, cIdx5++, "+", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowGoce, cIdx5++, NumericUtils.safeBg(monthRow.isrTempUseIncome.getValue()), styleValue);
                ExcelHelper.setCellDecimalStyled(rowGoce, cIdx5++, NumericUtils.safeBg(monthRow.isrTempUseIncomeCum.getValue()), styleValue);
            }
            // Adicional
            int cIdx6 = 0;
            Row rowAdic = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowAdic, cIdx6++, "Ingresos Adicionales", styleText);
            ExcelHelper.setCellStringStyled(rowAdic, cIdx6++, "+", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowAdic, cIdx6++, NumericUtils.safeBg(monthRow.isrAdditionalIncome.getValue()), styleValue);
                ExcelHelper.setCellDecimalStyled(rowAdic, cIdx6++, NumericUtils.safeBg(monthRow.isrAdditionalIncomeCum.getValue()), styleValue);
            }
            // Totales
            int cIdx7 = 0;
            Row rowTotal = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowTotal, cIdx7++, "Total Ingresos", styleText);
            ExcelHelper.setCellStringStyled(rowTotal, cIdx7++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowTotal, cIdx7++, NumericUtils.safeBg(monthRow.isrTotalIncome.getValue()), styleValueLogic);
                ExcelHelper.setCellDecimalStyled(rowTotal, cIdx7++, NumericUtils.safeBg(monthRow.isrTotalIncomeCum.getValue()), styleValueLogic);
            }
            // Base Gravable
            int cIdx8 = 0;
            Row rowBase = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowBase, cIdx8++, "Base Gravable", styleText);
            ExcelHelper.setCellStringStyled(rowBase, cIdx8++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowBase, cIdx8++, NumericUtils.safeBg(monthRow.isrTaxableBase.getValue()), styleValue);
                // Rows that have only a monthly amount advance the column a second time, leaving
                // the accumulated column blank so later months stay under their headers.
                cIdx8++;
            }
            // Tasa Aplicable
            int cIdx9 = 0;
            Row rowTasa = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowTasa, cIdx9++, "Tasa Aplicable", styleText);
            ExcelHelper.setCellStringStyled(rowTasa, cIdx9++, "x", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                // The field holds percentage points, so dividing by 100 stores a fraction. For
                // example, a rate of 1.5 is written as 0.015 for the percentage style.
                BigDecimal tasa = NumericUtils.safeBg(monthRow.isrApplicableRate.getValue());
                ExcelHelper.setCellDecimalStyled(rowTasa, cIdx9++, NumericUtils.bgDivide(tasa, NumericUtils.ONE_HUNDRED), styleValuePrct);
                cIdx9++;
            }
            // Impuesto
            int cIdx10 = 0;
            Row rowImpuesto = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowImpuesto, cIdx10++, "Impuesto Mensual", styleText);
            ExcelHelper.setCellStringStyled(rowImpuesto, cIdx10++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowImpuesto, cIdx10++, NumericUtils.safeBg(monthRow.isrDetermined.getValue()), styleValue);
                cIdx10++;
            }
            // ISR Retenido
            int cIdx11 = 0;
            Row rowRetenido = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowRetenido, cIdx11++, "ISR Retenido", styleText);
            ExcelHelper.setCellStringStyled(rowRetenido, cIdx11++, "-", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowRetenido, cIdx11++, NumericUtils.safeBg(monthRow.isrWithheld.getValue()), styleValue);
                ExcelHelper.setCellDecimalStyled(rowRetenido, cIdx11++, NumericUtils.safeBg(monthRow.isrWithheldCum.getValue()), styleValue);
            }
            // ISR Cargo
            int cIdx11_1 = 0;
            Row rowRetenido11_1 = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowRetenido11_1, cIdx11_1++, "Impuesto a Cargo", styleText);
            ExcelHelper.setCellStringStyled(rowRetenido11_1, cIdx11_1++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowRetenido11_1, cIdx11_1++, NumericUtils.safeBg(monthRow.isrPayable.getValue()), styleValueLogic);
                cIdx11_1++;
            }

            // Skips three row indices, leaving blank rows between the tax block and the salary
            // withholding block.
            rIdx += 3;
            // ISR Retenidor x Sueldos
            int cIdx12 = 0;
            Row rowSueldos = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowSueldos, cIdx12++, "Ret de ISR por Sueldos", styleText);
            ExcelHelper.setCellStringStyled(rowSueldos, cIdx12++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowSueldos, cIdx12++, NumericUtils.safeBg(monthRow.isrSalaries.getValue()), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowSueldos, cIdx12++, NumericUtils.safeBg(monthRow.isrSalariesCum.getValue()), styleValueIfZero);
            }
            // Reintegro
            int cIdx13 = 0;
            Row rowReintegro = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowReintegro, cIdx13++, "Reintegro de ISR", styleText);
            ExcelHelper.setCellStringStyled(rowReintegro, cIdx13++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                // Reinstated and compensated amounts are read through
                // CfdiReportUtils.readFieldAmount, not through safeBg on getValue.
                ExcelHelper.setCellDecimalStyled(rowReintegro, cIdx13++, CfdiReportUtils.readFieldAmount(monthRow.isrReinstated), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowReintegro, cIdx13++, CfdiReportUtils.readFieldAmount(monthRow.isrReinstatedCum), styleValueIfZero);
            }
            // Compensado
            int cIdx14 = 0;
            Row rowCompensado = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowCompensado, cIdx14++, "Compensación de ISR", styleText);
            ExcelHelper.setCellStringStyled(rowCompensado, cIdx14++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowCompensado, cIdx14++, CfdiReportUtils.readFieldAmount(monthRow.isrCompensated), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowCompensado, cIdx14++, CfdiReportUtils.readFieldAmount(monthRow.isrCompensatedCum), styleValueIfZero);
            }
            // Neto
            int cIdx15 = 0;
            Row rowTotSueldos = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowTotSueldos, cIdx15++, "ISR por Sueldos Neto", styleLabelBigFont);
            ExcelHelper.setCellStringStyled(rowTotSueldos, cIdx15++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowTotSueldos, cIdx15++, NumericUtils.safeBg(monthRow.isrNetSalaries.getValue()), styleValueLogic);
                ExcelHelper.setCellDecimalStyled(rowTotSueldos, cIdx15++, NumericUtils.safeBg(monthRow.isrNetSalariesCum.getValue()), styleValueLogic);
            }
            // IMSS
            int cIdx16 = 0;
            Row rowRetImss = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowRetImss, cIdx16++, "Retención de IMSS", styleText);
            ExcelHelper.setCellStringStyled(rowRetImss, cIdx16++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowRetImss, cIdx16++, NumericUtils.safeBg(monthRow.imssField.getValue()), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowRetImss, cIdx16++, NumericUtils.safeBg(monthRow.imssCum.getValue()), styleValueIfZero);
            }
            // Infonavit
            int cIdx17 = 0;
            Row rowRetInfo = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowRetInfo, cIdx17++, "Retención de Infonavit", styleText);
            ExcelHelper.setCellStringStyled(rowRetInfo, cIdx17++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowRetInfo, cIdx17++, NumericUtils.safeBg(monthRow.infonavitField.getValue()), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowRetInfo, cIdx17++, NumericUtils.safeBg(monthRow.infonavitCum.getValue()), styleValueIfZero);
            }
            // Fonacot
            int cIdx18 = 0;
            Row rowRetFonacot = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowRetFonacot, cIdx18++, "Retención de Fonacot", styleText);
            ExcelHelper.setCellStringStyled(rowRetFonacot, cIdx18++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowRetFonacot, cIdx18++, NumericUtils.safeBg(monthRow.fonacotField.getValue()), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowRetFonacot, cIdx18++, NumericUtils.safeBg(monthRow.fonacotCum.getValue()), styleValueIfZero);
            }
            // Exento
            int cIdx19 = 0;
            Row rowTotExento = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowTotExento, cIdx19++, "Percepciones Exentas", styleText);
            ExcelHelper.setCellStringStyled(rowTotExento, cIdx19++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowTotExento, cIdx19++, NumericUtils.safeBg(monthRow.exemptWorkerPer.getValue()), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowTotExento, cIdx19++, NumericUtils.safeBg(monthRow.exemptWorkerPerCum.getValue()), styleValueIfZero);
            }
            // Exento al 47
            int cIdx20 = 0;
            Row rowTotExento47 = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowTotExento47, cIdx20++, "Percepciones Exentas Ded. al 47%", styleText);
            ExcelHelper.setCellStringStyled(rowTotExento47, cIdx20++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowTotExento47, cIdx20++, NumericUtils.safeBg(monthRow.exemptWorkerPerDedArt47.getValue()), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowTotExento47, cIdx20++, NumericUtils.safeBg(monthRow.exemptWorkerPerDedArt47Cum.getValue()), styleValueIfZero);
            }
            // Exento al 53
            int cIdx21 = 0;
            Row rowTotExento53 = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowTotExento53, cIdx21++, "Percepciones Exentas Ded. al 53%", styleText);
            ExcelHelper.setCellStringStyled(rowTotExento53, cIdx21++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowTotExento53, cIdx21++, NumericUtils.safeBg(monthRow.exemptWorkerPerDedArt53.getValue()), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowTotExento53, cIdx21++, NumericUtils.safeBg(monthRow.exemptWorkerPerDedArt53Cum.getValue()), styleValueIfZero);
            }
            // Pagado
            int cIdx22 = 0;
            Row rowTotPagado = ExcelHelper.getOrCreateRow(ws, rIdx++);
            ExcelHelper.setCellStringStyled(rowTotPagado, cIdx22++, "ISR Efectivamente Pagado", styleText);
            ExcelHelper.setCellStringStyled(rowTotPagado, cIdx22++, "=", styleTextIfZero);
            for (Month mon : Month.values()) {
                IsrMonthAction2 monthRow = monthRows.get(mon);
                ExcelHelper.setCellDecimalStyled(rowTotPagado, cIdx22++, NumericUtils.safeBg(monthRow.taxPaid.getValue()), styleValueIfZero);
                ExcelHelper.setCellDecimalStyled(rowTotPagado, cIdx22++, NumericUtils.safeBg(monthRow.taxPaidCum.getValue()), styleValueIfZero);
            }
            // The workbook is written back to the same temp file, and that file is then opened.
            File xlsxFile = ExcelHelper.writeWorkbookToFile(workbook, xlsx);
            // Open file
            GuiUtils.openFile(xlsxFile);
        } catch (Exception ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Stops with a RuntimeException if the month is closed, if the previous month has no saved
     * calculation, or if Ingresos Adicionales is negative. It returns quietly if the user declines
     * a recalculation. Otherwise it fills the row from the DAO's amounts, accumulates it onto the
     * previous row, works out the rate, tax and payable amount, saves the row as JSON and shows a
     * message.
     */
    void calculateMonth(IsrMonthAction2 monthRow) {
        int year = ((Number) yearCombo.getSelectedItem()).intValue();
        // The DAO's validarRangoPoliza returning true for this year and month number marks the
        // month as closed, and nothing is changed.
        if (getCatalogoDao().validarRangoPoliza(year, monthRow.month.getValue())) {
            throw new RuntimeException(
                    "El mes '" + CatalogConstants.monthNameByMonth(monthRow.month) + "' ha sido cerrado"
            );
        }

        // Previous month calculated?
        if (monthRow.month.getValue() > Month.JANUARY.getValue()) {
            IsrMonthAction2 prevMonthRow = monthRows.get(monthRow.month.minus(1));
            if (prevMonthRow.calcState == 0) {
                throw new RuntimeException("El cálculo del mes anterior no ha sido realizado");
            }
        }

        // This month calculated?
        if (monthRow.calcState > 0) {
            int dialog = JOptionPane.showConfirmDialog(
                    getWindow(), "¿Desea recalcular el mes seleccionado?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE
            );
            if (dialog != JOptionPane.OK_OPTION) {
                return;
            }
        }

        // 'Ingresos Adicionales' no negativo
        if (monthRow.isrAdditionalIncome.getValue() == null) {
            monthRow.isrAdditionalIncome.setValue(NumericUtils.ZERO);
        }

        if (NumericUtils.ltZero(monthRow.isrAdditionalIncome.getValue())) {
            throw new RuntimeException("El valor de 'Ingresos Adicionales' es negativo");
        }

        // Fetches the amounts for the selected year and this row's month, passing false as the
        // second argument.
        CalculoSimplificadoDeConfianzaDirectoDto calculoDto = getCatalogoDao().calcularSimplificadoConfianza(
                YearMonth.of(year, monthRow.month),
                false
        );
        // The five fetched incomes are rounded to whole units before display and summing, while
        // the typed additional income is added as entered. For example, 10,250.40 and 4,999.60
        // round to 10,250 and 5,000; with zero in the other three and 500 typed, the total is
        // 15,750.
        BigDecimal accEmpresarial = NumericUtils.bgRound(calculoDto.getIngresosActividadEmpresarial(), 0);
        BigDecimal accProfesional = NumericUtils.bgRound(calculoDto.getIngresosServiciosProfesionales(), 0);
        BigDecimal accAgapes = NumericUtils.bgRound(calculoDto.getIngresosAgapes(), 0);
        BigDecimal accEnajen = NumericUtils.bgRound(calculoDto.getIngresosEnajenacionActivosFijos(), 0);
        BigDecimal accUsoGoce = NumericUtils.bgRound(calculoDto.getIngresosUsoGoceTemporalBienes(), 0);
        BigDecimal otroIngreso = monthRow.isrAdditionalIncome.getValue(); // debe ser valor capturado
        BigDecimal calcTotal = NumericUtils.bgAdd(
                accEmpresarial, accProfesional,
                new BigDecimal[]{accAgapes, accEnajen, accUsoGoce, otroIngreso}
        );
        BigDecimal othCredits = monthRow.isrOtherCredits.getValue();  // debe ser valor capturado
        // The withheld ISR and the employment subsidy are rounded the same way. They are both
        // shown and applied against the tax below.
        BigDecimal isrRetenidoSueldos = NumericUtils.bgRound(calculoDto.getIsrQueMeRetuvieron(), 0);
        BigDecimal empleoSubsidio = NumericUtils.bgRound(calculoDto.getSubsidioEmpleo(), 0);

        monthRow.isrEmprActIncome.setValue(accEmpresarial);
        monthRow.isrServProfIncome.setValue(accProfesional);
        monthRow.isrAgapesIncome.setValue(accAgapes);
        monthRow.isrFixedAssetIncome.setValue(accEnajen);
        monthRow.isrTempUseIncome.setValue(accUsoGoce);
        monthRow.isrTotalIncome.setValue(calcTotal);
        // Base Gravable
        monthRow.isrTaxableBase.setValue(calcTotal);
        // ISR Retenido y Subsidio empleo
        monthRow.isrWithheld.setValue(isrRetenidoSueldos);
        monthRow.isrEmploymentSubsidy.setValue(empleoSubsidio);
        // ISR x Sueldos
        monthRow.isrSalaries.setValue(calculoDto.getIsrRetenidoSueldos());
        monthRow.isrReinstated.setValue(calculoDto.getIsrReintegrado());
        monthRow.isrCompensated.setValue(calculoDto.getIsrCompensado());
        // Net salary ISR is the withholding minus the reinstated and compensated amounts, through
        // CfdiReportUtils.subtractAmounts. For example, 5,000 − 300 − 200 = 4,500.
        monthRow.isrNetSalaries.setValue(CfdiReportUtils.subtractAmounts(
                calculoDto.getIsrRetenidoSueldos(), new BigDecimal[]{calculoDto.getIsrReintegrado(), calculoDto.getIsrCompensado()}));
        // IMSS/Infonavit/Fonacot
        monthRow.imssField.setValue(calculoDto.getImss());
        monthRow.infonavitField.setValue(calculoDto.getInfonavit());
        monthRow.fonacotField.setValue(calculoDto.getFonacot());
        // Exentas
        monthRow.exemptWorkerPer.setValue(calculoDto.getNominaExento());
        monthRow.exemptWorkerPerDedArt47.setValue(calculoDto.getNominaExentoAl47());
        monthRow.exemptWorkerPerDedArt53.setValue(calculoDto.getNominaExentoAl53());

        // Acumulados
        if (monthRow.month == Month.JANUARY) {
            accumulateMonth(null, monthRow);
        } else {
            accumulateMonth(monthRows.get(monthRow.month.minus(1)), monthRow);
        }

        // Read after accumulation, so it includes this month; it is compared with incomeLimit.
        BigDecimal baseAcum = monthRow.isrTotalIncomeCum.getValue();
        // The rate is looked up from the monthly total calcTotal, not from the accumulated total.
        BigDecimal taxRate = TaxUtils.getIncorporationFactor(calcTotal);
        // Calculate tax
        BigDecimal mensual = NumericUtils.ZERO;
        BigDecimal cargo = NumericUtils.ZERO;
        // Tax and payable stay zero when the row's locked flag is set and the accumulated total is
        // below incomeLimit. Otherwise the tax is the monthly total × rate / 100, rounded to whole
        // units; for example, 15,750 × 1.2 / 100 = 189.
        if (!monthRow.locked || NumericUtils.gte(baseAcum, incomeLimit)) {
            mensual = NumericUtils.bgRound(NumericUtils.bgMuliply(calcTotal, NumericUtils.bgDivide(taxRate, NumericUtils.ONE_HUNDRED)), 0);
            // ISR Por pagar
            cargo = mensual;
            // Credits apply only to a positive tax. The result of bgDel over the withheld ISR,
            // subsidy and other credits is floored at zero, so with tax 189, withheld 150 and
            // credits 100 the payable becomes 0 rather than −61.
            if (NumericUtils.gtZero(mensual)) {
                cargo = NumericUtils.bgDel(mensual, isrRetenidoSueldos, new BigDecimal[]{empleoSubsidio, othCredits});
                if (NumericUtils.ltZero(cargo)) {
                    cargo = NumericUtils.ZERO;
                }
            }
        }

        // These are set after the branch, so a skipped branch still shows the rate next to a zero
        // tax.
        monthRow.isrApplicableRate.setValue(taxRate);
        monthRow.isrDetermined.setValue(mensual);
        monthRow.isrPayable.setValue(cargo);

        // Current values as JSON
        JSONObject monthValues = monthRow.toJson();
        // Save status
        if (monthRow.calcState == 0) {
            // The first save creates the record with the same tipo, aplicaPara, year and month
            // name that createIsrGrid filters and keys on. Without that match the saved month
            // would not be found again when the grid is rebuilt. The created record's id is handed to
            // the row.
            int newDto = getRecordService().saveEjercicioCodigo("P", "Simplificado de Confianza", year, CatalogConstants.monthNameByMonth(monthRow.month), null, monthValues.toString());
            monthRow.refreshStatus(newDto);
        } else {
            // A recalculation overwrites the stored JSON of the record whose id is held in
            // calcState.
            getRecordService().setEjercicioNota(monthRow.calcState, monthValues.toString());
        }

        JOptionPane.showMessageDialog(getWindow(), "El cálculo ha terminado", "Información",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Sets each accumulated field to the previous row's accumulated field plus this month's value,
     * or to this month's value alone when monthRowAnt is null, as for January. For example,
     * February income of 4,000 on a January accumulation of 10,000 gives 14,000. taxPaidCum is not
     * touched here; saveEffectivePaid keeps it.
     */
    private void accumulateMonth(IsrMonthAction2 monthRowAnt, IsrMonthAction2 monthRow) {
        // Acum. actividad empresarial
        monthRow.isrEmprActIncomeCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrEmprActIncomeCum : null, monthRow.isrEmprActIncome));
        // Acum actividad profesional
        monthRow.isrServProfIncomeCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrServProfIncomeCum : null,  monthRow.isrServProfIncome));
        // Acum agapes
        monthRow.isrAgapesIncomeCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrAgapesIncomeCum : null, monthRow.isrAgapesIncome));
        // Acum enajenacion de activos
        monthRow.isrFixedAssetIncomeCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrFixedAssetIncomeCum : null, monthRow.isrFixedAssetIncome));
        // Acum uso o goce de bienes
        monthRow.isrTempUseIncomeCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrTempUseIncomeCum : null, monthRow.isrTempUseIncome));
        // Acum otros ingresos
        monthRow.isrAdditionalIncomeCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrAdditionalIncomeCum : null, monthRow.isrAdditionalIncome));
        // Acum ing. totales (acumulable)
        monthRow.isrTotalIncomeCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrTotalIncomeCum : null, monthRow.isrTotalIncome));
        // Acum retenciones
        monthRow.isrWithheldCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrWithheldCum : null, monthRow.isrWithheld));
        // Acum subsidio al emleo
        monthRow.isrEmploymentSubsidyCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrEmploymentSubsidyCum : null, monthRow.isrEmploymentSubsidy));
        // Acum otros acreditamientos
        monthRow.isrOtherCreditsCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrOtherCreditsCum : null, monthRow.isrOtherCredits));
        // ISR SUELDOS
        monthRow.isrSalariesCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrSalariesCum : null, monthRow.isrSalaries));
        // Reintegro
        monthRow.isrReinstatedCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrReinstatedCum : null, monthRow.isrReinstated));
        // Compensacion
        monthRow.isrCompensatedCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrCompensatedCum : null, monthRow.isrCompensated));
        // Total ISR Sueldos
        monthRow.isrNetSalariesCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.isrNetSalariesCum : null, monthRow.isrNetSalaries));
        // IMSS
        monthRow.imssCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.imssCum : null, monthRow.imssField));
        // INFONAVIT
        monthRow.infonavitCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.infonavitCum : null, monthRow.infonavitField));
        // FONACOT
        monthRow.fonacotCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.fonacotCum : null, monthRow.fonacotField));
        // Percepciones exentas
        monthRow.exemptWorkerPerCum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.exemptWorkerPerCum : null, monthRow.exemptWorkerPer));
        // Percepciones exentas al 47
        monthRow.exemptWorkerPerDedArt47Cum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.exemptWorkerPerDedArt47Cum : null, monthRow.exemptWorkerPerDedArt47));
        // Percepciones exentas al 53
        monthRow.exemptWorkerPerDedArt53Cum.setValue(sumFields(monthRowAnt != null ? monthRowAnt.exemptWorkerPerDedArt53Cum : null, monthRow.exemptWorkerPerDedArt53));
    }

    /**
     * Without a first field, it returns the second field's value unchanged, which is null if that
     * field is empty. Otherwise it returns bgAdd of both values with no extra addends.
     */
    private BigDecimal sumFields(BigDecimalTextField amount1, BigDecimalTextField amount2) {
        if (amount1 == null) {
            return amount2.getValue();
        }
        return NumericUtils.bgAdd(amount1.getValue(), amount2.getValue(), new BigDecimal[0]);
    }

    /**
     * Requires a saved calculation. It then opens MonthlyTaxReport through the JasperReportService
     * bean, passing the regime name, person type "fisica" and the YearMonth built from the
     * selected year and the row's month.
     */
    void showReport(IsrMonthAction2 monthRow) {
        if (monthRow.calcState == 0) {
            throw new RuntimeException("No se ha realizado el cálculo del periodo");
        }
        int year = ((Number) yearCombo.getSelectedItem()).intValue();
        Map<String, Object> params = new HashMap<>();
        params.put("aplicaPara", "Simplificado de Confianza");
        params.put("persona", "fisica");
        params.put("mes", YearMonth.of(year, monthRow.month));
        getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class, params);
    }

    /**
     * Requires a saved calculation, because it only updates the existing record through calcState
     * and never creates one.
     */
    void saveEffectivePaid(IsrMonthAction2 monthRow) {
        if (monthRow.calcState == 0) {
            throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
        }
        // Accumulate
        IsrMonthAction2 prevMonthRow = null;
        // January accumulates from nothing. Later months add to the previous row's taxPaidCum as
        // currently shown; for example, 1,200 + 800 = 2,000.
        if (monthRow.month.getValue() > Month.JANUARY.getValue()) {
            prevMonthRow = monthRows.get(monthRow.month.minus(1));
        }
        // Only this month's accumulated value is refreshed. Later months keep their taxPaidCum
        // until each one is saved again.
        monthRow.taxPaidCum.setValue(sumFields(prevMonthRow != null ? prevMonthRow.taxPaidCum : null, monthRow.taxPaid));
        // Current values as JSON
        JSONObject monthValues = monthRow.toJson();
        // Save status
        getRecordService().setEjercicioNota(monthRow.calcState, monthValues.toString());

        JOptionPane.showMessageDialog(getWindow(), "El cálculo ha sido guardado", "Información",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
