/*
 * Swing dialog that creates or edits a service order: the user picks a client, an order type, a
 * responsible person, a date and a place, writes the report and the description, and builds a
 * table of material lines whose prices and taxes are computed locally. cargarOrden builds the
 * layout, fills the widgets from an existing order when one is given, then attaches the listeners
 * and key bindings and shows the dialog. onConfirm validates the widgets and sends the order and
 * its lines to RecordService for insert or update. Per-product prices are kept in preciosCache,
 * keyed by product id and then by price list id; cargarOrden and buscarProducto fill it, and
 * obtenerPrecio reads it whenever lines are repriced. Each line's taxes live in its impuestosJson
 * object, whose per-tax entries recalcularLinea rewrites and onConfirm adds up into the order
 * totals.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoPrecioSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.LeadingZeroTextField;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.EditableComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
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

/**
 * Form dialog for one service order; a single instance handles either a new order (ordenId 0) or
 * an existing one, and ordenId holds the saved id after confirming.
 */
public class OrdenServicioForm extends FormDialog {

	/**
	 * Services injected by the caller: catalogService does every lookup in this form, orderService
	 * does the save, and all three are handed on to the client dialog in agregarCliente.
	 */
	DataAccess dataService;
	CatalogoDao catalogService;
	RecordService orderService;
	/**
	 * Both flags are only passed on to the line editing dialog in editarLinea.
	 */
	boolean creating;
	boolean allowPriceEdit;

	AutoCompletePanel<PersonaDto> clienteSelector;
	AutoCompletePanel<TipoOrdenServicioDto> tipoSelector;
	JXDatePicker fechaPicker;
	JComboBox<String> responsableCombo;
	JTextField serieField;
	JTextField folioField;
	JTextArea reporteArea;
	JTextArea descripcionArea;
	JComboBox<String> lugarCombo;
	JFormattedTextField formattedField;
	JComboBox<NamedObject> listaPrecioCombo;
	LeadingZeroTextField productoSearchField;
	PojoTable productosTable;
	BigDecimalTextField totalField;

	/**
	 * Warehouse whose stock is shown for products found directly by search; it is taken from the
	 * configuration in createContent, or is an empty instance when no warehouse is configured.
	 */
	AlmacenProductoDto almacen;
	/**
	 * Maps product id to price list id to a price pair (without and with taxes); the product's own
	 * sale price is expected under list id 0, which obtenerPrecio uses as fallback. Every row in
	 * the table needs an entry here before it is repriced.
	 */
	Map<Integer, Map<Integer, ProductoPrecioSupport>> preciosCache;
	/**
	 * Taxes listed under the key Factura; their catalog percentages and types drive the line tax
	 * rates and the per-line tax JSON.
	 */
	List<ImpuestoDto> impuestos;
	/**
	 * Each dialog is created on first use and reused for later searches or edits.
	 */
	ProductoSelectorDialog seleccionProducto;
	VentaInformacionDialog lineaDialog;
	/**
	 * Series and folio of the loaded order; actualizarFolio restores the folio only while the
	 * series still matches serieAnterior, and onConfirm checks the folio only in that case.
	 */
	String serieAnterior;
	int folioAnterior;
	/**
	 * 0 for a new order; cargarOrden sets it from the loaded order and onConfirm from the id
	 * returned by saveOrdenServicio.
	 */
	int ordenId;

