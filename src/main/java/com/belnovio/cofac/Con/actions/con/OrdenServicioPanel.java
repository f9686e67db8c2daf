/*
 * Lists service orders in a paged, sortable table, filtered by a year and month period, and offers
 * buttons for adding, editing, deleting, printing, finishing and cancelling orders and for turning
 * an order into an electronic invoice. Each button's action calls back into a package-level method
 * here, and those methods act on the rows selected at that moment. reloadData refreshes the cached
 * tax lists and role permissions; the edit forms receive those permissions. Invoice creation
 * builds an IngresoDto and its lines from the order, then can chain into stamping and emailing.
 * Stamping and emailing run on background threads that share one progress dialog.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.facade.reports.OrderReport;
import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.dialogs2.TextCaptureDialog;
import com.belnovio.cofac.ingreso.ui.IngresoPanel;
import com.belnovio.cofac.ingreso.ui.OrdenTipo;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.ventas.dialogs.OrdenServicioForm;
import com.belnovio.cofac.ventas.dialogs.TerminarOrdenDialog;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;

/**
 * Paged table panel for OrdenServicioDto rows, with a period filter and invoice actions on top of
 * the base panel's paging.
 */
public class OrdenServicioPanel extends PojoPagedPanel<OrdenServicioDto> {

    /**
     * Filled with years and month periods in createButtonPanel; a change to either one resets the
     * listing.
     */
    protected JComboBox anioCombo;
    protected JComboBox periodoCombo;

    /**
     * Tax catalogue under the "Factura" key, and its subset accepted by
     * CfdiReportUtils.isTrasladoType. reloadData resets both to empty lists while the session is
     * inactive.
     */
    List<ImpuestoDto> impuestos;
    List<ImpuestoDto> impuestosFactura;
    /**
     * Cleared to null on every reload.
     */
    PersonaSelectDialog ordenPendiente;
    /**
     * Built on first use, then reused for the progress output of both stamping and emailing.
     */
    TextAreaDialog progresoDialog;
    /**
     * Created in onInit. reloadData calls clearCache on it without a null check, so it must exist
     * before any reload runs.
     */
    CatalogCache emisorFiscal;
    /**
     * These flags stay false unless the session is active during the last reload. The two
     * permission flags go into every OrdenServicioForm.
     */
    boolean habilitadoCatalogo;
    boolean permisoModificarProductos;
    boolean permisoDescuentos;

