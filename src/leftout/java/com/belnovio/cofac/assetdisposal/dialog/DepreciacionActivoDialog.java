/*
 * Shows one fixed asset's depreciation records as a grid of months grouped in year tabs, and lets
 * the user post or link journal entries (pólizas) and payments (egresos), compute or reset each
 * month's update, and export the grid to a spreadsheet or email it. buildContent loads the records
 * by date, groups them into depreciacionesPorAnio by year and month with one DepreciationRowPanel
 * per record, and lays each year out with buildYearPanel. The handlers call the services, reload
 * or patch the row's record, refresh its fields, fire a property change on the row and rerun
 * updateYearTotals. buildExcelFile reads the same map and the tab titles, so it needs buildContent
 * to have run first.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.PolizaMovementBuilder;
import com.belnovio.cofac.accounting2.PolizaTemplate;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.springframework.util.Assert;

/**
 * Dialog over a single ActivoFijoDto; every grid, export and handler works on the records of that
 * one asset.
 */
public class DepreciacionActivoDialog extends BaseDialog {

    /**
     * Collaborators are kept for the dialog's lifetime and passed on to the póliza editor, the
     * payment dialog and the helper utilities.
     */
    ConfigService companyService;
    DataService configService;
    CrudFacade activoFijoService;
    AppContext sessionContext;
    /**
     * Asset being shown; it must be non-null, since the constructor reads its folio, and
     * refreshInpc writes a new acquisition INPC back into it.
     */
    ActivoFijoDto activoFijo;

    JTextField fechaAdquisicionField;
    LinkLabel inpcLink;
    BigDecimalTextField inpcField;
    BigDecimalTextField montoContableField;
    BigDecimalTextField montoFiscalField;
    BigDecimalTextField porcentajeField;

    /**
     * Year to month to row panel, filled once in buildContent; a month with no record has no key,
     * and each year key has at least one month.
     */
    Map<Integer, Map<Month, DepreciationRowPanel>> depreciacionesPorAnio;

    /**
     * Tab titles are bare year numbers, added in ascending order, and buildExcelFile parses them
     * back to find each year's months.
     */
    JideTabbedPane yearTabs;

    /**
     * Only stores collaborators and header texts; the fields and tabs are built later in
     * buildContent.
     */
    public DepreciacionActivoDialog(Window parent, ConfigService companyService, DataService configService, CrudFacade activoFijoService, AppContext sessionContext, ActivoFijoDto activoFijo) {
        super(parent);
        this.companyService = companyService;
        this.configService = configService;
        this.activoFijoService = activoFijoService;
        this.sessionContext = sessionContext;
        this.activoFijo = activoFijo;
        setTitle("Depreciaciones");
        setHeaderTitle("Activo Fijo: " + activoFijo.getFolio());
        setHeaderSubtitle(activoFijo.getDescripcion());
    }

