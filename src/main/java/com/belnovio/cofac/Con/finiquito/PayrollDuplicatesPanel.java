/*
 * Compares the payroll CFDIs stored in CoFac for a chosen year and month with a list of UUIDs
 * exported from another payroll system as an Excel sheet. createFormContent builds the period
 * combos, the comparison table and the action buttons, which call back into this panel.
 * importExcel queries CoFac, merges the sheet rows by UUID into one IngresoDto list and hands it
 * to the table; updateMatchPercentage then reads the table back to report how much the two sides
 * agree. The table is the shared state: clearRows empties it when the period changes, and the
 * perception, deduction and cancel handlers act on its selected rows that exist in CoFac.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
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
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class PayrollDuplicatesPanel extends AbstractFormPanel {

    /**
     * Together with monthCombo this picks the period that importExcel turns into a payment-date
     * filter; a new selection in either combo clears the table, so loaded rows always belong to
     * the shown period.
     */
    JComboBox yearCombo;
    JComboBox monthCombo;
    /**
     * Shows the loading instructions until an import succeeds, then the match percentage written
     * by updateMatchPercentage.
     */
    JLabel statusLabel;
    PojoTable pojoTable;
    /**
     * Created on the first cancellation and reused by later ones, with its titles set again on
     * each use.
     */
    TextAreaDialog cancelDialog;

    @Override
    public String getTitle() {
        return "Bancos » Duplicidad de CFDI's";
    }

    @Override
    public String getDescription() {
        return "Realiza una comparación entre un listado de CFDI's generado en su otro sistema de nómina y CoFac para detectar posibles duplicaciones de CFDI's o faltantes.";
    }

    @Override
    protected JComponent createFormContent() {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        monthCombo = GuiUtils.createAutocompletionComboBox();
        statusLabel = GuiUtils.createBoldLabel("Cargue el archivo de excel generado en su otro sistema para comparar...");

        FormUtils.fillYears(yearCombo, 2014, false);
        FormUtils.fillMonths(monthCombo, true);

        // Rows are IngresoDto, and the last five columns reuse its fields for sheet data.
        // fechaCancelacion holds the other system's payment date, subtotal its total, metodoPago
        // its UUID and cuentaPago the origin. importExcel and updateMatchPercentage depend on this
        // mapping.
        PojoColumn[] pojoColumns = {
            new DefaultPojoColumn("status", "Status", "Estado de la Factura"),
            new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
            new DefaultPojoColumn("serie", "Serie", "Serie del CFDI"),
            new DefaultPojoColumn("folio", "Folio", "Folio del CFDI"),
            new DefaultPojoColumn("nominaFechaPago", "Fecha Pago", "Fecha de pago", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
            new DefaultPojoColumn("total", "Total", "Total", CellRendererFactory.of(FormatUtils.MillionFormat)),
            new DefaultPojoColumn("uuid", "UUID CoFac", "Folio Fiscal en CoFac"),
            new DefaultPojoColumn("formaPago", "-"),
            new DefaultPojoColumn("fechaCancelacion", "Fecha Pago", "Fecha de pago en el otro sistema", CellRendererFactory.of(FormatUtils.FullDateTimeFormat)),
            new DefaultPojoColumn("subtotal", "Total", "Total de pago en el otro sistema", CellRendererFactory.of(FormatUtils.MillionFormat)),
            new DefaultPojoColumn("metodoPago", "UUID Otro Sistema", "Folio Fiscal en el otro sistema"),
            new DefaultPojoColumn("cuentaPago", "Origen", "Campo de ayuda para determinar el origen en el otro sistema de nómina"),
        };

        pojoTable = new PojoTable(IngresoDto.class, pojoColumns, false, true);
        // Sort keys go on column 4 (CoFac payment date) and then column 1 (employee name),
        // counting from zero in the column array above.
        pojoTable.getPojoModel().addSort(4);
        pojoTable.getPojoModel().addSort(1);
        JScrollPane scroll = new JScrollPane(pojoTable);

        pojoTable.getParent().setBackground(Color.WHITE);
        Color colorPendiente = new Color(0xFFFF99);
        Color colorCancelado = new Color(0xFF9999);
        Color colorPar = new Color(0xCCFFCC);
        Color colorImpar = new Color(0x66FF66);
        pojoTable.setCellColorer(new IngresoRowColorer(this, colorPendiente, colorCancelado, colorPar, colorImpar));

        // The bold label takes the two fixed 80-pixel columns on the second row and the combos
        // fill those columns on the third, while each button and separator spans both rows.
        JPanel actionsPanel = new JPanel(new MigLayout("insets 0",
                "[80!]5[80!] 5 []5[]5[]5[]5[] 5 []5[] 5[]5[]"));

        actionsPanel.add(GuiUtils.createSimpleLabel("INSTRUCCIONES. Seleccione el periodo y luego cargue el archivo de excel generado en su otro sistema acorde al Layout que requiere CoFac. Cancele los CFDIs duplicados o retimbre CFDI's en su otro sistema."), "span, wrap");
        actionsPanel.add(GuiUtils.createBoldLabel("Seleccione el Periodo:"), "span 2");
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClearTableAction(this))), "spany 2");
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutAction2(this))), "spany 2");
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new LoadCfdiAction(this))), "spany 2");
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PerceptionsAction(this))), "spany 2");
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeduccionesAction(this))), "spany 2");
        actionsPanel.add(new JSeparator(javax.swing.SwingConstants.VERTICAL), "spany 2, growy");
        actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelarAction(this))), "spany 2");
        actionsPanel.add(new JSeparator(javax.swing.SwingConstants.VERTICAL), "spany 2, growy, wrap");
        actionsPanel.add(this.yearCombo, "growx");
        actionsPanel.add(this.monthCombo, "growx");
        actionsPanel.add(this.statusLabel);

        JPanel panel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]2[]2[fill,grow]"));
        panel.add(actionsPanel, "span, wrap");
        panel.add(scroll, "grow");

        // Only SELECTED events clear the table, so the DESELECTED event that comes with each
        // change does not trigger a second clear.
        ItemListener stateListener = event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                clearRows();
            }
        };
        this.yearCombo.addItemListener(stateListener);
        this.monthCombo.addItemListener(stateListener);

        return panel;
    }

    @Override
    protected void reloadData() {
        // The period can be changed only while a session is open.
        this.yearCombo.setEnabled(getSession().isOpen());
        this.monthCombo.setEnabled(getSession().isOpen());

        if (!getSession().isOpen()) {
            // With the session closed the table is emptied; with it open the current rows are
            // kept, not reloaded.
            pojoTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(Collections.emptyList()));
        }
    }

    // Shows the share of CFDIs that match between CoFac and the other system
    final void updateMatchPercentage() {
        // Copies every table row into a list so the counting below works on what is currently
        // shown, which is why importExcel calls this only after setting the data source.
        int rows = pojoTable.getRowCount();
        List<IngresoDto> datasource = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            datasource.add((IngresoDto) pojoTable.getPojoModel().getPojo(i));
        }
        // Counts the rows that disagree: a sheet-only row (id 0), a live CoFac row that no sheet
        // UUID matched, or a cancelled CoFac row that still appears in the sheet.
        long contadorIguales = datasource.stream().filter(item -> {
            return item.getId() == 0
                    || ("Cancelado".equals(item.getStatus()) == false && item.getMetodoPago() == null)
                    || ("Cancelado".equals(item.getStatus()) && item.getMetodoPago() != null);
        }).count();

        // The disagreeing rows as a percentage of all rows are rounded to two decimals and
        // subtracted from 100; with no disagreeing rows, including an empty table, the result is
        // 100 and no division takes place.
        BigDecimal percent = contadorIguales == 0 ? NumericUtils.ONE_HUNDRED : CfdiReportUtils.subtractAmounts(NumericUtils.ONE_HUNDRED, NumericUtils.bgRound(NumericUtils.bgPercentOf(NumericUtils.newBg(contadorIguales), NumericUtils.newBg(datasource.size())), 2));

        this.statusLabel.setText("Existe un " + FormatUtils.PercentNineDecimalsFormat.format(percent) + "% de igualidad entre los CFDI's en CoFac y su otro sistema de nómina");
    }

    final void clearRows() {
        // The empty-table check avoids replacing the data source when nothing is shown.
        if (this.pojoTable.getRowCount() > 0) {
            this.pojoTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(Collections.emptyList()));

        }
    }

    final void downloadTemplate() {
        try {
            // The template goes to a temporary .xlsx that is removed when the JVM exits, so
            // repeated downloads leave no files behind.
            File tmpFile = File.createTempFile("cofac", ".xlsx");
            tmpFile.deleteOnExit();

            Workbook workbook = ExcelHelper.createWorkbookForFile(tmpFile);

            Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");

            Font headerFont = ExcelHelper.createFont(workbook, null, 10, true, false);

            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(headerFont);

            // Header cells in the column order importExcel reads: date, total, UUID and origin;
            // only the UUID column is needed to match a row.
            Row row = ExcelHelper.getOrCreateRow(sheet, 0);
            ExcelHelper.setCellString(row, 0, "Fecha Pago (opcional)").setCellStyle(headerStyle);
            ExcelHelper.setCellString(row, 1, "Total (opcional)").setCellStyle(headerStyle);
            ExcelHelper.setCellString(row, 2, "UUID (requerido)").setCellStyle(headerStyle);
            ExcelHelper.setCellString(row, 3, "Origen (opcional)").setCellStyle(headerStyle);

            FileOutputStream out = null;
            try {
                // The stream is closed in the finally block whether or not the write succeeds; a
                // failing close is ignored.
                out = new FileOutputStream(tmpFile);
                workbook.write(out);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Opens the written file for the user; any failure above, checked or not, is rethrown
            // wrapped in a RuntimeException.
            GuiUtils.openFile(tmpFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final void importExcel() {
        // Returning on a null file lets the user cancel the chooser without the table being
        // touched.
        File file = FileChooserHelper.chooseExcel(getParentWindow());

        if (file == null) {
            return;
        }
        // Loads only the "Nómina" category entries whose payment date falls in the selected period
        // and that have a UUID, because the UUID is the sole matching key.
        List<Filter> filters = new ArrayList<>();
        filters.add(FilterFactory.eq("e.categoria", "Nómina"));
        filters.add(FormUtils.buildFilter(this.yearCombo, this.monthCombo, "n.fechapago"));
        filters.add(FilterFactory.notNull("e.uuid"));
        List<IngresoDto> datasource = getCatalogoDao().findIngresos(filters, null, -1, -1);
        Map<String, IngresoDto> uuidDtoMap = new HashMap<>();

        // The five fields shown in the other-system columns are blanked first; otherwise CoFac's
        // own values in them would be displayed as if they came from the sheet and would corrupt
        // the match count.
        datasource.forEach(t -> {
            t.setFormaPago(null);
            t.setFechaCancelacion(null);
            t.setSubtotal(null);
            t.setMetodoPago(null);
            t.setCuentaPago(null);

            // If two CoFac entries share a UUID, the later one wins the map slot; the earlier
            // stays in the list unmatched, so it is counted as missing from the sheet.
            uuidDtoMap.put(t.getUuid(), t);
        });
        Workbook workbook = ExcelHelper.openWorkbookFile(file);
        int row = 0;
        int column = 0;

        try {
            Sheet sheet = ExcelHelper.getSheetByIndex(workbook, 0);
            // getLastRowNum is zero-based, so a value below 1 means the sheet holds no more than
            // the header row.
            int rows = sheet.getLastRowNum();
            if (rows < 1) {
                throw new RuntimeException("El archivo está vacío");
            }
            row = 1;
            Row rowObj = ExcelHelper.getOrCreateRow(sheet, row++);
            // Data starts at row 1 after the header; each row overwrites rowObj, so the read made
            // just before this loop is not used.
            for (row = 1; row <= rows; row++) {
                rowObj = ExcelHelper.getOrCreateRow(sheet, row);
                column = 0;
                // The column counter is post-incremented at each read, so if reading the total of
                // row 5 fails, column is already 2 and the error message below reports column 1,
                // the cell that failed.
                Date cfdiFechaPago = ExcelHelper.getCellDate(rowObj, column++);
                BigDecimal cfdiMonto = ExcelHelper.getCellDecimal(rowObj, column++);
                String cfdiUUID = StringUtils.trimToNull(ExcelHelper.getCellText(rowObj, column++));
                // The first row with a blank UUID ends the import, and any rows after it are
                // ignored even if filled.
                if (cfdiUUID == null) {
                    break;
                }
                String cfdiOrigen = StringUtils.trimToNull(ExcelHelper.getCellText(rowObj, column++));

                // A UUID with no CoFac match becomes a new row that holds only the sheet fields;
                // it is not put in the map, so a UUID repeated in the sheet adds one row per
                // occurrence, while a repeated matched UUID keeps only its last row's values.
                IngresoDto dto = uuidDtoMap.get(cfdiUUID);
                if (dto == null) {
                    dto = new IngresoDto();
                    datasource.add(dto);
                }
                dto.setFechaCancelacion(cfdiFechaPago);
                dto.setSubtotal(cfdiMonto);
                dto.setMetodoPago(cfdiUUID);
                dto.setCuentaPago(cfdiOrigen);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The message points at the last cell read (row, column - 1), the cell whose read most
            // likely threw.
            throw new RuntimeException("Ocurrió un error al leer una celda, en la fila " + ExcelHelper.toCellAddress(row, column - 1) + ": " + e.getMessage());
        } finally {
            // The workbook is closed on success and on failure, before the table is updated.
            ExcelHelper.closeWorkbook(workbook);
        }

        // updateMatchPercentage reads from the table, so it must run after the new data source is
        // set.
        this.pojoTable.getPojoModel().setDataSource(new LocalListPojoDataSource(datasource));
        updateMatchPercentage();
    }

    final void showPercepciones() {
        // Only selected rows with a positive id are used, which leaves out the rows that exist
        // only in the sheet.
        List<IngresoDto> selected = ((List<IngresoDto>) this.pojoTable.getSelectedPojos()).stream().filter(i -> i.getId() > 0).collect(Collectors.toList());

        if (selected.size() == 0) {
            throw new RuntimeException("Debe seleccionar al menos un CFDI existente en CoFac");
        }

        // Perceptions are fetched for the payroll ids of all selected rows at once, sorted by
        // employee number and then payment date.
        List<Filter> filters = CollectionUtils.toList(FilterFactory.anyEq("e.nomina_id", selected.stream().map(i -> i.getNominaId()).collect(Collectors.toList())));
        List<PercepcionConsultaDto> percepciones = getCatalogoDao().findPercepcionesConsulta(filters, CollectionUtils.toList(Order.asc("em.numero"), Order.asc("n.fechapago")), -1, -1);

        List<ColumnBuilder> colBuilders = new ArrayList<>();
        colBuilders.add(new ColumnBuilder("empleadoNumero", "No.", "Número de empleado").setExportFields("em.numero"));
        colBuilders.add(new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado").setExportFields("p.nombre"));
        colBuilders.add(new ColumnBuilder("nominaFechaInicialPago", "FIP", "Fecha inicial de pago (comienzo del periodo)", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechainicialpago"));
        colBuilders.add(new ColumnBuilder("nominaFechaFinalPago", "FFP", "Fecha final de pago (término del periodo)", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechafinalpago"));
        colBuilders.add(new ColumnBuilder("nominaFechaPago", "F. Pago", "Fecha de pago", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechapago"));
        colBuilders.add(new ColumnBuilder("nominaDiasPagados", "NDP", "Número de dias pagados").setExportFields("n.diaspagados"));
        colBuilders.add(new ColumnBuilder("clave", "Concepto", "Clave del concepto").setExportFields("e.clave"));
        colBuilders.add(new ColumnBuilder("descripcion", "Descripción", "Descripción del concepto").setExportFields("e.descripcion"));
        colBuilders.add(new ColumnBuilder("satClave", "SAT", "Código agrupador del SAT").setExportFields("e.satclave"));
        colBuilders.add(new ColumnBuilder("importeGravado", "Gravado", "Importe gravado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.importegravado"));
        colBuilders.add(new ColumnBuilder("importeExento", "Exento", "Importe Exento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.importeexento"));
        colBuilders.add(new ColumnBuilder("ingresoUuid", "UUID", "Folio fiscal del CFDI").setExportFields("i.uuid"));

        // The viewer table allows multiple-interval selection; the dialog is sized to 800 by 400
        // after buildLayout lays it out, and showWithItems fills it with the fetched perceptions.
        PojoTable table = new PojoTable(PercepcionConsultaDto.class, colBuilders.toArray(new PojoColumn[colBuilders.size()]), false, true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(50, 120));
        SingleTableDialog dialog = new SingleTableDialog(getParentWindow(), table);
        dialog.setTitle("Visor de Percepciones");
        dialog.setFormTitle("Visor de Percepciones");
        dialog.setFormDescription("Listado de percepciones");
        dialog.buildLayout();
        dialog.setSize(800, 400);
        dialog.showWithItems(percepciones);
    }

    final void showDeducciones() {
        // Same selection rule, query order and viewer layout as showPercepciones, but for
        // deductions.
        List<IngresoDto> selected = ((List<IngresoDto>) this.pojoTable.getSelectedPojos()).stream().filter(i -> i.getId() > 0).collect(Collectors.toList());

        if (selected.size() == 0) {
            throw new RuntimeException("Debe seleccionar al menos un CFDI existente en CoFac");
        }

        List<Filter> filters = CollectionUtils.toList(FilterFactory.anyEq("e.nomina_id", selected.stream().map(i -> i.getNominaId()).collect(Collectors.toList())));
        List<DeduccionConsultaDto> deducciones = getCatalogoDao().findDeduccionesConsulta(filters, CollectionUtils.toList(Order.asc("em.numero"), Order.asc("n.fechapago")), -1, -1);

        List<ColumnBuilder> colBuilders = new ArrayList<>();
        colBuilders.add(new ColumnBuilder("empleadoNumero", "No.", "Número de empleado").setExportFields("em.numero"));
        colBuilders.add(new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado").setExportFields("p.nombre"));
        colBuilders.add(new ColumnBuilder("nominaFechaInicialPago", "FIP", "Fecha inicial de pago (comienzo del periodo)", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechainicialpago"));
        colBuilders.add(new ColumnBuilder("nominaFechaFinalPago", "FFP", "Fecha final de pago (término del periodo)", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechafinalpago"));
        colBuilders.add(new ColumnBuilder("nominaFechaPago", "F. Pago", "Fecha de pago", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechapago"));
        colBuilders.add(new ColumnBuilder("nominaDiasPagados", "NDP", "Número de dias pagados").setExportFields("n.diaspagados"));
        colBuilders.add(new ColumnBuilder("clave", "Concepto", "Clave del concepto").setExportFields("e.clave"));
        colBuilders.add(new ColumnBuilder("descripcion", "Descripción", "Descripción del concepto").setExportFields("e.descripcion"));
        colBuilders.add(new ColumnBuilder("satClave", "SAT", "Código agrupador del SAT").setExportFields("e.satclave"));
        colBuilders.add(new ColumnBuilder("importeGravado", "Gravado", "Importe gravado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.importegravado"));
        colBuilders.add(new ColumnBuilder("importeExento", "Exento", "Importe Exento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.importeexento"));
        colBuilders.add(new ColumnBuilder("ingresoUuid", "UUID", "Folio fiscal del CFDI").setExportFields("i.uuid"));

        PojoTable table = new PojoTable(DeduccionConsultaDto.class, colBuilders.toArray(new PojoColumn[colBuilders.size()]), false, true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(50, 120));
        SingleTableDialog dialog = new SingleTableDialog(getParentWindow(), table);
        dialog.setTitle("Visor de Deducciones");
        dialog.setFormTitle("Visor de Deducciones");
        dialog.setFormDescription("Listado de deducciones");
        dialog.buildLayout();
        dialog.setSize(800, 400);
        dialog.showWithItems(deducciones);
    }

    final void cancelSelected() {
        // Only CoFac rows that are not already cancelled can be cancelled; sheet-only rows and
        // cancelled ones are dropped from the selection without notice.
        List<IngresoDto> selected = ((List<IngresoDto>) this.pojoTable.getSelectedPojos()).stream().filter(i -> i.getId() > 0
                && "Cancelado".equals(i.getStatus()) == false
        ).collect(Collectors.toList());

        if (selected.size() == 0) {
            throw new RuntimeException("No existen CFDI's de nómina seleccionados para cancelar (solo se pueden cancelar lo que se encuentran en CoFac)");
        }

        // Nothing is changed unless the user confirms with OK.
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Realmente desea cancelar el/los comprobante(s) seleccionado(s)?", "Cancelación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        boolean hasValidSelected = false;
        boolean hasInvalidSelected = false;
        // Classifies the selection by UUID prefix; rows with a blank UUID count as neither kind.
        for (IngresoDto dto : selected) {
            if (StringUtils.isNotBlank(dto.getUuid())) {
                // UUIDs starting with "AAAAAAAA" belong to fake stamps
                if (dto.getUuid().startsWith("AAAAAAAA")) {
                    hasInvalidSelected = true;
                } else {
                    hasValidSelected = true;
                }
            }
        }
        // A batch must be all "AAAAAAAA" UUIDs or all others, so one cancellation run never mixes
        // both kinds.
        if (hasValidSelected && hasInvalidSelected) {
            throw new RuntimeException("Existen comprobantes válidos y falsos seleccionados para cancelar, seleccione solo un tipo");
        }
        if (this.cancelDialog == null) {
            this.cancelDialog = new TextAreaDialog(getParentWindow());
        }
        this.cancelDialog.setTitle("Cancelación");
        this.cancelDialog.setFormTitle("Cancelación");
        this.cancelDialog.setFormDescription("Cancelación de timbrado");

        TextAreaDialog dialog = this.cancelDialog;

        // The CancelTimbradoTask receives the panel, the dialog and the filtered rows and runs on
        // its own named thread, away from the Swing event thread; it is started before the dialog
        // is shown.
        Thread thread = new Thread(new CancelTimbradoTask(this, dialog, selected));
        thread.setName("CancelTimbresThread");
        thread.start();

        dialog.resetAndShow();
    }
}
