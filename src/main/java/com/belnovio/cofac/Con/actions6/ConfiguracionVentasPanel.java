/*
 * Builds and drives the sales settings screen: a tabbed panel with one long tab of options and
 * tables, plus five tabs that each hold an editable ticket template. reloadData reads every
 * setting by key through the catalog DAO and pushes the values into the controls, enabling them
 * only while a company is open. guardarConfiguraciones validates the controls and writes them back
 * through the record service under the same keys. The folio, series, default-warehouse and
 * connection tables are backed by stored JSON objects keyed by branch id; each add, edit or delete
 * re-reads that object, changes one entry, saves the whole object and then adjusts the table row.
 * createComponent must run before reloadData or any save method, since they use the fields it
 * creates.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.Con.base.VinculoPlantilla;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.config.forms.FolioConfigDialog;
import com.belnovio.cofac.Con.config.forms.FolioSetupDialog;
import com.belnovio.cofac.Con.config.forms.TerminalForm;
import com.belnovio.cofac.Con.dialogs.PojoSelectDialog;
import com.belnovio.cofac.Con.dialogs2.SqlServerConnectionDialog;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.AlmacenPredeterminadoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.FolioConfig;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTitledSeparator;
import org.json.JSONObject;

/**
 * Panel built on SessionAwarePanel, whose session, DAO, record service and window accessors it
 * uses throughout. Every Swing field below stays null until createComponent has run. The
 * package-private final methods are not called anywhere inside this class; the action objects
 * created in the panel builders receive this panel as their argument.
 */
public class ConfiguracionVentasPanel extends SessionAwarePanel {

	/**
	 * Tab pane holding the options tab and the five template tabs; it is assigned in
	 * createComponent.
	 */
	JTabbedPane tabs;
	// Tab configuraciones
	JComboBox tipoImpresionCombo;
	/**
	 * Holds the three ticket actions. reloadData clears its selection first, so a missing stored
	 * value leaves it blank, and guardarConfiguraciones then refuses to save.
	 */
	JComboBox accionTicketCombo;
	JCheckBox agregarProductos;
	JCheckBox descontarInventario;
	JCheckBox movimientoInventarioCfdi;
	JCheckBox bloquearSinExistencia;
	JCheckBox autoEntregaPendientes;
	JCheckBox mostrarExistencia;
	JCheckBox mostrarCodigoInterno;
	JCheckBox mostrarTotalCajero;
	JCheckBox quitarCerosIzquierda;
	JCheckBox cambiarVendedor;
	JCheckBox fechaEntregaPago;
	JCheckBox observacionesPago;
	JTextField diasDevolucion;
	/**
	 * Holds the Integers 1 to 12, so the selected index is always the month count minus one;
	 * reloadData and guardarConfiguraciones both rely on this.
	 */
	JComboBox mesesHistorico;
	JCheckBox modificarImpuestos;
	JCheckBox impuestosPredeterminados;
	JTextField codigoConsumo;
	JCheckBox facturarComoConsumo;
	JCheckBox imprimirComandas;
	JCheckBox lineaCorrida;
	JTextField caracteresPorLinea;
	JCheckBox abrirCajon;
	/**
	 * Holds only the values 2 and 5; 2 is the fallback used both when loading a stored 0 and when
	 * saving with no selection.
	 */
	JComboBox conectorPin;
	/**
	 * Together with t2Off, checked at save time to lie between 0 and 255.
	 */
	JTextField t1On;
	JTextField t2Off;
	JCheckBox noDesglosarImpuestos;
	/**
	 * Its first item, "No habilitado", is also the text that actualizarFuenteImportacion,
	 * reloadData and guardarConfiguraciones substitute for a null selection.
	 */
	JComboBox fuenteImportacion;
	JXDatePicker fechaInicioVentas;
	JTextField correoErrores;
	/**
	 * Selection drives actualizarCreacionCliente; "Sin Creacion" is the default text that
	 * reloadData and guardarConfiguraciones substitute for null.
	 */
	JComboBox criterioCreacion;
	/**
	 * Filled by reloadData with NamedObject entries (client id and name); guardarConfiguraciones
	 * stores the selected id, or 0 when nothing is selected.
	 */
	JComboBox clientePredeterminado;
	JTextField diasEspera;

	/**
	 * Rows are FolioConfig objects parsed from the stored folio JSON; row ids are the branch ids
	 * used as JSON keys.
	 */
	PojoTable tablaFolios;
	/**
	 * Rows are CajaDto objects loaded straight from the DAO, not from JSON; TerminalForm persists
	 * changes to them.
	 */
	PojoTable tablaTerminales;
	PojoTable tablaSeries;
	/**
	 * Rows are AlmacenPredeterminadoSupport objects that reloadData builds by joining the stored
	 * branch-to-warehouse JSON with the branch and warehouse lists.
	 */
	PojoTable tablaAlmacenes;
	PojoTable tablaConexiones;

	// Panel ticket venta
	JTextArea plantillaVenta;
	/**
	 * Each template area's label is passed with it to a VinculoPlantilla in the matching
	 * crearPanelTicket method and shown under that tab's save button.
	 */
	JLabel etiquetaVenta;
	// Panel ticket abono
	JTextArea plantillaAbono;
	JLabel etiquetaAbono;
	// Panel ticket corte
	JTextArea plantillaCorte;
	JLabel etiquetaCorte;
	// Panel ticket cfdi
	JTextArea plantillaCfdi;
	JLabel etiquetaCfdi;
	// Panel ticket comanda
	JTextArea plantillaComanda;
	JLabel etiquetaComanda;

