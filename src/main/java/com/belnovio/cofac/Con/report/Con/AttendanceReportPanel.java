/*
 * Builds a Swing report screen for employee attendance over the date range picked with the year
 * and month combos, filtered by pay periodicity and employer registration. It shows per-employee
 * code counts in a table and writes the same data to an Excel workbook. Each attendance record
 * from the report service carries a map from month number to day-of-month to a code string, plus
 * an optional overtime map keyed by month number. Codes are counted per employee by grouping the
 * day entries and adding one per entry. The workbook has one sheet per month and a Resumen sheet
 * with range totals and a legend, and sendReport attaches that file to a record built from a
 * contact dialog.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.dto.empresa.nominas.support.AsistenciaReporteSupport;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.json.JSONObject;

/**
 * The four combo boxes are the only inputs. loadAttendance and generateExcelFile each read them
 * and call getAsistencias on their own, so the table and the exported file reflect the combo state
 * at the moment each one runs, not one shared result.
 */
public class AttendanceReportPanel extends AbstractFormPanel {
    /**
     * The combos and the table are created in createFormContent; reloadData, loadAttendance and
     * generateExcelFile dereference them, so they assume that method has already run.
     */
    JComboBox yearCombo;
    JComboBox monthCombo;
    JComboBox periodicityCombo;
    JComboBox employerCombo;
    PojoTable attendanceTable;

    @Override
    public String getTitle() {
        return "Reportes » Lista de Asistencia";
    }

    @Override
    public String getDescription() {
        return "Generar y exportar a excel la lista de asistencia de los empleados";
    }

    @Override
    protected JComponent createFormContent() {
        // All four combos use the same autocompletion factory. Only year, month and periodicity
        // are filled here; the employer combo stays empty until reloadData fills it from the
        // catalog.
        yearCombo = GuiUtils.createAutocompletionComboBox();
        monthCombo = GuiUtils.createAutocompletionComboBox();
        periodicityCombo = GuiUtils.createAutocompletionComboBox();
        employerCombo = GuiUtils.createAutocompletionComboBox();

        FormUtils.fillYears(yearCombo, false);
        FormUtils.fillMonthPeriods(monthCombo, true);

        // Index 0 is the "Todas" entry and is selected by default. loadAttendance passes the
        // selected entry's getDescription() to the service as the periodicity filter.
        periodicityCombo.addItem(new NamedDescription("", "Todas", false));
        periodicityCombo.addItem(new NamedDescription("Semanal", "Semanal", false));
        periodicityCombo.addItem(new NamedDescription("Decenal", "Decenal", false));
        periodicityCombo.addItem(new NamedDescription("Catorcenal", "Catorcenal", false));
        periodicityCombo.addItem(new NamedDescription("Quincenal", "Quincenal", false));
        periodicityCombo.addItem(new NamedDescription("Mensual", "Mensual", false));
        periodicityCombo.setSelectedIndex(0);

        // Each MapValueColumn reads one key from the row's "map" property. The last argument must
        // match the keys that loadAttendance puts into that map: "TiEx" for overtime and the
        // two-letter attendance codes for the rest. A code with no entry in the map leaves its
        // cell empty.
        attendanceTable = new PojoTable(AsistenciaReporteSupport.class, new PojoColumn[]{
                new DefaultPojoColumn("numero", "No", "Número de empleado"),
                new DefaultPojoColumn("nombre", "Nombre", "Nombre del empleado"),
                new DefaultPojoColumn("periodicidad", "Periodicidad"),
                new DefaultPojoColumn("imss", "IMSS", "Número del seguro social"),
                new DefaultPojoColumn("departamento", "Depto", "Departamento al que pertenece"),
                new DefaultPojoColumn("status", "Status", "Status actual del empleado"),
                new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de Ingreso", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("fechaBaja", "Baja", "Fecha de Baja", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("dias", "Dias", "Total de días en el rango de tiempo seleccionado"),
                new MapValueColumn("map", BigDecimal.class, "T.E.", "Tiempo extra (horas)", CellRendererFactory.of(FormatUtils.ExcelFormat), "TiEx"),
                new MapValueColumn("map", BigDecimal.class, "AT", "Asistencia", CellRendererFactory.of(FormatUtils.ExcelFormat), "AT"),
                new MapValueColumn("map", BigDecimal.class, "DE", "Descanso", CellRendererFactory.of(FormatUtils.ExcelFormat), "DE"),
                new MapValueColumn("map", BigDecimal.class, "FA", "Falta", CellRendererFactory.of(FormatUtils.ExcelFormat), "FA"),
                new MapValueColumn("map", BigDecimal.class, "IR", "Incapacidad por RT", CellRendererFactory.of(FormatUtils.ExcelFormat), "IR"),
                new MapValueColumn("map", BigDecimal.class, "IE", "Incapacidad por Enfermedad", CellRendererFactory.of(FormatUtils.ExcelFormat), "IE"),
                new MapValueColumn("map", BigDecimal.class, "IM", "Incapacidad por Maternidad", CellRendererFactory.of(FormatUtils.ExcelFormat), "IM"),
                new MapValueColumn("map", BigDecimal.class, "PP", "Permiso por Paternidad", CellRendererFactory.of(FormatUtils.ExcelFormat), "PP"),
                new MapValueColumn("map", BigDecimal.class, "VP", "Vacaciones YA Pagadas", CellRendererFactory.of(FormatUtils.ExcelFormat), "VP"),
                new MapValueColumn("map", BigDecimal.class, "PG", "Permiso con Goce", CellRendererFactory.of(FormatUtils.ExcelFormat), "PG"),
                new MapValueColumn("map", BigDecimal.class, "FG", "Falta con Goce para Dia 7", CellRendererFactory.of(FormatUtils.ExcelFormat), "FG"),
                new MapValueColumn("map", BigDecimal.class, "PS", "Permiso Sin Goce", CellRendererFactory.of(FormatUtils.ExcelFormat), "PS"),

        }, false, true);
        // With sorting off, rows stay in the order loadAttendance adds them, which is the
        // service's order.
        attendanceTable.setSortingType(PojoTable.SORTING_DISABLED);


        // The scroll pane must exist before the next line, because wrapping the table in a
        // JScrollPane is what gives it a parent viewport; calling getParent() earlier would return
        // null.
        JScrollPane pane = new JScrollPane(attendanceTable);
        attendanceTable.getParent().setBackground(Color.white);
        // Buttons are added in this order: query, export to Excel, send by mail. Each action
        // receives this panel.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AttendanceInfoAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarExcelAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendByEmailAction(this))));

        // The column constraints give the label column its natural width, then fixed widths of 80
        // and 200 pixels for the year and month combos, and a growing fill column. The button
        // panel spans the first two rows in that last column.
        JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[]5[80!]5[200!]5[fill,grow]"));
        mainPanel.add(GuiUtils.createSimpleLabel("Periodo de Tiempo"), "al r");
        mainPanel.add(yearCombo, "growx");
        mainPanel.add(monthCombo, "growx");
        mainPanel.add(buttonPanel, "spany 2, left, aligny top, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Periodicidad"), "al r");
        mainPanel.add(periodicityCombo, "w 120!, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
        mainPanel.add(employerCombo, "w 120!, wrap");
        mainPanel.add(pane, "span, grow");

        return mainPanel;
    }

