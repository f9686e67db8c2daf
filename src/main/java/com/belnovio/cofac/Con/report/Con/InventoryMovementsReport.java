/*
 * Lets the user pick a warehouse and a date window (one day, a year and month period, or a from–to
 * range), then either passes those choices to a Jasper report viewer or builds an .xlsx workbook
 * of per-product entry and outflow figures and opens it. createFormContent builds the widgets and
 * wires three buttons whose actions are constructed with this panel. reloadData refills the
 * warehouse list depending on whether the session has a company, and handleProperties keeps only
 * the selected mode's date inputs enabled. generateReport and generateExcel read the same widget
 * state, derive a start date, an end date and a caption, validate them, and then call their
 * service. The widget fields are created only in createFormContent, so every other method assumes
 * it has already run.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.facade.reports.InventoryReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widget fields are package-private, so other classes in this package can reach them,
 * including the action and listener objects constructed with this panel.
 */
public class InventoryMovementsReport extends AbstractFormPanel{
    /**
     * Holds NamedObject items that reloadData fills. Id 0 is the all-warehouses entry, and every
     * other id is a warehouse id.
     */
    JComboBox warehouseCombo;
    /**
     * Makes the three mode radios mutually exclusive. dayRadio starts selected.
     */
    ButtonGroup periodGroup;
    JRadioButton dayRadio;
    JRadioButton periodRadio;
    JRadioButton rangeRadio;
    JXDatePicker dayPicker;
    /**
     * yearCombo and monthCombo are used only in period mode, where FormUtils.selectedDates turns
     * them into a start date and an end date.
     */
    JComboBox yearCombo;
    JComboBox monthCombo;
    /**
     * fromPicker and toPicker are the bounds for range mode.
     */
    JXDatePicker fromPicker;
    JXDatePicker toPicker;
    @Override
    public String getTitle() {
        return "Reportes » Entradas y Salidas";
    }
    @Override
    public String getDescription() {
        return "Genera una impresión de los movimientos de entrada o salidas de inventario realizados en un periodo de tiempo";
    }
    @Override
    protected JComponent createFormContent() {
        warehouseCombo = GuiUtils.createAutocompletionComboBox();

        periodGroup = new ButtonGroup();
        dayRadio = GuiUtils.createRadioButton("Por Día");
        periodRadio = GuiUtils.createRadioButton("Por Periodo");
        rangeRadio = GuiUtils.createRadioButton("Por Rango");
        dayPicker = GuiUtils.createDatePicker();
        yearCombo = GuiUtils.createComboBox();
        monthCombo = GuiUtils.createComboBox();
        fromPicker = GuiUtils.createDatePicker();
        toPicker = GuiUtils.createDatePicker();

        // Day mode is the default, so the handleProperties call at the end of this method enables
        // only dayPicker.
        dayRadio.setSelected(true);
        periodGroup.add(dayRadio);
        periodGroup.add(periodRadio);
        periodGroup.add(rangeRadio);

        FormUtils.fillYears(yearCombo,false);
        FormUtils.fillMonthPeriods(monthCombo,true);
        monthCombo.setSelectedIndex(PayrollReport.currentMonth + 1);

        dayPicker.setDate(new Date());
        // The range starts one month before today at the start of the day in the system zone, and
        // ends now.
        fromPicker.setDate(Date.from(LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        toPicker.setDate(new Date());

        // The column constraints give a label column, two fixed 120-pixel columns for the pickers
        // and combos, and a free last column.
        JPanel panel = new JPanel(new MigLayout("insets 10","[][120!][120!][]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"), "span, width 100%, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Almacén"), "r");
        panel.add(warehouseCombo , "span 2, wrap");

        panel.add(dayRadio    ,"r"); panel.add(dayPicker  ,"growx, wrap");
        panel.add(periodRadio ,"r"); panel.add(yearCombo ,"growx");panel.add(monthCombo,"growx, wrap");
        panel.add(rangeRadio  ,"r"); panel.add(fromPicker ,"growx");panel.add(toPicker,"growx, wrap 15px");

        // skip 1 puts the first button under the picker columns, and all three buttons share one
        // row.
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new InventoryEntriesAction(this)))  ,"skip 1, al l");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateOutflowsAction(this))) ,"al l");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EntradasSalidasExportAction(this)))    ,"al l");


        // One listener instance is shared by all three radios, so every mode change goes through
        // the same handler.
        RangeToggleListener toggleListener = new RangeToggleListener(this);
        dayRadio.addActionListener(toggleListener);
        periodRadio.addActionListener(toggleListener);
        rangeRadio.addActionListener(toggleListener);

        // This runs last because it touches widgets that must already exist.
        handleProperties();
        return panel;
    }
    /**
     * Enables exactly the inputs of the selected radio and disables the rest. With no company in
     * the session, every date input is disabled. For example, with periodRadio selected and a
     * company loaded, yearCombo and monthCombo turn on, while dayPicker, fromPicker and toPicker
     * turn off. It is final and package-visible, so it can be called again whenever the selection
     * changes.
     */
    final void handleProperties() {
        boolean enableDay =      getSession().hasEmpresa() && dayRadio.isSelected();
        boolean enablePeriod =   getSession().hasEmpresa() && periodRadio.isSelected();
        boolean enableRange =    getSession().hasEmpresa() && rangeRadio.isSelected();
        dayPicker.setEnabled(   enableDay);
        yearCombo.setEnabled(  enablePeriod);
        monthCombo.setEnabled(   enablePeriod);
        fromPicker.setEnabled(  enableRange);
        toPicker.setEnabled(    enableRange);
    }
    @Override
    protected void reloadData() {
        // The radios follow the company state before handleProperties recomputes the pickers, so
        // the radios and the pickers agree.
        dayRadio.setEnabled(getSession().hasEmpresa());
        periodRadio.setEnabled(getSession().hasEmpresa());
        rangeRadio.setEnabled(getSession().hasEmpresa());
        handleProperties();
        // The combo is cleared unconditionally, so a session without a company leaves it empty
        // rather than showing the previous company's warehouses.
        warehouseCombo.removeAllItems();
        if(getSession().hasEmpresa()){
            // Warehouses are requested sorted ascending by e.clave.
            List<AlmacenProductoDto> almacenProductoList = getCatalogoDao().findAlmacenesProducto(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}),-1,-1);
            // This entry is added first with id 0, so index 0, which is selected below, stands for
            // every warehouse. Real warehouses follow with captions of the form clave -
            // descripcion.
            warehouseCombo.addItem(new NamedObject(0,"Todos los almacenes"));
            for(AlmacenProductoDto producto: almacenProductoList)
                warehouseCombo.addItem(new NamedObject(producto.getId(),producto.getClave() + " - " + producto.getDescripcion()));
            warehouseCombo.setSelectedIndex(0);
        }
    }
    /**
     * Derives desde, hasta and a caption from the selected mode. A missing or inverted range is
     * rejected with a RuntimeException before any report work starts. Otherwise a parameter map
     * goes to JasperReportService.showAwt together with InventoryReportData. The second argument
     * is only forwarded as the tipo parameter, so the caller chooses the movement type by the
     * value it passes.
     */
    void generateReport(ActionEvent e, String CfdiTType){
        var warehouse = (NamedObject) warehouseCombo.getSelectedItem();
        Date          desde = null;
        Date          hasta = null;
        String        periodo = null;
        if(dayRadio.isSelected()) {
            desde = dayPicker.getDate();
            // Both bounds are the same Date instance. generateExcel instead stretches hasta to
            // 23:59:59 of that day.
            hasta = desde;
            periodo = "del " + FormatUtils.StringDateFormat.format(desde);
        }else if (periodRadio.isSelected()) {
            // selectedDates returns a two-element array built from the year and month combos, with
            // the start at index 0 and the end at index 1.
            var fechas = FormUtils.selectedDates(yearCombo,monthCombo);
            desde = fechas[0];
            hasta = fechas[1];
            periodo = "de "+ monthCombo.getSelectedItem().toString() +" del " + yearCombo.getSelectedItem().toString();
        }else {
            // The start is normalised with trimDate and the end with dateEndDay, and the caption
            // is formatted from the normalised values.
            desde = DateUtils.trimDate(fromPicker.getDate());
            hasta  = DateUtils.dateEndDay(toPicker.getDate());
            periodo = "del " + FormatUtils.SimpleDateFormat.format(desde) + " al " + FormatUtils.SimpleDateFormat.format(hasta);
        }
        if(desde !=null && hasta !=null) {
            // Equal bounds pass, so a single-day range is allowed. Only hasta strictly before
            // desde is rejected.
            if(DateUtils.lt(hasta, desde))
                throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'");
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("reporte","InventarioMovimientos");
            parameters.put("almacenId",warehouse.getId());
            parameters.put("desde",desde);
            parameters.put("hasta",hasta);
            parameters.put("tipo",CfdiTType);
            parameters.put("periodo",periodo);
            // orden is fixed at 1. generateExcel passes the same value as the last argument to
            // getRangeSummaryJson.
            parameters.put("orden",1);
            getBean(JasperReportService.class)
                    .showAwt(InventoryReportData.class,parameters);
        }else
            throw new RuntimeException("El rango de fechas es inválido");
    }
    /**
     * Works in four stages. It derives and validates the dates with its own captions and day
     * handling, fetches one JSON summary from the report service, lays out two header rows, one
     * row per product and a totals row, and then writes the file and opens it. The sheet uses 20
     * columns: 0 to 6 for product data, 7 to 12 for entries, 13 to 18 for outflows and 19 for
     * profit.
     */
    final void generateExcel(){
        //Obtenemos los datos para el reporte del servicio
        var warehouse = (NamedObject) warehouseCombo.getSelectedItem();
        Date        desde = null;
        Date        hasta = null;
        String      periodo = null;
        if(dayRadio.isSelected()) {
            desde = dayPicker.getDate();
            // Converts the picked Date to its LocalDate and rebuilds it at 23:59:59. A day D
            // picked in the widget therefore yields desde as the picker's value and hasta as D at
            // 23:59:59.
            hasta = LocalDateUtils.fromLocalDateTime(LocalDateUtils.toLocalDate(desde).atTime(23,59,59));
            periodo = "Entradas y Salidas del " + FormatUtils.StringDateFormat.format(desde);
        }else if (periodRadio.isSelected()) {
            var fechas = FormUtils.selectedDates(yearCombo,monthCombo);
            desde = fechas[0];
            hasta = fechas[1];
            periodo = "Entradas y Salidas de "+ monthCombo.getSelectedItem().toString() +" del " + yearCombo.getSelectedItem().toString();
        }else {
            desde = DateUtils.trimDate(fromPicker.getDate());
            hasta  = DateUtils.dateEndDay(toPicker.getDate());
            periodo = "Entradas y Salidas del " + FormatUtils.SimpleDateFormat.format(desde) + " al " + FormatUtils.SimpleDateFormat.format(hasta);
        }

        // Both checks run before the service call and before the temp file is created, so a bad
        // range leaves nothing on disk.
        if(desde ==null || hasta ==null)
            throw new RuntimeException("El rango de fechas es inválido");
        if(DateUtils.lt(hasta, desde))
            throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'");

        // The returned object must contain almacen as a string and productos as an array.
        // org.json's getString and getJSONArray throw JSONException if either is absent.
        final JSONObject report = getReportService().getRangeSummaryJson(warehouse.getId(), desde, hasta, 1);
        //Creamos el Excel
        File outFile = null;
        try {
            // A new temp file is created on every call. deleteOnExit removes it when the JVM ends
            // normally.
            outFile = File.createTempFile("cofac", ".xlsx");
            outFile.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The workbook is created for this file here, and it is written to the file through a
        // FileOutputStream at the end of the method.
        Workbook workbook = ExcelHelper.createWorkbookForFile(outFile);
        IndexedColorMap colorMap = ExcelHelper.getIndexedColorMap(workbook);

        // These three fonts are shared by all the styles below. blueFont is used only by the
        // totals styles.
        Font normalFont = ExcelHelper.createFont(workbook, null, 10, false, false);
        Font boldFont = ExcelHelper.createFont(workbook, null, 10, true, false);
        Font blueFont = ExcelHelper.createColoredFont(workbook, null, 10, false, false,IndexedColors.BLUE.getIndex());
        //CellStyles
        CellStyle textCellStyle      =  workbook.createCellStyle();
        textCellStyle.setFont(normalFont);

        CellStyle centerCellStyle =  workbook.createCellStyle();
        centerCellStyle.setFont(normalFont);
        centerCellStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle boldCellStyle =  workbook.createCellStyle();
        boldCellStyle.setFont(boldFont);

        CellStyle boldCenterCellStyle =  workbook.createCellStyle();
        boldCenterCellStyle.setFont(boldFont);
        boldCenterCellStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle headerInCellStyle =  workbook.createCellStyle();
        headerInCellStyle.setFont(boldFont);
        headerInCellStyle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) headerInCellStyle).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"),colorMap));
        headerInCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle headerOutCellStyle =  workbook.createCellStyle();
        headerOutCellStyle.setFont(boldFont);
        headerOutCellStyle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) headerOutCellStyle).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"),colorMap));
        headerOutCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle numberCellStyle =  workbook.createCellStyle();
        numberCellStyle.setFont(normalFont);
        // These are built-in data format indices: 1 is used for movement counts, 4 for quantities
        // and 8 for cost, price and profit cells. The totals styles reuse the same indices and add
        // a thin black top border.
        numberCellStyle.setDataFormat((short) 1);

        CellStyle moneyCellStyle =  workbook.createCellStyle();
        moneyCellStyle.setFont(normalFont);
        moneyCellStyle.setDataFormat((short) 4);

        CellStyle moneyCellStyle2 =  workbook.createCellStyle();
        moneyCellStyle2.setFont(normalFont);
        moneyCellStyle2.setDataFormat((short) 8);

        CellStyle numberTotalCellStyle =  workbook.createCellStyle();
        numberTotalCellStyle.setFont(blueFont);
        numberTotalCellStyle.setDataFormat((short) 1);
        numberTotalCellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        numberTotalCellStyle.setBorderTop(BorderStyle.THIN);

        CellStyle moneyTotalCellStyle =  workbook.createCellStyle();
        moneyTotalCellStyle.setFont(blueFont);
        moneyTotalCellStyle.setDataFormat((short) 4);
        moneyTotalCellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        moneyTotalCellStyle.setBorderTop(BorderStyle.THIN);


        CellStyle moneyTotalCellStyle2 =  workbook.createCellStyle();
        moneyTotalCellStyle2.setFont(blueFont);
        moneyTotalCellStyle2.setDataFormat((short) 8);
        moneyTotalCellStyle2.setTopBorderColor(IndexedColors.BLACK.getIndex());
        moneyTotalCellStyle2.setBorderTop(BorderStyle.THIN);

        // The company is looked up by the session's id and passed to the header writer together
        // with the caption and the warehouse name from the JSON.
        EmpresaDto empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());

        Sheet sheet = ExcelHelper.createSheet(workbook,"Hoja 1");
        ExcelHelper.writeReportHeader(workbook,sheet,empresa,periodo,report.getString("almacen"));

        // This method leaves rows 0 to 5 to the header written above. Row 6 gets the group
        // headings and row 7 the column titles, so the first product lands on row 8.
        int currentRowNum = 6;
        int currentColNum = 0;

        //Encabezados de Productos, Entradas y Salidas
        var headerRow = ExcelHelper.getOrCreateRow(sheet, currentRowNum++);
        // Merges three blocks on row 6: columns 0 to 6 under Productos, 7 to 12 under Entradas and
        // 13 to 18 under Salidas. Column 19 (Utilidad) gets no group heading. Each heading is
        // written into the first cell of its merged block.
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(headerRow.getRowNum(),0,headerRow.getRowNum(),6)));
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(headerRow.getRowNum(),7,headerRow.getRowNum(),12)));
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(headerRow.getRowNum(),13,headerRow.getRowNum(),18)));
        ExcelHelper.setCellStringStyled(headerRow,0,"Productos",boldCenterCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,7,"Entradas",headerInCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,13,"Salidas",headerOutCellStyle);

        currentColNum = 0;
        headerRow = ExcelHelper.getOrCreateRow(sheet, currentRowNum++);
        // currentColNum advances after each title, so the order of these calls fixes the column
        // positions. The data rows follow the same order, and the formulas use the same positions
        // as hard-coded indices.
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Código",boldCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Unidad",boldCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Descripción",boldCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Atributos",boldCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Categoria",boldCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Sección",boldCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Familia",boldCellStyle);

        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"No. Movs",headerInCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Cantidad",headerInCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Costo Min",headerInCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Costo Max",headerInCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Costo Prom",headerInCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Costo Total",headerInCellStyle);

        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"No. Movs",headerOutCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Cantidad",headerOutCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Precio Min",headerOutCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Precio Max",headerOutCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Precio Prom",headerOutCellStyle);
        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Precio Total",headerOutCellStyle);

        ExcelHelper.setCellStringStyled(headerRow,currentColNum++,"Utilidad",boldCenterCellStyle);


        JSONArray productos = report.getJSONArray("productos");
        int size = productos.length();
        // Records the first product row, 8, as the top of every SUM range.
        int firstRowData = currentRowNum;
        for(int id=0; id<size; id++){
            currentColNum = 0;
            JSONObject producto = productos.getJSONObject(id);
            Row currentRow = ExcelHelper.getOrCreateRow(sheet, currentRowNum++);
            // codigo and descripcion use getString and throw JSONException when absent. The other
            // text keys use optString and do not fail when absent.
            ExcelHelper.setCellStringStyled(currentRow, currentColNum++, producto.getString("codigo"),textCellStyle);
            ExcelHelper.setCellStringStyled(currentRow, currentColNum++, producto.optString("unidad"),textCellStyle);
            ExcelHelper.setCellStringStyled(currentRow, currentColNum++, producto.getString("descripcion"),textCellStyle);
            // The Atributos column is filled from the entidad key.
            ExcelHelper.setCellStringStyled(currentRow, currentColNum++, producto.optString("entidad"),textCellStyle);
            ExcelHelper.setCellStringStyled(currentRow, currentColNum++, producto.optString("categoria"),textCellStyle);
            ExcelHelper.setCellStringStyled(currentRow, currentColNum++, producto.optString("seccion"),textCellStyle);
            ExcelHelper.setCellStringStyled(currentRow, currentColNum++, producto.optString("familia"),textCellStyle);

            // Every numeric key is read with getBigDecimal, which throws if the key is missing or
            // not numeric. Entry keys start with e and outflow keys start with s.
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("eMovs"),numberCellStyle);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("eCantidad"),moneyCellStyle);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("eCostoMin"),moneyCellStyle2);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("eCostoMax"),moneyCellStyle2);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("eCostoProm"),moneyCellStyle2);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("eTotal"),moneyCellStyle2);

            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("sMovs"),numberCellStyle);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("sCantidad"),moneyCellStyle);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("sCostoMin"),moneyCellStyle2);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("sCostoMax"),moneyCellStyle2);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("sCostoProm"),moneyCellStyle2);
            ExcelHelper.setCellDecimalStyled(currentRow, currentColNum++, producto.getBigDecimal("sTotal"),moneyCellStyle2);

            // Utilidad = total de salidas - total de entradas
            ExcelHelper.setCellFormulaStyled(currentRow, currentColNum++, ExcelHelper.toCellAddress(currentRow.getRowNum(),18)+"-"+ExcelHelper.toCellAddress(currentRow.getRowNum(),12),moneyCellStyle2);

        }

        // The totals row sits directly below the last product. With no products it lands on row 8,
        // right under the titles.
        final Row summary = ExcelHelper.getOrCreateRow(sheet, currentRowNum++);
        // Starting at column 5 puts the label in column 5 and the product count in column 6, so
        // the SUMs that follow line up with columns 7 through 19.
        currentColNum =5;
        ExcelHelper.setCellStringStyled(summary, currentColNum++,"Total Productos",boldCellStyle);
        ExcelHelper.setCellDecimalStyled(summary, currentColNum++, NumericUtils.newBg(size),numberTotalCellStyle);



        // The guard is needed because with size 0, lastRowData would be firstRowData minus 1, an
        // inverted range. In that case only the label and a count of 0 are written. For example, 3
        // products occupy rows 8 to 10, lastRowData is 10 and the totals go on row 11.
        if(size > 0) {
            final int lastRowData = firstRowData + (size-1);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,7,lastRowData,7)+")",numberTotalCellStyle);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,8,lastRowData,8)+")",moneyTotalCellStyle);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,9,lastRowData,9)+")",moneyTotalCellStyle2);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,10,lastRowData,10)+")",moneyTotalCellStyle2);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,11,lastRowData,11)+")",moneyTotalCellStyle2);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,12,lastRowData,12)+")",moneyTotalCellStyle2);

            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,13,lastRowData,13)+")",numberTotalCellStyle);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,14,lastRowData,14)+")",moneyTotalCellStyle);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,15,lastRowData,15)+")",moneyTotalCellStyle2);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,16,lastRowData,16)+")",moneyTotalCellStyle2);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,17,lastRowData,17)+")",moneyTotalCellStyle2);
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,18,lastRowData,18)+")",moneyTotalCellStyle2);
            // Column 19 sums the per-row Utilidad formulas, which gives the overall outflow total
            // minus the overall entry total.
            ExcelHelper.setCellFormulaStyled(summary, currentColNum++, "SUM("+ExcelHelper.toRangeAddress(firstRowData,19,lastRowData,19)+")",moneyTotalCellStyle2);

        }

        // The stream is closed in finally whether or not the write succeeds. A write failure is
        // printed and rethrown wrapped in a RuntimeException, while a failure to close is ignored.
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(outFile);
            workbook.write(fileOut);
        } catch (IOException exp) {
            exp.printStackTrace();
            throw new RuntimeException(exp);
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException eih) {
                    // No deseo hacer nada
                }
            }
        }
        // The file is opened only after the stream has been closed, so the whole workbook is on
        // disk.
        GuiUtils.openFile(outFile);
    }
}