	/**
	 * Empty on purpose: all components are created later, in createComponent.
	 */
	public ConfiguracionVentasPanel() {
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	protected JComponent createComponent() {
		// A single growing column; the first row takes the separator at natural height, and the
		// second row, 10 pixels below, fills the rest with the tab pane.
		JPanel principal = new JPanel(new MigLayout("insets 5", "[fill,grow]", "[]10[fill,grow]"));
		principal.add(new JXTitledSeparator("Configuraciones para Ventas"), "growx, wrap");
		tabs = new JideTabbedPane();
		tabs.addTab("Configuraciones", SwingHelper.createScrollPane(crearPanelConfiguraciones()));
		tabs.addTab("Ticket de Venta", crearPanelTicketVenta());
		tabs.addTab("Ticket de Abono", crearPanelTicketAbono());
		tabs.addTab("Ticket de Corte", crearPanelTicketCorte());
		tabs.addTab("Ticket de CFDI", crearPanelTicketCfdi());
		tabs.addTab("Ticket de Comanda", crearPanelTicketComanda());
		principal.add(tabs, "grow");
		return principal;
	}

	/**
	 * Creates every options control, the five tables with their button rows, lays them out on a
	 * seven-column grid and finally wires listeners that keep dependent controls enabled in step
	 * with the control they depend on. It returns the panel, which createComponent wraps in a
	 * scroll pane.
	 */
	private JPanel crearPanelConfiguraciones() {
		tipoImpresionCombo = GuiUtils.createComboBox();
		accionTicketCombo = GuiUtils.createComboBox();
		agregarProductos = GuiUtils.createCheckBox("Agregar productos al catálogo cuando no existan (no aplica a restaurantes)");
		descontarInventario = GuiUtils.createCheckBox("Deshabilitar salida de inventario con cada venta de mostrador (PDV)");
		movimientoInventarioCfdi = GuiUtils.createCheckBox("Habilitar salida/entrada de inventario cuando se hacen CFDI's de forma directa");
		bloquearSinExistencia = GuiUtils.createCheckBox("Deshabilitar la venta de productos cuando no se tiene existencia en inventario");
		mostrarExistencia = GuiUtils.createCheckBox("Habilitar mostrar la existencia del producto durante el proceso de venta (no aplica a restaurantes)");
		autoEntregaPendientes = GuiUtils.createCheckBox("Habilitar la auto-entrega de productos pendientes inmediatamente al agregar a inventario estos productos");
		mostrarCodigoInterno = GuiUtils.createCheckBox("Habilitar mostrar el código interno del producto acorde a los permisos del usuario (no aplica a restaurantes)");
		mostrarTotalCajero = GuiUtils.createCheckBox("Mostrar el total en las ventas cuando el cajero las consulte (no aplica a restaurantes)");
		quitarCerosIzquierda = GuiUtils.createCheckBox("Eliminar ceros a la izquierda del código escaneado (no recomendado)");
		cambiarVendedor = GuiUtils.createCheckBox("Poder cambiar el vendedor/cajero cuando se realiza una venta");
		fechaEntregaPago = GuiUtils.createCheckBox("Poder capturar fecha de entrega al pagar (no aplica a restaurantes)");
		observacionesPago = GuiUtils.createCheckBox("Poder capturar observaciones al pagar (no aplica a restaurantes)");
		diasDevolucion = GuiUtils.createTextField();
		// The list 1..12 is what makes the month count equal to index plus one; e.g. index 2 holds
		// 3.
		mesesHistorico = GuiUtils.createComboBox(CollectionUtils.toList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
		modificarImpuestos = GuiUtils.createCheckBox("Poder modificar si las ventas se realizan con o sin impuestos (solo restaurantes)");
		impuestosPredeterminados = GuiUtils.createCheckBox("De manera predeterminada las ventas no incluyen impuestos (solo restaurantes)");
		facturarComoConsumo = GuiUtils.createCheckBox("Poder facturar una venta como consumo en lugar de desglosar los productos (solo restaurantes)");
		codigoConsumo = GuiUtils.createTextField();
		imprimirComandas = GuiUtils.createCheckBox("Imprimir comandas en sus respectivas situaciones (solo restaurantes)");
		lineaCorrida = GuiUtils.createCheckBox("Imprimir utilizando una línea corrida, por que algunas impresoras hacen un salto de línea muy espacioso (aplica solo en impresora de Tickets)");
		caracteresPorLinea = GuiUtils.createTextField();
		abrirCajon = GuiUtils.createCheckBox("Abrir cajón de dinero al vender, abonar o hacer ingresos y egresos");
		conectorPin = GuiUtils.createComboBox(CollectionUtils.toList(2, 5));
		t1On = GuiUtils.createTextField();
		t2Off = GuiUtils.createTextField();
		noDesglosarImpuestos = GuiUtils.createCheckBox("No desglosar impuestos");
		fuenteImportacion = GuiUtils.createComboBox();
		// Starts with no date; reloadData later sets the stored date, which may be null.
		fechaInicioVentas = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		correoErrores = GuiUtils.createTextField();
		criterioCreacion = GuiUtils.createComboBox();
		clientePredeterminado = GuiUtils.createComboBox();
		diasEspera = GuiUtils.createTextField();

		// Columns bind to FolioConfig properties by name; for example, "posiciones" is the width
		// of the generated consecutive number.
		tablaFolios = new PojoTable(FolioConfig.class, new PojoColumn[]{
				new DefaultPojoColumn("tienda", "Tienda", "Indica la tienda para la cual aplica este folio"),
				new DefaultPojoColumn("fijo", "Fijo", "Valor alfabético fijo al inicio del folio"),
				new DefaultPojoColumn("anioCuatro", "Con Año 4", "Indica que se agregará el año con 4 caracteres"),
				new DefaultPojoColumn("anioDos", "Con Año 2", "Indica que se agregará el año con 2 caracteres"),
				new DefaultPojoColumn("mes", "Co Mes", "Indica que se agregará el mes con 2 caracteres"),
				new DefaultPojoColumn("posiciones", "Posiciones", "Indica el número de caracteres en los que se generará el número consecutivo")
		}, false, true);
		// Sorting is off, so rows keep the order of the list handed to the data source, e.g.
		// terminals sorted by branch alias and then by name in reloadData.
		tablaFolios.setSortingType(PojoTable.SORTING_DISABLED);
		tablaFolios.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tablaFolios.setPreferredScrollableViewportSize(new Dimension(500, 100));
		JScrollPane foliosScrollPane = new JScrollPane(tablaFolios);
		// getParent is the scroll pane's viewport only because the JScrollPane above was already
		// built around the table; called before that, it would return null. The white background
		// covers the empty area below the rows.
		tablaFolios.getParent().setBackground(Color.white);

		// Terminal columns; "cajaMaestra" names the terminal where a sale loaded here is charged.
		tablaTerminales = new PojoTable(CajaDto.class, new PojoColumn[]{
				new DefaultPojoColumn("sucursalAlias", "Sucursal"),
				new DefaultPojoColumn("nombre", "Nombre", "Nombre o identificador de la terminal"),
				new DefaultPojoColumn("tipo", "Tipo", "Indica si ésta terminal se utilizará para crear ventas o remisiones"),
				new DefaultPojoColumn("soloPreventa", "Preventa", "Indica si esta terminal solo realizará preventas (no realizará cobros al cliente)"),
				new DefaultPojoColumn("variosVendedores", "Varios", "Indica que varias personas pueden acceder al control de la caja"),
				new DefaultPojoColumn("cajaMaestra", "Maestra", "Indica una caja maestra a donde se cargará la venta, pero siendo ésta caja donde se cobra"),
				new DefaultPojoColumn("deshabilitada", "Deshabilitada", "Indica que no se puede utilizar")
		}, false, true);
		tablaTerminales.setSortingType(PojoTable.SORTING_DISABLED);
		tablaTerminales.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tablaTerminales.setPreferredScrollableViewportSize(new Dimension(500, 100));
		JScrollPane terminalesScrollPane = new JScrollPane(tablaTerminales);
		tablaTerminales.getParent().setBackground(Color.white);

		tablaSeries = new PojoTable(SerieConfig.class, new PojoColumn[]{
				new DefaultPojoColumn("tienda", "Sucursal", "Sucursal donde aplicarán las series"),
				new DefaultPojoColumn("serieClientesContado", "SC Cont", "Serie a utilizar en cfdis emitidos a clientes de contado"),
				new DefaultPojoColumn("seriePublicoContado", "SP Cont", "Serie a utilizar en cfdis emitidos al público en general de contado"),
				new DefaultPojoColumn("serieClientesCredito", "SC Cred", "Serie a utilizar en cfdis emitidos a clientes a crédito")
		}, false, true);
		tablaSeries.setSortingType(PojoTable.SORTING_DISABLED);
		tablaSeries.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tablaSeries.setPreferredScrollableViewportSize(new Dimension(500, 100));
		JScrollPane seriesScrollPane = new JScrollPane(tablaSeries);
		tablaSeries.getParent().setBackground(Color.white);

		// Only two columns: the branch alias and the warehouse text, built as "clave -
		// descripcion".
		tablaAlmacenes = new PojoTable(AlmacenPredeterminadoSupport.class, new PojoColumn[]{
				new DefaultPojoColumn("sucursal", "Sucursal", "Sucursal donde aplicará el almacén predeterminado"),
				new DefaultPojoColumn("almacen", "Almacén", "Almacén a utilizar de manera predeterminada")
		}, false, true);
		tablaAlmacenes.setSortingType(PojoTable.SORTING_DISABLED);
		tablaAlmacenes.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tablaAlmacenes.setPreferredScrollableViewportSize(new Dimension(500, 100));
		JScrollPane almacenesScrollPane = new JScrollPane(tablaAlmacenes);
		tablaAlmacenes.getParent().setBackground(Color.white);

		// The password kept in VentaConexionSupport has no column here, although the connection
		// methods store it.
		tablaConexiones = new PojoTable(VentaConexionSupport.class, new PojoColumn[]{
				new DefaultPojoColumn("tienda", "Tienda", "Indica la tienda para la cual aplica esta conexión"),
				new DefaultPojoColumn("servidor", "Servidor"),
				new DefaultPojoColumn("instancia", "Instancia"),
				new DefaultPojoColumn("puerto", "Puerto"),
				new DefaultPojoColumn("base", "Base"),
				new DefaultPojoColumn("usuario", "Usuario")
		}, false, true);
		tablaConexiones.setSortingType(PojoTable.SORTING_DISABLED);
		tablaConexiones.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tablaConexiones.setPreferredScrollableViewportSize(new Dimension(500, 100));
		JScrollPane conexionesScrollPane = new JScrollPane(tablaConexiones);
		tablaConexiones.getParent().setBackground(Color.white);

		// reloadData selects the stored text by equality, so it only takes effect when it matches
		// "Ticket" or "Carta" exactly; in Swing a null clears the selection, and a non-matching
		// value on this non-editable combo leaves the current selection unchanged.
		tipoImpresionCombo.addItem("Ticket");
		tipoImpresionCombo.addItem("Carta");

		accionTicketCombo.addItem("Imprimir");
		accionTicketCombo.addItem("Preguntar");
		accionTicketCombo.addItem("No Imprimir");

		// These texts are compared literally elsewhere, so renaming an item here also means
		// changing the defaults and comparisons in the other methods.
		fuenteImportacion.addItem("No habilitado");
		fuenteImportacion.addItem("FronRest");

		// Of these three, "Por Dia" is the only one that enables the waiting-days field.
		criterioCreacion.addItem("Sin Creacion");
		criterioCreacion.addItem("Por Mes");
		criterioCreacion.addItem("Por Dia");

		// Each tables' button row holds add, edit and delete actions, and each action is given
		// this panel.
		JPanel panelBotonesFolios = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
		panelBotonesFolios.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddConfigAction2(this))));
		panelBotonesFolios.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditFolioAction(this))));
		panelBotonesFolios.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteConfigAction(this))));

		JPanel panelBotonesTerminales = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
		panelBotonesTerminales.add(GuiUtils.reporteForm(GuiUtils.createButton(new TransferConfigPanel(this))));
		panelBotonesTerminales.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyTerminalAction(this))));
		panelBotonesTerminales.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteTerminalAction(this))));

		JPanel panelBotonesSeries = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
		panelBotonesSeries.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddConfigAction(this))));
		panelBotonesSeries.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditBranchAction(this))));
		panelBotonesSeries.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteBranchAction(this))));

		JPanel panelBotonesAlmacenes = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
		panelBotonesAlmacenes.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddDefaultWarehouseAction(this))));
		panelBotonesAlmacenes.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditDefaultWarehouseAction(this))));
		panelBotonesAlmacenes.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteWarehouseAction(this))));

		JPanel panelBotonesConexiones = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
		panelBotonesConexiones.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddConnectionAction(this))));
		panelBotonesConexiones.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditConnectionAction(this))));
		panelBotonesConexiones.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteConnectionAction(this))));

		// Seven columns: 40, four of 80 and 250 pixels fixed with 3-pixel gaps, then one that
		// grows. The "span" and "skip" counts below are in these columns.
		JPanel panel = new JPanel(new MigLayout("insets 5", "[40!]3[80!]3[80!]3[80!]3[80!]3 [250!] [fill,grow]"));
		panel.add(GuiUtils.createSimpleLabel("Tipo de Impresión para un CFDI"), "span 4");
		panel.add(tipoImpresionCombo, "growx");
		// The help button skips one column and spans 17 rows on the right, so it sits beside the
		// block of options that follows.
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AyudaTipoImpresion(this))), "skip 1, spany 17, growx 0, al l, wrap");
		panel.add(GuiUtils.createSimpleLabel("Acción con el ticket al realizar una venta"), "span 4");
		panel.add(accionTicketCombo, "growx, wrap");
		panel.add(agregarProductos, "span 6, wrap");
		panel.add(descontarInventario, "span 6, wrap");
		// Link shown next to the CFDI inventory-movement checkbox; its click handling is attached
		// near the end of this method.
		LinkLabel lnkNotas = GuiUtils.createLinkLabel(Color.blue);
		lnkNotas.setText("Ver Notas...");
		JPanel panelMovimiento = new JPanel(new MigLayout("insets 0", "[]5[]"));
		panelMovimiento.add(movimientoInventarioCfdi);
		panelMovimiento.add(lnkNotas);
		panel.add(bloquearSinExistencia, "span 6, wrap");
		panel.add(panelMovimiento, "span 6, wrap");
		panel.add(autoEntregaPendientes, "span 6, wrap");
		panel.add(mostrarExistencia, "span 6, wrap");
		panel.add(mostrarCodigoInterno, "span 6, wrap");
		panel.add(mostrarTotalCajero, "span 6, wrap");
		panel.add(quitarCerosIzquierda, "span 6, wrap");
		panel.add(cambiarVendedor, "span 6, wrap");
		panel.add(fechaEntregaPago, "span 6, wrap");
		panel.add(observacionesPago, "span 6, wrap");
		// Numeric fields use one pattern: the field in the first column and its description
		// spanning the remaining five.
		panel.add(diasDevolucion, "growx");
		panel.add(GuiUtils.createSimpleLabel("Días límite para devolver una venta"), "span 5, wrap");
		panel.add(mesesHistorico, "growx");
		panel.add(GuiUtils.createSimpleLabel("Meses a buscar las ventas históricas en pedidos (solo restaurantes)"), "span 5, wrap");
		panel.add(modificarImpuestos, "span 6, wrap");
		panel.add(impuestosPredeterminados, "span 6, wrap");
		panel.add(facturarComoConsumo, "span 6, wrap");
		panel.add(codigoConsumo, "span 3, growx");
		panel.add(GuiUtils.createSimpleLabel("Ingrese el código del producto en el catálogo para concepto por consumo"), "span, wrap");
		panel.add(imprimirComandas, "span 6, wrap");
		panel.add(lineaCorrida, "span 6, wrap");
		panel.add(caracteresPorLinea, "growx");
		panel.add(GuiUtils.createSimpleLabel("(numero de caracteres por línea, recomendado 32 para 58mm y 42|44 para 80mm)"), "span 5, wrap");
		panel.add(abrirCajon, "span 6, wrap");
		panel.add(conectorPin, "growx");
		panel.add(GuiUtils.createSimpleLabel("Indique el conector PIN"), "span 5, wrap");
		panel.add(t1On, "growx");
		panel.add(GuiUtils.createSimpleLabel("Valor para T1 ON (desde 0 hasta 255 - 0 para predeterminado)"), "span 5, wrap");
		panel.add(t2Off, "growx");
		// "wrap 10" leaves a 10-pixel gap before the public-CFDI heading.
		panel.add(GuiUtils.createSimpleLabel("Valor para T2 OFF (desde 0 hasta 255 - 0 para predeterminado)"), "span 5, wrap 10");
		// Config cfdi global
		panel.add(GuiUtils.createBoldLabel("CFDI al Público"), "span 6, wrap");
		panel.add(noDesglosarImpuestos, "skip 1, span 5, wrap");
		// Importar ventas
		panel.add(GuiUtils.createBoldLabel("Importar ventas desde otro PDV (no usar CoFac)"), "span 6, wrap");
		panel.add(fuenteImportacion, "skip 1, span 2, growx");
		panel.add(GuiUtils.createSimpleLabel("Fuente de las ventas"), "span 3, wrap");
		panel.add(fechaInicioVentas, "skip 1, span 2, growx");
		panel.add(GuiUtils.createSimpleLabel("Fecha de inicio para las ventas"), "span 2, wrap");
		panel.add(correoErrores, "skip 1, span 3, growx");
		panel.add(GuiUtils.createSimpleLabel("Correo para notificar los errores en la importación "), "span, wrap");
		// Autocreación de público
		panel.add(GuiUtils.createBoldLabel("Creación de CFDI al público automáticamente"), "span 6, wrap");
		panel.add(criterioCreacion, "skip 1, span 2, growx");
		panel.add(GuiUtils.createSimpleLabel("Criterio"), "span 3, wrap");
		panel.add(clientePredeterminado, "skip 1, span 2, growx");
		panel.add(GuiUtils.createSimpleLabel("Cliente predeterminado"), "span 3, wrap");
		panel.add(diasEspera, "skip 1, span 2, growx");
		panel.add(GuiUtils.createSimpleLabel("Días de espera"), "span 3, wrap");
		// Terminales
		panel.add(new JSeparator(), "span, growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Configuración de Terminales de Acceso a las Ventas de Mostrador"), "span, wrap");
		panel.add(panelBotonesTerminales, "span, al l, wrap");
		panel.add(terminalesScrollPane, "span 6, growx, wrap 15");
		// Folios y Series
		JPanel fsPanel = new JPanel(new MigLayout("insets 0", "[351!]3[211!]"));
		fsPanel.add(GuiUtils.createBoldLabel("Configurar Folios de los Tickets"));
		fsPanel.add(GuiUtils.createBoldLabel("Configurar Series"), "wrap");
		fsPanel.add(panelBotonesFolios, "al l");
		fsPanel.add(panelBotonesSeries, "al l, wrap");
		fsPanel.add(foliosScrollPane, "growx");
		fsPanel.add(seriesScrollPane, "growx");
		panel.add(fsPanel, "span 6, grow, wrap 15");
		// Almacenes predeterminados
		panel.add(GuiUtils.createBoldLabel("Configurar Almacenes Predeterminados de Venta para las Sucursales"), "span, wrap");
		panel.add(panelBotonesAlmacenes, "span, al l, wrap");
		panel.add(almacenesScrollPane, "span 6, growx, wrap 15");
		// Conexiones a otros sistemas
		panel.add(GuiUtils.createBoldLabel("Configurar las Conexiónes a Otros Sistemas Puntos de Venta (revisar soporte)"), "span, wrap");
		panel.add(panelBotonesConexiones, "span, al l, wrap");
		panel.add(conexionesScrollPane, "span 6, growx, wrap 15");
		// Listener fuente
		fuenteImportacion.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				actualizarFuenteImportacion();
			}
		});
		criterioCreacion.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				actualizarCreacionCliente();
			}
		});
		lnkNotas.addMouseListener(new ShowRulesMouseListener(this));
		// Each checkbox click re-runs the enable rule for the controls that depend on it.
		modificarImpuestos.addActionListener(event -> actualizarImpuestosPredeterminados());
		facturarComoConsumo.addActionListener(event -> actualizarCodigoConsumo());
		lineaCorrida.addActionListener(event -> actualizarLineaCorrida());
		abrirCajon.addActionListener(event -> actualizarConectorPin());
		return panel;
	}

	/**
	 * Enabled only when a company is open and modificarImpuestos is checked, e.g. open company
	 * with the box unchecked gives a disabled field. The field's checked state is left as it is.
	 */
	private void actualizarImpuestosPredeterminados() {
		impuestosPredeterminados.setEnabled(getSession().isEmpresaAbierta() && modificarImpuestos.isSelected());
	}

	/**
	 * No key stores the consumption checkbox itself: reloadData derives it from whether the stored
	 * code is non-empty. Clearing the text when the box is unchecked is what makes the unchecked
	 * state survive a save and reload.
	 */
	private void actualizarCodigoConsumo() {
		codigoConsumo.setEnabled(getSession().isEmpresaAbierta() && facturarComoConsumo.isSelected());
		if (!facturarComoConsumo.isSelected()) {
			codigoConsumo.setText(null);
		}
	}

	/**
	 * Characters per line are only editable while the continuous-line option is on and a company
	 * is open.
	 */
	private void actualizarLineaCorrida() {
		caracteresPorLinea.setEnabled(getSession().isEmpresaAbierta() && lineaCorrida.isSelected());
	}

	/**
	 * One flag controls the pin combo and both timing fields, so the three are always enabled or
	 * disabled together.
	 */
	private void actualizarConectorPin() {
		boolean enabled = getSession().isEmpresaAbierta() && abrirCajon.isSelected();
		conectorPin.setEnabled(enabled);
		t1On.setEnabled(enabled);
		t2Off.setEnabled(enabled);
	}

	/**
	 * Builds the sale-ticket tab: a monospaced template editor with a save action, its label and a
	 * download action on the right. The four builders below follow the same layout, each with its
	 * own text area, label and actions.
	 */
	private JPanel crearPanelTicketVenta() {
		plantillaVenta = new JTextArea();
		// A monospaced font gives every character the same width, so the editor lines up columns
		// the way a fixed characters-per-line ticket does.
		plantillaVenta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		etiquetaVenta = GuiUtils.createSimpleLabel();
		JPanel panelDer = new JPanel(new MigLayout("insets 0"));
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new GuardarPlantillaVentaAccion(this))), "wrap");
		panelDer.add(etiquetaVenta, "wrap 20");
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadTicketTemplateMenuAction(this))));
		// Panel principal
		JPanel panel = new JPanel(new MigLayout("insets 5", "[fill,grow] 5 []", "[]3[fill,grow]"));
		panel.add(GuiUtils.createBoldLabel("Plantilla para el Ticket de Venta (utiliza Velocity Template Engine)"), "span, wrap");
		panel.add(new JScrollPane(plantillaVenta));
		panel.add(panelDer, "aligny top");
		// The instance is not kept; only its construction with the area and label is used.
		new VinculoPlantilla(plantillaVenta, etiquetaVenta);
		return panel;
	}

	/**
	 * Same layout as the sale tab, for the payment ticket template, saved by
	 * guardarPlantillaAbono.
	 */
	private JPanel crearPanelTicketAbono() {
		plantillaAbono = new JTextArea();
		plantillaAbono.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		etiquetaAbono = GuiUtils.createSimpleLabel();
		JPanel panelDer = new JPanel(new MigLayout("insets 0"));
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new GuardarPlantillaAbonoAccion(this))), "wrap");
		panelDer.add(etiquetaAbono, "wrap 20");
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadCobroMenuAction(this))));
		// Panel principal
		JPanel panel = new JPanel(new MigLayout("insets 5", "[fill,grow] 5 []", "[]3[fill,grow]"));
		panel.add(GuiUtils.createBoldLabel("Plantilla para el Ticket de Abono/Cobro (utiliza Velocity Template Engine)"), "span, wrap");
		panel.add(new JScrollPane(plantillaAbono));
		panel.add(panelDer, "aligny top");
		new VinculoPlantilla(plantillaAbono, etiquetaAbono);
		return panel;
	}

	/**
	 * Same layout, for the cash-cut ticket template, saved by guardarPlantillaCorte.
	 */
	private JPanel crearPanelTicketCorte() {
		plantillaCorte = new JTextArea();
		plantillaCorte.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		etiquetaCorte = GuiUtils.createSimpleLabel();
		JPanel panelDer = new JPanel(new MigLayout("insets 0"));
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new GuardarPlantillaCorteAccion(this))), "wrap");
		panelDer.add(etiquetaCorte, "wrap 20");
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadCorteMenuAction(this))));
		// Panel principal
		JPanel panel = new JPanel(new MigLayout("insets 5", "[fill,grow] 5 []", "[]3[fill,grow]"));
		panel.add(GuiUtils.createBoldLabel("Plantilla para el Ticket de Corte de Caja (utiliza Velocity Template Engine)"), "span, wrap");
		panel.add(new JScrollPane(plantillaCorte));
		panel.add(panelDer, "aligny top");
		new VinculoPlantilla(plantillaCorte, etiquetaCorte);
		return panel;
	}

	/**
	 * Same layout, for the CFDI ticket template, saved by guardarPlantillaCfdi.
	 */
	private JPanel crearPanelTicketCfdi() {
		plantillaCfdi = new JTextArea();
		plantillaCfdi.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		etiquetaCfdi = GuiUtils.createSimpleLabel();
		JPanel panelDer = new JPanel(new MigLayout("insets 0"));
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new GuardarPlantillaCfdiAccion(this))), "wrap");
		panelDer.add(etiquetaCfdi, "wrap 20");
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadTemplateMenuAction2(this))));
		// Panel principal
		JPanel panel = new JPanel(new MigLayout("insets 5", "[fill,grow] 5 []", "[]3[fill,grow]"));
		panel.add(GuiUtils.createBoldLabel("Plantilla para el Ticket de CFDI (utiliza Velocity Template Engine)"), "span, wrap");
		panel.add(new JScrollPane(plantillaCfdi));
		panel.add(panelDer, "aligny top");
		new VinculoPlantilla(plantillaCfdi, etiquetaCfdi);
		return panel;
	}

	/**
	 * Same layout, for the kitchen-order ticket template, saved by guardarPlantillaComanda.
	 */
	private JPanel crearPanelTicketComanda() {
		plantillaComanda = new JTextArea();
		plantillaComanda.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		etiquetaComanda = GuiUtils.createSimpleLabel();
		JPanel panelDer = new JPanel(new MigLayout("insets 0"));
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new GuardarPlantillaComandaAccion(this))), "wrap");
		panelDer.add(etiquetaComanda, "wrap 20");
		panelDer.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadTemplateMenuAction(this))));
		// Panel principal
		JPanel panel = new JPanel(new MigLayout("insets 5", "[fill,grow] 5 []", "[]3[fill,grow]"));
		panel.add(GuiUtils.createBoldLabel("Plantilla para el Ticket de Comanda (utiliza Velocity Template Engine)"), "span, wrap");
		panel.add(new JScrollPane(plantillaComanda));
		panel.add(panelDer, "aligny top");
		new VinculoPlantilla(plantillaComanda, etiquetaComanda);
		return panel;
	}

	/**
	 * A null selection counts as "No habilitado". With that value the date picker is disabled and
	 * the email field becomes read-only; any other source, e.g. "FronRest", turns both on. The
	 * email field uses setEditable, so it stays enabled, only uneditable.
	 */
	private void actualizarFuenteImportacion() {
		String valor = (String) fuenteImportacion.getSelectedItem();
		if (valor == null) {
			valor = "No habilitado";
		}
		fechaInicioVentas.setEnabled(!valor.equals("No habilitado"));
		correoErrores.setEditable(!valor.equals("No habilitado"));
	}

	/**
	 * A null selection counts as "Sin Creacion". Example: "Por Mes" enables the client combo but
	 * disables waiting days, "Por Dia" enables both, and "Sin Creacion" disables both. The session
	 * state is not checked here.
	 */
	private void actualizarCreacionCliente() {
		String valor = (String) criterioCreacion.getSelectedItem();
		if (valor == null) {
			valor = "Sin Creacion";
		}
		clientePredeterminado.setEnabled(!valor.equals("Sin Creacion"));
		diasEspera.setEnabled(valor.equals("Por Dia"));
	}

	@Override
	protected void reloadData() {
		boolean enabled = getSession().isEmpresaAbierta();
		// Actualizar estado de controles
		tipoImpresionCombo.setEnabled(enabled);
		accionTicketCombo.setEnabled(enabled);
		agregarProductos.setEnabled(enabled);
		descontarInventario.setEnabled(enabled);
		movimientoInventarioCfdi.setEnabled(enabled);
		bloquearSinExistencia.setEnabled(enabled);
		autoEntregaPendientes.setEnabled(enabled);
		mostrarExistencia.setEnabled(enabled);
		mostrarCodigoInterno.setEnabled(enabled);
		mostrarTotalCajero.setEnabled(enabled);
		quitarCerosIzquierda.setEnabled(enabled);
		cambiarVendedor.setEnabled(enabled);
		fechaEntregaPago.setEnabled(enabled);
		observacionesPago.setEnabled(enabled);
		diasDevolucion.setEnabled(enabled);
		mesesHistorico.setEnabled(enabled);
		modificarImpuestos.setEnabled(enabled);
		actualizarImpuestosPredeterminados();
		facturarComoConsumo.setEnabled(enabled);
		actualizarCodigoConsumo();
		imprimirComandas.setEnabled(enabled);
		lineaCorrida.setEnabled(enabled);
		actualizarLineaCorrida();
		abrirCajon.setEnabled(enabled);
		actualizarConectorPin();
		noDesglosarImpuestos.setEnabled(enabled);
		fuenteImportacion.setEnabled(enabled);
		fechaInicioVentas.setEnabled(enabled);
		correoErrores.setEnabled(enabled);
		criterioCreacion.setEnabled(enabled);
		clientePredeterminado.setEnabled(enabled);
		diasEspera.setEnabled(enabled);
		plantillaVenta.setEnabled(enabled);
		plantillaAbono.setEnabled(enabled);
		plantillaCorte.setEnabled(enabled);
		plantillaCfdi.setEnabled(enabled);
		plantillaComanda.setEnabled(enabled);
		// Actualizar información
		accionTicketCombo.setSelectedIndex(-1);
		fuenteImportacion.setSelectedIndex(0);
		criterioCreacion.setSelectedIndex(0);
		clientePredeterminado.removeAllItems();
		if (getSession().isEmpresaAbierta()) {
			CatalogoDao dao = getCatalogoDao();
			// Cargar configuraciones
			JSONObject jsonFolio = dao.jsonObjetoPorClave("__700__");
			JSONObject jsonSerie = dao.jsonObjetoPorClave("__717__");
			// trimToNull turns blank stored text into null, which either clears the combo
			// selection or triggers the defaults applied below.
			String tipoImpresion = StringUtils.trimToNull(dao.nombrePorClave("__716__"));
			String accionImprimir = StringUtils.trimToNull(dao.nombrePorClave("__701__"));
			// Each existePorClave flag pairs with a setConfiguracionBoolean under the same key in
			// guardarConfiguraciones.
			boolean agregarProducto = dao.existePorClave("__704__");
			boolean descontarInventario = dao.existePorClave("__705__");
			boolean agregarEliminarVenta = dao.existePorClave("__711__");
			boolean ventaSinExistencia = dao.existePorClave("__710__");
			boolean autoEntregaPendientes = dao.existePorClave("__728__");
			boolean mostrarExistencia = dao.existePorClave("__703__");
			boolean usuarionivel8 = dao.existePorClave("__706__");
			boolean verTotalCajero = dao.existePorClave("__708__");
			boolean quitarCerosIzquierda = dao.existePorClave("__720__");
			boolean cambiarVendedor = dao.existePorClave("__730__");
			boolean fechaEntregaPago = dao.existePorClave("__733__");
			boolean observacionesPago = dao.existePorClave("__734__");
			// countPorClave reads the integers that guardarConfiguraciones writes with
			// setStringInt; an unset value comes back as 0, as the defaults below assume.
			int diasDevolucion = dao.countPorClave("__715__");
			int mesesBusquedaPedidos = dao.countPorClave("__702__");
			boolean modificarImpuestos = dao.existePorClave("__735__");
			boolean conImpuestosPredeterminados = dao.existePorClave("__736__");
			String codigoProductoConsumo = dao.nombrePorClave("__727__");
			boolean imprimirComandas = dao.existePorClave("__726__");
			boolean lineaCorrida = dao.existePorClave("__713__");
			int caracteresPorLinea = dao.countPorClave("__714__");
			boolean abrirCajon = dao.existePorClave("__712__");
			int cpinConectorPin = dao.countPorClave("__722__");
			int cpint1On = dao.countPorClave("__723__");
			int cpint2Off = dao.countPorClave("__724__");
			boolean noDesglosarImpuestos = dao.existePorClave("__709__");
			// All terminals, ordered by branch alias and then by terminal name, for the terminals
			// table.
			List lista = dao.findCajas(null, CollectionUtils.toList(Order.asc("s.alias"), Order.asc("e.nombre")), -1, -1);
			String fuenteImportacionVentas = StringUtils.trimToNull(dao.nombrePorClave("__750__"));
			JSONObject jsonAlmacenes = dao.jsonObjetoPorClave("__707__");
			JSONObject jsonConexiones = dao.jsonObjetoPorClave("__751__");
			Date fechaInicioVentas = dao.fechaPorClave("__752__");
			String correoErrores = dao.nombrePorClave("__757__");
			String criterioAutocreacion = StringUtils.trimToNull(dao.nombrePorClave("__753__"));
			// Stored client id; guardarConfiguraciones writes 0 when no client was selected.
			int clientePredetemrinadoId = dao.countPorClave("__755__");
			int diasEspera = dao.countPorClave("__754__");
			// Plantillas
			String plantillaVentaStr = dao.nombrePorClave("__721__");
			String plantillaAbonoStr = dao.nombrePorClave("__718__");
			String plantillaCorteStr = dao.nombrePorClave("__725__");
			String plantillaCfdiStr = dao.nombrePorClave("__729__");
			String plantillaComandaStr = dao.nombrePorClave("__719__");
			// Valores predeterminados
			if (mesesBusquedaPedidos == 0) {
				mesesBusquedaPedidos = 3;
			}
			if (fuenteImportacionVentas == null) {
				fuenteImportacionVentas = "No habilitado";
			}
			if (criterioAutocreacion == null) {
				criterioAutocreacion = "Sin Creacion";
			}
			// Todos las sucursales
			List<SucursalDto> tiendas = obtenerTiendas();
			// Todos los almacenes
			List<AlmacenProductoDto> almacenes = dao.findAlmacenesProducto(null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
			// Todos los clientes públicos
			List<PersonaDto> clientes = dao.findPersonas(CollectionUtils.toList(FilterFactory.eq("e.cliente", true), FilterFactory.eq("e.rfc", "XAXX010101000")), CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
			// Actualizar UI
			tipoImpresionCombo.setSelectedItem(tipoImpresion);
			accionTicketCombo.setSelectedItem(accionImprimir);
			this.agregarProductos.setSelected(agregarProducto);
			this.descontarInventario.setSelected(descontarInventario);
			this.movimientoInventarioCfdi.setSelected(agregarEliminarVenta);
			this.bloquearSinExistencia.setSelected(ventaSinExistencia);
			this.autoEntregaPendientes.setSelected(autoEntregaPendientes);
			this.mostrarExistencia.setSelected(mostrarExistencia);
			this.mostrarCodigoInterno.setSelected(usuarionivel8);
			this.mostrarTotalCajero.setSelected(verTotalCajero);
			this.quitarCerosIzquierda.setSelected(quitarCerosIzquierda);
			this.cambiarVendedor.setSelected(cambiarVendedor);
			this.fechaEntregaPago.setSelected(fechaEntregaPago);
			this.observacionesPago.setSelected(observacionesPago);
			this.diasDevolucion.setText(Integer.toString(diasDevolucion));
			// Index is months minus one; e.g. a stored 6 selects index 5, the item 6.
			this.mesesHistorico.setSelectedIndex(mesesBusquedaPedidos - 1);
			this.modificarImpuestos.setSelected(modificarImpuestos);
			this.impuestosPredeterminados.setSelected(conImpuestosPredeterminados);
			// The checkbox follows the stored code: any non-empty code checks it, an empty code
			// leaves it unchecked.
			this.facturarComoConsumo.setSelected(codigoProductoConsumo.length() > 0);
			this.codigoConsumo.setEnabled(facturarComoConsumo.isSelected());
			this.codigoConsumo.setText(codigoProductoConsumo);
			this.imprimirComandas.setSelected(imprimirComandas);
			this.lineaCorrida.setSelected(lineaCorrida);
			this.caracteresPorLinea.setText(Integer.toString(caracteresPorLinea));
			this.abrirCajon.setSelected(abrirCajon);
			// A stored 0 means the pin was never set and falls back to 2, the same default the
			// save uses.
			this.conectorPin.setSelectedItem(cpinConectorPin == 0 ? 2 : cpinConectorPin);
			this.t1On.setText(Integer.toString(cpint1On));
			this.t2Off.setText(Integer.toString(cpint2Off));
			// CFDI al público
			this.noDesglosarImpuestos.setSelected(noDesglosarImpuestos);
			// Importar ventas
			this.fuenteImportacion.setSelectedItem(fuenteImportacionVentas);
			// Called explicitly because setSelectedItem fires no ItemEvent when the item was
			// already selected, so the listener alone would not refresh the date and email fields.
			actualizarFuenteImportacion();
			this.fechaInicioVentas.setDate(fechaInicioVentas);
			this.correoErrores.setText(correoErrores);
			// Creación automática
			this.criterioCreacion.setSelectedItem(criterioAutocreacion);
			actualizarCreacionCliente();
			// Adds every matching client and remembers the one whose id equals the stored id. When
			// none matches, including the 0 written for "no client", no stays null and the
			// selection is cleared.
			NamedObject no = null;
			for (PersonaDto cliente : clientes) {
				NamedObject no2 = new NamedObject(cliente.getId(), cliente.getNombre());
				if (cliente.getId() == clientePredetemrinadoId) {
					no = no2;
				}
				this.clientePredeterminado.addItem(no2);
			}
			this.clientePredeterminado.setSelectedItem(no);
			this.diasEspera.setText(Integer.toString(diasEspera));
			// Actualizar folios, terminales y series
			tablaFolios.getPojoModel().setDataSource(new LocalListPojoDataSource(VentaJsonUtils.parseFolioConfigs(jsonFolio)));
			tablaTerminales.getPojoModel().setDataSource(new LocalListPojoDataSource(lista));
			tablaSeries.getPojoModel().setDataSource(new LocalListPojoDataSource(VentaJsonUtils.parseSerieConfigs(jsonSerie)));
			// Cargar almacenes
			List<AlmacenPredeterminadoSupport> supports = new ArrayList<>();
			for (String sid : jsonAlmacenes.keySet()) {
				// A key that is not a decimal integer makes parseInt throw, which aborts the rest
				// of the reload.
				int sucursalId = Integer.parseInt(sid);
				int almacenId = jsonAlmacenes.getInt(sid);
				SucursalDto tienda = tiendas.stream().filter(t -> t.getId() == sucursalId).findFirst().orElse(null);
				AlmacenProductoDto almacen = almacenes.stream().filter(a -> a.getId() == almacenId).findFirst().orElse(null);
				if (tienda != null && almacen != null) {
					AlmacenPredeterminadoSupport support = new AlmacenPredeterminadoSupport();
					support.setSucursalId(tienda.getId());
					support.setSucursal(tienda.getAlias());
					support.setAlmacenId(almacen.getId());
					support.setAlmacen(almacen.getClave() + " - " + almacen.getDescripcion());
					supports.add(support);
				}
			}
			tablaAlmacenes.getPojoModel().setDataSource(new LocalListPojoDataSource(supports));
			// Cargar conexiones
			tablaConexiones.getPojoModel().setDataSource(new LocalListPojoDataSource(VentaJsonUtils.parseVentaConexiones(jsonConexiones)));
			// Plantillas
			plantillaVenta.setText(plantillaVentaStr);
			plantillaAbono.setText(plantillaAbonoStr);
			plantillaCorte.setText(plantillaCorteStr);
			plantillaCfdi.setText(plantillaCfdiStr);
			plantillaComanda.setText(plantillaComandaStr);
			// Otros
			actualizarImpuestosPredeterminados();
			actualizarLineaCorrida();
			actualizarConectorPin();
		} else {
			// Limpiar tablas
			tablaFolios.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
			tablaTerminales.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
			tablaSeries.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
			tablaAlmacenes.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
			tablaConexiones.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
		}
	}

	/**
	 * Validates every input before the first write, throwing a RuntimeException with a user-facing
	 * message, so a failed check stores nothing. It then writes each value under the key that
	 * reloadData reads and confirms with a message.
	 */
	final void guardarConfiguraciones() {
		// Validaciones
		String tipoImpresionSeleccionado = (String) tipoImpresionCombo.getSelectedItem();
		if (tipoImpresionSeleccionado == null) {
			throw new RuntimeException("el tipo de impresión para el CFDI es requerido");
		}
		String accionImpresionSeleccionada = (String) accionTicketCombo.getSelectedItem();
		if (accionImpresionSeleccionada == null) {
			throw new RuntimeException("La acción predeterminada es requerida");
		}
		int diasDevolucion = 0;
		// A blank field saves 0; any other text goes through parseInt, which throws on non-numeric
		// input, still before any write.
		if (StringUtils.trimToNull(this.diasDevolucion.getText()) != null) {
			diasDevolucion = Integer.parseInt(this.diasDevolucion.getText().trim());
		}
		int mesesHistorico = ((Number) this.mesesHistorico.getSelectedItem()).intValue();
		// The consumption code must be at least 3 characters after trimming and must match a
		// product code in the catalog; e.g. "AB" is rejected without a lookup.
		if (facturarComoConsumo.isSelected()) {
			if (this.codigoConsumo.getText().trim().length() < 3) {
				throw new RuntimeException("El código del producto para desglose por consumo no ha sido proporcionado");
			}
			if (getCatalogoDao().findProducto(FilterBuilders.eq("e.codigo", this.codigoConsumo.getText().trim())) == null) {
				throw new RuntimeException("El producto no existe en el catálogo para poder facturar una venta como consumo");
			}
		}
		int caracteresPorLinea = CfdiReportUtils.parseIntOrZero(this.caracteresPorLinea.getText());
		// The line size must be positive only while the continuous-line option is on; otherwise
		// any value, including 0, is saved.
		if (lineaCorrida.isSelected() && caracteresPorLinea <= 0) {
			throw new RuntimeException("El valor del tamaño de la línea debe ser mayor que cero cuando imprimir en una sola línea corrida esta activado");
		}
		// No selection saves 2, matching the default reloadData applies to a stored 0.
		int conectorPin = this.conectorPin.getSelectedItem() != null ? ((Number) this.conectorPin.getSelectedItem()).intValue() : 2;
		int t1On = CfdiReportUtils.parseIntOrZero(this.t1On.getText());
		// Both timing values must lie within 0 to 255, e.g. 300 is rejected; 0 is allowed.
		if (t1On < 0 || t1On > 255) {
			throw new RuntimeException("El valor T1 ON para abrir el cajón del dinero debe estar entre 0 y 255");
		}
		int t2Off = CfdiReportUtils.parseIntOrZero(this.t2Off.getText());
		if (t2Off < 0 || t2Off > 255) {
			throw new RuntimeException("El valor T2 OFF para abrir el cajón del dinero debe estar entre 0 y 255");
		}
		// Null selections fall back to the same defaults reloadData uses, so a save never writes a
		// null source or criterion.
		String fuenteVentas = (String) this.fuenteImportacion.getSelectedItem();
		if (fuenteVentas == null) {
			fuenteVentas = "No habilitado";
		}
		String criterioAutocreacion = (String) this.criterioCreacion.getSelectedItem();
		if (criterioAutocreacion == null) {
			criterioAutocreacion = "Sin Creacion";
		}
		// May be null when no client is selected; it is then saved as id 0.
		NamedObject clientePredeterminado = (NamedObject) this.clientePredeterminado.getSelectedItem();
		int diasEspera = 0;
		// A blank field saves 0; other text goes through parseInt and throws when not numeric.
		if (StringUtils.trimToNull(this.diasEspera.getText()) != null) {
			diasEspera = Integer.parseInt(this.diasEspera.getText().trim());
		}
		RecordService service = getRecordService();
		service.setConfiguracionTexto("__716__", tipoImpresionSeleccionado);
		service.setConfiguracionTexto("__701__", accionImpresionSeleccionada);
		service.setConfiguracionBoolean("__704__", agregarProductos.isSelected());
		service.setConfiguracionBoolean("__705__", descontarInventario.isSelected());
		service.setConfiguracionBoolean("__711__", movimientoInventarioCfdi.isSelected());
		service.setConfiguracionBoolean("__710__", bloquearSinExistencia.isSelected());
		service.setConfiguracionBoolean("__728__", autoEntregaPendientes.isSelected());
		service.setConfiguracionBoolean("__703__", mostrarExistencia.isSelected());
		service.setConfiguracionBoolean("__706__", mostrarCodigoInterno.isSelected());
		service.setConfiguracionBoolean("__708__", mostrarTotalCajero.isSelected());
		service.setConfiguracionBoolean("__720__", quitarCerosIzquierda.isSelected());
		service.setConfiguracionBoolean("__730__", cambiarVendedor.isSelected());
		service.setConfiguracionBoolean("__733__", fechaEntregaPago.isSelected());
		service.setConfiguracionBoolean("__734__", observacionesPago.isSelected());
		service.setStringInt("__715__", diasDevolucion);
		service.setStringInt("__702__", mesesHistorico);
		service.setConfiguracionBoolean("__735__", modificarImpuestos.isSelected());
		service.setConfiguracionBoolean("__736__", impuestosPredeterminados.isSelected());
		// Saves the trimmed code, which is empty when the consumption box was cleared, so
		// reloadData shows the box unchecked.
		service.setConfiguracionTexto("__727__", codigoConsumo.getText().trim());
		service.setConfiguracionBoolean("__726__", imprimirComandas.isSelected());
		service.setConfiguracionBoolean("__713__", lineaCorrida.isSelected());
		service.setStringInt("__714__", caracteresPorLinea);
		service.setConfiguracionBoolean("__712__", abrirCajon.isSelected());
		service.setStringInt("__722__", conectorPin);
		service.setStringInt("__723__", t1On);
		service.setStringInt("__724__", t2Off);
		service.setConfiguracionBoolean("__709__", noDesglosarImpuestos.isSelected());
		// Importar ventas
		service.setConfiguracionTexto("__750__", fuenteVentas);
		// The date may be null when none is chosen.
		service.setConfiguracionFecha("__752__", fechaInicioVentas.getDate());
		service.setConfiguracionTexto("__757__", correoErrores.getText().trim());
		// Autocreación de público
		service.setConfiguracionTexto("__753__", criterioAutocreacion);
		service.setStringInt("__754__", diasEspera);
		service.setStringInt("__755__", clientePredeterminado != null ? clientePredeterminado.getId() : 0);
		// Shown only after every write has returned.
		JOptionPane.showMessageDialog(getWindow(), "Las configuraciones han sido guardadas", "Información", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Saves the sale template text as it is, under the key reloadData loads into plantillaVenta.
	 */
	final void guardarPlantillaVenta() {
		getRecordService().setConfiguracionTexto("__721__", plantillaVenta.getText());
		JOptionPane.showMessageDialog(getWindow(), "La plantilla ha sido guardada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Downloads the template with the given uuid and stores it under the sale template key.
	 */
	final void descargarPlantillaVenta(String uuid) {
		descargarYGuardarPlantilla(uuid, "__721__", plantillaVenta);
	}

	/**
	 * Saves the payment template under the key reloadData loads into plantillaAbono.
	 */
	final void guardarPlantillaAbono() {
		getRecordService().setConfiguracionTexto("__718__", plantillaAbono.getText());
		JOptionPane.showMessageDialog(getWindow(), "La plantilla ha sido guardada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	final void descargarPlantillaAbono(String uuid) {
		descargarYGuardarPlantilla(uuid, "__718__", plantillaAbono);
	}

	/**
	 * Saves the cash-cut template under the key reloadData loads into plantillaCorte.
	 */
	final void guardarPlantillaCorte() {
		getRecordService().setConfiguracionTexto("__725__", plantillaCorte.getText());
		JOptionPane.showMessageDialog(getWindow(), "La plantilla ha sido guardada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	final void descargarPlantillaCorte(String uuid) {
		descargarYGuardarPlantilla(uuid, "__725__", plantillaCorte);
	}

	/**
	 * Saves the CFDI template under the key reloadData loads into plantillaCfdi.
	 */
	final void guardarPlantillaCfdi() {
		getRecordService().setConfiguracionTexto("__729__", plantillaCfdi.getText());
		JOptionPane.showMessageDialog(getWindow(), "La plantilla ha sido guardada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	final void descargarPlantillaCfdi(String uuid) {
		descargarYGuardarPlantilla(uuid, "__729__", plantillaCfdi);
	}

	/**
	 * Saves the kitchen-order template under the key reloadData loads into plantillaComanda.
	 */
	final void guardarPlantillaComanda() {
		getRecordService().setConfiguracionTexto("__719__", plantillaComanda.getText());
		JOptionPane.showMessageDialog(getWindow(), "La plantilla ha sido guardada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	final void descargarPlantillaComanda(String uuid) {
		descargarYGuardarPlantilla(uuid, "__719__", plantillaComanda);
	}

	/**
	 * Shared by the five download methods: fetches the template text for the uuid through
	 * AppService, shows it in the given area and stores it at once under the given key, so no
	 * separate save is needed. The area is filled before the write.
	 */
	private void descargarYGuardarPlantilla(String uuid, String key, JTextArea component) {
		AppService app = getBean(AppService.class);
		String xml = app.downloadTemplate(uuid);
		component.setText(xml);
		getRecordService().setConfiguracionTexto(key, xml);
		JOptionPane.showMessageDialog(getWindow(), "Plantilla ha sido descargada y guardada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Branches sorted by alias, with a new SucursalDto carrying only the alias "Tienda Matriz"
	 * inserted first; its id is whatever SucursalDto holds by default, and that id becomes the
	 * JSON key when it is chosen. The returned list must accept add(0, ...).
	 */
	private List<SucursalDto> obtenerTiendas() {
		List<SucursalDto> tiendas = getCatalogoDao().findSucursales(null, CollectionUtils.toList(Order.asc("e.alias")), -1, -1);
		SucursalDto matriz = new SucursalDto();
		matriz.setAlias("Tienda Matriz");
		tiendas.add(0, matriz);
		return tiendas;
	}

	/**
	 * Lets the user pick a branch, rejects a branch that already has a folio entry, then collects
	 * the folio format in FolioConfigDialog. On acceptance it adds one entry to the freshly read
	 * folio JSON, saves the whole object and inserts the row without a reload.
	 */
	final void agregarFolio() {
		List<SucursalDto> tiendas = obtenerTiendas();
		PojoTable st = new PojoTable(SucursalDto.class, new PojoColumn[]{
				new DefaultPojoColumn("alias", "Tienda")
		}, false, true);
		st.setSortingType(PojoTable.SORTING_DISABLED);
		st.getPojoModel().setDataSource(new LocalListPojoDataSource(tiendas));
		PojoSelectDialog selectorTienda = new PojoSelectDialog(getWindow(), st);
		selectorTienda.setTitle("Selector de Tienda");
		selectorTienda.setFormTitle("Configurar Folio");
		selectorTienda.setFormDescription("Seleccione la tienda");
		selectorTienda.buildLayout();
		selectorTienda.setSize(300, 400);
		if (selectorTienda.showDialog()) {
			SucursalDto destino = (SucursalDto) selectorTienda.getSelectedPojo();
			// Re-read from the DAO right before the check and the write, so entries saved since
			// the last reload are kept.
			JSONObject json = getCatalogoDao().jsonObjetoPorClave("__700__");
			// The duplicate check uses the same text key the entry is stored under, e.g. branch id
			// 4 gives "4".
			if (json.has(Integer.toString(destino.getId()))) {
				throw new RuntimeException("La tienda ya fué agregada a la configuración del folio, modifíquela en lugar de agregar");
			}
			FolioConfigDialog dialogo = new FolioConfigDialog(getWindow());
			dialogo.setFormTitle(destino.getAlias());
			// A null config opens the dialog for a new entry; the method goes on only when it
			// returns true.
			if (dialogo.loadConfig(null)) {
				FolioConfig cfg = dialogo.getConfig();
				cfg.setId(destino.getId());
				cfg.setTienda(destino.getAlias());
				JSONObject config = new JSONObject();
				config.put("t", cfg.getTienda());
				config.put("f", cfg.getFijo());
				config.put("fss", cfg.isFijoSep());
				config.put("ca4", cfg.isAnioCuatro());
				config.put("ca2", cfg.isAnioDos());
				config.put("cass", cfg.isAnioSep());
				config.put("cm", cfg.isMes());
				config.put("cmss", cfg.isMesSep());
				config.put("p", cfg.getPosiciones());
				json.put(Integer.toString(cfg.getId()), config);
				getRecordService().setConfiguracionObjeto("__700__", json);
				tablaFolios.getPojoModel().insertPojo(cfg);
			}
		}
	}

	/**
	 * Needs a selected folio row. The stored entry takes its branch name and id from that row and
	 * every other field from the dialog result, replaces the old entry under the same key, and
	 * then the row is refreshed.
	 */
	final void editarFolio() {
		FolioConfig seleccionado = (FolioConfig) tablaFolios.getSelectedPojo();
		FolioConfigDialog dialogo = new FolioConfigDialog(getWindow());
		dialogo.setFormTitle(seleccionado.getTienda());
		if (dialogo.loadConfig(seleccionado)) {
			JSONObject json = getCatalogoDao().jsonObjetoPorClave("__700__");
			FolioConfig source = dialogo.getConfig();
			JSONObject config = new JSONObject();
			config.put("t", seleccionado.getTienda());
			config.put("f", source.getFijo());
			config.put("fss", source.isFijoSep());
			config.put("ca4", source.isAnioCuatro());
			config.put("ca2", source.isAnioDos());
			config.put("cass", source.isAnioSep());
			config.put("cm", source.isMes());
			config.put("cmss", source.isMesSep());
			config.put("p", source.getPosiciones());
			json.put(Integer.toString(seleccionado.getId()), config);
			getRecordService().setConfiguracionObjeto("__700__", json);
			tablaFolios.getPojoModel().updatePojo(seleccionado);
		}
	}

	/**
	 * Asks first; anything but OK returns with nothing changed. Otherwise it removes the branch's
	 * key, saves the whole folio object and deletes the row.
	 */
	final void eliminarFolio() {
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la configuración seleccionada?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		FolioConfig seleccionado = (FolioConfig) tablaFolios.getSelectedPojo();
		JSONObject json = getCatalogoDao().jsonObjetoPorClave("__700__");
		json.remove(Integer.toString(seleccionado.getId()));
		getRecordService().setConfiguracionObjeto("__700__", json);
		tablaFolios.getPojoModel().deletePojo(seleccionado);
	}

	/**
	 * Writes nothing itself: the record service, branch list and all terminals are handed to
	 * TerminalForm. When the form succeeds, the terminal is fetched by the id the form reports and
	 * added as a row.
	 */
	final void agregarTerminal() {
		List<SucursalDto> tiendas = obtenerTiendas();
		List cajas = getCatalogoDao().findCajas(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		TerminalForm formulario = new TerminalForm(getWindow(), getRecordService(), tiendas, cajas);
		formulario.setFormTitle("Agregar Terminal");
		if (formulario.loadCaja(null)) {
			int cajaId = formulario.getCajaId();
			CajaDto nueva = getCatalogoDao().findCaja(CollectionUtils.toList(FilterFactory.eq("e.id", cajaId)));
			tablaTerminales.getPojoModel().insertPojo(nueva);
		}
	}

	final void editarTerminal() {
		CajaDto seleccionada = (CajaDto) tablaTerminales.getSelectedPojo();
		List<SucursalDto> tiendas = obtenerTiendas();
		// The terminal being edited is excluded from the list given to the form.
		List cajas = getCatalogoDao().findCajas(CollectionUtils.toList(FilterFactory.notEq("e.id", seleccionada.getId())), CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		TerminalForm formulario = new TerminalForm(getWindow(), getRecordService(), tiendas, cajas);
		formulario.setFormTitle("Modificar Terminal");
		if (formulario.loadCaja(seleccionada)) {
			// Re-fetched by id so the row shows the stored values instead of the object the form
			// was loaded with.
			seleccionada = getCatalogoDao().findCaja(CollectionUtils.toList(FilterFactory.eq("e.id", seleccionada.getId())));
			tablaTerminales.getPojoModel().updatePojo(seleccionada);
		}
	}

	/**
	 * After confirmation, closes the terminal by id through the record service and removes its
	 * row.
	 */
	final void eliminarTerminal() {
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la terminal seleccionada?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		CajaDto seleccionada = (CajaDto) tablaTerminales.getSelectedPojo();
		getRecordService().closeCaja(seleccionada.getId());
		tablaTerminales.getPojoModel().deletePojo(seleccionada);
	}

	/**
	 * Same flow as agregarFolio, but for series: branch pick, duplicate check on the series JSON,
	 * then the three series from FolioSetupDialog are stored under the short keys written below.
	 */
	final void agregarSerie() {
		List<SucursalDto> tiendas = obtenerTiendas();
		PojoTable st = new PojoTable(SucursalDto.class, new PojoColumn[]{
				new DefaultPojoColumn("alias", "Tienda")
		}, false, true);
		st.setSortingType(PojoTable.SORTING_DISABLED);
		st.getPojoModel().setDataSource(new LocalListPojoDataSource(tiendas));
		PojoSelectDialog selectorTienda = new PojoSelectDialog(getWindow(), st);
		selectorTienda.setTitle("Selector de Tienda");
		selectorTienda.setFormTitle("Configurar Serie");
		selectorTienda.setFormDescription("Seleccione la tienda");
		selectorTienda.buildLayout();
		selectorTienda.setSize(300, 400);
		if (selectorTienda.showDialog()) {
			SucursalDto destino = (SucursalDto) selectorTienda.getSelectedPojo();
			JSONObject json = getCatalogoDao().jsonObjetoPorClave("__717__");
			if (json.has(Integer.toString(destino.getId()))) {
				throw new RuntimeException("La tienda ya fué agregada a la configuración de serie, modifíquela en lugar de agregar");
			}
			FolioSetupDialog dialogo = new FolioSetupDialog(getWindow());
			dialogo.setFormTitle(destino.getAlias());
			if (dialogo.load(null)) {
				SerieConfig cfg = new SerieConfig();
				cfg.setId(destino.getId());
				cfg.setTienda(destino.getAlias());
				cfg.setSerieClientesContado(dialogo.getSerieClientes());
				cfg.setSeriePublicoContado(dialogo.getSeriePublico());
				cfg.setSerieClientesCredito(dialogo.getSerieCredito());
				JSONObject config = new JSONObject();
				config.put("t", cfg.getTienda());
				config.put("c", cfg.getSerieClientesContado());
				config.put("p", cfg.getSeriePublicoContado());
				config.put("cc", cfg.getSerieClientesCredito());
				json.put(Integer.toString(cfg.getId()), config);
				getRecordService().setConfiguracionObjeto("__717__", json);
				tablaSeries.getPojoModel().insertPojo(cfg);
			}
		}
	}

	/**
	 * Copies the dialog's three series into the selected row object itself, rewrites that branch's
	 * entry in the re-read series JSON, saves it and refreshes the row.
	 */
	final void editarSerie() {
		SerieConfig seleccionada = (SerieConfig) tablaSeries.getSelectedPojo();
		FolioSetupDialog dialogo = new FolioSetupDialog(getWindow());
		dialogo.setFormTitle(seleccionada.getTienda());
		if (dialogo.load(seleccionada)) {
			JSONObject json = getCatalogoDao().jsonObjetoPorClave("__717__");
			seleccionada.setSerieClientesContado(dialogo.getSerieClientes());
			seleccionada.setSeriePublicoContado(dialogo.getSeriePublico());
			seleccionada.setSerieClientesCredito(dialogo.getSerieCredito());
			JSONObject config = new JSONObject();
			config.put("t", seleccionada.getTienda());
			config.put("c", seleccionada.getSerieClientesContado());
			config.put("p", seleccionada.getSeriePublicoContado());
			config.put("cc", seleccionada.getSerieClientesCredito());
			json.put(Integer.toString(seleccionada.getId()), config);
			getRecordService().setConfiguracionObjeto("__717__", json);
			tablaSeries.getPojoModel().updatePojo(seleccionada);
		}
	}

	/**
	 * After confirmation, removes the branch's series entry, saves the object and deletes the row.
	 */
	final void eliminarSerie() {
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la configuración seleccionada?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		SerieConfig seleccionada = (SerieConfig) tablaSeries.getSelectedPojo();
		JSONObject json = getCatalogoDao().jsonObjetoPorClave("__717__");
		json.remove(Integer.toString(seleccionada.getId()));
		getRecordService().setConfiguracionObjeto("__717__", json);
		tablaSeries.getPojoModel().deletePojo(seleccionada);
	}

	/**
	 * Two selections in a row: a branch without an existing entry, then a warehouse. The stored
	 * value is the bare warehouse id rather than an object, which is the form reloadData reads
	 * with getInt. Cancelling the second dialog stores nothing.
	 */
	final void agregarAlmacenPredeterminado() {
		List<SucursalDto> tiendas = obtenerTiendas();
		PojoTable st = new PojoTable(SucursalDto.class, new PojoColumn[]{
				new DefaultPojoColumn("alias", "Tienda")
		}, false, true);
		st.setSortingType(PojoTable.SORTING_DISABLED);
		st.getPojoModel().setDataSource(new LocalListPojoDataSource(tiendas));
		PojoSelectDialog selectorTienda = new PojoSelectDialog(getWindow(), st);
		selectorTienda.setTitle("Selector de Tienda");
		selectorTienda.setFormTitle("Configurar Almacén Predeterminado");
		selectorTienda.setFormDescription("Seleccione la tienda");
		selectorTienda.buildLayout();
		selectorTienda.setSize(300, 400);
		if (selectorTienda.showDialog()) {
			SucursalDto destino = (SucursalDto) selectorTienda.getSelectedPojo();
			JSONObject json = getCatalogoDao().jsonObjetoPorClave("__707__");
			if (json.has(Integer.toString(destino.getId()))) {
				throw new RuntimeException("La tienda ya fué configurada con el almacén predeterminado para ventas, modifíquela en lugar de agregar");
			}
			List<AlmacenProductoDto> almacenes = getCatalogoDao().findAlmacenesProducto(null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
			PojoTable at = new PojoTable(AlmacenProductoDto.class, new PojoColumn[]{
					new DefaultPojoColumn("clave", "Clave"),
					new DefaultPojoColumn("descripcion", "Descripción")
			}, false, true);
			at.setSortingType(PojoTable.SORTING_DISABLED);
			at.getPojoModel().setDataSource(new LocalListPojoDataSource(almacenes));
			PojoSelectDialog selectorAlmacen = new PojoSelectDialog(getWindow(), at);
			selectorAlmacen.setTitle("Selector de Almacén");
			selectorAlmacen.setFormTitle("Configurar Almacén Predeterminado");
			selectorAlmacen.setFormDescription("Seleccione el almacén");
			selectorAlmacen.buildLayout();
			selectorAlmacen.setSize(300, 400);
			if (selectorAlmacen.showDialog()) {
				AlmacenProductoDto almacen = (AlmacenProductoDto) selectorAlmacen.getSelectedPojo();
				json.put(Integer.toString(destino.getId()), almacen.getId());
				getRecordService().setConfiguracionObjeto("__707__", json);
				AlmacenPredeterminadoSupport support = new AlmacenPredeterminadoSupport();
				support.setSucursalId(destino.getId());
				support.setSucursal(destino.getAlias());
				support.setAlmacenId(almacen.getId());
				support.setAlmacen(almacen.getClave() + " - " + almacen.getDescripcion());
				tablaAlmacenes.getPojoModel().insertPojo(support);
			}
		}
	}

	/**
	 * Only the warehouse can change; the branch key comes from the selected row. Choosing the same
	 * warehouse again writes nothing, e.g. a row on warehouse 7 with 7 picked again.
	 */
	final void editarAlmacenPredeterminado() {
		AlmacenPredeterminadoSupport seleccionado = (AlmacenPredeterminadoSupport) tablaAlmacenes.getSelectedPojo();
		List<AlmacenProductoDto> almacenes = getCatalogoDao().findAlmacenesProducto(null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
		PojoTable at = new PojoTable(AlmacenProductoDto.class, new PojoColumn[]{
				new DefaultPojoColumn("clave", "Clave"),
				new DefaultPojoColumn("descripcion", "Descripción")
		}, false, true);
		at.setSortingType(PojoTable.SORTING_DISABLED);
		at.getPojoModel().setDataSource(new LocalListPojoDataSource(almacenes));
		PojoSelectDialog selectorAlmacen = new PojoSelectDialog(getWindow(), at);
		selectorAlmacen.setTitle("Selector de Almacén");
		selectorAlmacen.setFormTitle("Configurar Almacén Predeterminado");
		selectorAlmacen.setFormDescription("Seleccione el almacén");
		selectorAlmacen.buildLayout();
		selectorAlmacen.setSize(300, 400);
		if (selectorAlmacen.showDialog()) {
			AlmacenProductoDto almacen = (AlmacenProductoDto) selectorAlmacen.getSelectedPojo();
			if (seleccionado.getAlmacenId() != almacen.getId()) {
				JSONObject json = getCatalogoDao().jsonObjetoPorClave("__707__");
				json.put(Integer.toString(seleccionado.getSucursalId()), almacen.getId());
				getRecordService().setConfiguracionObjeto("__707__", json);
				seleccionado.setAlmacenId(almacen.getId());
				seleccionado.setAlmacen(almacen.getClave() + " - " + almacen.getDescripcion());
				tablaAlmacenes.getPojoModel().updatePojo(seleccionado);
			}
		}
	}

	/**
	 * After confirmation, removes the entry keyed by the row's branch id, saves the object and
	 * deletes the row.
	 */
	final void eliminarAlmacenPredeterminado() {
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el almacén predeterminado configurado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		AlmacenPredeterminadoSupport seleccionado = (AlmacenPredeterminadoSupport) tablaAlmacenes.getSelectedPojo();
		JSONObject json = getCatalogoDao().jsonObjetoPorClave("__707__");
		json.remove(Integer.toString(seleccionado.getSucursalId()));
		getRecordService().setConfiguracionObjeto("__707__", json);
		tablaAlmacenes.getPojoModel().deletePojo(seleccionado);
	}

	/**
	 * Branch pick and duplicate check as with folios, then the SQL Server connection details from
	 * the dialog, including the password, are stored as one JSON entry under the branch id;
	 * editarConexion writes the same field names.
	 */
	final void agregarConexion() {
		List<SucursalDto> tiendas = obtenerTiendas();
		PojoTable st = new PojoTable(SucursalDto.class, new PojoColumn[]{
				new DefaultPojoColumn("alias", "Tienda")
		}, false, true);
		st.setSortingType(PojoTable.SORTING_DISABLED);
		st.getPojoModel().setDataSource(new LocalListPojoDataSource(tiendas));
		PojoSelectDialog selectorTienda = new PojoSelectDialog(getWindow(), st);
		selectorTienda.setTitle("Selector de Tienda");
		selectorTienda.setFormTitle("Configurar Folio");
		selectorTienda.setFormDescription("Seleccione la tienda");
		selectorTienda.buildLayout();
		selectorTienda.setSize(300, 400);
		if (selectorTienda.showDialog()) {
			SucursalDto destino = (SucursalDto) selectorTienda.getSelectedPojo();
			JSONObject json = getCatalogoDao().jsonObjetoPorClave("__751__");
			if (json.has(Integer.toString(destino.getId()))) {
				throw new RuntimeException("La tienda ya tiene registrada su conexión, modifíquela en lugar de agregar");
			}
			SqlServerConnectionDialog dialogo = new SqlServerConnectionDialog(getWindow(), getCatalogoDao());
			dialogo.setFormTitle(destino.getAlias());
			// showWithDefaults opens the dialog for a new connection; nothing is stored unless it
			// returns true.
			if (dialogo.showWithDefaults()) {
				VentaConexionSupport cst = new VentaConexionSupport();
				cst.setId(destino.getId());
				cst.setTienda(destino.getAlias());
				cst.setServidor(dialogo.getServer());
				cst.setInstancia(dialogo.getInstance());
				cst.setPuerto(dialogo.getPort());
				cst.setBase(dialogo.getDatabase());
				cst.setUsuario(dialogo.getUser());
				cst.setClave(dialogo.getPassword());
				JSONObject config = new JSONObject();
				config.put("tienda", cst.getTienda());
				config.put("servidor", cst.getServidor());
				config.put("instancia", cst.getInstancia());
				config.put("puerto", cst.getPuerto());
				config.put("base", cst.getBase());
				config.put("usuari", cst.getUsuario());
				config.put("clave", cst.getClave());
				json.put(Integer.toString(cst.getId()), config);
				getRecordService().setConfiguracionObjeto("__751__", json);
				tablaConexiones.getPojoModel().insertPojo(cst);
			}
		}
	}

	/**
	 * Loads the selected connection into the dialog, copies every edited field back into the row
	 * object, rewrites that branch's entry in the re-read JSON, saves it and refreshes the row.
	 */
	final void editarConexion() {
		VentaConexionSupport seleccionada = (VentaConexionSupport) tablaConexiones.getSelectedPojo();
		SqlServerConnectionDialog dialogo = new SqlServerConnectionDialog(getWindow(), getCatalogoDao());
		dialogo.setFormTitle(seleccionada.getTienda());
		if (dialogo.showFromSupport(seleccionada)) {
			JSONObject json = getCatalogoDao().jsonObjetoPorClave("__751__");
			seleccionada.setServidor(dialogo.getServer());
			seleccionada.setInstancia(dialogo.getInstance());
			seleccionada.setPuerto(dialogo.getPort());
			seleccionada.setBase(dialogo.getDatabase());
			seleccionada.setUsuario(dialogo.getUser());
			seleccionada.setClave(dialogo.getPassword());
			JSONObject config = new JSONObject();
			config.put("tienda", seleccionada.getTienda());
			config.put("servidor", seleccionada.getServidor());
			config.put("instancia", seleccionada.getInstancia());
			config.put("puerto", seleccionada.getPuerto());
			config.put("base", seleccionada.getBase());
			config.put("usuari", seleccionada.getUsuario());
			config.put("clave", seleccionada.getClave());
			json.put(Integer.toString(seleccionada.getId()), config);
			getRecordService().setConfiguracionObjeto("__751__", json);
			tablaConexiones.getPojoModel().updatePojo(seleccionada);
		}
	}

	/**
	 * After confirmation, removes the branch's connection entry, saves the object and deletes the
	 * row.
	 */
	final void eliminarConexion() {
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la conexión seleccionada?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		VentaConexionSupport seleccionada = (VentaConexionSupport) tablaConexiones.getSelectedPojo();
		JSONObject json = getCatalogoDao().jsonObjetoPorClave("__751__");
		json.remove(Integer.toString(seleccionada.getId()));
		getRecordService().setConfiguracionObjeto("__751__", json);
		tablaConexiones.getPojoModel().deletePojo(seleccionada);
	}
}