    public OrdenServicioPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Punto de Venta » Órdenes de Servicio";
    }

    @Override
    public String getDescription() {
        return "Seguimiento y control a las órdenes de servicio";
    }

    @Override
    protected String getAddDescription() {
        return "Agregar un nueva orden de servicio";
    }

    /**
     * Builds the toolbar from left to right: reset, the year/period pickers, record actions, order
     * actions, invoice actions, and a navigator toggle pushed to the right edge. The combos are
     * filled before their listeners are attached, so filling them does not trigger a reload.
     */
    @Override
    protected JPanel createButtonPanel(JPanel panel) {
        anioCombo = GuiUtils.createComboBox();
        periodoCombo = GuiUtils.createComboBox();
        FormUtils.fillYears(anioCombo, true);
        FormUtils.fillMonthPeriods(periodoCombo, true);
        JPanel periodoContainer = new JPanel(new MigLayout("insets 0"));
        periodoContainer.add(GuiUtils.createBoldLabel("Año"));
        periodoContainer.add(GuiUtils.createBoldLabel("Periodo"), "wrap");
        periodoContainer.add(anioCombo, "growx");
        periodoContainer.add(periodoCombo, "growx");
        JPanel container = new JPanel(new MigLayout("insets 0"));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        container.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        container.add(periodoContainer);
        container.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyServiceOrderAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteServiceOrderAction(this))));
        container.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintOrderAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new FinishServiceAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelServiceOrderAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new CfdiToClientAction2(this))));
        container.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new StampAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowXmlAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfMenuAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailAction(this))));
        // The toggle needs the content component to be a JSplitPane. The cast fails if the base
        // panel supplies any other component.
        container.add(GuiUtils.reporteForm(
                new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))),
                "push, al r");
        // Any item event, including the deselect half of a selection change, leads to a full
        // reset.
        anioCombo.addItemListener(e -> onFilterChanged());
        periodoCombo.addItemListener(e -> onFilterChanged());
        return container;
    }

    /**
     * Errors from the reset are printed and shown in a dialog instead of being thrown from the
     * item listener.
     */
    private void onFilterChanged() {
        try {
            reset();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The export fields on ColumnBuilder columns use the same c, t, v and i aliases as the query.
     * That lets an export pull client, type, ticket and invoice values from the joined tables.
     */
    @Override
    protected PojoTable createTable() {
        List<PojoColumn> columns = new ArrayList<PojoColumn>();
        columns.add(new DefaultPojoColumn("vendedor", "Vendedor", "Nombre del vendedor"));
        columns.add(new ColumnBuilder("cliente", "Cliente", "Nombre del cliente").setExportFields("c.nombre"));
        columns.add(new ColumnBuilder("clienteRfc", "RFC", "RFC del cliente").setExportFields("c.rfc"));
        columns.add(new ColumnBuilder("tipo", "Tipo", "Tipo de orden").setExportFields("t.nombre"));
        columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha de Creación", CellRendererFactory.of(FormatUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("responsable", "Responsable", "Nombre del responsable del servicio"));
        columns.add(new DefaultPojoColumn("serie", "Serie"));
        columns.add(new DefaultPojoColumn("folio", "Folio"));
        columns.add(new DefaultPojoColumn("reporte", "Reporte", "Reporte del cliente cuando el servicio es reparación"));
        columns.add(new DefaultPojoColumn("descripcion", "Descripción", "Descripción del servicio realizado"));
        columns.add(new DefaultPojoColumn("lugar", "Lugar", "Lugar donde se realizó el servicio"));
        columns.add(new DefaultPojoColumn("retorno", "Retorno", "Fecha y hora de retorno", CellRendererFactory.of(new SimpleDateFormat("dd/MMM HH:mm"))));
        columns.add(new DefaultPojoColumn("diagnostico", "Diagnóstico", "Diagnóstico reportado por el responsable cuando es una reparación"));
        columns.add(new DefaultPojoColumn("totalServicio", "Servicio", "Importe por el servicio realizado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("totalMateriales", "Materiales", "Importe por los materiales utilizados", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("total", "Precio", "Precio total de la orden de servicio (el que aparece en la venta o la factura)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("observaciones", "Observaciones", "Observaciones finales"));
        columns.add(new ColumnBuilder("ventaFolio", "Ticket", "Número de ticket de la venta de caja").setExportFields("v.folio"));
        // The invoice column exports two fields, the series and then the folio.
        columns.add(new ColumnBuilder("ingresoSerieFolio", "Factura", "Número de factura creada").setExportFields("i.serie", "i.folio"));
        PojoTable table = new PojoTable(OrdenServicioDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
        // The sort indices count positions in the column list above: 4 is "fecha" and 7 is
        // "folio". The default order is newest date first, then highest folio. Inserting or
        // removing a column before either one changes what these sorts point at.
        table.getPojoModel().addSort(4, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(7, PojoTableModel.SORT_DIR.DESC);
        // Cancelled orders and other statuses get their own colours, and the two greens alternate
        // between even and odd rows. OrderStatusColorer picks which colour applies to each row.
        Color cancelledColor = new Color(0xFF9999);
        Color defaultColor = new Color(0xFFFF99);
        Color evenRowColor = new Color(0xCCFFCC);
        Color oddRowColor = new Color(0x66FF66);
        table.setCellColorer(new OrderStatusColorer(this, table, evenRowColor, oddRowColor, cancelledColor, defaultColor));
        return table;
    }

    /**
     * emisorFiscal is built before the base initialisation so that the cache exists before any
     * reload.
     */
    @Override
    public void onInit() {
        emisorFiscal = new CatalogCache(getCompanyService(), getCatalogoDao(), getRecordService(), getGenericQuerier(), getObjectMapper());
        super.onInit();
    }

    /**
     * Every cached flag and list is set to its empty or false default before the session check. An
     * inactive session therefore never keeps values from an earlier company or session. The base
     * reload runs last so the rows load after the caches are fresh.
     */
    @Override
    protected void reloadData() {
        impuestos = Collections.emptyList();
        impuestosFactura = Collections.emptyList();
        ordenPendiente = null;
        habilitadoCatalogo = false;
        permisoModificarProductos = false;
        permisoDescuentos = false;
        emisorFiscal.clearCache();
        if (getSession().isActive()) {
            impuestos = getCatalogoDao().listImpuestosPorClave("Factura");
            // Keeps only the taxes whose type CfdiReportUtils.isTrasladoType accepts.
            impuestosFactura = impuestos.stream().filter(e -> CfdiReportUtils.isTrasladoType(e.getTipo())).collect(Collectors.toList());
            habilitadoCatalogo = getCatalogoDao().existePorClave("__804__");
            permisoModificarProductos = Roles.hasRole("PDV_PERMISO_MODIFICAR_PRODUCTOS");
            permisoDescuentos = Roles.hasRole("PDV_PERMISO_REALIZAR_DESCUENTOS");
        }
        super.reloadData();
    }

    /**
     * Each wrapper links a label to a query column. Folio uses an integer filter, and every other
     * field uses a text filter.
     */
    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> response = new ArrayList<FilterPropertyWrapper>();
        response.add(new FilterPropertyWrapper("Cliente", new TextFilterProperty("c.nombre", this)));
        response.add(new FilterPropertyWrapper("Tipo", new TextFilterProperty("t.nombre", this)));
        response.add(new FilterPropertyWrapper("Vendedor", new TextFilterProperty("e.vendedor", this)));
        response.add(new FilterPropertyWrapper("Responsable", new TextFilterProperty("e.responsable", this)));
        response.add(new FilterPropertyWrapper("Folio", new IntegerFilterProperty("e.folio", this)));
        response.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
        return response;
    }

    /**
     * The base filters can be null, in which case a new list is started. The filter built from the
     * year and period combos on "e.fecha" is then appended, so the count and the page load both
     * respect the selected period.
     */
    @Override
    public List<Filter> getFilters() {
        List<Filter> filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList<Filter>();
        }
        CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(anioCombo, periodoCombo, "e.fecha"));
        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCatalogoDao().countOrdenesServicio(filters);
    }

    /**
     * findOrdenesServicio takes the limit before the offset, so the two are passed in the opposite
     * order to this method's own parameters.
     */
    @Override
    protected List<OrdenServicioDto> loadPojos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        return getCatalogoDao().findOrdenesServicio(filters, orders, limit, offset);
    }

    /**
     * cargarOrden with two nulls opens an empty form. Only a true result, meaning the order was
     * saved, reloads the new order by its id. The order goes in at row 0 so it shows at the top
     * without reloading the page.
     */
    @Override
    protected void onAdd() {
        OrdenServicioForm form = new OrdenServicioForm(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), permisoModificarProductos, permisoDescuentos);
        form.setFormTitle("Agregar Orden de Servicio");
        if (form.cargarOrden((OrdenServicioDto) null, (List) null)) {
            int ordenId = form.getOrdenId();
            OrdenServicioDto nueva = getCatalogoDao().findOrdenServicio(CollectionUtils.toList(FilterFactory.eq("e.id", ordenId)));
            getTable().getPojoModel().insertPojo(nueva, 0);
            refresh();
            getTable().clearSelection();
        }
    }

    /**
     * Loads the order's product lines in id order, with -1, -1 for no paging limit. It then opens
     * them in the edit form. When the form returns true, the row is replaced with a fresh copy
     * read back by id.
     */
    @Override
    protected void onDoubleClick() {
        final OrdenServicioDto selected = getSelectedDto();
        List<ProductoOrdenServicioDto> partidas = getCatalogoDao().findProductosOrdenServicio(
                FilterBuilders.eq("e.orden_id", selected.getId()),
                CollectionUtils.toList(Order.asc("e.id")), -1, -1);
        OrdenServicioForm form = new OrdenServicioForm(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), permisoModificarProductos, permisoDescuentos);
        form.setFormTitle("Modificar Orden de Servicio");
        if (form.cargarOrden(selected, partidas)) {
            OrdenServicioDto updated = getCatalogoDao().findOrdenServicio(CollectionUtils.toList(FilterFactory.eq("e.id", selected.getId())));
            getTable().getPojoModel().updatePojo(updated);
        }
    }

    /**
     * Every selected order must have the exact status "Abierta" before anything happens. The check
     * runs before the confirmation dialog, so a selection mixing open and other orders throws and
     * deletes nothing.
     */
    @Override
    protected void deleteSelected() {
        List<OrdenServicioDto> selected = getSelectedDtos();
        for (OrdenServicioDto e : selected) {
            if (!"Abierta".equals(e.getStatus())) {
                throw new RuntimeException("La orden de servicio no se puede eliminar por que no se encuentra abierta");
            }
        }
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la ordenes de servicios seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Orders are deleted one by one. If cancelOrdenServicio throws partway, the earlier ones are
        // already deleted and removed from the table.
        for (OrdenServicioDto e : selected) {
            getRecordService().cancelOrdenServicio(e.getId());
            getTable().getPojoModel().deletePojo(e);
        }
        getTable().clearSelection();
    }

    /**
     * With silent true, the order report is rendered to PDF and opened in the system viewer.
     * Otherwise the report service prints it directly. In both cases the report gets the order id
     * as "ordenId".
     */
    final void imprimirOrden(boolean silent) {
        OrdenServicioDto orden = getSelectedDto();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ordenId", orden.getId());
        if (silent) {
            byte[] pdf = getJasperReportService().createPdf(OrderReport.class, params);
            try {
                // createTempFile only reserves a unique name. The file is deleted and then written
                // again whole by writeByteArrayToFile.
                File file = File.createTempFile("OrdenServicio_", ".pdf");
                file.delete();
                FileUtils.writeByteArrayToFile(file, pdf);
                GuiUtils.openFile(file);
            } catch (IOException ex) {
                // IO failures are rethrown unchecked so the calling action can report them.
                throw new RuntimeException(ex);
            }
        } else {
            getJasperReportService().print(OrderReport.class, params);
        }
    }

    /**
     * The row is refreshed and deselected only when focusFirstField on TerminarOrdenDialog returns
     * true.
     */
    final void finishService() {
        OrdenServicioDto orden = getSelectedDto();
        TerminarOrdenDialog terminarOrdenDialog = new TerminarOrdenDialog(getWindow(),
                getCatalogoDao(), getRecordService(), orden);
        if (terminarOrdenDialog.focusFirstField()) {
            OrdenServicioDto updated = getCatalogoDao().findOrdenServicio(FilterBuilders.byId(orden.getId()));
            getTable().getPojoModel().updatePojo(updated);
            getTable().clearSelection();
        }
    }

    /**
     * A "Terminada" order first needs a licence check in PermissionDialog for the special cancel
     * role, and a failed check stops here. Orders with any other status go straight to asking for
     * a reason.
     */
    final void cancelServiceOrder() {
        OrdenServicioDto orden = getSelectedDto();
        String tipo = getSelectedDto().getStatus();
        if ("Terminada".equals(tipo)) {
            PermissionDialog permissionDialog = new PermissionDialog(getWindow(), getCompanyService(), "ROL_PDV_ESPECIAL_CANCELAR_ORDENES_DE_SERVICIO_TERMINADAS");
            permissionDialog.setFormTitle("Permiso para Cancelar una Orden de Servicio Terminada");
            if (!permissionDialog.checkLicense()) {
                return;
            }
        }
        TextCaptureDialog dialog = new TextCaptureDialog(getWindow(), true);
        dialog.setTitle("Cancelar Orden de Servicio");
        dialog.setFormTitle("Cancelar Orden de Servicio: " + CfdiReportUtils.ordenServicioLabel(orden));
        dialog.setFormDescription("Indique el motivo de la cancelación");
        dialog.buildLayout();
        dialog.setSize(600, 250);
        // The dialog opens with no text. The reason is stored as the order's note through
        // setOrdenServicioNota, and the row is then re-read by id so the table shows the new
        // state.
        if (dialog.showWithText(null)) {
            String motivo = dialog.getText();
            getRecordService().setOrdenServicioNota(orden.getId(), motivo);
            OrdenServicioDto updated = getCatalogoDao().findOrdenServicio(FilterBuilders.byId(orden.getId()));
            getTable().getPojoModel().updatePojo(updated);
            getTable().clearSelection();
        }
    }

    /**
     * Collects everything IngresoPanel needs for a draft invoice of the selected order: order
     * type, lines, series, payment conditions, MXN currency, client, optional contacts and
     * branches, and preselected taxes. It then lets the user complete the invoice and, if saved,
     * offers to stamp it and to email it. A catalogue with no "Factura" series stops this before
     * any dialog opens.
     */
    final void createCfdi() {
        final OrdenServicioDto orden = getSelectedDto();
        TipoOrdenServicioDto tipo = getCatalogoDao().findTipoOrdenServicio(FilterBuilders.byId(orden.getTipoId()));
        List<ProductoOrdenServicioDto> partidas = getCatalogoDao().findProductosOrdenServicio(
                FilterBuilders.eq("e.orden_id", orden.getId()),
                CollectionUtils.toList(Order.asc("e.id")), -1, -1);
        List<String> series = getCatalogoDao().listClavesFoliosCfdi("Factura");
        if (series.size() == 0) throw new RuntimeException("No existen series disponibles para la categoria: Factura");
        List<String> condiciones = getCatalogoDao().listNombresCfdiRelacionado("Factura");
        // The first currency returned for code "MXN" is used to write the total in words.
        MonedaDto moneda = CollectionUtils.toList(getCompanyService().findMonedaByCode("MXN")).get(0);
        PersonaDto persona = getCatalogoDao().findPersona(FilterBuilders.byId(orden.getClienteId()));
        List<PersonaDto> clientes = CollectionUtils.toList(persona);
        // The full person list for contacts is only loaded when the "__804__" catalogue key
        // exists, and is null otherwise.
        List<PersonaDto> contactos = getCatalogoDao().existePorClave("__804__") ?
                getCatalogoDao().findPersonas(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1) :
                null;
        List sucursales = getCatalogoDao().findSucursales(null, CollectionUtils.toList(Order.asc("e.id")), -1, -1);
        // An empty branch list is passed as null.
        if (sucursales.size() == 0) {
            sucursales = null;
        }
        // The extra JSON only preselects values that are unambiguous. "rf" is added when the
        // issuer has exactly one code in list 002, and "rf_rec" when the client's pipe-separated
        // regimes contain exactly one entry.
        JSONObject json = new JSONObject();
        if (emisorFiscal.getCodeList002().size() == 1) {
            json.put("rf", emisorFiscal.getCodeList002().get(0));
        }
        List<String> regimenes = FormUtils.splitPipeList(persona.getRegimenesFiscales());
        if (regimenes.size() == 1) {
            json.put("rf_rec", regimenes.get(0));
        }
        // Collectors.toMap throws IllegalStateException if two taxes share a nombreUnico. Each key
        // in the order's tax JSON is then looked up by that name.
        Map<String, ImpuestoDto> impuestos = getCatalogoDao().listImpuestosPorClave("Factura").stream().collect(Collectors.toMap(e -> e.getNombreUnico(), e -> e));
        List<ImpuestoDto> impuestosSelecciondados = new ArrayList<ImpuestoDto>();
        if (orden.getImpuestosJson() != null) {
            JSONObject impuestosLot = new JSONObject(orden.getImpuestosJson());
            Set<String> keys = impuestosLot.keySet();
            for (String key : keys) {
                impuestosSelecciondados.add(impuestos.get(key));
            }
        }
        // Most fields start as 0, null or empty. The order supplies the client, the subtotal, the
        // total with its amount in words, and the tax JSON, plus the discount only when it is
        // greater than zero. The series and payment conditions are filled only when exactly one
        // choice exists. The status starts as "Pendiente".
        IngresoDto ingreso = new IngresoDto();
        ingreso.setModalidad("CFDI 4.0");
        ingreso.setSucursalId(0);
        ingreso.setPersonaId(persona.getId());
        ingreso.setDomicilioId(0);
        ingreso.setUso(persona.getUsoPredeterminado());
        ingreso.setCategoria("Factura");
        ingreso.setStatus("Pendiente");
        ingreso.setFechaExpedicion(new Date());
        ingreso.setSerie(series.size() == 1 ? series.get(0) : "");
        ingreso.setFolio("");
        ingreso.setFormaPago(null);
        ingreso.setCondicionesPago(condiciones.size() == 1 ? condiciones.get(0) : null);
        ingreso.setTipoComprobante("ingreso");
        ingreso.setExportacion(DescriptionCatalog.toKey(DispositionTypeCatalog.notApplicable));
        ingreso.setMetodoPago(null);
        ingreso.setCuentaPago(null);
        ingreso.setLugarExpedicion(getCatalogoDao().nombrePorClave("__016__"));
        ingreso.setDescuento(NumericUtils.gtZero(orden.getDescuento()) ? orden.getDescuento() : null);
        ingreso.setMotivoDescuento("");
        ingreso.setMoneda("MXN");
        ingreso.setTipoCambio(null);
        ingreso.setSubtotal(orden.getSubtotal());
        ingreso.setTotal(orden.getTotal());
        ingreso.setTotalLetra(CfdiReportUtils.amountInWords(orden.getTotal(), moneda));
        ingreso.setImpuestos(orden.getImpuestosJson());
        ingreso.setConfirmacion(null);
        ingreso.setXmlId(0);
        ingreso.setUuid(null);
        ingreso.setEnviado(null);
        ingreso.setFoliosCfdiId(0);
        ingreso.setCertificadoEmisor(null);
        ingreso.setDonatariaId(0);
        ingreso.setDonatariaObjetoSocialId(0);
        ingreso.setOrigenId(0);
        ingreso.setNominaId(0);
        ingreso.setContabilidad(null);
        ingreso.setStatusBanco(null);
        ingreso.setTipoDocumento(null);
        ingreso.setExtra(json.toString());

        // Materials are listed only when the order type breaks them down; the service line goes first
        int id = -1;
        List<PartidaIngresoDto> servicios = new ArrayList<PartidaIngresoDto>();
        List<PartidaIngresoDto> items = new ArrayList<PartidaIngresoDto>();
        for (int i = 0; i < partidas.size(); i++) {
            ProductoOrdenServicioDto e = partidas.get(i);
            PartidaIngresoDto item = new PartidaIngresoDto();
            item.setId(id--);
            item.setCodigoSat(e.getProductoCodigoSat());
            item.setUnidadSat(e.getProductoUnidadSat());
            item.setCodigo(e.getProductoCodigo());
            item.setUnidad(e.getProductoUnidad());
            item.setDescripcion(e.getProductoDescripcion());
            item.setCantidad(e.getCantidad());
            item.setCostoUnitario(e.getPrecio());
            item.setImporte(e.getImporte());
            item.setDescuento(e.getDescuento());
            item.setComentarios("");
            item.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.taxObject));
            item.setImpuestos(e.getImpuestosJson());
            // Lines whose type is "Producto" are kept only when the order type breaks out
            // materials. A line that is neither "Producto" nor "Servicio" is never kept.
            if (tipo.isDesglosarMaterial() && "Producto".equals(e.getProductoTipo())) {
                items.add(item);
            }
            // The service line takes the order's description instead of the product's. With
            // several service lines, all are kept when materials are broken out (the order totals
            // count them then); otherwise only the last one is kept.
            if ("Servicio".equals(e.getProductoTipo())) {
                item.setDescripcion(orden.getDescripcion());
                if (!tipo.isDesglosarMaterial()) {
                    servicios.clear();
                }
                servicios.add(item);
            }
        }

        // Example: lines [Servicio A, Producto B, Servicio C]. When materials are broken out, the
        // result is [A, C, B], every one described with the order's description. Otherwise it is
        // just [C].
        items.addAll(0, servicios);

        final IngresoPanel panel = new IngresoPanel(getWindow(), emisorFiscal, ingreso, items, Collections.emptyMap(), sucursales,
                clientes, null, contactos, impuestosSelecciondados, series, condiciones, OrdenTipo.ORDEN_SERVICIO);
        // The panel is tied to this order's id under the ORDEN_SERVICIO mode.
        panel.setModoIndex(orden.getId());
        panel.setTitle("Comprobante Emitido");
        panel.setFormTitle("Crear CFDI 4.0 desde Cotización");
        panel.setFormDescription("Rellene la información requerida");
        // When the panel returns true, the row is re-read so it holds the id of the new invoice.
        // The selection is restored because stampCfdi and enviarCorreo both read the selected
        // order again.
        if (panel.initialize()) {
            int[] selectedRows = getTable().getSelectedRows();
            OrdenServicioDto updated = getCatalogoDao().findOrdenServicio(FilterBuilders.byId(orden.getId()));
            getTable().getPojoModel().updatePojo(updated);
            SwingHelper.reselectRows(getTable(), selectedRows);
            // The button index decides the outcome: 0 ("Solo Timbrar", YES_OPTION) stamps only,
            // and 1 ("Timbrar y Enviar por Correo", NO_OPTION) stamps and then emails. The third
            // button or closing the dialog does neither.
            int opcion = JOptionPane.showOptionDialog(getWindow(), "El CFDI ha sido creado, ¿Desea Timbrarlo?",
                    "Timbrar CFDI", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    new Object[]{"Solo Timbrar", "Timbrar y Enviar por Correo", "Cancelar"},
                    "Timbrar y Enviar por Correo");
            boolean timbrar = false;
            boolean enviar = false;
            if (opcion == JOptionPane.YES_OPTION) {
                timbrar = true;
            } else if (opcion == JOptionPane.NO_OPTION) {
                timbrar = true;
                enviar = true;
            }
            if (!timbrar && !enviar) {
                return;
            }
            if (timbrar) {
                stampCfdi();
                if (enviar) {
                    enviarCorreo();
                }
            }
        }
    }

    /**
     * Loads the invoice linked to the order through getIngresoDirectoId and starts TimbrarTask on
     * a named worker thread. The task reports progress into the shared dialog. The thread starts
     * before resetAndShow, so the task is already running when the dialog clears and appears.
     */
    final void stampCfdi() {
        final OrdenServicioDto orden = getSelectedDto();
        IngresoDto ingreso = getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", orden.getIngresoDirectoId())));
        if (progresoDialog == null) {
            progresoDialog = new TextAreaDialog(getWindow());
        }
        progresoDialog.setTitle("Timbrado");
        progresoDialog.setFormTitle("Timbrado");
        progresoDialog.setFormDescription("Timbrado de comprobantes");
        final TextAreaDialog dialogParent = progresoDialog;
        Thread worker = new Thread(new TimbrarTask(this, dialogParent, ingreso, orden),
                "TimbrarVentaThread");
        worker.start();
        dialogParent.resetAndShow();
    }

    /**
     * Opens the cached XML file for the order's invoice, found by its XML id and UUID.
     */
    final void showXml() {
        final OrdenServicioDto orden = getSelectedDto();
        GuiUtils.openFile(ReportCache.cachedXmlFile(getCatalogoDao(), orden.getIngresoXmlId(), orden.getIngresoUuid()));
    }

    /**
     * The invoice can come from the sale or be direct, and Math.max chooses between the two ids.
     * For example, a sale id of 0 and a direct id of 57 gives 57. The PDF comes from the cache for
     * the current company.
     */
    final void showPdf() {
        final OrdenServicioDto orden = getSelectedDto();
        int ingresoId = Math.max(orden.getIngresoVentaId(), orden.getIngresoDirectoId());
        GuiUtils.openFile(ReportCache.cachedPdf(getCatalogoDao(), getCompanyContext().getCompanyId(), ingresoId, orden.getIngresoUuid()));
    }

    /**
     * Asks for a printer in a print dialog with A4, one copy, one side and stapling preselected. A
     * null service means the dialog was cancelled and nothing prints.
     */
    final void printPdf() {
        final OrdenServicioDto orden = getSelectedDto();
        final PrintRequestAttributeSet pset = new HashPrintRequestAttributeSet();
        pset.add(MediaSizeName.ISO_A4);
        pset.add(new Copies(1));
        pset.add(Sides.ONE_SIDED);
        pset.add(Finishings.STAPLE);
        final PrintService[] printService = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
        final PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        final PrintService service = ServiceUI.printDialog(null, 200, 200,
                printService, defaultService, DocFlavor.INPUT_STREAM.AUTOSENSE, pset);
        if (service == null) {
            return;
        }
        int ingresoId = Math.max(orden.getIngresoVentaId(), orden.getIngresoDirectoId());
        try {
            // The document is loaded from the cached PDF and printed without another dialog
            // through the chosen service. Errors while closing are ignored, while load or print
            // errors are rethrown unchecked.
            PDDocument document = null;
            try {
                document = PDDocument.load(ReportCache.cachedPdf(getCatalogoDao(), getCompanyContext().getCompanyId(), ingresoId, orden.getIngresoUuid()));
                PrinterJob printJob = PrinterJob.getPrinterJob();
                printJob.setPrintService(service);
                document.silentPrint(printJob);
            } finally {
                if (document != null) {
                    try {
                        document.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Removes the cached PDF for the current company and this invoice UUID, so the next showPdf or
     * printPdf call gets it from ReportCache again. The confirmation message is shown with no
     * check on the result.
     */
    final void eliminarPdf() {
        OrdenServicioDto orden = getSelectedDto();
        ReportCache.deleteCachedPdf(getCompanyContext().getCompanyId(), orden.getIngresoUuid());
        JOptionPane.showMessageDialog(getWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Uses the same sale/direct choice as showPdf to find the invoice. A result of -1 from the
     * account picker means no account was chosen, and the method returns without sending.
     */
    final void enviarCorreo() {
        OrdenServicioDto orden = getSelectedDto();
        int ingresoId = Math.max(orden.getIngresoVentaId(), orden.getIngresoDirectoId());
        IngresoDto ingreso = getCatalogoDao().findIngreso(FilterBuilders.byId(ingresoId));
        int cuentaCorreoId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getCompanyContext(), getWindow());
        if (cuentaCorreoId == -1) {
            return;
        }
        // Picks the recipient: the fiscal address's email when the invoice has an address id above
        // zero, otherwise the client's sales email. Blank values count as missing through
        // trimToNull. If neither gives an address, the method throws.
        String defaultTo = null;
        if (ingreso.getDomicilioId() > 0) {
            defaultTo = StringUtils.trimToNull(getCatalogoDao().findDomicilioFiscal(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getDomicilioId()))).getCorreoElectronico());
        }
        if (defaultTo == null) {
            defaultTo = StringUtils.trimToNull(getCatalogoDao().findPersona(FilterBuilders.byId(ingreso.getPersonaId())).getClienteCorreoVentas());
        }
        if (defaultTo == null) {
            throw new RuntimeException("El cliente no posee un correo para notificación de pagos");
        }
        // The subject and body templates are catalogue values whose placeholders are replaced with
        // values from the invoice.
        Map<String, Object> values = CfdiReportUtils.ingresoParams(ingreso, false);
        String patternTitle = getCatalogoDao().nombrePorClave("__061__");
        String patternBody = getCatalogoDao().nombrePorClave("__278__");
        String title = FormUtils.replacePlaceholders(patternTitle, values);
        String body = FormUtils.replacePlaceholders(patternBody, values);
        ContactDialog contactDialog = new ContactDialog(getWindow(), true, true);
        // The title says "Reenvío" once the invoice has a sent mark, and "Envío" before that.
        contactDialog.setTitle((ingreso.getEnviado() == null ? "Envío" : "Reenvío") + " de CFDI por Correo Electrónico");
        contactDialog.setFormTitle("Cliente: " + ingreso.getPersonaNombre());
        contactDialog.setFormDescription("Rellene la información requerida");
        contactDialog.buildLayout();
        contactDialog.setSize(900, 650);
        // A false result from load means the user cancelled, and nothing is sent.
        if (!contactDialog.load(defaultTo, title, body)) return;
        if (progresoDialog == null) {
            progresoDialog = new TextAreaDialog(getWindow());
        }
        progresoDialog.setTitle("Envio de Correo");
        progresoDialog.setFormTitle("Envio de Correo");
        progresoDialog.setFormDescription("Envio de comprobantes al correo electrónico");
        // The address, subject and message are read from the dialog on this thread and then handed
        // to SendInvoiceTask. The task runs on its own thread while the shared progress dialog is
        // shown.
        final String toAddress = contactDialog.getEmail();
        final String subject = contactDialog.getSubject();
        final String message = contactDialog.getContactData();
        final TextAreaDialog dialogParent = progresoDialog;
        final Thread worker = new Thread(new SendInvoiceTask(this, dialogParent, ingreso, toAddress, cuentaCorreoId, subject, message), "SendFilesThread");
        worker.start();
        dialogParent.resetAndShow();
    }
}