    @Override
    protected void reloadData() {
        // Each filter is enabled only when a company is selected, so with no company none can be
        // changed.
        yearCombo.setEnabled(getContext().isCompanySelected());
        monthCombo.setEnabled(getContext().isCompanySelected());
        periodicityCombo.setEnabled(getContext().isCompanySelected());
        employerCombo.setEnabled(getContext().isCompanySelected());

        // The employer list and the table are cleared on every reload, so rows or registrations
        // from a previously selected company never linger on screen.
        employerCombo.removeAllItems();
        attendanceTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
        if (getContext().isCompanySelected()) {
            // Only the keys of the catalog object are used; each key is an employer registration
            // and the values are ignored.
            JSONObject employers = getCatalogoDao().jsonObjetoPorClave("__070__");
            List<String> employersList = new ArrayList<>();
            for (String registro_patronal : employers.keySet()) {
                employersList.add(registro_patronal);
            }
            employerCombo.addItem("Todos");
            employersList.stream().sorted().forEach(exp -> employerCombo.addItem(exp));
            employerCombo.setSelectedIndex(0);
        }
    }

    final void loadAttendance() {
        // dates is a pair. getLeft() is the start of the range and getRight() is its end; both
        // ends are used as inclusive bounds below.
        var dates = FormUtils.selectedLocalDates(yearCombo, monthCombo);
        var periodicidad = ((NamedDescription) periodicityCombo.getSelectedItem()).getDescription();
        // The cast holds because reloadData puts only String items into this combo.
        var registroPatronal = (String) employerCombo.getSelectedItem();

        var asistencia = getReportService().getAsistencias(dates.getLeft(), dates.getRight(), periodicidad, registroPatronal);

        List<AsistenciaReporteSupport> result = new ArrayList<>();

        // The range includes both ends. For example, a start on the 1st and an end on the 31st of
        // the same month gives 30 days between them plus 1, which is 31.
        var totalDays = (int) ChronoUnit.DAYS.between(dates.getLeft(), dates.getRight()) + 1;
        for (var asistenciaReporte : asistencia) {
            var support = new AsistenciaReporteSupport();
            support.setNumero(asistenciaReporte.getNumero());
            support.setNombre(asistenciaReporte.getNombre());
            support.setImss(asistenciaReporte.getImss());
            support.setPeriodicidad(asistenciaReporte.getPeriodicidad());
            support.setDepartamento(asistenciaReporte.getDepartamento());
            support.setFechaIngreso(asistenciaReporte.getFechaIngreso());
            support.setFechaBaja(asistenciaReporte.getFechaBaja());
            support.setStatus(asistenciaReporte.getStatus());

            // Every row gets the same day count, the length of the whole range, regardless of the
            // employee's ingreso or baja dates.
            support.setDias(totalDays);
            // Each row gets its own new map, so totals never carry over from one employee to the
            // next.
            support.setMap(new HashMap<>());
            if (asistenciaReporte.getTeMap() != null) {
                // Overtime is summed twice: first within each month's inner map, then across
                // months. Because reduce without an identity returns an Optional, get() requires
                // teMap and each of its inner maps to hold at least one value. For example, months
                // holding {2, 1.5} and {3} give 3.5 + 3, which is 6.5.
                support.getMap().put("TiEx", asistenciaReporte.getTeMap().values().stream().map(m -> m.values().stream().reduce(CfdiReportUtils::sumAmounts).get()).reduce(CfdiReportUtils::sumAmounts).get());
            }
            // Each month's day-to-code map is reduced to counts per code, starting from zero and
            // adding ONE for each day. For example, {1:AT, 2:AT, 3:DE} gives AT=2 and DE=1.
            for (var row : asistenciaReporte.getAsisMap().values()) {
                var partials = row.values().stream().collect(Collectors.groupingBy(e -> e, Collectors.reducing(NumericUtils.ZERO, e -> NumericUtils.ONE, CfdiReportUtils::sumAmounts)));
                // The month's counts are merged into the running map. A code seen in two months is
                // added, so AT=2 in one month and AT=5 in another leaves AT=7.
                for (var key : partials.keySet()) {
                    support.getMap().put(key, CfdiReportUtils.sumAmounts(support.getMap().getOrDefault(key, NumericUtils.ZERO), partials.get(key)));
                }
            }
            result.add(support);
        }
        // Swapping in a new data source replaces all previously shown rows. With sorting disabled,
        // rows keep the order the service returned them.
        attendanceTable.getPojoModel().setDataSource(new LocalListPojoDataSource(result));
    }

