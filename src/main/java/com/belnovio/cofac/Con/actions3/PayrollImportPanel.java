/*
 * Lets the user turn an Excel sheet into payroll receipts and then act on them from one table.
 * exportTemplate writes a workbook whose second row holds column codes. importExcel reads the
 * first sheet of a chosen workbook and matches those codes against the non-virtual payroll
 * concepts from both services and against the employee catalog. Each data row becomes a
 * ReciboImportacion whose amounts are rebuilt from its concept columns, each receipt is then
 * checked as a whole, and only a sheet with no errors replaces the table's rows. Stamping and
 * mailing hand the selected rows to background threads that report through one shared
 * TextAreaDialog, and the lock and running fields keep a second stamping start from launching
 * while one is active.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.aux.catalog.CatalogoTipoIncapacidad;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PayrollTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ReciboImportacion;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Its final package-private methods and getTable are reachable from the action classes in the same
 * package, which createFormContent constructs with this panel.
 */
public class PayrollImportPanel extends AbstractFormPanel {
    static final String SELECTED_KEY = "COMPROBANTE_SELECCIONADO";

    /**
     * Monitor for reading and writing running, so that two quick clicks on the stamp button cannot
     * both see it as false.
     */
    Object lock = new Object();
    /**
     * Set to true only by startStamping, which resets it itself only when launching the stamping
     * thread fails.
     */
    boolean running = false;
    PojoTable<ReciboImportacion> table;
    /**
     * Created lazily on first use and shared by stamping and email sending; each of them
     * overwrites the title and descriptions before showing it.
     */
    private TextAreaDialog progressDialog;

    @Override
    public String getTitle() {
        return "Comprobantes » Crear CFDI de Nóminas (Importación)";
    }

    @Override
    public String getDescription() {
        return "Crear CFDI's de nóminas mediante una importación desde excel";
    }

