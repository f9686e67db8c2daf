/*
 * Lets the user choose a supplier and a date range, lists that supplier's current "ingreso" CFDIs,
 * and opens one InventoryEntryDialog per selected CFDI to enter it into inventory. createContent
 * loads the supplier and warehouse catalogs and builds the form. It also wires listeners so that
 * any change of supplier or date reruns loadCfdis, which splits the query result into already
 * imported and available lists. The checkbox only switches which of those lists the table shows,
 * without querying again. The importado flag records any import or deletion, and isImported
 * returns it once showDialog comes back.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

/**
 * Diálogo para cargar el inventario mediante los CFDI's de compras.
 * Opcionalmente se muestran solo los CFDI's que no han sido importados previamente.
 *
 * @see EgresoDto
 */
public class CargaInventarioComprasDialog extends FormDialog {

    DataAccess dataAccess;
    CatalogoDao catalogoDao;
    RecordService recordService;
    AutoCompletePanel<PersonaDto> proveedorPanel;
    JXDatePicker desdePicker;
    JXDatePicker hastaPicker;
    JCheckBox soloNoImportadosCheck;
    PojoTable cfdiTable;
    /**
     * cfdis holds the last query result, and disponibles and ignorados partition it by whether its
     * extra JSON marks an earlier import. Both partitions are created in createContent and reused
     * by clearing them, so loadCfdis must not run before createContent.
     */
    List<EgresoDto> cfdis, disponibles, ignorados;
    List<AlmacenProductoDto> almacenesProducto;
    /**
     * Warehouse preselected in each InventoryEntryDialog. It starts as the only warehouse when
     * exactly one exists and null otherwise, and afterwards follows whatever the last accepted
     * dialog returned.
     */
    AlmacenProductoDto almacenSeleccionado;
    boolean existeClave720;
    /**
     * Set to true by importSelected and deleteImport and never reset in this class, so it reports
     * whether anything changed during the dialog's lifetime.
     */
    boolean importado;

    /**
     * Crear diálogo de importación a inventarios.
     *
     * @param owner         Parent.
     * @param dataAccess    DAO.
     * @param catalogoDao   DAO para catálogos.
     * @param recordService Servicio general de registros.
     */
    public CargaInventarioComprasDialog(Window owner, DataAccess dataAccess,
                                        CatalogoDao catalogoDao, RecordService recordService) {
        super(owner);
        this.dataAccess = dataAccess;
        this.catalogoDao = catalogoDao;
        this.recordService = recordService;
        setTitle("Cargar al Inventario desde Compras");
        setFormTitle("Entradas al Inventario Mediante CFDI's de Compras");
        setFormDescription("Seleccione un CFDI y presione Importar o doble clic con el ratón");
    }