    final void openReport() {
        // Builds a new temporary workbook from a fresh query each time and hands it to the
        // platform to open.
        var file = generateExcelFile();
        GuiUtils.openFile(file);
    }

    final void sendReport() {
        // An account id of -1 stops the send before any file is generated or dialog is shown.
        int accountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getContext(), getWindow());
        if (accountId == -1) {
            return;
        }
        var dates = FormUtils.selectedLocalDates(yearCombo, monthCombo);
        // The workbook is generated before the dialog opens, so it is built even if the user then
        // cancels the dialog.
        var report = generateExcelFile();
        // The "__018__" catalog name is passed to the dialog's load call as its first argument.
        var destinationAddressConfig = getCatalogoDao().nombrePorClave("__018__");
        var company = getCompanyService().findEmpresa(getContext().getCompanyId());

        // buildLayout must run after the titles and header message are set and before the dialog
        // is sized and loaded.
        var contactDialog = new ContactDialog(getWindow(), true, true);
        contactDialog.setTitle("Envío de Lista de Asistencia");
        contactDialog.setFormTitle("Empresa: " + company.getNombre());
        contactDialog.setHeaderMessage("Rellene la información requerida");
        contactDialog.buildLayout();
        contactDialog.setSize(900, 650);

        var start = dates.getLeft();
        var end = dates.getRight();
        // The title shows the start year and the start month name. The end month name is added
        // after a dash only when its month number differs from the start's, so a single-month
        // range shows one name in the parentheses.
        var title = company.getNombre() + " - Lista de Asistencia del " + start.getYear() + " (" + CatalogConstants.monthNameByMonth(start.getMonth()) + (start.getMonthValue() != end.getMonthValue() ? " - " + CatalogConstants.monthNameByMonth(end.getMonth()) : "") + ")";
        // The attachment is sent only when load returns true. Any other result returns without
        // sending and without a message.
        if (contactDialog.load(destinationAddressConfig, title, "Se adjunta archivo de excel con la lista de asistencia del periodo")) {
            // These three dialog values are passed to saveRecordWithList in this order, as its
            // subject, content and footer arguments.
            var subject = contactDialog.getEmail();
            var content = contactDialog.getSubject();
            var footer = contactDialog.getContactData();
            try {
                // The file's bytes are read in full and turned into a token, which is then passed
                // as the only element of the attachment list.
                var reportFileId = getCompanyService().buildFileToken(report.getName(), FileUtils.readFileToByteArray(report));
                getCompanyService().saveRecordWithList(accountId,
                        subject,
                        content,
                        footer,
                        CollectionUtils.toList(new String[]{reportFileId}));
                JOptionPane.showMessageDialog(getWindow(), "Lista de Asistencia enviada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException e) {
                // A failure to read the temporary file is rethrown unchecked, so the confirmation
                // message is not shown.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes the attendance workbook for the current filters and returns the file that
     * ExcelHelper.writeWorkbookToFile produces. The month sheets are created before the Resumen
     * sheet, so the month sheets come first in the workbook. Both the table and the sheets use the
     * same two-letter codes and the same order of code columns.
     */
    private File generateExcelFile() {
        var dates = FormUtils.selectedLocalDates(yearCombo, monthCombo);
        var periodicidad = ((NamedDescription) periodicityCombo.getSelectedItem()).getDescription();
        var registroPatronal = (String) employerCombo.getSelectedItem();
        var month = (NamedObject) monthCombo.getSelectedItem();
        // This is a separate query from the one behind the on-screen table, so the export does not
        // depend on loadAttendance having been run.
        var asistencia = getReportService().getAsistencias(dates.getLeft(), dates.getRight(), periodicidad, registroPatronal);

        File file = null;
        try {
            // The file gets a "cofac" prefix and an ".xlsx" suffix in the system temporary folder.
            // It is deleted when the JVM exits, so opened or sent reports do not pile up across
            // runs. A failure to create it is rethrown unchecked.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        var workbook = ExcelHelper.createWorkbookForFile(file);
        // The indexed colour map is passed to the XSSFColor fill colours below.
        var indexedColorMap = ExcelHelper.getIndexedColorMap(workbook);

        // Every font is created separately in the workbook, so changing one font's colour does not
        // affect the others. The six coloured day fonts go into the six tableDaysCenteredCellStyle
        // styles. The three header fonts differ from the default font only in passing true as the
        // fourth argument, and two of them are given predefined white and yellow colours.
        var defaultFont = ExcelHelper.createFont(workbook, null, 10, false, false);
        var greenFont = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        greenFont.setColor(new XSSFColor(new Color(0xFF7F27), null));
        var redFont = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        redFont.setColor(new XSSFColor(Color.RED, null));
        var blackFont = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        blackFont.setColor(new XSSFColor(new Color(0x2E64FE), null));
        var blueFont = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        blueFont.setColor(new XSSFColor(new Color(0x8904B1), null));
        var orangeFont = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        orangeFont.setColor(new XSSFColor(new Color(0xFF00BF), null));
        var purpleFont = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        purpleFont.setColor(new XSSFColor(new Color(0x298A08), null));
        var headerFont = ExcelHelper.createFont(workbook, null, 10, true, false);
        var headerWhiteFont = ExcelHelper.createFont(workbook, null, 10, true, false);
        headerWhiteFont.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
        var headerYellowFont = ExcelHelper.createFont(workbook, null, 10, true, false);
        headerYellowFont.setColor(HSSFColor.HSSFColorPredefined.YELLOW.getIndex());

        // Each cell style is a distinct workbook object that pairs a font with an alignment and
        // sometimes a solid fill. The day styles are shared by the per-day cells and by the
        // matching total cells.
        var headerStyle = workbook.createCellStyle();
        headerStyle.setFont(headerFont);

        var tableCellStyle = workbook.createCellStyle();
        tableCellStyle.setFont(defaultFont);

        var tableCenteredCellStyle = workbook.createCellStyle();
        tableCenteredCellStyle.setFont(defaultFont);
        tableCenteredCellStyle.setAlignment(HorizontalAlignment.CENTER);

        var tableHeaderStyle = workbook.createCellStyle();
        ((XSSFCellStyle) tableHeaderStyle).setFillForegroundColor(new XSSFColor(Color.decode("#B8CCE4"), indexedColorMap));
        tableHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        tableHeaderStyle.setAlignment(HorizontalAlignment.CENTER);

        var tableDaysCenteredCellStyle = workbook.createCellStyle();
        tableDaysCenteredCellStyle.setFont(greenFont);
        tableDaysCenteredCellStyle.setAlignment(HorizontalAlignment.CENTER);

        var tableDaysCenteredCellStyle2 = workbook.createCellStyle();
        tableDaysCenteredCellStyle2.setFont(redFont);
        tableDaysCenteredCellStyle2.setAlignment(HorizontalAlignment.CENTER);

        var tableDaysCenteredCellStyle3 = workbook.createCellStyle();
        tableDaysCenteredCellStyle3.setFont(blackFont);
        tableDaysCenteredCellStyle3.setAlignment(HorizontalAlignment.CENTER);

        var tableDaysCenteredCellStyle4 = workbook.createCellStyle();
        tableDaysCenteredCellStyle4.setFont(blueFont);
        tableDaysCenteredCellStyle4.setAlignment(HorizontalAlignment.CENTER);

        var tableDaysCenteredCellStyle5 = workbook.createCellStyle();
        tableDaysCenteredCellStyle5.setFont(orangeFont);
        tableDaysCenteredCellStyle5.setAlignment(HorizontalAlignment.CENTER);

        var tableDaysCenteredCellStyle6 = workbook.createCellStyle();
        tableDaysCenteredCellStyle6.setFont(purpleFont);
        tableDaysCenteredCellStyle6.setAlignment(HorizontalAlignment.CENTER);

        var tableDateCellStyle = workbook.createCellStyle();
        tableDateCellStyle.setFont(defaultFont);
        // Format index 15 is applied to the ingreso and baja date cells on the Resumen sheet.
        tableDateCellStyle.setDataFormat((short) 15);

        // This style has the same fill and white bold font as the weekday header style below but
        // keeps the default alignment. It is used for the left-hand text headers.
        var tableHeaderNoTotalStyle = workbook.createCellStyle();
        tableHeaderNoTotalStyle.setFont(headerWhiteFont);
        ((XSSFCellStyle) tableHeaderNoTotalStyle).setFillForegroundColor(new XSSFColor(Color.decode("#52CE6A"), indexedColorMap));
        tableHeaderNoTotalStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        var tableHeaderWeekDaysCellStyle = workbook.createCellStyle();
        tableHeaderWeekDaysCellStyle.setFont(headerWhiteFont);
        ((XSSFCellStyle) tableHeaderWeekDaysCellStyle).setFillForegroundColor(new XSSFColor(Color.decode("#52CE6A"), indexedColorMap));
        tableHeaderWeekDaysCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        tableHeaderWeekDaysCellStyle.setAlignment(HorizontalAlignment.CENTER);

        // Sunday headers keep the same fill as the other weekday headers but use the yellow bold
        // font, which makes Sunday columns stand out.
        var tableHeaderWeekDaysCellStyleSunday = workbook.createCellStyle();
        tableHeaderWeekDaysCellStyleSunday.setFont(headerYellowFont);
        ((XSSFCellStyle) tableHeaderWeekDaysCellStyleSunday).setFillForegroundColor(new XSSFColor(Color.decode("#52CE6A"), indexedColorMap));
        tableHeaderWeekDaysCellStyleSunday.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        tableHeaderWeekDaysCellStyleSunday.setAlignment(HorizontalAlignment.CENTER);

        // The company is looked up once and passed to writeReportHeader on every sheet.
        var company = getCompanyService().findEmpresa(getContext().getCompanyId());
        // The "EEE" pattern gives the short weekday name in the JVM's default locale.
        var shortDayFormatter = DateTimeFormatter.ofPattern("EEE");
        /**
         * Primero generamos las hojas que correspondan por cada mes contenido en la consulta
         */
        for (var date = dates.getLeft(); date.isBefore(dates.getRight()); date = date.plusMonths(1)) {
            // A sheet is created for each month whose start lies before the end date, beginning at
            // the range start. For example, a range from the 1st of January to the 31st of March
            // visits January, February and March, then stops at April. A range whose start equals
            // its end creates no month sheets, leaving only Resumen. Each sheet is named after its
            // month.
            var sheet = ExcelHelper.createSheet(workbook, CatalogConstants.monthNameByMonth(date.getMonth()));
            // Column widths are in units of 1/256 of a character, so 256 * 4 is four characters
            // wide. Columns 0 to 4 hold number, name, periodicity, IMSS and department.
            sheet.setColumnWidth(0, 256 * 4);
            sheet.setColumnWidth(1, 256 * 15);
            sheet.setColumnWidth(2, 256 * 10);
            sheet.setColumnWidth(3, 256 * 12);
            sheet.setColumnWidth(4, 256 * 15);

            var sb = new StringBuilder();
            sb.append("Lista de Asistencia ");
            sb.append(CatalogConstants.monthNameByMonth(date.getMonth()));
            sb.append(" del ");
            sb.append(date.getYear());
            ExcelHelper.writeReportHeader(workbook, sheet, company, sb.toString(), "Periodicidad: " + periodicidad + ", Registro Patronal: " + registroPatronal);


            // The table starts at row index 6. Row 6 holds day numbers, row 7 holds column
            // headers, and employee rows start at 8.
            var rowNumber = 6;
            var header = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
            // The AtomicInteger is only a mutable column counter that can be read and advanced in
            // one call. getAndIncrement writes at the current column and then moves on;
            // incrementAndGet moves on first, which leaves one blank column.
            var colNumber = new AtomicInteger(5);
            var currentDate = date;
            // Day columns start at column 5 and run to the end of the month of date. For a 31-day
            // month they fill columns 5 to 35, and the counter ends at 36.
            while (currentDate.getMonth() == date.getMonth()) {
                // 896 is 3.5 × 256, so each day column is three and a half characters wide.
                sheet.setColumnWidth(colNumber.get(), 896);
                ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), FormatUtils.TwoDigitsFormat.format(currentDate.getDayOfMonth()), tableCenteredCellStyle);
                currentDate = currentDate.plusDays(1);
            }
            // incrementAndGet skips column 36, in the 31-day example, and writes the label at
            // column 37.
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "Resumen de Asistencia (nomenclatura en la hoja de resumen)", tableCellStyle);
            // The twelve narrow widths start at the label's column and cover the twelve code
            // columns written below. In the example that is columns 37 to 48.
            for (int i = 0; i < 12; i++) {
                sheet.setColumnWidth(colNumber.getAndIncrement(), 256 * 4);
            }
            header = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
            // The counter is reset so the second header row starts again at column 0. Its day
            // columns land under the day numbers of the row above.
            colNumber.set(0);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "No.", tableHeaderNoTotalStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "Empleado", tableHeaderNoTotalStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "Periodicidad", tableHeaderNoTotalStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "IMSS", tableHeaderNoTotalStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "Departamento", tableHeaderNoTotalStyle);
            currentDate = date;
            while (currentDate.getMonth() == date.getMonth()) {
                ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), currentDate.format(shortDayFormatter), currentDate.getDayOfWeek() == DayOfWeek.SUNDAY ? tableHeaderWeekDaysCellStyleSunday : tableHeaderWeekDaysCellStyle);
                currentDate = currentDate.plusDays(1);
            }
            // The same skip as the label row leaves one blank column after the last day. T.E. and
            // the eleven codes therefore fall on the twelve narrow columns, 37 to 48 in the 31-day
            // example.
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "T.E.", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "AT", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "DE", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "FA", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "IR", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "IE", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "IM", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "PP", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "VP", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "PG", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "FG", tableHeaderStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.incrementAndGet(), "PS", tableHeaderStyle);

            // Every employee from the query gets a row on every month sheet, even when they have
            // no entries for that month.
            for (var asistenciaReporte : asistencia) {
                header = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
                colNumber.set(0);
                ExcelHelper.setCellValueStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getNumero(), tableCenteredCellStyle);
                ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getNombre(), tableCellStyle);
                ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getPeriodicidad(), tableCellStyle);
                ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getImss(), tableCellStyle);
                ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getDepartamento(), tableCellStyle);
                currentDate = date;
                // Day entries are looked up by month number only. A month with no entry gives an
                // empty map, which leaves all day cells blank and all code totals null.
                var dateMap = asistenciaReporte.getAsisMap().getOrDefault(currentDate.getMonthValue(), Collections.emptyMap());
                while (currentDate.getMonth() == date.getMonth()) {
                    // The column is advanced whether or not the day has a code. Days without an
                    // entry stay blank but later columns still line up with the header.
                    var currentCol = colNumber.getAndIncrement();
                    if (dateMap.containsKey(currentDate.getDayOfMonth())) {
                        var stringValue = dateMap.get(currentDate.getDayOfMonth());
                        // The style only colours the text. DE, FA and PP each have their own
                        // style. The incapacity codes, including IL, share one style, and PG, FG
                        // and PS share another. Any other code, such as AT, uses the plain
                        // centered style.
                        CellStyle cellStyle = switch (stringValue) {
                            case "DE" -> tableDaysCenteredCellStyle;
                            case "FA" -> tableDaysCenteredCellStyle2;
                            case "IR", "IE", "IM", "IL" -> tableDaysCenteredCellStyle3;
                            case "PP" -> tableDaysCenteredCellStyle4;
                            case "VP" -> tableDaysCenteredCellStyle5;
                            case "PG", "FG", "PS" -> tableDaysCenteredCellStyle6;
                            default -> tableCenteredCellStyle;
                        };
                        ExcelHelper.setCellStringStyled(header, currentCol, stringValue, cellStyle);
                    }
                    currentDate = currentDate.plusDays(1);
                }
                // These counts cover only this sheet's month, unlike the range totals on the
                // Resumen sheet. For example, a month with 20 AT and 4 DE entries gives AT=20 and
                // DE=4.
                var totales = dateMap.values().stream().collect(Collectors.groupingBy(e -> e, Collectors.reducing(NumericUtils.ZERO, e -> NumericUtils.ONE, CfdiReportUtils::sumAmounts)));
                // The overtime cell is written only when there is an overtime map for this month.
                // Its values are summed from ZERO, so an empty month map gives zero rather than an
                // error.
                if (asistenciaReporte.getTeMap() != null && asistenciaReporte.getTeMap().containsKey(date.getMonthValue())) {
                    ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), asistenciaReporte.getTeMap().get(date.getMonthValue()).values().stream().reduce(NumericUtils.ZERO, CfdiReportUtils::sumAmounts), tableCenteredCellStyle);
                } else {
                    // With no overtime for the month, the T.E. column is skipped so the code
                    // totals stay under their headers.
                    colNumber.incrementAndGet();
                }
                // A code that never appears for the month passes null as the value.
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("AT", null), tableCenteredCellStyle);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("DE", null), tableDaysCenteredCellStyle);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("FA", null), tableDaysCenteredCellStyle2);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("IR", null), tableDaysCenteredCellStyle3);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("IE", null), tableDaysCenteredCellStyle3);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("IM", null), tableDaysCenteredCellStyle3);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("PP", null), tableDaysCenteredCellStyle4);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("VP", null), tableDaysCenteredCellStyle5);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("PG", null), tableDaysCenteredCellStyle6);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("FG", null), tableDaysCenteredCellStyle6);
                ExcelHelper.setCellDecimalStyled(header, colNumber.incrementAndGet(), totales.getOrDefault("PS", null), tableDaysCenteredCellStyle6);
            }

        }


        // The Resumen sheet comes after every month sheet and holds totals over the whole queried
        // range.
        var sheet = ExcelHelper.createSheet(workbook, "Resumen");
        sheet.setColumnWidth(0, 256 * 4);
        sheet.setColumnWidth(1, 256 * 15);
        sheet.setColumnWidth(2, 256 * 10);
        sheet.setColumnWidth(3, 256 * 12);
        sheet.setColumnWidth(4, 256 * 15);
        sheet.setColumnWidth(5, 256 * 12);
        sheet.setColumnWidth(6, 256 * 12);
        // Columns 7 to 18 are the twelve code columns, T.E. through PS.
        for (int i = 7; i <= 18; i++) {
            sheet.setColumnWidth(i, 256 * 4);
        }

        var sb = new StringBuilder();
        sb.append("Lista de Asistencia ");
        // The month name is added only when the selected month entry has an id of zero or more;
        // otherwise the title shows just the year of the range start.
        if (month.getId() >= 0) {
            sb.append(month.getName());
        }
        sb.append(" del ");
        sb.append(dates.getLeft().getYear());
        ExcelHelper.writeReportHeader(workbook, sheet, company, sb.toString(), "Periodicidad: " + periodicidad + ", Registro Patronal: " + registroPatronal);

        // As on the month sheets, the header row is row index 6 and employee rows start at 7. The
        // header fills columns 0 to 18.
        var rowNumber = 6;
        var header = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
        var colNumber = new AtomicInteger();
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "No.", tableHeaderNoTotalStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "Empleado", tableHeaderNoTotalStyle);
        // Periodicidad through Baja use the centered weekday header style, while No. and Empleado
        // use the left-aligned one.
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "Periodicidad", tableHeaderWeekDaysCellStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "IMSS", tableHeaderWeekDaysCellStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "Departamento", tableHeaderWeekDaysCellStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "Ingreso", tableHeaderWeekDaysCellStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "Baja", tableHeaderWeekDaysCellStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "T.E.", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "AT", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "DE", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "FA", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "IR", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "IE", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "IM", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "PP", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "VP", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "PG", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "FG", tableHeaderStyle);
        ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), "PS", tableHeaderStyle);


        for (var asistenciaReporte : asistencia) {
            header = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
            colNumber.set(0);
            ExcelHelper.setCellValueStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getNumero(), tableCenteredCellStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getNombre(), tableCellStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getPeriodicidad(), tableCellStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getImss(), tableCellStyle);
            ExcelHelper.setCellStringStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getDepartamento(), tableCellStyle);
            // Ingreso and baja are written as values with the date format style instead of as
            // text.
            ExcelHelper.setCellValueStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getFechaIngreso(), tableDateCellStyle);
            ExcelHelper.setCellValueStyled(header, colNumber.getAndIncrement(), asistenciaReporte.getFechaBaja(), tableDateCellStyle);

            // Same aggregation as loadAttendance. Keep both in step so the on-screen table and
            // the Resumen sheet show the same totals.
            var map = new HashMap<String, BigDecimal>();
            if (asistenciaReporte.getTeMap() != null) {
                map.put("TiEx", asistenciaReporte.getTeMap().values().stream().map(m -> m.values().stream().reduce(CfdiReportUtils::sumAmounts).get()).reduce(CfdiReportUtils::sumAmounts).get());
            }
            for (var row : asistenciaReporte.getAsisMap().values()) {
                var partials = row.values().stream().collect(Collectors.groupingBy(e -> e, Collectors.reducing(NumericUtils.ZERO, e -> NumericUtils.ONE, CfdiReportUtils::sumAmounts)));
                for (var key : partials.keySet()) {
                    map.put(key, CfdiReportUtils.sumAmounts(map.getOrDefault(key, NumericUtils.ZERO), partials.get(key)));
                }
            }
            // Unlike the month sheets, every column here is written with getAndIncrement, so T.E.
            // sits at column 7 right after Baja with no blank column. A missing key passes null.
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("TiEx", null), tableCenteredCellStyle);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("AT", null), tableCenteredCellStyle);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("DE", null), tableDaysCenteredCellStyle);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("FA", null), tableDaysCenteredCellStyle2);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("IR", null), tableDaysCenteredCellStyle3);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("IE", null), tableDaysCenteredCellStyle3);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("IM", null), tableDaysCenteredCellStyle3);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("PP", null), tableDaysCenteredCellStyle4);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("VP", null), tableDaysCenteredCellStyle5);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("PG", null), tableDaysCenteredCellStyle6);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("FG", null), tableDaysCenteredCellStyle6);
            ExcelHelper.setCellDecimalStyled(header, colNumber.getAndIncrement(), map.getOrDefault("PS", null), tableDaysCenteredCellStyle6);
        }

        // Leyenda de la nomenclatura, a la derecha de la tabla de resumen
        rowNumber = 6;
        // After either the header loop or the last employee row the counter is 19, so the legend
        // label column is 20, leaving column 19 empty between the table and the legend.
        var currentCol = colNumber.incrementAndGet();
        // A LinkedHashMap keeps insertion order, so the legend lists the codes in the same order
        // as the total columns.
        var responseCodes = new LinkedHashMap<String, String>();
        responseCodes.put("T.E.", "Tiempo Extra");
        responseCodes.put("AT", "Asistencia");
        responseCodes.put("DE", "Descanso");
        responseCodes.put("FA", "Falta");
        responseCodes.put("IR", "Incapacidad por RT");
        responseCodes.put("IE", "Incapacidad por Enfermedad");
        responseCodes.put("IM", "Incapacidad por Maternidad");
        responseCodes.put("PP", "Permiso por Paternidad");
        responseCodes.put("VP", "Vacaciones YA Pagadas");
        responseCodes.put("PG", "Permiso con Goce");
        responseCodes.put("FG", "Falta con Goce para Dia 7");
        responseCodes.put("PS", "Permiso Sin Goce");
        for (var responseCode : responseCodes.keySet()) {
            // The legend rows start again at row 6 and fetch existing rows when there are any, so
            // its cells share rows with the header and the first employees instead of replacing
            // them.
            var row = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
            ExcelHelper.setCellStringStyled(row, currentCol, responseCode, tableHeaderStyle);
            ExcelHelper.setCellStringStyled(row, currentCol + 1, responseCodes.get(responseCode), tableCellStyle);
        }

        // Writes the workbook to the temporary file and returns the resulting file, which
        // openReport opens and sendReport reads.
        return ExcelHelper.writeWorkbookToFile(workbook, file);
    }
}