    @Override
    protected JComponent buildContent() {
        // Only records of this asset are loaded.
        var filter = FilterBuilder.filterEq("e.activofijo_id", activoFijo.getId());
        // Ascending date order matters: it makes the years list ascending and the running saldo
        // cumulative in time.
        List<ActivoFijoDepreciacionDto> deps = configService.findDepreciaciones(filter, Order.toList(Order.asc("e.fecha")), -1, -1);
        depreciacionesPorAnio = new HashMap<>();
        var years = new ArrayList<Integer>();
        // Running total of accounting depreciation across all earlier records, years included;
        // each row gets the total before its own amount, so amounts of 100, 100 and 100 give rows
        // starting at 0, 100 and 200.
        var saldo = NumericUtils.ZERO;
        for (var dep : deps) {
            var date = LocalDateUtils.toLocalDate(dep.getFecha());
            // The first record of a year creates that year's month map and records the year for
            // tab creation.
            var months = depreciacionesPorAnio.get(date.getYear());
            if (months == null) {
                depreciacionesPorAnio.put(date.getYear(), months = new HashMap<>());
                years.add(date.getYear());
            }
            // A second record in the same year and month replaces the first in the map, while
            // saldo still counts both amounts.
            months.put(date.getMonth(), new DepreciationRowPanel(this, dep, saldo));
            saldo = CurrencyUtils.sum(saldo, dep.getDepreciacionContable());
        }

        yearTabs = new JideTabbedPane();
        yearTabs.setShowCloseButtonOnTab(false);
        yearTabs.setShowCloseButtonOnSelectedTab(false);
        yearTabs.setTabShape(1);
        // Each buildYearPanel call also runs updateYearTotals, so pending payment totals are ready
        // before the dialog is shown.
        for (var year : years) {
            yearTabs.addTab(Integer.toString(year), buildYearPanel(year));
        }

        // general info
        fechaAdquisicionField = GuiUtils.createTextField();
        inpcLink = GuiUtils.createLinkLabel(Color.blue);
        inpcLink.setText("INPC Adquisición");
        inpcLink.setUnderline(true);
        inpcField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoContableField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoFiscalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        porcentajeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        // Four label and field pairs across the top, with the export and email buttons spanning
        // the two header rows, then the tabs in the growing row and the button panel at the
        // bottom.
        var panel = new JPanel(new MigLayout("insets 10",
                "[]5[70!] 10 []5[80!] 10 []5[80!] 20 []5[] [fill,grow]",
                "[]3[]3[fill,grow]15[]"));

        panel.add(GuiUtils.createBoldLabel("Fecha Adquisición"), "al r");
        panel.add(GuiUtils.setReadOnly(fechaAdquisicionField), "growx");
        panel.add(GuiUtils.createBoldLabel("Monto Contable"), "al r");
        panel.add(GuiUtils.setReadOnly(montoContableField), "growx");
        panel.add(GuiUtils.createBoldLabel("% Dep Anual"), "al r");
        panel.add(GuiUtils.setReadOnly(porcentajeField), "growx");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExcelExportAction(this))), "spany 2");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailAction(this))), "spany 2, wrap");
        panel.add(inpcLink, "al r");
        panel.add(GuiUtils.setReadOnly(inpcField), "growx");
        panel.add(GuiUtils.createBoldLabel("Monto Fiscal"), "al r");
        panel.add(GuiUtils.setReadOnly(montoFiscalField), "growx, wrap");

        // The tabs span every column and take the row that grows with the dialog.
        panel.add(yearTabs, "span, grow, wrap 15");

        panel.add(createButtonPanel(), "span, growx 0, al c");

        // init panel values
        fechaAdquisicionField.setText(FormatUtils.SimpleDateFormat.format(activoFijo.getFechaAdquisicion()));
        inpcField.setValue(activoFijo.getInpcAdquisicion() != null ? activoFijo.getInpcAdquisicion() : null);
        montoContableField.setValue(activoFijo.getMoi());
        // Fiscal amount is left blank when the asset has an immediate deduction; otherwise the
        // fiscal cap is shown if set, else the original investment amount.
        montoFiscalField.setValue(activoFijo.getDeduccionInmediata() != null ? null : activoFijo.getTopeFiscal() != null ? activoFijo.getTopeFiscal() : activoFijo.getMoi());
        porcentajeField.setValue(activoFijo.getPorcentajeDepreciacion());

        // listeners
        inpcLink.addMouseListener(new RefreshInpcListener(this));

        return panel;
    }

    /**
     * Builds one tab: two header rows, then exactly twelve month rows from January to December; a
     * month with a record gets its full set of fields and buttons, and a month without one gets
     * only its name and an empty read-only field.
     */
    private JPanel buildYearPanel(int year) {
        var months = depreciacionesPorAnio.get(year);
        // Only the month of this value is used for lookups and labels; the year fixes the tab.
        var monthDate = YearMonth.of(year, Month.JANUARY);
        // Full month name in the default locale, capitalized when it is added.
        var df = DateTimeFormatter.ofPattern("MMMM");

        // Column groups follow the headers below: month, three accounting columns, póliza number
        // and its four buttons, two fiscal columns, four update columns, two update buttons, two
        // payment columns and four payment buttons.
        var infoPanel = new JPanel(new MigLayout("insets 5",
                "[] 2 [80!]2[80!]2[80!] 2 [40!]2[]2[]2[]2[] 2[]2 [80!]2[80!] 5 [40!]2[60!]2[60!]2[80!] 2[]2[] 5 [80!]2[80!]2[]2[]2[]2[]"
        ));

        infoPanel.add(GuiUtils.createBoldLabel("Mes"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("Depreciación Contable"), "span 3, al c");
        // The vertical separator skips five cells and spans all rows, splitting the accounting
        // block from the rest.
        infoPanel.add(new JSeparator(SwingConstants.VERTICAL), "skip 5, spany, growy");
        infoPanel.add(GuiUtils.createBoldLabel("Depreciación Fiscal"), "span 2, al c");
        infoPanel.add(GuiUtils.createBoldLabel("Cálculo de la Actualización"), "span 4, al c");
        infoPanel.add(GuiUtils.createBoldLabel("Información del Egreso"), "skip 2, span 5, al c, wrap");

        infoPanel.add(GuiUtils.createBoldLabel("Del Mes"), "skip 1, al c");
        infoPanel.add(GuiUtils.createBoldLabel("Acumulado"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("Por Depreciar"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("Póliza"), "span 5, al c");
        infoPanel.add(GuiUtils.createBoldLabel("Del Mes"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("Acumulado"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("UMPM"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("INPC"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("Factor"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("Actualización"), "al c");
        infoPanel.add(GuiUtils.createBoldLabel("Monto"), "skip 2, al c");
        infoPanel.add(GuiUtils.createBoldLabel("Acumulado"), "al c, wrap 10");

        for (var i = 0; i < 12; i++) {
            var depr = months.get(monthDate.getMonth());
            if (depr != null) {
                infoPanel.add(GuiUtils.createSimpleLabel(StringUtils.capitalize(monthDate.format(df))));
                // The row panel itself fills the first value cell, ahead of its accumulated and
                // remaining fields.
                infoPanel.add(GuiUtils.setReadOnly(depr), "growx");
                infoPanel.add(GuiUtils.setReadOnly(depr.adjustedField), "growx");
                infoPanel.add(GuiUtils.setReadOnly(depr.balanceField), "growx");
                infoPanel.add(depr.policyLabel, "al r");

                // Every button gets both the dialog and this row, so its handler acts on this
                // month's record.
                infoPanel.add(GuiUtils.createButton(new CreatePolizaAction(this, depr)));
                infoPanel.add(GuiUtils.createButton(new EditarPolizaAction(this, depr)));
                infoPanel.add(GuiUtils.createButton(new DeletePolizaAction(this, depr)));
                infoPanel.add(GuiUtils.createButton(new LinkPolizaAction(this, depr)));

                infoPanel.add(GuiUtils.setReadOnly(depr.fiscalField), "growx");
                infoPanel.add(GuiUtils.setReadOnly(depr.fiscalAccumField), "growx");
                infoPanel.add(GuiUtils.setReadOnly(depr.lastMonthField), "growx");
                infoPanel.add(GuiUtils.setReadOnly(depr.inpcField), "growx");
                infoPanel.add(GuiUtils.setReadOnly(depr.factorField), "growx");
                infoPanel.add(GuiUtils.setReadOnly(depr.updateAmountField), "growx");

                infoPanel.add(GuiUtils.createButton(new RecalculateAction(this, depr)));
                infoPanel.add(GuiUtils.createButton(new EditarPagoAction(this, depr)));
                infoPanel.add(GuiUtils.setReadOnly(depr.paymentField), "growx");
                infoPanel.add(GuiUtils.setReadOnly(depr.pendingField), "growx");

                infoPanel.add(GuiUtils.createButton(new EgresoDepreciacionAction(this, depr)));
                infoPanel.add(GuiUtils.createButton(new EditDepreciationAction(this, depr)));
                infoPanel.add(GuiUtils.createButton(new UnlinkExpenseAction(this, depr)));
                infoPanel.add(GuiUtils.createButton(new LinkExpenseAction(this, depr)), "wrap");
            } else {
                infoPanel.add(GuiUtils.createSimpleLabel(StringUtils.capitalize(monthDate.format(df))));
                // A month without a record still needs a row break so later months stay aligned.
                infoPanel.add(GuiUtils.setReadOnly(GuiUtils.createTextField()), "growx, wrap");
            }
            monthDate = monthDate.plusMonths(1);
        }

        // Runs after all rows are created, because it writes into their pending fields.
        updateYearTotals(year);

        return infoPanel;
    }

    /**
     * Keeps a running sum of payment amounts from January through December of one year and writes
     * it to the pending field of each month that has a payment, blank when the sum is zero; for
     * example payments of 50 in January and 30 in March give 50 and 80, and February is left
     * untouched.
     */
    private void updateYearTotals(int year) {
        var months = depreciacionesPorAnio.get(year);
        var saldo = NumericUtils.ZERO;
        for (var i = Month.JANUARY.getValue(); i <= Month.DECEMBER.getValue(); i++) {
            var depr = months.get(Month.of(i));
            // Months without a record are skipped, since the map has no entry for them.
            if (depr == null) continue;
            saldo = CurrencyUtils.sum(saldo, depr.depreciation.getPagoMonto());
            // Months without a payment keep whatever their pending field already holds, which is
            // why deletePago clears it itself.
            if (depr.depreciation.getPagoMonto() != null) {
                depr.pendingField.setValue(NumericUtils.eqZero(saldo) ? null : saldo);
            }
        }
    }

    /**
     * Recomputes the acquisition INPC on the service side and stores it both in the asset, which
     * the export reads, and in the header field.
     */
    final void refreshInpc() {
        var inpc = activoFijoService.computeInpcAdquisicion(activoFijo.getId());
        activoFijo.setInpcAdquisicion(inpc);
        inpcField.setValue(inpc);
    }

    /**
     * Builds a fresh spreadsheet on each call and opens it.
     */
    final void openExcel() {
        GuiUtils.openFile(buildExcelFile());
    }

    /**
     * Writes one sheet: an eight-row asset header, then for each year tab two title rows and
     * twelve month rows, all taken from the records held in the row panels and their pending
     * fields.
     */
    private File buildExcelFile() {
        File excel = null;
        try {
            // The prefix includes the folio and is always long enough for createTempFile; the file
            // is removed when the JVM exits.
            excel = File.createTempFile("dep_act_" + activoFijo.getFolio(), ".xlsx");
            excel.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        var workbook = ExcelUtils.createWorkbook(excel);
        var format = workbook.createDataFormat();
        // Fonts come in pairs that differ only in the fourth argument, one set for titles and one
        // for cells, colored blue, dark red, teal and violet.
        var greyFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, true, false);
        var blueFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, true, false);
        blueFont.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        var redFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, true, false);
        redFont.setColor(new XSSFColor(new Color(128, 0, 0), null));
        var greenFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, true, false);
        greenFont.setColor(new XSSFColor(new Color(0, 128, 128), null));
        var violetFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, true, false);
        violetFont.setColor(HSSFColor.HSSFColorPredefined.VIOLET.getIndex());
        var regularFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, false, false);
        var regularBlueFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, false, false);
        regularBlueFont.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        var regularRedFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, false, false);
        regularRedFont.setColor(new XSSFColor(new Color(128, 0, 0), null));
        var regularGreenFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, false, false);
        regularGreenFont.setColor(new XSSFColor(new Color(0, 128, 128), null));
        var regularVioletFont = (XSSFFont) ExcelUtils.createFont(workbook, null, 10, false, false);
        regularVioletFont.setColor(HSSFColor.HSSFColorPredefined.VIOLET.getIndex());

        var greyStyle = workbook.createCellStyle();
        greyStyle.setFont(greyFont);
        var blueTitleStyle = workbook.createCellStyle();
        blueTitleStyle.setFont(blueFont);
        blueTitleStyle.setAlignment(HorizontalAlignment.CENTER);
        var redTitleStyle = workbook.createCellStyle();
        redTitleStyle.setFont(redFont);
        redTitleStyle.setAlignment(HorizontalAlignment.CENTER);
        var greenTitleStyle = workbook.createCellStyle();
        greenTitleStyle.setFont(greenFont);
        greenTitleStyle.setAlignment(HorizontalAlignment.CENTER);
        var violetTitleStyle = workbook.createCellStyle();
        violetTitleStyle.setFont(violetFont);
        violetTitleStyle.setAlignment(HorizontalAlignment.CENTER);
        var dateStyle = workbook.createCellStyle();
        dateStyle.setFont(regularFont);
        // Date and money cells use spreadsheet built-in format indices rather than patterns from
        // the data format table.
        dateStyle.setDataFormat((short) 14);
        var moneyStyle = workbook.createCellStyle();
        moneyStyle.setFont(regularFont);
        moneyStyle.setDataFormat((short) 4);
        var regularBlueStyle = workbook.createCellStyle();
        regularBlueStyle.setFont(regularBlueFont);
        var regularBlueMoneyStyle = workbook.createCellStyle();
        regularBlueMoneyStyle.setFont(regularBlueFont);
        regularBlueMoneyStyle.setDataFormat((short) 4);
        var regularRedMoneyStyle = workbook.createCellStyle();
        regularRedMoneyStyle.setFont(regularRedFont);
        regularRedMoneyStyle.setDataFormat((short) 4);
        var regularGreenStyle = workbook.createCellStyle();
        regularGreenStyle.setFont(regularGreenFont);
        var regularGreenMoneyStyle = workbook.createCellStyle();
        regularGreenMoneyStyle.setFont(regularGreenFont);
        regularGreenMoneyStyle.setDataFormat((short) 4);
        var regularGreenFactorStyle = workbook.createCellStyle();
        regularGreenFactorStyle.setFont(regularGreenFont);
        // Shows grouped thousands with at least two and up to six decimals, as INPC values and
        // factors need.
        regularGreenFactorStyle.setDataFormat(format.getFormat("###,###,##0.00####"));
        var regularVioletMoneyStyle = workbook.createCellStyle();
        regularVioletMoneyStyle.setFont(regularVioletFont);
        regularVioletMoneyStyle.setDataFormat((short) 4);

        // Company name and RFC for the header come from the company of the current session.
        var company = companyService.getEmpresa(sessionContext.getCompanyId());
        var sheet = ExcelUtils.createSheet(workbook, "Hoja 1");

        // Header rows 0 to 7 put a label in column 0 and its value in column 1, and a second label
        // merged over columns 5 to 7 with its value in column 8.
        final Row row1 = ExcelUtils.createRow(sheet, 0);
        ExcelUtils.createCell(row1, 0, "Empresa", greyStyle);
        ExcelUtils.createCell(row1, 1, company.getNombre());
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(0, 5, 0, 7)));
        ExcelUtils.createCell(row1, 5, "Monto Original de la Inversión", greyStyle);
        ExcelUtils.createCell(row1, 8, activoFijo.getMoi(), moneyStyle);

        Row row2 = ExcelUtils.createRow(sheet, 1);
        ExcelUtils.createCell(row2, 0, "RFC", greyStyle);
        ExcelUtils.createCell(row2, 1, company.getRfc());
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(1, 5, 1, 7)));
        ExcelUtils.createCell(row2, 5, "Monto de Depreciación Fiscal", greyStyle);
        // Unlike the dialog field, the export ignores the immediate deduction and shows the fiscal
        // cap or, failing that, the original investment amount.
        ExcelUtils.createCell(row2, 8, activoFijo.getTopeFiscal() != null ? activoFijo.getTopeFiscal() : activoFijo.getMoi(), moneyStyle);

        Row row3 = ExcelUtils.createRow(sheet, 2);
        ExcelUtils.createCell(row3, 0, "Activo", greyStyle);
        ExcelUtils.createCell(row3, 1, activoFijo.getFolio());
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(2, 5, 2, 7)));
        ExcelUtils.createCell(row3, 5, "Tipo de Bien", greyStyle);
        ExcelUtils.createCell(row3, 8, activoFijo.getTipoBien());

        Row row4 = ExcelUtils.createRow(sheet, 3);
        ExcelUtils.createCell(row4, 0, "Descripción", greyStyle);
        ExcelUtils.createCell(row4, 1, activoFijo.getDescripcion());
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(3, 5, 3, 7)));
        ExcelUtils.createCell(row4, 5, "% de Depreciación Anual", greyStyle);
        ExcelUtils.createCell(row4, 8, activoFijo.getPorcentajeDepreciacion(), moneyStyle);

        Row row5 = ExcelUtils.createRow(sheet, 4);
        ExcelUtils.createCell(row5, 0, "Marca", greyStyle);
        ExcelUtils.createCell(row5, 1, activoFijo.getMarca());
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(4, 5, 4, 7)));
        ExcelUtils.createCell(row5, 5, "INPC Mes de Adquisición", greyStyle);
        ExcelUtils.createCell(row5, 8, activoFijo.getInpcAdquisicion(), moneyStyle);

        Row row6 = ExcelUtils.createRow(sheet, 5);
        ExcelUtils.createCell(row6, 0, "Modelo", greyStyle);
        ExcelUtils.createCell(row6, 1, activoFijo.getModelo());
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(5, 5, 5, 7)));
        ExcelUtils.createCell(row6, 5, "Depreciación Anual Contable", greyStyle);
        ExcelUtils.createCell(row6, 8, activoFijo.getDepreciacionAnualContable(), moneyStyle);

        Row row7 = ExcelUtils.createRow(sheet, 6);
        ExcelUtils.createCell(row7, 0, "Serie", greyStyle);
        ExcelUtils.createCell(row7, 1, activoFijo.getSerie());
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(6, 5, 6, 7)));
        ExcelUtils.createCell(row7, 5, "Depreciación Anual Fiscal", greyStyle);
        ExcelUtils.createCell(row7, 8, activoFijo.getDepreciacionAnualFiscal(), moneyStyle);

        Row row8 = ExcelUtils.createRow(sheet, 7);
        ExcelUtils.createCell(row8, 0, "Fecha Adquisición", greyStyle);
        ExcelUtils.createCell(row8, 1, activoFijo.getFechaAdquisicion(), dateStyle);
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(7, 5, 7, 7)));
        ExcelUtils.createCell(row8, 5, "\tFecha Final de Depreciación", greyStyle);
        ExcelUtils.createCell(row8, 8, activoFijo.getFinDepreciacion(), dateStyle);

        // Year blocks start at row 9, leaving row 8 blank below the header.
        var iRow = 9;
        for (var i = 0; i < yearTabs.getTabCount(); ++i) {
            // Relies on each tab title being a plain year number.
            var year = Integer.parseInt(yearTabs.getTitleAt(i));
            var months = depreciacionesPorAnio.get(year);

            // Group titles are merged across their columns: accounting 1 to 3, fiscal 4 to 5,
            // update 6 to 9 and payment 10 to 11.
            var srow0 = ExcelUtils.createRow(sheet, iRow);
            ExcelUtils.createCell(srow0, 0, NumericUtils.newBg(year), greyStyle);
            sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(iRow, 1, iRow, 3)));
            ExcelUtils.createCell(srow0, 1, "Depreciación Contable", blueTitleStyle);
            sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(iRow, 4, iRow, 5)));
            ExcelUtils.createCell(srow0, 4, "Depreciación Fiscal", redTitleStyle);
            sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(iRow, 6, iRow, 9)));
            ExcelUtils.createCell(srow0, 6, "Cálculo de la Actualización", greenTitleStyle);
            sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeAddress(iRow, 10, iRow, 11)));
            ExcelUtils.createCell(srow0, 10, "Información del Egreso", violetTitleStyle);

            var srow = ExcelUtils.createRow(sheet, ++iRow);
            ExcelUtils.createCell(srow, 0, "Mes", blueTitleStyle);
            ExcelUtils.createCell(srow, 1, "Del Mes", blueTitleStyle);
            ExcelUtils.createCell(srow, 2, "Acumulado", blueTitleStyle);
            ExcelUtils.createCell(srow, 3, "Por Depreciar", blueTitleStyle);
            ExcelUtils.createCell(srow, 4, "Del Mes", redTitleStyle);
            ExcelUtils.createCell(srow, 5, "Acumulado", redTitleStyle);
            ExcelUtils.createCell(srow, 6, "UMPM", greenTitleStyle);
            ExcelUtils.createCell(srow, 7, "INPC", greenTitleStyle);
            ExcelUtils.createCell(srow, 8, "Factor", greenTitleStyle);
            ExcelUtils.createCell(srow, 9, "Actualizción", greenTitleStyle);
            ExcelUtils.createCell(srow, 10, "Monto", violetTitleStyle);
            ExcelUtils.createCell(srow, 11, "Acumulado", violetTitleStyle);

            // All twelve months get a row with their name, even those without a record, so every
            // year block has the same height.
            for (int j = Month.JANUARY.getValue(); j <= Month.DECEMBER.getValue(); ++j) {
                iRow++;
                srow = ExcelUtils.createRow(sheet, iRow);
                // nameOf takes a zero-based month index, hence j - 1.
                ExcelUtils.createCell(srow, 0, MonthNames.nameOf(j - 1), regularBlueStyle);
                var depr = months.get(Month.of(j));
                if (depr != null) {
                    ExcelUtils.createCell(srow, 1, depr.depreciation.getDepreciacionContable(), regularBlueMoneyStyle);
                    ExcelUtils.createCell(srow, 2, depr.depreciation.getDepreciacionContableAcumAnio(), regularBlueMoneyStyle);
                    ExcelUtils.createCell(srow, 3, depr.depreciation.getDepreciacionContableSaldoTotal(), regularBlueMoneyStyle);
                    ExcelUtils.createCell(srow, 4, depr.depreciation.getDepreciacionFiscal(), regularRedMoneyStyle);
                    ExcelUtils.createCell(srow, 5, depr.depreciation.getDepreciacionFiscalAcumAnio(), regularRedMoneyStyle);
                    // Update columns are filled only once the update has been computed, which a
                    // non-null INPC marks.
                    if (depr.depreciation.getInpcUltimoMesPrimeraMitad() != null) {
                        ExcelUtils.createCell(srow, 6, depr.depreciation.getUltimoMesPrimeraMitadStr(), regularGreenStyle);
                        ExcelUtils.createCell(srow, 7, depr.depreciation.getInpcUltimoMesPrimeraMitad(), regularGreenFactorStyle);
                        ExcelUtils.createCell(srow, 8, depr.depreciation.getFactorActualizacion(), regularGreenFactorStyle);
                        ExcelUtils.createCell(srow, 9, depr.depreciation.getMontoActualizacion(), regularGreenMoneyStyle);
                    }
                    if (depr.depreciation.getPagoMonto() != null) {
                        ExcelUtils.createCell(srow, 10, depr.depreciation.getPagoMonto(), regularVioletMoneyStyle);
                        // The accumulated payment comes from the pending field that
                        // updateYearTotals filled, so the sheet matches what the dialog shows.
                        ExcelUtils.createCell(srow, 11, (BigDecimal) depr.pendingField.getValue(), regularVioletMoneyStyle);
                    }
                }
            }

            // iRow ends on December's row; adding two leaves one blank row, so a block whose
            // titles start at 9 holds months in 11 to 22 and the next one starts at 24.
            iRow += 2;
        }

        // Write failures become unchecked exceptions; a failure while closing is ignored so the
        // built file is still returned.
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(excel);
            workbook.write(fileOut);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fileOut != null) try {
                fileOut.close();
            } catch (IOException e) {
            }
        }
        return excel;
    }

    /**
     * Sends the spreadsheet as an attachment from a mail account the user picks.
     */
    final void sendExcelByEmail() {
        int coId = CurrencyUtils.selectMailAccount(companyService, sessionContext, this);
        // -1 means no account was chosen, and nothing is built or sent.
        if (coId == -1) {
            return;
        }
        // The file is built before the email form opens, so it exists even if the user then
        // cancels.
        var file = buildExcelFile();
        // The configured value read under this key is passed to the form with the default subject.
        var key = configService.getConfigValue("__018__");
        var company = companyService.getEmpresa(sessionContext.getCompanyId());
        var dialog = new EmailDialog(this, true, true);
        dialog.setTitle("Envío Depreciación de Activo Fijo");
        dialog.setHeaderTitle("Empresa: " + company.getNombre());
        dialog.setHeaderSubtitle("Rellene la información requerida");
        dialog.initUi();
        dialog.setSize(900, 650);
        if (dialog.showForm(key, company.getNombre() + " - Depreciación Activo " + activoFijo.getFolio() + " (" + activoFijo.getDescripcion() + ")", "Se adjunta depreciación en excel")) {
            var to = dialog.getTo();
            var cc = dialog.getCc();
            var bcc = dialog.getBcc();

            // The attachment is uploaded first and the message refers to it by the returned id.
            var fileId = companyService.uploadAttachment(file.getName(), DocumentFileCache.readBytes(file));
            companyService.sendMail(coId, to, cc, bcc, Arrays.asList(fileId));
            JOptionPane.showMessageDialog(this, "Depreciación de activo enviada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Opens the póliza editor prefilled with a balanced journal entry for this month's accounting
     * depreciation and, when the editor reports success, reloads the record to show the assigned
     * póliza number.
     */
    private void createPoliza(DepreciationRowPanel depreciation) {
        // first check configuration
        var tipo = configService.getConfigValue("__031__");
        // Only the two consecutive-number modes are accepted; any other value makes Spring's
        // Assert throw IllegalArgumentException with this message before anything else runs.
        Assert.isTrue(tipo.equals("Ejercicio") || tipo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
        // template
        var json = companyService.getJsonConfig("__157__");
        var template = new PolizaTemplate(json, "Activo Fijo");
        // filters
        var cuentaFilter = FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE));
        var cuentaSorters = Order.toList(Order.asc("e.cuenta"));
        var cuentas = configService.findCuentas(cuentaFilter, cuentaSorters, -1, -1);
        // relations
        var filter = FilterFactory.toList(FilterFactory.isNul("e.persona_id"), FilterFactory.eq("e.tipopoliza", 3), FilterFactory.eq("e.agrupacion", "depreciacion"));
        var relations = configService.findCuentaRelaciones(filter, null, -1, -1);
        var relationMap = PolizaMovementBuilder.indexRelationsByPerson(relations);
        // movements
        var movs = new ArrayList<PolizaMovimientoDto>();
        movs.add(PolizaMovementBuilder.buildDepreciacionCargo(relationMap, depreciation.depreciation.getId(), "__Depreciacion__" + activoFijo.getId(), 1, depreciation.depreciation.getDepreciacionContable()));
        movs.add(PolizaMovementBuilder.buildDepreciacionAbono(relationMap, depreciation.depreciation.getId(), "__DepreciacionComplementaria__" + activoFijo.getId(), 2, depreciation.depreciation.getDepreciacionContable()));
        // depreciation date
        var date = LocalDateUtils.toLocalDate(depreciation.depreciation.getFecha());
        // variables
        Map<String, Object> variables = new HashMap<>();
        variables.put("${FOLIO}", activoFijo.getFolio());
        variables.put("${ALIAS}", activoFijo.getAlias());
        variables.put("${DESCRIPCION}", activoFijo.getDescripcion());
        variables.put("${AÑO}", date.getYear());
        variables.put("${MES}", FormatUtils.TwoDigitsFormat.format(date.getMonthValue()));
        variables.put("${MES_LETRA}", StringUtils.upperCase(date.format(LocalDateUtils.StringMonthFormat)));
        variables.put("${DIA}", FormatUtils.TwoDigitsFormat.format(date.getDayOfMonth()));
        // poliza
        final var poliza = new PolizaDto();
        poliza.setFecha(depreciation.depreciation.getFecha());
        poliza.setEjercicio(0);
        poliza.setPeriodo(0);
        poliza.setTipo(3);
        poliza.setTipoString("Diario");
        poliza.setNumero(0);
        poliza.setConcepto(template.renderPoliza(variables));
        // Both totals equal the single amount on each of the two lines.
        poliza.setTotalCargo(depreciation.depreciation.getDepreciacionContable());
        poliza.setTotalAbono(depreciation.depreciation.getDepreciacionContable());
        poliza.setClaveMetodo(null);
        poliza.setDescripcionMetodo(null);
        poliza.setCodigoMoneda(null);
        poliza.setDescripcionMoneda(null);
        poliza.setTipoCambio(null);
        // resolve movements concept
        movs.forEach(m -> template.fillConcepto(m, variables));
        // call poliza editor
        var editor = new PolizaEditor(this, companyService, configService, activoFijoService, sessionContext, tipo, Arrays.asList(poliza.getConcepto()), cuentas, null);
        editor.setTitle("Creación de Póliza de Depreciación");
        editor.setHeaderTitle("Activo " + activoFijo.getFolio() + StringUtils.trimToNull((activoFijo.getAlias() != null ? " (" + activoFijo.getAlias() + ")" : "")));
        editor.setHeaderSubtitle(activoFijo.getDescripcion());
        // Only on a true result is the row refreshed; the reloaded record supplies the póliza
        // number for the label.
        if (editor.loadPoliza(PolizaOrigen.Depreciacion, depreciation.depreciation.getId(), poliza, movs)) {
            depreciation.depreciation = configService.getDepreciacion(FilterBuilder.filterById(depreciation.depreciation.getId()));
            depreciation.policyLabel.setText(Integer.toString(depreciation.depreciation.getPolizaNumero()));
            // Listeners on the row learn that its póliza changed.
            depreciation.firePropertyChange("poliza", false, true);
        }
    }

    /**
     * Opens the editor on the existing póliza and its lines; unlike createPoliza, nothing on the
     * row is refreshed afterwards.
     */
    private void editPoliza(DepreciationRowPanel depreciation) {
        // first check configuration
        var tipo = configService.getConfigValue("__031__");
        // dto
        var poliza = configService.getPoliza(FilterBuilder.filterById(depreciation.depreciation.getPolizaId()));
        // movements
        var movs = configService.getPolizaMovimientos(depreciation.depreciation.getPolizaId());
        // cuentas. Filters
        var cuentaFilter = FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE));
        var cuentaSorters = Order.toList(Order.asc("e.cuenta"));
        var cuentas = configService.findCuentas(cuentaFilter, cuentaSorters, -1, -1);
        // call poliza editor
        var editor = new PolizaEditor(this, companyService, configService, activoFijoService, sessionContext, tipo, Arrays.asList(poliza.getConcepto()), cuentas, null);
        editor.setTitle("Edición de Póliza de Depreciación");
        editor.setHeaderTitle("Activo " + activoFijo.getFolio() + StringUtils.trimToNull((activoFijo.getAlias() != null ? " (" + activoFijo.getAlias() + ")" : "")));
        editor.setHeaderSubtitle(activoFijo.getDescripcion());
        editor.loadPoliza(PolizaOrigen.Depreciacion, depreciation.depreciation.getId(), poliza, movs);
    }

    /**
     * After the user confirms, removes the póliza on the service side and reloads the record, so
     * the label shows whatever number the reloaded record now reports.
     */
    private void deletePoliza(DepreciationRowPanel depreciation) {
        if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar la póliza de depreciación?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // delete poliza
        activoFijoService.removePoliza(depreciation.depreciation.getPolizaId());
        depreciation.depreciation = configService.getDepreciacion(FilterBuilder.filterById(depreciation.depreciation.getId()));
        depreciation.policyLabel.setText(Integer.toString(depreciation.depreciation.getPolizaNumero()));
        depreciation.firePropertyChange("poliza", false, true);
    }

    /**
     * Lets the user link an existing journal entry instead of creating one.
     */
    private void selectPoliza(DepreciationRowPanel depreciation) {
        var initialDate = LocalDateUtils.toLocalDateTime(depreciation.depreciation.getFecha());
        // The search window runs from the record's own timestamp to one second before the same
        // moment a month later; a record dated the 15th covers through 23:59:59 of the 14th of the
        // next month.
        var finalDate = initialDate.plusMonths(1).minusSeconds(1);
        var filters = Arrays.asList(FilterFactory.between("e.fecha", initialDate, finalDate), FilterFactory.eq("e.tipo", 3));
        var sorters = Order.toList(Order.asc("e.fecha"));
        var catalog = configService.findPolizas(filters, sorters, -1, -1);
        // An empty result aborts with an exception instead of showing an empty selector.
        if (catalog.size() == 0) {
            throw new RuntimeException("No existen pólizas de diario para el mes de la depreciación");
        }
        var columns = new PojoColumn[]{
                new DefaultPojoColumn("numero", "Número"),
                new DefaultPojoColumn("concepto", "Concepto"),
                new DefaultPojoColumn("totalCargo", "Cargo", FormatUtils.MillionFormat),
                new DefaultPojoColumn("totalAbono", "Abono", FormatUtils.MillionFormat)
        };
        var catalogDialog = new AccountSelectorDialog2<>(this, catalog, PolizaDto.class, columns);
        catalogDialog.setTitle("Selector de Pólizas");
        catalogDialog.setHeaderTitle("Seleccione una Póliza para asociar a la Depreciación Contable");
        catalogDialog.setHeaderSubtitle("Listado de pólizas de diario realizadas manualmente");
        catalogDialog.initUi();
        catalogDialog.setSize(600, 500);
        if (catalogDialog.showDialog()) {
            var selected = (PolizaDto) catalogDialog.getSelected();
            // The link is stored on the service side, then the local record is patched with the
            // selected entry's data instead of being reloaded.
            activoFijoService.assignPoliza(depreciation.depreciation.getId(), selected.getId());
            depreciation.depreciation.setPolizaId(selected.getId());
            depreciation.depreciation.setPolizaEjercicio(selected.getEjercicio());
            depreciation.depreciation.setPolizaPeriodo(selected.getPeriodo());
            depreciation.depreciation.setPolizaNumero(selected.getNumero());
            depreciation.policyLabel.setText(Integer.toString(selected.getNumero()));
            depreciation.firePropertyChange("poliza", false, true);
            updateYearTotals(LocalDateUtils.toLocalDate(depreciation.depreciation.getFecha()).getYear());
        }
    }

    /**
     * Proposes a payment for this month's fiscal depreciation, net of what earlier payments of the
     * same year already covered, and lets the user save it through the payment dialog.
     */
    final void createPago(DepreciationRowPanel depreciation) {
        var depreciationDate = LocalDateUtils.toLocalDate(depreciation.depreciation.getFecha());
        // The latest earlier month of the same year that has a payment is looked up, because the
        // totals restart each January. In January, or when no earlier month has a payment, this
        // yields null.
        DepreciationRowPanel prevDepr = null;
        for (var m = Month.JANUARY; m.compareTo(depreciationDate.getMonth()) < 0; m = m.plus(1)) {
            var candidate = depreciacionesPorAnio.get(depreciationDate.getYear()).get(m);
            if (candidate != null && candidate.depreciation.getPagoMonto() != null) prevDepr = candidate;
        }
        // Gross amount is the fiscal accumulated for the year plus this month's update, both read
        // from the row's fields.
        var total = CurrencyUtils.sum((BigDecimal) depreciation.fiscalAccumField.getValue(), (BigDecimal) depreciation.updateAmountField.getValue());
        // The pending field only has a value for months that had a payment, because
        // updateYearTotals sets it just for those months.
        var previous = prevDepr != null ? NumericUtils.safeBg((BigDecimal) prevDepr.pendingField.getValue()) : null;
        // For example, a fiscal accumulated of 300, an update of 10 and an earlier accumulated
        // payment of 200 propose a payment of 110.
        var montoPago = CurrencyUtils.subtract(total, previous);
        // create pago
        var pago = new PagoRealizadoDto();
        pago.setConcepto("Depreciación Fiscal Activo " + activoFijo.getFolio() + " (" + activoFijo.getDescripcion() + ") del mes "
                + MonthNames.nameOf(depreciationDate.getMonthValue() - 1) + " " + depreciationDate.getYear());
        pago.setAplicaPara(activoFijo.getAplicaPara());
        pago.setDeducible(activoFijo.getDeducible());
        pago.setFechaPago(depreciation.depreciation.getFecha());
        // Amount and peso amount are set equal because the currency is fixed to MXN.
        pago.setMoneda("MXN");
        pago.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FormaPagoDepreciacion));
        pago.setMonto(montoPago);
        pago.setMontoMxn(montoPago);
        // The payment dialog is limited to the asset's own aplicaPara value.
        var dialog = new PagoDialog(this, activoFijoService, Arrays.asList(activoFijo.getAplicaPara()));
        // On save the record is reloaded to get the stored payment, then the year's pending totals
        // are recomputed so later months include it.
        if (dialog.showPago(DepreciationType.Depreciacion, depreciation.depreciation.getId(), pago)) {
            depreciation.depreciation = configService.getDepreciacion(FilterBuilder.filterById(depreciation.depreciation.getId()));
            depreciation.paymentField.setValue(depreciation.depreciation.getPagoMonto());
            depreciation.firePropertyChange("pago", false, true);
            updateYearTotals(LocalDateUtils.toLocalDate(depreciation.depreciation.getFecha()).getYear());
        }
    }

    /**
     * Edits the linked payment and updates the row only when the stored amount actually changed.
     */
    final void editPago(DepreciationRowPanel depreciation) {
        var pagoFilter = FilterBuilder.filterById(depreciation.depreciation.getPagoId());
        var pago = configService.getPagoRealizado(pagoFilter);
        var dialog = new PagoDialog(this, activoFijoService, Arrays.asList(activoFijo.getAplicaPara()));
        dialog.setTitle("Capturar Egreso");
        dialog.setHeaderTitle("Modificar Egreso por Depreciación Fiscal");
        if (dialog.showPago(DepreciationType.Depreciacion, depreciation.depreciation.getId(), pago)) {
            // The payment is read again after saving, because the dialog may have changed its
            // amount.
            var updatedPago = configService.getPagoRealizado(FilterBuilder.filterById(depreciation.depreciation.getPagoId()));
            if (Helper.isDiff(depreciation.depreciation.getPagoMonto(), updatedPago.getMonto())) {
                depreciation.depreciation.setPagoMonto(updatedPago.getMonto());
                depreciation.paymentField.setValue(updatedPago.getMonto());
                updateYearTotals(LocalDateUtils.toLocalDate(depreciation.depreciation.getFecha()).getYear());
            }
        }
    }

    /**
     * After the user confirms, deletes the linked payment and clears it from the local record and
     * the row.
     */
    final void deletePago(DepreciationRowPanel depreciation) {
        if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar el egreso por depreciación fiscal?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // delete pago
        activoFijoService.removePagoRealizado(depreciation.depreciation.getPagoId());
        // Zero is used here as the no-payment id.
        depreciation.depreciation.setPagoId(0);
        depreciation.depreciation.setPagoMonto(null);
        depreciation.paymentField.setValue(null);
        // Cleared explicitly because updateYearTotals only writes pending values for months that
        // still have a payment.
        depreciation.pendingField.setValue(null);
        depreciation.firePropertyChange("pago", false, true);
        // Later months of the year are recomputed without the removed amount.
        updateYearTotals(LocalDateUtils.toLocalDate(depreciation.depreciation.getFecha()).getYear());
    }

    /**
     * Lets the user link an existing payment; candidates are those dated in the month window
     * starting at the record's timestamp whose document type is Ninguno.
     */
    final void selectPago(DepreciationRowPanel depreciation) {
        var initialDate = LocalDateUtils.toLocalDateTime(depreciation.depreciation.getFecha());
        var finalDate = initialDate.plusMonths(1).minusSeconds(1);
        var filters = Arrays.asList(FilterFactory.between("e.fechapago", initialDate, finalDate), FilterFactory.eq("e.tipodocumento", "Ninguno"));
        var sorters = Order.toList(Order.asc("e.fechapago"));
        var catalog = configService.findPagosRealizados(filters, sorters, -1, -1);
        // An empty result aborts with an exception instead of showing an empty selector.
        if (catalog.size() == 0) {
            throw new RuntimeException("No existen egresos fiscales para el mes con tipo de documento Ninguno");
        }
        var columns = new PojoColumn[]{
                new DefaultPojoColumn("aplicaPara", "Aplica Para"),
                new DefaultPojoColumn("deducible", "Deducible"),
                new DefaultPojoColumn("fechaPago", "Fecha", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("monto", "Monto", FormatUtils.MillionFormat)
        };
        var catalogDialog = new AccountSelectorDialog2<>(this, catalog, PagoRealizadoDto.class, columns);
        catalogDialog.setTitle("Selector de Egresos Fiscales");
        catalogDialog.setHeaderTitle("Seleccione un Egreso Fiscal para asociar a la Depreciación");
        catalogDialog.setHeaderSubtitle("Listado de egresos fiscales realiados manualmente");
        catalogDialog.initUi();
        catalogDialog.setSize(600, 500);
        if (catalogDialog.showDialog()) {
            var selected = (PagoRealizadoDto) catalogDialog.getSelected();
            // The link is stored on the service side and the local record is patched with the
            // selected payment's id and amount.
            activoFijoService.assignPago(depreciation.depreciation.getId(), selected.getId());
            depreciation.depreciation.setPagoId(selected.getId());
            depreciation.depreciation.setPagoMonto(selected.getMonto());
            depreciation.paymentField.setValue(depreciation.depreciation.getPagoMonto());
            depreciation.firePropertyChange("pago", false, true);
            updateYearTotals(LocalDateUtils.toLocalDate(depreciation.depreciation.getFecha()).getYear());
        }
    }

    /**
     * Computes the update on the service side once per record; a non-null INPC means it was
     * already done, and the call throws.
     */
    final void calcActualizacion(DepreciationRowPanel depreciation) {
        if (depreciation.depreciation.getInpcUltimoMesPrimeraMitad() != null) {
            throw new RuntimeException("La actualización ya fué calculada");
        }
        activoFijoService.computeActualizacion(depreciation.depreciation.getId());
        // The record is reloaded so the row shows the values the service computed.
        depreciation.depreciation = configService.getDepreciacion(FilterBuilder.filterById(depreciation.depreciation.getId()));
        // update panel
        depreciation.lastMonthField.setText(StringUtils.substring(depreciation.depreciation.getUltimoMesPrimeraMitadStr(), 0, 3));
        depreciation.inpcField.setValue(depreciation.depreciation.getInpcUltimoMesPrimeraMitad());
        depreciation.factorField.setValue(depreciation.depreciation.getFactorActualizacion());
        depreciation.updateAmountField.setValue(depreciation.depreciation.getMontoActualizacion());
        // Listeners on the row learn that the update values changed.
        depreciation.firePropertyChange("factor", false, true);
    }

    /**
     * Reverses calcActualizacion: it requires the update to exist, resets it on the service side,
     * reloads the record and blanks the four update fields.
     */
    final void clearActualizacion(DepreciationRowPanel depreciation) {
        if (depreciation.depreciation.getInpcUltimoMesPrimeraMitad() == null) {
            throw new RuntimeException("La actualización no ha sido calculada");
        }
        activoFijoService.resetActualizacion(depreciation.depreciation.getId());
        depreciation.depreciation = configService.getDepreciacion(FilterBuilder.filterById(depreciation.depreciation.getId()));
        // update panel
        depreciation.lastMonthField.setText(null);
        depreciation.inpcField.setValue(null);
        depreciation.factorField.setValue(null);
        depreciation.updateAmountField.setValue(null);
        depreciation.firePropertyChange("factor", false, true);
    }
}
