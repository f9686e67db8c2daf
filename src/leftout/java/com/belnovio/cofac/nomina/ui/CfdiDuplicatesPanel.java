/*
 * Compares the payroll CFDIs that CoFac holds for a chosen year and month with a list of UUIDs
 * loaded from an Excel sheet made by another payroll system, so duplicated or missing stamps can
 * be found and cancelled. importExcel loads the CoFac rows and indexes them by UUID. It writes
 * each sheet row's date, total, UUID and origin into spare fields of the matching IngresoDto, or
 * of a new one when nothing matches. The merged list feeds the table and updateMatchLabel.
 * exportTemplate produces an empty sheet in the column order importExcel reads, and the
 * percepciones, deducciones and cancel actions work on the table's selected rows whose id is above
 * zero.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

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

public class CfdiDuplicatesPanel extends ReportPanelBase {

    @Override
    public String getTitle() {
        return "Bancos » Duplicidad de CFDI's";
    }

    @Override
    public String getDescription() {
        return "Realiza una comparación entre un listado de CFDI's generado en su otro sistema de nómina y CoFac para detectar posibles duplicaciones de CFDI's o faltantes.";
    }

    /**
     * Year and month feed the CoFac query in importExcel through CofacUtils.buildFilter; selecting
     * a new value in either combo empties the table.
     */
    JComboBox yearCombo;
    JComboBox monthCombo;
    /**
     * Shows the loading instruction at first, then the match percentage computed by
     * updateMatchLabel after each successful import.
     */
    JLabel matchLabel;
    /**
     * Rows are IngresoDto objects; CoFac-only rows, sheet-only rows and merged rows all share this
     * one list.
     */
    PojoTable cfdiTable;

    @Override
    protected JComponent buildContent() {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        monthCombo = GuiUtils.createAutocompletionComboBox();

        matchLabel = GuiUtils.createBoldLabel("Cargue el archivo de excel generado en su otro sistema para comparar...");

        // The year list starts at 2014.
        CofacUtils.fillYearCombo(yearCombo, 2014, false);
        CofacUtils.fillMonthCombo(monthCombo, true);

        // The first seven columns show CoFac data. The last five display IngresoDto fields that
        // importExcel reuses for the other system's values: fechaCancelacion holds its pay date,
        // subtotal its total, metodoPago its UUID and cuentaPago the origin. That is why two
        // headers repeat "Fecha Pago" and "Total", with tooltips that tell them apart.
        PojoColumn[] c = {
            new DefaultPojoColumn("status", "Status", "Estado de la Factura"),
            new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
            new DefaultPojoColumn("serie", "Serie", "Serie del CFDI"),
            new DefaultPojoColumn("folio", "Folio", "Folio del CFDI"),
            new DefaultPojoColumn("nominaFechaPago", "Fecha Pago", "Fecha de pago", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("total", "Total", "Total", FormatUtils.MillionFormat),
            new DefaultPojoColumn("uuid", "UUID CoFac", "Folio Fiscal en CoFac"),
            new DefaultPojoColumn("formaPago", "-"),
            new DefaultPojoColumn("fechaCancelacion", "Fecha Pago", "Fecha de pago en el otro sistema", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("subtotal", "Total", "Total de pago en el otro sistema", FormatUtils.MillionFormat),
            new DefaultPojoColumn("metodoPago", "UUID Otro Sistema", "Folio Fiscal en el otro sistema"),
            new DefaultPojoColumn("cuentaPago", "Origen", "Campo de ayuda para determinar el origen en el otro sistema de nómina"),
        };
        cfdiTable = new PojoTable(IngresoDto.class, c, false, true);
        // Indexes refer to the column array above: 4 is the pay date and 1 the employee name.
        cfdiTable.getPojoModel().addSort(4);
        cfdiTable.getPojoModel().addSort(1);
        JScrollPane tablePane = new JScrollPane(cfdiTable);
        cfdiTable.getParent().setBackground(Color.white);
        Color BS = new Color(0xFFFF99);
        Color BR = new Color(0xFF9999);
        Color BA = new Color(0xCCFFCC);
        Color LV = new Color(0x66FF66);
        cfdiTable.setCellColorer(new PayrollRowColorer2(this, BS, BR, BA, LV));

        JPanel formPanel = new JPanel(new MigLayout("insets 0", "[80!]5[80!] 5 []5[]5[]5[]5[] 5 []5[] 5[]5[]"));
        String s = "INSTRUCCIONES. Seleccione el periodo y luego cargue el archivo de excel generado en su otro sistema acorde al Layout que requiere CoFac. Cancele los CFDIs duplicados o retimbre CFDI's en su otro sistema.";
        formPanel.add(GuiUtils.createSimpleLabel(s), "span, wrap");
        formPanel.add(GuiUtils.createBoldLabel("Seleccione el Periodo:"), "span 2");
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClearTableAction(this))), "spany 2");
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutAction(this))), "spany 2");
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CargarExcelAction(this))), "spany 2");
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PercepcionesAction(this))), "spany 2");
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeductionsAction(this))), "spany 2");
        JSeparator s1 = new JSeparator(JSeparator.VERTICAL);
        formPanel.add(s1, "spany 2, growy");
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelarNominaAction(this))), "spany 2");
        JSeparator s2 = new JSeparator(JSeparator.VERTICAL);
        formPanel.add(s2, "spany 2, growy, wrap");
        formPanel.add(yearCombo, "growx");
        formPanel.add(monthCombo, "growx");
        formPanel.add(matchLabel);

        JPanel panel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]2[]2[fill,grow]"));
        panel.add(formPanel, "span, wrap");
        panel.add(tablePane, "grow");

        // Only SELECTED events clear the table, so the DESELECTED event Swing also fires for the
        // previous item does not trigger a second clear.
        ItemListener cl = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    clearTable();
                }
            }
        };
        yearCombo.addItemListener(cl);
        monthCombo.addItemListener(cl);
        return panel;
    }

    @Override
    protected void refreshState() {
        // Without write access the period cannot be changed and any loaded comparison is dropped.
        yearCombo.setEnabled(getSession().hasWriteAccess());
        monthCombo.setEnabled(getSession().hasWriteAccess());
        if (!getSession().hasWriteAccess()) {
            cfdiTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
    }

    /**
     * Counts the rows that do not match between both systems and shows the rest as a percentage of
     * all table rows. Rows are read one by one through the pojo model, so every displayed row is
     * included.
     */
    final void updateMatchLabel() {
        List<IngresoDto> cfdis = new ArrayList<>();
        for (int i = 0; i < cfdiTable.getRowCount(); i++) {
            IngresoDto t = (IngresoDto) cfdiTable.getPojoModel().getPojo(i);
            cfdis.add(t);
        }

        long count = cfdis
            .stream()
            .filter((dto) -> {
                // A mismatch is one of three cases: a row with id 0, which is not a CoFac record;
                // a live CoFac CFDI whose UUID never appeared in the sheet, so metodoPago is still
                // null; or a cancelled CoFac CFDI that the sheet still lists.
                if (dto.getId() == 0) {
                    return true;
                } else if (!"Cancelado".equals(dto.getStatus()) && dto.getMetodoPago() == null) {
                    return true;
                } else if ("Cancelado".equals(dto.getStatus()) && dto.getMetodoPago() != null) {
                    return true;
                }
                return false;
            })
            .count();

        BigDecimal p;
        // Zero mismatches goes straight to 100, which also covers an empty table, so no percentage
        // over zero rows is taken.
        if (count == 0) {
            p = NumericUtils.ONE_HUNDRED;
        } else {
            // Example: 3 mismatches among 40 rows give a mismatch share of 7.50, rounded to two
            // decimals, and the label shows 92.50.
            p = CurrencyUtils.subtract(
                NumericUtils.ONE_HUNDRED,
                NumericUtils.bgRound(
                    NumericUtils.bgPercentOf(
                        NumericUtils.newBg(count),
                        NumericUtils.newBg(cfdis.size())
                    ),
                    2
                )
            );
        }
        matchLabel.setText("Existe un " + FormatUtils.PercentNineDecimalsFormat.format(p) + "% de igualidad entre los CFDI's en CoFac y su otro sistema de nómina");
    }

    /**
     * The data source is replaced only when rows exist, so period changes on an empty table do
     * nothing.
     */
    final void clearTable() {
        if (cfdiTable.getRowCount() > 0) {
            cfdiTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
    }

    /**
     * Writes a header-only workbook to a temporary file, which is deleted when the JVM exits, and
     * opens it through GuiUtils.openFile. This gives users the layout importExcel expects. Any
     * failure, including the write, surfaces as a RuntimeException.
     */
    final void exportTemplate() {
        try {
            File temp = File.createTempFile("cofac", ".xlsx");
            temp.deleteOnExit();
            Workbook wb = ExcelUtils.createWorkbook(temp);
            Sheet sheet = ExcelUtils.createSheet(wb, "Hoja 1");
            Font boldFont = ExcelUtils.createFont(wb, null, 10, true, false);
            CellStyle fs = wb.createCellStyle();
            fs.setFont(boldFont);

            // Header order must stay in step with the column indexes importExcel reads: date 0,
            // total 1, UUID 2, origin 3.
            Row headerRow = ExcelUtils.getRow(sheet, 0);
            ExcelUtils.createCell(headerRow, 0, "Fecha Pago (opcional)").setCellStyle(fs);
            ExcelUtils.createCell(headerRow, 1, "Total (opcional)").setCellStyle(fs);
            ExcelUtils.createCell(headerRow, 2, "UUID (requerido)").setCellStyle(fs);
            ExcelUtils.createCell(headerRow, 3, "Origen (opcional)").setCellStyle(fs);

            FileOutputStream fos = null;
            try {
                // The workbook is only saved to the temp file here. The stream is closed in
                // finally, and a failure while closing is ignored.
                fos = new FileOutputStream(temp);
                wb.write(fos);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException x) {
                    }
                }
            }
            GuiUtils.openFile(temp);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns silently when no file is chosen. The CoFac query runs first, so its rows form the
     * base list that the sheet is merged into. On any read error the table keeps its previous
     * contents, and the message names the failing cell.
     */
    final void importExcel() {
        File file = FileChooserUtils.chooseFile(getParentComponent());
        if (file == null) {
            return;
        }

        List filters = new ArrayList();
        // Only payroll ingresos that have a UUID are compared, filtered on n.fechapago by the
        // selected year and month.
        filters.add(FilterFactory.eq("e.categoria", "Nómina"));
        filters.add(CofacUtils.buildFilter(yearCombo, monthCombo, "n.fechapago"));
        filters.add(FilterFactory.notNull("e.uuid"));

        List<IngresoDto> rows = getNominaService().findAll(filters, null, -1, -1);
        Map<String, IngresoDto> existentesPorVinc = new HashMap();
        // The five comparison fields are nulled because the table shows them as other-system data.
        // If they kept CoFac's own values, a row's metodoPago would count as a sheet match in
        // updateMatchLabel. When two CoFac rows share a UUID, the later one takes the map slot,
        // but both stay in the list.
        rows.forEach((IngresoDto t) -> {
            t.setFormaPago(null);
            t.setFechaCancelacion(null);
            t.setSubtotal(null);
            t.setMetodoPago(null);
            t.setCuentaPago(null);
            existentesPorVinc.put(t.getUuid(), t);
        });

        Workbook wb = ExcelUtils.openWorkbook(file);
        int row = 0;
        int col = 0;
        try {
            Sheet sheet = ExcelUtils.getSheet(wb, 0);
            int lastRow = sheet.getLastRowNum();

            //Se requieren al menos tres renglones
            if (lastRow < 2) {
                throw new RuntimeException("El archivo está vacío");
            }

            row = 1;
            ExcelUtils.getRow(sheet, row++);

            //Importar filas con datos
            for (row = 1; row <= lastRow; row++) {
                Row currentRow = ExcelUtils.getRow(sheet, row);

                //leer datos de la fila
                col = 0;
                Date fecha = ExcelUtils.getDate(currentRow, col++);
                BigDecimal total = ExcelUtils.getDecimal(currentRow, col++);
                String uuid = StringUtils.trimToNull(ExcelUtils.getString(currentRow, col++));
                // The first row without a UUID ends the import; later rows are ignored even if
                // they are filled.
                if (uuid == null) {
                    break;
                }
                String origen = StringUtils.trimToNull(ExcelUtils.getString(currentRow, col++));

                // A UUID unknown to CoFac gets a fresh IngresoDto that carries only sheet values.
                // A UUID repeated in the sheet overwrites the same matched DTO each time, whereas
                // repeated unknown UUIDs each add their own row.
                IngresoDto dto = (IngresoDto) existentesPorVinc.get(uuid);
                if (dto == null) {
                    rows.add(dto = new IngresoDto());
                }
                dto.setFechaCancelacion(fecha);
                dto.setSubtotal(total);
                dto.setMetodoPago(uuid);
                dto.setCuentaPago(origen);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // col - 1 is the column that was being read when the failure happened.
            String ref = ExcelUtils.cellReference(row, col - 1);
            throw new RuntimeException("Ocurrió un error al leer una celda, en la fila " + ref + ": " + e.getMessage());
        } finally {
            // The workbook is closed on success and on failure alike.
            ExcelUtils.closeWorkbook(wb);
        }

        cfdiTable.getPojoModel().setDataSource(new LocalListPojoDataSource(rows));
        updateMatchLabel();
    }

    /**
     * Opens a dialog listing the percepciones of the selected CoFac CFDIs. Rows with id 0 are
     * dropped first, and if nothing is left the call fails with a message.
     */
    final void showPerceptionsViewer() {
        List<IngresoDto> seleccionados = (List) cfdiTable.getSelectedPojos()
            .stream()
            .filter((p) -> ((IngresoDto) p).getId() > 0)
            .collect(Collectors.toList());
        if (seleccionados.size() == 0) {
            throw new RuntimeException("Debe seleccionar al menos un CFDI existente en CoFac");
        }

        // Percepciones are fetched by the payroll ids of the remaining rows and ordered by
        // employee number, then by pay date.
        List filters = FilterFactory.toList(new Filter[]{
            FilterFactory.anyEq("e.nomina_id", seleccionados.stream().map((t) -> t.getNominaId()).collect(Collectors.toList()))
        });
        List rows = getNominaService().findPercepciones(
            filters,
            Order.toList(new Order[]{Order.asc("em.numero"), Order.asc("n.fechapago")}),
            -1,
            -1
        );

        List columns = new ArrayList();
        columns.add(new KeyedPojoColumn("empleadoNumero", "No.", "Número de empleado").setKeys("em.numero"));
        columns.add(new KeyedPojoColumn("personaNombre", "Empleado", "Nombre del empleado").setKeys("p.nombre"));
        columns.add(new KeyedPojoColumn("nominaFechaInicialPago", "FIP", "Fecha inicial de pago (comienzo del periodo)", FormatUtils.SimpleDateFormat).setKeys("n.fechainicialpago"));
        columns.add(new KeyedPojoColumn("nominaFechaFinalPago", "FFP", "Fecha final de pago (término del periodo)", FormatUtils.SimpleDateFormat).setKeys("n.fechafinalpago"));
        columns.add(new KeyedPojoColumn("nominaFechaPago", "F. Pago", "Fecha de pago", FormatUtils.SimpleDateFormat).setKeys("n.fechapago"));
        columns.add(new KeyedPojoColumn("nominaDiasPagados", "NDP", "Número de dias pagados").setKeys("n.diaspagados"));
        columns.add(new KeyedPojoColumn("clave", "Concepto", "Clave del concepto").setKeys("e.clave"));
        columns.add(new KeyedPojoColumn("descripcion", "Descripción", "Descripción del concepto").setKeys("e.descripcion"));
        columns.add(new KeyedPojoColumn("satClave", "SAT", "Código agrupador del SAT").setKeys("e.satclave"));
        columns.add(new KeyedPojoColumn("importeGravado", "Gravado", "Importe gravado", FormatUtils.MillionFormatSixDigits).setKeys("e.importegravado"));
        columns.add(new KeyedPojoColumn("importeExento", "Exento", "Importe Exento", FormatUtils.MillionFormatSixDigits).setKeys("e.importeexento"));
        columns.add(new KeyedPojoColumn("ingresoUuid", "UUID", "Folio fiscal del CFDI").setKeys("i.uuid"));
        PojoTable table = new PojoTable(
            PercepcionConsultaDto.class,
            (PojoColumn[]) columns.toArray(new PojoColumn[columns.size()]),
            false,
            true
        );
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(50, 120));
        EmpresaTableDialog dialog = new EmpresaTableDialog(getParentComponent(), table);
        dialog.setTitle("Visor de Percepciones");
        dialog.setSubtitle("Visor de Percepciones");
        dialog.setListLabel("Listado de percepciones");
        dialog.initialize();
        dialog.setSize(800, 400);
        dialog.setRows(rows);
    }

    /**
     * Follows the same flow as showPerceptionsViewer, but queries findDeducciones and shows
     * DeduccionConsultaDto rows under an identical column set.
     */
    final void showDeductionsViewer() {
        List<IngresoDto> seleccionados = (List) cfdiTable.getSelectedPojos()
            .stream()
            .filter((p) -> ((IngresoDto) p).getId() > 0)
            .collect(Collectors.toList());
        if (seleccionados.size() == 0) {
            throw new RuntimeException("Debe seleccionar al menos un CFDI existente en CoFac");
        }

        List filters = FilterFactory.toList(new Filter[]{
            FilterFactory.anyEq("e.nomina_id", seleccionados.stream().map((t) -> t.getNominaId()).collect(Collectors.toList()))
        });
        List rows = getNominaService().findDeducciones(
            filters,
            Order.toList(new Order[]{Order.asc("em.numero"), Order.asc("n.fechapago")}),
            -1,
            -1
        );

        List columns = new ArrayList();
        columns.add(new KeyedPojoColumn("empleadoNumero", "No.", "Número de empleado").setKeys("em.numero"));
        columns.add(new KeyedPojoColumn("personaNombre", "Empleado", "Nombre del empleado").setKeys("p.nombre"));
        columns.add(new KeyedPojoColumn("nominaFechaInicialPago", "FIP", "Fecha inicial de pago (comienzo del periodo)", FormatUtils.SimpleDateFormat).setKeys("n.fechainicialpago"));
        columns.add(new KeyedPojoColumn("nominaFechaFinalPago", "FFP", "Fecha final de pago (término del periodo)", FormatUtils.SimpleDateFormat).setKeys("n.fechafinalpago"));
        columns.add(new KeyedPojoColumn("nominaFechaPago", "F. Pago", "Fecha de pago", FormatUtils.SimpleDateFormat).setKeys("n.fechapago"));
        columns.add(new KeyedPojoColumn("nominaDiasPagados", "NDP", "Número de dias pagados").setKeys("n.diaspagados"));
        columns.add(new KeyedPojoColumn("clave", "Concepto", "Clave del concepto").setKeys("e.clave"));
        columns.add(new KeyedPojoColumn("descripcion", "Descripción", "Descripción del concepto").setKeys("e.descripcion"));
        columns.add(new KeyedPojoColumn("satClave", "SAT", "Código agrupador del SAT").setKeys("e.satclave"));
        columns.add(new KeyedPojoColumn("importeGravado", "Gravado", "Importe gravado", FormatUtils.MillionFormatSixDigits).setKeys("e.importegravado"));
        columns.add(new KeyedPojoColumn("importeExento", "Exento", "Importe Exento", FormatUtils.MillionFormatSixDigits).setKeys("e.importeexento"));
        columns.add(new KeyedPojoColumn("ingresoUuid", "UUID", "Folio fiscal del CFDI").setKeys("i.uuid"));
        PojoTable table = new PojoTable(
            DeduccionConsultaDto.class,
            (PojoColumn[]) columns.toArray(new PojoColumn[columns.size()]),
            false,
            true
        );
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(50, 120));
        EmpresaTableDialog dialog = new EmpresaTableDialog(getParentComponent(), table);
        dialog.setTitle("Visor de Deducciones");
        dialog.setSubtitle("Visor de Deducciones");
        dialog.setListLabel("Listado de deducciones");
        dialog.initialize();
        dialog.setSize(800, 400);
        dialog.setRows(rows);
    }
    /**
     * Created on the first cancellation and reused afterwards; each run resets its title, header
     * and message.
     */
    TextDialog cancelDialog;

    /**
     * Cancels the stamps of selected CoFac CFDIs that are not already cancelled. It first asks for
     * confirmation, checks the kinds of UUIDs selected, and has the user choose a CFDI version.
     * The cancellation itself runs on a separate thread.
     */
    final void cancelStamps() {
        List<IngresoDto> items = (List) cfdiTable.getSelectedPojos()
            .stream()
            .filter((dto) -> ((IngresoDto) dto).getId() > 0 && !"Cancelado".equals(((IngresoDto) dto).getStatus()))
            .collect(Collectors.toList());
        // Rows that are not stored in CoFac or are already cancelled were filtered out, so a
        // selection made only of those fails here.
        if (items.size() == 0) {
            throw new RuntimeException("No existen CFDI's de nómina seleccionados para cancelar (solo se pueden cancelar lo que se encuentran en CoFac)");
        }

        int x = JOptionPane.showConfirmDialog(
            getParentComponent(),
            "¿Realmente desea cancelar el/los comprobante(s) seleccionado(s)?",
            "Cancelación",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        // OK_CANCEL_OPTION answers with OK_OPTION, which has the same value as YES_OPTION, so this
        // check accepts OK.
        if (x != JOptionPane.YES_OPTION) {
            return;
        }

        boolean hayValidos = false;
        boolean hayFalsos = false;
        // A fixed prefix test splits the UUIDs into the two kinds named in the error message, and
        // blank UUIDs count as neither. A selection that mixes both kinds is refused.
        for (IngresoDto dto : items) {
            if (StringUtils.isNotBlank(dto.getUuid())) {
                if (dto.getUuid().startsWith("AAAAAAAA")) {
                    hayFalsos = true;
                } else {
                    hayValidos = true;
                }
            }
        }
        if (hayValidos && hayFalsos) {
            throw new RuntimeException("Existen comprobantes válidos y falsos seleccionados para cancelar, seleccione solo un tipo");
        }

        int cfdiVersion = AnioConfig.chooseCfdiVersion(
            getNominaService(),
            getParentComponent()
        );
        // A result of -1 from chooseCfdiVersion stops the cancellation.
        if (cfdiVersion == -1) {
            return;
        }

        if (cancelDialog == null) {
            cancelDialog = new TextDialog(getParentComponent());
        }
        cancelDialog.setTitle("Cancelación");
        cancelDialog.setHeader("Cancelación");
        cancelDialog.setMessage("Cancelación de timbrado");

        TextDialog dialog = cancelDialog;
        // Running CancelacionTimbradoTask on its own named thread keeps the Swing event thread
        // free during cancellation; the task receives the dialog, the filtered items and the
        // chosen version.
        Thread t = new Thread(new CancelacionTimbradoTask(this, dialog, items, cfdiVersion));
        t.setName("CancelTimbresThread");
        t.start();

        dialog.clear();
    }
}