	/**
	 * Only stores the services and flags and sets the titles; no widget exists yet, since they are
	 * all assigned in createContent.
	 */
	public OrdenServicioForm(final Window aOwner, final DataAccess dataService, final CatalogoDao catalogService,
		final RecordService orderService, final boolean creating, final boolean allowPriceEdit) {

		super(aOwner);
		this.dataService = dataService;
		this.catalogService = catalogService;
		this.orderService = orderService;
		this.creating = creating;
		this.allowPriceEdit = allowPriceEdit;
		setTitle("Orden de Servicio");
		setFormTitle("displayName");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {

		// Only persons flagged as clients, sorted by name; cargarOrden looks the loaded order's
		// client up in this list.
		final List<PersonaDto> clientes = catalogService.findPersonas(
			FilterBuilders.eq("e.cliente", Boolean.TRUE),
			CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		// Only enabled order types are offered; cargarOrden expects the loaded order's type to be
		// among them.
		final List<TipoOrdenServicioDto> tipos = catalogService.findTiposOrdenServicio(
			FilterBuilders.eq("e.deshabilitado", Boolean.FALSE),
			CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		final List<String> responsables = catalogService.listNombresSecundarios();
		// Enabled price lists become id and name pairs for the combo; the id is the second-level
		// key used in preciosCache.
		final List<NamedObject> listas_precios = catalogService.findListasPrecio(
			FilterBuilders.eq("e.habilitada", Boolean.TRUE),
			CollectionUtils.toList(Order.asc("e.nombre")), -1, -1).stream().map(a -> {
				return
					new NamedObject(a.getId(), a.getNombre());
			}).collect(Collectors.toList());
		// Id 0 stands for the product's own sale price
		listas_precios.add(0, new NamedObject(0, "Predeterminada"));
		impuestos = catalogService.listImpuestosPorClave("Factura");

		// Configuration object read by key; its entry "0", when present, is the id of the
		// warehouse used for stock lookups in buscarProducto.
		final JSONObject configuracion = catalogService.jsonObjetoPorClave("__707__");
		almacen = configuracion.has("0")
			? catalogService.findAlmacenProducto(FilterBuilders.byId(configuracion.getInt("0")))
			: new AlmacenProductoDto();
		// Presence of a second configuration key decides the flag passed to the product search
		// field.
		final boolean formatoCodigoProducto = catalogService.existePorClave("__720__");
		clienteSelector = new AutoCompletePanel<>(PersonaDto.class, clientes, new PojoColumn[] {
			new DefaultPojoColumn("rfc", "RFC").setSize("100"),
			new DefaultPojoColumn("nombre", "Nombre").setSize("500")
		}, new PersonaTextFormatter(this));
		tipoSelector = new AutoCompletePanel<>(TipoOrdenServicioDto.class, tipos, new PojoColumn[] {
			new DefaultPojoColumn("nombre", "Nombre").setSize("250"),
			new DefaultPojoColumn("serie", "Serie").setSize("100"),
			new DefaultPojoColumn("reparacion", "Reparación").setSize("100"),
			new DefaultPojoColumn("desglosarServicio", "D. Servicio").setSize("100"),
			new DefaultPojoColumn("desglosarMaterial", "D. Material").setSize("100")
		}, new ServiceTypeTextProvider(this));
		fechaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		responsableCombo = GuiUtils.createComboBox(responsables);
		serieField = GuiUtils.createTextField();
		folioField = GuiUtils.createTextField();
		reporteArea = GuiUtils.createTextArea();
		descripcionArea = GuiUtils.createTextArea();
		lugarCombo = GuiUtils.createComboBox();

		formattedField = new JFormattedTextField();
		listaPrecioCombo = GuiUtils.createComboBox(listas_precios);
		productoSearchField = new LeadingZeroTextField(formatoCodigoProducto);
		totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		preciosCache = new HashMap<>();
		
		// Autocompletion on the price list combo; changing its selection reprices every line once
		// cargarOrden has added the listener.
		GuiUtils.makeAutocompletionComboBox(listaPrecioCombo);
		// Responsible person and place accept free text as well as the listed names; onConfirm
		// reads the selected item as a String.
		new EditableComboBoxAutoCompletion(responsableCombo);
		responsableCombo.setEditable(true);

		new EditableComboBoxAutoCompletion(lugarCombo);
		lugarCombo.setEditable(true);

		final List<PojoColumn> columnas = new ArrayList<>();
		columnas.add(new DefaultPojoColumn("codigo", "Código", "Código del producto"));
		columnas.add(new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto"));
		columnas.add(
			new DefaultPojoColumn("existencia", "Exist.", "Existencia del producto",
				CellRendererFactory.of(FormatUtils.ExcelFormat)));
		columnas.add(
			new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad solicitada para venta",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columnas.add(
			new DefaultPojoColumn("precio", "Precio", "Precio unitario de venta",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columnas.add(
			new DefaultPojoColumn("subtotal", "Importe", "Importe del producto (antes de impuestos)",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columnas.add(
			new DefaultPojoColumn("descuento", "Descuento", "Monto del descuento",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columnas.add(
			new DefaultPojoColumn("impuestos", "Impuestos", "Suma de impuestos cobrados",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columnas.add(new DefaultPojoColumn(
			"total", "Total", "Monto total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		final PojoColumn[] columns = columnas.toArray(new PojoColumn[columnas.size()]);
		// Sorting is off and only one row can be selected, so a view row index is also the model
		// index used by editarLinea, eliminarLinea and the repricing loops.
		productosTable = new PojoTable(ProductoVentaInfoSupportDto.class, columns, false, false);
		productosTable.setSortingType(PojoTable.SORTING_DISABLED);
		productosTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		productosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
		// Starts with an empty local list; cargarOrden swaps in the loaded lines and
		// buscarProducto inserts new ones.
		productosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
		final JScrollPane tablaScroll = new JScrollPane(productosTable);
		// getParent is the scroll pane's viewport, available once the table sits in the
		// JScrollPane above; it paints the area below the rows white.
		productosTable.getParent().setBackground(Color.WHITE);

		final JPanel clientePanel = new JPanel(new MigLayout("insets 0", "[grow]2[]"));
		clientePanel.add(clienteSelector, "growx");
		clientePanel.add(GuiUtils.createButton(new NuevoClienteAction(this)));

		final JPanel materialesPanel = new JPanel(new MigLayout("insets 0", "[][]10[250!][fill,grow]", "[][]"));
		materialesPanel.add(GuiUtils.createSimpleLabel("Lista de Precios"), "al r, span 2");
		materialesPanel.add(listaPrecioCombo, "growx, wrap");
		materialesPanel.add(GuiUtils.createButton(new EditMaterialAction(this)));
		materialesPanel.add(GuiUtils.createButton(new DeleteItemAction(this)));
		materialesPanel.add(productoSearchField, "growx");
		materialesPanel.add(
			GuiUtils.createSimpleLabel("Escriba y presione ENTER para buscar por código o descripción"), "wrap");

		final JPanel totalPanel = new JPanel(new MigLayout("insets 0"));
		totalPanel.add(GuiUtils.createColoredBoldSizedLabel("Total de los Materiales", Color.blue, 16));
		// The materials total is display only and is written by recalcularTotal.
		totalPanel.add(GuiUtils.setReadOnly(totalField), "w 150!");
		totalField.setFont(new Font(null, Font.BOLD, 16));

		final JPanel formPanel = new JPanel(
			new MigLayout(
				"insets 10", "[]3[250!]5[70!]2[105!]2[120!]2[100!]0[fill,grow]",
				"[]3[]3[]3[]3[]3[]3[]3[]3[150,fill,grow]3[]15[]"));
		formPanel.add(GuiUtils.createBoldLabel("Cliente (*)"), "r");
		formPanel.add(clientePanel, "span 5, growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Tipo de Orden (*)"), "r");
		formPanel.add(tipoSelector, "growx");
		formPanel.add(GuiUtils.createBoldLabel("Serie (*)"), "r");
		formPanel.add(GuiUtils.setReadOnly(serieField), "growx");
		formPanel.add(GuiUtils.createBoldLabel("Folio (*)"), "r");
		formPanel.add(GuiUtils.setReadOnly(folioField), "growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Responsable (*)"), "r");
		formPanel.add(responsableCombo, "growx");
		formPanel.add(GuiUtils.createBoldLabel("Fecha (*)"), "r");
		formPanel.add(fechaPicker, "growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Lugar del Servicio (*)"), "r");
		formPanel.add(lugarCombo, "span 5, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Reporte del Cliente"), "r");
		// The report area starts read-only; aplicarTipoOrden makes it editable for repair types.
		formPanel.add(new JScrollPane(GuiUtils.setReadOnly(reporteArea)), "span 5, h 60!, grow, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Descripción del Servicio"), "r");
		formPanel.add(new JScrollPane(descripcionArea), "span 5, h 60!, grow, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Listado de Materiales Incluidos en la Orden"), "al l, span, wrap");
		formPanel.add(materialesPanel, "span 6, grow, wrap");
		formPanel.add(tablaScroll, "span, grow, wrap");
		formPanel.add(totalPanel, "span 3, al r, wrap");
		formPanel.add(createAcceptCancelPanel(), "span, al c");
		// Enter moves focus from field to field in form order, ending in the product search field,
		// where cargarOrden binds Enter to its own action.
		bindEnterNavigation(clienteSelector.getSearchField(), tipoSelector.getSearchField());
		bindEnterNavigation(tipoSelector.getSearchField(), serieField);
		bindEnterNavigation(serieField, folioField);
		bindEnterNavigation(folioField, responsableCombo);
		bindEnterNavigation((JComponent) responsableCombo.getEditor().getEditorComponent(), fechaPicker);
		bindEnterNavigation(fechaPicker.getEditor(), lugarCombo);
		bindEnterNavigation((JComponent) lugarCombo.getEditor().getEditorComponent(), reporteArea);
		bindEnterNavigation(reporteArea, descripcionArea);
		bindEnterNavigation(descripcionArea, productoSearchField);
		return formPanel;
	}

	/**
	 * Refills the place combo with the names stored for the selected client; with no client the
	 * combo stays empty, and a place typed earlier is discarded.
	 */
	private void cargarLugares() {

		lugarCombo.removeAllItems();
		if (clienteSelector.getValue() != null)
			catalogService.listNombresPorIndice(clienteSelector.getValue().getId()).forEach(a -> lugarCombo.addItem(a));
	}

	/**
	 * Applies the selected order type: copies its series, fills the description from the type only
	 * when the description is blank so typed text is kept, clears series and report when no type
	 * is selected, updates the folio, enables the report only for repair types and reprices all
	 * lines.
	 */
	private void aplicarTipoOrden() {

		if (tipoSelector.getValue() != null) {
			final TipoOrdenServicioDto tipo = tipoSelector.getValue();
			serieField.setText(tipo.getSerie());
			if (descripcionArea.getText().trim().length() == 0)
				descripcionArea.setText(tipo.getDescripcion());
		} else {
			serieField.setText(null);
			reporteArea.setText(null);
		}
		// Must follow the series update, since actualizarFolio compares the new series with
		// serieAnterior.
		actualizarFolio();
		reporteArea.setEditable(tipoSelector.getValue() != null && tipoSelector.getValue().isReparacion());
		recalcularLineas();
	}

	/**
	 * Only acts on an existing order; for a new order the folio field is left as it is. Example:
	 * an order loaded with series A and folio 15 shows 15 again when a type with series A is
	 * chosen, while a type with series B empties the folio and makes it read-only.
	 */
	private void actualizarFolio() {

		// When editing, the original folio is only kept while the series stays the same
		if (ordenId > 0) {
			final String s = serieField.getText().trim();
			if (tipoSelector.getValue() != null && s.equals(serieAnterior)) {
				folioField.setText(Integer.toString(folioAnterior));
				folioField.setEditable(true);
			} else {
				folioField.setText(null);
				folioField.setEditable(false);
			}
		}
	}

	/**
	 * Returns the price pair of a product for the selected price list, or the default entry under
	 * key 0 when the product has no price in that list. Precondition: preciosCache already holds
	 * the product and an item is selected in the combo.
	 */
	private ProductoPrecioSupport obtenerPrecio(final int pid) {

		final NamedObject lista = (NamedObject) listaPrecioCombo.getSelectedItem();
		ProductoPrecioSupport ps = preciosCache.get(pid).get(lista.getId());
		if (ps == null)
			ps = preciosCache.get(pid).get(0);
		return ps;
	}

	/**
	 * Reprices every line from the currently selected list and recomputes its taxes and amounts,
	 * so a price typed in the line dialog is replaced by the list price here. With an empty table
	 * nothing runs, not even recalcularTotal.
	 */
	private void recalcularLineas() {

		if (productosTable.getRowCount() > 0) {
			for (int i = 0; i < productosTable.getRowCount(); i++) {
				final ProductoVentaInfoSupportDto venta = (ProductoVentaInfoSupportDto) productosTable
					.getPojoModel().getPojo(i);
				venta.setPrecio((obtenerPrecio(venta.getId())).getSinImpuestos());
				recalcularLinea(venta);
				productosTable.getPojoModel().updatePojo(venta);
			}
			recalcularTotal();
		}
	}

	/**
	 * Builds the form, fills it from orden when it is not null, then attaches listeners and key
	 * bindings and shows the dialog, returning what showDialog returns. With a null orden the form
	 * opens empty for a new order; productos_orden is only read when orden is not null.
	 */
	public boolean cargarOrden(final OrdenServicioDto orden, final List<ProductoOrdenServicioDto> productos_orden) {

		// Runs first so the widgets exist before any of them is filled.
		buildLayout();
		if (orden != null) {
			ordenId = orden.getId();

			// The order's client and type must be present in the lists loaded by createContent;
			// get() throws NoSuchElementException otherwise.
			final PersonaDto cliente = clienteSelector.getItems().stream().filter(a -> a.getId() == orden.getClienteId())
				.findFirst().get();
			final TipoOrdenServicioDto tipo = tipoSelector.getItems().stream().filter(a -> a.getId() == orden.getTipoId())
				.findFirst().get();

			// Listeners are not attached yet, so places and type settings are applied by hand. At
			// this point ordenId is set but serieAnterior is not, so actualizarFolio clears the
			// folio, and the table is still empty, so no repricing happens; the lines below then
			// restore series and folio from the order.
			clienteSelector.select(cliente);
			cargarLugares();
			tipoSelector.select(tipo);
			aplicarTipoOrden();
			serieField.setText(orden.getSerie());
			folioField.setText(Integer.toString(orden.getFolio()));
			responsableCombo.setSelectedItem(orden.getResponsable());
			fechaPicker.setDate(orden.getFecha());
			reporteArea.setText(StringUtils.trimToNull(orden.getReporte()));
			descripcionArea.setText(orden.getDescripcion());
			serieAnterior = orden.getSerie();
			folioAnterior = orden.getFolio();
			// Re-enables the folio that actualizarFolio made read-only during aplicarTipoOrden.
			folioField.setEditable(true);

			if (productos_orden.size() > 0) {
				// Products and stock movements are fetched in one query each and indexed by id;
				// only lines with a positive movement id have a movement.
				final List<Integer> pids = productos_orden.stream().map(a -> a.getProductoId())
					.collect(Collectors.toList());
				final List<Integer> mids = productos_orden.stream().filter(a -> a.getMovimientoId() > 0)
					.map(a -> a.getMovimientoId()).collect(Collectors.toList());
				final Map<Integer, ProductoDto> productos = catalogService
					.findProductos(FilterBuilders.eq("e.id", pids), null, -1, -1).stream()
					.collect(Collectors.toMap(a -> a.getId(), a -> a));
				Map<Integer, ProductoMovimientoDto> movimientos = null;

				if (mids.size() > 0)
					movimientos = catalogService.findMovimientosProducto(FilterBuilders.eq("e.id", mids), null, -1, -1).stream()
						.collect(Collectors.toMap(a -> a.getId(), a -> a));

				final List<ProductoVentaInfoSupportDto> lineas = new ArrayList<>();

				// Rebuilds each stored line as a table row, keeping the saved price, amounts and
				// tax JSON instead of recomputing them.
				for (final ProductoOrdenServicioDto linea2 : productos_orden) {
					final ProductoDto producto = productos.get(linea2.getProductoId());

					BigDecimal existencia_producto = NumericUtils.ZERO;
					int etiquetas_id = 0;
					String valores_etiquetas_cache = null;
					// Stock is read from the warehouse of the line's movement, not from the
					// configured warehouse; lines without a movement show zero stock and entity id
					// 0.
					if (linea2.getMovimientoId() > 0 && movimientos != null) {
						final ProductoMovimientoDto movimiento = movimientos.get(linea2.getMovimientoId());
						final ExistenciaProductoDto existencia_almacen = catalogService
							.findExistencia(CollectionUtils.toList(FilterFactory.eq("e.producto_id", producto.getId()),
								FilterFactory.eq("e.almacen_id", movimiento.getAlmacenId())));
						existencia_producto = existencia_almacen != null ? existencia_almacen.getExistencia()
							: NumericUtils.ZERO;
						etiquetas_id = movimiento.getEntidadId();
						valores_etiquetas_cache = movimiento.getEntidadAtributos();
					}

					final ProductoVentaInfoSupportDto linea = new ProductoVentaInfoSupportDto();
					linea.setId(linea2.getProductoId());
					linea.setCodigo(linea2.getProductoCodigo());
					linea.setCodigoInterno(linea2.getProductoCodigoInterno());
					linea.setUnidad(linea2.getProductoUnidad());
					linea.setDescripcion(linea2.getProductoDescripcion());
					linea.setExistencia(existencia_producto);
					linea.setCantidad(linea2.getCantidad());
					// ultimoPrecio starts equal to the stored price; recalcularLinea moves it
					// along when the price changes on a taxed line.
					linea.setUltimoPrecio(linea2.getPrecio());
					linea.setPrecio(linea2.getPrecio());
					linea.setSubtotal(linea2.getImporte());
					linea.setDescuento(linea2.getDescuento());
					linea.setImpuestos(linea2.getImpuestos());
					linea.setTotal(linea2.getTotal());
					linea.setImpuestosJson(new JSONObject(linea2.getImpuestosJson()));
					linea.setTasa(null);
					linea.setFactor(null);
					linea.setOtraVentaId(0);
					linea.setGrupoId(producto.getGrupoId());
					linea.setGrupo(producto.getGrupoNombre());
					linea.setEntidadId(etiquetas_id);
					linea.setValoresCache(valores_etiquetas_cache);
					// Keeps the stored line id so onConfirm sends it back as the line id.
					linea.setProductoVentaId(linea2.getId());
					lineas.add(linea);

					// The rate is rebuilt from the taxes present in the stored JSON, using each
					// tax's current catalog percentage: traslado types add and the others
					// subtract. Example: 16 and a retained 4 give 12, so the factor is 12 / 100 +
					// 1 = 1.12.
					BigDecimal tasa = NumericUtils.ZERO;
					for (final ImpuestoDto impuesto : impuestos) {
						if (linea.getImpuestosJson().has(impuesto.getNombreUnico())) {
							if (CfdiReportUtils.isTrasladoType(
								linea.getImpuestosJson().getJSONObject(impuesto.getNombreUnico()).getString("t")))
								tasa =
									CfdiReportUtils.sumAmounts(tasa, new BigDecimal[] { impuesto.getPorcentaje() });
							else
								tasa = CfdiReportUtils.subtractAmounts(tasa,
									new BigDecimal[] { impuesto.getPorcentaje() });
						}
					}
					linea.setTasa(tasa);
					linea.setFactor(
						NumericUtils.bgAdd(NumericUtils.bgDivide(tasa, NumericUtils.ONE_HUNDRED), NumericUtils.ONE));

					// Prices are loaded once per product even if it appears on several lines,
					// using the factor of the first line that has it.
					if (!preciosCache.containsKey(producto.getId())) {
						final List<ListaPrecioProductoDto> precios_producto = catalogService.findListasPrecioProducto(
							CollectionUtils.toList(FilterFactory.eq("e.producto_id", producto.getId())), null,
							-1, -1);
						// The default entry carries the product's own sale price, goes first and
						// is stored under its listaPrecioId like the others.
						final ListaPrecioProductoDto predeterminado = new ListaPrecioProductoDto();
						predeterminado.setCostoVenta(producto.getCostoVenta());
						precios_producto.add(0, predeterminado);
						final Map<Integer, ProductoPrecioSupport> precios = new HashMap<>();

						for (final ListaPrecioProductoDto precio2 : precios_producto) {
							final ProductoPrecioSupport precio = new ProductoPrecioSupport();
							// When the catalog price includes taxes, the net price is price /
							// factor rounded to 2 decimals; otherwise the gross price is price ×
							// factor rounded. Example: 112.00 with factor 1.12 gives 100.00 net.
							if (producto.isIncluyeImpuestos()) {
								precio.setSinImpuestos(
									CfdiReportUtils
										.round2(NumericUtils.bgDivide(precio2.getCostoVenta(), linea.getFactor())));
								precio.setConImpuestos(precio2.getCostoVenta());
							} else {
								precio.setSinImpuestos(precio2.getCostoVenta());
								precio.setConImpuestos(
									CfdiReportUtils
										.round2(NumericUtils.bgMuliply(precio2.getCostoVenta(), linea.getFactor())));
							}
							precios.put(precio2.getListaPrecioId(), precio);
						}
						preciosCache.put(producto.getId(), precios);
					}
				}
				// The loaded lines replace the empty list set in createContent.
				productosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(lineas));
			}
			// Runs even with no lines, so the total shows zero.
			recalcularTotal();
		}

		// From here on runs for new and existing orders alike; listeners are attached only now,
		// after loading.
		folioField.addKeyListener(new SoloNumerosKeyListener());
		clienteSelector.addPropertyChangeListener("elemento", e -> {
			cargarLugares();
		});
		tipoSelector.addPropertyChangeListener("elemento", e -> {
			aplicarTipoOrden();
		});
		listaPrecioCombo.addActionListener(e -> {
			recalcularLineas();
		});

		// Enter, Up and Down act only while the search field has focus; F3 and F4 work anywhere in
		// the window.
		final KeyStroke ENTER = KeyStroke.getKeyStroke("pressed ENTER"),
			UP = KeyStroke.getKeyStroke("pressed UP"),
			DOWN = KeyStroke.getKeyStroke("pressed DOWN"),
			F3 = KeyStroke.getKeyStroke("pressed F3"),
			F4 = KeyStroke.getKeyStroke("pressed F4");

		productoSearchField.getInputMap(JComponent.WHEN_FOCUSED).put(ENTER, "agregarProducto");
		productoSearchField.getInputMap(JComponent.WHEN_FOCUSED).put(UP, "RowSelectedUp");
		productoSearchField.getInputMap(JComponent.WHEN_FOCUSED).put(DOWN, "RowSelectedDown");
		productoSearchField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(F3, "CambiarCantidad");
		productoSearchField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(F4, "QuitarProducto");
		productoSearchField.getActionMap().put("agregarProducto", new AgregarProductoAction(this));
		productoSearchField.getActionMap().put("RowSelectedUp", new ReloadAction3(this));
		productoSearchField.getActionMap().put("RowSelectedDown", new ReportButtonAction(this));
		productoSearchField.getActionMap().put("CambiarCantidad", new EditMaterialAction(this));
		productoSearchField.getActionMap().put("QuitarProducto", new DeleteItemAction(this));
		productosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new RefreshListener(this));
		return showDialog();

	}

	public int getOrdenId() {

		return ordenId;
	}

	/**
	 * Validates the widgets in form order and stops at the first failure by throwing
	 * RuntimeException with the message to show; on success it builds the order and its lines and
	 * saves or updates them.
	 */
	@Override
	public void onConfirm() {

		final PersonaDto cliente = clienteSelector.getValue();
		if (cliente == null)
			throw new RuntimeException("El cliente es requerido");
		final TipoOrdenServicioDto tipo = tipoSelector.getValue();
		if (tipo == null)
			throw new RuntimeException("El tipo de orden es requerido");
		final String serie = serieField.getText().trim();
		final int folio = FormUtils.parseIntField(folioField);

		// The folio is only checked when editing and the series is unchanged, ignoring case;
		// otherwise it is sent as parsed.
		if (ordenId > 0 && serie.equalsIgnoreCase(serieAnterior) && folio <= 0)
			throw new RuntimeException("El folio debe ser mayor que cero");
		final String responsable = StringUtils.trimToNull((String) responsableCombo.getSelectedItem());
		if (responsable == null)
			throw new RuntimeException("El responsable es requerido");
		final Date fecha = fechaPicker.getDate();
		if (fecha == null)
			throw new RuntimeException("La fecha del servicio es requerida");
		final String lugar = StringUtils.trimToNull((String) lugarCombo.getSelectedItem());
		if (lugar == null)
			throw new RuntimeException("El lugar donde se llevará el servicio es requerido");
		// Report becomes an empty string rather than null and is required only for repair types.
		final String reporte = StringUtils.trimToEmpty(reporteArea.getText());
		if (tipo.isReparacion() && reporte.length() == 0)
			throw new RuntimeException(
				"El reporte del cliente es requerido cuando el tipo de orden es por reparación");
		final String descripcion = StringUtils.trimToNull(descripcionArea.getText());
		if (descripcion == null)
			throw new RuntimeException("La descripción del servicio es requerida");
		// An order without materials is refused when its type itemizes material; otherwise the
		// user must confirm, and cancelling keeps the dialog open with nothing saved.
		if (productosTable.getRowCount() == 0) {
			if (tipo.isDesglosarMaterial())
				throw new RuntimeException(
					"Cuando el tipo de orden desglosa el material, debe proporcionar al menos 1");
			if (JOptionPane.showConfirmDialog(this, "No proporcionó ningun material para el servicio, ¿Continuar?",
				"Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				setKeepOpen(true);
				return;
			}
		}

		BigDecimal subtotal = NumericUtils.ZERO;
		BigDecimal descuento = NumericUtils.ZERO;
		BigDecimal impuestos = NumericUtils.ZERO;
		BigDecimal total = NumericUtils.ZERO;
		// Per tax key sum of the lines' "v" amounts; it stays empty when the type doesn't itemize
		// material.
		JSONObject tfjs = new JSONObject();

		final List<ProductoOrdenServicioDto> line_pedidos = new ArrayList<>();
		for (int i = 0; i < productosTable.getRowCount(); i++) {
			final ProductoVentaInfoSupportDto venta = (ProductoVentaInfoSupportDto) productosTable.getPojoModel()
				.getPojo(i);

			final ProductoOrdenServicioDto linea = new ProductoOrdenServicioDto();
			// 0 for lines added in this session, the stored line id for loaded ones.
			linea.setId(venta.getProductoVentaId());
			linea.setProductoId(venta.getId());
			linea.setCantidad(venta.getCantidad());
			linea.setPrecio(venta.getPrecio());
			linea.setImporte(venta.getSubtotal());
			linea.setDescuento(venta.getDescuento());
			linea.setImpuestos(venta.getImpuestos());
			linea.setTotal(venta.getTotal());
			linea.setImpuestosJson(venta.getImpuestosJson().toString());
			linea.setEntidadId(venta.getEntidadId());
			line_pedidos.add(linea);

			// Order totals only include materials when the order type itemizes them
			if (tipo.isDesglosarMaterial()) {
				// Example: two lines whose entries for tax key K hold v 16.00 and 8.00 give tfjs K
				// = 24.00.
				for (final String ci : venta.getImpuestosJson().keySet()) {
					final BigDecimal tt = venta.getImpuestosJson().getJSONObject(ci).optBigDecimal("v", NumericUtils.ZERO);
					tfjs.put(ci, NumericUtils.bgAdd(tfjs.optBigDecimal(ci, NumericUtils.ZERO), tt));
				}
				subtotal = NumericUtils.bgAdd(subtotal, venta.getSubtotal());
				descuento = NumericUtils.bgAdd(descuento, venta.getDescuento());
				impuestos = NumericUtils.bgAdd(impuestos, venta.getImpuestos());
				total = NumericUtils.bgAdd(total, venta.getTotal());
			}
		}

		final OrdenServicioDto orden = new OrdenServicioDto();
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
		// Fields this form doesn't handle are sent as null.
		orden.setRetorno(null);
		orden.setDiagnostico(null);
		orden.setObservaciones(null);
		orden.setTotalServicio(null);
		orden.setTotalMateriales(null);
		orden.setSubtotal(subtotal);
		orden.setDescuento(descuento);
		orden.setImpuestos(impuestos);
		orden.setTotal(total);
		orden.setImpuestosJson(tfjs.toString());

		// A new order gets its id from saveOrdenServicio, kept in ordenId for getOrdenId; an
		// existing one is updated with the full line list.
		if (orden.getId() == 0)
			ordenId = orderService.saveOrdenServicio(orden, line_pedidos);
		else
			orderService.updateOrdenServicio(orden, line_pedidos);
	}

	/**
	 * Turns the search field text into a new table line: parses an optional quantity, finds the
	 * product, checks it can be sold, builds its prices and tax JSON and appends it.
	 */
	final void buscarProducto() {

		final String aCriteria = productoSearchField.getText().trim();
		// Fewer than two characters shows an error and selects the text for retyping.
		if (aCriteria.length() < 2) {
			JOptionPane.showMessageDialog(this, "Para buscar materiales se requieren al menos dos caracteres",
				"Mensaje", JOptionPane.ERROR_MESSAGE);
			productoSearchField.selectAll();
			productoSearchField.requestFocus();
			return;
		}
		BigDecimal aCantidad = NumericUtils.ONE;
		String codigo = aCriteria;

		// Input may be "quantity*criteria"
		final int i = StringUtils.indexOf(aCriteria, '*');
		// Example: 3*ABC gives quantity 3 and criteria ABC; a leading star (i = 0) is not taken as
		// a quantity and the whole text is searched. An invalid quantity shows the error and adds
		// nothing.
		if (i > 0) {
			try {
				aCantidad = NumericUtils.newBg(StringUtils.substring(aCriteria, 0, i));
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this,
					"La cantidad a seleccionar es inválida: " + StringUtils.substring(aCriteria, 0, i),
					"Mensaje", JOptionPane.ERROR_MESSAGE);
				return;
			}
			codigo = StringUtils.substring(aCriteria, i + 1);
		}

		// Lookups go from exact code to exact internal code to description containing the text,
		// each tried only when the previous one found nothing; the description search needs more
		// than two characters.
		List<ProductoDto> entidades = catalogService.findProductos(
			CollectionUtils.toList(FilterFactory.eq("e.codigo", codigo)),
			CollectionUtils.toList(Order.asc("e.codigo")), -1, -1);

		if (entidades.size() == 0) {
			entidades = catalogService.findProductos(
				CollectionUtils.toList(FilterFactory.eq("e.codigointerno", codigo)),
				CollectionUtils.toList(Order.asc("e.codigointerno")), -1, -1);
			if (entidades.size() == 0 && codigo.length() > 2)
				entidades = catalogService.findProductos(
					CollectionUtils.toList(FilterFactory.con("e.descripcion", codigo)),
					CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
		}

		// One hit is used directly; several hits open the selector dialog, and when loadPriceList
		// returns false the search ends without a line.
		ProductoDto producto = entidades.size() == 1 ? entidades.get(0) : null;
		boolean existencia = false;
		if (producto == null && entidades.size() > 1) {
			if (seleccionProducto == null) {
				final List<AlmacenProductoDto> almacenes = catalogService.findAlmacenesProducto(
					null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
				seleccionProducto = new ProductoSelectorDialog(this, catalogService, almacenes, impuestos, true);
			}

			if (!seleccionProducto.loadPriceList(entidades, almacen.getId(), true))
				return;
			producto = seleccionProducto.getSelectedProducto();
			// The selector path skips the stock lookup below; whatever is in the product's minimo
			// field is shown as stock.
			existencia = true;
		}

		if (producto == null) {
			productoSearchField.selectAll();
			productoSearchField.requestFocus();
			JOptionPane.showMessageDialog(this, "No se encontró ningún producto: " + codigo, "Error",
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Disabled products and products not for sale are refused with an exception message.
		if (producto.isDeshabilitado())
			throw new RuntimeException(
				"El producto encontrado '" + producto.getDescripcion() + "' está marcado como deshabilitado");
		if (producto.isNoSeVende())
			throw new RuntimeException(
				"El producto encontrado '" + producto.getDescripcion() + "' está marcado como no se vende");

		// For a product found directly, stock in the configured warehouse is stored in minimo,
		// which becomes the line's existencia.
		if (!existencia) {
			final List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.producto_id", producto.getId()));
			filters.add(FilterFactory.eq("e.almacen_id", almacen.getId()));
			final ExistenciaProductoDto almacen_en_existencias = catalogService.findExistencia(filters);
			producto.setMinimo(almacen_en_existencias != null ? almacen_en_existencias.getExistencia() : NumericUtils.ZERO);
		}

		// Rate and factor come from the product's tax codes, adding traslado percentages and
		// subtracting the others, as in cargarOrden.
		final List<String> claves_impuesto_selecionadas = TaxUtils.getProductTaxCodes(producto);
		BigDecimal porcentaje_impuesto = NumericUtils.ZERO;
		for (final ImpuestoDto impuesto : impuestos) {
			if (claves_impuesto_selecionadas.contains(impuesto.getNombreUnico())) {
				if (CfdiReportUtils.isTrasladoType(impuesto.getTipo()))
					porcentaje_impuesto = CfdiReportUtils.sumAmounts(porcentaje_impuesto,
						new BigDecimal[] { impuesto.getPorcentaje() });
				else
					porcentaje_impuesto = CfdiReportUtils.subtractAmounts(porcentaje_impuesto,
						new BigDecimal[] { impuesto.getPorcentaje() });
			}
		}
		final BigDecimal factor = NumericUtils
			.bgAdd(NumericUtils.bgDivide(porcentaje_impuesto, NumericUtils.ONE_HUNDRED), NumericUtils.ONE);

		// Prices are rebuilt on every search and replace any cached ones for the product, so
		// adding the same product again picks up current list prices for all its lines.
		final List<ListaPrecioProductoDto> precios_producto = catalogService.findListasPrecioProducto(
			CollectionUtils.toList(FilterFactory.eq("e.producto_id", producto.getId())), null, -1, -1);
		final ListaPrecioProductoDto predeterminado = new ListaPrecioProductoDto();
		predeterminado.setCostoVenta(producto.getCostoVenta());
		precios_producto.add(0, predeterminado);
		final Map<Integer, ProductoPrecioSupport> precios = new HashMap<>();

		for (final ListaPrecioProductoDto precio2 : precios_producto) {
			final ProductoPrecioSupport precio = new ProductoPrecioSupport();
			if (producto.isIncluyeImpuestos()) {
				precio.setSinImpuestos(CfdiReportUtils
					.round2(NumericUtils.bgDivide(precio2.getCostoVenta(), factor)));
				precio.setConImpuestos(precio2.getCostoVenta());
			} else {
				precio.setSinImpuestos(precio2.getCostoVenta());
				precio.setConImpuestos(
					CfdiReportUtils.round2(NumericUtils.bgMuliply(precio2.getCostoVenta(), factor)));
			}
			precios.put(precio2.getListaPrecioId(), precio);
		}
		preciosCache.put(producto.getId(), precios);

		// Cleared before the line is built, so the next code can be typed right away.
		productoSearchField.setText(null);
		productoSearchField.requestFocus();
		ProductoPrecioSupport precio3 = obtenerPrecio(producto.getId());
		final ProductoVentaInfoSupportDto linea = new ProductoVentaInfoSupportDto();
		linea.setId(producto.getId());
		linea.setCodigo(producto.getCodigo());
		linea.setCodigoInterno(producto.getCodigoInterno());
		linea.setUnidad(producto.getUnidad());
		linea.setDescripcion(producto.getDescripcion());
		linea.setExistencia(producto.getMinimo());
		linea.setCantidad(aCantidad);
		linea.setPrecio(precio3.getSinImpuestos());
		linea.setSubtotal(NumericUtils.ZERO);
		linea.setDescuento(NumericUtils.ZERO);
		linea.setImpuestos(NumericUtils.ZERO);
		linea.setTotal(NumericUtils.ZERO);
		linea.setImpuestosJson(new JSONObject());
		linea.setTasa(porcentaje_impuesto);
		linea.setFactor(factor);
		linea.setOtraVentaId(0);
		linea.setGrupoId(producto.getGrupoId());
		linea.setGrupo(producto.getGrupoNombre());
		linea.setEntidadId(0);
		linea.setValoresCache(null);

		// One JSON entry per tax of the product, keyed by its unique name; b and v start at zero
		// and are filled by recalcularLinea.
		for (final ImpuestoDto cic : impuestos) {
			if (claves_impuesto_selecionadas.contains(cic.getNombreUnico())) {
				final JSONObject jimp = new JSONObject();
				jimp.put("b", NumericUtils.ZERO);
				jimp.put("s", cic.getSiglas());
				jimp.put("pos", cic.getPosicion());
				jimp.put("por", cic.getPorcentaje());
				jimp.put("t", cic.getTipo());
				jimp.put("l", cic.isLocal());
				jimp.put("v", NumericUtils.ZERO);
				linea.getImpuestosJson().put(cic.getNombreUnico(), jimp);
			}
		}

		// Amounts are computed before insertion; the new row is then selected and scrolled into
		// view.
		recalcularLinea(linea);
		productosTable.getPojoModel().insertPojo(linea);
		final int last_row = productosTable.getRowCount() - 1;
		productosTable.setRowSelectionInterval(last_row, last_row);
		productosTable.scrollRectToVisible(new Rectangle(productosTable.getCellRect(last_row, 0, true)));
		recalcularTotal();

	}

	/**
	 * Opens the client dialog on a blank person marked as client; when loadPerson returns true the
	 * person is re-read by its new id, added to the client list and selected.
	 */
	final void agregarCliente() {

		final PersonaDto persona = new PersonaDto();
		persona.setNombre("");
		persona.setRfc("");
		persona.setCurp("");
		persona.setCliente(true);
		persona.setNumeroCliente(null);
		persona.setProveedor(false);
		persona.setNumeroProveedor(null);
		persona.setTipoProveedor(null);
		persona.setTipoServicio(null);

		final ClientSupplierDialog dialog = new ClientSupplierDialog(this, dataService, catalogService, orderService);
		dialog.setTitle("Cliente");
		dialog.setFormDescription("Rellene la información correspondiente");
		dialog.buildLayout();
		// Bound before loadPerson is called, so the RFC shortcut is in place for the whole dialog.
		configurarAtajo(dialog);
		dialog.setFormTitle("Agregar Cliente");

		if (dialog.loadPerson(persona, new ArrayList<>())) {
			final int id = dialog.getPersonId();
			final PersonaDto nuevo_cliente = catalogService
				.findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
			clienteSelector.getItems().add(nuevo_cliente);
			clienteSelector.select(nuevo_cliente);
		}

	}

	/**
	 * Maps Enter in the dialog's RFC field to an RfcFieldAction built with this form and the
	 * dialog.
	 */
	private void configurarAtajo(final ClientSupplierDialog dialog) {

		final KeyStroke ENTER = KeyStroke.getKeyStroke("pressed ENTER");
		dialog.getRfcField().getInputMap(JComponent.WHEN_FOCUSED).put(ENTER, "checkRfc");
		dialog.getRfcField().getActionMap().put("checkRfc", new RfcFieldAction(this, dialog));

	}

	/**
	 * Edits the selected line in a dialog created once and reused; when the dialog is accepted,
	 * quantity, price and discount are copied back and the line and total are recomputed. With no
	 * selection nothing happens.
	 */
	final void editarLinea() {

		final int row = productosTable.getSelectedRow();
		if (row < 0)
			return;
		final ProductoVentaInfoSupportDto venta = (ProductoVentaInfoSupportDto) productosTable.getPojoModel().getPojo(row);
		if (lineaDialog == null)
			lineaDialog = new VentaInformacionDialog(this, creating, allowPriceEdit);

		if (lineaDialog.cargarVenta(venta, NumericUtils.ZERO, false)) {
			venta.setCantidad(lineaDialog.getCantidad());
			venta.setPrecio(lineaDialog.getPrecio());
			venta.setDescuento(lineaDialog.getDescuento());
			recalcularLinea(venta);
			productosTable.getPojoModel().replacePojo(venta, row);
			recalcularTotal();
			productoSearchField.requestFocus();
		}

	}

	/**
	 * Removes the selected row, updates the total and keeps a row selected at the same position,
	 * or the new last row when the last one was removed. Example: with 3 rows, deleting row 2
	 * leaves size 2, then 1 < 2, so row 1 is selected; deleting row 0 selects the new row 0.
	 */
	final void eliminarLinea() {

		final int row = productosTable.getSelectedRow();
		if (row < 0)
			return;

		productosTable.getPojoModel().deletePojo(row);
		recalcularTotal();
		int size = productosTable.getRowCount();
		if (size > 0)
			if (--size >= row)
				productosTable.setRowSelectionInterval(row, row);
			else
				productosTable.setRowSelectionInterval(row - 1, row - 1);
		productoSearchField.requestFocus();

	}

	/**
	 * Recomputes one line from quantity, price and discount: subtotal is quantity × price rounded
	 * to 2 decimals, the tax base comes from subtotal and discount, and total is base plus taxes.
	 * Example: quantity 2 at 50.00 gives subtotal 100.00.
	 */
	private void recalcularLinea(final ProductoVentaInfoSupportDto venta) {

		venta.setSubtotal(CfdiReportUtils.round2(NumericUtils.bgMuliply(venta.getCantidad(), venta.getPrecio())));
		final BigDecimal base = NumericUtils.bgDel(venta.getSubtotal(), venta.getDescuento());

		// Taxes are recomputed whenever the line carries taxes in its JSON, including when a
		// traslado and a retention of equal percentage cancel out.
		if (venta.getImpuestosJson().length() > 0) {
			// ultimoPrecio is kept in step with the current price only on lines that carry taxes.
			if (Helper.isDiff(venta.getUltimoPrecio(), venta.getPrecio()))
				venta.setUltimoPrecio(venta.getPrecio());
			// Taxes restart at zero and are summed again over every entry in the JSON.
			venta.setImpuestos(NumericUtils.ZERO);

			for (final String ci : venta.getImpuestosJson().keySet()) {
				final JSONObject jimp = venta.getImpuestosJson().getJSONObject(ci);
				// Each tax amount is its percentage of the base, rounded to 2 decimals; traslado
				// types add to the line's taxes and the others subtract.
				final BigDecimal tt = CfdiReportUtils
					.round2(NumericUtils.bgAmountOfPercent(base, jimp.getBigDecimal("por")));
				if (CfdiReportUtils.isTrasladoType(jimp.getString("t")))
					venta.setImpuestos(
						CfdiReportUtils.sumAmounts(venta.getImpuestos(), new BigDecimal[] { tt }));
				else
					venta.setImpuestos(
						CfdiReportUtils.subtractAmounts(venta.getImpuestos(),
							new BigDecimal[] { tt }));
				// v and b are written back into the entry, where onConfirm later sums v per tax.
				jimp.put("v", tt);
				jimp.put("b", base);
			}
		}
		// Lines without tax entries keep their previous impuestos value; buscarProducto sets it to
		// zero before the first call.
		venta.setTotal(NumericUtils.bgAdd(base, venta.getImpuestos()));
	}

	/**
	 * Sums the totals of all lines into the read-only total field, whatever the order type;
	 * onConfirm adds line totals only for types that itemize material.
	 */
	private void recalcularTotal() {

		BigDecimal total = NumericUtils.ZERO;
		for (int i = 0; i < productosTable.getRowCount(); i++) {
			final ProductoVentaInfoSupportDto venta = (ProductoVentaInfoSupportDto) productosTable.getPojoModel()
				.getPojo(i);
			total = NumericUtils.bgAdd(total, venta.getTotal());
		}
		totalField.setValue(total);
	}
}
