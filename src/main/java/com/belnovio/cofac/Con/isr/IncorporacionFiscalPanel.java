/*
 * Builds a Swing panel that, for a selected year, shows a tax worksheet split into six two-month
 * periods plus a year-total column, with rows for income tax, IVA, payroll withholdings and, when
 * configured, IEPS. buildCalculationPanel reads the catalog flags once, creates one
 * CalculoImpuestosFields per period and one for the year, and lays their fields into a header
 * strip, a label column and a scrolling value grid that must stay row-aligned. calculateBimester
 * fetches the CFDI totals for one period, derives each amount, saves the result as JSON and then
 * calls recalculateTotals to refill the year column. exportToExcel writes the same rows into ISR,
 * IVA and IEPS sheets, and openReport opens the monthly report for a saved period.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoIncorporacionFiscalDirectoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.createBoldSizedLabel;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.createNoBorderScroll;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.createTextField;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.lt;
import static com.belnovio.common.util.NumericUtils.ltZero;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.cofac.util2.CfdiReportUtils.monthStatusByMonth;
import static com.belnovio.cofac.util2.CfdiReportUtils.readFieldAmount;
import static com.belnovio.cofac.util2.CfdiReportUtils.subtractAmounts;
import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.cofac.util2.ExcelHelper.createFont;
import static com.belnovio.cofac.util2.ExcelHelper.createSheet;
import static com.belnovio.cofac.util2.ExcelHelper.createWorkbookForFile;
import static com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow;
import static com.belnovio.cofac.util2.ExcelHelper.setCellDecimalStyled;
import static com.belnovio.cofac.util2.ExcelHelper.setCellStringStyled;
import static com.belnovio.cofac.util2.ExcelHelper.writeReportHeader;
import static com.belnovio.cofac.util2.ExcelHelper.writeWorkbookToFile;

/**
 * The panel's state is rebuilt as a whole. Each year change or reload throws away the grid and
 * creates new field objects, so the references in bimesterCalculations and yearCalculation are
 * valid only for the grid currently on screen. Actions built in buildCalculationPanel hold the
 * field object they were given, so they always act on the grid that created them.
 */
public class IncorporacionFiscalPanel extends AbstractFormPanel {

    /**
     * Holds Integer years. The calculation, export and report methods all read the year from the
     * current selection rather than from a stored copy. Because selecting a year also rebuilds the
     * grid, the fields on screen and the year they read normally match.
     */
    JComboBox yearSelector;
    /**
     * Host for the swappable content. On each rebuild its BorderLayout center receives either the
     * calculation grid or the message saying the feature is disabled, and nothing else.
     */
    JPanel    contentPanel;
    /**
     * Reassigned on every build of the grid. mainScroll holds the month header and has both scroll
     * bars disabled. Its viewport is moved by code to follow the horizontal position of
     * valuesScroll.
     */
    JScrollPane mainScroll;
    /**
     * Row-label viewport with both scroll bars disabled. It is moved by code to follow the
     * vertical position of valuesScroll so that each label stays beside its row of amounts.
     */
    JScrollPane labelsScroll;
    /**
     * The only pane the user scrolls directly. The adjustment listeners attached in
     * buildCalculationPanel watch its two scroll bars so that the other two panes can follow it.
     */
    JScrollPane valuesScroll;

    /**
     * The order of these six pairs is the column order everywhere: panel, totals and Excel sheets.
     * Several places depend on it. Rows with no year cell wrap after the NOVEMBER entry, and the
     * print buttons read entries 0 to 5 by index. The left month of each pair is the key in
     * bimesterCalculations and the name used to match saved calculations.
     */
    List<Pair<Month, Month>> bimesters = CollectionUtils.toList(Pair.of( Month.JANUARY, Month.FEBRUARY ),Pair.of(Month.MARCH, Month.APRIL),
            Pair.of(Month.MAY, Month.JUNE), Pair.of(Month.JULY,Month.AUGUST), Pair.of( Month.SEPTEMBER, Month.OCTOBER) , Pair.of(Month.NOVEMBER, Month.DECEMBER));

    /**
     * Keyed by the first month of each period. A rebuild puts the same six keys again, so old
     * entries are overwritten, and reloadData also clears the map first. After a successful build
     * it holds exactly six entries.
     */
    Map<Month, CalculoImpuestosFields> bimesterCalculations = new HashMap<>();
    /**
     * Year-total column, built with no period, no month status and no saved calculation.
     * calculateBimester never writes to it; only recalculateTotals fills its fields, by summing
     * the six period objects.
     */
    CalculoImpuestosFields yearCalculation;

    @Override
    public String getTitle() {
        return "Impuestos » Incorporación Fiscal";
    }

    @Override
    public String getDescription() {
        return "Cálculo directo de ingresos/egresos para incorporación fiscal";
    }