    @Override
    protected JComponent createContent() {
        //Catálogos iniciales.
        List<PersonaDto> proveedores = catalogoDao.findPersonas(FilterBuilders.eq("e.proveedor", true),
                CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);

        almacenesProducto = catalogoDao.findAlmacenesProducto(null,
                CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
        almacenSeleccionado = almacenesProducto.size() == 1 ? almacenesProducto.get(0) : null;

        // Checked once while the form is built and then passed unchanged to every
        // InventoryEntryDialog.
        existeClave720 = (catalogoDao.existePorClave("__720__"));

        //Campos de búsqueda al tope.
        PojoColumn[] columnasProveedor = new PojoColumn[]{
                new DefaultPojoColumn("numeroProveedor", "Número").setSize("80"),
                new DefaultPojoColumn("rfc", "Rfc").setSize("80"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("300")
        };
        proveedorPanel = new AutoCompletePanel<>(PersonaDto.class, proveedores, columnasProveedor, new PersonLabelFormatter(this), true);
        desdePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        hastaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        soloNoImportadosCheck = GuiUtils.createCheckBox("Mostrar solo los CFDI's que no hayan sido importados previamente");

        disponibles = new ArrayList<>();
        ignorados = new ArrayList<>();

        //Columnas de la tabla.
        PojoColumn[] columnasCfdi = new PojoColumn[]{
                new DefaultPojoColumn("personaNombre", "Proveedor", "Nombre del Proveedor"),
                new DefaultPojoColumn("fechaExpedicion", "Fecha", "Fecha de Expedición del Comprobante", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
                new DefaultPojoColumn("serie", "Serie"),
                new DefaultPojoColumn("folio", "Folio"),
                new DefaultPojoColumn("status", "Status", "Indica el status actual del Comprobante (Vigente o Cancelado)"),
                new DefaultPojoColumn("total", "Total", "Importe total del CFDI", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("uuid", "UUID", "Folio Fiscal")
        };

        //Tabla delos CFDIs
        cfdiTable = new PojoTable(EgresoDto.class, columnasCfdi, false, true);
        cfdiTable.setSortingType(PojoTable.SORTING_DISABLED);
        cfdiTable.setSize(200, 50);
        JScrollPane pane = new JScrollPane(cfdiTable);
        // The JScrollPane constructor has already placed the table in its viewport, so getParent
        // is that viewport, and painting it white also covers the area below the last row.
        cfdiTable.getParent().setBackground(Color.white);

        //Diseñar el contenido.
        JPanel panel = new JPanel(new MigLayout("insets 10",
                "[][100!]5[100!]5[200!]5[250!]", "[]2[]5[]2[200!]15[]"));
        panel.add(GuiUtils.createSimpleLabel("Proveedor"));
        panel.add(proveedorPanel, "span 3, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Periodo"));
        panel.add(desdePicker, "growx");
        panel.add(hastaPicker, "growx");
        panel.add(soloNoImportadosCheck, "span, growx, wrap");

        //Botonera.
        JPanel botonesPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
        botonesPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction3(this))));
        botonesPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportAction(this))));
        botonesPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteImportAction(this))));
        panel.add(botonesPanel, "span, al l, wrap");

        panel.add(pane, "span, grow, wrap 15");
        panel.add(createCloseOnlyPanel(), "span, al c");

        //Rango de fechas inicial.
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        hastaPicker.setDate(calendar.getTime());
        // The default range ends now and starts two calendar months earlier. Calendar.add keeps
        // the day of month but clamps it when the earlier month is shorter.
        calendar.add(Calendar.MONTH, -2);
        desdePicker.setDate(calendar.getTime());

        //Listeners para refresh.
        soloNoImportadosCheck.setSelected(true);
        // The listeners are attached after the initial dates are set, so building the form runs no
        // query. With no supplier chosen, loadCfdis would return early anyway.
        proveedorPanel.addPropertyChangeListener("elemento", event -> loadCfdis());
        desdePicker.addPropertyChangeListener("date", event -> loadCfdis());
        hastaPicker.addPropertyChangeListener("date", event -> loadCfdis());
        // Toggling only swaps the table's data source between cfdis and disponibles. No new query
        // is made.
        soloNoImportadosCheck.addActionListener(event -> refreshTable());
        cfdiTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new SafeChangeListener(this));

        //Colores para la tabla.
        Color colorIgnorado = new Color(16777113);
        Color colorNormal = new Color(11133683);
        cfdiTable.setCellColorer(new EgresoRowColorer(this, colorNormal, colorIgnorado));

        return panel;
    }

    /**
     * @return ¿Se realizaron importaciones?
     */
    public boolean isImported() {
        // The flag is read only after showDialog returns, so the answer reflects what the user did
        // while the dialog was shown.
        showDialog();
        return importado;
    }

    private void refreshTable() {
        // A new data source is built on each call. When the box is checked, the table shows
        // disponibles; otherwise it shows every result in cfdis, including imported ones.
        cfdiTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(soloNoImportadosCheck.isSelected() ? disponibles : cfdis));
    }

    final void loadCfdis() {
        PersonaDto proveedor = proveedorPanel.getValue();
        Date desde = desdePicker.getDate();
        Date hasta = hastaPicker.getDate();
        // The partitions are emptied before the inputs are checked, so a missing supplier or date
        // also leaves them empty.
        disponibles.clear();
        ignorados.clear();

        // If any filter is missing, the table is reset to an empty list, but only when it
        // currently shows rows.
        if (proveedor == null || desde == null || hasta == null) {
            if (cfdiTable.getRowCount() > 0) {
                cfdis = Collections.emptyList();
                cfdiTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(cfdis));
            }
            return;
        }

        //Búsqueda de CFDI
        cfdis = catalogoDao.findEgresos(
                CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.persona_id", proveedor.getId()),
                        FilterFactory.bw("e.fechaexpedicion", DateUtils.trimDate(desde), DateUtils.dateEndDay(hasta)),
                        FilterFactory.eq("e.status", "Vigente"),
                        FilterFactory.eq("e.tipocomprobante", "ingreso")}),
                CollectionUtils.toList(new Order[]{Order.asc("e.fechaexpedicion")}),
                -1, -1);

        //Verificar propiedad de importado en sus extras.
        //Detectar los importados.
        for (EgresoDto egreso : cfdis) {
            // An egreso counts as imported only when its extra has a "pdv" object that contains
            // "fe". Anything else goes to disponibles with ignorar cleared, so each reload
            // recomputes the flags from the stored JSON.
            JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(egreso.getExtra());
            if (extra.has("pdv") && extra.getJSONObject("pdv").has("fe")) {
                ignorados.add(egreso);
                egreso.setIgnorar(true);
            } else {
                disponibles.add(egreso);
                egreso.setIgnorar(false);
            }
        }

        //Refrescar tabla.
        refreshTable();
    }

    final void importSelected() {
        List<EgresoDto> seleccionados = cfdiTable.getSelectedPojos();

        //Validar selección.
        for (EgresoDto egreso : seleccionados) {
            // Every selected row is checked before any dialog opens, so a selection mixing one
            // imported CFDI with new ones imports none of them. The exception propagates out of
            // this method.
            if (egreso.isIgnorar()) {
                throw new RuntimeException("El CFDI " + CfdiReportUtils.egresoLabel(egreso) + " ya fué importado previamente");
            }
        }

        //Uno a uno; si se cancela uno, se conserva la selección.
        for (EgresoDto egreso : seleccionados) {
            // Each dialog receives the warehouse chosen in the previous accepted one, so a batch
            // keeps the same warehouse unless the user changes it.
            InventoryEntryDialog dialogo = new InventoryEntryDialog(this, catalogoDao, recordService, egreso, almacenesProducto, almacenSeleccionado, existeClave720);
            if (dialogo.showDialog()) {
                // The egreso is flagged in place and stays in disponibles until the next loadCfdis
                // rebuilds the lists.
                egreso.setIgnorar(true);
                importado = true;
                almacenSeleccionado = dialogo.getWarehouse();
            } else {
                // Cancelling stops the remaining dialogs and returns before clearSelection, so the
                // whole selection is kept, including rows already accepted in this run.
                return;
            }
        }

        cfdiTable.clearSelection();
    }


    final void deleteImport() {
        EgresoDto seleccionado = (EgresoDto) cfdiTable.getSelectedPojo();
        // With OK_CANCEL_OPTION, confirming returns OK_OPTION, which has the same value as
        // YES_OPTION, so this comparison lets OK through and stops on cancel or close.
        if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar la importación realizada usando el CFDI seleccionado?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
            return;

        // The egreso id is passed to cancelProductoMovimiento. The flag is then cleared so the
        // same CFDI can be imported again.
        recordService.cancelProductoMovimiento(seleccionado.getId());
        seleccionado.setIgnorar(false);
        cfdiTable.clearSelection();
        // A deletion also counts as a change, so isImported returns true after it.
        importado = true;
    }

}
