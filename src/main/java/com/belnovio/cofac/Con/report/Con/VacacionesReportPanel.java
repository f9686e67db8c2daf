/*
 * Swing panel that queries the report service for per-employee, per-year vacation and
 * vacation-premium figures, shows them in a sortable table, and exports them as an .xlsx workbook,
 * either to a temporary file or as an email attachment. createFormContent builds the filter
 * controls, the table and three action buttons once; reloadData then refills the
 * employer-registration combo from a catalog entry and empties the table on every reload.
 * generateReport and buildWorkbook each read the current combo and checkbox values and call the
 * service themselves, so the table and the workbook come from separate fetches. The table holds
 * one row for each employee plus one row per extra year. The sheet holds one row per year, a Total
 * row and a Total Vencido row for each employee, and ends with three grand-total rows.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesAnioReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.PayrollReport;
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
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.json.JSONObject;

public class VacacionesReportPanel extends AbstractFormPanel
{
    /**
     * Filter controls read by generateReport, buildWorkbook and sendReportByEmail; the two year
     * combos hold NamedObject items whose id is the int year passed to the service.
     */
    JComboBox startYearCombo;
    JComboBox endYearCombo;
    JComboBox periodicityCombo;
    JComboBox registroPatronalCombo;
    JCheckBox onlyActiveCheckBox;
    JCheckBox sortByNameCheckBox;
    /**
     * Shows the flattened VacacionesReporteSupport rows built by generateReport; reloadData swaps
     * in an empty data source.
     */
    PojoTable<VacacionesReporteSupport> reportTable;

    @Override
    public String getTitle()
    {
        return "Reportes \u00bb Vacaciones y Prima Vacacional";
    }

    @Override
    public String getDescription()
    {
        return "Generar y exportar a excel el control de vacaciones y prima vacacional";
    }

    @Override
    protected JComponent createFormContent()
    {
        startYearCombo = GuiUtils.createAutocompletionComboBox();
        endYearCombo = GuiUtils.createAutocompletionComboBox();
        periodicityCombo = GuiUtils.createAutocompletionComboBox();
        registroPatronalCombo = GuiUtils.createAutocompletionComboBox();
        onlyActiveCheckBox = GuiUtils.createCheckBox("Mostrar solo ALTA");
        sortByNameCheckBox = GuiUtils.createCheckBox("Ordenar por Nombre");

        // ----- combo de anos
        for (int i = PayrollReport.currentYear + 1; i >= 2014; i--) {
            // Years run from the year after PayrollReport.currentYear down to 2014, newest first,
            // and both combos get identical lists; each item's id is the year itself.
            startYearCombo.addItem(new NamedObject(i, Integer.toString(i)));
            endYearCombo.addItem(new NamedObject(i, Integer.toString(i)));
        }
        // With Y as the current year, index 0 is Y+1 and index 1 is Y, so the default range is Y
        // to Y+1; the loop gives at least two items whenever currentYear is 2014 or later, which
        // index 1 needs.
        startYearCombo.setSelectedIndex(1);
        endYearCombo.setSelectedIndex(0);
        // The active-only filter starts checked; sort-by-name starts unchecked.
        onlyActiveCheckBox.setSelected(true);

        // ----- periodicidad
        periodicityCombo.addItem(new NamedDescription("", "Todas", false));
        // The description of the chosen entry, not its id, is what the report queries send to the
        // service and what the sheet subtitle prints.
        periodicityCombo.addItem(new NamedDescription("Semanal", "Semanal", false));
        periodicityCombo.addItem(new NamedDescription("Decenal", "Decenal", false));
        periodicityCombo.addItem(new NamedDescription("Catorcenal", "Catorcenal", false));
        periodicityCombo.addItem(new NamedDescription("Quincenal", "Quincenal", false));
        periodicityCombo.addItem(new NamedDescription("Mensual", "Mensual", false));
        // Index 0 is the "Todas" entry added first, so no periodicity filter is preselected.
        periodicityCombo.setSelectedIndex(0);

        // ----- table
        reportTable = new PojoTable<>(VacacionesReporteSupport.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("numero", "No", "N\u00famero de empleado"),
                        new DefaultPojoColumn("nombre", "Nombre", "Nombre del empleado"),
                        new DefaultPojoColumn("periodicidad", "Periodicidad"),
                        new DefaultPojoColumn("imss", "IMSS", "N\u00famero del seguro social"),
                        new DefaultPojoColumn("departamento", "Depto", "Departamento al que pertenece"),
                        new DefaultPojoColumn("status", "Status", "Status actual del empleado"),
                        new DefaultPojoColumn("version", "Contrato", "N\u00famero de \u00faltimo contrato"),
                        new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de Ingreso",
                                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                        new DefaultPojoColumn("fechaBaja", "Baja", "Fecha de Baja",
                                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                        new DefaultPojoColumn("anio", "A\u00f1o"),
                        new DefaultPojoColumn("versionAnio", "Cont. A\u00f1o", "N\u00famero de contrato que gener\u00f3 este rengl\u00f3n de vacaciones"),
                        new DefaultPojoColumn("diasAnio", "Dias A\u00f1o", "N\u00famero de d\u00edas que contiene el a\u00f1o",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("aniversario", "Aniversario", "Fecha de aniversario del a\u00f1o",
                                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                        new DefaultPojoColumn("antiguedad", "Antig\u00fcedad", "Antig\u00fcedad cumplida del empleado al aniversario",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("diasAnioTranscurridos", "Dias Tra", "D\u00edas que ya transcurrieron del a\u00f1o",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("diasVacaciones", "Dias Vac", "D\u00edas de vacaciones que le corresponden al empleado",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("diasVacacionesDevengados", "Vac Gan", "Dias de vacaciones que ya se gan\u00f3 el empleado",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("diasVacacionesPagados", "Vac Pag", "Dias de vacaciones que ya se le pagaron al empleado",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("diasVacacionesPendientes", "Vac Pen", "Dias de vacaciones pendientes de pagar al empleado",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("porcentajePrima", "% Prima", "Porcentaje de prima que le corresponde al empleado",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),
                        new DefaultPojoColumn("diasPrima", "Dias Pri", "D\u00edas de prima vacacional que le corresponden al empleado",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("diasPrimaDevengados", "Pri Gan", "Dias de prima vacacional que ya se gan\u00f3 el empleado",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("diasPrimaPagados", "Pri Pag", "Dias de prima vacacional que ya se le pagaron al empleado",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                        new DefaultPojoColumn("diasPrimaPendientes", "Pri Pen", "Dias de prima vacacional pendientes de pagar al empleado",
                                CellRendererFactory.of(FormatUtils.ExcelFormat)),
                },
                false, true);
        // Sorting is turned on and set to INTERNAL on the model, so clicking a header reorders the
        // flattened rows inside the table model.
        reportTable.setSortingType(PojoTable.SORTING_ENABLED);
        reportTable.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
        JScrollPane tableScroll = new JScrollPane(reportTable);
        // getParent returns the viewport only once the JScrollPane constructor has installed the
        // table, so this call has to come after the scroll pane is created; it paints the area
        // below the last row white.
        reportTable.getParent().setBackground(Color.white);

        // ------ botones de accion
        JPanel actionsPanel = new JPanel(new MigLayout("insets 0"));
        // Each action is constructed with this panel as its argument; every button is wrapped by
        // GuiUtils.reporteForm before it goes into the inset-free actions panel.
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new VacationsAction(this))));
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportSalesExcelAction(this))));
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EnviarCorreoAction(this))));

        // ------ main con layout
        JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[]5[80!]5[80!]5[]5[fill,grow]", "[]2[]2[]2[fill,grow]"));
        // entre anos y solo alta
        mainPanel.add(GuiUtils.createSimpleLabel("Entre A\u00f1os"), "al r");
        // The MigLayout columns are a right-aligned label, two fixed 80-pixel year combos, the
        // checkbox column, and a growing last column that holds the buttons. The three rows above
        // the table are tightly spaced, and the table row grows.
        mainPanel.add(startYearCombo, "growx");
        mainPanel.add(endYearCombo, "growx");
        mainPanel.add(onlyActiveCheckBox);
        // botones de accion
        mainPanel.add(actionsPanel, "spany 2, left, aligny top, wrap");
        // periodicidad
        mainPanel.add(GuiUtils.createSimpleLabel("Periodicidad"), "al r");
        // Spans both year columns, but its width is pinned at 120 pixels, so it does not stretch
        // to their combined width.
        mainPanel.add(periodicityCombo, "span 2, w 120!");
        mainPanel.add(sortByNameCheckBox, "wrap");
        // registro patronal
        mainPanel.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
        // wrap closes the third row, so the table that follows starts a new row spanning every
        // column.
        mainPanel.add(registroPatronalCombo, "span 2, w 120!, wrap");
        // tabla
        mainPanel.add(tableScroll, "span, grow");

        // ------ colorers y retorno
        Color defaultColor = UIManager.getColor("Table.foreground");
        // These three colours are the same values the workbook gives its primary, secondary and
        // tertiary fonts, so on-screen highlighting uses the spreadsheet's palette; the default
        // comes from the look-and-feel table foreground.
        Color tertiaryColor = new Color(0xCC0000);
        Color primaryColor = new Color(0x08900A);
        Color secondaryColor = new Color(0xDA790B);
        // The colorer gets this panel plus the default and three highlight colours, in the order
        // default, tertiary, primary, secondary.
        reportTable.setCellColorer(new VacationRowColorer(this,
                defaultColor, tertiaryColor, primaryColor, secondaryColor));

        return mainPanel;
    }

    @Override
    protected void reloadData()
    {
        // ------ habilitar combos
        startYearCombo.setEnabled(getSession().hasEmpresa());
        // The combos are usable only while the session has a company; the two checkboxes are never
        // disabled here.
        endYearCombo.setEnabled(getSession().hasEmpresa());
        periodicityCombo.setEnabled(getSession().hasEmpresa());
        registroPatronalCombo.setEnabled(getSession().hasEmpresa());

        // ------ cargar lista vacia
        registroPatronalCombo.removeAllItems();
        // Every reload drops the previous report, so the table stays empty until a report is
        // generated again.
        reportTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));

        // ------ cargar registros patronales
        if (getSession().hasEmpresa()) {
            // The catalog entry under the fixed key is read as a JSON object, and only its keys
            // are used, as combo entries; the values are ignored.
            JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
            List<String> registros = new ArrayList<>();
            for (String registroPatronal : json.keySet()) {
                registros.add(registroPatronal);
            }
            registroPatronalCombo.addItem("Todos");
            registros.stream().sorted().forEach(registro -> registroPatronalCombo.addItem(registro));
            registroPatronalCombo.setSelectedIndex(0);
        }
    }

    /**
     * Fetches the report for the current filters and flattens it for the table. For each employee,
     * the first year shares a row with the employee fields, and every further year gets its own
     * row whose employee columns are left null.
     */
    final void generateReport()
    {
        // ------ rescatar las fechas
        int startYear = ((NamedObject) startYearCombo.getSelectedItem()).getId();
        // The year and periodicity combos are always filled, so these casts get items; an empty
        // registration combo (no company) yields null, and the null is passed to the service as
        // is.
        int endYear = ((NamedObject) endYearCombo.getSelectedItem()).getId();
        String description = ((NamedDescription) periodicityCombo.getSelectedItem()).getDescription();
        String selectedItem = (String) registroPatronalCombo.getSelectedItem();

        // ------ rescatar datos
        List<VacacionesReporteDto> data = getReportService().getVacaciones(
                startYear,
                endYear,
                description,
                selectedItem,
                onlyActiveCheckBox.isSelected(),
                sortByNameCheckBox.isSelected());
        // Each employee with n years yields n table rows; for example, three years give one full
        // row and two year-only rows.
        List<VacacionesReporteSupport> dataSupport = new ArrayList<>();
        for (VacacionesReporteDto item : data) {
            // ------ crear el primer anio
            VacacionesAnioReporteDto primerAnio = item.getAnios().remove(0);
            VacacionesReporteSupport support = new VacacionesReporteSupport();
            support.setNumero(item.getNumero());
            support.setNombre(item.getNombre());
            support.setImss(item.getImss());
            support.setPeriodicidad(item.getPeriodicidad());
            support.setDepartamento(item.getDepartamento());
            support.setVersion(item.getVersion());
            support.setFechaIngreso(item.getFechaIngreso());
            support.setFechaBaja(item.getFechaBaja());
            support.setStatus(item.getStatus());
            support.setAnio(primerAnio.getAnio());
            support.setVersionAnio(new Integer(primerAnio.getVersion()));
            // diasAnio, antiguedad and diasAnioTranscurridos turn a value of zero or less into
            // null, so those cells show blank rather than 0.
            support.setDiasAnio((primerAnio.getDiasAnio() > 0 ? new Integer(primerAnio.getDiasAnio()) : null));
            support.setAniversario(primerAnio.getAniversario());
            support.setAntiguedad((primerAnio.getAntiguedad() > 0 ? new Integer(primerAnio.getAntiguedad()) : null));
            support.setDiasAnioTranscurridos((primerAnio.getDiasAnioTranscurridos() > 0 ? new Integer(primerAnio.getDiasAnioTranscurridos()) : null));
            support.setDiasVacaciones(primerAnio.getDiasVacaciones());
            support.setPorcentajePrima(primerAnio.getPorcentajePrima());
            support.setDiasPrima(primerAnio.getDiasPrima());
            support.setDiasVacacionesDevengados(primerAnio.getDiasVacacionesDevengados());
            support.setDiasVacacionesPagados(primerAnio.getDiasVacacionesPagados());
            // Pending vacation days are computed here as earned minus paid through
            // CfdiReportUtils.subtractAmounts, not read from the DTO; earned 12 and paid 5 give 7.
            support.setDiasVacacionesPendientes(CfdiReportUtils.subtractAmounts(
                    primerAnio.getDiasVacacionesDevengados(),
                    primerAnio.getDiasVacacionesPagados()));
            support.setDiasPrimaDevengados(primerAnio.getDiasPrimaDevengados());
            support.setDiasPrimaPagados(primerAnio.getDiasPrimaPagados());
            // Pending premium days follow the same earned-minus-paid rule, using the premium
            // amounts.
            support.setDiasPrimaPendientes(CfdiReportUtils.subtractAmounts(
                    primerAnio.getDiasPrimaDevengados(),
                    primerAnio.getDiasPrimaPagados()));
            dataSupport.add(support);

            // ------ crear el resto de anios
            for (int i = 0; i < item.getAnios().size(); i++) {
                // Index 0 here is the employee's second year, because the first was removed above.
                // Only the year fields are set, so the employee columns of these rows stay empty.
                VacacionesAnioReporteDto anio = item.getAnios().get(i);
                VacacionesReporteSupport anioSupport = new VacacionesReporteSupport();
                anioSupport.setAnio(anio.getAnio());
                anioSupport.setVersionAnio(anio.getVersion());
                anioSupport.setDiasAnio((anio.getDiasAnio() > 0 ? new Integer(anio.getDiasAnio()) : null));
                anioSupport.setAniversario(anio.getAniversario());
                anioSupport.setAntiguedad((anio.getAntiguedad() > 0 ? new Integer(anio.getAntiguedad()) : null));
                anioSupport.setDiasAnioTranscurridos((anio.getDiasAnioTranscurridos() > 0 ? new Integer(anio.getDiasAnioTranscurridos()) : null));
                anioSupport.setDiasVacaciones(anio.getDiasVacaciones());
                anioSupport.setPorcentajePrima(anio.getPorcentajePrima());
                anioSupport.setDiasPrima(anio.getDiasPrima());
                anioSupport.setDiasVacacionesDevengados(anio.getDiasVacacionesDevengados());
                anioSupport.setDiasVacacionesPagados(anio.getDiasVacacionesPagados());
                anioSupport.setDiasVacacionesPendientes(CfdiReportUtils.subtractAmounts(
                        anio.getDiasVacacionesDevengados(),
                        anio.getDiasVacacionesPagados()));
                anioSupport.setDiasPrimaDevengados(anio.getDiasPrimaDevengados());
                anioSupport.setDiasPrimaPagados(anio.getDiasPrimaPagados());
                anioSupport.setDiasPrimaPendientes(CfdiReportUtils.subtractAmounts(
                        anio.getDiasPrimaDevengados(),
                        anio.getDiasPrimaPagados()));
                dataSupport.add(anioSupport);
            }
        }

        // ------ actualizar la tabla
        reportTable.getPojoModel().setDataSource(new LocalListPojoDataSource(dataSupport));
    }

    /**
     * Builds the workbook from a new query of the current filters, writes it to the system temp
     * directory and asks the platform to open it.
     */
    final void exportExcel()
    {
        // The millisecond timestamp in the name keeps each export in its own file instead of
        // overwriting the previous one.
        File tmpFile = new File(System.getProperty("java.io.tmpdir"), String.format("VacacionesPrimaVacacional-%s.xlsx", System.currentTimeMillis()));
        try {
            FileUtils.writeByteArrayToFile(tmpFile, buildWorkbook());
            // deleteOnExit is registered only after a successful write, so the file stays on disk
            // for the opened application until the JVM exits.
            tmpFile.deleteOnExit();
        } catch (IOException e) {
            // A write failure becomes an unchecked exception, and openFile is never reached.
            throw new RuntimeException(e);
        }
        // Opening is left to GuiUtils.openFile with the written file.
        GuiUtils.openFile(tmpFile);
    }

    /**
     * Lets the user pick a mail account and fill in a ContactDialog, then builds the workbook and
     * passes its token, with the address, subject and body, to the global service.
     */
    final void sendReportByEmail()
    {
        // ------ seleccionar cuenta de correo
        int accountId = CfdiReportUtils.selectCorreoAccountId(
                getGlobalService(),
                getSession(),
                getWindow());
        // A result of -1 from the account selector ends the whole send before the company lookup,
        // the dialog or any report query runs.
        if (accountId == -1) {
            return;
        }

        // ------ selecciona datos iniciales
        int startYear = ((NamedObject) startYearCombo.getSelectedItem()).getId();
        int endYear = ((NamedObject) endYearCombo.getSelectedItem()).getId();
        // The catalog value under the fixed key is passed unchanged as the first argument of
        // form.load.
        String emailPreferences = getCatalogoDao().nombrePorClave("__018__");
        EmpresaDto empresaDto = getGlobalService().findEmpresa(getSession().getEmpresaId());

        // ------ recuperar datos necesarios
        ContactDialog form = new ContactDialog(getWindow(), true, true);
        form.setTitle("Env\u00edo de Vacaciones y Prima Vacacional");
        form.setFormTitle("Empresa: " + empresaDto.getNombre());
        form.setHeaderDescription("Rellene la informaci\u00f3n requerida");
        form.buildLayout();
        form.setSize(900, 650);
        // The default subject is the company name, the report title and the start year, with " - "
        // and the end year added only when they differ; equal years give just the single year.
        // Nothing is built or sent unless load returns true.
        if (form.load(emailPreferences,
                empresaDto.getNombre() + " - Vacaciones y Prima Vacacional " +
                        startYear +
                        (startYear != endYear ? " - " + endYear : ""),
                "Se adjunta archivo de excel con la lista de vacaciones y prima vacacional")) {
            // ------ mandar el correo con el reporte
            String toAddresses = form.getEmail();
            String subject = form.getSubject();
            String message = form.getContactData();
            // The workbook is built only after the dialog is confirmed, so it reflects the filters
            // as they are now, not the table on screen; the token from buildFileToken is the only
            // attachment reference passed on.
            String attchFileName = getGlobalService().buildFileToken("VacacionesPrimaVacacional.xlsx", buildWorkbook());

            // ------ mandar correo
            getGlobalService().saveRecordWithList(
                    accountId,
                    toAddresses,
                    subject,
                    message,
                    CollectionUtils.toList(attchFileName));

            // ------ avisar que se mando el correo
            JOptionPane.showMessageDialog(getWindow(),
                    "Lista de Asistencia enviada",
                    "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Re-runs the report query with the current filters and writes one sheet: eight employee
     * columns and fourteen per-year columns, a Total and a Total Vencido row per employee, and
     * three grand-total rows. It returns the serialized bytes.
     */
    private byte[] buildWorkbook()
    {
        // ------ rescatar las fechas
        int startYear = ((NamedObject) startYearCombo.getSelectedItem()).getId();
        int endYear = ((NamedObject) endYearCombo.getSelectedItem()).getId();
        String description = ((NamedDescription) periodicityCombo.getSelectedItem()).getDescription();
        // The periodicity description and the registration selection also go into the sheet
        // subtitle below.
        String selectedItem = (String) registroPatronalCombo.getSelectedItem();

        // ------ rescatar datos
        List<VacacionesReporteDto> data = getReportService().getVacaciones(
                startYear,
                endYear,
                description,
                selectedItem,
                onlyActiveCheckBox.isSelected(),
                sortByNameCheckBox.isSelected());

        // ------ crear un nuevo libro de trabajo
        Workbook workbook = ExcelHelper.createXlsxWorkbook();
        // The colour map is used by the XSSFColor fills of the shaded styles further down.
        IndexedColorMap colorMap = ExcelHelper.getIndexedColorMap(workbook);

        // ------ crear y configurar las fuentes
        Font fontNormal = ExcelHelper.createFont(workbook, null, 10, false, false);
        XSSFFont fontPrimary = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        fontPrimary.setColor(new XSSFColor(new Color(0x08900A), null));
        XSSFFont fontSecondary = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        fontSecondary.setColor(new XSSFColor(new Color(0xDA790B), null));
        XSSFFont fontTertiary = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        fontTertiary.setColor(new XSSFColor(new Color(0xCC0000), null));
        XSSFFont fontRed = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, false, false);
        fontRed.setColor(new XSSFColor(Color.red, null));
        Font fontBold = ExcelHelper.createFont(workbook, null, 10, true, false);
        XSSFFont fontBoldBlue = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, true, false);
        fontBoldBlue.setColor(new XSSFColor(Color.blue, null));
        XSSFFont fontBoldCC = (XSSFFont) ExcelHelper.createFont(workbook, null, 10, true, false);
        fontBoldCC.setColor(new XSSFColor(new Color(0xCC0000), null));

        // ------ crear los estilos
        CellStyle styleHeader = workbook.createCellStyle();
        styleHeader.setFont(fontBold);
        CellStyle stylePlain = workbook.createCellStyle();
        stylePlain.setFont(fontNormal);
        CellStyle stylePlainDate = workbook.createCellStyle();
        stylePlainDate.setFont(fontNormal);
        // Date and number formats are set by built-in index; every date style here shares one
        // index and every number style shares another.
        stylePlainDate.setDataFormat((short) 15);
        CellStyle stylePlainNumberPrimary = workbook.createCellStyle();
        stylePlainNumberPrimary.setFont(fontPrimary);
        stylePlainNumberPrimary.setDataFormat((short) 4);
        CellStyle stylePlainNumberSecondary = workbook.createCellStyle();
        stylePlainNumberSecondary.setFont(fontSecondary);
        stylePlainNumberSecondary.setDataFormat((short) 4);
        CellStyle stylePlainNumberRed = workbook.createCellStyle();
        stylePlainNumberRed.setFont(fontRed);
        stylePlainNumberRed.setDataFormat((short) 4);
        CellStyle stylePlainNumberTertiary = workbook.createCellStyle();
        // This is the general style for employees whose status is Baja; unlike the other number
        // styles it sets no data format.
        stylePlainNumberTertiary.setFont(fontTertiary);
        CellStyle stylePlainDateTertiary = workbook.createCellStyle();
        stylePlainDateTertiary.setFont(fontTertiary);
        stylePlainDateTertiary.setDataFormat((short) 15);
        CellStyle stylePlainNumberTertiaryDefault = workbook.createCellStyle();
        stylePlainNumberTertiaryDefault.setFont(fontTertiary);
        stylePlainNumberTertiaryDefault.setDataFormat((short) 4);

        // Shaded styles fill the two summary rows of each employee; the variants differ only in
        // font and right alignment.
        CellStyle stylePlainShaded = workbook.createCellStyle();
        stylePlainShaded.setFont(fontNormal);
        ((XSSFCellStyle) stylePlainShaded).setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"), colorMap));
        stylePlainShaded.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle stylePlainShadedNumber = workbook.createCellStyle();
        stylePlainShadedNumber.setFont(fontNormal);
        ((XSSFCellStyle) stylePlainShadedNumber).setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"), colorMap));
        stylePlainShadedNumber.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        stylePlainShadedNumber.setAlignment(HorizontalAlignment.RIGHT);
        CellStyle stylePlainShadedBlue = workbook.createCellStyle();
        stylePlainShadedBlue.setFont(fontBoldBlue);
        ((XSSFCellStyle) stylePlainShadedBlue).setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"), colorMap));
        stylePlainShadedBlue.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle stylePlainShadedTertiary = workbook.createCellStyle();
        stylePlainShadedTertiary.setFont(fontTertiary);
        ((XSSFCellStyle) stylePlainShadedTertiary).setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"), colorMap));
        stylePlainShadedTertiary.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle stylePlainShadedNumberTertiary = workbook.createCellStyle();
        stylePlainShadedNumberTertiary.setFont(fontTertiary);
        ((XSSFCellStyle) stylePlainShadedNumberTertiary).setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"), colorMap));
        stylePlainShadedNumberTertiary.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        stylePlainShadedNumberTertiary.setAlignment(HorizontalAlignment.RIGHT);
        CellStyle stylePlainShadedBoldTertiary = workbook.createCellStyle();
        stylePlainShadedBoldTertiary.setFont(fontBoldCC);
        ((XSSFCellStyle) stylePlainShadedBoldTertiary).setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"), colorMap));
        stylePlainShadedBoldTertiary.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // The orange-filled styles are used only for the three grand-total rows at the end of the
        // sheet.
        CellStyle stylePlainShadedOrange = workbook.createCellStyle();
        stylePlainShadedOrange.setFont(fontNormal);
        ((XSSFCellStyle) stylePlainShadedOrange).setFillForegroundColor(new XSSFColor(Color.decode("#FCD5B4"), colorMap));
        stylePlainShadedOrange.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle stylePlainShadedOrangeNumber = workbook.createCellStyle();
        stylePlainShadedOrangeNumber.setFont(fontNormal);
        ((XSSFCellStyle) stylePlainShadedOrangeNumber).setFillForegroundColor(new XSSFColor(Color.decode("#FCD5B4"), colorMap));
        stylePlainShadedOrangeNumber.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        stylePlainShadedOrangeNumber.setAlignment(HorizontalAlignment.RIGHT);
        CellStyle stylePlainShadedOrangeBlue = workbook.createCellStyle();
        stylePlainShadedOrangeBlue.setFont(fontBoldBlue);
        ((XSSFCellStyle) stylePlainShadedOrangeBlue).setFillForegroundColor(new XSSFColor(Color.decode("#FCD5B4"), colorMap));
        stylePlainShadedOrangeBlue.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // ------ empresa
        EmpresaDto empresaDto = getGlobalService().findEmpresa(getSession().getEmpresaId());

        // ------ escribir hoja de excel con los datos
        Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
        ExcelHelper.writeReportHeader(workbook, sheet, empresaDto,
                "Vacaciones y Prima Vacacional", "Periodicidad: " + description + ", Registro Patronal: " + selectedItem);

        // Column headers go on zero-based row 6, which this method writes no earlier rows before.
        // From here on, rowIndex always points at the next unused row.
        int rowIndex = 6;
        // Column cursor: getAndIncrement returns the current column and moves one to the right, so
        // consecutive writes land in adjacent cells.
        AtomicInteger cellIndex = new AtomicInteger();

        // ------ escribir encabezados
        Row headerRow = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
        // The 22 headers cover columns 0 to 21. Unlike the table there are no Contrato or Cont.
        // Año columns, so year data starts at column 8.
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "No.", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Empleado", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Periodicidad", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "IMSS", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Departamento", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Status", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Ingreso", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Baja", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "A\u00f1o", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Dias A\u00f1o", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Aniversario", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Antig\u00fcedad", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Dias Tra", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Dias Vac", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Vac Gan", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Vac Pag", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Vac Pen", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "% Prima", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Dias Pri", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Pri Gan", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Pri Pag", styleHeader);
        ExcelHelper.setCellStringStyled(headerRow, cellIndex.getAndIncrement(), "Pri Pen", styleHeader);

        // ------ escribir filas de detalle
        BiFunction<Boolean, VacacionesAnioReporteDto, CellStyle> calculateVacacionesCellStyle = (baja, anio) -> {
            if (baja) {
                return stylePlainNumberTertiaryDefault;
            } else if (anio.getDiasAnio() == 0) {
                return stylePlain;
            }
            if (NumericUtils.eqZero(CfdiReportUtils.subtractAmounts(
                    anio.getDiasVacacionesDevengados(),
                    anio.getDiasVacacionesPagados()))) {
                return stylePlainNumberPrimary;
            }
            if (anio.getDiasAnio() != anio.getDiasAnioTranscurridos()) {
                return stylePlainNumberSecondary;
            }
            return stylePlainNumberRed;
        };
        // Uses the same chain of checks as the vacation style but with the premium earned and paid
        // amounts, so a year's vacation and premium cells can differ in colour.
        BiFunction<Boolean, VacacionesAnioReporteDto, CellStyle> calculatePrimaCellStyle = (baja, anio) -> {
            if (baja) {
                return stylePlainNumberTertiaryDefault;
            } else if (anio.getDiasAnio() == 0) {
                return stylePlain;
            }
            if (NumericUtils.eqZero(CfdiReportUtils.subtractAmounts(
                    anio.getDiasPrimaDevengados(),
                    anio.getDiasPrimaPagados()))) {
                return stylePlainNumberPrimary;
            }
            if (anio.getDiasAnio() != anio.getDiasAnioTranscurridos()) {
                return stylePlainNumberSecondary;
            }
            return stylePlainNumberRed;
        };
        // Row-number lists behind the SUM formulas. E and EP collect one employee's overdue
        // vacation and premium rows and are cleared for each employee. T and TV collect every
        // employee's Total and Total Vencido rows across the whole sheet.
        Map<String, List<Integer>> rowIndexArray = new HashMap<>();
        rowIndexArray.put("E", new ArrayList<>());
        rowIndexArray.put("EP", new ArrayList<>());
        rowIndexArray.put("T", new ArrayList<>());
        rowIndexArray.put("TV", new ArrayList<>());
        // Builds a SUM over scattered cells: each row number is turned into an address in the
        // given column by ExcelHelper.toCellAddress, and the addresses are joined with commas
        // inside SUM( ). An empty list gives the constant formula 0.
        BiFunction<List<Integer>, Integer, String> formulaSum = (rows, col) -> {
            if (rows.isEmpty()) {
                return "0";
            }
            return rows.stream()
                    .map(row -> ExcelHelper.toCellAddress(row, col))
                    .collect(Collectors.joining(",", "SUM(", ")"));
        };
        for (VacacionesReporteDto item : data) {
            // ------ crear el registro del empleado
            int beginRange = rowIndex;
            Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
            cellIndex.set(0);

            // ------ reiniciar las filas vencidas
            rowIndexArray.get("E").clear();
            rowIndexArray.get("EP").clear();

            // ------ seleccionar estilos
            boolean baja = "Baja".equals(item.getStatus());
            // An employee counts as Baja only when the status equals "Baja" exactly; that switches
            // every cell of the employee, totals included, to the tertiary styles.
            CellStyle generalStyle = (baja ? stylePlainNumberTertiary : stylePlain);
            CellStyle dateStyle = (baja ? stylePlainDateTertiary : stylePlainDate);

            // ------ escribir datos generales
            ExcelHelper.setCellValueStyled(row, cellIndex.getAndIncrement(), item.getNumero(), generalStyle);
            ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), item.getNombre(), generalStyle);
            ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), item.getPeriodicidad(), generalStyle);
            ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), item.getImss(), generalStyle);
            ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), item.getDepartamento(), generalStyle);
            ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), item.getStatus(), generalStyle);
            ExcelHelper.setCellLocalDateStyled(row, cellIndex.getAndIncrement(), item.getFechaIngreso(), dateStyle);
            ExcelHelper.setCellLocalDateStyled(row, cellIndex.getAndIncrement(), item.getFechaBaja(), dateStyle);

            // ------ recuperar los anios
            for (VacacionesAnioReporteDto anio : (List<VacacionesAnioReporteDto>) (List) item.getAnios()) {
                // Each year rewinds the cursor to column 8 on its own row, so the employee columns
                // of the later year rows stay empty.
                cellIndex.set(8);
                // Styles are chosen per year, so different years of one employee can carry
                // different colours.
                CellStyle vacStyle = calculateVacacionesCellStyle.apply(baja, anio);
                CellStyle priStyle = calculatePrimaCellStyle.apply(baja, anio);
                ExcelHelper.setCellValueStyled(row, cellIndex.getAndIncrement(), anio.getAnio(), generalStyle);
                // Zero or negative counts are written as null and show as blank cells, matching
                // the table.
                ExcelHelper.setCellValueStyled(row, cellIndex.getAndIncrement(), anio.getDiasAnio() > 0 ? new Integer(anio.getDiasAnio()) : null, generalStyle);
                ExcelHelper.setCellDateStyled(row, cellIndex.getAndIncrement(), anio.getAniversario() != null ? LocalDateUtils.fromLocalDate(anio.getAniversario()) : null, dateStyle);
                ExcelHelper.setCellValueStyled(row, cellIndex.getAndIncrement(), anio.getAntiguedad() > 0 ? new Integer(anio.getAntiguedad()) : null, generalStyle);
                ExcelHelper.setCellValueStyled(row, cellIndex.getAndIncrement(), anio.getDiasAnioTranscurridos() > 0 ? new Integer(anio.getDiasAnioTranscurridos()) : null, generalStyle);
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), anio.getDiasVacaciones(), vacStyle);
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), anio.getDiasVacacionesDevengados(), vacStyle);
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), anio.getDiasVacacionesPagados(), vacStyle);
                // Pending is derived as earned minus paid, not read from the DTO; earned 10.5 and
                // paid 4 give 6.5.
                BigDecimal pendientes = CfdiReportUtils.subtractAmounts(
                        anio.getDiasVacacionesDevengados(),
                        anio.getDiasVacacionesPagados());
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), pendientes, vacStyle);
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), anio.getPorcentajePrima(), priStyle);
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), anio.getDiasPrima(), priStyle);
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), anio.getDiasPrimaDevengados(), priStyle);
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), anio.getDiasPrimaPagados(), priStyle);

                BigDecimal priPendientes = CfdiReportUtils.subtractAmounts(
                        anio.getDiasPrimaDevengados(),
                        anio.getDiasPrimaPagados());
                ExcelHelper.setCellDecimalStyled(row, cellIndex.getAndIncrement(), priPendientes, priStyle);

                // ------ recopilar totales
                if (anio.getDiasAnio() > 0 && anio.getDiasAnio() == anio.getDiasAnioTranscurridos()) {
                    // A year is overdue only when it has days and all of them have elapsed. It is
                    // then recorded separately for vacation (E) and premium (EP) when the full
                    // entitlement, not the earned amount, differs from what was paid. For example,
                    // 365 of 365 days elapsed with 12 vacation days and 12 paid adds nothing to E.
                    if (NumericUtils.ne(anio.getDiasVacaciones(), anio.getDiasVacacionesPagados())) {
                        rowIndexArray.get("E").add(row.getRowNum());
                    }
                    if (NumericUtils.ne(anio.getDiasPrima(), anio.getDiasPrimaPagados())) {
                        rowIndexArray.get("EP").add(row.getRowNum());
                    }
                }
                // A fresh row is opened after every year, so once the loop ends, row is the empty
                // row that becomes the employee's Total row.
                row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
            }

            // ------ fila de totales del empleado
            CellStyle yearTotalStyle = (baja ? stylePlainShadedTertiary : stylePlainShaded);
            CellStyle yearTotalValueStyle = (baja ? stylePlainShadedBoldTertiary : stylePlainShadedBlue);
            // Worked example: headers on row 6 and a first employee with three years put the years
            // on rows 7 to 9, so beginRange is 7 and endRange is 7+3-1=9. Total goes on row 10 and
            // Total Vencido on row 11, and row 12 stays blank before the next employee starts at
            // 13.
            int endRange = beginRange + item.getAnios().size() - 1;

            // Columns 0 to 11 are only shaded; the label goes in column 12, under Dias Tra.
            cellIndex.set(0);
            while (cellIndex.get() < 12) {
                ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), yearTotalStyle);
            }
            ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), "Total", (baja ? stylePlainShadedNumberTertiary : stylePlainShadedNumber));
            // Java evaluates the arguments left to right, so both ends of the range get the same
            // column c before getAndIncrement moves the cursor to c+1. Each formula therefore sums
            // one column over the year rows, here columns 13 to 16: vacation days, earned, paid
            // and pending.
            ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), "SUM(" + ExcelHelper.toRangeAddress(beginRange, cellIndex.get(), endRange, cellIndex.getAndIncrement()) + ")", yearTotalStyle);
            ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), "SUM(" + ExcelHelper.toRangeAddress(beginRange, cellIndex.get(), endRange, cellIndex.getAndIncrement()) + ")", yearTotalStyle);
            ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), "SUM(" + ExcelHelper.toRangeAddress(beginRange, cellIndex.get(), endRange, cellIndex.getAndIncrement()) + ")", yearTotalStyle);
            ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), "SUM(" + ExcelHelper.toRangeAddress(beginRange, cellIndex.get(), endRange, cellIndex.getAndIncrement()) + ")", yearTotalStyle);
            // Column 17, the premium percentage, is shaded but never summed.
            ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), yearTotalStyle);
            // Columns 18 to 21 sum the premium days, earned, paid and pending the same way.
            ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), "SUM(" + ExcelHelper.toRangeAddress(beginRange, cellIndex.get(), endRange, cellIndex.getAndIncrement()) + ")", yearTotalStyle);
            ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), "SUM(" + ExcelHelper.toRangeAddress(beginRange, cellIndex.get(), endRange, cellIndex.getAndIncrement()) + ")", yearTotalStyle);
            ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), "SUM(" + ExcelHelper.toRangeAddress(beginRange, cellIndex.get(), endRange, cellIndex.getAndIncrement()) + ")", yearTotalStyle);
            ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), "SUM(" + ExcelHelper.toRangeAddress(beginRange, cellIndex.get(), endRange, cellIndex.getAndIncrement()) + ")", yearTotalStyle);
            // ------ acumular el resultado total
            rowIndexArray.get("T").add(row.getRowNum());

            // The second summary row sums only the overdue year rows gathered in E for vacation
            // and EP for premium.
            row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
            cellIndex.set(0);
            while (cellIndex.get() < 12) {
                ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), yearTotalStyle);
            }
            ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), "Total Vencido", (baja ? stylePlainShadedNumberTertiary : stylePlainShadedNumber));
            // With no overdue years, constant zeros are written instead of a formula.
            if (rowIndexArray.get("E").size() > 0) {
                // Only the pending column (16 here, 21 for premium) gets the bold value style; the
                // other three formulas use the plain shaded style.
                ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("E"), cellIndex.getAndIncrement()), yearTotalStyle);
                ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("E"), cellIndex.getAndIncrement()), yearTotalStyle);
                ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("E"), cellIndex.getAndIncrement()), yearTotalStyle);
                ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("E"), cellIndex.getAndIncrement()), yearTotalValueStyle);
            } else {
                ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), 0.0, yearTotalStyle);
                ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), 0.0, yearTotalStyle);
                ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), 0.0, yearTotalStyle);
                ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), 0.0, yearTotalStyle);
            }
            // Column 17 is again left without a value.
            ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), yearTotalStyle);
            if (rowIndexArray.get("EP").size() > 0) {
                ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("EP"), cellIndex.getAndIncrement()), yearTotalStyle);
                ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("EP"), cellIndex.getAndIncrement()), yearTotalStyle);
                ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("EP"), cellIndex.getAndIncrement()), yearTotalStyle);
                ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("EP"), cellIndex.getAndIncrement()), yearTotalValueStyle);
            } else {
                ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), 0.0, yearTotalStyle);
                ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), 0.0, yearTotalStyle);
                ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), 0.0, yearTotalStyle);
                ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), 0.0, yearTotalStyle);
            }
            // ------ acumular el resultado total
            rowIndexArray.get("TV").add(row.getRowNum());

            // Skips a row, leaving one blank row between consecutive employees.
            rowIndex++;
        }

        // ------- escribir los totales
        rowIndex++;
        // One more blank row comes before the grand totals; with no employees, row 7 stays blank
        // and the totals start on row 8.
        Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
        cellIndex.set(0);
        while (cellIndex.get() < 12) {
            ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), stylePlainShadedOrange);
        }
        ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), "Total Empleados", stylePlainShadedOrangeNumber);
        // Counts employee DTOs, not sheet rows, and writes the count as a number in column 13.
        ExcelHelper.setCellDoubleStyled(row, cellIndex.getAndIncrement(), data.size(), stylePlainShadedOrange);
        // Shading runs through column 21, so the band is as wide as the year columns.
        while (cellIndex.get() <= 21) {
            ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), stylePlainShadedOrange);
        }

        row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
        cellIndex.set(0);
        while (cellIndex.get() < 12) {
            ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), stylePlainShadedOrange);
        }
        ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), "Total General", stylePlainShadedOrangeNumber);
        // Total General sums every employee's Total row column by column, leaving column 17 empty;
        // with no employees each formula is the constant 0.
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("T"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("T"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("T"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("T"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("T"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("T"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("T"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("T"), cellIndex.getAndIncrement()), stylePlainShadedOrange);

        row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
        cellIndex.set(0);
        while (cellIndex.get() < 12) {
            ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), stylePlainShadedOrange);
        }
        ExcelHelper.setCellStringStyled(row, cellIndex.getAndIncrement(), "Total Vencido General", stylePlainShadedOrangeNumber);
        // Total Vencido General sums the per-employee Total Vencido rows; only the pending columns
        // 16 and 21 use the orange style with the bold blue font.
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("TV"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("TV"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("TV"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("TV"), cellIndex.getAndIncrement()), stylePlainShadedOrangeBlue);
        ExcelHelper.styleCell(row, cellIndex.getAndIncrement(), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("TV"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("TV"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("TV"), cellIndex.getAndIncrement()), stylePlainShadedOrange);
        ExcelHelper.setCellFormulaStyled(row, cellIndex.get(), formulaSum.apply(rowIndexArray.get("TV"), cellIndex.getAndIncrement()), stylePlainShadedOrangeBlue);

        // The finished workbook becomes a byte array, which exportExcel writes to disk and
        // sendReportByEmail turns into an attachment token.
        return ExcelHelper.workbookToBytes(workbook);
    }
}