    @Override
    protected JComponent createFormContent() {
        // Each column is bound to a ReciboImportacion property by the name in its first argument,
        // so renaming a property on that DTO breaks the matching column.
        table = new PojoTable<>(ReciboImportacion.class, new PojoColumn[]{
                new DefaultPojoColumn("numero", "No.", "Número de empleado"),
                new DefaultPojoColumn("nombre", "Nombre", "Nombre del empleado"),
                new DefaultPojoColumn("fechaExpedicion", "F. Expedición", "Fecha de expedición",
                        CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)),
                new DefaultPojoColumn("serie", "Serie", "Serie"),
                new DefaultPojoColumn("subtotal", "Subtotal", "La suma de todas las percepciones",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("descuento", "Descuento", "La suma de todas las percepciones excepto el ISR",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("total", "Total", "Neto a pagar al empleado",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("ingresoModalidad", "Versión", "Versión de CFDI"),
                new DefaultPojoColumn("ingresoUuid", "UUID", "Folio fiscal (una vez timbrado)"),
                new DefaultPojoColumn("ingresoEnviado", "Enviado", "Indica el correo del empleado al que se envió el CFDI")
        }, false, true);
        // Wrapping the table in the scroll pane makes the scroll pane's viewport the table's
        // parent, which the next line relies on.
        JScrollPane scrollPane = new JScrollPane(table);
        // Paints the viewport area below the last row white instead of the default panel color.
        table.getParent().setBackground(Color.white);
        // Mutates the Dimension the table returns rather than calling a setter, so it only has an
        // effect if that object is the table's own instance.
        table.getPreferredScrollableViewportSize().setSize(50, 50);

        // Button order: template, load Excel, then stamp, XML and PDF, then email, then clear; the
        // vertical separators group them visually.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new LoadExcelAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new StampPayrollAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlAction2(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailAction2(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClearAction(this))));


        // One filling column and two rows: the button bar at its natural height, then the table's
        // scroll pane taking all remaining space.
        final JPanel root = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[][fill,grow]"));
        root.add(buttonPanel, "left, wrap 5");
        root.add(scrollPane, "grow");
        return root;
    }

    /**
     * Package-private accessor the actions use to read the current selection.
     */
    final PojoTable<ReciboImportacion> getTable() {
        return table;
    }

    @Override
    protected void reloadData() {
        // Replaces the data with an empty list, so any imported but unstamped receipts are dropped
        // whenever the panel reloads.
        table.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
    }

    /**
     * Builds the import template from the current concept catalogs and opens it; the codes it
     * writes in the second row are exactly the ones importExcel accepts.
     */
    final void exportTemplate() {
        // Same non-virtual filter that importExcel uses, so every concept column offered here
        // passes the import's catalog check.
        List<ConceptoNominaDto> conceptos = getNominaService().findConceptosNomina(CollectionUtils.toList(FilterFactory.eq("e.virtual", Boolean.FALSE)), null, 0, 0);
        List<ConceptoNominaDto> conceptosEmpresa = getCompanyService().findConceptosNomina(CollectionUtils.toList(FilterFactory.eq("e.virtual", Boolean.FALSE)), null, 0, 0);

        // Company concepts are added after the payroll-service ones, so when both share a clave
        // the company entry overwrites it in the maps below.
        List<ConceptoNominaDto> todos = new ArrayList<>();
        todos.addAll(conceptos);
        todos.addAll(conceptosEmpresa);

        final Map<String, ConceptoNominaDto> percepciones = new HashMap<>();
        final Map<String, ConceptoNominaDto> deducciones = new HashMap<>();

        // Only tipo exactly equal to "Percepcion" counts as a perception; every other value,
        // including null, is filed as a deduction.
        for (ConceptoNominaDto concepto : todos) {
            if ("Percepcion".equals(concepto.getTipo()))
                percepciones.put(concepto.getClave(), concepto);
            else
                deducciones.put(concepto.getClave(), concepto);
        }

        // The keys are copied out so they can be sorted; natural order places e.g. "2" before
        // "10", where plain string order would not.
        final List<String> clavesPercepcion = percepciones.keySet().stream().collect(Collectors.toList());
        final List<String> clavesDeduccion = deducciones.keySet().stream().collect(Collectors.toList());

        Collections.sort(clavesPercepcion, new NaturalOrderComparator());
        Collections.sort(clavesDeduccion, new NaturalOrderComparator());

        try {
            // A throwaway file with a .xlsx suffix that the JVM deletes on exit, so the user must
            // save the opened workbook elsewhere to keep it.
            File archivo = File.createTempFile("cofac", ".xlsx");
            archivo.deleteOnExit();

            // The workbook is tied to the temp file here but is only written to it by the stream
            // further down.
            Workbook libro = ExcelHelper.createWorkbookForFile(archivo);
            Sheet hoja = ExcelHelper.createSheet(libro, "Hoja 1");
            Font fuente = ExcelHelper.createFont(libro, null, 10, true, false);
            CellStyle style = libro.createCellStyle();
            style.setFont(fuente);

            // Row 0 gets readable labels for people, row 1 gets the codes; importExcel reads only
            // row 1 and starts data at row 2.
            int rowIndex = 0, col = 0;
            // rowIndex++ moves the index on after each call, so encabezados is row 0 and
            // subencabezados is row 1.
            Row encabezados = ExcelHelper.getOrCreateRow(hoja, rowIndex++);
            Row subencabezados = ExcelHelper.getOrCreateRow(hoja, rowIndex++);

            // Within each pair, col is only incremented on the code cell, so the label and its
            // code always land in the same column.
            ExcelHelper.setCellString(encabezados, col, "Nombre del empleado (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "NOMBRE").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Número de empleado (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "NO").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Tipo de nómina (Ordinaria o Extraordinaria, requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "TIPO-NOMINA").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Serie (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "SERIE").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Fecha de pago (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "FP").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Fecha de inicio del periodo (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "FIP").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Fecha de término del periodo (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "FTP").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Número de días pagados (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "NDP").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Salario diario integrado (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "SDI").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Salario base de cotización (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "SBC").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Sumatoria de percepciones (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "SUBTOTAL").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Sumatoria de deducciones (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "DESCUENTO").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Suma de percepciones menos deducciones mas impuestos trasladados menos impuestos retenidos (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "TOTAL").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Subsidio causado (requerido)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "META-SUBSIDIO").setCellStyle(style);

            // Double and triple overtime each take three columns; importExcel groups them into one
            // HoraExtraDto per kind.
            ExcelHelper.setCellString(encabezados, col, "Horas extras dobles - días (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "HED-DIAS").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Horas extras dobles - horas (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "HED-HORAS").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Horas extras dobles - importe (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "HED-IMPORTE").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Horas extras triples - días (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "HET-DIAS").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Horas extras triples - horas (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "HET-HORAS").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Horas extras triples - importe (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "HET-IMPORTE").setCellStyle(style);

            // Disability columns share a prefix before the last dash (INC1, INC2); importExcel
            // uses that prefix to build one IncapacidadDto per group and the suffix to pick the
            // field.
            ExcelHelper.setCellString(encabezados, col, "Incapacidad 1 - dias (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "INC1-DIAS").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Incapacidad 1 - tipo (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "INC1-TIPO").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Incapacidad 1 - descuento (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "INC1-DESCUENTO").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Incapacidad 2 - días (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "INC2-DIAS").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Incapacidad 2 - tipo (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "INC2-TIPO").setCellStyle(style);

            ExcelHelper.setCellString(encabezados, col, "Incapacidad 2 - descuento (opcional)").setCellStyle(style);
            ExcelHelper.setCellString(subencabezados, col++, "INC2-DESCUENTO").setCellStyle(style);

            // Each perception gets two adjacent columns, taxed then exempt; for clave "001" the
            // codes are "PG-001" and "PE-001".
            for (String clave : clavesPercepcion) {
                ConceptoNominaDto concepto = percepciones.get(clave);

                ExcelHelper.setCellString(encabezados, col, concepto.getDescripcion() + " (gravado, opcional)").setCellStyle(style);
                ExcelHelper.setCellString(subencabezados, col++, "PG-" + concepto.getClave()).setCellStyle(style);

                ExcelHelper.setCellString(encabezados, col, concepto.getDescripcion() + " (exento, opcional)").setCellStyle(style);
                ExcelHelper.setCellString(subencabezados, col++, "PE-" + concepto.getClave()).setCellStyle(style);
            }

            // Deductions get a single column each, e.g. clave "045" becomes "D-045"; importExcel
            // stores its value as the exempt amount.
            for (String clave : clavesDeduccion) {
                ConceptoNominaDto concepto = deducciones.get(clave);

                ExcelHelper.setCellString(encabezados, col, concepto.getDescripcion() + " (opcional)").setCellStyle(style);
                ExcelHelper.setCellString(subencabezados, col++, "D-" + concepto.getClave()).setCellStyle(style);
            }

            // The stream is closed in finally whether or not the write succeeds, and an error
            // while closing is ignored.
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(archivo);
                libro.write(stream);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            } finally {
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
            }

            // Hands the written file to GuiUtils.openFile; the template is never kept by this
            // panel.
            GuiUtils.openFile(archivo);

        } catch (Exception e) {
            // Any failure, including the RuntimeException thrown for a write error, is rethrown
            // wrapped in another RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads, validates and loads receipts; any error aborts the whole import with a
     * RuntimeException and leaves the current table contents untouched.
     */
    final void importExcel() {
        // A null result means the user cancelled the chooser, and the method returns without
        // changing anything.
        File archivo = FileChooserHelper.chooseExcel(getWindow());
        if (archivo == null)
            return;

        if (!archivo.exists())
            throw new RuntimeException("El archivo para la importación no existe");
        if (!archivo.canRead())
            throw new RuntimeException("El archivo para la importación no se puede leer");
        if (archivo.length() == 0)
            throw new RuntimeException("El archivo para la importación está vacío");

        // Only the first sheet is read; any other sheets in the workbook are ignored.
        Workbook libro = ExcelHelper.openWorkbookFile(archivo);
        Sheet hoja = ExcelHelper.getSheetByIndex(libro, 0);
        // getLastRowNum is a zero-based index, so a value of 0 or less means the sheet has at most
        // its first row and therefore no code row.
        int ultimaFila = hoja.getLastRowNum();
        if (ultimaFila <= 0)
            throw new RuntimeException("El archivo está vacío");

        // All employees are loaded up front so each row's number can be resolved from a map rather
        // than by a query per row.
        List<EmpleadoNominaDto> empleados = getNominaService().findEmpleadosNomina(null, null, -1, -1);

        // Groups employees by number and counts the groups with more than one member; for numbers
        // 5, 5 and 7 the group for 5 has two members and the import is refused.
        if (Long.valueOf(empleados.stream().collect(Collectors.groupingBy(empleado -> empleado.getNumero(), Collectors.counting()))
                .entrySet().stream().filter(entry -> entry.getValue() > 1).count()) > 0)
            throw new RuntimeException("Existen números de nómina repetidos entre empleados y asimilables, modifique los catálogos para que éstos números sean únicos");

        // Safe only because of the check above: Collectors.toMap throws IllegalStateException when
        // two entries share a key.
        Map<Integer, EmpleadoNominaDto> empleadosPorNumero = empleados.stream().collect(Collectors.toMap(empleado -> empleado.getNumero(), empleado -> empleado));

        // Same two sources as exportTemplate but added in the opposite order; the sort below
        // decides which entry wins when a clave repeats.
        List<ConceptoNominaDto> conceptosEmpresa = getNominaService().findConceptosNomina(CollectionUtils.toList(FilterFactory.eq("e.virtual", Boolean.FALSE)), null, 0, 0);
        List<ConceptoNominaDto> conceptosCompania = getCompanyService().findConceptosNomina(CollectionUtils.toList(FilterFactory.eq("e.virtual", Boolean.FALSE)), null, 0, 0);

        List<ConceptoNominaDto> todos = new ArrayList<>();
        todos.addAll(conceptosEmpresa);
        todos.addAll(conceptosCompania);

        // HashMap.put keeps the last value for a key, so after this sort the concept that comes
        // later in ConceptoKeyExtractor's order is the one a repeated clave resolves to.
        Collections.sort(todos, new ConceptoKeyExtractor(this));

        final Map<String, ConceptoNominaDto> percepciones = new HashMap<>();
        final Map<String, ConceptoNominaDto> deducciones = new HashMap<>();

        for (ConceptoNominaDto concepto : todos) {
            if ("Percepcion".equals(concepto.getTipo()))
                percepciones.put(concepto.getClave(), concepto);
            else
                deducciones.put(concepto.getClave(), concepto);
        }

        // Maps a column index to its upper-cased code; an index is absent when its code-row cell
        // is not a string cell.
        Map<Integer, String> columnas = new HashMap<>();
        List<ReciboImportacion> recibos = new ArrayList<>();

        Map<Integer, SucursalDto> sucursales = new HashMap<>();
        // Workplace postal code used for employees without a branch; it is checked once here,
        // before any row is read.
        String codigoPostalFiscal = getNominaService().nombrePorClave("__016__");

        if (!CfdiReportUtils.isFiveDigitCode(codigoPostalFiscal))
            throw new RuntimeException("El código postal del domicilio fiscal no es válido");

        // Row index 1, the second sheet row, holds the codes written by exportTemplate.
        Row encabezados = ExcelHelper.getOrCreateRow(hoja, 1);
        // POI returns the last cell index plus one, or -1 for a row with no cells, so the loops
        // below use a strict less-than.
        final short ultimaColumna = encabezados.getLastCellNum();

        // obtenemos los nombres de columnas
        for (int col = 0; col < ultimaColumna; col++) {
            // Cells of any type other than string are skipped here and never enter columnas, so
            // data rows later fail at that column index.
            Cell celda = encabezados.getCell(col);
            if (celda.getCellType() == CellType.STRING) {
                String nombre = celda.getStringCellValue();

                // A repeated code is refused, since a second column with the same code would
                // overwrite the first one's value for every row.
                if (columnas.containsValue(nombre))
                    throw new RuntimeException("Existe un nombre columna repetido: " + nombre);

                // verificación de existencia de conceptos
                String nombreColumna = StringUtils.upperCase(nombre);
                // Concept columns must name a clave present in the loaded catalog; "PG-001" and
                // "PE-001" both check clave "001" against perceptions.
                if (nombreColumna.startsWith("PG-") || nombreColumna.startsWith("PE-")) {
                    String clave = StringUtils.substring(nombreColumna, 3);

                    if (!percepciones.containsKey(clave))
                        throw new RuntimeException("La clave " + clave + " no se tiene ingresada en el catálogo de conceptos o está como virtual");
                } else {
                    // "DESCUENTO" does not start with "D-", so it falls through to the fixed-name
                    // list rather than being treated as a deduction clave.
                    if (nombreColumna.startsWith("D-")) {
                        String clave = StringUtils.substring(nombreColumna, 2);

                        if (!deducciones.containsKey(clave))
                            throw new RuntimeException("La clave " + clave + " no se tiene ingresada en el catálogo de conceptos o está como virtual");
                    } else if (nombreColumna.startsWith("INC")) {
                        // The last dash separates group from field, e.g. "INC2-TIPO" gives field
                        // "TIPO"; the part before the dash is not checked and only needs to
                        // contain a dash.
                        int posGuion = StringUtils.lastIndexOf(nombreColumna, '-');
                        if (posGuion < 0)
                            throw new RuntimeException("El nombre de columna para las incapacidades, debe ser: INC-*, INC1-*, INC2-*, etc");

                        String campo = StringUtils.substring(nombreColumna, posGuion + 1);

                        if (!"DIAS".equals(campo) && !"TIPO".equals(campo) && !"DESCUENTO".equals(campo))
                            throw new RuntimeException("No se reconoce el nombre para incapacidades: " + campo + ", debe ser DIAS, TIPO ó DESCUENTO");
                    } else if (!"NOMBRE".equals(nombreColumna) && !"NO".equals(nombreColumna)
                            && !"TIPO-NOMINA".equals(nombreColumna) && !"SERIE".equals(nombreColumna)
                            && !"FP".equals(nombreColumna) && !"FIP".equals(nombreColumna)
                            && !"FTP".equals(nombreColumna) && !"NDP".equals(nombreColumna)
                            && !"SDI".equals(nombreColumna) && !"SBC".equals(nombreColumna)
                            && !"SUBTOTAL".equals(nombreColumna) && !"DESCUENTO".equals(nombreColumna)
                            && !"TOTAL".equals(nombreColumna) && !"META-SUBSIDIO".equals(nombreColumna)

                            && !"HED-DIAS".equals(nombreColumna) && !"HED-HORAS".equals(nombreColumna)
                            && !"HED-IMPORTE".equals(nombreColumna) && !"HET-DIAS".equals(nombreColumna)
                            && !"HET-HORAS".equals(nombreColumna) && !"HET-IMPORTE".equals(nombreColumna))
                        throw new RuntimeException("No se reconoce el nombre de la columna: " + nombreColumna);
                }

                // Stored upper-cased, so the data loop compares codes case-insensitively with
                // respect to the sheet.
                columnas.put(col, nombreColumna);
            }
        }

        // Becomes true on the first row whose first cell is blank, which ends the outer loop after
        // that row.
        boolean finDatos = false;
        // Data starts at index 2; error messages print fila + 1, the row number Excel shows, so
        // index 2 is reported as row 3.
        for (int fila = 2; fila <= ultimaFila && !finDatos; fila++) {
            Row filaActual = ExcelHelper.getOrCreateRow(hoja, fila);
            EmpleadoNominaDto empleado = null;
            boolean esSueldo = false;

            // Per-row lookup maps let the PG and PE columns of one clave, or several INC columns
            // of one group, update the same DTO.
            ReciboImportacion recibo = new ReciboImportacion();
            Map<String, PercepcionDto> percepcionesPorClave = new HashMap<>();
            Map<String, DeduccionDto> deduccionesPorClave = new HashMap<>();
            Map<String, IncapacidadDto> incapacidadesPorClave = new HashMap<>();

            try {
                for (int c = 0; c < ultimaColumna; c++) {
                    // A column whose code cell was not a string makes every data row fail here,
                    // with the cell address in the message.
                    String nombreColumna = columnas.get(c);
                    if (nombreColumna == null)
                        throw new RuntimeException("La columna esta en blanco: " + ExcelHelper.toCellAddress(fila, c));

                    // una fila sin valor en la primera columna marca el fin de los datos
                    if (StringUtils.trimToNull(ExcelHelper.getCellText(filaActual, 0)) == null) {
                        // The half-built receipt of this blank row is discarded at the end of the
                        // iteration because finDatos is true.
                        finDatos = true;
                        break;
                    }

                    // Columns are handled in sheet order, so the order of the code row matters
                    // wherever one branch relies on state set by another.
                    if ("NOMBRE".equals(nombreColumna)) {
                        recibo.setNombre(StringUtils.trimToNull(ExcelHelper.getCellText(filaActual, c)));

                        if (recibo.getNombre() == null)
                            throw new RuntimeException("Debe capturar el nombre del trabajador para la fila " + (fila + 1));
                    } else if ("NO".equals(nombreColumna)) {
                        // The decimal is truncated by intValue, so 12.9 becomes employee 12; zero
                        // or negative numbers are refused.
                        recibo.setNumero(ExcelHelper.getCellDecimal(filaActual, c).intValue());
                        if (recibo.getNumero() <= 0)
                            throw new RuntimeException("Debe capturar el número de empleado del trabajador para la fila " + (fila + 1));

                        // The employee found here feeds esSueldo and the later steps, so NO must
                        // come before META-SUBSIDIO and every concept column.
                        empleado = empleadosPorNumero.get(recibo.getNumero());
                        if (empleado == null)
                            throw new RuntimeException("El empleado no ha sido dado de alta con el número de empleado: " + Integer.toString(recibo.getNumero()));

                        // esSueldo controls both whether a zero subsidy is still recorded and
                        // whether zero-valued PE columns of two concepts are kept.
                        esSueldo = PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal());

                        // Replaces the name read from the sheet when NOMBRE comes before NO, as in
                        // the template; if NOMBRE comes after NO, the sheet name wins instead.
                        recibo.setNombre(empleado.getPersonaNombre());
                        recibo.getNomina().setRegistroPatronal(empleado.getRegistroPatronal());
                    } else if ("TIPO-NOMINA".equals(nombreColumna)) {
                        // The text must match one of the two catalog descriptions exactly, case
                        // included, after trimming.
                        recibo.getNomina().setTipo(StringUtils.trimToNull(ExcelHelper.getCellText(filaActual, c)));

                        if (recibo.getNomina().getTipo() == null)
                            throw new RuntimeException("Debe indicar el tipo de nómina para la fila " + (fila + 1));
                        else if (!PayrollTypeCatalog.ordinary.getDescription().equals(recibo.getNomina().getTipo())
                                && !PayrollTypeCatalog.extraordinary.getDescription().equals(recibo.getNomina().getTipo()))
                            throw new RuntimeException("El tipo de nómina debe ser Orindaria o Extraordinaria para la fila " + (fila + 1));
                    } else if ("SERIE".equals(nombreColumna)) {
                        // A blank series becomes an empty string, not null.
                        recibo.setSerie(StringUtils.trimToEmpty(ExcelHelper.getCellText(filaActual, c)));
                    } else if ("FP".equals(nombreColumna)) {
                        // A cell already holding a date is used directly; otherwise the trimmed
                        // text is parsed with LocalDateUtils.SimpleDateFormatGuion.
                        LocalDate fecha = ExcelHelper.getCellLocalDate(filaActual, c);
                        if (fecha == null) {
                            try {
                                // LocalDate.parse throws NullPointerException for null text, which
                                // is why a blank cell is caught alongside DateTimeParseException
                                // and turned into the error below.
                                fecha = LocalDate.parse(StringUtils.trimToNull(ExcelHelper.getCellText(filaActual, c)), LocalDateUtils.SimpleDateFormatGuion);
                            } catch (NullPointerException | DateTimeParseException ex) {
                                fecha = null;
                            }
                            if (fecha == null)
                                throw new RuntimeException("La fecha de pago es inválida, asegúrese de que tenga el formato 'yyyy-mm-dd' para la fila " + (fila + 1));
                        }
                        recibo.getNomina().setFechaPago(fecha);
                    } else if ("FIP".equals(nombreColumna)) {
                        LocalDate fecha = ExcelHelper.getCellLocalDate(filaActual, c);
                        if (fecha == null) {
                            try {
                                fecha = LocalDate.parse(StringUtils.trimToNull(ExcelHelper.getCellText(filaActual, c)), LocalDateUtils.SimpleDateFormatGuion);
                            } catch (NullPointerException | DateTimeParseException ex) {
                                fecha = null;
                            }
                            if (fecha == null)
                                throw new RuntimeException("La fecha inicial de pago es inválida, asegúrese de que tenga el formato 'yyyy-mm-dd' para la fila " + (fila + 1));
                        }
                        recibo.getNomina().setFechaInicialPago(fecha);
                    } else if ("FTP".equals(nombreColumna)) {
                        LocalDate fecha = ExcelHelper.getCellLocalDate(filaActual, c);
                        if (fecha == null) {
                            try {
                                fecha = LocalDate.parse(StringUtils.trimToNull(ExcelHelper.getCellText(filaActual, c)), LocalDateUtils.SimpleDateFormatGuion);
                            } catch (NullPointerException | DateTimeParseException ex) {
                                fecha = null;
                            }
                            if (fecha == null)
                                throw new RuntimeException("La fecha final de pago es inválida, asegúrese de que tenga el formato 'yyyy-mm-dd' para la fila " + (fila + 1));
                        }
                        recibo.getNomina().setFechaFinalPago(fecha);
                    } else if ("NDP".equals(nombreColumna)) {
                        // Only zero is refused here; the sign is not checked for days paid.
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);
                        if (NumericUtils.eqZero(valor))
                            throw new RuntimeException("El número de días pagados es cero para la fila " + (fila + 1));

                        recibo.getNomina().setDiasPagados(valor);
                    } else if ("SDI".equals(nombreColumna)) {
                        // SDI and SBC accept zero but not negative values.
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);
                        if (NumericUtils.ltZero(valor))
                            throw new RuntimeException("El salario diario integrado es negativo para la fila " + (fila + 1));

                        recibo.getNomina().setSalarioDiarioIntegrado(valor);
                    } else if ("SBC".equals(nombreColumna)) {
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);
                        if (NumericUtils.ltZero(valor))
                            throw new RuntimeException("El salario base de cotizacion es negativo para la fila " + (fila + 1));

                        recibo.getNomina().setSalarioBaseCotizacion(valor);
                    } else if ("META-SUBSIDIO".equals(nombreColumna)) {
                        // META-SUBSIDIO needs the employee to know esSueldo, so it must come after
                        // NO.
                        if (empleado == null)
                            throw new RuntimeException("No se ha indicado el número de empleado");

                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);
                        if (NumericUtils.ltZero(valor))
                            throw new RuntimeException("El monto de subsidio causado es negativo para la fila " + (fila + 1));

                        // Metadata is written when the value is nonzero, or for salaried employees
                        // even at zero; a non-salaried employee with 0 gets no metadata entry.
                        if (!NumericUtils.eqZero(valor) || esSueldo) {
                            // A fresh map is assigned each time, so this entry is the only
                            // metadata the receipt carries.
                            recibo.setMetadatos(new HashMap<>());
                            recibo.getMetadatos().put("SubEmpl", valor.toString());
                        }

                    } else if ("HED-DIAS".equals(nombreColumna)) {
                        // Zero values are skipped, and the HoraExtraDto is created on the first
                        // nonzero value of its three columns; fields not filled keep the DTO's
                        // initial values, which step 6 then checks.
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                        if (!NumericUtils.eqZero(valor)) {
                            // The same lazy creation appears for each field, so HED-DIAS,
                            // HED-HORAS and HED-IMPORTE can come in any order.
                            if (recibo.getHorasExtrasDobles() == null)
                                recibo.setHorasExtrasDobles(new HoraExtraDto());

                            recibo.getHorasExtrasDobles().setDias(valor.intValue());
                        }
                    } else if ("HED-HORAS".equals(nombreColumna)) {
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                        if (!NumericUtils.eqZero(valor)) {
                            if (recibo.getHorasExtrasDobles() == null)
                                recibo.setHorasExtrasDobles(new HoraExtraDto());

                            recibo.getHorasExtrasDobles().setHoras(valor.intValue());
                        }
                    } else if ("HED-IMPORTE".equals(nombreColumna)) {
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                        if (!NumericUtils.eqZero(valor)) {
                            if (recibo.getHorasExtrasDobles() == null)
                                recibo.setHorasExtrasDobles(new HoraExtraDto());

                            recibo.getHorasExtrasDobles().setImporte(valor);
                        }
                    } else if ("HET-DIAS".equals(nombreColumna)) {
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                        if (!NumericUtils.eqZero(valor)) {
                            if (recibo.getHorasExtrasTriples() == null)
                                recibo.setHorasExtrasTriples(new HoraExtraDto());

                            recibo.getHorasExtrasTriples().setDias(valor.intValue());
                        }
                    } else if ("HET-HORAS".equals(nombreColumna)) {
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                        if (!NumericUtils.eqZero(valor)) {
                            if (recibo.getHorasExtrasTriples() == null)
                                recibo.setHorasExtrasTriples(new HoraExtraDto());

                            recibo.getHorasExtrasTriples().setHoras(valor.intValue());
                        }
                    } else if ("HET-IMPORTE".equals(nombreColumna)) {
                        BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                        if (!NumericUtils.eqZero(valor)) {
                            if (recibo.getHorasExtrasTriples() == null)
                                recibo.setHorasExtrasTriples(new HoraExtraDto());

                            recibo.getHorasExtrasTriples().setImporte(valor);
                        }
                    } else {
                        // Every remaining code (PG-, PE-, D-, INC, and also SUBTOTAL, DESCUENTO
                        // and TOTAL) requires the employee to be known already; the last three
                        // match no branch below and their values are never read.
                        if (empleado == null)
                            throw new RuntimeException("No se ha indicado el número de empleado");

                        // Taxed amounts create or update the perception for the clave; a zero
                        // taxed value neither creates the entry nor overwrites an exempt value
                        // already set.
                        if (nombreColumna.startsWith("PG-")) {
                            BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                            if (!NumericUtils.eqZero(valor)) {
                                // Substring after "PG-" matches the key validated in the header
                                // pass, so the concept lookup below finds an entry.
                                final String clave = StringUtils.substring(nombreColumna, 3);

                                ConceptoNominaDto concepto = percepciones.get(clave);
                                // Shared with the PE- branch through this map, so "PG-001" = 100
                                // and "PE-001" = 50 end up as one perception with taxed 100 and
                                // exempt 50.
                                PercepcionDto percepcion = percepcionesPorClave.get(clave);

                                // Both amounts start at zero, so a clave with only a taxed or only
                                // an exempt column still has the other amount as zero rather than
                                // null.
                                if (percepcion == null) {
                                    percepcion = new PercepcionDto();
                                    percepcion.setClave(concepto.getClave());
                                    percepcion.setDescripcion(concepto.getDescripcion());
                                    percepcion.setSatClave(concepto.getSatClave());
                                    percepcion.setImporteGravado(NumericUtils.ZERO);
                                    percepcion.setImporteExento(NumericUtils.ZERO);

                                    percepcionesPorClave.put(clave, percepcion);
                                    recibo.getPercepciones().add(percepcion);
                                }

                                // Only the taxed side is set here; the exempt side is left to the
                                // PE- column.
                                percepcion.setImporteGravado(valor);
                            }
                        } else if (nombreColumna.startsWith("PE-")) {
                            // The concept is looked up before the zero test because the
                            // zero-inclusion rule depends on its SAT key.
                            BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                            final String clave = StringUtils.substring(nombreColumna, 3);
                            ConceptoNominaDto concepto = percepciones.get(clave);

                            // estos conceptos se registran aun en cero cuando el régimen es de sueldos
                            final boolean incluirEnCero = PerceptionTypeCatalog.employmentSubsidy.getName().equals(concepto.getSatClave())
                                    || PerceptionTypeCatalog.operationAnnualBonus.getName().equals(concepto.getSatClave());

                            // Example: a salaried employee with 0 in the PE column of the
                            // employment-subsidy concept still gets a perception with both amounts
                            // zero; a non-salaried employee does not.
                            if (!NumericUtils.eqZero(valor) || (esSueldo && incluirEnCero)) {
                                PercepcionDto percepcion = percepcionesPorClave.get(clave);

                                if (percepcion == null) {
                                    percepcion = new PercepcionDto();
                                    percepcion.setClave(concepto.getClave());
                                    percepcion.setDescripcion(concepto.getDescripcion());
                                    percepcion.setSatClave(concepto.getSatClave());
                                    percepcion.setImporteGravado(NumericUtils.ZERO);
                                    percepcion.setImporteExento(NumericUtils.ZERO);

                                    percepcionesPorClave.put(clave, percepcion);
                                    recibo.getPercepciones().add(percepcion);
                                }

                                // Overwrites only the exempt amount and keeps any taxed amount set
                                // by an earlier PG column.
                                percepcion.setImporteExento(valor);
                            }
                        } else if (nombreColumna.startsWith("D-")) {
                            // Deductions have one column per clave, so each clave yields at most
                            // one DeduccionDto per row.
                            BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                            if (!NumericUtils.eqZero(valor)) {
                                final String clave = StringUtils.substring(nombreColumna, 2);
                                ConceptoNominaDto concepto = deducciones.get(clave);
                                DeduccionDto deduccion = deduccionesPorClave.get(clave);

                                if (deduccion == null) {
                                    deduccion = new DeduccionDto();
                                    deduccion.setClave(concepto.getClave());
                                    deduccion.setDescripcion(concepto.getDescripcion());
                                    deduccion.setSatClave(concepto.getSatClave());
                                    deduccion.setImporteGravado(NumericUtils.ZERO);
                                    deduccion.setImporteExento(NumericUtils.ZERO);

                                    deduccionesPorClave.put(clave, deduccion);
                                    recibo.getDeducciones().add(deduccion);
                                }

                                // The whole deduction goes in the exempt amount; the taxed amount
                                // stays zero.
                                deduccion.setImporteExento(valor);
                            }
                        } else if (nombreColumna.startsWith("INC")) {
                            // Zero values are skipped, so a disability type cannot be given as 0,
                            // and a group whose cells are all zero produces no IncapacidadDto.
                            BigDecimal valor = ExcelHelper.getCellDecimal(filaActual, c);

                            if (!NumericUtils.eqZero(valor)) {
                                // The header pass already guaranteed a dash, so posGuion is never
                                // negative here.
                                int posGuion = StringUtils.lastIndexOf(nombreColumna, '-');

                                // The group key is everything before the last dash, e.g. "INC1"
                                // for "INC1-DIAS", keeping INC1 and INC2 apart.
                                final String clave = StringUtils.substring(nombreColumna, 0, posGuion);
                                final String campo = StringUtils.substring(nombreColumna, posGuion + 1);

                                // Created on the first nonzero column of its group and appended to
                                // the receipt, so groups appear in first-seen column order.
                                IncapacidadDto incapacidad = incapacidadesPorClave.get(clave);

                                if (incapacidad == null) {
                                    incapacidad = new IncapacidadDto();
                                    incapacidadesPorClave.put(clave, incapacidad);
                                    recibo.getIncapacidades().add(incapacidad);
                                }

                                // The type is stored as "0" followed by the truncated integer: 2
                                // becomes "02", while 12 becomes "012", which step 7 then checks
                                // against the catalog.
                                if ("DIAS".equals(campo))
                                    incapacidad.setDias(valor.intValue());
                                else if ("TIPO".equals(campo))
                                    incapacidad.setTipo("0" + Integer.toString(valor.intValue()));
                                else if ("DESCUENTO".equals(campo))
                                    incapacidad.setDescuento(valor);
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Closes the workbook before rethrowing any error raised while reading a row; the
                // normal close happens after the loop.
                ExcelHelper.closeWorkbook(libro);
                throw e;
            }

            // Sheet totals are not trusted; the amounts are rebuilt from the concept DTOs
            // collected for this row.
            BigDecimal subtotal = NumericUtils.ZERO;
            BigDecimal descuento = NumericUtils.ZERO;

            // Each perception's exempt and taxed amounts are passed to NumericUtils.bgAdd together
            // with the running subtotal.
            for (PercepcionDto percepcion : recibo.getPercepciones())
                subtotal = NumericUtils.bgAdd(subtotal, percepcion.getImporteExento(), percepcion.getImporteGravado());

            for (DeduccionDto deduccion : recibo.getDeducciones())
                descuento = NumericUtils.bgAdd(descuento, deduccion.getImporteExento(), deduccion.getImporteGravado());

            // These computed values are what steps 2 to 4 below check.
            recibo.setSubtotal(subtotal);
            recibo.setDescuento(descuento);
            // The total comes from NumericUtils.bgDel applied to the computed subtotal and
            // descuento.
            recibo.setTotal(NumericUtils.bgDel(subtotal, descuento));

            // Drops the receipt of the blank row that ended the data.
            if (!finDatos)
                recibos.add(recibo);
        }
        // After this point only catalog and service checks remain, so the workbook is no longer
        // needed.
        ExcelHelper.closeWorkbook(libro);

        // Happens when the first data row is already blank.
        if (recibos.size() == 0)
            throw new RuntimeException("No se encontró información de recibos para timbrar");

        // Holds keys of the form employee number, dash and formatted period start date, used by
        // step 8.
        Set<String> clavesUsadas = new HashSet<>();

        // hacemos verificaciones finales para que no tengamos inconsistencias de datos
        for (ReciboImportacion recibo : recibos) {
            // step 1: esta lleno el tipo de nomina?
            if (StringUtils.trimToEmpty(recibo.getNomina().getTipo()).length() == 0)
                throw new RuntimeException("El empleado no tiene especificado un tipo de nómina (Ordinaria ó Extraordinaria)");

            // step 2: esta lleno el subtotal?
            if (NumericUtils.lteZero(recibo.getSubtotal()))
                throw new RuntimeException("El empleado no tiene especificado un subtotal");

            // step 3: esta lleno el descuento?
            if (NumericUtils.ltZero(recibo.getDescuento()))
                throw new RuntimeException("El empleado tiene especificado un descuento en negativo");

            // step 4: esta lleno el total?
            if (NumericUtils.lteZero(recibo.getTotal()))
                throw new RuntimeException("El empleado no tiene especificado un total");

            // step 5: verificación de empleado dado de alta
            EmpleadoNominaDto empleado = empleadosPorNumero.get(recibo.getNumero());
            // Stays null for an employee whose branch id is 0 or less, which makes the workplace
            // below fall back to the fiscal postal code.
            SucursalDto sucursal = null;
            // Branches are cached by id, so employees in the same branch cause a single
            // findSucursal query.
            if (empleado.getSucursalId() > 0) {
                sucursal = sucursales.get(empleado.getSucursalId());

                if (sucursal == null) {
                    // A missing branch or one whose postal code is not five digits aborts the
                    // whole import.
                    sucursal = getNominaService().findSucursal(CollectionUtils.toList(FilterFactory.eq("e.id", empleado.getSucursalId())));
                    if (sucursal == null)
                        throw new RuntimeException("El domicilio de la sucursal para el empleado '" + empleado.getNumero() + "' no existe");

                    if (!CfdiReportUtils.isFiveDigitCode(sucursal.getCodigoPostal()))
                        throw new RuntimeException("El código postal del domicilio fiscal no es válido");

                    // Cached under the id the service returned, which the get above expects to
                    // match the employee's branch id.
                    sucursales.put(sucursal.getId(), sucursal);
                }
            }

            // Copies person id and RFC from the catalog employee, not from the sheet.
            recibo.setPersonaId(empleado.getPersonaId());
            recibo.setPersonaRfc(empleado.getPersonaRfc());
            // Postal code of the employee's branch if there is one, otherwise the company's fiscal
            // postal code read at the start.
            recibo.setLugarTrabajo((sucursal != null) ? sucursal.getCodigoPostal() : codigoPostalFiscal);

            // step 6: verificaciones de horas extras
            boolean tieneHorasExtras = false;
            // Any perception whose concept's SAT key is the overtime-pay entry marks the receipt
            // as having overtime.
            for (PercepcionDto percepcion : recibo.getPercepciones()) {
                ConceptoNominaDto concepto = percepciones.get(percepcion.getClave());

                if (PerceptionTypeCatalog.overtimePay.getName().equals(concepto.getSatClave())) {
                    tieneHorasExtras = true;
                    break;
                }
            }

            // The overtime perception and the overtime breakdown must come together: either one
            // without the other is refused, in both directions.
            if (tieneHorasExtras && recibo.getHorasExtrasDobles() == null && recibo.getHorasExtrasTriples() == null)
                throw new RuntimeException("El empleado tiene percepción de horas extras pero no el desglose de las mismas");

            // Each breakdown present needs positive days, hours and amount; for example
            // HED-IMPORTE filled but HED-DIAS left at 0 fails here.
            if (recibo.getHorasExtrasDobles() != null) {
                if (!tieneHorasExtras)
                    throw new RuntimeException("El empleado tiene desglose de horas extras dobles pero ninguna percepcion relacionada");

                if (recibo.getHorasExtrasDobles().getDias() <= 0)
                    throw new RuntimeException("El empleado tiene los dias de horas extras dobles menor o igual a cero");
                if (recibo.getHorasExtrasDobles().getHoras() <= 0)
                    throw new RuntimeException("El empleado tiene las horas extras dobles menor o igual a cero");
                if (NumericUtils.lteZero(recibo.getHorasExtrasDobles().getImporte()))
                    throw new RuntimeException("El empleado tiene el importe de horas extras dobles menor o igual a cero");
            }

            if (recibo.getHorasExtrasTriples() != null) {
                if (!tieneHorasExtras)
                    throw new RuntimeException("El empleado tiene desglose de horas extras triples pero ninguna percepcion relacionada");

                if (recibo.getHorasExtrasTriples().getDias() <= 0)
                    throw new RuntimeException("El empleado tiene los dias de horas extras triples menor o igual a cero");
                if (recibo.getHorasExtrasTriples().getHoras() <= 0)
                    throw new RuntimeException("El empleado tiene las horas extras triples menor o igual a cero");
                if (NumericUtils.lteZero(recibo.getHorasExtrasTriples().getImporte()))
                    throw new RuntimeException("El empleado tiene el importe de horas extras triples menor o igual a cero");
            }

            // step 7: verificaciones de incapacidades
            boolean tieneIncapacidad = false;
            // Any deduction whose concept's SAT key is the disability discount marks the receipt
            // as having a disability.
            for (DeduccionDto deduccion : recibo.getDeducciones()) {
                ConceptoNominaDto concepto = deducciones.get(deduccion.getClave());

                if (PayrollConceptCatalog.DISABILITY_DISCOUNT.getName().equals(concepto.getSatClave())) {
                    tieneIncapacidad = true;
                    break;
                }
            }

            // As with overtime, the disability deduction and the INC columns must appear together
            // or not at all.
            if (tieneIncapacidad && recibo.getIncapacidades().size() == 0)
                throw new RuntimeException("El empleado tiene deducción de incapacidades pero no el desglose de las mismas");
            if (!tieneIncapacidad && recibo.getIncapacidades().size() > 0)
                throw new RuntimeException("El empleado tiene desglose de incapacidades pero ninguna deducción relacionada");

            // Each disability group needs positive days, a type found in
            // CatalogoTipoIncapacidad.tipos and a positive discount.
            for (IncapacidadDto incapacidad : recibo.getIncapacidades()) {
                if (incapacidad.getDias() <= 0)
                    throw new RuntimeException("El empleado tiene los dias de una incapacidad menor o igual a cero");

                // Typed as 2 in the sheet, the type is "02" by now; the lookup rejects any string
                // the catalog does not know.
                if (CatalogoTipoIncapacidad.tipos.find(incapacidad.getTipo()) == null)
                    throw new RuntimeException("El empleado tiene el tipo de incapacidad inválido: " + incapacidad.getTipo());

                if (NumericUtils.lteZero(incapacidad.getDescuento()))
                    throw new RuntimeException("El empleado tiene el descuento de una incapacidad menor o igual a cero");
            }

            // step 8: datos duplicados para la fecha de inicial de pago
            StringBuilder builder = new StringBuilder();
            // For employee 15 the key is "15-" followed by the period start date formatted with
            // LocalDateUtils.SimpleDateFormat.
            builder.append(recibo.getNumero());
            builder.append("-");
            builder.append(recibo.getNomina().getFechaInicialPago().format(LocalDateUtils.SimpleDateFormat));

            // Two rows for the same employee are allowed only when their period start dates
            // differ.
            if (clavesUsadas.contains(builder.toString()))
                throw new RuntimeException(String.format("El empleado '%s' duplicado para la fecha de inicio de periodo de: %s",
                        recibo.getNumero(), recibo.getNomina().getFechaInicialPago().format(LocalDateUtils.SimpleDateFormat)));

            // After the key is recorded, seniority is set as the weeks between the employee's hire
            // date and the period end date, via CfdiReportUtils.weeksBetween.
            clavesUsadas.add(builder.toString());

            // step 9: calculamos la antigüedad
            recibo.getNomina().setAntiguedad(CfdiReportUtils.weeksBetween(empleado.getFechaIngreso(), recibo.getNomina().getFechaFinalPago()));
        }

        // Reached only when every row and every receipt passed; the new list replaces whatever the
        // table held.
        table.getPojoModel().setDataSource(new LocalListPojoDataSource(recibos));
    }

    /**
     * Starts one stamping run for the selected receipts on a background thread; a call while
     * running is true returns silently.
     */
    final void startStamping() {
        // Check and set happen in one synchronized block so two callers cannot both pass the
        // running test.
        synchronized (lock) {
            if (running)
                return;

            running = true;
        }

        // The selection is captured here, on the caller's thread, before the worker starts.
        List<ReciboImportacion> seleccionados = getTable().getSelectedPojos();

        try {
            // Stamping is refused unless the service reports the "__0206__" key exists.
            if (!getNominaService().existePorClave("__0206__"))
                throw new RuntimeException("No tiene habilitada la opción de generación de recibos de nómina");

            // Reused between runs; the texts below are reset every time because sendEmail uses the
            // same dialog with other titles.
            if (progressDialog == null)
                progressDialog = new TextAreaDialog(getWindow());

            progressDialog.setTitle("Creación de Recibo de Nómina");
            progressDialog.setFormTitle("Creación de Recibo de Nómina");
            progressDialog.setFormDescription("Registro de la creación, timbrado y notificación del recibo de nómina");

            TextAreaDialog dialog = progressDialog;
            // NominaStampingTask gets the panel, the dialog and the captured selection; the thread
            // is started before the dialog is shown.
            Thread thread = new Thread(new NominaStampingTask(this, dialog, seleccionados));
            thread.setName("TimbradoThread");
            thread.start();

            // Shows the dialog after the worker has already started.
            dialog.resetAndShow();
        } catch (Exception e) {
            // Only a failure up to here clears running; once the thread has started, this method
            // leaves running set to true.
            synchronized (lock) {
                running = false;
            }
            throw e;
        }
    }

    /**
     * Opens the stamped XML of the single selected receipt, fetched through ReportCache by XML id
     * and UUID.
     */
    final void openXml() {
        ReciboImportacion recibo = getTable().getSelectedPojo();

        // An XML id of 0 means the receipt has not been stamped yet.
        if (recibo.getIngresoXmlId() == 0)
            throw new RuntimeException("El comprobante no ha sido timbrado");

        // The cached file is handed to GuiUtils.openFile.
        GuiUtils.openFile(ReportCache.cachedXmlFile(getNominaService(), recibo.getIngresoXmlId(), recibo.getIngresoUuid()));
    }

    /**
     * Opens the PDF of the selected receipt; the stamped check uses the XML id while the PDF is
     * fetched by company id, ingreso id and UUID.
     */
    final void openRepresentation() {
        ReciboImportacion recibo = getTable().getSelectedPojo();

        if (recibo.getIngresoXmlId() == 0)
            throw new RuntimeException("El comprobante no ha sido timbrado");

        // The company id comes from the session context, not from the receipt.
        GuiUtils.openFile(ReportCache.cachedPdf(getNominaService(), getSessionContext().getEmpresaId(), recibo.getIngresoId(), recibo.getIngresoUuid()));
    }

    /**
     * Mails the selected receipts on a background thread; unlike startStamping, nothing here stops
     * several sends from running at once.
     */
    final void sendEmail() {
        List<ReciboImportacion> recibos = getTable().getSelectedPojos();

        // An account id of -1 means no account was chosen, and nothing is sent.
        int cuentaCorreoId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getWindow());
        // Returns before the dialog is touched, so a cancelled choice changes nothing.
        if (cuentaCorreoId == -1)
            return;

        // Shares the stamping dialog, so starting a send while stamping is shown retitles the same
        // window.
        if (progressDialog == null)
            progressDialog = new TextAreaDialog(getWindow());

        progressDialog.setTitle("Envio de Correo");
        progressDialog.setFormTitle("Envio de Correo");
        progressDialog.setFormDescription("Envio de comprobantes al correo electrónico");

        TextAreaDialog dialog = progressDialog;
        // EnviarNominaRunnable gets the panel, the dialog, the selected receipts and the chosen
        // account id.
        Thread thread = new Thread(new EnviarNominaRunnable(this, dialog, recibos, cuentaCorreoId));
        thread.setName("SendFilesThread");
        thread.start();

        dialog.resetAndShow();
    }

    /**
     * Same effect as reloadData: the table is emptied and the imported receipts are dropped.
     */
    final void resetTable() {
        getTable().getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
    }
}
