/*
 * Runs a Swing dialog that captures a service order: client, order type, series and folio,
 * responsible person, date, place, customer report, description and a table of billed materials.
 * buildContent loads the catalogs and builds the widgets. cargarOrden must follow it: it fills the
 * form from a saved order when one is given, then registers the change listeners and key bindings.
 * Materials are added by buscarProducto, edited by editarProducto and removed by quitarProducto.
 * Each line is priced from the shared preciosCache through getPrecio, recomputed by calcularLinea
 * and summed by actualizarTotal. guardarOrden validates the fields and turns the table into detail
 * DTOs.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.accountpicker.ProductoSearchField;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.ClientEditorDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoPrecioSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.EditableComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class OrdenServicioForm extends BaseDialog {
    ConfigService facade;
    DataService dataService;
    CrudFacade ordenService;
    /**
     * Cash register settings. When null, the line editor allows both price changes and discounts.
     */
    CajaDto caja;
    EntityChooserPanel<PersonaDto> clienteSelector;
    EntityChooserPanel<TipoOrdenServicioDto> tipoSelector;
    JXDatePicker fechaPicker;
    JComboBox<String> responsableCombo;
    JTextField serieField;
    JTextField folioField;
    JTextArea reporteArea;
    JTextArea descripcionArea;
    JComboBox<String> lugarCombo;
    JFormattedTextField cfs;
    JComboBox<NamedObject> listaPrecioCombo;
    ProductoSearchField productoSearchField;
    PojoTable productosTable;
    BigDecimalTextField totalField;
    /**
     * Warehouse used for every stock lookup. It is an empty DTO when the configuration has no "0"
     * entry.
     */
    AlmacenProductoDto almacen;
    /**
     * Maps a product id to a map from price list id to its prices with and without taxes.
     * getPrecio expects the default price under key 0. The table's lines depend on these entries
     * whenever they are repriced.
     */
    Map<Integer, Map<Integer, ProductoPrecioSupport>> preciosCache;
    /**
     * Taxes listed under "Factura". Only these taxes count toward a line's rate, both for new
     * lines and for loaded ones.
     */
    List<ImpuestoDto> impuestos;
    /**
     * Created on the first ambiguous search and reused afterwards, so its product catalog is
     * loaded only once per dialog.
     */
    ProductoPicker productoPicker;
    ProductoEditor productoEditor;
    /**
     * Series and folio of the loaded order. actualizarFolio and guardarOrden compare against them
     * to tell whether the order keeps its original numbering.
     */
    String serieOriginal;
    int folioOriginal;
    /**
     * Zero while the order is new. It is set by cargarOrden for edits, or by guardarOrden after
     * the first save.
     */
    int ordenId;

    /**
     * Only stores the services and the cash register. No widget exists until buildContent runs.
     */
    public OrdenServicioForm(Window parent, ConfigService facade, DataService dataService, CrudFacade ordenService, CajaDto caja) {
        super(parent);
        this.facade = facade;
        this.dataService = dataService;
        this.ordenService = ordenService;
        this.caja = caja;
        setTitle("Orden de Servicio");
        setCaption("displayName");
        setSubtitle("Los campos con asterisco (*) son obligatorios");
    }

    /**
     * Construye el contenido del formulario.
     */
    @Override
    protected JComponent buildContent() {
        // Only persons flagged as clients, sorted by name. A saved order whose client is not
        // flagged is handled later in cargarOrden.
        List<PersonaDto> clientes = dataService.listPersonas(FilterBuilder.filterEq("e.cliente", Boolean.TRUE), Order.toList(Order.asc("e.nombre")), -1, -1);
        // Disabled order types are excluded here. This is why cargarOrden may have to fetch a
        // saved order's type by id.
        List<TipoOrdenServicioDto> tipos = dataService.listTiposOrden(FilterBuilder.filterEq("e.deshabilitado", Boolean.FALSE), Order.toList(Order.asc("e.nombre")), -1, -1);
        List<String> responsables = dataService.listResponsables();
        List<NamedObject> listas = dataService.listListasPrecio(FilterBuilder.filterEq("e.habilitada", Boolean.TRUE), Order.toList(Order.asc("e.nombre")), -1, -1).stream().map(v -> new NamedObject(v.getId(), v.getNombre())).collect(Collectors.toList());
        // A synthetic entry with id 0 heads the list. Selecting it makes getPrecio read the
        // product's default price, stored under key 0 in preciosCache.
        listas.add(0, new NamedObject(0, "Predeterminada"));
        impuestos = dataService.listImpuestos("Factura");
        JSONObject cfg = dataService.getConfigJson("__707__");
        // The warehouse id is read from the "0" key of this configuration object. Without that
        // key, stock lookups use the id of a fresh AlmacenProductoDto.
        almacen = cfg.has("0") ? dataService.findAlmacen(FilterBuilder.filterById(cfg.getInt("0"))): new AlmacenProductoDto();
        boolean soloCodigoVenta = dataService.getConfigBoolean("__720__");
        clienteSelector = new EntityChooserPanel<>(PersonaDto.class, clientes,
                new PojoColumn[]{new DefaultPojoColumn("rfc", "RFC").setSize("100"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("500")}, new ClienteSelectionListener(this));
        tipoSelector = new EntityChooserPanel<>(TipoOrdenServicioDto.class, tipos,
                new PojoColumn[]{new DefaultPojoColumn("nombre", "Nombre").setSize("250"),
                new DefaultPojoColumn("serie", "Serie").setSize("100"),
                new DefaultPojoColumn("reparacion", "Reparación").setSize("100"),
                new DefaultPojoColumn("desglosarServicio", "D. Servicio").setSize("100"),
                new DefaultPojoColumn("desglosarMaterial", "D. Material").setSize("100")}, new TipoOrdenSelectionListener(this));
        fechaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        responsableCombo = GuiUtils.createComboBox(responsables);
        serieField = GuiUtils.createTextField();
        folioField = GuiUtils.createTextField();
        reporteArea = GuiUtils.createTextArea();
        descripcionArea = GuiUtils.createTextArea();
        lugarCombo = GuiUtils.createComboBox();
        cfs = new JFormattedTextField();
        listaPrecioCombo = GuiUtils.createComboBox(listas);
        productoSearchField = new ProductoSearchField(soloCodigoVenta);
        totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // A new empty cache each time the content is built. Prices for loaded and searched
        // products are added to it as lines appear.
        preciosCache = new HashMap<>();
        GuiUtils.makeAutocompletionComboBox(listaPrecioCombo);
        new EditableComboBoxAutoCompletion(responsableCombo);
        responsableCombo.setEditable(true);
        new EditableComboBoxAutoCompletion(lugarCombo);
        lugarCombo.setEditable(true);

        // Columns bind by property name to ProductoVentaInfoSupportDto. Their names must match its
        // getters.
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("codigo", "Código", "Código del producto"));
        columns.add(new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto"));
        columns.add(new DefaultPojoColumn("existencia", "Exist.", "Existencia del producto", FormatUtils.ExcelFormat));
        columns.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad solicitada para venta", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("precio", "Precio", "Precio unitario de venta", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("subtotal", "Importe", "Importe del producto (antes de impuestos)", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("descuento", "Descuento", "Monto del descuento", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("impuestos", "Impuestos", "Suma de impuestos cobrados", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("total", "Total", "Monto total", FormatUtils.MillionFormatSixDigits));
        productosTable = new PojoTable(ProductoVentaInfoSupportDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        // Sorting stays off so the view row index equals the model index. editarProducto and
        // quitarProducto pass the selected row straight to replacePojo and deletePojo.
        productosTable.setSortingType(PojoTable.SORTING_DISABLED);
        productosTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        productosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // Starts with an empty local list. cargarOrden replaces the data source when a saved order
        // has materials, and buscarProducto inserts into it.
        productosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
        JScrollPane sp = new JScrollPane(productosTable);
        // After the JScrollPane constructor the table's parent is the viewport. Painting it white
        // fills the empty area below the rows.
        productosTable.getParent().setBackground(Color.WHITE);

        JPanel p = new JPanel(new MigLayout("insets 0", "[grow]2[]"));
        p.add(clienteSelector, "growx");
        p.add(GuiUtils.createButton(new AgregarClienteAction(this)));

        // Series and folio are read-only here. Only actualizarFolio and cargarOrden make the folio
        // editable, and only for an existing order.
        JPanel fs = new JPanel(new MigLayout("insets 0", "[70!]2[100!]2[120!]2[90!]"));
        fs.add(GuiUtils.createBoldLabel("Serie (*)"), "r");
        fs.add(GuiUtils.setReadOnly(serieField), "growx");
        fs.add(GuiUtils.createBoldLabel("Folio (*)"), "r");
        fs.add(GuiUtils.setReadOnly(folioField), "growx");

        JPanel fp = new JPanel(new MigLayout("insets 0", "[70!]2[100!]"));
        fp.add(GuiUtils.createBoldLabel("Fecha (*)"), "r");
        fp.add(fechaPicker, "growx");

        // The third row is fixed at 150 pixels. Together with the tiny preferred viewport size,
        // this lets the layout decide the table height.
        JPanel pm = new JPanel(new MigLayout("insets 0", "[][]10[250!][fill,grow]", "[][][150!]"));
        pm.add(GuiUtils.createSimpleLabel("Lista de Precios"), "al r, span 2");
        pm.add(listaPrecioCombo, "growx, wrap");
        pm.add(GuiUtils.createButton(new CambiarCantidadAction(this)));
        pm.add(GuiUtils.createButton(new QuitarProductoAction(this)));
        pm.add(productoSearchField, "growx");
        pm.add(GuiUtils.createSimpleLabel("Escriba y presione ENTER para buscar por código o descripción"), "wrap");
        pm.add(sp, "span, grow");

        JPanel pt = new JPanel(new MigLayout("insets 0"));
        pt.add(GuiUtils.createColoredBoldSizedLabel("Total de los Materiales", Color.blue, 16));
        pt.add(GuiUtils.setReadOnly(totalField), "w 150!");
        totalField.setFont(new Font(null, Font.BOLD, 16));

        JPanel p11 = new JPanel(new MigLayout("insets 10", "[]3[250!]5[400!]"));
        p11.add(GuiUtils.createBoldLabel("Cliente (*)"), "r");
        p11.add(p, "span, growx, wrap");
        p11.add(GuiUtils.createBoldLabel("Tipo de Orden (*)"), "r");
        p11.add(tipoSelector, "growx");
        p11.add(fs, "span, wrap");
        p11.add(GuiUtils.createBoldLabel("Responsable (*)"), "r");
        p11.add(responsableCombo, "growx");
        p11.add(fp, "span, wrap");
        p11.add(GuiUtils.createBoldLabel("Lugar del Servicio (*)"), "r");
        p11.add(lugarCombo, "span, growx, wrap");
        p11.add(GuiUtils.createSimpleLabel("Reporte del Cliente"), "r");
        p11.add(new JScrollPane(GuiUtils.setReadOnly(reporteArea)), "span, h 60!, grow, wrap");
        p11.add(GuiUtils.createSimpleLabel("Descripción del Servicio"), "r");
        p11.add(new JScrollPane(descripcionArea), "span, h 60!, grow, wrap");
        p11.add(GuiUtils.createSimpleLabel("Listado de Materiales Incluidos en la Orden"), "al l, span, wrap");
        p11.add(pm, "span, grow, wrap 5");
        p11.add(pt, "span, al r, wrap 5");
        p11.add(buildButtonBar(), "span, align center");

        // Links the components pairwise in form order, from the client chooser down to the product
        // search field.
        linkFocus(clienteSelector.getInputComponent(), tipoSelector.getInputComponent());
        linkFocus(tipoSelector.getInputComponent(), serieField);
        linkFocus(serieField, folioField);
        linkFocus(folioField, responsableCombo);
        linkFocus((JComponent) responsableCombo.getEditor().getEditorComponent(), fechaPicker);
        linkFocus(fechaPicker.getEditor(), lugarCombo);
        linkFocus((JComponent) lugarCombo.getEditor().getEditorComponent(), reporteArea);
        linkFocus(reporteArea, descripcionArea);
        linkFocus(descripcionArea, productoSearchField);
        return p11;
    }

    /**
     * Refills the place combo with the entries listResponsablesByPersona returns for the selected
     * client. With no client the combo is left empty.
     */
    private void cargarLugares() {
        lugarCombo.removeAllItems();
        if (clienteSelector.getSelected() != null)
            dataService.listResponsablesByPersona(clienteSelector.getSelected().getId()).forEach(v -> lugarCombo.addItem(v));
    }

    /**
     * Reacts to a type change. The series comes from the type, and the type's description is
     * copied only when the description is blank, so typed text survives. Clearing the type also
     * clears the series and the report. Then the folio is updated, the report is made editable
     * only for repair types, and all lines are repriced.
     */
    private void onTipoOrdenChanged() {
        if (tipoSelector.getSelected() != null) {
            TipoOrdenServicioDto tipo = tipoSelector.getSelected();
            serieField.setText(tipo.getSerie());
            if (descripcionArea.getText().trim().length() == 0)
                descripcionArea.setText(tipo.getDescripcion());
        } else {
            serieField.setText(null);
            reporteArea.setText(null);
        }
        actualizarFolio();
        reporteArea.setEditable(tipoSelector.getSelected() != null && tipoSelector.getSelected().isReparacion());
        actualizarPrecios();
    }

    /**
     * Acts only on existing orders. If a type is selected and the series still equals the original
     * one, the saved folio is shown and can be edited. Any other series blanks the folio and locks
     * it.
     */
    private void actualizarFolio() {
        if (ordenId > 0) {
            String s = serieField.getText().trim();
            if (tipoSelector.getSelected() != null && s.equals(serieOriginal)) {
                folioField.setText(Integer.toString(folioOriginal));
                folioField.setEditable(true);
            } else {
                folioField.setText(null);
                folioField.setEditable(false);
            }
        }
    }

    /**
     * Takes the selected price list's id, looks up that product's prices, and falls back to the
     * default entry under key 0 when the product has no price in that list. The product must
     * already be in preciosCache.
     */
    private ProductoPrecioSupport getPrecio(int productoId) {
        // Primero intentar con la lista de precios seleccionada...
        NamedObject lista = (NamedObject) listaPrecioCombo.getSelectedItem();
        ProductoPrecioSupport precio = preciosCache.get(productoId).get(lista.getId());
        if (precio == null)
            // Si falla entonces obtener el precio predeterminado...
            precio = preciosCache.get(productoId).get(0);
        return precio;
    }

    /**
     * Writes the pre-tax price of the current list into every line and recalculates it, then
     * refreshes the total. Prices typed in the line editor are overwritten, while quantity and
     * discount are kept.
     */
    private void actualizarPrecios() {
        if (productosTable.getRowCount() > 0) {
            for (int i = 0; i < productosTable.getRowCount(); i++) {
                ProductoVentaInfoSupportDto data = (ProductoVentaInfoSupportDto) productosTable.getPojoModel().getPojo(i);
                data.setPrecio(getPrecio(data.getId()).getSinImpuestos());
                calcularLinea(data);
                productosTable.getPojoModel().updatePojo(data);
            }
            actualizarTotal();
        }
    }

    /**
     * Builds the layout first, because every field used below is created by buildContent. For a
     * non-null order it fills the form and the materials table. It always wires listeners and
     * shortcuts, and returns the dialog's accepted flag.
     */
    public boolean cargarOrden(OrdenServicioDto tmp, List<ProductoOrdenServicioDto> materiales) {
        buildLayout();

        if (tmp != null) {
            // Setting the id before the type is selected makes actualizarFolio treat the form as
            // an edit during onTipoOrdenChanged.
            ordenId = tmp.getId();
            // When the saved client or type is not in the selector lists, which hold only clients
            // and non-disabled types, it is loaded by id and added to the list.
            PersonaDto c = clienteSelector.getItems().stream().filter(v -> v.getId() == tmp.getClienteId()).findFirst().orElse(null);
            if (c == null) {
                c = dataService.findPersona(FilterFactory.toList(FilterFactory.eq("e.id", tmp.getClienteId())));
                clienteSelector.getItems().add(c);
            }
            TipoOrdenServicioDto t = tipoSelector.getItems().stream().filter(v -> v.getId() == tmp.getTipoId()).findFirst().orElse(null);
            if (t == null) {
                // Loads the type by id without the disabled filter. It takes the first match.
                t = dataService.listTiposOrden(FilterBuilder.filterEq("e.id", tmp.getTipoId()), null, -1, -1).get(0);
                tipoSelector.getItems().add(t);
            }
            clienteSelector.select(c);
            // Places are loaded for the client explicitly, because the selector listeners are
            // registered only at the end of this method.
            cargarLugares();
            tipoSelector.select(t);
            // The materials table is still empty at this point, so actualizarPrecios changes
            // nothing and the saved line prices survive the load.
            onTipoOrdenChanged();
            // onTipoOrdenChanged filled series and folio from the type before the original values
            // were known. These lines restore the saved ones and record them for later comparison.
            serieField.setText(tmp.getSerie());
            folioField.setText(Integer.toString(tmp.getFolio()));
            responsableCombo.setSelectedItem(tmp.getResponsable());
            fechaPicker.setDate(tmp.getFecha());
            reporteArea.setText(StringUtils.trimToNull(tmp.getReporte()));
            descripcionArea.setText(tmp.getDescripcion());
            serieOriginal = tmp.getSerie();
            folioOriginal = tmp.getFolio();
            folioField.setEditable(true);

            if (materiales.size() > 0) {
                List<Integer> productoIds = materiales.stream().map(v -> v.getProductoId()).collect(Collectors.toList());
                // Only lines with a positive movement id have a movement. Their stock, entity id
                // and cached attributes come from it, while other lines keep zero stock and entity
                // 0.
                List<Integer> movimientoIds = materiales.stream().filter(v -> v.getMovimientoId() > 0).map(v -> v.getMovimientoId()).collect(Collectors.toList());
                // Products are fetched in one query and indexed by id. Each material looks up its
                // group data here.
                Map<Integer, ProductoDto> productos = dataService.searchProductos(FilterBuilder.filterIn("e.id", productoIds), null, -1, -1)
                                                                 .stream().collect(Collectors.toMap(v -> v.getId(), v -> v));
                Map<Integer, ProductoMovimientoDto> movimientos = null;
                if (movimientoIds.size() > 0)
                    movimientos = dataService.searchMovimientos(FilterBuilder.filterIn("e.id", movimientoIds), null, -1, -1)
                                             .stream().collect(Collectors.toMap(v -> v.getId(), v -> v));
                List<ProductoVentaInfoSupportDto> datos = new ArrayList<>();

                for (ProductoOrdenServicioDto material : materiales) {
                    ProductoDto producto = productos.get(material.getProductoId());
                    ProductoMovimientoDto movimiento;
                    BigDecimal existencia = NumericUtils.ZERO;
                    int entidadId = 0;
                    String valoresCache = null;
                    if (movimientos != null && material.getMovimientoId() > 0) {
                        movimiento = movimientos.get(material.getMovimientoId());
                        // Stock is read for the warehouse of the line's movement, not for the
                        // configured warehouse.
                        ExistenciaProductoDto pep = dataService.findExistencia(Arrays.asList(FilterFactory.eq("e.producto_id", producto.getId()), FilterFactory.eq("e.almacen_id", movimiento.getAlmacenId())));
                        existencia = pep != null ? pep.getExistencia() : NumericUtils.ZERO;
                        entidadId = movimiento.getEntidadId();
                        valoresCache = movimiento.getEntidadAtributos();
                    }

                    ProductoVentaInfoSupportDto data = new ProductoVentaInfoSupportDto();
                    data.setId(material.getProductoId());
                    data.setCodigo(material.getProductoCodigo());
                    data.setCodigoInterno(material.getProductoCodigoInterno());
                    data.setUnidad(material.getProductoUnidad());
                    data.setDescripcion(material.getProductoDescripcion());
                    data.setExistencia(existencia);
                    data.setCantidad(material.getCantidad());
                    // The last price starts equal to the saved price. calcularLinea updates it
                    // only when the two differ.
                    data.setUltimoPrecio(material.getPrecio());
                    data.setPrecio(material.getPrecio());
                    data.setSubtotal(material.getImporte());
                    data.setDescuento(material.getDescuento());
                    data.setImpuestos(material.getImpuestos());
                    data.setTotal(material.getTotal());
                    // The saved tax JSON becomes the line's live tax map. calcularLinea later
                    // updates its "v" and "b" values.
                    data.setImpuestosJson(new JSONObject(material.getImpuestosJson()));
                    data.setTasa(null);
                    data.setFactor(null);
                    data.setOtraVentaId(0);
                    data.setGrupoId(producto.getGrupoId());
                    data.setGrupo(producto.getGrupoNombre());
                    data.setEntidadId(entidadId);
                    data.setValoresCache(valoresCache);

                    // Keeps the saved detail id so guardarOrden sends it back in each detail.
                    data.setProductoVentaId(material.getId());
                    datos.add(data);

                    // Rebuilds the line's combined rate from its saved tax entries. Each entry's
                    // "t" value decides whether the tax adds as a cuota or a tasa, and taxes
                    // missing from the "Factura" list are ignored.
                    BigDecimal tasaVenta = NumericUtils.ZERO;
                    for (ImpuestoDto impuesto : impuestos) {
                        if (data.getImpuestosJson().has(impuesto.getNombreUnico())) {
                            if (CurrencyUtils.isCuota(data.getImpuestosJson().getJSONObject(impuesto.getNombreUnico()).getString("t")))
                                tasaVenta = CurrencyUtils.addCuota(tasaVenta, impuesto.getPorcentaje());
                            else
                                tasaVenta = CurrencyUtils.addTasa(tasaVenta, impuesto.getPorcentaje());
                        }
                    }

                    data.setTasa(tasaVenta);
                    // The factor is rate / 100 + 1. A combined rate of 16 gives 16 / 100 + 1 =
                    // 1.16.
                    data.setFactor(NumericUtils.bgAdd(NumericUtils.bgDivide(tasaVenta, NumericUtils.ONE_HUNDRED), NumericUtils.ONE));

                    // Prices are cached once per product, so repeated materials of the same
                    // product reuse the first line's factor.
                    if (!preciosCache.containsKey(producto.getId())) {
                        // Se nos provee la lista del resto de las listas de
                        // precios que tiene este producto...
                        List<ListaPrecioProductoDto> precios = dataService.listPreciosProducto(FilterFactory.toList(FilterFactory.eq("e.producto_id", producto.getId())), null, -1, -1);

                        // Tambien se agrega el precio predeterminado con
                        // clave 0 a la lista...
                        ListaPrecioProductoDto predet = new ListaPrecioProductoDto();
                        predet.setCostoVenta(producto.getCostoVenta());
                        precios.add(0, predet);

                        // Calculamos los precios con impuestos y sin ellos...
                        // y guardamos los resultados en el mapa...
                        Map<Integer, ProductoPrecioSupport> map = new HashMap<>();
                        for (ListaPrecioProductoDto tmpPrecio : precios) {
                            ProductoPrecioSupport pp = new ProductoPrecioSupport();

                            if (producto.isIncluyeImpuestos()) {
                                // A tax-inclusive price is divided by the factor and rounded. With
                                // factor 1.16, a price of 116 gives 100 before taxes.
                                pp.setSinImpuestos(CurrencyUtils.roundMoney(NumericUtils.bgDivide(tmpPrecio.getCostoVenta(), data.getFactor())));
                                pp.setConImpuestos(tmpPrecio.getCostoVenta());
                            } else {
                                // en caso contrario, el precio proporcionado se considera
                                // sin impuestos y se calcula el precio con impuestos...
                                pp.setSinImpuestos(tmpPrecio.getCostoVenta());
                                pp.setConImpuestos(CurrencyUtils.roundMoney(NumericUtils.bgMuliply(tmpPrecio.getCostoVenta(), data.getFactor())));
                            }

                            map.put(tmpPrecio.getListaPrecioId(), pp);
                        }

                        // Finalmente, guardamos estos precios en el mapa...
                        preciosCache.put(producto.getId(), map);
                    }
                }

                // The loaded lines replace the empty data source in one step. Their stored amounts
                // are shown as saved, without recalculation.
                productosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(datos));
            }

            // The total shown for a loaded order is the sum of the saved line totals.
            actualizarTotal();
        }

        folioField.addKeyListener(new SoloNumerosKeyListener());
        // Listeners are attached only after loading. The programmatic selections above are
        // therefore handled by the explicit calls to cargarLugares and onTipoOrdenChanged.
        clienteSelector.addPropertyChangeListener("elemento", e -> cargarLugares());
        tipoSelector.addPropertyChangeListener("elemento", e -> onTipoOrdenChanged());
        listaPrecioCombo.addActionListener(e -> actualizarPrecios());

        // Atajos de teclado para el campo de búsqueda del producto...
        KeyStroke invokeKey = KeyStroke.getKeyStroke("pressed ENTER");
        KeyStroke upKey = KeyStroke.getKeyStroke("pressed UP");
        KeyStroke downKey = KeyStroke.getKeyStroke("pressed DOWN");
        KeyStroke f3 = KeyStroke.getKeyStroke("pressed F3");
        KeyStroke f4 = KeyStroke.getKeyStroke("pressed F4");

        // ENTER, UP and DOWN act only while the search field has focus.
        productoSearchField.getInputMap(JComponent.WHEN_FOCUSED).put(invokeKey, "agregarProducto");
        productoSearchField.getInputMap(JComponent.WHEN_FOCUSED).put(upKey, "RowSelectedUp");
        productoSearchField.getInputMap(JComponent.WHEN_FOCUSED).put(downKey, "RowSelectedDown");
        // F3 and F4 work anywhere in the window because they use the focused-window map.
        productoSearchField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f3, "CambiarCantidad");
        productoSearchField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f4, "QuitarProducto");
        productoSearchField.getActionMap().put("agregarProducto", new AgregarProductoAction(this));
        productoSearchField.getActionMap().put("RowSelectedUp", new InvokeAction(this));
        productoSearchField.getActionMap().put("RowSelectedDown", new FilaAbajoAction(this));
        productoSearchField.getActionMap().put("CambiarCantidad", new CambiarCantidadAction(this));
        productoSearchField.getActionMap().put("QuitarProducto", new QuitarProductoAction(this));
        productosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new TablaDobleClickListener(this));

        return isAccepted();
    }

    public int getOrdenId() {
        return ordenId;
    }

    /**
     * Valida los datos capturados y guarda la orden de servicio.
     */
    @Override
    public void guardarOrden() {
        PersonaDto cliente = clienteSelector.getSelected();
        if (cliente == null)
            throw new RuntimeException("El cliente es requerido");

        TipoOrdenServicioDto tipo = tipoSelector.getSelected();
        if (tipo == null)
            throw new RuntimeException("El tipo de orden es requerido");

        String serie = serieField.getText().trim();
        int folio = CofacUtils.parseIntField(folioField);
        // A positive folio is required only when editing and the series still matches the
        // original, ignoring case. Otherwise folio 0 is accepted.
        if (ordenId > 0 && serie.equalsIgnoreCase(serieOriginal) && folio <= 0)
            throw new RuntimeException("El folio debe ser mayor que cero");

        String responsable = StringUtils.trimToNull((String) responsableCombo.getSelectedItem());
        if (responsable == null)
            throw new RuntimeException("El responsable es requerido");

        Date fecha = fechaPicker.getDate();
        if (fecha == null)
            throw new RuntimeException("La fecha del servicio es requerida");

        String lugar = StringUtils.trimToNull((String) lugarCombo.getSelectedItem());
        if (lugar == null)
            throw new RuntimeException("El lugar donde se llevará el servicio es requerido");

        // The report is trimmed to empty, not to null. It is required only for repair types, and
        // other types store an empty string.
        String reporte = StringUtils.trimToEmpty(reporteArea.getText());
        if (tipo.isReparacion() && reporte.length() == 0)
            throw new RuntimeException("El reporte del cliente es requerido cuando el tipo de orden es por reparación");

        String descripcion = StringUtils.trimToNull(descripcionArea.getText());
        if (descripcion == null)
            throw new RuntimeException("La descripción del servicio es requerida");

        // An empty material list is rejected for types that itemize material. For other types the
        // user must confirm before the order is saved.
        if (productosTable.getRowCount() == 0) {
            if (tipo.isDesglosarMaterial())
                throw new RuntimeException("Cuando el tipo de orden desglosa el material, debe proporcionar al menos 1");
            if (JOptionPane.showConfirmDialog(this, "No proporcionó ningun material para el servicio, ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                setBusy(true);
                return;
            }
        }

        // The order totals and the tax JSON stay zero and empty unless the type itemizes material.
        BigDecimal subtotal = NumericUtils.ZERO;
        BigDecimal descuento = NumericUtils.ZERO;
        BigDecimal impuestos = NumericUtils.ZERO;
        BigDecimal total = NumericUtils.ZERO;
        JSONObject jsonObject = new JSONObject();
        List<ProductoOrdenServicioDto> detalles = new ArrayList<>();

        for (int li = 0; li < productosTable.getRowCount(); li++) {
            ProductoVentaInfoSupportDto pi = (ProductoVentaInfoSupportDto) productosTable.getPojoModel().getPojo(li);
            ProductoOrdenServicioDto detalle = new ProductoOrdenServicioDto();
            // Carries the detail id from the loaded line. It stays at the default value for lines
            // added in this session.
            detalle.setId(pi.getProductoVentaId());
            detalle.setProductoId(pi.getId());
            detalle.setCantidad(pi.getCantidad());
            detalle.setPrecio(pi.getPrecio());
            detalle.setImporte(pi.getSubtotal());
            detalle.setDescuento(pi.getDescuento());
            detalle.setImpuestos(pi.getImpuestos());
            detalle.setTotal(pi.getTotal());
            detalle.setImpuestosJson(pi.getImpuestosJson().toString());
            detalle.setEntidadId(pi.getEntidadId());
            detalles.add(detalle);

            // For itemizing types, the "v" amount of each tax key is summed across lines into one
            // object, and line amounts are summed into the order totals.
            if (tipo.isDesglosarMaterial()) {
                // Preparamos los datos de los impuestos...
                for (String k : pi.getImpuestosJson().keySet()) {
                    // A tax entry without "v" counts as zero.
                    BigDecimal v = pi.getImpuestosJson().getJSONObject(k).optBigDecimal("v", NumericUtils.ZERO);
                    jsonObject.put(k, NumericUtils.bgAdd(jsonObject.optBigDecimal(k, NumericUtils.ZERO), v));
                }

                subtotal = NumericUtils.bgAdd(subtotal, pi.getSubtotal());
                descuento = NumericUtils.bgAdd(descuento, pi.getDescuento());
                impuestos = NumericUtils.bgAdd(impuestos, pi.getImpuestos());
                total = NumericUtils.bgAdd(total, pi.getTotal());
            }
        }

        OrdenServicioDto orden = new OrdenServicioDto();
        orden.setId(ordenId);
        orden.setClienteId(cliente.getId());
        orden.setTipoId(tipo.getId());
        orden.setFecha(fecha);
        orden.setResponsable(responsable);
        orden.setSerie(serie);
        orden.setFolio(folio);
        orden.setLugar(lugar);
        orden.setReporte(reporte);
        orden.setDescripcion(descripcion);
        // Return, diagnosis, observations and the service and material totals are sent as null
        // from this form.
        orden.setRetorno(null);
        orden.setDiagnostico(null);
        orden.setObservaciones(null);
        orden.setTotalServicio(null);
        orden.setTotalMateriales(null);
        orden.setSubtotal(subtotal);
        orden.setDescuento(descuento);
        orden.setImpuestos(impuestos);
        orden.setTotal(total);
        orden.setImpuestosJson(jsonObject.toString());

        // A new order is saved and its returned id is kept, so getOrdenId reports it afterwards.
        if (orden.getId() == 0)
            ordenId = ordenService.saveOrdenServicio(orden, detalles);
        else
            ordenService.deleteOrdenServicio(orden, detalles);
    }

    /**
     * Este manejador, no es un manejador para evento de AWT... es un
     * manejador para la atención del evento que interesa al formulario.
     */
    final void buscarProducto() {
        String criterio = productoSearchField.getText().trim();

        // Shorter text is rejected, and the text is selected for retyping.
        if (criterio.length() < 2) {
            JOptionPane.showMessageDialog(this, "Para buscar materiales se requieren al menos dos caracteres", "Mensaje", JOptionPane.ERROR_MESSAGE);
            productoSearchField.selectAll();
            productoSearchField.requestFocus();
            return;
        }

        int cantidad = 1;
        // The prefix is used only when the asterisk is not the first character and the prefix
        // parses to a positive quantity. For "3*ABC", if the prefix parses to 3, the quantity is 3
        // and the search text becomes "ABC". Otherwise the whole text is searched with quantity 1.
        int pos = StringUtils.indexOf(criterio, '*');
        if (pos > 0) {
            // Convertimos el operando a un valor numérico...
            int tmp = CurrencyUtils.parseQuantity(StringUtils.substring(criterio, 0, pos));
            if (tmp > 0) {
                cantidad = tmp;
                criterio = StringUtils.substring(criterio, pos + 1);
            }
        }

        // Primero intentamos encontrar el producto por su código de venta con
        // el criterio proporcionado...
        List<ProductoDto> tmpList = dataService.searchProductos(FilterFactory.toList(FilterFactory.eq("e.codigo", criterio)), Order.toList(Order.asc("e.codigo")), -1, -1);

        if (tmpList.size() == 0) {
            // Intentamos con el código interno...
            tmpList = dataService.searchProductos(FilterFactory.toList(FilterFactory.eq("e.codigointerno", criterio)), Order.toList(Order.asc("e.codigointerno")), -1, -1);
            // Description search is a contains match, and runs only for text longer than two
            // characters. Two-character text can therefore match only by exact code.
            if (tmpList.size() == 0 && criterio.length() > 2) {
                // Por último buscamos por la descripción...
                tmpList = dataService.searchProductos(FilterFactory.toList(FilterFactory.con("e.descripcion", criterio)), Order.toList(Order.asc("e.descripcion")), -1, -1);
            }
        }

        // A single match is used directly. Several matches go to the picker, and none fall through
        // to the not-found message.
        ProductoDto p = tmpList.size() == 1 ? tmpList.get(0) : null;
        boolean existenciaCargada = false;

        if (p == null) {
            if (tmpList.size() > 1) {
                // La búsqueda dio un resultado muy amplio...debemos seleccionar
                // el producto ya sea por su código o por el nombre del producto...
                if (productoPicker == null) {
                    // The picker gets the full product list sorted by clave, and is kept for later
                    // searches.
                    List productosVenta = dataService.listProductos(null, Order.toList(Order.asc("e.clave")), -1, -1);
                    productoPicker = new ProductoPicker(this, dataService, productosVenta, impuestos, true);
                }

                // Cancelling the picker leaves the search text and the table untouched.
                if (!productoPicker.choose(tmpList, almacen.getId(), true)) {
                    return;
                } else {
                    p = productoPicker.getSelected();
                    // The picker is asked for stock in the configured warehouse. Its selected
                    // product's minimo is used as is, and the lookup below is skipped.
                    existenciaCargada = true;
                }
            }
        }

        if (p == null) {
            productoSearchField.selectAll();
            productoSearchField.requestFocus();
            JOptionPane.showMessageDialog(this, "No se encontró ningún producto: " + criterio, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (p.isDeshabilitado())
            throw new RuntimeException("El producto encontrado '" + p.getDescripcion() + "' está marcado como deshabilitado");

        if (p.isNoSeVende())
            throw new RuntimeException("El producto encontrado '" + p.getDescripcion() + "' está marcado como no se vende");


        // Obtenemos la existencia del producto en el almacen predeterminado...
        if (!existenciaCargada) {
            List<Filter> pfs = FilterFactory.toList(FilterFactory.eq("e.producto_id", p.getId()));
            pfs.add(FilterFactory.eq("e.almacen_id", almacen.getId()));

            ExistenciaProductoDto pep = dataService.findExistencia(pfs);
            BigDecimal existencia = pep != null ? pep.getExistencia() : NumericUtils.ZERO;
            p.setMinimo(existencia);
        }

        // Generamos el factor de impuestos para el detalle de la venta...
        List<String> usos = CfdiTaxUtils.getProductoImpuestosKeys(p);
        BigDecimal tasaVenta = NumericUtils.ZERO;

        for (ImpuestoDto impuesto : impuestos) {
            if (usos.contains(impuesto.getNombreUnico())) {
                if (CurrencyUtils.isCuota(impuesto.getTipo()))
                    tasaVenta = CurrencyUtils.addCuota(tasaVenta, impuesto.getPorcentaje());
                else
                    tasaVenta = CurrencyUtils.addTasa(tasaVenta, impuesto.getPorcentaje());
            }
        }

        // Same factor formula as for loaded lines: rate / 100 + 1.
        BigDecimal factorVenta = NumericUtils.bgAdd(NumericUtils.bgDivide(tasaVenta, NumericUtils.ONE_HUNDRED), NumericUtils.ONE);

        // Se nos provee la lista del resto de las listas de
        // precios que tiene este producto...
        List<ListaPrecioProductoDto> precios = dataService.listPreciosProducto(FilterFactory.toList(FilterFactory.eq("e.producto_id", p.getId())), null, -1, -1);

        // Tambien se agrega el precio predeterminado con
        // clave 0 a la lista...
        ListaPrecioProductoDto predet = new ListaPrecioProductoDto();
        predet.setCostoVenta(p.getCostoVenta());
        precios.add(0, predet);

        // Calculamos los precios con impuestos y sin ellos...
        // y guardamos los resultados en el mapa...
        Map<Integer, ProductoPrecioSupport> map = new HashMap<>();
        for (ListaPrecioProductoDto tmpPrecio : precios) {
            ProductoPrecioSupport pp = new ProductoPrecioSupport();

            if (p.isIncluyeImpuestos()) {
                // El precio proporcionado YA INCLUYE impuestos y necesitamos
                // el precio sin impuestos...
                pp.setSinImpuestos(CurrencyUtils.roundMoney(NumericUtils.bgDivide(tmpPrecio.getCostoVenta(), factorVenta)));
                pp.setConImpuestos(tmpPrecio.getCostoVenta());
            } else {
                pp.setSinImpuestos(tmpPrecio.getCostoVenta());
                pp.setConImpuestos(CurrencyUtils.roundMoney(NumericUtils.bgMuliply(tmpPrecio.getCostoVenta(), factorVenta)));
            }

            map.put(tmpPrecio.getListaPrecioId(), pp);
        }

        preciosCache.put(p.getId(), map);

        // The field is cleared before the line is added, ready for the next search.
        productoSearchField.setText(null);
        productoSearchField.requestFocus();
        ProductoPrecioSupport precio = getPrecio(p.getId());

        ProductoVentaInfoSupportDto pvsi = new ProductoVentaInfoSupportDto();
        pvsi.setId(p.getId());
        pvsi.setCodigo(p.getCodigo());
        pvsi.setCodigoInterno(p.getCodigoInterno());
        pvsi.setUnidad(p.getUnidad());
        pvsi.setDescripcion(p.getDescripcion());
        pvsi.setExistencia(p.getMinimo());
        pvsi.setCantidad(NumericUtils.newBg(cantidad));
        pvsi.setPrecio(precio.getSinImpuestos());
        // Amounts start at zero and are filled in by calcularLinea below.
        pvsi.setSubtotal(NumericUtils.ZERO);
        pvsi.setDescuento(NumericUtils.ZERO);
        pvsi.setImpuestos(NumericUtils.ZERO);
        pvsi.setTotal(NumericUtils.ZERO);
        pvsi.setImpuestosJson(new JSONObject());
        pvsi.setTasa(tasaVenta);
        pvsi.setFactor(factorVenta);
        pvsi.setOtraVentaId(0);
        pvsi.setGrupoId(p.getGrupoId());
        pvsi.setGrupo(p.getGrupoNombre());
        pvsi.setEntidadId(0);
        pvsi.setValoresCache(null);

        // Preparamos los datos de los impuestos...
        for (ImpuestoDto impuesto : impuestos) {
            if (usos.contains(impuesto.getNombreUnico())) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("b", NumericUtils.ZERO);
                jsonObject.put("s", impuesto.getSiglas());
                jsonObject.put("pos", impuesto.getPosicion());
                jsonObject.put("por", impuesto.getPorcentaje());
                jsonObject.put("t", impuesto.getTipo());
                jsonObject.put("l", impuesto.isLocal());
                jsonObject.put("v", NumericUtils.ZERO);
                pvsi.getImpuestosJson().put(impuesto.getNombreUnico(), jsonObject);
            }
        }

        calcularLinea(pvsi);
        // The new line is appended as the last row, which is then selected and scrolled into view.
        productosTable.getPojoModel().insertPojo(pvsi);

        int row = productosTable.getRowCount() - 1;
        productosTable.setRowSelectionInterval(row, row);
        productosTable.scrollRectToVisible(new Rectangle(productosTable.getCellRect(row, 0, true)));
        actualizarTotal();
    }

    /**
     * Habilita el formulario para proporcionar los datos del cliente y lo almacena en la base de datos.
     */
    final void agregarCliente() {
        PersonaDto p = new PersonaDto();

        p.setNombre("");
        p.setRfc("");
        p.setCurp("");
        p.setCliente(true);
        p.setNumeroCliente(null);
        p.setProveedor(false);
        p.setNumeroProveedor(null);
        p.setTipoProveedor(null);
        p.setTipoServicio(null);
        ClientEditorDialog dialog = new ClientEditorDialog(this, facade, dataService, ordenService);
        dialog.setTitle("Cliente");
        dialog.setSubtitle("Rellene la información correspondiente");
        dialog.buildLayout();
        configurarAtajoRfc(dialog);
        dialog.setCaption("Agregar Cliente");

        if (dialog.edit(p)) {
            // Buscamos al nuevo cliente en la BD para cargar toda su información...
            int id = dialog.getSavedId();
            p = dataService.findPersona(FilterFactory.toList(FilterFactory.eq("e.id", id)));
            clienteSelector.getItems().add(p);
            clienteSelector.select(p);
        }
    }

    /**
     * ENTER on the editor's root panel, while that panel has focus, runs ValidarRfcAction with
     * this form and the dialog.
     */
    private void configurarAtajoRfc(ClientEditorDialog dialog) {
        // Agregamos un atajo al campo de RFC para validar la lista de clientes...
        KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ENTER");
        dialog.getRootPanel().getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "checkRfc");
        dialog.getRootPanel().getActionMap().put("checkRfc", new ValidarRfcAction(this, dialog));
    }

    /**
     * Opens the line editor for the selected row and does nothing without a selection. On
     * acceptance it copies quantity, price and discount back, recalculates the line and the total,
     * and returns focus to the search field.
     */
    final void editarProducto() {
        int row = productosTable.getSelectedRow();

        if (row < 0)
            return;

        ProductoVentaInfoSupportDto linea = (ProductoVentaInfoSupportDto) productosTable.getPojoModel().getPojo(row);

        // Created once and reused. Price changes and discounts follow the cash register's
        // settings, and both are allowed when there is no cash register.
        if (productoEditor == null)
            productoEditor = new ProductoEditor(this, caja != null ? caja.isModificarPrecio() : true, caja != null ? caja.isPermitirDescuentos() : true);

        if (productoEditor.edit(linea, NumericUtils.ZERO, false)) {
            linea.setCantidad(productoEditor.getCantidad());
            linea.setPrecio(productoEditor.getPrecio());
            linea.setDescuento(productoEditor.getDescuento());
            calcularLinea(linea);
            productosTable.getPojoModel().replacePojo(linea, row);
            actualizarTotal();
            productoSearchField.requestFocus();
        }
    }

    /**
     * Deletes the selected row, updates the total and moves the selection to the row that took its
     * place. When the last row was removed, the selection moves to the new last row.
     */
    final void quitarProducto() {
        int rowIndex = productosTable.getSelectedRow();

        if (rowIndex < 0)
            return;

        productosTable.getPojoModel().deletePojo(rowIndex);
        actualizarTotal();

        int rows = productosTable.getRowCount();
        int nextIndex;

        // With 3 rows, deleting row 2 leaves last index 1, which is less than 2, so row 1 is
        // selected. Deleting row 0 leaves last index 1, which is not less than 0, so row 0 is
        // selected.
        if (rows > 0)
            if (--rows < rowIndex)
                nextIndex = rowIndex - 1;
            else
                nextIndex = rowIndex;
        else
            nextIndex = -1;

        if (nextIndex >= 0)
            productosTable.setRowSelectionInterval(nextIndex, nextIndex);

        productoSearchField.requestFocus();
    }

    /**
     * Amount is quantity times price, rounded. Taxes are computed on the amount minus the
     * discount, and the total is that base plus the taxes.
     */
    private void calcularLinea(ProductoVentaInfoSupportDto linea) {
        linea.setSubtotal(CurrencyUtils.roundMoney(NumericUtils.bgMuliply(linea.getCantidad(), linea.getPrecio())));
        // The discount reduces the tax base as well as the total. For example, 2 × 50 = 100 with a
        // discount of 10 leaves a base of 90.
        BigDecimal subtotal = NumericUtils.bgDel(linea.getSubtotal(), linea.getDescuento());

        // Taxes are recalculated whenever the line carries taxes in its JSON, including when a
        // traslado and a retention of equal percentage cancel out.
        if (linea.getImpuestosJson().length() > 0) {
            if (Helper.isDiff(linea.getUltimoPrecio(), linea.getPrecio()))
                linea.setUltimoPrecio(linea.getPrecio());

            // Taxes are recomputed from zero on every call, so repeated calls do not accumulate. A
            // line with an empty tax JSON keeps whatever tax amount it already had.
            linea.setImpuestos(NumericUtils.ZERO);

            for (String key : linea.getImpuestosJson().keySet()) {
                JSONObject e = linea.getImpuestosJson().getJSONObject(key);
                // Each tax is the rounded share of the base for its "por" percentage. It is
                // combined as a cuota or a tasa according to its "t" value.
                BigDecimal impuesto = CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(subtotal, e.getBigDecimal("por")));

                if (CurrencyUtils.isCuota(e.getString("t")))
                    linea.setImpuestos(CurrencyUtils.addCuota(linea.getImpuestos(), impuesto));
                else
                    linea.setImpuestos(CurrencyUtils.addTasa(linea.getImpuestos(), impuesto));

                // Each computed value and its base are written back into the entry. guardarOrden
                // later sums the "v" values per key and stores the JSON text.
                e.put("v", impuesto);
                e.put("b", subtotal);
            }
        }

        linea.setTotal(NumericUtils.bgAdd(subtotal, linea.getImpuestos()));
    }

    // Recalcula el total de la orden...
    private void actualizarTotal() {
        BigDecimal total = NumericUtils.ZERO;

        for (int i = 0; i < productosTable.getRowCount(); i++)
            total = NumericUtils.bgAdd(total, ((ProductoVentaInfoSupportDto) productosTable.getPojoModel().getPojo(i)).getTotal());

        totalField.setValue(total);
    }

}