    /**
     * Builds the fixed outer frame only: year selector, export button and an empty content host.
     * The tax grid itself is created later, by reloadData or by the selector's listener, because
     * it depends on the open company and the chosen year.
     */
    @Override
    protected JComponent createFormContent() {
        yearSelector = GuiUtils.createAutocompletionComboBox();
        var currentDate = YearMonth.now();
        // Adds years from the current year down to 2014, newest first. If the current year were Y,
        // index 0 holds Y, index 1 holds Y-1, and so on. IntStream.range excludes its upper bound,
        // which is why one is added to the current year.
        IntStream.range(2014, currentDate.getYear() + 1).boxed().sorted(Comparator.reverseOrder()).forEach(value -> {
            yearSelector.addItem(value);
        });
        // In January, index 1 selects the previous year, so the worksheet opens on the year whose
        // periods are most likely still being filed. In any other month the current year at index
        // 0 is selected.
        yearSelector.setSelectedIndex(currentDate.getMonth() == Month.JANUARY ? 1 : 0);
        // The first row holds the selector and the export button and then wraps. The content host
        // spans the whole second row and takes all remaining height through the fill,grow row
        // constraint.
        JPanel content = new JPanel(new MigLayout( "insets 0", "[]15[][fill,grow]", "[]10[fill,grow]" ));
        content.add(yearSelector);
        content.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarExcelAction(this) )), "wrap");
        contentPanel   = new JPanel( new BorderLayout() );
        content.add(contentPanel, "span, grow");
        // JComboBox fires a DESELECTED event for the old item as well as a SELECTED event for the
        // new one. Returning early on the others means the grid is rebuilt once per change, not
        // twice.
        yearSelector.addItemListener(e -> {
            if ( e.getStateChange() != ItemEvent.SELECTED )
                return;
            // The rebuild runs service and catalog queries, so it can throw. After removeAll, a
            // failure leaves the host empty and shows the error text from
            // CatalogConstants.errorMessage in a dialog instead of letting the exception escape
            // the event thread.
            try {
                contentPanel.removeAll();
                contentPanel.setLayout( new BorderLayout() );
                contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
                // Used as the refresh after the children are swapped, so the new content is laid
                // out and painted. The same call ends reloadData.
                contentPanel.updateUI();
            }catch ( Exception ex ) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        return content;
    }

    @Override
    protected void reloadData() {
        // With no company open, the year cannot be changed and the content stays empty. The map is
        // cleared before rebuilding so it holds no stale entries.
        yearSelector.setEnabled( getSession().hasCompanySelected() );
        bimesterCalculations.clear();
        contentPanel.removeAll();
        contentPanel.setLayout( new BorderLayout() );
        if ( getSession().hasCompanySelected() )
            contentPanel.add( buildContentOrMessage(), BorderLayout.CENTER);
        contentPanel.updateUI();
    }

    /**
     * One catalog key must exist for the calculation to be offered. Without it, a large warning
     * label is returned and no CalculoImpuestosFields are created on this path, so the export and
     * per-period actions have no new fields to work on.
     */
    private JPanel buildContentOrMessage() {
        if ( !getCatalogoDao().existePorClave("__332__") ) {
            var warning = new JPanel( new MigLayout() );
            warning.add(createBoldSizedLabel( "El cálculo provisional para RIF directo de CFDI's no está habilitado", 24 ), "gapleft 50, gaptop 50");
            return warning;
        }
        return buildCalculationPanel();
    }

    private JPanel buildCalculationPanel() {
        // The items are the Integers added in createFormContent. Reading through Number keeps the
        // cast independent of the exact boxed type.
        int year = ((Number)yearSelector.getSelectedItem()).intValue();
        // Takes the first entry the record service returns for the year, so the service must
        // return at least one. monthStatusByMonth then builds, from that entry and the "Cerrado"
        // text, the per-month status that each period object receives.
        var yearStatus = getRecordService().listStatusEjercicio(year, 1).get(0);
        var monthStatus = monthStatusByMonth(yearStatus, "Cerrado");
        // May be null when the date is not configured. The grid still builds; calculateBimester is
        // what rejects a null cutoff date, with a message, when a period is calculated.
        Date cutoffDate = getCatalogoDao().fechaPorClave("__363__");
        // Every catalog flag below is read once per build and copied into the field objects. A
        // change to these settings takes effect only after the grid is rebuilt, by reloading or by
        // selecting a year again.
        var reduccionCobro = getCatalogoDao().existePorClave("__364__");
        var sinDesgloseIva = getCatalogoDao().existePorClave("__362__");
        var hasIvaTasa16 = getCatalogoDao().existePorClave("__322__");
        var hasIvaTasa8 = getCatalogoDao().existePorClave("__321__");
        var hasIvaTasa0 = getCatalogoDao().existePorClave("__320__");
        var hasEmployees = getCatalogoDao().existePorClave("__366__");
        // These two are counts, not booleans, and are passed on as counts. calculateBimester later
        // branches on the integer indexes held in the fields object.
        var ivaActivity = getCatalogoDao().countPorClave("__365__");
        var isrActivity = getCatalogoDao().countPorClave("__367__");
        var includeIvaPagado = getCatalogoDao().existePorClave("__349__");
        var causaIeps = getCatalogoDao().existePorClave("__323__");
        var sinIshPagado = getCatalogoDao().existePorClave("__324__");
        LicenciaDto licencia = getLicenseService().getLicencia();

        // Loads the saved calculations for this year with tipo "F" and this regime, and indexes
        // them by periodicidad. Collectors.toMap throws IllegalStateException if two rows share a
        // periodicidad. A period with no saved row simply has no map entry.
        var calculation = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(
                        FilterFactory.eq("e.tipo", "F" ),
                        FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"),
                        FilterFactory.eq("e.anio",year)))
                .stream().collect(Collectors.toMap(CalculoImpuestosDto::getPeriodicidad, Function.identity()));

        // Header grid: seven fixed 80-pixel columns, matching the value grid, plus a trailing
        // 30-pixel column. The widths must stay equal to those of the values panel or the month
        // headers drift away from their amounts.
        var content = new JPanel( new MigLayout( "insets 5", "[80!] 15 [80!] 15 [80!] 15 [80!] 15 [80!] 15 [80!] 15 [80!][30!]" ));
        // Label column. wrap 2 starts a new row after each label and operator pair, so every row
        // here takes exactly two components.
        var labels = new JPanel(new MigLayout( "insets 5, wrap 2", "[170!]0[20!]" ));
        // Value grid: six period columns plus the year total. Each row must end with an explicit
        // wrap, because this layout has no automatic wrap count.
        var values = new JPanel(new MigLayout("insets 5", "[80!] 15 [80!] 15 [80!] 15 [80!] 15 [80!] 15 [80!] 15 [80!]"));

        // One pass per period. Each creates the fields object, adds its calculate button to the
        // header and registers the object under the period's first month.
        bimesters.forEach( bimester -> {
            // Looks up the saved calculation by the period's first-month name. For a period never
            // calculated, calculo is null and the constructor receives null.
            var calculo = calculation.get( CatalogConstants.monthNameByMonth(bimester.getLeft()) );
            // The integer computed from the end month divided by two numbers the periods 1 to 6:
            // February gives 1, April 2, and December 6. The year object gets 7. causaIeps and
            // sinIshPagado are passed negated, so the constructor receives true when IEPS is not
            // caused and when ISH paid is not excluded.
            var calculations = new CalculoImpuestosFields( this, bimester, monthStatus, calculo, cutoffDate, hasEmployees, reduccionCobro, sinDesgloseIva, hasIvaTasa16, hasIvaTasa8, hasIvaTasa0, isrActivity, ivaActivity, bimester.getRight().getValue()/2, includeIvaPagado, !causaIeps, !sinIshPagado );
            content.add( createButton( new CalcularPeriodoAction2( this, calculations, licencia ) ), "align c" );
            bimesterCalculations.put(bimester.getLeft(), calculations );
        });
        // One print button per period, second header row. Each reads bimesterCalculations by the
        // index of bimesters, so it relies on all six periods having been registered in the loop
        // above.
        content.add( createButton( new PrintMonthAction( this, bimesterCalculations.get( bimesters.get(0).getLeft() ) ) ), "newline, align c" );
        content.add( createButton( new PrintMonthAction( this, bimesterCalculations.get( bimesters.get(1).getLeft() ) ) ), "align c" );
        content.add( createButton( new PrintMonthAction( this, bimesterCalculations.get( bimesters.get(2).getLeft() ) ) ), "align c" );
        content.add( createButton( new PrintMonthAction( this, bimesterCalculations.get( bimesters.get(3).getLeft() ) ) ), "align c" );
        content.add( createButton( new PrintMonthAction( this, bimesterCalculations.get( bimesters.get(4).getLeft() ) ) ), "align c" );
        content.add( createButton( new PrintMonthAction( this, bimesterCalculations.get( bimesters.get(5).getLeft() ) ) ), "align c, wrap" );

        // Built after the six period objects, with the same flags, so its flag-dependent fields
        // exist exactly when theirs do. recalculateTotals and the export rely on that match.
        yearCalculation = new CalculoImpuestosFields( this, null,  null, null, cutoffDate, hasEmployees, reduccionCobro, sinDesgloseIva, hasIvaTasa16, hasIvaTasa8, hasIvaTasa0, isrActivity, ivaActivity, 7, includeIvaPagado, !causaIeps, !sinIshPagado );
        // Two header rows of period boundary labels. Each ends with the year object's label in the
        // seventh column, keeping the header the same width as the value grid.
        bimesters.forEach( month -> {
            content.add( bimesterCalculations.get( month.getLeft() ).labelMesInicio, "align c" );
        });
        content.add( yearCalculation.labelMesInicio, "align c, wrap" );

        bimesters.forEach( month -> {
            content.add( bimesterCalculations.get( month.getLeft() ).labelMesFin, "align c" );
        });
        content.add( yearCalculation.labelMesFin, "align c" );

        // Each row follows the same pattern. Two components go to labels, which wrap
        // automatically, and seven go to values, the last with "wrap". Both panels then move down
        // one row together. Any condition that hides a row in one panel must be repeated for the
        // other, or every later label sits beside the wrong amounts.
        labels.add( createSimpleLabel("Ingresos Cobrados"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrIngresosCobrados ), "growx" );
        });
        values.add( setReadOnly(yearCalculation.isrIngresosCobrados), "growx, wrap");

        // Left editable for the periods: the user types other income here, and calculateBimester
        // reads it back through safeBg into the income total. Only the year cell is made
        // read-only.
        labels.add( createSimpleLabel("Otros Ingresos"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( bimesterCalculations.get( month.getLeft() ).isrIngresosOtros, "growx" );
        });
        values.add( setReadOnly( yearCalculation.isrIngresosOtros), "growx, wrap");

        labels.add( createBoldLabel("Total Ingresos"));
        labels.add( createOperatorField("="),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrIngresosTotal ), "growx" );
        });
        values.add( setReadOnly( yearCalculation.isrIngresosTotal), "growx, wrap" );

        labels.add( createSimpleLabel("Egresos Pagados"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrEgresosPagados ), "growx" );
        });
        values.add( setReadOnly( yearCalculation.isrEgresosPagados), "growx, wrap" );

        // The optional rows are gated by the flags read at the top of this method.
        // recalculateTotals and the export instead use the fields' own flags or null checks, so
        // the same decision is made in three places.
        if ( includeIvaPagado ) {
            labels.add( createSimpleLabel("IVA Pagado"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrEgresosIvaPagado ), "growx" );
            });
            values.add( setReadOnly( yearCalculation.isrEgresosIvaPagado), "growx, wrap" );
        }

        if ( !causaIeps ) {
            labels.add( createSimpleLabel("IEPS Pagado"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach(month -> {
                values.add(setReadOnly(bimesterCalculations.get( month.getLeft() ).isrEgresosIepsPagado), "growx");
            });
            values.add( setReadOnly( yearCalculation.isrEgresosIepsPagado), "growx, wrap" );
        }

        if ( !sinIshPagado ) {
            labels.add( createSimpleLabel("ISH Pagado"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach(month -> {
                values.add(setReadOnly(bimesterCalculations.get(month.getLeft()).isrEgresosIshPagado), "growx");
            });
            values.add( setReadOnly( yearCalculation.isrEgresosIshPagado), "growx, wrap" );
        }

        labels.add( createSimpleLabel("Otros Impuestos Pagado"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly(bimesterCalculations.get( month.getLeft() ).isrEgresosOtrosImpuestosPagado), "growx" );
        });
        values.add( setReadOnly(yearCalculation.isrEgresosOtrosImpuestosPagado), "growx, wrap" );

        if ( hasEmployees ) {
            labels.add( createSimpleLabel("Gastos de Nómina"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrGastosNomina), "growx" );
            });
            values.add( setReadOnly( yearCalculation.isrGastosNomina), "growx, wrap" );
        }

        // Another user input per period, read by calculateBimester and added to the expense total.
        // The year cell only shows the sum.
        labels.add( createSimpleLabel("Otras Deducciones"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( bimesterCalculations.get( month.getLeft() ).isrOtrasDeducciones, "growx" );
        });
        values.add( setReadOnly( yearCalculation.isrOtrasDeducciones), "growx, wrap" );

        labels.add( createBoldLabel("Total Egresos"));
        labels.add( createOperatorField("="),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrEgresosTotal), "growx" );
        });
        values.add( setReadOnly(yearCalculation.isrEgresosTotal), "growx, wrap");


        if ( hasEmployees ) {
            labels.add( createSimpleLabel("PTU"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrPtu), "growx" );
            });
            values.add( setReadOnly( yearCalculation.isrPtu), "growx, wrap" );
        }

        labels.add( createSimpleLabel("Dif. Gastos Mayores"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrDifGastosMayores), "growx" );
        });
        values.add( setReadOnly( yearCalculation.isrDifGastosMayores), "growx, wrap" );

        // Editable per period. calculateBimester adds this carried-over amount to expenses when it
        // works out the lower limit, so a value typed here lowers that period's taxable profit.
        labels.add( createSimpleLabel("Dif. Gastos Mayores Per. Ant."));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( bimesterCalculations.get( month.getLeft() ).isrDifGastosMayoresPeriodosAnteriores, "growx" );
        });
        values.add( setReadOnly( yearCalculation.isrDifGastosMayoresPeriodosAnteriores), "growx, wrap" );

        // The operator shown here is "+", while the Excel row for the same value uses "=". Only
        // the displayed symbol differs; no arithmetic reads it.
        labels.add( createBoldLabel("Utilidad Fiscal"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrUtilidad), "growx" );
        });
        values.add( setReadOnly( yearCalculation.isrUtilidad), "growx, wrap" );

        // The tariff-table rows from here on have no year total. The NOVEMBER entry, the last
        // column, carries the wrap so the row still ends after six cells. recalculateTotals has no
        // total for these rows either.
        labels.add( createSimpleLabel("Límite Inferior"));
        labels.add( createOperatorField("-"),"w 15!" );
        bimesters.forEach( month -> {
            // For NOVEMBER the constraint becomes "growx, wrap"; for the other five months it
            // stays "growx".
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrLimiteInferior), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
        });

        labels.add( createSimpleLabel("Base Excedente"));
        labels.add( createOperatorField("="),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrBaseExcedente), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
        });

        labels.add( createSimpleLabel("% Excedente"));
        labels.add( createOperatorField("x"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrPorcentajeExcedente), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
        });

        labels.add( createSimpleLabel("Excedente"));
        labels.add( createOperatorField("="),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrExcedente), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
        });

        labels.add( createSimpleLabel("Cuota Fija"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrCuotaFija), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
        });

        labels.add( createBoldLabel("ISR Determinado"));
        labels.add( createOperatorField("="),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrDeterminado), "growx" );
        });
        values.add( setReadOnly(yearCalculation.isrDeterminado), "growx, wrap" );

        labels.add( createSimpleLabel("ISR Retenido"));
        labels.add( createOperatorField("-"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrRetenido), "growx" );
        });
        values.add( setReadOnly(yearCalculation.isrRetenido), "growx, wrap" );

        // The reduction rate is a percentage, so summing it across periods would be meaningless.
        // Like the table rows, it ends on the NOVEMBER cell with no year column.
        labels.add( createSimpleLabel("Tasa Reducción (%)"));
        labels.add( createOperatorField("-"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrTasaReduccion), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
        });

        labels.add( createBoldLabel("ISR por Pagar"));
        // The extra 20-pixel gap after this label row is matched by "wrap 20" on the value row
        // below. Both columns must carry the same gap to stay aligned.
        labels.add( createOperatorField("="),"w 15!, wrap 20" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).isrPorPagar), "growx" );
        });
        values.add( setReadOnly(yearCalculation.isrPorPagar), "growx, wrap 20" );

        // The payroll section is added only when hasEmployees is set. Its heading takes one full
        // 30-pixel label row that has no counterpart in values, so the first value row below uses
        // gaptop to drop to the first payroll label.
        if ( hasEmployees ) {
            labels.add( createBoldSizedLabel("EMPLEADOS", 24), "span 2, h 30!, wrap");
            labels.add( createSimpleLabel("ISR Retenido por Salarios"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                // The 34.2-pixel top gap on each cell of this row shifts the values down past the
                // section heading in the label column. If the heading height or the row gap
                // changes, this number must change with it.
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).empleadosIsr), "gaptop 34.2, growx" );
            });
            values.add( setReadOnly(yearCalculation.empleadosIsr), "gaptop 34.2, growx, wrap" );

            labels.add( createSimpleLabel("Reintegro de ISR"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).empleadosReintegroIsr), "growx" );
            });
            values.add( setReadOnly(yearCalculation.empleadosReintegroIsr), "growx, wrap" );

            labels.add( createSimpleLabel("Compensación de ISR"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).empleadosCompensacionIsr), "growx" );
            });
            values.add( setReadOnly(yearCalculation.empleadosCompensacionIsr), "growx, wrap" );

            labels.add( createBoldLabel("ISR por Salarios Neto"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).empleadosIsrNeto), "growx" );
            });
            values.add( setReadOnly(yearCalculation.empleadosIsrNeto), "growx, wrap" );

            labels.add( createSimpleLabel("Subsidio al Empleo"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).empleadosSubsidio), "growx" );
            });
            values.add( setReadOnly(yearCalculation.empleadosSubsidio), "growx, wrap" );

            labels.add( createSimpleLabel("Retención de IMSS"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).empleadosImss), "growx" );
            });
            values.add( setReadOnly(yearCalculation.empleadosImss), "growx, wrap" );

            labels.add( createSimpleLabel("Retención de Infonavit"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).empleadosInfonavit), "growx" );
            });
            values.add( setReadOnly(yearCalculation.empleadosInfonavit), "growx, wrap" );

            labels.add( createSimpleLabel("Retención de Fonacot"));
            labels.add( createOperatorField("="),"w 15!, wrap" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).empleadosFonacot), "growx" );
            });
            values.add( setReadOnly(yearCalculation.empleadosFonacot), "growx, wrap" );

            labels.add( createSimpleLabel("Percepciones Exentas"));
            labels.add( createOperatorField("="),"w 15!, wrap" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).perExentasTrabajador), "growx" );
            });
            values.add( setReadOnly(yearCalculation.perExentasTrabajador), "growx, wrap" );

            labels.add( createSimpleLabel("Per. Exentas Ded. al 47%"));
            labels.add( createOperatorField("="),"w 15!, wrap" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).perExentasTrabajadorDedAl47), "growx" );
            });
            values.add( setReadOnly(yearCalculation.perExentasTrabajadorDedAl47), "growx, wrap" );

            labels.add( createSimpleLabel("Per. Exentas Ded. al 53%"));
            labels.add( createOperatorField("="),"w 15!, wrap 20" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).perExentasTrabajadorDedAl53), "growx" );
            });
            values.add( setReadOnly(yearCalculation.perExentasTrabajadorDedAl53), "growx, wrap 20" );
        }


        // The IVA heading and its first row are always added, unlike the payroll and IEPS
        // sections. The same gaptop offset as in the payroll section makes up for the heading row,
        // which has no counterpart in values.
        labels.add( createBoldSizedLabel("IVA", 24), "span 2, h 30!, wrap");
        labels.add( createSimpleLabel("Ingresos Público"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaIngresosPublico), "gaptop 34.2, growx" );
        });
        values.add( setReadOnly(yearCalculation.ivaIngresosPublico), "gaptop 34.2, growx, wrap" );

        // The breakdown by rate, the purchases and the withheld IVA appear only when
        // sinDesgloseIva is false. The IVA Cobrado, Acreditable, a Favor, prior-periods and a
        // Pagar rows further down use the same condition.
        if ( !sinDesgloseIva ) {
            labels.add( createSimpleLabel("Ingresos Tasa 16%"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaIngresosCobradosTasaGeneral), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaIngresosCobradosTasaGeneral), "growx, wrap" );

            labels.add( createSimpleLabel("Ingresos Tasa 8%"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaIngresosCobradosTasa8), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaIngresosCobradosTasa8), "growx, wrap" );

            labels.add( createSimpleLabel("Ingresos Tasa 0%"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaIngresosCobradosTasaCero), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaIngresosCobradosTasaCero), "growx, wrap" );

            labels.add( createSimpleLabel("Ingresos exentos"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaIngresosCobradosTasaExenta), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaIngresosCobradosTasaExenta), "growx, wrap" );

            labels.add( createSimpleLabel("Compras y Gastos Tasa 16%"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaEgresosPagadosTasaGeneral), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaEgresosPagadosTasaGeneral), "growx, wrap" );

            labels.add( createSimpleLabel("Compras y Gastos Tasa 8%"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaEgresosPagadosTasa8), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaEgresosPagadosTasa8), "growx, wrap" );

            labels.add( createSimpleLabel("Compras y Gastos Tasa del 0%"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaEgresosPagadosTasaCero), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaEgresosPagadosTasaCero), "growx, wrap" );

            labels.add( createSimpleLabel("Proporcion Conforme a la LIVA"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                // The proportion is a ratio, so it has no year total and wraps on the NOVEMBER
                // cell.
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaProporcion), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
            });

            labels.add( createSimpleLabel("IVA que te Retuvieron"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaRetencionVentas), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaRetencionVentas), "growx, wrap" );
        }

        labels.add( createSimpleLabel("IVA por Público"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaVentasPublico), "growx" );
        });
        values.add( setReadOnly(yearCalculation.ivaVentasPublico), "growx, wrap" );

        // A percentage row with no year total. calculateBimester fills it with the same collection
        // reduction rate it applies to IVA and IEPS.
        labels.add( createSimpleLabel("% Reducción al Público"));
        labels.add( createOperatorField("+"),"w 15!" );
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaTasaReduccion), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
        });

        if ( !sinDesgloseIva ) {
            labels.add( createSimpleLabel("IVA Cobrado"));
            labels.add( createOperatorField("+"), "w 15!");
            bimesters.forEach(month -> {
                values.add(setReadOnly(bimesterCalculations.get( month.getLeft() ).ivaTrasladado), "growx");
            });
            values.add( setReadOnly(yearCalculation.ivaTrasladado), "growx, wrap" );

            labels.add( createSimpleLabel("IVA Acreditable"));
            labels.add( createOperatorField("+"), "w 15!");
            bimesters.forEach(month -> {
                values.add(setReadOnly(bimesterCalculations.get( month.getLeft() ).ivaAcreditable), "growx");
            });
            values.add( setReadOnly(yearCalculation.ivaAcreditable), "growx, wrap" );

            labels.add(createBoldLabel("IVA a Favor"));
            labels.add(createOperatorField("+"), "w 15!");
            bimesters.forEach(month -> {
                values.add(setReadOnly(bimesterCalculations.get( month.getLeft() ).ivaAFavor), "growx");
            });
            values.add( setReadOnly(yearCalculation.ivaAFavor), "growx, wrap" );
        }

        labels.add( createBoldLabel("IVA a Cargo"));
        // When the breakdown is hidden, IVA a Cargo is the last IVA row, so it takes the 20-pixel
        // section gap on both sides. Otherwise the gap moves to IVA a Pagar below. Label and value
        // constraints are built from the same condition so they stay equal.
        labels.add( createOperatorField("+"), "w 15!, wrap" + (sinDesgloseIva ? " 20" : ""));
        bimesters.forEach( month -> {
            values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaACargo), "growx" );
        });
        values.add( setReadOnly(yearCalculation.ivaACargo), "growx, wrap" + (sinDesgloseIva ? " 20" : "") );

        if ( !sinDesgloseIva ) {
            labels.add( createSimpleLabel("IVA a Favor Periodos Anteriores"));
            labels.add( createOperatorField("-"), "w 15!");
            bimesters.forEach(month -> {
                // Editable per period: a credit carried from earlier periods. calculateBimester
                // subtracts it from the IVA payable but never lets the payable go below zero.
                values.add( bimesterCalculations.get( month.getLeft() ).ivaAFavorPeriodosAnteriores, "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaAFavorPeriodosAnteriores), "growx, wrap" );

            labels.add( createBoldLabel("IVA a Pagar"));
            labels.add( createOperatorField("="), "w 15!, wrap 20");
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).ivaAPagar), "growx" );
            });
            values.add( setReadOnly(yearCalculation.ivaAPagar), "growx, wrap 20" );
        }

        // The IEPS section is added only when IEPS is caused and the IVA breakdown is disabled. In
        // the constructor arguments both flags are passed negated: !causaIeps and, earlier,
        // sinDesgloseIva as is.
        if ( causaIeps && sinDesgloseIva ) {
            labels.add(createBoldSizedLabel("IEPS", 24), "span 2, h 30!, wrap");

            labels.add( createSimpleLabel("Ingresos Público"));
            labels.add( createOperatorField("+"),"w 15!" );
            bimesters.forEach(month -> {
                values.add(setReadOnly(bimesterCalculations.get(month.getLeft()).iepsIngresosPublico), "gaptop 34.2, growx");
            });
            values.add( setReadOnly(yearCalculation.iepsIngresosPublico), "gaptop 34.2, growx, wrap");

            labels.add( createSimpleLabel("IEPS por Público"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).iepsVentasPublico), "growx" );
            });
            values.add( setReadOnly(yearCalculation.iepsVentasPublico), "growx, wrap" );

            // A rate row, so the NOVEMBER cell ends the row and there is no year cell.
            labels.add( createSimpleLabel("Porcentaje Reducción"));
            labels.add( createOperatorField("*"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).iepsTasaReduccion), "growx" + (month.getLeft() == Month.NOVEMBER ? ", wrap" : ""));
            });

            labels.add( createSimpleLabel("Reducción"));
            labels.add( createOperatorField("-"),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).iepsReduccion), "growx" );
            });
            values.add( setReadOnly(yearCalculation.iepsReduccion), "growx, wrap" );

            labels.add( createSimpleLabel("IEPS a Cargo"));
            labels.add( createOperatorField("="),"w 15!" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).iepsACargo), "growx" );
            });
            values.add( setReadOnly(yearCalculation.iepsACargo), "growx, wrap" );

            labels.add( createSimpleLabel("Cantidad a Pagar"));
            labels.add( createOperatorField("="),"w 15!, wrap 10" );
            bimesters.forEach( month -> {
                values.add( setReadOnly( bimesterCalculations.get( month.getLeft() ).iepsAPagar), "growx" );
            });
            values.add( setReadOnly(yearCalculation.iepsAPagar), "growx, wrap" );
        }

        // Borders are removed so the three separately scrolled panes join with no visible seams
        // between header, labels and values.
        content.setBorder( BorderFactory.createEmptyBorder() );
        values.setBorder( BorderFactory.createEmptyBorder() );

        // Header pane: both bars are disabled because its position is set by code from
        // valuesScroll.
        mainScroll = createNoBorderScroll(content);
        mainScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mainScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        // Label pane: same setup as the header. Only its vertical position is driven from
        // valuesScroll.
        labelsScroll = createNoBorderScroll(labels);
        labelsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        labelsScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        valuesScroll = createNoBorderScroll(values);
        // The default unit increment is very small. With 16 pixels, each wheel notch or arrow
        // click moves the value grid by about one text line.
        valuesScroll.getVerticalScrollBar().setUnitIncrement(16);

        // Two columns. The first, a fixed 190 pixels, holds the "ISR" title above the labels. The
        // second grows and holds the header above the values. The header is fixed at 95 pixels
        // tall so the labels and values below start at the same height.
        var scrollablePropertySupport = new JPanel( new MigLayout("insets 0", "[190!][fill,grow]"));
        scrollablePropertySupport.add(createBoldSizedLabel("ISR", 24));
        scrollablePropertySupport.add(mainScroll, "h 95!, wrap");
        scrollablePropertySupport.add(labelsScroll, "top");
        scrollablePropertySupport.add(valuesScroll, "top, grow");

        // The header must follow horizontal scrolling and the labels vertical scrolling. Each
        // listener receives this panel, which provides syncTopScroll and syncLeftScroll for
        // copying the position.
        valuesScroll.getHorizontalScrollBar().addAdjustmentListener(new DetailScrollListener(this));
        valuesScroll.getVerticalScrollBar().addAdjustmentListener(new ScrollTableListener(this));

        // Fills the year column right after construction from whatever the period fields already
        // hold, so a freshly opened year shows totals without waiting for a new calculation.
        recalculateTotals();

        return scrollablePropertySupport;
    }

    /**
     * Makes the small operator cell shown between a label and its amounts. It is not focusable, so
     * Tab skips it, and it is read-only, so the symbol cannot be edited.
     */
    private JComponent createOperatorField(String str) {
        JTextField field = createTextField();
        field.setText(str);
        field.setColumns(1);
        GuiUtils.setNotFocusable(field);
        return setReadOnly(field);
    }

    // Keeps the month header aligned with the horizontal scroll of the values
    final void syncTopScroll() {
        // Only the horizontal offset is copied. y is forced to 0 because the header is a
        // fixed-height strip that must never scroll vertically.
        Point position = valuesScroll.getViewport().getViewPosition();
        var scrollPosition =  new Point(position.x, 0);
        mainScroll.getViewport().setViewPosition(scrollPosition);
    }

    // Keeps the row labels aligned with the vertical scroll of the values
    final void syncLeftScroll() {
        // Only the vertical offset is copied. x is forced to 0 so the label column never shifts
        // sideways while the amounts scroll.
        Point position = valuesScroll.getViewport().getViewPosition();
        var scrollPosition =  new Point(0, position.y);
        labelsScroll.getViewport().setViewPosition(scrollPosition);
    }

    /**
     * Rebuilds the year column from scratch each time by summing the six period objects row by
     * row. It keeps no running totals, so calling it again after any change gives the same result.
     * Rates and tariff-table rows are not summed.
     */
    private void recalculateTotals() {
        var totalIngresosCobrados = ZERO;
        var totalIngresosOtros = ZERO;
        var totalIngresosTotal = ZERO;
        var totalEgresosPagados = ZERO;
        var totalEgresosIvaPagado = ZERO;
        var totalEgresosIepsPagado = ZERO;
        var totalEgresosIshPagado = ZERO;
        var totalEgresosOtrosImpuestosPagado = ZERO;
        var totalGastosNomina = ZERO;
        var totalPtu = ZERO;
        var totalDifGastosMayores = ZERO;
        var totalDifGastosMayoresPeriodosAnteriores = ZERO;
        var totalOtrasDeducciones = ZERO;
        var totalEgresosTotal = ZERO;
        var totalUtilidadFiscal = ZERO;
        var totalIsrRetenido = ZERO;
        var totalIsrDeterminado = ZERO;
        var totalIsrPorPagar = ZERO;
        var totalEmpleadosIsr = ZERO;
        var totalEmpleadosReintegroIsr = ZERO;
        var totalEmpleadosCompensacionIsr = ZERO;
        var totalEmpleadosIsrNeto = ZERO;
        var totalEmpleadosSubsidio = ZERO;
        var totalEmpleadosImss = ZERO;
        var totalEmpleadosInfonavit = ZERO;
        var totalEmpleadosFonacot = ZERO;
        var totalPerExentasTrabajador = ZERO;
        var totalPerExentasTrabajadorDedAl47 = ZERO;
        var totalPerExentasTrabajadorDedAl53 = ZERO;
        var totalIvaIngresosPublico = ZERO;
        var totalIvaIngresosCobradosTasaGeneral = ZERO;
        var totalIvaIngresosCobradosTasa8 = ZERO;
        var totalIvaIngresosCobradosTasaCero = ZERO;
        var totalIvaIngresosCobradosTasaExenta = ZERO;
        var totalIvaEgresosPagadosTasaGeneral = ZERO;
        var totalIvaEgresosPagadosTasa8 = ZERO;
        var totalIvaEgresosPagadosTasaCero = ZERO;
        var totalIvaRetencionVentas = ZERO;
        var totalIvaVentasPublico = ZERO;
        var totalIvaTrasladado = ZERO;
        var totalIvaAcreditable = ZERO;
        var totalIvaAFavor = ZERO;
        var totalIvaACargo = ZERO;
        var totalIvaAFavorPeriodosAnteriores = ZERO;
        var totalIvaAPagar = ZERO;
        var totalIepsIngresosPublico = ZERO;
        var totalIepsVentasPublico = ZERO;
        var totalIepsReduccion = ZERO;
        var totalIepsACargo = ZERO;
        var totalIepsAPagar = ZERO;

        // Fields that exist only under a flag are summed only when that period's flag is set.
        // Because every period object got the same flags, either all six are summed for a row or
        // none are.
        for ( var month : bimesters ) {
            var fields = bimesterCalculations.get( month.getLeft() );
            totalIngresosCobrados = bgAdd(totalIngresosCobrados, fields.isrIngresosCobrados.getValue());
            totalIngresosOtros = bgAdd(totalIngresosOtros, fields.isrIngresosOtros.getValue());
            totalIngresosTotal = bgAdd(totalIngresosTotal, fields.isrIngresosTotal.getValue());
            totalEgresosPagados = bgAdd(totalEgresosPagados, fields.isrEgresosPagados.getValue());
            // The hasIvaRetenido flag adds the IVA paid here to the ISR totals.
            if ( fields.hasIvaRetenido )
                totalEgresosIvaPagado = bgAdd(totalEgresosIvaPagado, fields.isrEgresosIvaPagado.getValue());
            if ( fields.hasIepsOld )
                totalEgresosIepsPagado = bgAdd(totalEgresosIepsPagado, fields.isrEgresosIepsPagado.getValue());
            if ( fields.hasIsh )
                totalEgresosIshPagado = bgAdd(totalEgresosIshPagado, fields.isrEgresosIshPagado.getValue());
            totalEgresosOtrosImpuestosPagado = bgAdd(totalEgresosOtrosImpuestosPagado, fields.isrEgresosOtrosImpuestosPagado.getValue());
            if ( fields.hasEmpleados )
                totalGastosNomina = bgAdd(totalGastosNomina, fields.isrGastosNomina.getValue());
            totalOtrasDeducciones = bgAdd(totalOtrasDeducciones, fields.isrOtrasDeducciones.getValue());
            totalEgresosTotal = bgAdd(totalEgresosTotal, fields.isrEgresosTotal.getValue());
            if ( fields.hasEmpleados )
                totalPtu = bgAdd(totalPtu, fields.isrPtu.getValue());
            totalDifGastosMayores = bgAdd(totalDifGastosMayores, fields.isrDifGastosMayores.getValue());
            totalDifGastosMayoresPeriodosAnteriores = bgAdd(totalDifGastosMayoresPeriodosAnteriores, fields.isrDifGastosMayoresPeriodosAnteriores.getValue());
            totalUtilidadFiscal = bgAdd(totalUtilidadFiscal, fields.isrUtilidad.getValue());
            totalIsrDeterminado = bgAdd(totalIsrDeterminado, fields.isrDeterminado.getValue());
            totalIsrRetenido = bgAdd(totalIsrRetenido, fields.isrRetenido.getValue());
            totalIsrPorPagar = bgAdd(totalIsrPorPagar, fields.isrPorPagar.getValue());
            // The payroll fields, including the three exempt-income rows, are summed as one group
            // under hasEmpleados. The write-back below uses the same grouping.
            if ( fields.hasEmpleados ) {
                totalEmpleadosIsr = bgAdd(totalEmpleadosIsr, fields.empleadosIsr.getValue());
                totalEmpleadosReintegroIsr = bgAdd(totalEmpleadosReintegroIsr, fields.empleadosReintegroIsr.getValue());
                totalEmpleadosCompensacionIsr = bgAdd(totalEmpleadosCompensacionIsr, fields.empleadosCompensacionIsr.getValue());
                totalEmpleadosIsrNeto = bgAdd(totalEmpleadosIsrNeto, fields.empleadosIsrNeto.getValue());
                totalEmpleadosSubsidio = bgAdd(totalEmpleadosSubsidio, fields.empleadosSubsidio.getValue());
                totalEmpleadosImss = bgAdd(totalEmpleadosImss, fields.empleadosImss.getValue());
                totalEmpleadosInfonavit = bgAdd(totalEmpleadosInfonavit, fields.empleadosInfonavit.getValue());
                totalEmpleadosFonacot = bgAdd(totalEmpleadosFonacot, fields.empleadosFonacot.getValue());

                totalPerExentasTrabajador = bgAdd(totalPerExentasTrabajador, fields.perExentasTrabajador.getValue());
                totalPerExentasTrabajadorDedAl47 = bgAdd(totalPerExentasTrabajadorDedAl47, fields.perExentasTrabajadorDedAl47.getValue());
                totalPerExentasTrabajadorDedAl53 = bgAdd(totalPerExentasTrabajadorDedAl53, fields.perExentasTrabajadorDedAl53.getValue());
            }
            // The público IVA rows always exist. The breakdown rows are summed only when IVA has a
            // breakdown.
            totalIvaIngresosPublico = bgAdd(totalIvaIngresosPublico, fields.ivaIngresosPublico.getValue());
            totalIvaVentasPublico = bgAdd(totalIvaVentasPublico, fields.ivaVentasPublico.getValue());
            totalIvaACargo = bgAdd(totalIvaACargo, fields.ivaACargo.getValue());
            if ( !fields.hasIeps ) {
                totalIvaIngresosCobradosTasaGeneral = bgAdd(totalIvaIngresosCobradosTasaGeneral, fields.ivaIngresosCobradosTasaGeneral.getValue());
                totalIvaIngresosCobradosTasa8 = bgAdd(totalIvaIngresosCobradosTasa8, fields.ivaIngresosCobradosTasa8.getValue());
                totalIvaIngresosCobradosTasaCero = bgAdd(totalIvaIngresosCobradosTasaCero, fields.ivaIngresosCobradosTasaCero.getValue());
                totalIvaIngresosCobradosTasaExenta = bgAdd(totalIvaIngresosCobradosTasaExenta, fields.ivaIngresosCobradosTasaExenta.getValue());
                totalIvaEgresosPagadosTasaGeneral = bgAdd(totalIvaEgresosPagadosTasaGeneral, fields.ivaEgresosPagadosTasaGeneral.getValue());
                totalIvaEgresosPagadosTasa8 = bgAdd(totalIvaEgresosPagadosTasa8, fields.ivaEgresosPagadosTasa8.getValue());
                totalIvaEgresosPagadosTasaCero = bgAdd(totalIvaEgresosPagadosTasaCero, fields.ivaEgresosPagadosTasaCero.getValue());
                totalIvaRetencionVentas = bgAdd(totalIvaRetencionVentas, fields.ivaRetencionVentas.getValue());
                totalIvaTrasladado = bgAdd(totalIvaTrasladado, fields.ivaTrasladado.getValue());
                totalIvaAcreditable = bgAdd(totalIvaAcreditable, fields.ivaAcreditable.getValue());
                totalIvaAFavor = bgAdd(totalIvaAFavor, fields.ivaAFavor.getValue());
                totalIvaAFavorPeriodosAnteriores = bgAdd(totalIvaAFavorPeriodosAnteriores, fields.ivaAFavorPeriodosAnteriores.getValue());
                totalIvaAPagar = bgAdd(totalIvaAPagar, fields.ivaAPagar.getValue());
            }
            // The IEPS rows are summed with sumAmounts from CfdiReportUtils rather than bgAdd,
            // under the same condition that guards the IEPS calculation in calculateBimester.
            if (!fields.hasIepsOld && fields.hasIeps) {
                totalIepsIngresosPublico = sumAmounts(totalIepsIngresosPublico, fields.iepsIngresosPublico.getValue());
                totalIepsVentasPublico = sumAmounts(totalIepsVentasPublico, fields.iepsVentasPublico.getValue());
                totalIepsReduccion = sumAmounts(totalIepsReduccion, fields.iepsReduccion.getValue());
                totalIepsACargo = sumAmounts(totalIepsACargo, fields.iepsACargo.getValue());
                totalIepsAPagar = sumAmounts(totalIepsAPagar, fields.iepsAPagar.getValue());
            }
        }

        // The write-back uses the year object's own flags, matching the summing conditions above.
        // A total for a row whose fields do not exist is never written.
        yearCalculation.isrIngresosCobrados.setValue(totalIngresosCobrados);
        yearCalculation.isrIngresosOtros.setValue(totalIngresosOtros);
        yearCalculation.isrIngresosTotal.setValue(totalIngresosTotal);
        yearCalculation.isrEgresosPagados.setValue(totalEgresosPagados);
        if ( yearCalculation.hasIvaRetenido  )
            yearCalculation.isrEgresosIvaPagado.setValue(totalEgresosIvaPagado);
        if ( yearCalculation.hasIepsOld  )
            yearCalculation.isrEgresosIepsPagado.setValue(totalEgresosIepsPagado);
        if ( yearCalculation.hasIsh  )
            yearCalculation.isrEgresosIshPagado.setValue(totalEgresosIshPagado);
        yearCalculation.isrEgresosOtrosImpuestosPagado.setValue(totalEgresosOtrosImpuestosPagado);
        if ( yearCalculation.hasEmpleados  )
            yearCalculation.isrGastosNomina.setValue(totalGastosNomina);
        yearCalculation.isrOtrasDeducciones.setValue(totalOtrasDeducciones);
        yearCalculation.isrEgresosTotal.setValue(totalEgresosTotal);
        yearCalculation.isrUtilidad.setValue(totalUtilidadFiscal);
        if ( yearCalculation.hasEmpleados  )
            yearCalculation.isrPtu.setValue(totalPtu);
        yearCalculation.isrDifGastosMayores.setValue(totalDifGastosMayores);
        yearCalculation.isrDifGastosMayoresPeriodosAnteriores.setValue(totalDifGastosMayoresPeriodosAnteriores);
        yearCalculation.isrDeterminado.setValue(totalIsrDeterminado);
        yearCalculation.isrRetenido.setValue(totalIsrRetenido);
        yearCalculation.isrPorPagar.setValue(totalIsrPorPagar);
        if ( yearCalculation.hasEmpleados ) {
            yearCalculation.empleadosIsr.setValue(totalEmpleadosIsr);
            yearCalculation.empleadosReintegroIsr.setValue(totalEmpleadosReintegroIsr);
            yearCalculation.empleadosCompensacionIsr.setValue(totalEmpleadosCompensacionIsr);
            yearCalculation.empleadosIsrNeto.setValue(totalEmpleadosIsrNeto);
            yearCalculation.empleadosSubsidio.setValue(totalEmpleadosSubsidio);
            yearCalculation.empleadosImss.setValue(totalEmpleadosImss);
            yearCalculation.empleadosInfonavit.setValue(totalEmpleadosInfonavit);
            yearCalculation.empleadosFonacot.setValue(totalEmpleadosFonacot);

            yearCalculation.perExentasTrabajador.setValue(totalPerExentasTrabajador);
            yearCalculation.perExentasTrabajadorDedAl47.setValue(totalPerExentasTrabajadorDedAl47);
            yearCalculation.perExentasTrabajadorDedAl53.setValue(totalPerExentasTrabajadorDedAl53);
        }
        yearCalculation.ivaIngresosPublico.setValue(totalIvaIngresosPublico);
        yearCalculation.ivaVentasPublico.setValue(totalIvaVentasPublico);
        yearCalculation.ivaACargo.setValue(totalIvaACargo);
        if ( !yearCalculation.hasIeps ) {
            yearCalculation.ivaIngresosCobradosTasaGeneral.setValue(totalIvaIngresosCobradosTasaGeneral);
            yearCalculation.ivaIngresosCobradosTasa8.setValue(totalIvaIngresosCobradosTasa8);
            yearCalculation.ivaIngresosCobradosTasaCero.setValue(totalIvaIngresosCobradosTasaCero);
            yearCalculation.ivaIngresosCobradosTasaExenta.setValue(totalIvaIngresosCobradosTasaExenta);
            yearCalculation.ivaEgresosPagadosTasaGeneral.setValue(totalIvaEgresosPagadosTasaGeneral);
            yearCalculation.ivaEgresosPagadosTasa8.setValue(totalIvaEgresosPagadosTasa8);
            yearCalculation.ivaEgresosPagadosTasaCero.setValue(totalIvaEgresosPagadosTasaCero);
            yearCalculation.ivaRetencionVentas.setValue(totalIvaRetencionVentas);
            yearCalculation.ivaTrasladado.setValue(totalIvaTrasladado);
            yearCalculation.ivaAcreditable.setValue(totalIvaAcreditable);
            yearCalculation.ivaAFavor.setValue(totalIvaAFavor);
            yearCalculation.ivaAFavorPeriodosAnteriores.setValue(totalIvaAFavorPeriodosAnteriores);
            yearCalculation.ivaAPagar.setValue(totalIvaAPagar);
        }
        if (!yearCalculation.hasIepsOld && yearCalculation.hasIeps) {
            yearCalculation.iepsIngresosPublico.setValue(totalIepsIngresosPublico);
            yearCalculation.iepsVentasPublico.setValue(totalIepsVentasPublico);
            yearCalculation.iepsReduccion.setValue(totalIepsReduccion);
            yearCalculation.iepsACargo.setValue(totalIepsACargo);
            yearCalculation.iepsAPagar.setValue(totalIepsAPagar);
        }
    }

    /**
     * Writes the grid as an Excel workbook into a temporary file and opens it. Values are read
     * from the field objects as they are now, so rows never calculated are written as whatever
     * safeBg gives for their current value.
     */
    final void exportToExcel() {
        File temporal;
        try {
            // The temporary file is marked for deletion when the JVM exits, so the opened workbook
            // stays available for the session. Failure to create it is rethrown unchecked.
            temporal = File.createTempFile("cofac_rif", ".xlsx");
            temporal.deleteOnExit();
        } catch ( IOException ex ) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        var year = ((Number )yearSelector.getSelectedItem()).intValue();
        // The company is looked up for the report header, and the year is read from the selector
        // at export time.
        EmpresaDto empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());
        try {
            Workbook workbook = createWorkbookForFile(temporal);
            // Seven font variants. They differ in the boolean flags passed to createFont and in
            // color: blue for subtotals, and red, green or dark yellow for the period status in
            // the date headers.
            Font fontText = createFont(workbook, "Arial", 10, true, false);
            Font fontLabel = createFont(workbook, "Arial", 10, false, false);
            Font fontEditableText = createFont(workbook, "Arial", 10, true, false);
            fontEditableText.setColor( HSSFColor.HSSFColorPredefined.BLUE.getIndex() );
            Font fontEditableLabel = createFont(workbook, "Arial", 10, false, false);
            fontEditableLabel.setColor( HSSFColor.HSSFColorPredefined.BLUE.getIndex() );
            Font fontRedText = createFont(workbook, "Arial", 10, true, false);
            fontRedText.setColor( HSSFColor.HSSFColorPredefined.RED.getIndex() );
            Font fontGreenText = createFont(workbook, "Arial", 10, true, false);
            fontGreenText.setColor( HSSFColor.HSSFColorPredefined.GREEN.getIndex() );
            Font fontYellowText = createFont(workbook, "Arial", 10, true, false);
            fontYellowText.setColor( HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());

            // The three colored centered styles mark each period's status in the date headers.
            // centerText is used for the TOTAL header and the section titles.
            var centerText = workbook.createCellStyle();
            centerText.setFont(fontText);
            centerText.setAlignment(HorizontalAlignment.CENTER);

            var centerRedText = workbook.createCellStyle();
            centerRedText.setFont(fontRedText);
            centerRedText.setAlignment(HorizontalAlignment.CENTER);

            var centerGreenText = workbook.createCellStyle();
            centerGreenText.setFont(fontGreenText);
            centerGreenText.setAlignment(HorizontalAlignment.CENTER);

            var centerYellowText = workbook.createCellStyle();
            centerYellowText.setFont(fontYellowText);
            centerYellowText.setAlignment(HorizontalAlignment.CENTER);

            var label = workbook.createCellStyle();
            label.setFont(fontLabel);
            var labelCenter = workbook.createCellStyle();
            labelCenter.setFont(fontLabel);
            labelCenter.setAlignment(HorizontalAlignment.CENTER);

            // The four amount styles share one numeric data format index and differ only in font.
            // editableField is for plain per-period amounts, readOnlyField for year totals,
            // editableReadOnlyField for per-period subtotals and totalReadOnlyField for year
            // subtotals.
            var editableField = workbook.createCellStyle();
            editableField.setDataFormat((short) 7);
            editableField.setFont(fontLabel);

            var readOnlyField = workbook.createCellStyle();
            readOnlyField.setDataFormat((short) 7);
            readOnlyField.setFont(fontText);

            var editableReadOnlyField = workbook.createCellStyle();
            editableReadOnlyField.setDataFormat((short) 7);
            editableReadOnlyField.setFont(fontEditableLabel);

            var totalReadOnlyField = workbook.createCellStyle();
            totalReadOnlyField.setDataFormat((short) 7);
            totalReadOnlyField.setFont(fontEditableText);

            // SHEET ISR
            Sheet sheet = createSheet( workbook, "ISR" );
            writeReportHeader(workbook, sheet, empresa, "Incorporación Fiscal","Cálculo de Impuestos para el año " + year);
            // Data starts at row index 6, leaving rows 0 to 5 to the report header. Columns 0 and
            // 1 hold the label and the operator, so period values start at column 2.
            var rowNum = 6;
            var colNum = 2;

            // Two header rows with each period's start and end label, one column per period,
            // placed in the same columns as the amounts below.
            Row fechaInicioRow = getOrCreateRow(sheet, rowNum++);
            Row fechaFinRow    = getOrCreateRow(sheet, rowNum++);
            for ( Pair<Month, Month> month : bimesters ) {
                var fields = bimesterCalculations.get( month.getLeft() );
                // Red when no calculation is saved for the period (totalCalculado not above zero).
                // Green when a calculation exists and lockedByMonth marks the first month. Yellow
                // when a calculation exists but the month is not locked.
                var style = fields.totalCalculado > 0 ? (fields.lockedByMonth.get( month.getLeft() ) ? centerGreenText : centerYellowText ) : centerRedText;
                setCellStringStyled( fechaInicioRow, colNum, fields.labelMesInicio.getText(), style );
                setCellStringStyled( fechaFinRow, colNum++, fields.labelMesFin.getText(), style );
            }
            // On this sheet TOTAL goes in the start-date row above the year column. The IVA and
            // IEPS sheets put it in their end-date row.
            setCellStringStyled( fechaInicioRow, colNum++, "TOTAL", centerText );

            // Each row repeats one pattern: reset colNum to 0, write the label and operator, write
            // six period amounts in columns 2 to 7, then the year total in column 8. Amounts pass
            // through safeBg before being written.
            colNum = 0;
            Row ingresosCobradosRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(ingresosCobradosRow, colNum++, "Ingresos Cobrados", label );
            setCellStringStyled(ingresosCobradosRow, colNum++, "+", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( ingresosCobradosRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrIngresosCobrados.getValue() ), editableField );
            }
            setCellDecimalStyled( ingresosCobradosRow, colNum++,safeBg( yearCalculation.isrIngresosCobrados.getValue() ), readOnlyField );

            colNum = 0;
            Row ingresosOtrosRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(ingresosOtrosRow, colNum++, "Otros Ingresos", label );
            setCellStringStyled(ingresosOtrosRow, colNum++, "+", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( ingresosOtrosRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrIngresosOtros.getValue() ), editableField );
            }
            setCellDecimalStyled( ingresosOtrosRow, colNum++,safeBg( yearCalculation.isrIngresosOtros.getValue() ), readOnlyField );

            colNum = 0;
            Row ingresosTotalRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(ingresosTotalRow, colNum++, "Total Ingresos", label );
            setCellStringStyled(ingresosTotalRow, colNum++, "=", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( ingresosTotalRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrIngresosTotal.getValue() ), editableReadOnlyField );
            }
            setCellDecimalStyled( ingresosTotalRow, colNum++,safeBg( yearCalculation.isrIngresosTotal.getValue() ), totalReadOnlyField );

            colNum = 0;
            Row egresosPagadosRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(egresosPagadosRow, colNum++, "Egresos Pagados", label );
            setCellStringStyled(egresosPagadosRow, colNum++, "+", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( egresosPagadosRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrEgresosPagados.getValue() ), editableField );
            }
            setCellDecimalStyled( egresosPagadosRow, colNum++,safeBg( yearCalculation.isrEgresosPagados.getValue() ), readOnlyField );

            // Optional rows are chosen by testing the year object's field for null, not by the
            // catalog flags. A row whose fields were never created is skipped, so no row goes
            // missing in the middle.
            if ( yearCalculation.isrEgresosIvaPagado != null ) {
                colNum = 0;
                Row ivaPagadoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(ivaPagadoRow, colNum++, "IVA Pagado", label );
                setCellStringStyled(ivaPagadoRow, colNum++, "+", labelCenter );
                for ( Pair<Month, Month> month : bimesters ) {
                    setCellDecimalStyled( ivaPagadoRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrEgresosIvaPagado.getValue() ), editableField );
                }
                setCellDecimalStyled( ivaPagadoRow, colNum++,safeBg( yearCalculation.isrEgresosIvaPagado.getValue() ), readOnlyField );
            }

            if ( yearCalculation.isrEgresosIepsPagado != null ) {
                colNum = 0;
                Row iepsPagadoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(iepsPagadoRow, colNum++, "IEPS Pagado", label );
                setCellStringStyled(iepsPagadoRow, colNum++, "+", labelCenter );
                for ( Pair<Month, Month> month : bimesters ) {
                    setCellDecimalStyled( iepsPagadoRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrEgresosIepsPagado.getValue() ), editableField );
                }
                setCellDecimalStyled( iepsPagadoRow, colNum++,safeBg( yearCalculation.isrEgresosIepsPagado.getValue() ), readOnlyField );
            }

            if ( yearCalculation.isrEgresosIshPagado != null ) {
                colNum = 0;
                Row ishPagadoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(ishPagadoRow, colNum++, "ISH Pagado", label );
                setCellStringStyled(ishPagadoRow, colNum++, "+", labelCenter );
                for ( Pair<Month, Month> month : bimesters ) {
                    setCellDecimalStyled( ishPagadoRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrEgresosIshPagado.getValue() ), editableField );
                }
                setCellDecimalStyled( ishPagadoRow, colNum++,safeBg( yearCalculation.isrEgresosIshPagado.getValue() ), readOnlyField );
            }

            colNum = 0;
            Row otrosImpuestosPagadoRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(otrosImpuestosPagadoRow, colNum++, "Otros Impuestos Pagado", label );
            setCellStringStyled(otrosImpuestosPagadoRow, colNum++, "+", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( otrosImpuestosPagadoRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrEgresosOtrosImpuestosPagado.getValue() ), editableField );
            }
            setCellDecimalStyled( otrosImpuestosPagadoRow, colNum++,safeBg( yearCalculation.isrEgresosOtrosImpuestosPagado.getValue() ), readOnlyField );

            if ( yearCalculation.isrGastosNomina != null ) {
                colNum = 0;
                Row gastosNominaRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(gastosNominaRow, colNum++, "Gastos de Nómina", label );
                setCellStringStyled(gastosNominaRow, colNum++, "+", labelCenter );
                for ( Pair<Month, Month> month : bimesters ) {
                    setCellDecimalStyled( gastosNominaRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrGastosNomina.getValue() ), editableField );
                }
                setCellDecimalStyled( gastosNominaRow, colNum++,safeBg( yearCalculation.isrGastosNomina.getValue() ), readOnlyField );
            }

            colNum = 0;
            Row otrasDeduccionesRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(otrasDeduccionesRow, colNum++, "Otras Deducciones", label );
            setCellStringStyled(otrasDeduccionesRow, colNum++, "+", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( otrasDeduccionesRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrOtrasDeducciones.getValue() ), editableField );
            }
            setCellDecimalStyled( otrasDeduccionesRow, colNum++,safeBg( yearCalculation.isrOtrasDeducciones.getValue() ), readOnlyField );

            colNum = 0;
            Row egresosTotalRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(egresosTotalRow, colNum++, "Total Egresos", label );
            setCellStringStyled(egresosTotalRow, colNum++, "=", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( egresosTotalRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrEgresosTotal.getValue() ), editableReadOnlyField );
            }
            setCellDecimalStyled( egresosTotalRow, colNum++,safeBg( yearCalculation.isrEgresosTotal.getValue() ), totalReadOnlyField );

            if ( yearCalculation.isrPtu != null ) {
                colNum = 0;
                Row ptuRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(ptuRow, colNum++, "PTU", label );
                setCellStringStyled(ptuRow, colNum++, "+", labelCenter );
                for ( Pair<Month, Month> month : bimesters ) {
                    setCellDecimalStyled( ptuRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrPtu.getValue() ), editableField );
                }
                setCellDecimalStyled( ptuRow, colNum++,safeBg( yearCalculation.isrPtu.getValue() ), readOnlyField );
            }

            colNum = 0;
            Row difGastosMayoresRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(difGastosMayoresRow, colNum++, "Dif. Gastos Mayores", label );
            setCellStringStyled(difGastosMayoresRow, colNum++, "+", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( difGastosMayoresRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrDifGastosMayores.getValue() ), editableField );
            }
            setCellDecimalStyled( difGastosMayoresRow, colNum++,safeBg( yearCalculation.isrDifGastosMayores.getValue() ), readOnlyField );

            colNum = 0;
            Row difGastosMayoresPAntRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(difGastosMayoresPAntRow, colNum++, "Dif. Gastos Mayores Per. Ant.", label );
            setCellStringStyled(difGastosMayoresPAntRow, colNum++, "+", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( difGastosMayoresPAntRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrDifGastosMayoresPeriodosAnteriores.getValue() ), editableField );
            }
            setCellDecimalStyled( difGastosMayoresPAntRow, colNum++,safeBg( yearCalculation.isrDifGastosMayoresPeriodosAnteriores.getValue() ), readOnlyField );

            colNum = 0;
            Row utilidadFiscalRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(utilidadFiscalRow, colNum++, "Utilidad Fiscal", label );
            setCellStringStyled(utilidadFiscalRow, colNum++, "=", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( utilidadFiscalRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrUtilidad.getValue() ), editableReadOnlyField );
            }
            setCellDecimalStyled( utilidadFiscalRow, colNum++,safeBg( yearCalculation.isrUtilidad.getValue() ), totalReadOnlyField );

            // From Límite Inferior to Cuota Fija the rows have only six period cells and no year
            // column, matching the panel, where these tariff values have no total.
            colNum = 0;
            Row limiteInferiorRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(limiteInferiorRow, colNum++, "Límite Inferior", label );
            setCellStringStyled(limiteInferiorRow, colNum++, "-", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( limiteInferiorRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrLimiteInferior.getValue() ), editableField );
            }
            colNum = 0;
            Row baseExcedenteRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(baseExcedenteRow, colNum++, "Base Excedente", label );
            setCellStringStyled(baseExcedenteRow, colNum++, "=", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( baseExcedenteRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrBaseExcedente.getValue() ), editableField );
            }
            colNum = 0;
            Row porcentajeExcedenteRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(porcentajeExcedenteRow, colNum++, "% Excedente", label );
            setCellStringStyled(porcentajeExcedenteRow, colNum++, "x", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( porcentajeExcedenteRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrPorcentajeExcedente.getValue() ), editableField );
            }
            colNum = 0;
            Row excedenteRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(excedenteRow, colNum++, "Excedente", label );
            setCellStringStyled(excedenteRow, colNum++, "=", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( excedenteRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrExcedente.getValue() ), editableField );
            }
            colNum = 0;
            Row cuotaFijaRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(cuotaFijaRow, colNum++, "Cuota Fija", label );
            setCellStringStyled(cuotaFijaRow, colNum++, "+", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( cuotaFijaRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrCuotaFija.getValue() ), editableField );
            }

            colNum = 0;
            Row isrDeterminadoRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(isrDeterminadoRow, colNum++, "ISR Determinado", label );
            setCellStringStyled(isrDeterminadoRow, colNum++, "=", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( isrDeterminadoRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrDeterminado.getValue() ), editableReadOnlyField );
            }
            setCellDecimalStyled( isrDeterminadoRow, colNum++,safeBg( yearCalculation.isrDeterminado.getValue() ), totalReadOnlyField );

            colNum = 0;
            Row isrRetenidoRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(isrRetenidoRow, colNum++, "ISR Retenido", label );
            setCellStringStyled(isrRetenidoRow, colNum++, "-", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( isrRetenidoRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrRetenido.getValue() ), editableField );
            }
            setCellDecimalStyled( isrRetenidoRow, colNum++,safeBg( yearCalculation.isrRetenido.getValue() ), readOnlyField );

            // The reduction rate is exported per period only. Summing percentages would not give a
            // meaningful year figure.
            colNum = 0;
            Row tasaReduccionRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(tasaReduccionRow, colNum++, "Tasa Reducción (%)", label );
            setCellStringStyled(tasaReduccionRow, colNum++, "-", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( tasaReduccionRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrTasaReduccion.getValue() ), editableField );
            }

            colNum = 0;
            Row isrPorPagarRow = getOrCreateRow(sheet, rowNum++);
            setCellStringStyled(isrPorPagarRow, colNum++, "ISR por Pagar", label );
            setCellStringStyled(isrPorPagarRow, colNum++, "=", labelCenter );
            for ( Pair<Month, Month> month : bimesters ) {
                setCellDecimalStyled( isrPorPagarRow, colNum++,safeBg( bimesterCalculations.get( month.getLeft() ).isrPorPagar.getValue() ), editableField );
            }
            setCellDecimalStyled( isrPorPagarRow, colNum++,safeBg( yearCalculation.isrPorPagar.getValue() ), readOnlyField );

            if ( yearCalculation.empleadosIsr != null ) {
                // Three empty rows separate the payroll block from the ISR rows. A title row, in
                // the first column, then opens the block.
                rowNum += 3;
                Row iagualAlSueldoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(iagualAlSueldoRow, 0, "ISR RETENIDO POR SALARIOS", centerText);

                colNum = 0;
                iagualAlSueldoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(iagualAlSueldoRow, colNum++, "ISR Retenido por Salarios", label);
                setCellStringStyled(iagualAlSueldoRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(iagualAlSueldoRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).empleadosIsr.getValue()), editableField);
                }
                setCellDecimalStyled(iagualAlSueldoRow, colNum++, safeBg(yearCalculation.empleadosIsr.getValue()), readOnlyField);

                colNum = 0;
                Row reintegroIsrRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(reintegroIsrRow, colNum++, "Reintegro de ISR", label);
                setCellStringStyled(reintegroIsrRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(reintegroIsrRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).empleadosReintegroIsr.getValue()), editableField);
                }
                setCellDecimalStyled(reintegroIsrRow, colNum++, safeBg(yearCalculation.empleadosReintegroIsr.getValue()), readOnlyField);

                colNum = 0;
                Row compensacionIsrRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(compensacionIsrRow, colNum++, "Compensación de ISR", label);
                setCellStringStyled(compensacionIsrRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(compensacionIsrRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).empleadosCompensacionIsr.getValue()), editableField);
                }
                setCellDecimalStyled(compensacionIsrRow, colNum++, safeBg(yearCalculation.empleadosCompensacionIsr.getValue()), readOnlyField);

                colNum = 0;
                Row isrNetoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(isrNetoRow, colNum++, "ISR por Salarios Neto", centerText);
                setCellStringStyled(isrNetoRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(isrNetoRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).empleadosIsrNeto.getValue()), editableReadOnlyField);
                }
                setCellDecimalStyled(isrNetoRow, colNum++, safeBg(yearCalculation.empleadosIsrNeto.getValue()), totalReadOnlyField);

                colNum = 0;
                Row subsidioEmpleoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(subsidioEmpleoRow, colNum++, "Subsidio al Empleo", label);
                setCellStringStyled(subsidioEmpleoRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(subsidioEmpleoRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).empleadosSubsidio.getValue()), editableField);
                }
                setCellDecimalStyled(subsidioEmpleoRow, colNum++, safeBg(yearCalculation.empleadosSubsidio.getValue()), readOnlyField);

                colNum = 0;
                Row imssRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(imssRow, colNum++, "Retención de IMSS", label);
                setCellStringStyled(imssRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(imssRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).empleadosImss.getValue()), editableField);
                }
                setCellDecimalStyled(imssRow, colNum++, safeBg(yearCalculation.empleadosImss.getValue()), readOnlyField);

                colNum = 0;
                Row infonavitRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(infonavitRow, colNum++, "Retención de Infonavit", label);
                setCellStringStyled(infonavitRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(infonavitRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).empleadosInfonavit.getValue()), editableField);
                }
                setCellDecimalStyled(infonavitRow, colNum++, safeBg(yearCalculation.empleadosInfonavit.getValue()), readOnlyField);

                colNum = 0;
                Row fonacotRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(fonacotRow, colNum++, "Retención de Fonacot", label);
                setCellStringStyled(fonacotRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(fonacotRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).empleadosFonacot.getValue()), editableField);
                }
                setCellDecimalStyled(fonacotRow, colNum++, safeBg(yearCalculation.empleadosFonacot.getValue()), readOnlyField);

                colNum = 0;
                Row perExentasRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(perExentasRow, colNum++, "Percepciones Exentas", label);
                setCellStringStyled(perExentasRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(perExentasRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).perExentasTrabajador.getValue()), editableField);
                }
                setCellDecimalStyled(perExentasRow, colNum++, safeBg(yearCalculation.perExentasTrabajador.getValue()), readOnlyField);

                colNum = 0;
                Row perExentas47Row = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(perExentas47Row, colNum++, "Percepciones Exentas Ded. al 47%", label);
                setCellStringStyled(perExentas47Row, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(perExentas47Row, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).perExentasTrabajadorDedAl47.getValue()), editableField);
                }
                setCellDecimalStyled(perExentas47Row, colNum++, safeBg(yearCalculation.perExentasTrabajadorDedAl47.getValue()), readOnlyField);

                colNum = 0;
                Row perExentas53Row = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(perExentas53Row, colNum++, "Percepciones Exentas Ded. al 53%", label);
                setCellStringStyled(perExentas53Row, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(perExentas53Row, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).perExentasTrabajadorDedAl53.getValue()), editableField);
                }
                setCellDecimalStyled(perExentas53Row, colNum++, safeBg(yearCalculation.perExentasTrabajadorDedAl53.getValue()), readOnlyField);
            }

            // SHEET IVA
            if ( yearCalculation.ivaIngresosPublico != null ) {
                // The IVA sheet has its own numbering: date headers in rows 0 and 1, data from row
                // 2. It has no report header, unlike the ISR sheet.
                sheet = createSheet(workbook, "IVA");
                var ivaFechasInicioRow = getOrCreateRow(sheet, 0);
                var ivaFechasFinRow = getOrCreateRow(sheet, 1);

                colNum = 2;
                for (Pair<Month, Month> month : bimesters) {
                    var fields = bimesterCalculations.get( month.getLeft() );
                    var style = fields.totalCalculado > 0 ? (fields.lockedByMonth.get( month.getLeft() ) ? centerGreenText : centerYellowText ) : centerRedText;
                    setCellStringStyled(ivaFechasInicioRow, colNum, fields.labelMesInicio.getText(), style );
                    setCellStringStyled(ivaFechasFinRow, colNum++, fields.labelMesFin.getText(), style );
                }
                setCellStringStyled(ivaFechasFinRow, colNum++, "TOTAL", centerText);

                rowNum = 2;
                colNum = 0;
                Row ivaIngresoPublicoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(ivaIngresoPublicoRow, colNum++, "Ingresos Público", label);
                setCellStringStyled(ivaIngresoPublicoRow, colNum++, "+", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(ivaIngresoPublicoRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaIngresosPublico.getValue()), editableField);
                }
                setCellDecimalStyled(ivaIngresoPublicoRow, colNum++, safeBg(yearCalculation.ivaIngresosPublico.getValue()), readOnlyField);

                // The breakdown block is detected by the year object's 16% income field being
                // non-null. The later IVA Cobrado to IVA a Favor block and the prior-periods block
                // use the same test.
                if ( yearCalculation.ivaIngresosCobradosTasaGeneral != null ) {
                    colNum = 0;
                    Row ingresoTasa16Row = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ingresoTasa16Row, colNum++, "Ingresos Tasa 16%", label);
                    setCellStringStyled(ingresoTasa16Row, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ingresoTasa16Row, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaIngresosCobradosTasaGeneral.getValue()), editableField);
                    }
                    setCellDecimalStyled(ingresoTasa16Row, colNum++, safeBg(yearCalculation.ivaIngresosCobradosTasaGeneral.getValue()), readOnlyField);

                    colNum = 0;
                    Row ingresoTasa8Row = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ingresoTasa8Row, colNum++, "Ingresos Tasa 8%", label);
                    setCellStringStyled(ingresoTasa8Row, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ingresoTasa8Row, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaIngresosCobradosTasa8.getValue()), editableField);
                    }
                    setCellDecimalStyled(ingresoTasa8Row, colNum++, safeBg(yearCalculation.ivaIngresosCobradosTasa8.getValue()), readOnlyField);

                    colNum = 0;
                    Row ingresoTasaCeroRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ingresoTasaCeroRow, colNum++, "Ingresos Tasa 0%", label);
                    setCellStringStyled(ingresoTasaCeroRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ingresoTasaCeroRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaIngresosCobradosTasaCero.getValue()), editableField);
                    }
                    setCellDecimalStyled(ingresoTasaCeroRow, colNum++, safeBg(yearCalculation.ivaIngresosCobradosTasaCero.getValue()), readOnlyField);

                    colNum = 0;
                    Row ingresoTasaExentaRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ingresoTasaExentaRow, colNum++, "Ingresos Exentos", label);
                    setCellStringStyled(ingresoTasaExentaRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ingresoTasaExentaRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaIngresosCobradosTasaExenta.getValue()), editableField);
                    }
                    setCellDecimalStyled(ingresoTasaExentaRow, colNum++, safeBg(yearCalculation.ivaIngresosCobradosTasaExenta.getValue()), readOnlyField);

                    colNum = 0;
                    Row pagado16Row = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(pagado16Row, colNum++, "Compras y Gastos Tasa 16%", label);
                    setCellStringStyled(pagado16Row, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(pagado16Row, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaEgresosPagadosTasaGeneral.getValue()), editableField);
                    }
                    setCellDecimalStyled(pagado16Row, colNum++, safeBg(yearCalculation.ivaEgresosPagadosTasaGeneral.getValue()), readOnlyField);

                    colNum = 0;
                    Row pagado8Row = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(pagado8Row, colNum++, "Compras y Gastos Tasa 8%", label);
                    setCellStringStyled(pagado8Row, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(pagado8Row, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaEgresosPagadosTasa8.getValue()), editableField);
                    }
                    setCellDecimalStyled(pagado8Row, colNum++, safeBg(yearCalculation.ivaEgresosPagadosTasa8.getValue()), readOnlyField);

                    colNum = 0;
                    Row pagadoCeroRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(pagadoCeroRow, colNum++, "Compras y Gastos Tasa del 0%", label);
                    setCellStringStyled(pagadoCeroRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(pagadoCeroRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaEgresosPagadosTasaCero.getValue()), editableField);
                    }
                    setCellDecimalStyled(pagadoCeroRow, colNum++, safeBg(yearCalculation.ivaEgresosPagadosTasaCero.getValue()), readOnlyField);

                    // The proportion has no year cell; only the six period values are written.
                    colNum = 0;
                    Row proporcionRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(proporcionRow, colNum++, "Proporcion Conforme a la LIVA", label);
                    setCellStringStyled(proporcionRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(proporcionRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaProporcion.getValue()), editableField);
                    }

                    colNum = 0;
                    Row ivaRetenidoRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ivaRetenidoRow, colNum++, "IVA que te Retuvieron", label);
                    setCellStringStyled(ivaRetenidoRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ivaRetenidoRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaRetencionVentas.getValue()), editableField);
                    }
                    setCellDecimalStyled(ivaRetenidoRow, colNum++, safeBg(yearCalculation.ivaRetencionVentas.getValue()), readOnlyField);
                }

                colNum = 0;
                Row ivaVentasGlobalesRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(ivaVentasGlobalesRow, colNum++, "IVA por Público", label);
                setCellStringStyled(ivaVentasGlobalesRow, colNum++, "+", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(ivaVentasGlobalesRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaVentasPublico.getValue()), editableField);
                }
                setCellDecimalStyled(ivaVentasGlobalesRow, colNum++, safeBg(yearCalculation.ivaVentasPublico.getValue()), readOnlyField);

                colNum = 0;
                Row tasaReduccionGlobalesRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(tasaReduccionGlobalesRow, colNum++, "% Reducción al Público", label);
                setCellStringStyled(tasaReduccionGlobalesRow, colNum++, "+", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(tasaReduccionGlobalesRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaTasaReduccion.getValue()), editableField);
                }

                if ( yearCalculation.ivaIngresosCobradosTasaGeneral != null ) {
                    colNum = 0;
                    Row ivaTrasladadoRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ivaTrasladadoRow, colNum++, "IVA Cobrado", label);
                    setCellStringStyled(ivaTrasladadoRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ivaTrasladadoRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaTrasladado.getValue()), editableField);
                    }
                    setCellDecimalStyled(ivaTrasladadoRow, colNum++, safeBg(yearCalculation.ivaTrasladado.getValue()), readOnlyField);

                    colNum = 0;
                    Row ivaAcreditableRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ivaAcreditableRow, colNum++, "IVA Acreditable", label);
                    setCellStringStyled(ivaAcreditableRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ivaAcreditableRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaAcreditable.getValue()), editableField);
                    }
                    setCellDecimalStyled(ivaAcreditableRow, colNum++, safeBg(yearCalculation.ivaAcreditable.getValue()), readOnlyField);

                    colNum = 0;
                    Row ivaAFavorRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ivaAFavorRow, colNum++, "IVA a Favor", label);
                    setCellStringStyled(ivaAFavorRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ivaAFavorRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaAFavor.getValue()), editableReadOnlyField);
                    }
                    setCellDecimalStyled(ivaAFavorRow, colNum++, safeBg(yearCalculation.ivaAFavor.getValue()), totalReadOnlyField);
                }

                colNum = 0;
                Row ivaACargoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(ivaACargoRow, colNum++, "IVA a Cargo", label);
                setCellStringStyled(ivaACargoRow, colNum++, "+", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(ivaACargoRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaACargo.getValue()), editableReadOnlyField);
                }
                setCellDecimalStyled(ivaACargoRow, colNum++, safeBg(yearCalculation.ivaACargo.getValue()), totalReadOnlyField);

                if ( yearCalculation.ivaIngresosCobradosTasaGeneral != null ) {
                    colNum = 0;
                    Row ivaAFavorPAntRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ivaAFavorPAntRow, colNum++, "IVA a Favor Periodos Anteriores", label);
                    setCellStringStyled(ivaAFavorPAntRow, colNum++, "-", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ivaAFavorPAntRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaAFavorPeriodosAnteriores.getValue()), editableField);
                    }
                    setCellDecimalStyled(ivaAFavorPAntRow, colNum++, safeBg(yearCalculation.ivaAFavorPeriodosAnteriores.getValue()), readOnlyField);

                    colNum = 0;
                    Row ivaAPagarRow = getOrCreateRow(sheet, rowNum++);
                    setCellStringStyled(ivaAPagarRow, colNum++, "IVA a Pagar", label);
                    setCellStringStyled(ivaAPagarRow, colNum++, "+", labelCenter);
                    for (Pair<Month, Month> month : bimesters) {
                        setCellDecimalStyled(ivaAPagarRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).ivaAPagar.getValue()), editableReadOnlyField);
                    }
                    setCellDecimalStyled(ivaAPagarRow, colNum++, safeBg(yearCalculation.ivaAPagar.getValue()), totalReadOnlyField);
                }
            }

            // SHEET IEPS
            if ( yearCalculation.iepsIngresosPublico != null ) {
                // Written only when the year object has IEPS fields. It uses the same header
                // layout and start row as the IVA sheet.
                sheet = createSheet(workbook, "IEPS");
                var iepsFechasInicioRow = getOrCreateRow(sheet, 0);
                var iepsFechasFinRow = getOrCreateRow(sheet, 1);

                colNum = 2;
                for (Pair<Month, Month> month : bimesters) {
                    var fields = bimesterCalculations.get( month.getLeft() );
                    var style = fields.totalCalculado > 0 ? (fields.lockedByMonth.get( month.getLeft() ) ? centerGreenText : centerYellowText ) : centerRedText;
                    setCellStringStyled(iepsFechasInicioRow, colNum, fields.labelMesInicio.getText(), style );
                    setCellStringStyled(iepsFechasFinRow, colNum++, fields.labelMesFin.getText(), style );
                }
                setCellStringStyled(iepsFechasFinRow, colNum++, "TOTAL", centerText);

                rowNum = 2;

                colNum = 0;
                Row iepsIngresoPublicoRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(iepsIngresoPublicoRow, colNum++, "Ingresos Público", label);
                setCellStringStyled(iepsIngresoPublicoRow, colNum++, "+", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(iepsIngresoPublicoRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).iepsIngresosPublico.getValue()), editableField);
                }
                setCellDecimalStyled(iepsIngresoPublicoRow, colNum++, safeBg(yearCalculation.iepsIngresosPublico.getValue()), readOnlyField);

                colNum = 0;
                Row iepsVentasGlobalesRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(iepsVentasGlobalesRow, colNum++, "IEPS por Público", label);
                setCellStringStyled(iepsVentasGlobalesRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(iepsVentasGlobalesRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).iepsVentasPublico.getValue()), editableField);
                }
                setCellDecimalStyled(iepsVentasGlobalesRow, colNum++, safeBg(yearCalculation.iepsVentasPublico.getValue()), readOnlyField);

                colNum = 0;
                Row tasaReduccionGlobalesRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(tasaReduccionGlobalesRow, colNum++, "Porcentaje Reducción", label);
                setCellStringStyled(tasaReduccionGlobalesRow, colNum++, "*", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(tasaReduccionGlobalesRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).iepsTasaReduccion.getValue()), editableField);
                }

                colNum = 0;
                Row iepsReduccionIepsRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(iepsReduccionIepsRow, colNum++, "Reducción", label);
                setCellStringStyled(iepsReduccionIepsRow, colNum++, "-", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(iepsReduccionIepsRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).iepsReduccion.getValue()), editableField);
                }
                setCellDecimalStyled(iepsReduccionIepsRow, colNum++, safeBg(yearCalculation.iepsReduccion.getValue()), readOnlyField);

                colNum = 0;
                Row iepsACargoIepsRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(iepsACargoIepsRow, colNum++, "IEPS a Cargo", label);
                setCellStringStyled(iepsACargoIepsRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(iepsACargoIepsRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).iepsACargo.getValue()), editableField);
                }
                setCellDecimalStyled(iepsACargoIepsRow, colNum++, safeBg(yearCalculation.iepsACargo.getValue()), readOnlyField);

                colNum = 0;
                Row iepsAPagarIepsRow = getOrCreateRow(sheet, rowNum++);
                setCellStringStyled(iepsAPagarIepsRow, colNum++, "Cantidad a Pagar", label);
                setCellStringStyled(iepsAPagarIepsRow, colNum++, "=", labelCenter);
                for (Pair<Month, Month> month : bimesters) {
                    setCellDecimalStyled(iepsAPagarIepsRow, colNum++, safeBg(bimesterCalculations.get( month.getLeft() ).iepsAPagar.getValue()), editableField);
                }
                setCellDecimalStyled(iepsAPagarIepsRow, colNum++, safeBg(yearCalculation.iepsAPagar.getValue()), readOnlyField);
            }

            // writeWorkbookToFile's result is passed straight to openFile, so the spreadsheet
            // opens only after it has been written.
            GuiUtils.openFile( writeWorkbookToFile(workbook, temporal) );
        }catch ( Exception ex ) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calculates one period from CFDI data, writes every derived amount into its fields, saves the
     * result and refreshes the year totals. Checks run first and throw with a user-facing message,
     * so nothing is queried or changed until the configuration and the months' open state are
     * confirmed.
     */
    void calculateBimester( CalculoImpuestosFields fields ) {
        var year = ((Number )yearSelector.getSelectedItem()).intValue();
        // The checks run in this order: cutoff date present, at least one IVA rate enabled, an IVA
        // activity index set. The first failing check decides which message the user sees.
        if ( fields.cutoffDate == null )
            throw new RuntimeException("No ha indicado la fecha de ingreso al régimen");
        if ( !fields.aplicaIvaTasa16 && !fields.aplicaIvaTasa8 && !fields.aplicaIvaTasa0 )
            throw new RuntimeException("No se ha configurado ninguna tasa de IVA");
        if ( fields.ivaIndex == 0 )
            throw new RuntimeException("No se ha configurado la actividad para IVA");
        // Both months of the period are checked. If validarRangoPoliza reports either one, the
        // calculation is refused and that month is named in the message.
        if ( getCatalogoDao().validarRangoPoliza( year, fields.monthRange.getLeft().getValue() ) )
            throw new RuntimeException("El mes '" + fields.getLeftMonthName() + "' ha sido cerrado");
        if ( getCatalogoDao().validarRangoPoliza( year, fields.monthRange.getRight().getValue() ) )
            throw new RuntimeException("El mes '" + fields.getRightMonthName() + "' ha sido cerrado");
        // Asks for confirmation only when the period already has a saved calculation. Cancelling
        // returns before any query, so the fields and the saved record stay as they were.
        if ( fields.totalCalculado > 0 && JOptionPane.showConfirmDialog(getWindow(), "¿Desea recalcular el bimestre?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION )
            return;

        // The period is identified by its first month only. The service works out the totals from
        // that YearMonth and a false flag.
        CalculoIncorporacionFiscalDirectoDto resultado = getCatalogoDao().calcularIncorporacionFiscal( YearMonth.of(year, fields.monthRange.getLeft() ), false );

        // Each source amount is rounded to zero decimal places before use, so the tax arithmetic
        // below works on whole units.
        var ingresosCobrados = bgRound( resultado.getIngresos(), 0 );
        var publicoGlobal = bgRound( resultado.getPublico(), 0 );
        var ivaCobrado = bgRound( bgAdd(resultado.getIva8Cobrado(), resultado.getIva16Cobrado()), 0 );
        var egresosPagados = bgRound( resultado.getEgresos(), 0 );
        var ivaPagado = bgRound( bgAdd(resultado.getIva8Pagado(), resultado.getIva16Pagado()), 0 );
        var iepsPagado = bgRound( resultado.getIepsPagado(), 0 );
        var ishPagado = bgRound( resultado.getIshPagado(), 0 );
        var otrosImpuestosPagados = bgRound( resultado.getOtrosImpuestosPagado(), 0 );
        var nominaOtrasPercepciones = bgRound( resultado.getGastosNomina(), 0 );
        var reparacionPtu = bgRound( resultado.getPtu(), 0 );
        var isrRetenidoActividad = bgRound( resultado.getIsrQueMeRetuvieron(), 0 );

        var ivaTasa = ZERO;
        // Indexes 1 to 5 each pick a different stored decimal rate. Index 0 was already rejected
        // above; any higher index leaves the rate at ZERO, so the público IVA becomes zero.
        if ( fields.ivaIndex == 1 )
            ivaTasa = getCompanyService().findDecimalByName("__230__");
        else if ( fields.ivaIndex == 2 )
            ivaTasa = getCompanyService().findDecimalByName("__231__");
        else if ( fields.ivaIndex == 3 )
            ivaTasa = getCompanyService().findDecimalByName("__232__");
        else if ( fields.ivaIndex == 4 )
            ivaTasa = getCompanyService().findDecimalByName("__233__");
        else if ( fields.ivaIndex == 5 )
            ivaTasa = getCompanyService().findDecimalByName("__234__");

        var iepsTasa = ZERO;
        // The IEPS rate is chosen from isrIndex values 6 to 14, and only when the new-style IEPS
        // applies. Any other index keeps a zero rate, so the IEPS rows come out as zero.
        if ( !fields.hasIepsOld && fields.hasIeps ) {
            if (fields.isrIndex == 6)
                iepsTasa = getCompanyService().findDecimalByName("__235__");
            else if (fields.isrIndex == 7)
                iepsTasa = getCompanyService().findDecimalByName("__236__");
            else if (fields.isrIndex == 8)
                iepsTasa = getCompanyService().findDecimalByName("__237__");
            else if (fields.isrIndex == 9)
                iepsTasa = getCompanyService().findDecimalByName("__238__");
            else if (fields.isrIndex == 10)
                iepsTasa = getCompanyService().findDecimalByName("__239__");
            else if (fields.isrIndex == 11)
                iepsTasa = getCompanyService().findDecimalByName("__240__");
            else if (fields.isrIndex == 12)
                iepsTasa = getCompanyService().findDecimalByName("__241__");
            else if (fields.isrIndex == 13)
                iepsTasa = getCompanyService().findDecimalByName("__242__");
            else if (fields.isrIndex == 14)
                iepsTasa = getCompanyService().findDecimalByName("__243__");
        }

        // Two reduction rates from the cutoff date, the year and the period number. The ISR one is
        // used for income tax. The collection one, which also depends on reduccionCobro, is used
        // for IVA and IEPS.
        var tasaReduccion = TaxUtils.getRifRate( fields.cutoffDate, year, fields.periodo );
        var tasaReduccionCobro = TaxUtils.getRifRateOrDefault( fields.cutoffDate, year, fields.periodo, fields.reduccionCobro );
        // These three amounts are user-typed values read back from the editable fields. safeBg
        // turns each field's value into the BigDecimal used in the sums below.
        var isrOtrasDeducciones = safeBg( fields.isrOtrasDeducciones.getValue() );
        var isrDifGastosMayoresPAnt = safeBg( fields.isrDifGastosMayoresPeriodosAnteriores.getValue() );
        var isrIngresosOtros = safeBg( fields.isrIngresosOtros.getValue() );

        // Total income is CFDI income plus público sales plus other income typed by the user.
        var isrIngresosTotales = bgAdd( ingresosCobrados, publicoGlobal, isrIngresosOtros);
        var isrEgresosTotales = bgAdd(egresosPagados, isrOtrasDeducciones);
        // Optional deductions depend on the flags. IVA paid counts here only when hasIvaRetenido
        // is set, and in that case the IVA section below gives it no credit. The same IVA is
        // therefore never used both as a deduction and as a credit.
        if ( fields.hasIvaRetenido )
            isrEgresosTotales = bgAdd(isrEgresosTotales, ivaPagado);
        if ( fields.hasIepsOld )
            isrEgresosTotales = bgAdd(isrEgresosTotales, iepsPagado);
        if ( fields.hasIsh )
            isrEgresosTotales = bgAdd(isrEgresosTotales, ishPagado);
        // Other taxes and payroll are always added to the expenses, whatever hasEmpleados says;
        // that flag only decides whether the payroll field is shown. PTU is then added to form the
        // full expense sum.
        isrEgresosTotales = bgAdd( bgAdd(isrEgresosTotales, otrosImpuestosPagados), nominaOtrasPercepciones );
        var sumaTotalGastos = bgAdd( isrEgresosTotales, reparacionPtu );

        // With income 100,000 and expenses 120,000, the loss is 20,000 and profit stays zero. With
        // expenses 60,000 and 10,000 carried over from earlier periods, the loss is zero, the
        // limit is 70,000 and profit is 30,000.
        var perdidaFiscal = gt( sumaTotalGastos, isrIngresosTotales) ? bgDel(sumaTotalGastos, isrIngresosTotales) : ZERO;
        // This local limit is expenses plus the carried-over excess, and it is not the tariff
        // limit shown in isrLimiteInferior. Profit is set only when there is no loss and this
        // limit is strictly below income.
        var limiteInferior = bgAdd( sumaTotalGastos, isrDifGastosMayoresPAnt );
        var utilidadFiscal = ZERO;
        if ( eqZero( perdidaFiscal ) && lt( limiteInferior, isrIngresosTotales ) )
            utilidadFiscal = bgDel( isrIngresosTotales, limiteInferior );

        // The collected-income row shows CFDI income plus público sales, leaving out the
        // user-typed other income, which has its own row.
        fields.isrIngresosCobrados.setValue( bgAdd(ingresosCobrados, publicoGlobal) );
        fields.isrIngresosTotal.setValue( isrIngresosTotales );
        fields.isrEgresosPagados.setValue( egresosPagados );
        if ( fields.hasIvaRetenido )
            fields.isrEgresosIvaPagado.setValue( ivaPagado );
        if ( fields.hasIepsOld )
            fields.isrEgresosIepsPagado.setValue( iepsPagado );
        if ( fields.hasIsh )
            fields.isrEgresosIshPagado.setValue( ishPagado );
        fields.isrEgresosOtrosImpuestosPagado.setValue( otrosImpuestosPagados );
        if ( fields.hasEmpleados ) {
            fields.isrGastosNomina.setValue( nominaOtrasPercepciones );
            fields.isrPtu.setValue( reparacionPtu );
        }
        fields.isrEgresosTotal.setValue( isrEgresosTotales );
        fields.isrUtilidad.setValue( utilidadFiscal );
        // The current period's excess of expenses over income goes into the Dif. Gastos Mayores
        // row. The carried-over value typed by the user stays in its own field.
        fields.isrDifGastosMayores.setValue( perdidaFiscal );

        // The tariff array holds the table values at indexes 1 to 5 and the determined tax at
        // index 6. Index 0 is not read here.
        var isrTabla = TaxUtils.computeIsrIncorporation( getCompanyService(), year, utilidadFiscal );
        var isrDeterminado = isrTabla[6];

        // Withheld ISR is subtracted first, then the reduction is applied to what is left, and a
        // negative result is clamped to zero. With 1,000 determined, 200 withheld and a reduction
        // of 320 on the remaining 800, 480 is payable.
        if ( gtZero( isrDeterminado ) ) {
            isrDeterminado = bgDel( isrDeterminado, isrRetenidoActividad );
            isrDeterminado = bgDel( isrDeterminado, bgRound( bgAmountOfPercent( isrDeterminado, tasaReduccion ), 0));
            if ( ltZero( isrDeterminado ) )
                isrDeterminado = ZERO;
        }

        // The tariff cells show the table values. isrDeterminado shows the determined tax before
        // withholding and reduction, while isrPorPagar shows the adjusted amount.
        fields.isrLimiteInferior.setValue( isrTabla[1] );
        fields.isrBaseExcedente.setValue( isrTabla[2] );
        fields.isrPorcentajeExcedente.setValue( isrTabla[3] );
        fields.isrExcedente.setValue( isrTabla[4] );
        fields.isrCuotaFija.setValue( isrTabla[5] );
        fields.isrDeterminado.setValue( isrTabla[6] );
        fields.isrRetenido.setValue( isrRetenidoActividad);
        fields.isrTasaReduccion.setValue( tasaReduccion );
        fields.isrPorPagar.setValue( isrDeterminado );

        var baseIva16Cobrada = bgRound( resultado.getBaseIva16Cobrado(), 0 );
        var baseIva8Cobrada = bgRound( resultado.getBaseIva8Cobrado(), 0 );
        var baseCeroCobrada = bgRound( resultado.getBaseIvaCeroCobrado(), 0 );
        var baseExentaCobrada = bgRound( resultado.getBaseIvaExentoCobrado(), 0 );
        // With hasIvaRetenido set, the purchase bases are zero because that IVA was already taken
        // as an ISR deduction above. The income bases are always filled.
        var baseIva16Pagada = !fields.hasIvaRetenido ? bgRound( resultado.getBaseIva16Pagado(), 0) : ZERO;
        var baseIva8Pagada = !fields.hasIvaRetenido ? bgRound( resultado.getBaseIva8Pagado(), 0) : ZERO;
        var baseCeroPagada = !fields.hasIvaRetenido ? bgRound( resultado.getBaseIvaCeroPagado(), 0) : ZERO;
        var ivaRetenido = bgRound( resultado.getIvaQueMeRetuvieron(), 0 );

        if ( fields.hasEmpleados ) {
            fields.empleadosIsr.setValue( bgRound( resultado.getIsrRetenidoSueldos(), 0) );
            fields.empleadosReintegroIsr.setValue( bgRound( resultado.getIsrReintegrado(), 0) );
            fields.empleadosCompensacionIsr.setValue( bgRound( resultado.getIsrCompensado(), 0) );

            // Net payroll ISR is worked out from the three fields just written, read back through
            // readFieldAmount, so it reflects the rounded values shown.
            fields.empleadosIsrNeto.setValue( subtractAmounts( readFieldAmount(fields.empleadosIsr), readFieldAmount(fields.empleadosReintegroIsr), readFieldAmount(fields.empleadosCompensacionIsr) ) );
            fields.empleadosSubsidio.setValue( bgRound( resultado.getSubsidioEmpleo(), 0 ) );
            fields.empleadosImss.setValue( bgRound( resultado.getImss(), 0 ) );
            fields.empleadosInfonavit.setValue( bgRound( resultado.getInfonavit(), 0 ) );
            fields.empleadosFonacot.setValue( bgRound( resultado.getFonacot(), 0 ) );

            fields.perExentasTrabajador.setValue( bgRound( resultado.getNominaExento(), 0 ) );
            fields.perExentasTrabajadorDedAl47.setValue( bgRound( resultado.getNominaExentoAl47(), 0 ) );
            fields.perExentasTrabajadorDedAl53.setValue( bgRound( resultado.getNominaExentoAl53(), 0 ) );
        }

        // IVA on público sales is worked out at the rate chosen above, on público sales plus other
        // income. The row shows the amount before the collection reduction.
        var totalValue = bgAdd(publicoGlobal, isrIngresosOtros);
        var ivaValue = bgAmountOfPercent(totalValue, ivaTasa);
        var ivaAFavorAnterior = safeBg(fields.ivaAFavorPeriodosAnteriores.getValue());

        fields.ivaIngresosPublico.setValue( totalValue );
        if ( !fields.hasIeps ) {
            fields.ivaIngresosCobradosTasaGeneral.setValue( baseIva16Cobrada );
            fields.ivaIngresosCobradosTasa8.setValue( baseIva8Cobrada );
            fields.ivaIngresosCobradosTasaCero.setValue( baseCeroCobrada );
            fields.ivaIngresosCobradosTasaExenta.setValue( baseExentaCobrada );
            fields.ivaEgresosPagadosTasaGeneral.setValue( baseIva16Pagada );
            fields.ivaEgresosPagadosTasa8.setValue( baseIva8Pagada );
            fields.ivaEgresosPagadosTasaCero.setValue( baseCeroPagada );
            fields.ivaProporcion.setValue( ONE);
            fields.ivaRetencionVentas.setValue( ivaRetenido );
        }
        fields.ivaVentasPublico.setValue( ivaValue );
        fields.ivaTasaReduccion.setValue( tasaReduccionCobro );

        // The collection reduction is taken off the público IVA. The reduced value is used for the
        // payable below, while the row shown above keeps the unreduced figure.
        var ivaReduccion = bgAmountOfPercent(ivaValue, tasaReduccionCobro);
        ivaValue = bgDel(ivaValue, ivaReduccion);

        if ( !fields.hasIeps ) {
            var ivaProporcion = ONE;
            // With público 20,000 and bases of 60,000 at 16% and 20,000 at 0%, the proportion is
            // 80,000 over 100,000, giving 0.8. With no público amount it stays ONE and all paid
            // IVA counts.
            if ( gtZero(totalValue) )
                ivaProporcion = bgRound( bgDivide(bgAdd(baseIva16Cobrada, baseIva8Cobrada, baseCeroCobrada, baseExentaCobrada), bgAdd(totalValue, baseIva16Cobrada, baseIva8Cobrada, baseCeroCobrada, baseExentaCobrada)), 4, 1 );
            var ivaPorPagar = ZERO;
            var ivaAFavor = ZERO;
            // Paid IVA scaled by the proportion and rounded to two decimals. With 10,000 paid and
            // a proportion of 0.8 it gives 8,000. When hasIvaRetenido is set it is zero.
            var ivaPagadoProporcional = !fields.hasIvaRetenido ? bgRound( bgMuliply(ivaPagado, ivaProporcion), 2 ) : ZERO;
            // Despite its name, this local value is the IVA owed: reduced público IVA plus IVA
            // collected on CFDIs, minus IVA withheld by customers. It is then compared with the
            // proportional IVA paid.
            var ivaAcreditable = bgDel( bgAdd(ivaValue, ivaCobrado), ivaRetenido );
            if ( gt(ivaPagadoProporcional, ivaAcreditable) )
                ivaAFavor = bgDel(ivaPagadoProporcional, ivaAcreditable);
            else
                ivaPorPagar = bgDel(ivaAcreditable, ivaPagadoProporcional);
            var ivaAPagar = ivaPorPagar;
            // A prior credit only lowers a positive payable and never produces a negative one.
            // With 5,000 payable and 2,000 credit, 3,000 is to pay; with a 7,000 credit, zero.
            if ( gtZero(ivaPorPagar) && gtZero( ivaAFavorAnterior) ) {
                if ( gt(ivaAFavorAnterior, ivaPorPagar) )
                    ivaAPagar = ZERO;
                else
                    ivaAPagar = bgDel( ivaPorPagar, ivaAFavorAnterior );
            }
            // ivaAcreditable is given the proportional IVA paid and ivaACargo the payable before
            // the prior credit; ivaAPagar holds the payable after it.
            fields.ivaTrasladado.setValue( ivaCobrado );
            fields.ivaAcreditable.setValue( ivaPagadoProporcional );
            fields.ivaAFavor.setValue( ivaAFavor );
            fields.ivaACargo.setValue( ivaPorPagar );
            fields.ivaAPagar.setValue( ivaAPagar );
        } else {
            // Without the breakdown, only the reduced público IVA is charged, and no credit or
            // proportion is worked out.
            fields.ivaACargo.setValue( ivaValue );
        }

        if ( !fields.hasIepsOld && fields.hasIeps ) {
            // IEPS on público sales plus other income, rounded to whole units. The same collection
            // reduction rate is applied to it, and the result is shown both as the amount charged
            // and the amount to pay.
            var iepsValue = bgRound( bgAmountOfPercent(totalValue, iepsTasa), 0 );
            var iepsReduccion = bgRound( bgAmountOfPercent( iepsValue, tasaReduccionCobro ), 0 );
            var iepsQueMeCargan = subtractAmounts( iepsValue, iepsReduccion );
            fields.iepsIngresosPublico.setValue( totalValue );
            fields.iepsVentasPublico.setValue( iepsValue );
            fields.iepsTasaReduccion.setValue( tasaReduccionCobro );
            fields.iepsReduccion.setValue( iepsReduccion );
            fields.iepsACargo.setValue( iepsQueMeCargan );
            fields.iepsAPagar.setValue( iepsQueMeCargan );
        }

        // A period with no saved calculation gets a new record from saveEjercicioCodigo, whose
        // result goes to setCalculoStatus. An existing one has its JSON replaced through
        // setEjercicioNota, keyed by totalCalculado.
        JSONObject json = fields.toJson();
        if ( fields.totalCalculado == 0 )
            fields.setCalculoStatus( getRecordService().saveEjercicioCodigo( "F", "Incorporación Fiscal", year, fields.getLeftMonthName(), null, json.toString()) );
        else
            getRecordService().setEjercicioNota(fields.totalCalculado, json.toString());
        // Totals are recalculated only after the fields are written and saved, so the year column
        // includes this period's new values.
        recalculateTotals();
        JOptionPane.showMessageDialog(getWindow(), "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the monthly report for a period that has already been calculated. A period with no
     * saved calculation is refused with an exception before any report parameters are built.
     */
    void openReport(CalculoImpuestosFields fields) {
        if ( fields.totalCalculado == 0 )
            throw new RuntimeException("No se ha realizado el cálculo del periodo");
        var year = ((Number )yearSelector.getSelectedItem()).intValue();
        var parameters = new HashMap<String, Object>();
        parameters.put("aplicaPara", "Incorporación Fiscal");
        // The report is addressed by the period's first month within the selected year, matching
        // how calculateBimester asked for the data.
        parameters.put("mes", YearMonth.of( year, fields.monthRange.getLeft() ));
        getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class, parameters);
    }

}
