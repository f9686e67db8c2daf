/*
 * Builds a Swing form that exports payroll lists to an Excel workbook with one sheet per month,
 * and can also email that workbook. createFormContent creates the five combo boxes, so it must run
 * before reloadData or either export path, since both read those fields. reloadData enables the
 * controls only when the session has a company, and refills the employer registry list from the
 * keys of a JSON object. openGeneratedFile and sendRosterByEmail each call buildReportFile. That
 * method queries payroll calculations, records and metadata for the chosen months, groups the
 * amounts by month, department, employee and concept, and writes values, formulas and totals into
 * a new temporary .xlsx file.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.json.JSONObject;

public class TabularPayrollReport extends AbstractFormPanel {

    /**
     * Holds NamedObject items whose id is used directly as the calendar year when buildReportFile
     * builds its date range.
     */
    JComboBox yearComboBox;
    /**
     * Start and end month items are NamedObject values with zero-based ids from 0 to 11;
     * buildReportFile adds one to get the calendar month.
     */
    JComboBox startMonthComboBox;
    /**
     * Rebuilt by reloadEndMonths whenever the start month changes, so it only offers months from
     * the start month through the last month.
     */
    JComboBox endMonthComboBox;
    /**
     * Holds NamedDescription items: the name is the periodicity filter value, and the description
     * is printed in each sheet header.
     */
    JComboBox periodicityComboBox;
    /**
     * Holds plain String keys, not NamedObject items; when nothing is selected, buildReportFile
     * stops with an error.
     */
    JComboBox employerRegistryComboBox;

    @Override
    public String getTitle() {
        return "Reportes » Lista de Raya Tabular";
    }

    @Override
    public String getDescription() {
        return "Exportar a excel la lista de raya en forma tabular por mes";
    }

    /**
     * Assigns every combo box field, so every other method assumes this has already run.
     */
    @Override
    protected JComponent createFormContent() {
        this.yearComboBox = GuiUtils.createAutocompletionComboBox();
        this.startMonthComboBox = GuiUtils.createAutocompletionComboBox();
        this.endMonthComboBox = GuiUtils.createAutocompletionComboBox();
        this.periodicityComboBox = GuiUtils.createAutocompletionComboBox();
        this.employerRegistryComboBox = GuiUtils.createAutocompletionComboBox();
        FormUtils.fillYears(this.yearComboBox, false);
        FormUtils.fillMonths(this.startMonthComboBox);
        // The first month is selected explicitly because reloadEndMonths casts the selected start
        // item and reads its id.
        this.startMonthComboBox.setSelectedIndex(0);
        // The 'Todas' entry has an empty name, and buildReportFile treats an empty name as no
        // periodicity filter. The other entries use the same text for name and description.
        this.periodicityComboBox.addItem(new NamedDescription("", "Todas", false));
        this.periodicityComboBox.addItem(new NamedDescription("Semanal", "Semanal", false));
        this.periodicityComboBox.addItem(new NamedDescription("Decenal", "Decenal", false));
        this.periodicityComboBox.addItem(new NamedDescription("Catorcenal", "Catorcenal", false));
        this.periodicityComboBox.addItem(new NamedDescription("Quincenal", "Quincenal", false));
        this.periodicityComboBox.addItem(new NamedDescription("Mensual", "Mensual", false));
        this.periodicityComboBox.setSelectedIndex(0);
        // Five columns: labels, the year at a fixed 80 px, the two month boxes at a fixed 100 px
        // each, and a trailing column, all separated by 5 px gaps.
        var mainPanel = new JPanel(new MigLayout("insets 10", "[]5[80!]5[100!]5[100!]5[]"));
        mainPanel.add(GuiUtils.createSimpleLabel("Periodo de Tiempo"), "al r");
        mainPanel.add(this.yearComboBox, "growx");
        mainPanel.add(this.startMonthComboBox, "growx");
        mainPanel.add(this.endMonthComboBox, "growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Periodicidad"), "al r");
        // The periodicity and registry boxes span the year and start-month columns, but their
        // width is fixed at 120 px.
        mainPanel.add(this.periodicityComboBox, "span 2, w 120!, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
        mainPanel.add(this.employerRegistryComboBox, "span 2, w 120!, wrap");
        var actionsPanel = new JPanel(new MigLayout("insets 0"));
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportExcelAction(this))));
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EnviarCorreoTabAction(this))));
        // Both action buttons share one row that spans the four form columns and is aligned right.
        mainPanel.add(actionsPanel, "span 4, al r");
        // Listeners
        this.startMonthComboBox.addActionListener(e -> {
            // Each change of start month rebuilds the end-month list, so an end month earlier than
            // the start cannot be chosen. The listener is added after the initial selection and
            // never sees it, so reloadEndMonths is also called once directly before the panel is
            // returned.
            reloadEndMonths();
        });
        // Initial setup
        reloadEndMonths();
        return mainPanel;
    }

    /**
     * Fills the end-month box with every month from the selected start id through 11, then selects
     * the first entry, so the default range is a single month. For example, a start id of 2 gives
     * ids 2 to 11, ten entries, with id 2 selected.
     */
    private void reloadEndMonths() {
        this.endMonthComboBox.removeAllItems();
        var start = ((NamedObject) this.startMonthComboBox.getSelectedItem()).getId();
        for (var i = start; i <= 11; i++) {
            this.endMonthComboBox.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
        }
        this.endMonthComboBox.setSelectedIndex(0);
    }

    /**
     * Each combo box is enabled only when the session has a company. The registry list is cleared
     * in either case, so no registry from an earlier load remains.
     */
    @Override
    protected void reloadData() {
        this.yearComboBox.setEnabled(getSessionContext().hasCompany());
        this.startMonthComboBox.setEnabled(getSessionContext().hasCompany());
        this.endMonthComboBox.setEnabled(getSessionContext().hasCompany());
        this.periodicityComboBox.setEnabled(getSessionContext().hasCompany());
        this.employerRegistryComboBox.setEnabled(getSessionContext().hasCompany());
        this.employerRegistryComboBox.removeAllItems();
        if (getSessionContext().hasCompany()) {
            // Only the keys of the returned JSON object become registry options; the values are
            // not read.
            var json = getPayrollService().jsonObjetoPorClave("__070__");
            var items = new ArrayList<String>();
            for (String key : json.keySet()) {
                items.add(key);
            }
            // Keys are listed in natural String order.
            items.stream().sorted().forEach(item -> employerRegistryComboBox.addItem(item));
            // Selects the first registry, or nothing when the object has no keys; in that case
            // buildReportFile later throws.
            this.employerRegistryComboBox.setSelectedIndex(items.size() > 0 ? 0 : -1);
        }
    }

    /**
     * Builds a new temporary workbook on every call and opens it. A RuntimeException from
     * buildReportFile, such as the one raised when no data matches, propagates to the caller.
     */
    final void openGeneratedFile() {
        GuiUtils.openFile(buildReportFile());
    }

    /**
     * The mail account is chosen first, so a result of -1 returns before any query runs. The
     * report is built before the contact dialog opens, so data errors show up before the user
     * writes the message.
     */
    final void sendRosterByEmail() {
        var accountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getWindow());
        if (accountId == -1) return;
        var year = (NamedObject) this.yearComboBox.getSelectedItem();
        var startMonth = (NamedObject) this.startMonthComboBox.getSelectedItem();
        var endMonth = (NamedObject) this.endMonthComboBox.getSelectedItem();
        var file = buildReportFile();
        // The value stored under this key is used as the prefilled recipient.
        var defaultRecipient = getPayrollService().nombrePorClave("__018__");
        var empresa = this.getCompanyService().findEmpresa(this.getSessionContext().getCompanyId());
        var dialog = new ContactDialog(this.getWindow(), true, true);
        dialog.setTitle("Envío de Lista de Raya");
        dialog.setFormTitle("Empresa: " + empresa.getNombre());
        dialog.setFormDescription("Rellene la información requerida");
        dialog.buildLayout();
        dialog.setSize(900, 650);
        // The default subject joins the company name, year and month names. The end month name is
        // added only when its id differs from the start id, so a single month reads '(start)' and
        // a range reads '(start - end)'. Sending happens only when load returns true.
        if (dialog.load(defaultRecipient, empresa.getNombre() + " - Lista de Raya del " + year.getId() + " (" + startMonth.getName() + (endMonth.getId() != startMonth.getId() ? " - " + endMonth.getName() : "") + ")",
                "Se adjunta lista de raya")) {
            var recipient = dialog.getEmail();
            var subject = dialog.getSubject();
            var message = dialog.getContactData();
            try {
                // The whole file is read into memory and registered as an attachment token, which
                // is passed to saveRecordWithList as a one-element list. A read failure is
                // rethrown unchecked, so the confirmation appears only after the save call
                // returns.
                var attachmentId = this.getCompanyService().buildFileToken(file.getName(), FileUtils.readFileToByteArray(file));
                this.getCompanyService().saveRecordWithList(accountId, recipient, subject, message, CollectionUtils.toList(attachmentId));
                JOptionPane.showMessageDialog(this.getWindow(), "Lista de raya enviada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Each step feeds the next: calculations are found by payment date and periodicity, their ids
     * select the records, the records are grouped into nested maps, and those maps drive the sheet
     * layout. A missing registry, no calculations or no records each throw a RuntimeException with
     * a message for the user, and each check runs before the temporary file is created.
     */
    private File buildReportFile() {
        var year = (NamedObject) this.yearComboBox.getSelectedItem();
        var startMonth = (NamedObject) this.startMonthComboBox.getSelectedItem();
        var endMonth = (NamedObject) this.endMonthComboBox.getSelectedItem();
        var periodicity = (NamedDescription) this.periodicityComboBox.getSelectedItem();
        var employerRegistry = (String) this.employerRegistryComboBox.getSelectedItem();
        // Checked before any query, so no service call runs without a registry.
        if (employerRegistry == null) {
            throw new RuntimeException("Seleccione un registro patronal");
        }
        // Buscamos los cálculos de nómina en el período de tiempo proporcionado
        var initialRanged = LocalDate.of(year.getId(), startMonth.getId() + 1, 1);
        // The range runs from the first day of the start month to the last day of the end month.
        // Adding one month to the end month's first day and subtracting one day lands on that
        // month's last day. With start and end id 1 in a leap year, this gives February 1 to
        // February 29.
        var finalRanged = LocalDate.of(year.getId(), endMonth.getId() + 1, 1).plusMonths(1).minusDays(1);
        var filters = CollectionUtils.toList(
                FilterFactory.bw("e.pago", initialRanged, finalRanged)
        );
        // An empty name means 'Todas', so an equality filter is added only when a specific
        // periodicity is selected.
        if (periodicity.getName().length() > 0) {
            filters.add(FilterFactory.eq("e.periodicidad", periodicity.getName()));
        }
        var calculos = this.getPayrollService().findCalculosNomina(filters, CollectionUtils.toList(Order.asc("e.pago")), -1, -1);
        // When no calculation matches the range and periodicity, the report stops here with a
        // message.
        if (calculos.size() == 0) {
            throw new RuntimeException("No existen cálculos de nómina con los criterios proporcionados");
        }
        // Buscamos los registros de nómina en el período de tiempo proporcionado
        var calculoIds = calculos.stream().map(calculo -> calculo.getId()).collect(Collectors.toList());
        // Records are narrowed to the found calculations, to non-virtual concepts and to employees
        // of the chosen registry. The registry filter applies to this query only.
        filters = CollectionUtils.toList(FilterFactory.anyEq("e.calculo_id", calculoIds));
        filters.add(FilterFactory.eq("e.conceptovirtual", Boolean.FALSE));
        filters.add(FilterFactory.eq("empl.registropatronal", employerRegistry));
        var registros = this.getPayrollService().findRegistrosNomina(filters,null, -1, -1);
        // Calculations can exist while no record matches the registry; that case also stops the
        // report.
        if (registros.size() == 0) {
            throw new RuntimeException("No existen registros de nómina con los criterios proporcionados");
        }
        // Buscamos los metadatos de cálculo de nómina
        var metadatos = this.getPayrollService().findMetadatosCalculoNomina(calculoIds, null);
        // El campo empleados se reutiliza para guardar el mes (0-11) de pago del cálculo
        calculos.stream().forEach(calculo -> {calculo.setEmpleados(calculo.getPago().getMonthValue() - 1); });
        // Maps each calculation id to its zero-based payment month, so a payment in March maps to
        // 2, which matches the month loop index. Collectors.toMap throws IllegalStateException if
        // two calculations share an id.
        var monthByCalculoId = calculos.stream().collect(Collectors.toMap(
                calculo -> calculo.getId(),
                calculo -> calculo.getEmpleados()
        ));
        // Agrupación de registros de nómina
        var percepciones = registros.stream().filter(registro -> "Percepcion".equals(registro.getConceptoTipo())).collect(Collectors.toList());
        // Only records whose concept type is exactly 'Percepcion' or 'Deduccion' reach the sheet;
        // records of any other type are dropped.
        var deducciones = registros.stream().filter(registro -> "Deduccion".equals(registro.getConceptoTipo())).collect(Collectors.toList());
        // Builds a nested map from month to department to employee id to concept key to amount,
        // where each amount is the taxed plus the exempt value. Repeated concepts for the same
        // employee and month are added by the merge function, so records of 100+20 and 50+0 become
        // 170. groupingBy rejects null keys, so every record must belong to a found calculation
        // and carry a non-null department.
        var totalPercepcionesByMonth = percepciones.stream().collect(Collectors.groupingBy(
                percepcion -> monthByCalculoId.get(percepcion.getCalculoId()),
                Collectors.groupingBy(
                        percepcion -> percepcion.getEmpleadoDepartamento(),
                        Collectors.groupingBy(
                                percepcion -> percepcion.getEmpleadoId(),
                                Collectors.toMap(
                                        registro -> registro.getConcepto(),
                                        registro -> NumericUtils.bgAdd(registro.getImporteGravado(), registro.getImporteExento()),
                                        (bg1, bg2) -> NumericUtils.bgAdd(bg1, bg2)
                                )
                        )
                )
        ));
        // Uses the same nesting and summing as the perception map, built from the deduction
        // records.
        var totalDeduccionesByMonth = deducciones.stream().collect(Collectors.groupingBy(
                deduccion -> monthByCalculoId.get(deduccion.getCalculoId()),
                Collectors.groupingBy(
                        deduccion -> deduccion.getEmpleadoDepartamento(),
                        Collectors.groupingBy(
                                deduccion -> deduccion.getEmpleadoId(),
                                Collectors.toMap(
                                        registro -> registro.getConcepto(),
                                        registro -> NumericUtils.bgAdd(registro.getImporteGravado(), registro.getImporteExento()),
                                        (bg1, bg2) -> NumericUtils.bgAdd(bg1, bg2)
                                )
                        )
                )
        ));
        // Metadata is fetched for every found calculation and grouped here by the same zero-based
        // month, to feed each sheet's ISN and IMSS box.
        var metaDatosByMonth = metadatos.stream().collect(Collectors.groupingBy(
                metadato -> monthByCalculoId.get(metadato.getCalculoId())
        ));
        // A new temporary file is created for each report and removed when the JVM exits, so
        // repeated exports never overwrite each other. The workbook is bound to this file.
        File file = null;
        try {
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // Creamos el libro de excel
        var book = ExcelHelper.createWorkbookForFile(file);
        // Fonts come in regular and bold weights, each in the default colour, orange and blue.
        // Blue marks the perception and deduction subtotals; orange marks the net column and the
        // totals of the box.
        var boldFont = ExcelHelper.createFont(book, null, 10, true, false);
        var boldFontOrange = ExcelHelper.createFont(book, null, 10, true, false);
        boldFontOrange.setColor(HSSFColor.HSSFColorPredefined.ORANGE.getIndex());
        var boldFontBlue = ExcelHelper.createFont(book, null, 10, true, false);
        boldFontBlue.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        var regularFont = ExcelHelper.createFont(book, null, 10, false, false);
        var regularFontOrange = ExcelHelper.createFont(book, null, 10, false, false);
        regularFontOrange.setColor(HSSFColor.HSSFColorPredefined.ORANGE.getIndex());
        var regularFontBlue = ExcelHelper.createFont(book, null, 10, false, false);
        regularFontBlue.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        var boldStyle = book.createCellStyle();
        boldStyle.setFont(boldFont);
        var boldCenter = book.createCellStyle();
        boldCenter.setFont(boldFont);
        boldCenter.setAlignment(HorizontalAlignment.CENTER);
        var boldStyleOrange = book.createCellStyle();
        boldStyleOrange.setFont(boldFontOrange);
        var boldStyleBlue = book.createCellStyle();
        boldStyleBlue.setFont(boldFontBlue);
        var normalStyle = book.createCellStyle();
        normalStyle.setFont(regularFont);
        var normalCodeStyle = book.createCellStyle();
        normalCodeStyle.setFont(regularFont);
        var decimalStyle = book.createCellStyle();
        decimalStyle.setFont(regularFont);
        // Built-in data format 4 shows numbers with thousands separators and two decimals; every
        // decimal style below uses it.
        decimalStyle.setDataFormat((short) 4);
        var decimalStyleOrange = book.createCellStyle();
        decimalStyleOrange.setFont(regularFontOrange);
        decimalStyleOrange.setDataFormat((short) 4);
        var decimalStyleBlue = book.createCellStyle();
        decimalStyleBlue.setFont(regularFontBlue);
        decimalStyleBlue.setDataFormat((short) 4);
        var decimalBold = book.createCellStyle();
        decimalBold.setFont(boldFont);
        decimalBold.setDataFormat((short) 4);
        var decimalStyleBoldOrange = book.createCellStyle();
        decimalStyleBoldOrange.setFont(boldFontOrange);
        decimalStyleBoldOrange.setDataFormat((short) 4);
        var decimalStyleBoldBlue = book.createCellStyle();
        decimalStyleBoldBlue.setFont(boldFontBlue);
        decimalStyleBoldBlue.setDataFormat((short) 4);
        var rightStyle = book.createCellStyle();
        rightStyle.setFont(regularFont);
        rightStyle.setAlignment(HorizontalAlignment.RIGHT);
        // The company record is fetched for the header written on each sheet.
        var empresa = this.getCompanyService().findEmpresa(this.getSessionContext().getCompanyId());
        // Obtenemos todos los tipos de percepciones y deducciones que hay en los reportes
        var percepcionesColumns = percepciones.stream().map(percepcion -> percepcion.getConcepto()).distinct().sorted().collect(Collectors.toList());
        // Concept columns are the sorted union over the whole range, so every month sheet has the
        // same columns, even when a concept appears in only some months.
        var deduccionesColumns = deducciones.stream().map(deduccion -> deduccion.getConcepto()).distinct().sorted().collect(Collectors.toList());
        // All payroll employees are loaded and indexed by id, to resolve the number and name for
        // each employee id in the amount maps; a duplicate id makes toMap throw.
        var empleados = this.getPayrollService().findEmpleadosNomina(null, null, -1, -1);
        var empleadosById = empleados.stream().collect(Collectors.toMap(empleado -> empleado.getId(), empleado -> empleado));
        var conceptos = this.getCompanyService().findConceptosNomina(null, null, -1, -1);
        // Catalog concepts indexed by key and type supply the description header row. Each concept
        // key found in the records needs a catalog entry of the matching type, because the header
        // loops call getDescripcion on the lookup result.
        var percepcionesCatalog = conceptos.stream().filter(concepto -> "Percepcion".equals(concepto.getTipo())).collect(Collectors.toMap(concepto -> concepto.getClave(), concepto -> concepto));
        var deduccionesCatalog = conceptos.stream().filter(concepto -> "Deduccion".equals(concepto.getTipo())).collect(Collectors.toMap(concepto -> concepto.getClave(), concepto -> concepto));
        // Bucle de meses
        for (var month = startMonth.getId(); month <= endMonth.getId(); month++) {
            // Creates one sheet per month from the start id to the end id inclusive. A month
            // without perceptions still gets a sheet, holding only the column headers.
            var sheetName = CatalogConstants.monthNameByIndex(month);
            var sheet = ExcelHelper.createSheet(book, sheetName);
            ExcelHelper.writeReportHeader(book, sheet, empresa, "Lista de Raya (Forma Tabular)", "Periodicidad: " + periodicity.getDescription() + ", Registro Patronal: " + employerRegistry);
            // Data starts at row index 6, leaving the rows above it to the report header; posx
            // tracks the header column.
            var posy = 6;
            var posx = 0;
            // Número de columnas de percepciones y deducciones
            var pcolumns = percepcionesColumns.size();
            var dcolumns = deduccionesColumns.size();
            // Cabecera de Columnas en este mes
            var columns = pcolumns + dcolumns + 3;
            // The three extra columns are the perception subtotal, the deduction subtotal and the
            // net. With 4 perceptions and 2 deductions, columns 2 to 5 hold perceptions, 6 their
            // sum, 7 and 8 deductions, 9 their sum and 10 the net. columns is then 9, and the
            // total loops cover columns 2 to 10. The first header row holds concept keys and
            // subtotal labels; the second holds catalog descriptions under each concept.
            var headerRow = ExcelHelper.getOrCreateRow(sheet, posy++);
            var headerCodeRow = ExcelHelper.getOrCreateRow(sheet, posy++);
            ExcelHelper.setCellStringStyled(headerRow, posx++, "No.", boldStyle);
            ExcelHelper.setCellStringStyled(headerRow, posx++, "Empleado", boldStyle);
            // Columnas de percepciones
            for (var column : percepcionesColumns) {
                ExcelHelper.setCellStringStyled(headerRow, posx, column, boldStyle);
                var concepto = percepcionesCatalog.get(column);
                ExcelHelper.setCellStringStyled(headerCodeRow, posx++, concepto.getDescripcion(), boldStyle);
            }
            ExcelHelper.setCellStringStyled(headerRow, posx++, "*Percepciones*", boldStyleBlue);
            // Deducciones por columna
            for (var column : deduccionesColumns) {
                ExcelHelper.setCellStringStyled(headerRow, posx, column, boldStyle);
                var concepto = deduccionesCatalog.get(column);
                ExcelHelper.setCellStringStyled(headerCodeRow, posx++, concepto.getDescripcion(), boldStyle);
            }
            ExcelHelper.setCellStringStyled(headerRow, posx++, "*Deducciones*", boldStyleBlue);
            ExcelHelper.setCellStringStyled(headerRow, posx++, "*Neto*", boldStyleOrange);
            // Filas con los totales de cada departamento
            var imposToSum = new ArrayList<Integer>();
            // Bucle para las percepciones del mes
            if (totalPercepcionesByMonth.containsKey(month)) {
                // Employee rows, department and general totals, and the IMSS box are drawn only
                // when the month has perceptions; deductions or metadata alone produce no rows.
                var pdepartamentos = totalPercepcionesByMonth.get(month);
                // Deductions default to an empty map, so the later lookups by department and
                // employee never return null.
                Map<String, Map<Integer, Map<String, BigDecimal>>> ddepartamentos = totalDeduccionesByMonth.containsKey(month) ? totalDeduccionesByMonth.get(month) : Collections.emptyMap();
                // Departments come from the perception map only, in natural String order. An
                // employee with deductions but no perceptions in the month gets no row.
                var pkeys = pdepartamentos.keySet().stream().sorted().collect(Collectors.toList());
                // Bucle para los departamentos
                for (var d = 0; d < pkeys.size(); d++) {
                    var departamento = pkeys.get(d);
                    var drow = ExcelHelper.getOrCreateRow(sheet, posy++);
                    ExcelHelper.setCellStringStyled(drow, 0, "Depto.", boldStyle);
                    // Each department opens with a label row; a blank department name is shown as
                    // '(vacio)'.
                    ExcelHelper.setCellStringStyled(drow, 1, !StringUtils.isNotBlank(departamento) ? "(vacio)" : departamento, boldStyle);
                    var pempl = pdepartamentos.get(departamento);
                    Map<Integer, Map<String, BigDecimal>> dempl = ddepartamentos.containsKey(departamento) ? ddepartamentos.get(departamento) : Collections.emptyMap();
                    // Employee ids are resolved to employees and ordered by ascending employee
                    // number.
                    var keysp = pempl.keySet().stream().map(key -> empleadosById.get(key)).sorted((e1, e2) -> e1.getNumero() - e2.getNumero()).collect(Collectors.toList());
                    // Row index of the department's first employee, so employee p sits at row pagg
                    // + p; the formulas in each row rely on this.
                    var pagg = posy;
                    // Bucle por empleado
                    for (var p = 0; p < keysp.size(); p++) {
                        var currentRow = ExcelHelper.getOrCreateRow(sheet, posy++);
                        var ppx = 0;
                        var empl = keysp.get(p);
                        var pot = pempl.get(empl.getId());
                        var dot = dempl.getOrDefault(empl.getId(), Collections.emptyMap());
                        ExcelHelper.setCellValueStyled(currentRow, ppx++, empl.getNumero(), normalCodeStyle);
                        ExcelHelper.setCellStringStyled(currentRow, ppx++, empl.getPersonaNombre(), normalStyle);
                        // Columnas de percepciones
                        for (var column : percepcionesColumns) {
                            // When the employee lacks a concept, its cell stays empty, but ppx
                            // still advances, so each value stays under its header.
                            var value = pot.get(column);
                            if (value != null) {
                                ExcelHelper.setCellDecimalStyled(currentRow, ppx, value, decimalStyle);
                            }
                            ppx++;
                        }
                        // The perception subtotal sums columns 2 to 1 + pcolumns of this row. This
                        // branch runs only when the month has perceptions, so pcolumns is at least
                        // 1 and the range is never empty.
                        ExcelHelper.setCellFormulaStyled(currentRow, ppx++, "sum(" + ExcelHelper.toRangeAddress(pagg + p, 2, pagg + p, 1 + pcolumns) + ")", decimalStyleBlue);
                        // Columnas de deducciones
                        for (var column : deduccionesColumns) {
                            var value = dot.get(column);
                            if (value != null) {
                                ExcelHelper.setCellDecimalStyled(currentRow, ppx, value, decimalStyle);
                            }
                            ppx++;
                        }
                        // With no deduction columns the range would run backwards, so a literal 0
                        // is written instead.
                        ExcelHelper.setCellFormulaStyled(currentRow, ppx++, dcolumns > 0 ? "sum(" + ExcelHelper.toRangeAddress(pagg + p, 2 + pcolumns + 1, pagg + p, 2 + pcolumns + dcolumns) + ")" : "0", decimalStyleBlue);
                        // The net is this row's perception subtotal cell minus its deduction
                        // subtotal cell, for example column 6 minus column 9 in the layout with 4
                        // perceptions and 2 deductions.
                        ExcelHelper.setCellFormulaStyled(currentRow, ppx, ExcelHelper.toCellAddress(pagg + p, 2 + pcolumns) + "-" + ExcelHelper.toCellAddress(pagg + p, 2 + pcolumns + 1 + dcolumns), decimalStyleOrange);
                    }
                    // The employees are followed by a dashed separator row labelled 'Total Depto',
                    // then a row that sums each column over the department's employee rows, pagg
                    // through pagg + range - 1.
                    var totyDepartamento = ExcelHelper.getOrCreateRow(sheet, posy++);
                    var currentRow = ExcelHelper.getOrCreateRow(sheet, posy++);
                    ExcelHelper.setCellStringStyled(totyDepartamento, 0, "Total Depto", boldStyle);
                    var finalx = 2;
                    var range = keysp.size();
                    for (var t = 0; t < columns; t++) {
                        var s = decimalBold;
                        // The subtotal columns at offsets pcolumns and columns - 2 are blue, and
                        // the last offset, the net, is orange.
                        if (t == pcolumns || t == columns - 2) {
                            s = decimalStyleBoldBlue;
                        } else if (t == columns - 1) {
                            s = decimalStyleBoldOrange;
                        }
                        var totSum = "sum(" + ExcelHelper.toRangeAddress(pagg, finalx + t, pagg + range - 1, finalx + t) + ")";
                        ExcelHelper.setCellStringStyled(totyDepartamento, finalx + t, "--------------------", rightStyle);
                        ExcelHelper.setCellFormulaStyled(currentRow, finalx + t, totSum, s);
                    }
                    // posy - 1 is the sum row just written, and it is kept for the general total;
                    // the extra increment leaves one empty row between departments.
                    imposToSum.add(posy - 1);
                    posy++;
                }
                // One blank row follows, then a double-line separator labelled 'Total Gral' and a
                // row of grand totals.
                posy++;
                var totyDepartamento = ExcelHelper.getOrCreateRow(sheet, posy++);
                var currentRow = ExcelHelper.getOrCreateRow(sheet, posy++);
                ExcelHelper.setCellStringStyled(totyDepartamento, 0, "Total Gral", boldStyle);
                // Total General
                var finalx = 2;
                for (var t = 0; t < columns; t++) {
                    var s = decimalBold;
                    if (t == pcolumns || t == columns - 2) {
                        s = decimalStyleBoldBlue;
                    } else if (t == columns - 1) {
                        s = decimalStyleBoldOrange;
                    }
                    ExcelHelper.setCellStringStyled(totyDepartamento, finalx + t, "====================", rightStyle);
                    // Each grand total adds the matching cell of every department sum row, for
                    // example the cells at rows 12 and 17 joined with '+'. A single range would
                    // also take in the employee rows.
                    var sb = new StringBuilder();
                    for (var position : imposToSum) {
                        if (sb.length() > 0) {
                            sb.append("+");
                        }
                        sb.append(ExcelHelper.toCellAddress(position, finalx + t));
                    }
                    ExcelHelper.setCellFormulaStyled(currentRow, finalx + t, sb.toString(), s);
                }
                // ISN e IMSS
                var metaMonth = metaDatosByMonth.get(month);
                // The ISN and IMSS box is drawn only when the month has metadata.
                if (metaMonth != null) {
                    // ISN
                    var isn = metaMonth.stream().filter(metadato -> metadato.getMetadato().equals("ISN")).map(metadato -> NumericUtils.newBg(metadato.getValor())).reduce(NumericUtils.ZERO, (bg1, bg2) -> NumericUtils.bgAdd(bg1, bg2));
                    // IMSS
                    var imss = metaMonth.stream().filter(metadato -> metadato.getMetadato().equals("Imss")).collect(Collectors.toList());
                    // isn sums every 'ISN' value parsed as a number, and is zero when there is
                    // none. The IMSS accumulators below start at zero and add each calculation's
                    // amounts for the month.
                    var imssPatronalesCuotaFija = NumericUtils.ZERO;
                    var imssPatronalesExcedente = NumericUtils.ZERO;
                    var imssPatronalesDinero = NumericUtils.ZERO;
                    var imssPatronalesInv = NumericUtils.ZERO;
                    var imssPatronalesCes = NumericUtils.ZERO;
                    var imssPatronalesRies = NumericUtils.ZERO;
                    var imssPatronalesSegu = NumericUtils.ZERO;
                    var imssPatronalesGuar = NumericUtils.ZERO;
                    var infonavit = NumericUtils.ZERO;
                    var imssObrerosExcedente = NumericUtils.ZERO;
                    var imssObrerosDinero = NumericUtils.ZERO;
                    var imssObrerosInv = NumericUtils.ZERO;
                    var imssObrerosCes = NumericUtils.ZERO;
                    // Each 'Imss' value is a JSON object holding 'Pat' and 'Obr' objects;
                    // getJSONObject throws if either is missing. An absent amount key passes null
                    // to sumAmounts.
                    for (var metadato : imss) {
                        var json = new JSONObject(metadato.getValor());
                        var pjson = json.getJSONObject("Pat");
                        var ojson = json.getJSONObject("Obr");
                        imssPatronalesCuotaFija = CfdiReportUtils.sumAmounts(imssPatronalesCuotaFija, pjson.optBigDecimal("EMCF", null));
                        imssPatronalesExcedente = CfdiReportUtils.sumAmounts(imssPatronalesExcedente, pjson.optBigDecimal("EMEX", null));
                        imssPatronalesDinero = CfdiReportUtils.sumAmounts(imssPatronalesDinero, pjson.optBigDecimal("EMDI", null));
                        imssPatronalesInv = CfdiReportUtils.sumAmounts(imssPatronalesInv, pjson.optBigDecimal("IV", null));
                        imssPatronalesCes = CfdiReportUtils.sumAmounts(imssPatronalesCes, pjson.optBigDecimal("CV", null));
                        imssPatronalesRies = CfdiReportUtils.sumAmounts(imssPatronalesRies, pjson.optBigDecimal("RT", null));
                        imssPatronalesSegu = CfdiReportUtils.sumAmounts(imssPatronalesSegu, pjson.optBigDecimal("SR", null));
                        imssPatronalesGuar = CfdiReportUtils.sumAmounts(imssPatronalesGuar, pjson.optBigDecimal("GP", null));
                        infonavit = CfdiReportUtils.sumAmounts(infonavit, pjson.optBigDecimal("INF", null));
                        imssObrerosExcedente = CfdiReportUtils.sumAmounts(imssObrerosExcedente, ojson.optBigDecimal("EMEX", null));
                        imssObrerosDinero = CfdiReportUtils.sumAmounts(imssObrerosDinero, ojson.optBigDecimal("EMDI", null));
                        imssObrerosInv = CfdiReportUtils.sumAmounts(imssObrerosInv, ojson.optBigDecimal("IV", null));
                        imssObrerosCes = CfdiReportUtils.sumAmounts(imssObrerosCes, ojson.optBigDecimal("CV", null));
                    }
                    posy++;
                    posy++;
                    // Dibujamos los datos en un cuadro
                    currentRow = ExcelHelper.getOrCreateRow(sheet, posy);
                    // Header row of the box: employer obligations on the left in columns 1 and 4,
                    // IMSS items on the right, with employer amounts in column 10 and employee
                    // amounts in column 11.
                    ExcelHelper.setCellStringStyled(currentRow, 1, "Obligaciones Patronales", boldStyle);
                    ExcelHelper.setCellStringStyled(currentRow, 7, "Rubros I.M.S.S.", boldStyle);
                    ExcelHelper.setCellStringStyled(currentRow, 10, "Empresa", boldStyle);
                    ExcelHelper.setCellStringStyled(currentRow, 11, "Empleado", boldStyle);
                    posy++;
                    // Fila 1
                    currentRow = ExcelHelper.getOrCreateRow(sheet, posy);
                    ExcelHelper.setCellStringStyled(currentRow, 1, "I.M.S.S. Empresa", normalStyle);
                    // Refers to the cell six rows down in column 10, which holds the total of the
                    // employer IMSS items, so the left total counts all of them as a single line.
                    ExcelHelper.setCellFormulaStyled(currentRow, 4, ExcelHelper.toCellAddress(posy + 6, 10), decimalStyle);
                    ExcelHelper.setCellStringStyled(currentRow, 7, "Enf. y Mat. Cuota Fija", normalStyle);
                    // This item has only an employer amount, so column 11 stays empty in this row.
                    ExcelHelper.setCellDecimalStyled(currentRow, 10, imssPatronalesCuotaFija, decimalStyle);
                    posy++;
                    // Fila 2
                    currentRow = ExcelHelper.getOrCreateRow(sheet, posy);
                    ExcelHelper.setCellStringStyled(currentRow, 1, "Riesgo de Trabajo", normalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 4, imssPatronalesRies, decimalStyle);
                    ExcelHelper.setCellStringStyled(currentRow, 7, "Enf. y Mat. Excedente", normalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 10, imssPatronalesExcedente, decimalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 11, imssObrerosExcedente, decimalStyle);
                    posy++;
                    // Fila 3
                    currentRow = ExcelHelper.getOrCreateRow(sheet, posy);
                    ExcelHelper.setCellStringStyled(currentRow, 1, "Seguro de Retiro", normalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 4, imssPatronalesSegu, decimalStyle);
                    ExcelHelper.setCellStringStyled(currentRow, 7, "Enf. y Mat. Dinero", normalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 10, imssPatronalesDinero, decimalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 11, imssObrerosDinero, decimalStyle);
                    posy++;
                    // Fila 4
                    currentRow = ExcelHelper.getOrCreateRow(sheet, posy);
                    ExcelHelper.setCellStringStyled(currentRow, 1, "Guaderias y Prestaciones", normalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 4, imssPatronalesGuar, decimalStyle);
                    ExcelHelper.setCellStringStyled(currentRow, 7, "Invalidez y Vida", normalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 10, imssPatronalesInv, decimalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 11, imssObrerosInv, decimalStyle);
                    posy++;
                    // Fila 5
                    currentRow = ExcelHelper.getOrCreateRow(sheet, posy);
                    ExcelHelper.setCellStringStyled(currentRow, 1, "Infonavit Empresa", normalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 4, infonavit, decimalStyle);
                    ExcelHelper.setCellStringStyled(currentRow, 7, "Cesantía y Vejez", normalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 10, imssPatronalesCes, decimalStyle);
                    ExcelHelper.setCellDecimalStyled(currentRow, 11, imssObrerosCes, decimalStyle);
                    posy++;
                    // Fila 6
                    currentRow = ExcelHelper.getOrCreateRow(sheet, posy);
                    ExcelHelper.setCellStringStyled(currentRow, 1, "Impuesto Sobre Nómina", normalStyle);
                    // This row has no IMSS item, so columns 10 and 11 stay empty and add nothing
                    // to their totals.
                    ExcelHelper.setCellDecimalStyled(currentRow, 4, isn, decimalStyle);
                    // Total Final
                    posy++;
                    currentRow = ExcelHelper.getOrCreateRow(sheet, posy);
                    ExcelHelper.setCellStringStyled(currentRow, 3, "Total", boldCenter);
                    // Each total sums the six rows above it in its column, with posy - 6 as the
                    // first item row. The left total is therefore the employer IMSS total plus the
                    // five other amounts in column 4.
                    ExcelHelper.setCellFormulaStyled(currentRow, 4, "sum(" + ExcelHelper.toRangeAddress(posy - 6, 4, posy - 1, 4) + ")", decimalStyleOrange);
                    ExcelHelper.setCellStringStyled(currentRow, 9, "Total", boldCenter);
                    ExcelHelper.setCellFormulaStyled(currentRow, 10, "sum(" + ExcelHelper.toRangeAddress(posy - 6, 10, posy - 1, 10) + ")", decimalStyleOrange);
                    ExcelHelper.setCellFormulaStyled(currentRow, 11, "sum(" + ExcelHelper.toRangeAddress(posy - 6, 11, posy - 1, 11) + ")", decimalStyleOrange);
                }
            }
        }
        // Writes the workbook into the temporary file and returns that file to both callers.
        return ExcelHelper.writeWorkbookToFile(book, file);
    }

}
