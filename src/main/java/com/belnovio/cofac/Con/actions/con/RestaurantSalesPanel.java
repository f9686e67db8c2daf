/*
 * Runs a restaurant point-of-sale screen as two cards: a floor plan of tables and a ticket editor.
 * reloadData resets all state and, for a company session, loads settings, categories, products,
 * price lists, the configured terminal (caja), its open cash session (cajaAbierta) and temporary
 * tickets, then builds both cards and shows the floor plan. seleccionarMesa opens or creates a
 * table's ticket and shows the editor, where each row change passes through calcularSubtotal and
 * recalcularTotal, which saves the rows to the ticket service as JSON. liberarMesa returns to the
 * floor plan and may print kitchen orders on a background thread; charging, cash and invoicing
 * actions need caja loaded first.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.printer.ReceiptPrinter;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.support.ClienteConDomicilioDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.CategoriaSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoPrecioSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.mail.con.content.SaleMailContent;
import com.belnovio.cofac.Con.mail.con.content.TicketMailContent;
import com.belnovio.cofac.ventas.dialogs.CancelSaleDialog;
import com.belnovio.cofac.ventas.dialogs.CashBoxMovementsPanel;
import com.belnovio.cofac.ventas.dialogs.CashCutDialog;
import com.belnovio.cofac.ventas.dialogs.ClienteDialog;
import com.belnovio.cofac.ventas.dialogs.CommentsDialog;
import com.belnovio.cofac.ventas.dialogs.CreditTicketDialog;
import com.belnovio.cofac.ventas.dialogs.InvoiceSalesDialog;
import com.belnovio.cofac.ventas.dialogs.NuevaFacturaDialog;
import com.belnovio.cofac.ventas.dialogs.OpenCashDialog;
import com.belnovio.cofac.ventas.dialogs.OrderSelectionDialog;
import com.belnovio.cofac.ventas.dialogs.PaymentDialog;
import com.belnovio.cofac.ventas.dialogs.PaymentsPanel;
import com.belnovio.cofac.ventas.dialogs.PreCorteListPanel;
import com.belnovio.cofac.ventas.dialogs.PrintSaleDialog;
import com.belnovio.cofac.ventas.dialogs.ProductoSelectorDialog;
import com.belnovio.cofac.ventas.dialogs.SelectorOpcionDialog;
import com.belnovio.cofac.ventas.dialogs.SplitTicketDialog;
import com.belnovio.cofac.ventas.dialogs.TicketsProcesoDialog;
import com.belnovio.cofac.ventas.dialogs.VentaInformacionDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.Con.dialogs.ErrorDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.Con.dialogs.TextCaptureDialog;
import com.belnovio.cofac.ui.ExcelCellRenderer;
import com.belnovio.cofac.ui.LeadingZeroTextField;
import com.belnovio.cofac.ui.SubproductCellRenderer;
import com.belnovio.cofac.ui.WrapPanel;
import com.belnovio.cofac.util.image.ImageProcessor;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RestaurantSalesPanel extends SessionAwarePanel {

  private final String ROW_SELECTION_KEY = "TABLE_ROW_SELECTION";
  /**
   * Property names handed to fireBooleanChange. Each change is fired as a switch from false to
   * true whatever the new state is, so listeners get an event when the terminal is assigned, when
   * the cash session opens or closes, and when a table move starts or ends.
   */
  private final String CAJA_ASIGNADA_STATE = "CAJA_ASIGNADA";
  private final String CAJA_ABIERTA_STATE = "CAJA_ABIERTA";
  private final String MOVIENDO_MESA_STATE = "MOVIENDO_MESA";
  private JPanel cardPanel;
  /**
   * Terminal-screen settings from VentaCfdiHelper.loadPdvConfigEntry; null until reloadData loads
   * a company. They supply layout sizes in buildTicketPanel and mostrarCategoria and the caja_id
   * of the terminal, and are passed to CommentsDialog.
   */
  JSONObject config;

  EmpresaDto empresa;
  List<ImpuestoDto> impuestos;
  ProductoDto productoPorCodigo;
  /**
   * Names read from a keyed JSON setting in reloadData. facturarVenta refuses to build a new
   * invoice while this list is empty, and otherwise hands it to NuevaFacturaDialog.
   */
  List<String> cajaCategoriasNombres;
  /**
   * Series settings keyed by branch (sucursal) id. facturarVenta looks up the entry for the
   * terminal's branch and stops with an error when there is none.
   */
  Map<Integer, SerieConfig> seriesConfigs;
  MonedaDto moneda;
  AlmacenProductoDto almacen;
  /**
   * Attribute options per attribute-group id. seleccionarAtributos fills an entry the first time
   * it sees a group, and every reloadData clears the map, so catalog changes to attributes appear
   * after a reload.
   */
  Map<Integer, List<NamedObject>> attributeGroupCache;
  /**
   * Printing rule applied after a charge: "No Imprimir" skips printing, "Preguntar" asks first,
   * and any other value prints. reloadData turns a missing setting into "No Imprimir".
   */
  String printMode;
  String ticketLabel;
  /**
   * When true, liberarMesa starts the thread that stamps new lines as ordered and prints them;
   * when false, lines keep a null comanda.
   */
  boolean comandaAlCobrar;
  boolean descuentosPermitidos;
  boolean modificarProductosPermitido;
  /**
   * When set, the tax checkbox starts unchecked on a reload. enviarPedido also uses its negation
   * as the tax flag of new orders.
   */
  boolean preciosSinImpuestos;

  LeadingZeroTextField productEntryField;
  PojoTable productosTable;

  JLabel folioLabel;
  ItemListener ticketChangeListener;
  JComboBox<TicketTemporalDto> ticketCombo;
  JLabel detalleLabel;
  JLabel sucursalLabel;
  JLabel mesaLabel;
  JLabel totalLabel;
  ActionEventDisableableComboBox listaPrecios;
  JCheckBox incluirImpuestosCheck;
  JComboBox tipoEntregaCombo;
  JButton pedidosButton;

  /**
   * Sum of the totals of all table rows, kept by recalcularTotal. Both charge methods return
   * silently when it is zero or negative.
   */
  private BigDecimal totalVenta;
  private CajaDto caja;
  /**
   * Open cash session of the terminal, or of its master terminal; null when none is open.
   * checkCajaAbierta, the charge methods and the cash movement dialogs all depend on it.
   */
  private VentaCajaDto cajaAbierta;
  /**
   * Exchange rate taken from the open cash session or from the open-cash dialog. Each
   * PaymentDialog captures the value current when it is built.
   */
  private BigDecimal tipoCambioUsd;

  /**
   * Maps product id to (price-list id to pre-tax and with-tax prices). cachePrecios fills it once
   * per product. getPrecioProducto dereferences the inner map directly, so a product must be
   * cached before any row for it is priced.
   */
  private Map<Integer, Map<Integer, ProductoPrecioSupport>> precioCache;
  /**
   * Category lists saved by entrarCategoria, keyed by the parent id of the category entered, so
   * volverCategoriaPadre can restore the list shown before.
   */
  Map<Integer, List<CategoriaSupport>> categoriaStack;
  JScrollPane categoriasScroll;
  /**
   * Pseudo-category with id -1. liberarMesa removes its list entry and its card whenever
   * categoriasScroll is set.
   */
  CategoriaSupport historicoCategoria;
  JList<CategoriaSupport> categoriasList;
  Map<Integer, List<CategoriaProductoDto>> categoriasByPadre;
  List<ProductoDto> productosVenta;
  Map<Integer, ProductoDto> productosById;
  JPanel productosCards;
  /**
   * Card names already added to productosCards. mostrarCategoria builds a category's product panel
   * only the first time its id is shown and reuses that card afterwards.
   */
  Set<String> cardKeys;
  ImageProcessor subcategoryIcon;
  ImageProcessor defaultIcon;

  ListSelectionListener categoriaSelectionListener;
  ItemListener pisoChangeListener;
  JLabel terminalLabel;
  JLabel tipoTerminalLabel;
  JLabel totalPagarLabel;
  JLabel cambioLabel;
  JLabel mensajeLabel;
  JPanel mesasCanvas;
  JLabel pisoLabel;
  JComboBox pisosCombo;
  /**
   * Pseudo-table for orders not tied to a table. It is built on a fresh MesaVentaDto and named
   * "Pedidos", its tickets are those whose mesa id is 0, and it is opened through enviarPedido
   * rather than from the floor plan.
   */
  TableButton pedidosMesa;

  /**
   * Table whose tickets are being edited; null while the floor plan is shown. agregarProducto
   * refuses to add lines while it is null, and the ticket methods use it without checking.
   */
  TableButton mesaSeleccionada;

  /**
   * The dialogs below are created on first use and then reused. reloadData drops the two payment
   * dialogs and the line-information dialog, so the next use builds them again with the current
   * terminal, exchange rate and permissions.
   */
  private ErrorDialog errorDialog;
  private ProductoSelectorDialog productoSelector;
  private VentaInformacionDialog ventaInformacionDialog;
  private PaymentDialog paymentDialog;
  private PaymentDialog creditPaymentDialog;
  private ClienteDialog clienteDialog;
  private OrderSelectionDialog orderSelectionDialog;

  @Override
  public String getTitle() {
    return "Punto de Venta » Ventas para Restaurante";
  }

  @Override
  public String getDescription() {
    return "Para para realizar ventas en un restaurante";
  }

  /**
   * Builds the widgets and wires their listeners only. The returned card panel stays empty until
   * reloadData adds the two cards for a company session.
   */
  @Override
  protected JComponent createComponent() {
    attributeGroupCache = new HashMap<>();

    // A combo box whose action events can be switched off. The code turns them off around filling
    // and around programmatic selection, so the listener attached below reacts only to user
    // choices.
    listaPrecios = new ActionEventDisableableComboBox(false);
    productEntryField = new LeadingZeroTextField();
    incluirImpuestosCheck = GuiUtils.createCheckBox("Incluir Impuestos");
    incluirImpuestosCheck.setFont(incluirImpuestosCheck.getFont().deriveFont(Font.BOLD));
    tipoEntregaCombo =
        GuiUtils.createComboBox(CollectionUtils.toList("Para Llevar", "Entrega a Domicilio"));
    tipoEntregaCombo.setFont(tipoEntregaCombo.getFont().deriveFont(16.0F));
    tipoEntregaCombo.setForeground(Color.blue);

    detalleLabel = GuiUtils.createBoldSizedLabel("", 16);
    detalleLabel.setToolTipText(
        "cantidad * precio unitario = subtotal - descuento + impuestos = total del producto seleccionado");
    sucursalLabel = GuiUtils.createBoldSizedLabel("", 16);
    sucursalLabel.setToolTipText("Sucursal asignada a la terminal configurada");
    mesaLabel = GuiUtils.createBoldSizedLabel("", 16);
    mesaLabel.setToolTipText("Mesa seleccionada");
    folioLabel = GuiUtils.createBoldSizedLabel("", 16);
    folioLabel.setToolTipText("Folio del ticket");
    ticketCombo = GuiUtils.createComboBox();
    ticketCombo.setFont(new Font(null, Font.BOLD, ticketCombo.getFont().getSize()));
    totalLabel = GuiUtils.createBoldSizedLabel("", 32);

    totalVenta = NumericUtils.ZERO;
    precioCache = new HashMap<>();
    categoriaStack = new HashMap<>();
    categoriasList = GuiUtils.createToolTipedList(new DefaultListModel());
    categoriasList.setCellRenderer(new CategoryListCellRenderer(this));
    productosCards = new JPanel(new CardLayout());
    pisosCombo = GuiUtils.createComboBox();
    pisosCombo.setFont(new Font(null, Font.BOLD, 24));

    // The orders pseudo-table starts with an empty list; reloadData later replaces its tickets.
    pedidosMesa = new TableButton(
        this,
        new MesaVentaDto(),
        new ArrayList<>()
    );
    pedidosMesa.table.setNombre("Pedidos");

    terminalLabel = GuiUtils.createBoldSizedLabel("", 16);
    terminalLabel.setToolTipText("Terminal asignada en este equipo");
    tipoTerminalLabel = GuiUtils.createBoldSizedLabel("", 16);
    tipoTerminalLabel.setToolTipText("Indica el tipo de terminal asignada");
    totalPagarLabel = GuiUtils.createColoredBoldSizedLabel("", Color.blue, 24);
    cambioLabel = GuiUtils.createColoredBoldSizedLabel("", Color.blue, 24);
    mensajeLabel = GuiUtils.createColoredBoldLabel("", Color.red);

    pisoLabel = GuiUtils.createSimpleLabel();
    pisoLabel.setOpaque(true);
    mesasCanvas = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[fill,grow]"));
    mesasCanvas.setOpaque(false);

    listaPrecios.addActionListener(new OwnerActionListener(this));
    // Toggling taxes recomputes every row and saves the ticket's tax flag. Calls to setSelected
    // made elsewhere do not fire this action listener, so loading a ticket's stored flag does not
    // trigger a recompute.
    incluirImpuestosCheck.addActionListener(e -> recalcularImpuestos());
    // Only the SELECTED half of a change is saved. When cargarTicket selects an index, that event
    // also arrives here and writes the loaded values back. Selecting index -1 produces no SELECTED
    // event, so nothing is saved for tickets that are neither take-away nor delivery.
    tipoEntregaCombo.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        guardarTipoEntrega();
      }
    });

    // Enter, Up and Down are bound in the window-wide input map of the entry field, so they reach
    // these actions even while another component of the window has focus.
    RefreshAction2 editableScanAction = new RefreshAction2(this);
    ExternalDelegateAction editableUpScanAction = new ExternalDelegateAction(this);
    StateResetAction editableDownScanAction = new StateResetAction(this);
    KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
    KeyStroke upKey = KeyStroke.getKeyStroke("pressed UP");
    KeyStroke downKey = KeyStroke.getKeyStroke("pressed DOWN");

    productEntryField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(enterKey, "ScanPerformed");
    productEntryField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(upKey, "RowSelectedUp");
    productEntryField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(downKey, "RowSelectedDown");
    productEntryField.getActionMap().put("ScanPerformed", editableScanAction);
    productEntryField.getActionMap().put("RowSelectedUp", editableUpScanAction);
    productEntryField.getActionMap().put("RowSelectedDown", editableDownScanAction);

    // After a ticket is picked, its rows are loaded first. Then its price list is selected with
    // events off, so nothing is repriced, and its tax flag is restored; the stored row totals stay
    // as saved.
    ticketChangeListener =
        new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
              cargarTicket();
              TicketTemporalDto ticket = (TicketTemporalDto) ticketCombo.getSelectedItem();
              selectListaPrecio(ticket.getListaPreciosId());
              incluirImpuestosCheck.setSelected(ticket.isIncluirImpuestos());
            }
          }
        };

    ticketCombo.addItemListener(ticketChangeListener);
    // A selection is acted on only once it stops adjusting. The code removes this listener around
    // bulk changes to the list model and re-adds it before a single explicit selection, so
    // mostrarCategoria runs once per real change.
    categoriaSelectionListener =
        new ListSelectionListener() {
          @Override
          public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
              mostrarCategoria();
            }
          }
        };

    categoriasList.addListSelectionListener(categoriaSelectionListener);
    // A floor change redraws the floor plan. buildMesasPanel and reloadData detach this listener
    // while they fill or clear the combo.
    pisoChangeListener =
        new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
              cargarPiso();
            }
          }
        };

    pisosCombo.addItemListener(pisoChangeListener);
    cardPanel = new JPanel(new CardLayout());

    return cardPanel;
  }

  final PojoTable getProductosTable() {
    return productosTable;
  }

  /**
   * Shows the reason and returns false when the configuration assigned no terminal, so callers can
   * stop with a plain return.
   */
  private boolean hasTerminal() {
    if (caja == null) {
      mostrarMensaje("La terminal no ha sido asignada en este equipo");
      return false;
    }
    return true;
  }

  /**
   * Needs an open session. When the terminal does not allow several sellers, the current user must
   * also be the one who opened it: a session opened by user A refuses user B. caja is non-null
   * whenever cajaAbierta is, because setCaja resets the session.
   */
  private boolean checkCajaAbierta() {
    if (cajaAbierta == null) {
      mostrarMensaje("La caja no ha sido abierta");
      return false;
    }
    if (!caja.isVariosVendedores()) {
      if (!cajaAbierta.getAbrio().equals(Roles.getCurrentUserName())) {
        mostrarMensaje("Usted no es el resposansable de la caja y no se permiten ventas por otros cajeros");
        return false;
      }
    }
    return true;
  }

  private boolean hasMesaSeleccionada() {
    if (mesaSeleccionada == null) {
      mostrarMensaje("No ha seleccionado una mesa o lugar");
      return false;
    }
    return true;
  }

  /**
   * Builds the charging dialog once, with the current terminal and exchange rate. The final false
   * sets it apart from the second dialog, which ensureSeparatorProcess builds with true.
   */
  private void ensureVentaProcess() {
    if (paymentDialog == null) {
      paymentDialog =
          new PaymentDialog(
              getWindow(), getCompanyService(), getDataService(), getTicketService(), caja, tipoCambioUsd, false);
    }
  }

  private void ensureSeparatorProcess() {
    if (creditPaymentDialog == null) {
      creditPaymentDialog =
          new PaymentDialog(
              getWindow(), getCompanyService(), getDataService(), getTicketService(), caja, tipoCambioUsd, true);
    }
  }

  /**
   * Builds the ticket editor. It reads layout sizes from config, so reloadData calls it only after
   * config is loaded. The price lists are the enabled ones sorted by name, preceded by an unsaved
   * "Predeterminada" entry, and the combo's events stay off while it is filled.
   */
  private JComponent buildTicketPanel() {
    ListaPrecioDto defaultList = new ListaPrecioDto();
    defaultList.setNombre("Predeterminada");

    List<ListaPrecioDto> priceLists =
        getDataService()
            .findListasPrecio(
                FilterBuilders.eq("e.habilitada", Boolean.TRUE),
                CollectionUtils.toList(Order.asc("e.nombre")),
                -1,
                -1);
    // Placed first so that index 0, selected below, is the default list; its id is that of a fresh
    // ListaPrecioDto.
    priceLists.add(0, defaultList);
    listaPrecios.setEventEnabled(false);
    for (ListaPrecioDto priceList : priceLists) {
      listaPrecios.addItem(new NamedObject(priceList.getId(), priceList.getNombre()));
    }
    listaPrecios.setSelectedIndex(0);
    listaPrecios.setEventEnabled(true);

    List<PojoColumn> cols = new ArrayList<>();
    cols.add(new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto"));
    cols.add(
        new DefaultPojoColumn(
            "cantidad",
            "Cant",
            "Cantidad solicitada para venta",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    cols.add(
        new DefaultPojoColumn(
            "total",
            "Total",
            "Monto total",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));

    // Rows are ProductoVentaInfoSupportDto objects. Sorting is disabled because row order carries
    // structure: a line's comment rows follow it directly, and a package's subproduct rows, each
    // followed by its own comments, come after it. editarLinea, editarComentarios and
    // quitarProducto find related rows by that order.
    productosTable =
        new PojoTable(
            ProductoVentaInfoSupportDto.class,
            cols.toArray(new PojoColumn[cols.size()]),
            false,
            false);

    productosTable.setSortingType(PojoTable.SORTING_DISABLED);
    productosTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    productosTable.setShowVerticalLines(false);
    // Starts on an empty list. cargarTicket swaps in the rows of each ticket, and liberarMesa
    // empties the table again.
    productosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));
    productosTable.getColumnModel().getColumn(0).setCellRenderer(new SubproductCellRenderer());
    productosTable.getColumnModel().getColumn(1).setCellRenderer(new ExcelCellRenderer());

    Color fore = UIManager.getColor("Table.foreground");
    Color back = UIManager.getColor("Table.background");
    // A fixed color, passed to the row colorer together with the table's default foreground and
    // background.
    Color format = new Color(10066431);
    productosTable.setCellColorer(new ProductColorer(this, fore, format, back));

    JScrollPane tableScroll = new JScrollPane(productosTable);
    tableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    productosTable.getParent().setBackground(Color.white);
    SwingHelper.setColumnWidth(productosTable.getColumnModel().getColumn(1), 50);
    SwingHelper.setColumnWidth(productosTable.getColumnModel().getColumn(2), 70);

    productosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new RefreshListener(this));
    productosTable.getSelectionModel().addListSelectionListener(new TableRowSelectionListener(this));

    // Two-row toolbar: the price list and product entry sit on the left, the action buttons span
    // both rows, and the tax checkbox and delivery-type combo close each row.
    JPanel topPanel =
        new JPanel(new MigLayout("insets 0", "[100!]2[200!] 10 [80!]5[80!]5[80!]5[80!]5[80!]5[80!] 10 []"));
    topPanel.add(GuiUtils.createBoldLabel("Lista de Precios"), "al r");
    topPanel.add(listaPrecios, "growx");
    topPanel.add(GuiUtils.createButton(new CustomerAction(this)), "spany 2, grow");
    topPanel.add(GuiUtils.createButton(new AttributesAction(this)), "spany 2, grow");
    topPanel.add(GuiUtils.createButton(new SplitSaleAction(this)), "spany 2, grow");
    topPanel.add(GuiUtils.createButton(new ShowTablesAction(this)), "spany 2, grow");
    topPanel.add(GuiUtils.createButton(new MoveSaleAction(this)), "spany 2, grow");
    topPanel.add(incluirImpuestosCheck, "wrap");

    topPanel.add(GuiUtils.createBoldLabel("Escribir Producto"), "al r");
    topPanel.add(productEntryField, "growx");
    topPanel.add(tipoEntregaCombo);

    JPanel leftPanel = new JPanel(new MigLayout("insets 0"));
    leftPanel.add(GuiUtils.createButton(new AddTicketAction(this)), "h 50!, growx, wrap 10");
    leftPanel.add(GuiUtils.createButton(new CancelSaleAction3(this)), "h 50!, growx, wrap 10");
    leftPanel.add(GuiUtils.createButton(new ModifyQuantityAction(this)), "h 50!, growx, wrap 10");
    leftPanel.add(GuiUtils.createButton(new CommentAction(this)), "h 50!, growx, wrap 10");
    leftPanel.add(GuiUtils.createButton(new ReprintAction(this)), "h 50!, growx, wrap 10");
    leftPanel.add(GuiUtils.createButton(new PrintTicketAction(this)), "h 50!, growx, wrap 10");
    leftPanel.add(GuiUtils.createButton(new CashPaymentAction(this)), "h 50!, growx, wrap 10");
    leftPanel.add(GuiUtils.createButton(new CreditPaymentAction(this)), "h 50!, growx, wrap 10");

    detalleLabel.setForeground(new Color(9378246));
    mesaLabel.setForeground(new Color(2984367));
    folioLabel.setForeground(new Color(2984367));
    totalLabel.setForeground(new Color(3120910));

    JPanel bottomPanel = new JPanel(new MigLayout("insets 0", "5 [120!] 2 [120!] 2 [400!] 5 [160!]"));
    bottomPanel.add(mesaLabel, "al l");
    bottomPanel.add(folioLabel, "al l");
    bottomPanel.add(ticketCombo, "growx");
    bottomPanel.add(totalLabel, "spany 2, al r, wrap");
    bottomPanel.add(detalleLabel, "span 3, growx");

    // Sizes from the terminal configuration, with defaults: 350 for the ticket table column, 200
    // for the category column and 45 for the height of the back-button row.
    int proportion = config.optInt("ancho_tabla_tickets", 350);
    int rowHeight = config.optInt("ancho_categorias", 200);
    int btnHeight = config.optInt("alto_boton_regresar", 45);

    JScrollPane catScroll = new JScrollPane(categoriasList);
    catScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    catScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    catScroll.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));

    // The first column holds the back button above the category list; the product cards span both
    // rows of the second column.
    JPanel catPanel =
        new JPanel(new MigLayout("insets 0", "[" + rowHeight + "!]0[fill,grow]", "[" + btnHeight + "!]2[fill,grow]"));
    catPanel.add(GuiUtils.createButton(new CategoryBackAction(this)), "grow");
    catPanel.add(productosCards, "spany, grow, wrap");
    catPanel.add(catScroll, "grow");

    JPanel panel =
        new JPanel(
            new MigLayout(
                "insets 2", "[]3[" + proportion + "!]10[fill,grow]", "[]4[fill,grow]4[]"));
    panel.add(leftPanel, "spany, gaptop 55, aligny top");
    panel.add(topPanel, "span, growx, wrap");
    panel.add(tableScroll, "grow");
    panel.add(catPanel, "grow, wrap");
    panel.add(bottomPanel, "span, growx");

    // A second selection listener, added to the one registered above, updates the detail line once
    // the selection settles.
    productosTable
        .getSelectionModel()
        .addListSelectionListener(
            e -> {
              if (!e.getValueIsAdjusting()) {
                updateDetalleLabel();
              }
            });

    return panel;
  }

  /**
   * Builds the floor-plan card. The floor combo is filled with its listener detached and the first
   * floor, if any, selected; cargarPiso is then called once explicitly. pedidosButton is created
   * here, so reloadData sets its text only after this returns.
   */
  private JComponent buildMesasPanel() {
    pisosCombo.removeItemListener(pisoChangeListener);

    getDataService()
        .findPisosVenta(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1)
        .stream()
        .forEach(
            piso -> {
              pisosCombo.addItem(new NamedObject(piso.getId(), piso.getNombre(), piso));
            }
        );

    // Index 0 when at least one floor exists, otherwise -1, in which case cargarPiso has nothing
    // to draw.
    pisosCombo.setSelectedIndex(pisosCombo.getItemCount() > 0 ? 0 : -1);
    pisosCombo.addItemListener(pisoChangeListener);

    cargarPiso();

    JPanel totalPanel = new JPanel(new MigLayout("insets 0", "[]", "[][]"));
    totalPanel.add(terminalLabel, "growx, wrap");
    totalPanel.add(tipoTerminalLabel, "growx");

    JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[][][][][95!][] 20 [][110!] 10 [][110!]"));
    buttonPanel.add(
        GuiUtils.reporteForm(pedidosButton = GuiUtils.createButton(new OrdersAction(this))), "w 80!");
    buttonPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new OpenCashAction(this))), "w 80!");
    buttonPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new PrecortesAction(this))), "w 80!");
    buttonPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new CloseCashAction2(this))), "w 80!");
    buttonPanel.add(totalPanel, "grow");
    buttonPanel.add(pisosCombo, "growy, w 250!");
    buttonPanel.add(GuiUtils.createBoldLabel("Total"), "aligny top");
    buttonPanel.add(totalPagarLabel);
    buttonPanel.add(GuiUtils.createBoldLabel("Cambio"), "aligny top");
    buttonPanel.add(cambioLabel, "wrap");
    buttonPanel.add(mensajeLabel, "skip 1, span, growx");

    JPanel menuPanel = new JPanel(new MigLayout("insets 0, wrap 1"));
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new ReopenCashboxAction(this))), "w 80!, wrap 5");
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new EntriesAction(this))), "w 80!, wrap 5");
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new CashOutAction(this))), "w 80!");
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new OpenDrawerAction(this))), "w 80!");
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new InvoiceAction(this))), "w 80!");
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new ReprintSaleAction(this))), "w 80!");
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new CancelCompletedSaleAction(this))), "w 80!");
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new LockSaleAction(this))), "w 80!");
    menuPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new RefreshTablesAction(this))), "w 80!");

    // Small unit increments give fine-grained scrolling over large floor images.
    JScrollPane scrollPane = new JScrollPane(mesasCanvas);
    scrollPane.getHorizontalScrollBar().setUnitIncrement(5);
    scrollPane.getVerticalScrollBar().setUnitIncrement(5);

    JPanel panel =
        new JPanel(new MigLayout("insets 2", "[][fill,grow]", "[]5[fill,grow]"));

    panel.add(buttonPanel, "span, wrap");
    panel.add(menuPanel, "aligny top");
    panel.add(scrollPane, "grow");

    return panel;
  }

  /**
   * Move mode is encoded as non-blank text in mensajeLabel. moverMesa sets the text, while
   * seleccionarMesa and reloadData clear it, so that label must carry text only while a move is
   * pending.
   */
  protected boolean isMovingMesa() {
    return StringUtils.trimToNull(mensajeLabel.getText()) != null;
  }

  /**
   * Resets every field and widget to the no-company state, then rebuilds from the session's
   * company. Listeners on the category list and the floor combo are detached around the clears, so
   * their handlers never run on half-emptied models.
   */
  @Override
  protected void reloadData() {
    listaPrecios.setEventEnabled(false);
    listaPrecios.removeAllItems();
    listaPrecios.setEventEnabled(true);
    productEntryField.setStripLeadingZeros(false);
    incluirImpuestosCheck.setSelected(true);
    incluirImpuestosCheck.setEnabled(false);
    totalVenta = NumericUtils.ZERO;
    caja = null;
    cajaAbierta = null;
    tipoCambioUsd = NumericUtils.ZERO;
    empresa = null;
    impuestos = Collections.EMPTY_LIST;
    almacen = null;
    attributeGroupCache.clear();
    cajaCategoriasNombres = null;
    seriesConfigs = Collections.EMPTY_MAP;
    productoPorCodigo = null;
    config = null;
    ticketLabel = null;
    printMode = null;
    comandaAlCobrar = false;
    preciosSinImpuestos = false;
    modificarProductosPermitido = false;
    descuentosPermitidos = false;
    paymentDialog = null;
    creditPaymentDialog = null;
    precioCache.clear();
    ventaInformacionDialog = null;
    totalLabel.setText(FormatUtils.MillionFormatSixDigits.format(totalVenta));
    sucursalLabel.setText("---");
    terminalLabel.setText("---");
    terminalLabel.setForeground(Color.red);
    tipoTerminalLabel.setText("---");
    tipoTerminalLabel.setForeground(Color.red);
    mesaLabel.setText("(sin mesa)");
    categoriasList.removeListSelectionListener(categoriaSelectionListener);
    ((DefaultListModel) categoriasList.getModel()).clear();
    categoriasList.addListSelectionListener(categoriaSelectionListener);
    categoriaStack.clear();
    categoriasByPadre = null;
    productosVenta = null;
    productosById = null;
    cardKeys = null;
    productosCards.removeAll();
    pisosCombo.removeItemListener(pisoChangeListener);
    pisosCombo.removeAllItems();
    pisosCombo.addItemListener(pisoChangeListener);
    pedidosMesa.tickets.clear();
    totalPagarLabel.setText(null);
    cambioLabel.setText(null);
    mensajeLabel.setText(null);
    pisoLabel.removeAll();
    mesasCanvas.remove(pisoLabel);
    mesaSeleccionada = null;
    // Drops the old cards so the cards built below replace them instead of piling up.
    cardPanel.removeAll();

    if (getSession().hasCompany()) {
      empresa = getCompanyService().findEmpresa(getSession().getCompanyId());
      // Settings come from keyed lookups in the data service: existePorClave results act as on/off
      // switches, and nombrePorClave results act as text values.
      cajaCategoriasNombres = CfdiReportUtils.jsonKeyValues(getDataService().jsonObjetoPorClave("__002__"));
      impuestos = getDataService().listImpuestosPorClave("Factura");
      seriesConfigs = VentaJsonUtils.parseSerieConfigMap(getDataService().jsonObjetoPorClave("__717__"));
      String productoPorCodigoClave = getDataService().nombrePorClave("__727__");
      ticketLabel = StringUtils.trimToNull(getDataService().nombrePorClave("__716__"));
      printMode = StringUtils.trimToNull(getDataService().nombrePorClave("__701__"));
      comandaAlCobrar = getDataService().existePorClave("__726__");
      boolean ventasPorAlmacen = getDataService().existePorClave("__720__");
      boolean aplicarImpuestos = getDataService().existePorClave("__735__");
      preciosSinImpuestos = getDataService().existePorClave("__736__");
      // Permissions are read once per reload, so role changes take effect on the next reloadData.
      modificarProductosPermitido = Roles.hasRole("PDV_PERMISO_MODIFICAR_PRODUCTOS");
      descuentosPermitidos = Roles.hasRole("PDV_PERMISO_REALIZAR_DESCUENTOS");
      // Enabled categories, ordered by position and grouped by parent id. Top-level categories are
      // the ones under parent 0.
      categoriasByPadre =
          getDataService()
              .findCategoriasProducto(
                  FilterBuilders.eq("e.deshabilitado", Boolean.FALSE),
                  CollectionUtils.toList(Order.asc("e.posicion")),
                  -1,
                  -1)
              .stream()
              .collect(Collectors.groupingBy(categoria -> categoria.getPadreId(), Collectors.toList()));
      // All enabled products are kept in memory for category cards, package options and price
      // warming. Collectors.toMap below throws if two products share an id.
      productosVenta =
          getDataService()
              .findProductos(
                  CollectionUtils.toList(FilterFactory.eq("e.deshabilitado", Boolean.FALSE)),
                  null,
                  -1,
                  -1);
      productosById =
          productosVenta.stream()
              .collect(Collectors.toMap(producto -> producto.getId(), producto -> producto));
      cardKeys = new HashSet<>();

      // The product is looked up by the configured code only when that setting is non-blank.
      // facturarVenta passes it to the invoice dialog for breakdowns.
      if (StringUtils.isNotBlank(productoPorCodigoClave)) {
        productoPorCodigo =
            getDataService()
                .findProducto(FilterBuilders.eq("e.codigo", productoPorCodigoClave))
            ;
      }

      if (ticketLabel == null) {
        ticketLabel = "Ticket";
      }
      if (printMode == null) {
        printMode = "No Imprimir";
      }

      // Whether the entry field strips leading zeros follows the ventasPorAlmacen switch.
      productEntryField.setStripLeadingZeros(ventasPorAlmacen);

      // Without this switch the checkbox stays checked and disabled, as set at the top of the
      // reload. With it, the checkbox starts unchecked when prices are configured as tax-free.
      if (aplicarImpuestos) {
        incluirImpuestosCheck.setEnabled(true);
        incluirImpuestosCheck.setSelected(!preciosSinImpuestos);
      }

      config = VentaCfdiHelper.loadPdvConfigEntry(getSession().getCompanyId());
      // Icon size for subcategory and fallback product images. It comes from the same width and
      // height keys that mostrarCategoria uses for its buttons, with defaults of 150 by 70.
      int proportion = config.optInt("alto_boton_producto", 70);
      int rowHeight = config.optInt("ancho_boton_producto", 150);

      subcategoryIcon =
          new ImageProcessor(
              rowHeight,
              proportion,
              "com/belnovio/cofac/valkyrie/resources/images/32x32/subcategoria.png"
          );
      defaultIcon =
          new ImageProcessor(
              rowHeight,
              proportion,
              "com/belnovio/cofac/valkyrie/resources/images/32x32/null.png"
          );

      // The configuration names the terminal under caja_id. Without that key caja stays null, and
      // hasTerminal turns most actions away.
      if (config.has("caja_id")) {
        int cajaId = config.optInt("caja_id");
        setCaja(
            getDataService()
                .findCaja(CollectionUtils.toList(FilterFactory.eq("e.id", cajaId))));
      }

      if (caja != null) {
        loadCajaVenta();
      }

      ImageIcon DEFAULT_ICON =
          SwingHelper.loadIcon(
              getDataService(),
              getSession(),
              0,
              null,
              "org/freedesktop/tango/32x32/actions/edit-find.png"
          );

      historicoCategoria = new CategoriaSupport("Histórico", DEFAULT_ICON);
      historicoCategoria.setId(-1);
      // Null when no category has parent 0; the list then holds only the "Sin Categoria" entry.
      List<CategoriaProductoDto> firstLevel = categoriasByPadre.get(0);

      categoriasList.removeListSelectionListener(categoriaSelectionListener);
      ImageIcon DEFAULT_ICON2 = SwingHelper.loadIcon(getDataService(),
          getSession(),
          0,
          null,
          "com/belnovio/cofac/valkyrie/resources/images/32x32/categoria.png"
      );

      ((DefaultListModel) categoriasList.getModel()).addElement(
          new CategoriaSupport("Sin Categoria", DEFAULT_ICON2)
      );

      if (firstLevel != null) {
        for (CategoriaProductoDto categoria : firstLevel) {
          ImageIcon DEFAULT_ICON3 =
              SwingHelper.loadIcon(
                  getDataService(),
                  getSession(),
                  categoria.getImagenId(),
                  categoria.getNombre(),
                  "com/belnovio/cofac/valkyrie/resources/images/32x32/categoria.png"
              );

          ((DefaultListModel) categoriasList.getModel()).addElement(
              new CategoriaSupport(categoria, DEFAULT_ICON3)
          );
        }
      }

      // Temporary tickets with a positive folioi, oldest first.
      List<TicketTemporalDto> tickets = getDataService()
          .findTicketsTemporales(
              CollectionUtils.toList(FilterFactory.gt("e.folioi", 0)),
              CollectionUtils.toList(Order.asc("e.creacion")),
              -1,
              -1
          );

      if (tickets.size() > 0) {
        // Iterates over a copy so that removing from tickets does not shift the loop's index.
        List<TicketTemporalDto> foliosToDelete = new ArrayList<>(tickets);

        // Empty tickets left over from earlier sessions are discarded
        for (int index = 0; index < foliosToDelete.size(); ++index) {
          if (foliosToDelete.get(index).getNoProductos() == 0) {
            getTicketService().cancelVenta(foliosToDelete.get(index).getId());
            tickets.remove(foliosToDelete.get(index));
          }
        }

        // Prices are cached for every product on the remaining tickets, so recalcularPrecios and
        // getPrecioProducto find them when those tickets are opened. Products that are no longer
        // enabled are skipped.
        tickets
            .stream()
            .forEach(
                ticket -> {
                  VentaJsonUtils.parseProducts(ticket.getProductos())
                      .stream()
                      .forEach(
                          p -> {
                            if (productosById.containsKey(p.getId())) {
                              cachePrecios(productosById.get(p.getId()));
                            }
                          }
                      );
                }
            )
        ;
      }

      // The listener is restored before the explicit selection, so the first category's card is
      // built and shown.
      categoriasList.addListSelectionListener(categoriaSelectionListener);
      categoriasList.setSelectedIndex(0);
      // The cards are added only now: buildTicketPanel reads config, and pedidosButton, used just
      // below, is created by buildMesasPanel.
      cardPanel.add(buildTicketPanel(), "ticketPanel");
      cardPanel.add(buildMesasPanel(), "mesasPanel");
      // Tickets with mesa id 0 belong to the orders pseudo-table; they are sorted oldest first.
      pedidosMesa.tickets =
          tickets.stream()
              .filter(ticket -> ticket.getMesaId() == 0)
              .sorted((o1, o2) -> o1.getCreacion().compareTo(o2.getCreacion()))
              .collect(Collectors.toList())
      ;
      pedidosButton.setText("Pedidos: " + Integer.toString(pedidosMesa.getTicketCount()));

      ((CardLayout) cardPanel.getLayout()).show(cardPanel, "mesasPanel");
    } else {
      // No company: the emptied card panel is only refreshed.
      cardPanel.updateUI();
    }
  }

  @Override
  public void onActivate() {
    super.onActivate();
    if (getSession().hasCompany()) {
      productEntryField.requestFocusInWindow();
    }
  }

  /**
   * Renders the selected row as "description: quantity x price = subtotal - discount + taxes =
   * total", matching the label's tooltip. Example: 2 at 50.00 with 10.00 off and a 16% tax shows
   * 100.00, 10.00, 14.40 and 104.40. Rows with no quantity, such as unpriced subproduct or comment
   * rows, show only their description.
   */
  private void updateDetalleLabel() {
    ProductoVentaInfoSupportDto producto = (ProductoVentaInfoSupportDto) productosTable.getSelectedPojo();
    StringBuilder information = new StringBuilder();

    if (producto != null && producto.getCantidad() != null) {
      information.append(producto.getDescripcion());
      information.append(": ");
      information.append(FormatUtils.ExcelFormat.format(producto.getCantidad()));
      information.append(" x ");
      information.append(FormatUtils.MillionFormat.format(producto.getPrecio()));
      information.append(" = ");
      information.append(FormatUtils.MillionFormat.format(producto.getSubtotal()));
      information.append(" - ");
      information.append(FormatUtils.MillionFormat.format(producto.getDescuento()));
      information.append(" + ");
      information.append(FormatUtils.MillionFormat.format(producto.getImpuestos()));
      information.append(" = ");
      information.append(FormatUtils.MillionFormat.format(producto.getTotal()));
    } else if (producto != null) {
      information.append(producto.getDescripcion());
    } else {
      information.append("Sin seleccion");
    }
    detalleLabel.setText(information.toString());
  }

  final CajaDto getCaja() {
    return caja;
  }

  /**
   * Resets the open session, which belonged to the previous terminal, and fills the branch and
   * terminal labels. The warehouse comes from a keyed JSON map from branch id, as text, to
   * warehouse id; a branch missing from that map leaves almacen null. The state event fires even
   * when param is null.
   */
  private void setCaja(CajaDto param) {
    caja = param;
    cajaAbierta = null;

    if (caja != null) {
      sucursalLabel.setText(caja.getSucursalAlias());
      terminalLabel.setText(caja.getNombre());
      tipoTerminalLabel.setText(caja.getTipo());
      JSONObject sucursalAlmacenPojo = getDataService().jsonObjetoPorClave("__707__");
      String sucursalAlmacen = Integer.toString(caja.getSucursalId());
      almacen =
          sucursalAlmacenPojo.has(sucursalAlmacen)
              ? getDataService().findAlmacenProducto(FilterBuilders.byId(sucursalAlmacenPojo.getInt(sucursalAlmacen)))
              : null;
    }
    fireBooleanChange(CAJA_ASIGNADA_STATE, false, true);
  }

  final boolean hasCajaAbierta() {
    return cajaAbierta != null;
  }

  /**
   * Presale-only terminals are marked ready without a session lookup, so cajaAbierta stays null
   * for them. Other terminals search sessions of their master terminal when one is set, otherwise
   * of their own id, with no closing time and type 1: terminal 7 with master 3 searches sessions
   * of 3. The first match becomes cajaAbierta and supplies the exchange rate; no match leaves the
   * labels red.
   */
  private void loadCajaVenta() {
    if (caja.isSoloPreventa()) {
      terminalLabel.setForeground(new Color(3120910));
      tipoTerminalLabel.setForeground(new Color(3120910));
    } else {
      int cajaId =
          caja.getCajaMaestraId() > 0
              ? caja.getCajaMaestraId()
              : caja.getId();
      List<Filter> filters =
          CollectionUtils.toList(
              FilterFactory.eq("e.caja_id", cajaId),
              FilterFactory.isNull("e.cierre"),
              FilterFactory.eq("e.tipo", 1)
          );
      List<VentaCajaDto> cajas =
          getDataService().findVentasCaja(
              filters,
              CollectionUtils.toList(Order.asc("e.tipo")),
              -1,
              -1
          )
      ;

      if (cajas.size() == 0) {
        terminalLabel.setForeground(Color.red);
        tipoTerminalLabel.setForeground(Color.red);
      }

      if (cajas.size() > 0) {
        cajaAbierta = cajas.get(0);
        tipoCambioUsd = cajas.get(0).getTipoCambioUsd();
        terminalLabel.setForeground(new Color(3120910));
        tipoTerminalLabel.setForeground(new Color(3120910));
        fireBooleanChange(CAJA_ABIERTA_STATE, false, true);
      }
    }
  }

  /**
   * Selects the list whose id matches, with action events off so no repricing follows. An id with
   * no match leaves the current selection as it is.
   */
  private void selectListaPrecio(int id) {
    for (int index = 0; index < listaPrecios.getItemCount(); ++index) {
      if (((NamedObject) listaPrecios.getItemAt(index)).getId() == id) {
        listaPrecios.setEventEnabled(false);
        listaPrecios.setSelectedIndex(index);
        listaPrecios.setEventEnabled(true);
        break;
      }
    }
  }

  /**
   * Builds the price table of one product, once. The product's own sale price is entered first and
   * each price-list row after it, so a list row with the same list id replaces it. The effective
   * rate adds the percentages of transferred taxes and subtracts withheld ones, among loaded taxes
   * the product carries. Example: one 16% transferred tax gives a factor of 1.16; a tax-inclusive
   * price of 116 yields 100.00 without taxes, and a tax-exclusive 100 yields 116.00 with taxes.
   */
  private void cachePrecios(ProductoDto producto) {
    if (!precioCache.containsKey(producto.getId())) {
      List<ListaPrecioProductoDto> priceList =
          getDataService()
              .findListasPrecioProducto(
                  CollectionUtils.toList(FilterFactory.eq("e.producto_id", producto.getId())),
                  null,
                  -1,
                  -1
              );
      ListaPrecioProductoDto precioLista = new ListaPrecioProductoDto();
      precioLista.setCostoVenta(producto.getCostoVenta());
      priceList.add(0, precioLista);

      List<String> impuestosProducto = TaxUtils.getProductTaxCodes(producto);
      BigDecimal tasaEfectiva = NumericUtils.ZERO;

      for (ImpuestoDto impuesto : impuestos) {
        if (impuestosProducto.contains(impuesto.getNombreUnico())) {
          if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
            tasaEfectiva = CfdiReportUtils.sumAmounts(tasaEfectiva, impuesto.getPorcentaje());
          } else {
            tasaEfectiva = CfdiReportUtils.subtractAmounts(tasaEfectiva, impuesto.getPorcentaje());
          }
        }
      }

      BigDecimal tasaDecimal =
          NumericUtils.bgAdd(
              NumericUtils.bgDivide(tasaEfectiva, NumericUtils.ONE_HUNDRED),
              NumericUtils.ONE
          );
      Map<Integer, ProductoPrecioSupport> preciosProducto = new HashMap<>();

      for (ListaPrecioProductoDto item : priceList) {
        ProductoPrecioSupport precio = new ProductoPrecioSupport();

        if (producto.isIncluyeImpuestos()) {
          precio.setSinImpuestos(
              CfdiReportUtils.round2(NumericUtils.bgDivide(item.getCostoVenta(), tasaDecimal)));
          precio.setConImpuestos(item.getCostoVenta());
        } else {
          precio.setSinImpuestos(item.getCostoVenta());
          precio.setConImpuestos(
              CfdiReportUtils.round2(NumericUtils.bgMuliply(item.getCostoVenta(), tasaDecimal)));
        }
        preciosProducto.put(item.getListaPrecioId(), precio);
      }
      precioCache.put(producto.getId(), preciosProducto);
    }
  }

  /**
   * Uses the selected price list and falls back to the entry under key 0 when the product has no
   * price in that list. The product must already be in precioCache.
   */
  private ProductoPrecioSupport getPrecioProducto(int productId) {
    NamedObject listaPrecioSeleccionada = (NamedObject) listaPrecios.getSelectedItem();
    ProductoPrecioSupport precio = precioCache.get(productId).get(listaPrecioSeleccionada.getId());

    if (precio == null) {
      precio = precioCache.get(productId).get(0);
    }
    return precio;
  }

  /**
   * Re-prices every main row at the selected list's pre-tax price. Subproduct and comment rows are
   * left alone, because their prices come from package options and comments. The rows are then
   * saved and the list id is recorded on the ticket through moveVentaMesa. An empty table returns
   * early, so the ticket keeps its old list id.
   */
  final void recalcularPrecios() {
    if (productosTable.getRowCount() > 0) {
      for (int index = 0; index < productosTable.getRowCount(); ++index) {
        ProductoVentaInfoSupportDto venta =
            (ProductoVentaInfoSupportDto) productosTable.getPojoModel().getPojo(index);
        if (venta.getSubproductoJson() != null || venta.isComentario()) {
          continue;
        }
        venta.setPrecio(getPrecioProducto(venta.getId()).getSinImpuestos());

        calcularSubtotal(venta);
        productosTable.getPojoModel().updatePojo(venta);
      }

      TicketTemporalDto ticket = (TicketTemporalDto) ticketCombo.getSelectedItem();
      int nuevaLista = ((NamedObject) listaPrecios.getSelectedItem()).getId();
      recalcularTotal(true);
      getTicketService().moveVentaMesa(ticket.getId(), nuevaLista);
      ticket.setListaPreciosId(nuevaLista);
    }
  }

  /**
   * Handles Enter in the entry field. Empty input with a selected row acts on that row; any other
   * input of two characters or fewer is rejected.
   */
  final void procesarEntrada() {
    String codigoOCantidad = StringUtils.trimToEmpty(productEntryField.getText().trim());
    productEntryField.setText(null);

    // filaSeleccionada works as a flag: 1 when the input is empty and a row is selected, otherwise
    // 0.
    int filaSeleccionada =
        codigoOCantidad.length() == 0 &&
            getProductosTable().getSelectedRow() >= 0
            ? 1
            : 0;

    if (filaSeleccionada == 0) {
      if (codigoOCantidad.length() <= 2) {
        mostrarMensaje("Escriba más de dos caracteres");
        return;
      }
    }

    // With a selected row, package lines only beep, lines not yet ordered gain one unit, and lines
    // already ordered are added again by their code as a new line, so the ordered quantity stays
    // as sent.
    if (filaSeleccionada != 0) {
      ProductoVentaInfoSupportDto venta =
          (ProductoVentaInfoSupportDto)
              getProductosTable().getSelectedPojo();

      if (venta.getSubproductos() != null) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
      if (venta.getComanda() == null) {
        cambiarCantidad(NumericUtils.ONE);
        return;
      }
      filaSeleccionada = 0;
      codigoOCantidad = venta.getCodigo();
    }

    BigDecimal cantidad = NumericUtils.ONE;
    // 42 is the asterisk, so "3*7501" sells 3 of code "7501". A leading asterisk (index 0) is not
    // split, and the whole text is searched as a code.
    int asteriscoIndex = StringUtils.indexOf(codigoOCantidad, 42);

    if (asteriscoIndex > 0) {
      try {
        cantidad =
            NumericUtils.newBg(StringUtils.substring(codigoOCantidad, 0, asteriscoIndex));
      } catch (NumberFormatException e) {
        mostrarMensaje("La cantidad a vender es inválida: " + StringUtils.substring(codigoOCantidad, 0, asteriscoIndex));
        return;
      }
      codigoOCantidad = StringUtils.substring(codigoOCantidad, asteriscoIndex + 1);
    }

    ProductoDto producto = null;
    if (filaSeleccionada == 0) {
      // When nothing is found, the text is put back so the user can correct it.
      producto = buscarProducto(codigoOCantidad);
      if (producto == null) {
        productEntryField.setText(codigoOCantidad);
        return;
      }
    }
    // producto is set at this point, because the selected-row path resets filaSeleccionada to 0
    // before the search.
    agregarProducto(producto, cantidad);
    productEntryField.requestFocus();
  }

  /**
   * Appends a line for the product at the selected list's pre-tax price. Every loaded tax the
   * product carries goes into the row's tax JSON, with transferred rates summed and withheld ones
   * subtracted into tasa. Packages always get quantity 1 plus one subrow per package entry.
   * Callers must have run cachePrecios for the product.
   */
  private void agregarProducto(ProductoDto producto, BigDecimal cantidad) {
    if (!hasMesaSeleccionada()) {
      return;
    }

    boolean enPaquete = "Paquete".equals(producto.getTipo());
    JSONObject objeto =
        VentaJsonUtils.parseJsonOrEmpty(producto.getExtra());
    ProductoPrecioSupport precio = getPrecioProducto(producto.getId());
    ProductoVentaInfoSupportDto venta =
        new ProductoVentaInfoSupportDto();
    venta.setId(producto.getId());
    venta.setCodigo(producto.getCodigo());
    venta.setCodigoInterno(producto.getCodigoInterno());
    venta.setUnidad(producto.getUnidad());
    venta.setDescripcion(producto.getDescripcion());
    // The "situ" value from the product's extra JSON becomes the row's situacion, which
    // liberarMesa uses to route order printing.
    venta.setSituacion(objeto.optString("situ", (String) null));
    // minimo holds the stock that buscarProducto copied in, and is shown as the line's existencia.
    venta.setExistencia(producto.getMinimo());
    venta.setCantidad(enPaquete ? NumericUtils.ONE : cantidad);
    venta.setPrecio(precio.getSinImpuestos());
    venta.setSubtotal(NumericUtils.ZERO);
    venta.setDescuento(NumericUtils.ZERO);
    venta.setImpuestos(NumericUtils.ZERO);
    venta.setTotal(NumericUtils.ZERO);
    // Each row gets its own tax JSON because calcularSubtotal writes the amounts into it.
    venta.setImpuestosJson(new JSONObject());
    venta.setTasa(NumericUtils.ZERO);
    venta.setFactor(null);
    venta.setOtraVentaId(0);
    venta.setGrupoId(producto.getGrupoId());
    venta.setGrupo(producto.getGrupoNombre());
    venta.setEntidadId(0);
    venta.setValoresCache(null);
    venta.setComanda(null);
    List<String> impuestosProducto =
        TaxUtils.getProductTaxCodes(producto);
    Iterator<ImpuestoDto> iterator = impuestos.iterator();

    // The outer loop body runs once; it ends at the return at its bottom or at one of the early
    // returns.
    while (true) {
      while (iterator.hasNext()) {
        ImpuestoDto impuesto = iterator.next();
        if (impuestosProducto.contains(impuesto.getNombreUnico())) {
          JSONObject impuestoJson = new JSONObject();
          impuestoJson.put("b", NumericUtils.ZERO);
          impuestoJson.put("s", impuesto.getSiglas());
          impuestoJson.put("pos", impuesto.getPosicion());
          impuestoJson.put("por", impuesto.getPorcentaje());
          impuestoJson.put("t", impuesto.getTipo());
          impuestoJson.put("l", impuesto.isLocal());
          impuestoJson.put("v", NumericUtils.ZERO);
          venta.getImpuestosJson().put(impuesto.getNombreUnico(), impuestoJson);
          if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
            venta.setTasa(CfdiReportUtils.sumAmounts(venta.getTasa(), impuesto.getPorcentaje()));
          } else {
            venta.setTasa(CfdiReportUtils.subtractAmounts(venta.getTasa(), impuesto.getPorcentaje()));
          }
        }
      }

      // factor is 1 + tasa/100, so 16% gives 1.16. When the package includes taxes, package
      // options and priced comments divide their amounts by it.
      venta.setFactor(
          NumericUtils.bgAdd(
              NumericUtils.bgDivide(venta.getTasa(), NumericUtils.ONE_HUNDRED),
              NumericUtils.ONE
          )
      );
      // A product without a price can be sold only by a user allowed to modify products, who must
      // then enter quantity, price and discount. Cancelling that dialog adds nothing.
      if (NumericUtils.eqZero(venta.getPrecio())) {
        if (!modificarProductosPermitido) {
          mostrarMensaje("No se ha asignado precio al producto");
          return;
        }
        if (ventaInformacionDialog == null) {
          ventaInformacionDialog =
              new VentaInformacionDialog(getWindow(), modificarProductosPermitido, descuentosPermitidos);
        }

        if (!ventaInformacionDialog.cargarVenta(
            venta,
            NumericUtils.ZERO,
            incluirImpuestosCheck.isSelected(),
            enPaquete)
        ) {
          return;
        }
        venta.setCantidad(ventaInformacionDialog.getCantidad());
        venta.setPrecio(ventaInformacionDialog.getPrecio());
        venta.setDescuento(ventaInformacionDialog.getDescuento());
      }

      calcularSubtotal(venta);
      getProductosTable().getPojoModel().insertPojo(venta);

      // The new line is selected so that the comment and attribute dialogs that follow act on it.
      int fila = getProductosTable().getRowCount() - 1;
      getProductosTable().setRowSelectionInterval(fila, fila);

      // Index of the main line, kept before any subrows are appended, for scrolling back to it.
      int filaVenta = getProductosTable().getRowCount() - 1;

      // The product's "comm" settings open the comment dialog at once; editarComentarios inserts
      // the chosen comments directly below the selected new line.
      if (objeto.has("comm")) {
        venta.setComentarioJson(objeto.getJSONObject("comm"));
        venta.setComentarios(new ArrayList<>());

        editarComentarios();
      }

      // Each numbered entry of "paquete" ("0", "1", ...) has a name "n" and options "o". Option
      // "0" is used unless there are several and the user picks another in the dialog; closing the
      // dialog keeps "0". Per option, o_adi gives the row's price, o_can its quantity and o_pid
      // its product id.
      if (enPaquete) {
        venta.setSubproductos(new ArrayList());
        JSONObject pack = objeto.getJSONObject("paquete");

        for (int i = 0; i < pack.length(); ++i) {
          JSONObject packDto =
              pack.getJSONObject(Integer.toString(i));
          String packItem = packDto.getString("n");
          JSONObject packItemOptions = packDto.getJSONObject("o");
          JSONObject selectedItemOption = packItemOptions.getJSONObject(Integer.toString(0));

          if (packItemOptions.length() > 1) {
            SelectorOpcionDialog dialog =
                new SelectorOpcionDialog(
                    getWindow(), producto.getTipo(), packItemOptions, productosById, defaultIcon);
            dialog.setFormTitle(packItem);

            if (dialog.showDialog()) {
              selectedItemOption = dialog.getSeleccionado();
            }
          }

          BigDecimal fin = selectedItemOption.getBigDecimal("o_adi");
          BigDecimal itemCantidad = selectedItemOption.getBigDecimal("o_can");
          ProductoDto itemProducto = productosById.get(selectedItemOption.getInt("o_pid"));
          JSONObject itemProductoJson =
              VentaJsonUtils.parseJsonOrEmpty(itemProducto.getExtra());

          // A grouping product is resolved to one of its concrete options
          while ("Agrupador".equals(itemProducto.getTipo())) {
            // Each step multiplies the quantity by the chosen option's "c" and moves to its "aId"
            // product; for example, o_can 2 with c 3 gives 6. If the dialog is cancelled, the
            // product is still a grouping, so the loop asks again.
            JSONObject grupoAgru = itemProductoJson.getJSONObject("agru");
            JSONObject grupoIx0 = grupoAgru.getJSONObject(Integer.toString(0));

            if (grupoAgru.length() > 1) {
              SelectorOpcionDialog dialog =
                  new SelectorOpcionDialog(
                      getWindow(), itemProducto.getTipo(), grupoAgru, productosById, defaultIcon);
              dialog.setFormTitle(packItem);
              if (dialog.showDialog()) {
                JSONObject grupoComprobante = dialog.getSeleccionado();
                itemCantidad =
                    NumericUtils.bgMuliply(
                        itemCantidad, grupoComprobante.getBigDecimal("c"));
                itemProducto =
                    productosById.get(grupoComprobante.getInt("aId"));
                itemProductoJson =
                    VentaJsonUtils.parseJsonOrEmpty(itemProducto.getExtra());
              }
            } else {
              itemCantidad =
                  NumericUtils.bgMuliply(
                      itemCantidad, grupoIx0.getBigDecimal("c"));
              itemProducto =
                  productosById.get(grupoIx0.getInt("aId"));
              itemProductoJson =
                  VentaJsonUtils.parseJsonOrEmpty(itemProducto.getExtra());
            }
          }

          // A subproduct row shows the resolved quantity in its description and keeps that
          // quantity as its inventory quantity.
          ProductoVentaInfoSupportDto pVenta =
              new ProductoVentaInfoSupportDto();
          pVenta.setId(itemProducto.getId());
          pVenta.setDescripcion(
              FormatUtils.ExcelFormat.format(itemCantidad) + " " + itemProducto.getDescripcion()
          );
          pVenta.setSituacion(itemProductoJson.optString("situ", (String) null));
          pVenta.setSubproductoJson(packDto);
          pVenta.setCantidadInventario(itemCantidad);

          // Only an option with a positive price makes a priced row: quantity 1 at that price,
          // divided by the package's factor when the package includes taxes (11.60 / 1.16 =
          // 10.00). The tax JSON is copied through its text so that this row owns the objects
          // calcularSubtotal writes into. Rows without a price keep a null quantity, and
          // calcularSubtotal skips them.
          if (NumericUtils.gtZero(fin)) {
            pVenta.setCantidad(NumericUtils.ONE);
            pVenta.setPrecio(fin);

            if (producto.isIncluyeImpuestos()) {
              pVenta.setPrecio(
                  CfdiReportUtils.round2(NumericUtils.bgDivide(fin, venta.getFactor()))
              );
            }

            pVenta.setSubtotal(NumericUtils.ZERO);
            pVenta.setDescuento(NumericUtils.ZERO);
            pVenta.setImpuestos(NumericUtils.ZERO);
            pVenta.setTotal(NumericUtils.ZERO);
            pVenta.setImpuestosJson(new JSONObject(venta.getImpuestosJson().toString()));
            pVenta.setTasa(venta.getTasa());
            pVenta.setFactor(venta.getFactor());
            calcularSubtotal(pVenta);
          }

          // Appended after the package line and its comments, keeping the row order the other
          // methods rely on.
          venta.getSubproductos().add(pVenta);
          getProductosTable().getPojoModel().insertPojo(pVenta);

          // A subproduct's comments become rows right after it. A comment with a positive amount
          // "a" is priced the same way as a package option.
          if (itemProductoJson.has("comm")) {
            JSONObject itemProductoComentario = itemProductoJson.getJSONObject("comm");
            pVenta.setComentarioJson(itemProductoComentario);
            pVenta.setComentarios(new ArrayList());
            CommentsDialog comentarios =
                new CommentsDialog(getWindow(), config, itemProductoComentario, null);

            comentarios.setFormTitle("Indicar comentarios para: " + pVenta.getDescripcion());

            for (JSONObject comentarioJson : comentarios.getSelectedComments()) {
              ProductoVentaInfoSupportDto ventaComment =
                  new ProductoVentaInfoSupportDto();
              ventaComment.setId(itemProducto.getId());
              ventaComment.setDescripcion(comentarioJson.getString("t"));
              ventaComment.setSituacion(null);
              ventaComment.setComentario(true);
              BigDecimal comentarioPrecio =
                  comentarioJson.optBigDecimal("a", NumericUtils.ZERO);

              if (NumericUtils.gtZero(comentarioPrecio)) {
                ventaComment.setCantidad(NumericUtils.ONE);
                ventaComment.setPrecio(comentarioPrecio);

                if (producto.isIncluyeImpuestos()) {
                  ventaComment.setPrecio(
                      CfdiReportUtils.round2(
                          NumericUtils.bgDivide(comentarioPrecio, venta.getFactor())
                      )
                  );
                }

                ventaComment.setSubtotal(NumericUtils.ZERO);
                ventaComment.setDescuento(NumericUtils.ZERO);
                ventaComment.setImpuestos(NumericUtils.ZERO);
                ventaComment.setTotal(NumericUtils.ZERO);
                ventaComment.setImpuestosJson(new JSONObject(venta.getImpuestosJson().toString()));
                ventaComment.setTasa(venta.getTasa());
                ventaComment.setFactor(venta.getFactor());
                calcularSubtotal(ventaComment);
              }

              pVenta.getComentarios().add(ventaComment);
              getProductosTable().getPojoModel().insertPojo(ventaComment);
            }
          }
        }

      }

      getProductosTable().scrollRectToVisible(new Rectangle(getProductosTable().getCellRect(filaVenta, 0, true)));
      // Lines of products that belong to an attribute group go straight to attribute selection on
      // the selected row.
      if (venta.getGrupoId() > 0) {
        seleccionarAtributos();
      }

      // Saves the whole ticket, including the new rows.
      recalcularTotal(true);
      return;
    }
  }

  /**
   * Adds the given amount to the selected line's quantity (2 plus 1 gives 3), then reprices the
   * line and saves. Package lines are left unchanged.
   */
  private void cambiarCantidad(BigDecimal cantidad) {
    int row = getProductosTable().getSelectedRow();
    if (row < 0) {
      return;
    }
    ProductoVentaInfoSupportDto venta =
        (ProductoVentaInfoSupportDto)
            getProductosTable().getPojoModel().getPojo(row);

    if (venta.getSubproductos() != null) {
      return;
    }

    venta.setCantidad(NumericUtils.bgAdd(venta.getCantidad(), cantidad));
    calcularSubtotal(venta);
    getProductosTable().getPojoModel().replacePojo(venta, row);
    recalcularTotal(true);
  }

  /**
   * Reapplies the checkbox state to every row, then saves the rows and the ticket's tax flag
   * through setVentaFacturada. On an empty table it returns first, so the flag is not saved.
   */
  private void recalcularImpuestos() {
    if (getProductosTable().getRowCount() == 0) {
      return;
    }

    for (int row = 0; row < getProductosTable().getRowCount(); ++row) {
      ProductoVentaInfoSupportDto venta =
          (ProductoVentaInfoSupportDto)
              getProductosTable().getPojoModel().getPojo(row);
      calcularSubtotal(venta);
      getProductosTable().getPojoModel().replacePojo(venta, row);
    }

    recalcularTotal(true);
    TicketTemporalDto ticket = (TicketTemporalDto) ticketCombo.getSelectedItem();
    ticket.setIncluirImpuestos(incluirImpuestosCheck.isSelected());
    getTicketService().setVentaFacturada(ticket.getId(), ticket.isIncluirImpuestos());

    updateDetalleLabel();
  }

  /**
   * Index 0 means take-away and index 1 home delivery; with no selection both flags are false. The
   * ticket DTO is updated together with the service, so cargarTicket later sees the same values.
   */
  private void guardarTipoEntrega() {
    boolean paraLlevar = tipoEntregaCombo.getSelectedIndex() == 0;
    boolean entregaDomicilio = tipoEntregaCombo.getSelectedIndex() == 1;
    TicketTemporalDto ticket = (TicketTemporalDto) ticketCombo.getSelectedItem();
    getTicketService().setVentaEstado(ticket.getId(), paraLlevar, entregaDomicilio);
    ticket.setParaLlevar(paraLlevar);
    ticket.setEntregaDomicilio(entregaDomicilio);
    ticket.setIncluirImpuestos(incluirImpuestosCheck.isSelected());
  }

  /**
   * Loads the selected ticket's rows into the table; the delivery combo is shown only for
   * take-away or delivery tickets. Selection goes to the last main row, scanning upward past
   * subproduct and comment rows: rows of a line, its subproduct and its comment select row 0. An
   * empty ticket fires no selection event, so the detail line is refreshed directly. Totals are
   * summed without saving, since nothing changed.
   */
  private void cargarTicket() {
    TicketTemporalDto ticket = (TicketTemporalDto) ticketCombo.getSelectedItem();
    folioLabel.setText(ticket.getFolio());
    tipoEntregaCombo.setSelectedIndex(
        ticket.isParaLlevar() ? 0 : (ticket.isEntregaDomicilio() ? 1 : -1));
    tipoEntregaCombo.setVisible(ticket.isParaLlevar() || ticket.isEntregaDomicilio());
    List<ProductoVentaInfoSupportDto> productos =
        VentaJsonUtils.parseProducts(ticket.getProductos());
    getProductosTable().getPojoModel().setDataSource(new LocalListPojoDataSource(productos));

    if (productos.size() > 0) {
      for (int index = getProductosTable().getRowCount() - 1; index >= 0; --index) {
        ProductoVentaInfoSupportDto pojo =
            (ProductoVentaInfoSupportDto) getProductosTable().getPojoModel().getPojo(index);

        if (pojo.getSubproductoJson() == null && !pojo.isComentario()) {
          getProductosTable().setRowSelectionInterval(index, index);
          getProductosTable().scrollRectToVisible(new Rectangle(getProductosTable().getCellRect(index, 0, true)));
          break;
        }
      }
    } else {
      updateDetalleLabel();
    }
    recalcularTotal(false);
  }

  /**
   * Shows the selected category's card, building it on first use. Subcategory buttons come first,
   * only for positive ids that have children, followed by the category's sellable products sorted
   * by description. With no selection, a blank "empty" card is shown. Built cards are reused until
   * reloadData, so catalog changes need a reload.
   */
  private void mostrarCategoria() {
    CategoriaSupport categoria = categoriasList.getSelectedValue();
    CardLayout cardLayout = (CardLayout) productosCards.getLayout();
    String cardSelected = null;

    if (categoria == null) {
      cardSelected = "empty";
      if (!cardKeys.contains(cardSelected)) {
        cardKeys.add(cardSelected);
        productosCards.add(new JPanel(), cardSelected);
      }
    } else {
      cardSelected = Integer.toString(categoria.getId());
      if (!cardKeys.contains(cardSelected)) {
        List<ProductoDto> productos =
            productosVenta
                .stream()
                .filter(
                    p -> (p.getCategoriaId() == categoria.getId()) && !p.isNoSeVende()
                )
                .sorted((o1, o2) -> o1.getDescripcion().compareTo(o2.getDescripcion()))
                .collect(Collectors.toList());
        WrapPanel panel = new WrapPanel();
        panel.setBackground(Color.white);
        JScrollPane scroll = new JScrollPane(panel);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));

        if ((categoria.getId() > 0)
            && (categoriasByPadre.containsKey(categoria.getId()))) {
          for (CategoriaProductoDto catProdMin :
              categoriasByPadre.get(categoria.getId())
          ) {
            JButton boton = new JButton();

            boton.applyComponentOrientation(productosCards.getComponentOrientation());
            boton.setIcon(
                new ImageIcon(
                    subcategoryIcon.exportWatermarked(
                        getDataService(),
                        getSession(),
                        catProdMin.getImagenId(),
                        catProdMin.getImagenNombre(),
                        catProdMin.getNombre()
                    )
                )
            );
            boton.setFocusPainted(false);
            boton.setFocusable(false);
            boton.setToolTipText(
                catProdMin.getNombre() + " - " + catProdMin.getDescripcion()
            );
            boton.setRequestFocusEnabled(false);
            boton.setHorizontalTextPosition(SwingConstants.CENTER);
            boton.setVerticalTextPosition(SwingConstants.BOTTOM);
            boton.setMargin(new Insets(2, 2, 2, 2));
            // Button size comes from the same keys used for the icon processors, so the icons fit
            // the buttons.
            boton.setSize(
                new Dimension(
                    config.optInt("ancho_boton_producto", 150),
                    config.optInt("alto_boton_producto", 70)
                )
            );
            boton.setPreferredSize(boton.getSize());
            boton.setMinimumSize(boton.getSize());
            boton.setMaximumSize(boton.getSize());
            boton.addActionListener(new SelectProductListener(this, catProdMin));
            panel.add(boton);
          }
        }

        for (ProductoDto prod : productos) {
          JButton boton =
              VentaCfdiHelper.createProductButton(
                  getSession(),
                  getDataService(),
                  prod,
                  defaultIcon,
                  config
              );
          boton.addActionListener(new SelectOrderListener(this, prod));
          panel.add(boton);
        }

        cardKeys.add(cardSelected);
        productosCards.add(scroll, cardSelected);
      }
    }
    cardLayout.show(productosCards, cardSelected);
  }

  /**
   * Undoes entrarCategoria. The single entry shown is the category entered, so its parent id finds
   * the saved list, which is restored with the parent selected if it is listed. Example: after
   * entering 12, whose parent is 5, the list saved under 5 returns with 5 selected. When no entry
   * matches, nothing is selected. Does nothing when no list is saved.
   */
  final void volverCategoriaPadre() {
    if (categoriaStack.size() == 0) {
      return;
    }

    categoriasList.removeListSelectionListener(categoriaSelectionListener);
    CategoriaSupport catInicial =
        categoriasList.getModel().getElementAt(0);
    List<CategoriaSupport> categorias =
        categoriaStack.remove(catInicial.getPadreId());

    ((DefaultListModel) categoriasList.getModel()).clear();
    int seleccion = -1;

    for (int index = 0; index < categorias.size(); ++index) {
      CategoriaSupport categoria = categorias.get(index);
      ((DefaultListModel) categoriasList.getModel()).addElement(categoria);

      if (categoria.getId() == catInicial.getPadreId()) {
        seleccion = index;
      }
    }

    categoriasList.addListSelectionListener(categoriaSelectionListener);
    categoriasList.setSelectedIndex(seleccion);
  }

  /**
   * Saves the current list under the entered category's parent id and replaces it with that
   * category alone. Selecting it makes mostrarCategoria show the category's subcategories and
   * products. Entering another category with the same parent id overwrites the saved list.
   */
  void entrarCategoria(CategoriaProductoDto cat) {
    System.out.println("onCategoriaClicked");
    categoriasList.removeListSelectionListener(categoriaSelectionListener);
    List<CategoriaSupport> categorias = new ArrayList<>();

    for (int i = 0; i < categoriasList.getModel().getSize(); ++i) {
      categorias.add(categoriasList.getModel().getElementAt(i));
    }

    categoriaStack.put(cat.getPadreId(), categorias);
    ((DefaultListModel) categoriasList.getModel()).clear();
    ImageIcon icon =
        SwingHelper.loadIcon(
            getDataService(),
            getSession(),
            cat.getImagenId(),
            cat.getNombre(),
            "com/belnovio/cofac/valkyrie/resources/images/32x32/categoria.png"
        );

    ((DefaultListModel) categoriasList.getModel()).addElement(
        new CategoriaSupport(cat, icon)
    );
    categoriasList.addListSelectionListener(categoriaSelectionListener);
    categoriasList.setSelectedIndex(0);
  }

  /**
   * Prices are cached first because the add paths read them. When the selected line is the same
   * product and not a package, its quantity grows by one instead of a new line being added.
   */
  void agregarProductoDirecto(ProductoDto producto) {
    cachePrecios(producto);
    int fila = getProductosTable().getSelectedRow();
    ProductoVentaInfoSupportDto venta =
        fila >= 0
            ? (ProductoVentaInfoSupportDto)
                getProductosTable().getPojoModel().getPojo(fila)
            : null;

    if (venta != null
        && venta.getId() == producto.getId()
        && venta.getSubproductos() == null
    ) {
      cambiarCantidad(NumericUtils.ONE);
    } else {
      agregarProducto(producto, NumericUtils.ONE);
    }
  }

  /**
   * Draws the selected floor as one of two things. It is either a picture, the stored image or a
   * bundled default, at its own size. Or, when the floor's properties set "usar", it is a plain
   * rectangle sized by wid and hei, with background bgc and a border of color borc, thickness bors
   * and rounded corners per borr. The label is removed first so it is added back with fresh size
   * constraints, and the tables are then placed on it.
   */
  private void cargarPiso() {
    mesasCanvas.remove(pisoLabel);
    NamedObject item = (NamedObject) pisosCombo.getSelectedItem();

    if (item != null) {
      PisoVentaDto piso = (PisoVentaDto) item.getObject();
      JSONObject propiedades = piso.getPropiedades() != null ? new JSONObject(piso.getPropiedades()) : null;

      if ((propiedades == null) || !propiedades.optBoolean("usar", false)) {
        ImageIcon icon = null;

        if (piso.getImagenId() > 0) {
          File file =
              ReportCache.cachedFileFromBytes(
                  (DataAccess) getDataService(),
                  getSession().getCompanyId(),
                  piso.getImagenId(),
                  piso.getImagenNombre()
              );
          Image img =
              Toolkit.getDefaultToolkit().createImage(file.getAbsolutePath());
          icon = new ImageIcon(img);
        } else {
          icon =
              ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/piso_predeterminado.png");
        }

        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        pisoLabel.setBounds(0, 0, width, height);
        pisoLabel.setIcon(icon);
        pisoLabel.setBorder(null);

        mesasCanvas.add(
            pisoLabel, "w " + width + "!, h " + height + "!, align c, aligny c");
      } else {
        int width = propiedades.getInt("wid");
        int height = propiedades.getInt("hei");

        pisoLabel.setBounds(0, 0, width, height);
        pisoLabel.setIcon(null);
        pisoLabel.setOpaque(true);
        pisoLabel.setBackground(new Color(propiedades.getInt("bgc")));
        pisoLabel.setBorder(
            BorderFactory.createLineBorder(
                new Color(propiedades.getInt("borc")),
                propiedades.getInt("bors"),
                propiedades.getBoolean("borr")
            )
        );
        mesasCanvas.add(
            pisoLabel,
            "w " + width + "!, h " + height + "!, align c, aligny c"
        );
      }

      cargarMesas();
      mesasCanvas.validate();
      mesasCanvas.repaint();
    }
  }

  /**
   * Each table becomes a button on the floor label, carrying its tickets grouped by table id; a
   * table with no tickets gets null from the map. JLabel has no layout manager by default, so the
   * buttons keep the bounds they are given.
   */
  private void cargarMesas() {
    NamedObject item = (NamedObject) pisosCombo.getSelectedItem();
    List<MesaVentaDto> mesas =
        getDataService()
            .findMesasVenta(
                FilterBuilders.eq("e.piso_id", item.getId()),
                null,
                -1,
                -1
            );
    Map<Integer, List<TicketTemporalDto>> tickets =
        getDataService()
            .findTicketsTemporales(
                FilterBuilders.eq("mes.piso_id", item.getId()),
                CollectionUtils.toList(Order.asc("e.creacion")),
                -1,
                -1
            ).stream()
             .collect(Collectors.groupingBy(p -> p.getMesaId(), Collectors.toList()))
    ;
    pisoLabel.removeAll();
    mesas.forEach(
        m -> {
          pisoLabel.add(
              new TableButton(
                  this,
                  m,
                  tickets.get(m.getId())
              ).button
          );
        }
    );
  }

  /**
   * In normal mode, opens a table. A table with no tickets first gets a new one, created with 0
   * where crearTicket passes the price-list id and with both delivery flags off. Then the given
   * ticket, the only ticket, or one chosen in a dialog is loaded. Cancelling that dialog returns
   * with the table already selected while the floor plan stays shown. In move mode, the click
   * picks the destination of the selected ticket.
   */
  void seleccionarMesa(TableButton mesaSeleccion, TicketTemporalDto ticket) {
    if (!hasTerminal()) {
      return;
    }

    if (!isMovingMesa()) {
      mesaSeleccionada = mesaSeleccion;

      if (mesaSeleccion.getTicketCount() == 0) {
        // The ticket's name is the user name followed by the current time.
        String name = Roles.getCurrentUserName() + " - " + FormatUtils.HourMinuteSecondFormat.format(new Date());
        boolean impuestos = incluirImpuestosCheck.isSelected();
        int nuevoTicketId =
            getTicketService().saveConfiguracionVenta(
                true,
                name,
                caja.getSucursalId(),
                caja.getId(),
                0,
                0,
                Roles.getCurrentUserName(),
                mesaSeleccion.table.getId(),
                impuestos,
                0,
                false,
                false
            );
        mesaSeleccion.addTicket(
            getDataService().findTicketTemporal(FilterBuilders.byId(nuevoTicketId))
        );
      }

      TicketTemporalDto ticketSeleccionado = ticket;

      if (ticketSeleccionado == null) {
        ticketSeleccionado = mesaSeleccionada.getFirstTicket();

        if (mesaSeleccionada.getTicketCount() > 1) {
          TicketsProcesoDialog d =
              new TicketsProcesoDialog(getWindow(), mesaSeleccionada.getTickets());

          if (!d.showDialog()) {
            return;
          }
          ticketSeleccionado = d.getSeleccionado();
        }
      }

      selectListaPrecio(ticketSeleccionado.getListaPreciosId());
      incluirImpuestosCheck.setSelected(ticketSeleccionado.isIncluirImpuestos());
      mesaLabel.setText(mesaSeleccionada.table.getNombre());
      // The combo is refilled with its listener detached, and cargarTicket is then called once
      // explicitly.
      ticketCombo.removeItemListener(ticketChangeListener);
      ticketCombo.removeAllItems();
      mesaSeleccionada.getTickets().stream().forEach(d -> ticketCombo.addItem(d));
      ticketCombo.setSelectedItem(ticketSeleccionado);
      ticketCombo.addItemListener(ticketChangeListener);
      cargarTicket();

      if (categoriasList.getSelectedIndex() != 0) {
        categoriasList.setSelectedIndex(0);
      }
      ((CardLayout) cardPanel.getLayout()).show(cardPanel, "ticketPanel");
      totalPagarLabel.setText(null);
      cambioLabel.setText(null);
      productEntryField.requestFocus();
    } else {
      // Move mode. Clicking the same table ends the move and returns to the editor. An occupied
      // table asks to merge: a confirmed merge closes the current ticket through
      // paymentDialog.loadSale with a note naming the target folio, then appends its rows to the
      // target ticket and saves them with the recomputed total. An empty table simply receives the
      // ticket.
      boolean terminadoEnMesas = false;

      if (mesaSeleccionada == mesaSeleccion) {
        terminadoEnMesas = true;
      } else if (mesaSeleccion.getTicketCount() > 0) {
        if (JOptionPane.showConfirmDialog(getWindow(), "El lugar seleccionado está ocupado, ¿Desea combinarlos?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
            != JOptionPane.OK_OPTION) {
          terminadoEnMesas = true;
        } else {
          TicketTemporalDto ticketCombinado = mesaSeleccion.getFirstTicket();

          if (mesaSeleccion.getTicketCount() > 1) {
            TicketsProcesoDialog proceso2 =
                new TicketsProcesoDialog(getWindow(), mesaSeleccion.getTickets());

            if (!proceso2.showDialog()) {
              terminadoEnMesas = true;
            } else {
              ticketCombinado = proceso2.getSeleccionado();
            }
          }

          if (!terminadoEnMesas) {
            ensureVentaProcess();
            List<ProductoVentaInfoSupportDto> productos =
                SwingHelper.getPojos2(getProductosTable());
            TicketTemporalDto ticketSeleccionado =
                (TicketTemporalDto)
                    ticketCombo.getSelectedItem();
            paymentDialog.loadSale(
                false,
                cajaAbierta,
                null,
                productos,
                ticketSeleccionado,
                0,
                0,
                "Ticket combinado en el folio: " + ticketCombinado.getFolio()
            );
            mesaSeleccionada.removeTicket(ticketSeleccionado);
            List<ProductoVentaInfoSupportDto> productosCombinados =
                VentaJsonUtils.parseProducts(ticketCombinado.getProductos());
            productosCombinados.addAll(
                VentaJsonUtils.parseProducts(ticketSeleccionado.getProductos()));
            JSONObject obj =
                VentaJsonUtils.productsToJson(productosCombinados);
            ticketCombinado.setProductos(obj.toString());
            ticketCombinado.setNoProductos(obj.length());
            ticketCombinado.setTotal(
                productosCombinados.stream()
                                   .map(p -> p.getTotal())
                                   .reduce(
                    NumericUtils.ZERO,
                    (uno, otro) ->
                        NumericUtils.bgAdd(uno, otro)
                )
            );

            getTicketService().addVentaDetalle(
                ticketCombinado.getId(),
                obj,
                ticketCombinado.getNoProductos(),
                ticketCombinado.getTotal()
            );
          }
        }
      } else {
        TicketTemporalDto ticketSeleccionado =
            (TicketTemporalDto)
                ticketCombo.getSelectedItem();
        // The service call receives the ticket and the destination table id; the DTO and both
        // buttons are then updated to match.
        getTicketService().removeVentaDetalle(
            ticketSeleccionado.getId(),
            mesaSeleccion.table.getId()
        );
        ticketSeleccionado.setMesaId(mesaSeleccion.table.getId());
        mesaSeleccionada.removeTicket(ticketSeleccionado);
        mesaSeleccion.addTicket(ticketSeleccionado);
      }
      // Clearing the message ends move mode before the recursive call below, which would otherwise
      // be handled as another move.
      mensajeLabel.setText(null);

      if (terminadoEnMesas) {
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "ticketPanel");
      } else {
        seleccionarMesa(mesaSeleccion, null);
      }
      fireBooleanChange(MOVIENDO_MESA_STATE, false, true);
    }
  }

  /**
   * Creates another ticket on the selected table with the current price list and tax flag, selects
   * it with the combo listener detached, and loads it once. Needs caja and mesaSeleccionada to be
   * set.
   */
  final void crearTicket() {
    String name = Roles.getCurrentUserName() + " - " + FormatUtils.HourMinuteSecondFormat.format(new Date());
    boolean impuestos = incluirImpuestosCheck.isSelected();
    int listaPrecioId = ((NamedObject) listaPrecios.getSelectedItem()).getId();
    int ticketId =
        getTicketService()
            .saveConfiguracionVenta(
                true,
                name,
                caja.getSucursalId(),
                caja.getId(),
                0,
                0,
                Roles.getCurrentUserName(),
                mesaSeleccionada.table.getId(),
                impuestos, listaPrecioId, false, false);
    TicketTemporalDto ticket =
        getDataService().findTicketTemporal(FilterBuilders.byId(ticketId));
    mesaSeleccionada.addTicket(ticket);
    ticketCombo.removeItemListener(ticketChangeListener);
    ticketCombo.addItem(ticket);
    ticketCombo.setSelectedItem(ticket);
    ticketCombo.addItemListener(ticketChangeListener);
    cargarTicket();
  }

  /**
   * Removes the selected ticket from its table and releases the table. With parcial, the user must
   * confirm, and the unfinished ticket is recorded through paymentDialog.loadSale with a deletion
   * note; without it, the caller has already completed the sale. The orders count is refreshed
   * when the table is the orders pseudo-table.
   */
  void cancelarTicket(boolean parcial) {
    TicketTemporalDto ticketSeleccionado =
        (TicketTemporalDto)
            ticketCombo.getSelectedItem();

    if (parcial) {
      if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea cancelar la venta en proceso?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
          != JOptionPane.OK_OPTION) {
        productEntryField.requestFocus();
        return;
      }
      ensureVentaProcess();
      List<ProductoVentaInfoSupportDto> productos =
          SwingHelper.getPojos2(getProductosTable());
      paymentDialog.loadSale(false, cajaAbierta, null, productos, ticketSeleccionado, 0, 0, "Ticket eliminado durante el proceso");
    }

    mesaSeleccionada.removeTicket(ticketSeleccionado);

    if (mesaSeleccionada == pedidosMesa) {
      pedidosButton.setText("Pedidos: " + Integer.toString(pedidosMesa.getTicketCount()));
    }
    liberarMesa(false);
  }

  /**
   * Edits the selected row. A subproduct row lets the user choose another package option; a
   * regular row opens the line-information dialog.
   */
  final void editarLinea() {
    int row = getProductosTable().getSelectedRow();
    if (row < 0) {
      return;
    }
    ProductoVentaInfoSupportDto venta =
        (ProductoVentaInfoSupportDto)
            getProductosTable().getPojoModel().getPojo(row);

    // The package line is the nearest row above that has a subproduct list. A package already
    // ordered cannot change its options, and choosing the product already on the row leaves the
    // row untouched.
    if (venta.getSubproductoJson() != null) {
      ProductoVentaInfoSupportDto relacionado = null;

      for (int i = row - 1; i >= 0; --i) {
        ProductoVentaInfoSupportDto anterior =
            (ProductoVentaInfoSupportDto)
                getProductosTable().getPojoModel().getPojo(i);
        if (anterior.getSubproductos() != null) {
          relacionado = anterior;
          break;
        }
      }

      if (relacionado.getComanda() != null) {
        mostrarMensaje("El producto ya fué comandeado");
        return;
      }

      JSONObject packDto = venta.getSubproductoJson();
      String packItem = packDto.getString("n");
      JSONObject packItemOptions = packDto.getJSONObject("o");
      JSONObject selectedItemOption = packItemOptions.getJSONObject(Integer.toString(0));

      if (packItemOptions.length() > 1) {
        SelectorOpcionDialog dialog =
            new SelectorOpcionDialog(
                getWindow(),
                "Paquete",
                packItemOptions,
                productosById,
                defaultIcon
            );
        dialog.setFormTitle(packItem);

        if (dialog.showDialog()) {
          selectedItemOption = dialog.getSeleccionado();
        }
      }

      BigDecimal fin = selectedItemOption.getBigDecimal("o_adi");
      BigDecimal itemCantidad = selectedItemOption.getBigDecimal("o_can");
      ProductoDto itemProducto =
          productosById.get(selectedItemOption.getInt("o_pid"));
      JSONObject itemProductoJson =
          VentaJsonUtils.parseJsonOrEmpty(itemProducto.getExtra());

      while ("Agrupador".equals(itemProducto.getTipo())) {
        JSONObject grupoAgru = itemProductoJson.getJSONObject("agru");
        JSONObject grupoIx0 = grupoAgru.getJSONObject(Integer.toString(0));

        if (grupoAgru.length() > 1) {
          SelectorOpcionDialog dialog =
              new SelectorOpcionDialog(
                  getWindow(),
                  itemProducto.getTipo(),
                  grupoAgru,
                  productosById,
                  defaultIcon
              );
          dialog.setFormTitle(packItem);

          if (dialog.showDialog()) {
            JSONObject grupoComprobante = dialog.getSeleccionado();
            itemCantidad =
                NumericUtils.bgMuliply(
                    itemCantidad,
                    grupoComprobante.getBigDecimal("c")
                );
            itemProducto = productosById.get(grupoComprobante.getInt("aId"));
            itemProductoJson =
                VentaJsonUtils.parseJsonOrEmpty(itemProducto.getExtra());
          }
        } else {
          itemCantidad =
              NumericUtils.bgMuliply(
                  itemCantidad,
                  grupoIx0.getBigDecimal("c")
              );
          itemProducto = productosById.get(grupoIx0.getInt("aId"));
          itemProductoJson =
              VentaJsonUtils.parseJsonOrEmpty(itemProducto.getExtra());
        }
      }

      if (itemProducto.getId() == venta.getId()) {
        return;
      }
      // The row is cleared first. Its price fields are emptied when it had a price, so an option
      // without its own price leaves an unpriced row with a null quantity. A priced option takes
      // the package line's factor and a copy of its tax JSON, as in agregarProducto.
      venta.setId(0);
      venta.setDescripcion(null);
      venta.setSituacion(null);

      if (venta.getCantidad() != null) {
        venta.setCantidad(null);
        venta.setPrecio(null);
        venta.setPrecio(null);
        venta.setSubtotal(null);
        venta.setDescuento(null);
        venta.setImpuestos(null);
        venta.setTotal(null);
        venta.setImpuestosJson(null);
        venta.setTasa(null);
        venta.setFactor(null);
      }

      venta.setId(itemProducto.getId());
      venta.setDescripcion(
          FormatUtils.ExcelFormat.format(itemCantidad) + " " + itemProducto.getDescripcion()
      );
      venta.setSituacion(itemProductoJson.optString("situ", (String) null));
      venta.setCantidadInventario(itemCantidad);

      if (NumericUtils.gtZero(fin)) {
        venta.setCantidad(NumericUtils.ONE);
        venta.setPrecio(fin);

        if (itemProducto.isIncluyeImpuestos()) {
          venta.setPrecio(
              CfdiReportUtils.round2(
                  NumericUtils.bgDivide(fin, relacionado.getFactor())
              )
          );
        }

        venta.setSubtotal(NumericUtils.ZERO);
        venta.setDescuento(NumericUtils.ZERO);
        venta.setImpuestos(NumericUtils.ZERO);
        venta.setTotal(NumericUtils.ZERO);
        venta.setImpuestosJson(new JSONObject(relacionado.getImpuestosJson().toString()));
        venta.setTasa(relacionado.getTasa());
        venta.setFactor(relacionado.getFactor());
        calcularSubtotal(venta);
      }

      recalcularTotal(true);
      ((AbstractTableModel) getProductosTable().getPojoModel()).fireTableRowsUpdated(row, row);
      venta.setComentarioJson(itemProductoJson.optJSONObject("comm"));

      // Comments are reopened when the new option has comment settings or the row already had
      // comment rows, so the old comment rows are removed and new ones chosen.
      if (venta.getComentarioJson() != null || ((venta.getComentarios() != null) && (venta.getComentarios().size() > 0))) {
        if (venta.getComentarios() == null) {
          venta.setComentarios(new ArrayList());
        }
        editarComentarios();
        SwingHelper.reselectSelectedRows((JTable) getProductosTable());
      }
    } else {
      if (ventaInformacionDialog == null) {
        ventaInformacionDialog = new VentaInformacionDialog(getWindow(), modificarProductosPermitido, descuentosPermitidos);
      }

      // The last argument is true for package lines and for lines already ordered, matching what
      // agregarProducto passes for packages.
      if (ventaInformacionDialog.cargarVenta(
          venta,
          NumericUtils.ZERO,
          incluirImpuestosCheck.isSelected(),
          ((venta.getSubproductos() != null) || (venta.getComanda() != null))
      )
      ) {
        venta.setCantidad(ventaInformacionDialog.getCantidad());
        venta.setPrecio(ventaInformacionDialog.getPrecio());
        venta.setDescuento(ventaInformacionDialog.getDescuento());
        calcularSubtotal(venta);
        getProductosTable().getPojoModel().replacePojo(venta, row);
        recalcularTotal(true);
      }
    }
    productEntryField.requestFocus();
  }

  /**
   * Replaces the comment rows of the selected row. Those rows sit directly below it, so deleting
   * at fila + 1 once per listed comment removes them all: row 4 with comments at 5 and 6 deletes
   * row 5 twice. The removed rows go to the dialog as the previous choice. Callers must give the
   * row a non-null comment list first.
   */
  final void editarComentarios() {
    int fila = getProductosTable().getSelectedRow();
    if (fila < 0) {
      return;
    }

    ProductoVentaInfoSupportDto venta =
        (ProductoVentaInfoSupportDto)
            getProductosTable().getPojoModel().getPojo(fila);
    List<ProductoVentaInfoSupportDto> comentarios = new ArrayList<>();

    while (venta.getComentarios().size() > 0) {
      getProductosTable().getPojoModel().deletePojo(fila + 1);
      comentarios.add(venta.getComentarios().remove(0));
    }

    // Without comment settings, the comment list is dropped. With them, prices come from the
    // owning line: for a subproduct row, the scan goes up to the first row that is neither a
    // subproduct nor a comment, and the tax JSON and factor are taken from that row.
    if (venta.getComentarioJson() == null) {
      venta.setComentarios(null);
    } else {
      ProductoVentaInfoSupportDto relacionado = venta;

      if (relacionado.getSubproductoJson() != null) {
        for (int index = fila - 1; index >= 0; --index) {
          relacionado = (ProductoVentaInfoSupportDto) getProductosTable().getPojoModel().getPojo(index);

          if ((relacionado.getSubproductoJson() == null) &&
              !relacionado.isComentario()
          ) {
            break;
          }
        }
      }

      ProductoDto producto = productosById.get(relacionado.getId());
      // New comment rows are inserted one after another from fila + 1, keeping them directly below
      // their row.
      int index = fila + 1;
      CommentsDialog comentariosFiltro =
          new CommentsDialog(getWindow(), config, venta.getComentarioJson(), comentarios);
      comentariosFiltro.setFormTitle("Indicar comentarios para: " + venta.getDescripcion());
      for (JSONObject comentarioJson : comentariosFiltro.getSelectedComments()) {
        ProductoVentaInfoSupportDto commVenta = new ProductoVentaInfoSupportDto();
        commVenta.setId(producto.getId());
        commVenta.setDescripcion(comentarioJson.getString("t"));
        commVenta.setSituacion(null);
        commVenta.setComentario(true);
        BigDecimal comentarioPrecio =
            comentarioJson.optBigDecimal("a", NumericUtils.ZERO);

        if (NumericUtils.gtZero(comentarioPrecio)) {
          commVenta.setCantidad(NumericUtils.ONE);
          commVenta.setPrecio(comentarioPrecio);

          if (producto.isIncluyeImpuestos()) {
            commVenta.setPrecio(
                CfdiReportUtils.round2(
                    NumericUtils.bgDivide(comentarioPrecio, relacionado.getFactor())
                )
            );
          }

          commVenta.setSubtotal(NumericUtils.ZERO);
          commVenta.setDescuento(NumericUtils.ZERO);
          commVenta.setImpuestos(NumericUtils.ZERO);
          commVenta.setTotal(NumericUtils.ZERO);
          commVenta.setImpuestosJson(new JSONObject(relacionado.getImpuestosJson().toString()));
          commVenta.setTasa(relacionado.getTasa());
          commVenta.setFactor(relacionado.getFactor());
          calcularSubtotal(commVenta);
        }

        venta.getComentarios().add(commVenta);
        getProductosTable().getPojoModel().insertPojo(commVenta, index++);
      }
      recalcularTotal(true);
    }
  }

  /**
   * Removes the selected row after a permission check and, for lines already ordered, after a
   * confirmation.
   */
  final void quitarProducto() {
    int row = getProductosTable().getSelectedRow();
    if (row < 0) {
      return;
    }

    PermissionDialog licencia =
        new PermissionDialog(
            getWindow(),
            getCompanyService(),
            "PDV_PERMISO_MODIFICAR_PRODUCTOS"
        );
    licencia.setFormTitle("Permiso para Quitar Productos");

    if (!licencia.checkLicense()) {
      productEntryField.requestFocus();
      return;
    }

    ProductoVentaInfoSupportDto venta =
        (ProductoVentaInfoSupportDto)
            getProductosTable().getPojoModel().getPojo(row);

    if ((venta.getComanda() != null) && (JOptionPane.showConfirmDialog(
        getWindow(),
        "El producto ya fue comandeado, ¿Aún así desea quitarlo?",
        "Confirmación",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE
    )) != JOptionPane.OK_OPTION
    ) {
      return;
    }

    // A comment or subproduct row is also taken out of the list of the row above that holds it.
    for (int i = row - 1; i >= 0; --i) {
      ProductoVentaInfoSupportDto anterior =
          (ProductoVentaInfoSupportDto)
              getProductosTable().getPojoModel().getPojo(i);
      if ((anterior.getComentarios() != null && anterior.getComentarios().remove(venta))
          || (anterior.getSubproductos() != null && anterior.getSubproductos().remove(venta))) {
        break;
      }
    }

    // The row is removed first and its children after it, all at the same index, because each
    // deletion shifts the following rows up. Example: a package at row 2 with one comment and two
    // subproducts, the first of which has one comment, deletes row 2 five times. The children were
    // inserted in this same order.
    getProductosTable()
        .getPojoModel()
        .deletePojo(row);

    if (venta.getComentarios() != null) {
      venta.getComentarios().stream()
           .forEach(
               c -> {
                 getProductosTable().getPojoModel().deletePojo(row);
               }
           );
    }

    if (venta.getSubproductos() != null) {
      venta.getSubproductos().stream()
           .forEach(
               s -> {
                 getProductosTable().getPojoModel().deletePojo(row);

                 if (s.getComentarios() != null) {
                   s.getComentarios().stream()
                    .forEach(
                        c -> {
                          getProductosTable().getPojoModel().deletePojo(row);
                        }
                    );
                 }
               }
           );
    }

    recalcularTotal(true);
    // Selection moves to the row now at the same index, or to the one above when the last row was
    // removed. Example: removing row 4 of 5 leaves 4 rows and selects row 3.
    int filas = getProductosTable().getRowCount();

    if (filas > 0) {
      --filas;

      if (filas >= row) {
        getProductosTable().setRowSelectionInterval(row, row);
      } else {
        getProductosTable().setRowSelectionInterval(row - 1, row - 1);
      }
    }
    productEntryField.requestFocus();
  }

  /**
   * After a permission check, prints the ticket in progress from its saved copy, which
   * recalcularTotal keeps current. An empty table raises an error instead.
   */
  void imprimirTicket(boolean pedir) {
    if (getProductosTable().getRowCount() == 0) {
      throw new RuntimeException("No existen productos para imprimir");
    }

    PermissionDialog licencia =
        new PermissionDialog(
            getWindow(),
            getCompanyService(),
            "ROL_PDV_ESPECIAL_IMPRIMIR_TICKETS_EN_PROCESO"
        );
    licencia.setFormTitle("Permiso para Imprimir Tickets en Proceso");

    if (!licencia.checkLicense()) {
      productEntryField.requestFocus();
      return;
    }

    TicketTemporalDto ticket =
        (TicketTemporalDto)
            ticketCombo.getSelectedItem();
    String textoTicket =
        VentaCfdiHelper.renderTemporaryTicket(
            empresa,
            getDataService(),
            ticket.getId()
        );
    VentaCfdiHelper.createPrinterFromContext(
        getWindow(),
        getApplicationContext(),
        new TicketMailContent(ticket),
        textoTicket
    );
  }

  /**
   * beep on the ticket printer is the call used to open the cash drawer. It runs only when the
   * drawer option is configured and the permission check passes.
   */
  final void abrirCajon() {
    // Checked before the permission prompt, so no permission is asked for when the drawer is not
    // configured to open.
    if (!getDataService().existePorClave("__712__")) {
      mostrarMensaje("El cajón de dinero no está configurado para abrirse");
      return;
    }

    PermissionDialog licencia =
        new PermissionDialog(
            getWindow(),
            getCompanyService(),
            "ROL_PDV_ESPECIAL_ABRIR_CAJON_DINERO"
        );
    licencia.setFormTitle("Permiso para Abrir Cajón de Dinero");

    if (!licencia.checkLicense()) {
      productEntryField.requestFocus();
      return;
    }
    ReceiptPrinter printer =
        VentaCfdiHelper.createTicketPrinter(
            getWindow(),
            getSession(),
            getDataService()
        );

    // A null printer means none was produced, and then nothing happens.
    if (printer != null) {
      printer.beep();
    }
  }

  /**
   * Charges the ticket after three checks: the terminal is not presale-only, the open session is
   * usable by this user, and the total is positive. A processed sale frees the temporary ticket
   * and table through cancelarTicket(false), shows the total and change on the floor plan, prints
   * according to printMode, and opens the drawer when the payment matches cash.
   */
  final void cobrarVenta() {
    if (caja.isSoloPreventa()) {
      mostrarMensaje("La terminal asignada en el equipo es solo de preventa");
      return;
    }
    if (!checkCajaAbierta()) {
      return;
    }

    if (NumericUtils.lteZero(totalVenta)) {
      return;
    }
    ensureVentaProcess();

    List<ProductoVentaInfoSupportDto> productos =
        SwingHelper.getPojos2(getProductosTable());
    TicketTemporalDto ticket =
        (TicketTemporalDto) ticketCombo.getSelectedItem();
    boolean procesado =
        paymentDialog.loadSale(
            false,
            cajaAbierta,
            null,
            productos,
            ticket,
            0,
            0,
            null
        );
    int ventaId;

    if (procesado) {
      ventaId = paymentDialog.getVentaId();
      cancelarTicket(false);
      VentaDto venta =
          getDataService().findVenta(
              FilterBuilders.byId(ventaId)
          );
      totalPagarLabel.setText(FormatUtils.MillionFormatSixDigits.format(venta.getTotal()));
      cambioLabel.setText(FormatUtils.MillionFormatSixDigits.format(venta.getCambio()));
      imprimirVenta(
          venta,
          true,
          VentaCfdiHelper.paymentMethodMatches(
              venta,
              PaymentFormCatalog.cash.getDescription()),
          false);
      productEntryField.requestFocus();
    }
  }

  /**
   * Same flow through the second payment dialog, the one built with true. Only the total is shown,
   * and the drawer is not opened.
   */
  final void cobrarVentaAlterna() {
    if (caja.isSoloPreventa()) {
      mostrarMensaje("La terminal asignada en el equipo es solo de preventa");
      return;
    }
    if (!checkCajaAbierta()) {
      return;
    }

    if (NumericUtils.lteZero(totalVenta)) {
      return;
    }
    ensureSeparatorProcess();
    List<ProductoVentaInfoSupportDto> productos =
        SwingHelper.getPojos2(getProductosTable());
    TicketTemporalDto ticket =
        (TicketTemporalDto) ticketCombo.getSelectedItem();
    boolean procesado =
        creditPaymentDialog.loadSale(
            false,
            cajaAbierta,
            null,
            productos,
            ticket,
            0,
            0,
            null
        );
    int ventaId;

    if (procesado) {
      ventaId = creditPaymentDialog.getVentaId();
      cancelarTicket(false);
      VentaDto venta =
          getDataService().findVenta(
              FilterBuilders.byId(ventaId)
          );
      totalPagarLabel.setText(FormatUtils.MillionFormatSixDigits.format(venta.getTotal()));
      imprimirVenta(venta, true, false, false);
      productEntryField.requestFocus();
    }
  }

  /**
   * cobro marks a fresh charge, in which case printMode decides whether to print; reprints always
   * print. For credit sales with recorded payment movements, the user may print one payment's
   * receipt, listing that payment's movements, instead of the sale ticket. ticket requests a
   * drawer beep, never given for credit sales, and reuses the printer from the print step when
   * there is one.
   */
  private void imprimirVenta(
      VentaDto venta,
      boolean cobro,
      boolean ticket,
      boolean cajon) {
    boolean imprimir = true;

    if (cobro) {
      if ("No Imprimir".equals(printMode)) {
        imprimir = false;
      }

      if ("Preguntar".equals(printMode)) {
        if (JOptionPane.showConfirmDialog(getWindow(), "Ticket con folio '" + venta.getFolio() + "' creado, ¿Desea imprimir el ticket?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
          imprimir = false;
        }
      }
    }

    ReceiptPrinter printer = null;
    if (imprimir) {
      CobroRealizadoDto cobroRealizadoDto = null;
      List<CuentaPorCobrarMovimientoDto> movimientos = null;

      if ("Crédito".equals(venta.getMetodoPago())) {
        CuentaPorCobrarDto cobrar =
            getDataService()
                .findCuentaPorCobrar(
                    FilterBuilders.eq("e.venta_id", venta.getId())
                );

        if (cobrar != null) {
          movimientos =
              getDataService()
                  .findCuentasPorCobrarMovimiento(
                      FilterBuilders.eq("e.cuenta_id", cobrar.getId()),
                      CollectionUtils.toList(Order.asc("e.parcialidad")),
                      -1,
                      -1
                  );

          if (movimientos.size() > 0) {
            CreditTicketDialog d = new CreditTicketDialog(getWindow(), venta, movimientos);

            if (d.showDialog() && (d.getSelectedPayment() != null)) {
              CuentaPorCobrarMovimientoDto movimiento = d.getSelectedPayment();
              cobroRealizadoDto =
                  getDataService()
                      .findCobroRealizado(
                          FilterBuilders.byId(movimiento.getCobroRealizadoId())
                      );
              movimientos =
                  getDataService()
                      .findCuentasPorCobrarMovimiento(
                          FilterBuilders.eq("e.cobrorealizado_id", cobroRealizadoDto.getId()),
                          CollectionUtils.toList(Order.asc("e.id")),
                          -1,
                          -1);
            }
          }
        }
      }

      String resultado =
          (cobroRealizadoDto == null)
              ? VentaCfdiHelper.renderSaleTicket(
              empresa,
              getDataService(),
              venta
          )
              : VentaCfdiHelper.renderPaymentReceipt(
                  empresa,
                  getDataService(),
                  cobroRealizadoDto,
                  movimientos);
      printer =
          VentaCfdiHelper.createPrinterFromContext(
              getWindow(),
              getApplicationContext(),
              new SaleMailContent(venta),
              resultado
          );
    }

    if (ticket && !"Crédito".equals(venta.getMetodoPago())) {
      if (printer == null) {
        printer =
            VentaCfdiHelper.createTicketPrinter(
                getWindow(),
                getSession(),
                getDataService()
            );
      }

      if (printer != null) {
        printer.beep();
      }
    }
    productEntryField.requestFocus();
  }

  /**
   * Picks a customer and address for the selected ticket and saves them through addVentaPago. The
   * customer data and trimmed address are then copied into the ticket DTO, and the combo is
   * repainted because its items show ticket data.
   */
  final void asignarCliente() {
    if (clienteDialog == null) {
      clienteDialog =
          new ClienteDialog(
              getWindow(),
              getApplicationContext(),
              getTicketService(),
              getDataService()
          );
    }

    TicketTemporalDto ticket =
        (TicketTemporalDto) ticketCombo.getSelectedItem();

    if (!clienteDialog.seleccionarCliente(ticket.getClienteId(), ticket.getDomicilioId())) {
      return;
    }
    ClienteConDomicilioDto cliente =
        clienteDialog.clienteSeleccionado();

    getTicketService().addVentaPago(
        ticket.getId(),
        cliente.getId(),
        cliente.getNombre(),
        cliente.getDomicilioId()
    );
    DomicilioFiscalDto domicilio =
        cliente.getDomicilioId() > 0
            ? getDataService().findDomicilioFiscal(
            FilterBuilders.byId(cliente.getDomicilioId()))
            : null;
    ticket.setClienteId(cliente.getId());
    ticket.setCliente(cliente.getNombre());
    ticket.setClienteRfc(cliente.getRfc());
    ticket.setDomicilioId(cliente.getDomicilioId());

    if (domicilio != null) {
      CfdiReportUtils.trimDomicilioFiscal(domicilio);
      ticket.setDomicilioCalle(domicilio.getCalle());
      ticket.setDomicilioExterior(domicilio.getExterior());
      ticket.setDomicilioInterior(domicilio.getInterior());
      ticket.setDomicilioColonia(domicilio.getColonia());
      ticket.setDomicilioReferencia(domicilio.getReferencia());
      ticket.setDomicilioTelefonoOficina(domicilio.getTelefonoOficina());
      ticket.setDomicilioTelefonoCelular(domicilio.getTelefonoCelular());
    }
    ticketCombo.repaint();
  }

  /**
   * Chooses an attribute combination for the selected line's group. Each group's options are
   * loaded once, each holding an id, a description and the attribute JSON. After a choice, the
   * stock of that combination in the branch warehouse is stored as the line's existencia.
   */
  final void seleccionarAtributos() {
    int fila = getProductosTable().getSelectedRow();
    if (fila < 0) {
      return;
    }

    ProductoVentaInfoSupportDto venta =
        (ProductoVentaInfoSupportDto)
            getProductosTable().getPojoModel().getPojo(fila);

    if (venta.getGrupoId() == 0) {
      mostrarMensaje("El producto no tiene asignado un grupo de atributos");
      return;
    }

    if (!attributeGroupCache.containsKey(venta.getGrupoId())) {
      List<NamedObject> opciones =
          getDataService()
              .findEntidadesAtributo(
                  FilterBuilders.eq("e.grupo_id", venta.getGrupoId()),
                  CollectionUtils.toList(Order.asc("e.descripcion")),
                  -1,
                  -1
              )
              .stream()
              .map(
                  a ->
                      new NamedObject(
                          a.getId(),
                          a.getDescripcion(),
                          new JSONObject(a.getAtributos())
                      )
              )
              .collect(Collectors.toList());
      attributeGroupCache.put(venta.getGrupoId(), opciones);
    }

    ListSelectorDialog dialog =
        new ListSelectorDialog<>(
            getWindow(),
            attributeGroupCache.get(venta.getGrupoId())
        );

    dialog.setTitle("Selector de Atributos");
    dialog.setFormTitle("Grupo: " + venta.getGrupo());
    dialog.setFormDescription("Indique solo una opción");
    dialog.buildLayout();
    dialog.setSize(450, 450);

    if (dialog.showSelector()) {
      JSONObject atributos =
          (JSONObject) ((NamedObject) dialog.getSelected()).getObject();
      BigDecimal existencia =
          getDataService()
              .calcularDecimalPorJson(
                  venta.getId(),
                  almacen.getId(),
                  "",
                  atributos
              );
      venta.setEntidadId(((NamedObject) dialog.getSelected()).getId());
      venta.setValoresCache(((NamedObject) dialog.getSelected()).getName());
      venta.setExistencia(existencia);
      getProductosTable().getPojoModel().replacePojo(venta, fila);
      recalcularTotal(true);
    }
  }

  /**
   * Splits the selected table ticket. Tickets of the orders pseudo-table (id 0) and tickets with
   * discounted rows are refused.
   */
  final void separarTicket() {
    if (mesaSeleccionada.table.getId() == 0) {
      mostrarMensaje("Solo los tickets en mesas pueden separarse");
      return;
    }

    for (int index = 0; index < getProductosTable().getRowCount(); ++index) {
      ProductoVentaInfoSupportDto venta =
          (ProductoVentaInfoSupportDto)
              getProductosTable().getPojoModel().getPojo(index);

      if (NumericUtils.gtZero(NumericUtils.safeBg(venta.getDescuento()))) {
        throw new RuntimeException("Productos con descuento no se pueden separar");
      }
    }

    TicketTemporalDto ticket =
        (TicketTemporalDto) ticketCombo.getSelectedItem();

    SplitTicketDialog s =
        new SplitTicketDialog(
            getWindow(),
            ticket,
            mesaSeleccionada.getTickets()
        );

    if (s.showDialog()) {
      ticketCombo.removeItemListener(ticketChangeListener);

      // Rows left on the source ticket are saved. When none remain, the source is closed through
      // loadSale with a split note and removed.
      if (s.getSourceRowCount() > 0) {
        JSONObject productosJson =
            s.getSourceJson();
        ticket.setProductos(productosJson.toString());
        ticket.setNoProductos(s.getSourceRowCount());
        ticket.setTotal(s.getSourceTotal());
        getTicketService().addVentaDetalle(
            ticket.getId(),
            productosJson,
            ticket.getNoProductos(),
            ticket.getTotal()
        );
      } else {
        ensureVentaProcess();
        List<ProductoVentaInfoSupportDto> productos =
            SwingHelper.getPojos2(getProductosTable());
        paymentDialog.loadSale(
            false,
            cajaAbierta,
            null,
            productos,
            ticket,
            0,
            0,
            "Ticket separado"
        );
        mesaSeleccionada.removeTicket(ticket);
        ticketCombo.removeItem(ticket);
      }

      // The moved rows go either to a new ticket that copies the waiter, table, tax flag and price
      // list, or to an existing ticket whose total is recomputed. The combo listener stays
      // detached until the end, and cargarTicket then loads the selected ticket once.
      if (s.isSeparateSelected()) {
        String name = Roles.getCurrentUserName() + " - " + FormatUtils.HourMinuteSecondFormat.format(new Date());
        int nuevoTicketId =
            getTicketService().saveConfiguracionVenta(
                true,
                name,
                caja.getSucursalId(),
                caja.getId(),
                0,
                0,
                ticket.getMesero(),
                ticket.getMesaId(),
                ticket.isIncluirImpuestos(),
                ticket.getListaPreciosId(),
                false,
                false
            );
        TicketTemporalDto nuevoTicket =
            getDataService().findTicketTemporal(
                FilterBuilders.byId(nuevoTicketId)
            );
        JSONObject productosJson = s.getTargetJson();
        nuevoTicket.setProductos(productosJson.toString());
        nuevoTicket.setNoProductos(s.getTargetRowCount());
        nuevoTicket.setTotal(s.getTargetTotal());
        getTicketService().addVentaDetalle(
            nuevoTicketId,
            productosJson,
            nuevoTicket.getNoProductos(),
            nuevoTicket.getTotal()
        );
        mesaSeleccionada.addTicket(nuevoTicket);
        ticketCombo.addItem(nuevoTicket);
        ticketCombo.setSelectedItem(nuevoTicket);
      } else {
        TicketTemporalDto ticketDestino =
            s.getTargetTicket();
        List<ProductoVentaInfoSupportDto> productosLista =
            VentaJsonUtils.parseProducts(ticketDestino.getProductos());
        productosLista.addAll(s.getTargetProducts());
        JSONObject productosJson = VentaJsonUtils.productsToJson(productosLista);
        ticketDestino.setProductos(productosJson.toString());
        ticketDestino.setNoProductos(productosJson.length());
        ticketDestino.setTotal(
            productosLista.stream()
                          .map(p -> p.getTotal())
                          .reduce(
                NumericUtils.ZERO,
                (uno, otro) ->
                    CfdiReportUtils.sumAmounts(uno, otro)
            )
        );
        getTicketService().addVentaDetalle(
            ticketDestino.getId(),
            productosJson,
            ticketDestino.getNoProductos(),
            ticketDestino.getTotal()
        );
        ticketCombo.setSelectedItem(ticketDestino);
      }
      ticketCombo.addItemListener(ticketChangeListener);
      cargarTicket();
    }
  }

  /**
   * With pedido, a delivery ticket without a customer keeps the table open and asks for a
   * customer. Otherwise the editor is cleared and the floor plan shown, and totals are summed
   * without saving because no ticket is selected anymore.
   */
  void liberarMesa(boolean pedido) {
    if (pedido) {
      TicketTemporalDto ticket =
          (TicketTemporalDto)
              ticketCombo.getSelectedItem();
      if (ticket.isEntregaDomicilio() && (ticket.getClienteId() == 0)) {
        asignarCliente();
        JOptionPane.showMessageDialog(getWindow(), "Asigne cliente cuando es una venta para entrega a domicilio", "Mensaje", JOptionPane.WARNING_MESSAGE);
        return;
      }
    }

    // The table is kept in a local variable because the order thread below reads its tickets after
    // mesaSeleccionada is cleared.
    TableButton botonMesa = mesaSeleccionada;
    mesaSeleccionada = null;
    mesaLabel.setText(null);
    ticketCombo.removeItemListener(ticketChangeListener);
    ticketCombo.removeAllItems();
    ticketCombo.addItemListener(ticketChangeListener);

    // When set, the historic entry at the top of the list and its card are removed; if that entry
    // was showing, the first remaining category is shown.
    if (categoriasScroll != null) {
      int indiceCategoria = categoriasList.getSelectedIndex();
      categoriasList.removeListSelectionListener(categoriaSelectionListener);
      ((DefaultListModel) categoriasList.getModel()).remove(0);
      cardKeys.remove(Integer.toString(historicoCategoria.getId()));
      productosCards.remove(categoriasScroll);
      categoriasList.addListSelectionListener(categoriaSelectionListener);
      categoriasScroll = null;
      if (indiceCategoria == 0) {
        mostrarCategoria();
      }
    }

    getProductosTable().getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));
    recalcularTotal(false);
    ((CardLayout) cardPanel.getLayout()).show(cardPanel, "mesasPanel");

    if (!comandaAlCobrar) {
      return;
    }

    // Marks new products as ordered and prints them grouped by station
    Thread ejecucion =
        new Thread(
            () -> {
              try {
                // Printer settings per situacion come from the "situaciones" object of the
                // configuration, read fresh inside the thread.
                JSONObject impresoras =
                    VentaCfdiHelper.loadPdvConfigEntry(getSession().getCompanyId())
                                   .optJSONObject("situaciones");
                // One timestamp marks every line ordered in this pass.
                LocalDateTime fecha = LocalDateTime.now();

                for (TicketTemporalDto mesaTicket : botonMesa.getTickets()) {
                  List<ProductoVentaInfoSupportDto> productos = VentaJsonUtils.parseProducts(mesaTicket.getProductos());
                  List<ProductoVentaInfoSupportDto> pJson = new ArrayList<>();

                  // Only main rows not yet ordered are stamped and sent; subproduct and comment
                  // rows travel with their line.
                  for (ProductoVentaInfoSupportDto p : productos) {
                    if ((p.getSubproductoJson() == null) &&
                        !p.isComentario() &&
                        (p.getComanda() == null)
                    ) {
                      p.setComanda(fecha);
                      pJson.add(p);
                    }
                  }

                  if (pJson.size() > 0) {
                    try {
                      // The whole product list is saved, so the stamps persist before printing. A
                      // save failure is only logged, and printing continues.
                      JSONObject ticketJson = VentaJsonUtils.productsToJson(productos);
                      mesaTicket.setProductos(ticketJson.toString());
                      getTicketService().addVentaDetalle(
                          mesaTicket.getId(),
                          ticketJson,
                          mesaTicket.getNoProductos(),
                          mesaTicket.getTotal()
                      );
                    } catch (Exception ex) {
                      ex.printStackTrace();
                    }

                    Map<String, List<ProductoVentaInfoSupportDto>> ventasPorImpresora = new HashMap<>();

                    // Plain lines are grouped by their situacion, and lines without one are not
                    // printed. A package is split: for each situacion among its subproducts, a
                    // copy of the line, made from its JSON with the subproduct list removed, gets
                    // only those subproducts. Example: a combo with a burger for the kitchen and a
                    // drink for the bar yields one copy in each group.
                    while (pJson.size() > 0) {
                      ProductoVentaInfoSupportDto p = pJson.remove(0);
                      if (p.getSubproductos() == null) {
                        if (p.getSituacion() == null) {
                          continue;
                        }

                        if (!ventasPorImpresora.containsKey(p.getSituacion())) {
                          ventasPorImpresora.put(p.getSituacion(), new ArrayList<>());
                        }
                        ventasPorImpresora.get(p.getSituacion()).add(p);
                        continue;
                      }

                      List<ProductoVentaInfoSupportDto> packs = p.getSubproductos();
                      p.setSubproductos(null);
                      JSONObject pojoJson = VentaJsonUtils.productToJson(p);
                      Map<String, ProductoVentaInfoSupportDto> distItem = new HashMap<>();

                      for (ProductoVentaInfoSupportDto s : packs) {
                        if (s.getSituacion() == null)
                          continue;

                        if (!distItem.containsKey(s.getSituacion())) {
                          ProductoVentaInfoSupportDto d = VentaJsonUtils.productFromJson(pojoJson);
                          d.setSubproductos(new ArrayList<>());
                          distItem.put(s.getSituacion(), d);

                          if (!ventasPorImpresora.containsKey(s.getSituacion())) {
                            ventasPorImpresora
                                .put(s.getSituacion(), new ArrayList<>());
                          }
                          ventasPorImpresora
                              .get(s.getSituacion())
                              .add(d);
                        }
                        distItem.get(s.getSituacion()).getSubproductos().add(s);
                      }
                    }

                    // Groups whose situacion has no printer entry are skipped.
                    for (String situacion : ventasPorImpresora.keySet()) {
                      if ((impresoras == null) || !impresoras.has(situacion)) {
                        continue;
                      }
                      JSONObject imp = impresoras.getJSONObject(situacion);
                      String textoTicket =
                          VentaCfdiHelper.renderTicketWithProducts(
                              empresa,
                              getDataService(),
                              mesaTicket,
                              ventasPorImpresora.get(situacion)
                          );
                      VentaCfdiHelper.createPrinterFromSettings(
                          getWindow(),
                          getApplicationContext(),
                          null,
                          textoTicket,
                          imp
                      );
                    }
                  }
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
        );

    // A named non-daemon thread, so the JVM does not exit before printing finishes.
    ejecucion.setName("ImprimirComanda");
    ejecucion.setDaemon(false);
    ejecucion.start();
  }

  /**
   * Starts move mode for the selected table. Orders cannot be moved; the message text marks the
   * mode, and the floor plan is shown so the destination can be chosen.
   */
  final void moverMesa() {
    if (mesaSeleccionada.table.getId() == 0) {
      mostrarMensaje("Un pedido no se puede mover de mesa");
      return;
    }
    mensajeLabel.setText("Moviendo lugar '" + mesaSeleccionada.button.getText() + "'. Seleccione un lugar destino...");
    fireBooleanChange(MOVIENDO_MESA_STATE, false, true);
    ((CardLayout) cardPanel.getLayout()).show(cardPanel, "mesasPanel");
  }

  /**
   * Opens a cash session for a terminal without a master terminal; master-linked terminals use the
   * master's session found by loadCajaVenta. The new session and its exchange rate come from the
   * dialog.
   */
  final void abrirCaja() {
    if (!hasTerminal()) {
      return;
    }

    if (caja.getCajaMaestraId() > 0) {
      mostrarMensaje("La terminal indica caja maestra, ingrese a esta pantalla una vez abierta la caja maestra");
      return;
    }

    if (cajaAbierta != null) {
      mostrarMensaje("La caja ya fué abierta");
      return;
    }

    OpenCashDialog dialog =
        new OpenCashDialog(
            getWindow(),
            getTicketService(),
            caja.getId()
        );
    dialog.setFormTitle("Abrir Caja: " + terminalLabel.getText() + " (" + tipoTerminalLabel.getText() + ")");

    if (dialog.showDialog()) {
      cajaAbierta =
          getDataService()
              .findVentaCaja(
                  CollectionUtils.toList(
                      FilterFactory.eq("e.id", dialog.getCajaId())
                  )
              );
      tipoCambioUsd = dialog.getTipoCambio();
      terminalLabel.setForeground(new Color(3120910));
      tipoTerminalLabel.setForeground(new Color(3120910));
      fireBooleanChange(CAJA_ABIERTA_STATE, false, true);
    }
    productEntryField.requestFocus();
  }

  /**
   * After a permission check, opens the list of partial cuts for the open session.
   */
  final void realizarPrecorte() {
    if (!checkCajaAbierta()) {
      return;
    }

    PermissionDialog licencia =
        new PermissionDialog(
            getWindow(),
            getCompanyService(),
            "ROL_PDV_ESPECIAL_REALIZAR_PRECORTES"
        );
    licencia.setFormTitle("Permiso para Realizar PreCortes");

    if (!licencia.checkLicense()) {
      productEntryField.requestFocus();
      return;
    }

    PreCorteListPanel preCorteListPanel =
        new PreCorteListPanel(
            getWindow(),
            getApplicationContext(),
            getDataService(),
            getTicketService(),
            getReportService(),
            empresa,
            cajaAbierta,
            descuentosPermitidos
        );
    preCorteListPanel.showDialog();
    productEntryField.requestFocus();
  }

  /**
   * Opens the orders dialog over the pseudo-table's tickets. A new order creates a ticket with the
   * current price list, with taxes unless prices are tax-free, and with the dialog's two flags.
   * Either way, the ticket is opened directly in seleccionarMesa, which skips the ticket chooser.
   */
  final void enviarPedido() {
    if (orderSelectionDialog == null) {
      orderSelectionDialog =
          new OrderSelectionDialog(getWindow(), getApplicationContext(), getDataService(), empresa);
    }

    if (orderSelectionDialog.loadTickets(pedidosMesa.tickets)) {
      TicketTemporalDto ticket;

      if (orderSelectionDialog.hasSelection()) {
        String name = Roles.getCurrentUserName() + " - " + FormatUtils.HourMinuteSecondFormat.format(new Date());
        boolean impuestos = !preciosSinImpuestos;
        int listaPrecioId = ((NamedObject) listaPrecios.getSelectedItem()).getId();
        boolean conCobro = orderSelectionDialog.isNewOrder();
        boolean esComercial = orderSelectionDialog.isExistingOrder();
        int ticketId =
            getTicketService().saveConfiguracionVenta(
                true,
                name,
                caja.getSucursalId(),
                caja.getId(),
                0,
                0,
                Roles.getCurrentUserName(),
                pedidosMesa.table.getId(),
                impuestos,
                listaPrecioId,
                conCobro,
                esComercial
            );
        ticket =
            getDataService().findTicketTemporal(
                FilterBuilders.byId(ticketId)
            );
        pedidosMesa.addTicket(ticket);
        pedidosButton.setText("Pedidos: " + Integer.toString(pedidosMesa.getTicketCount()));
      } else {
        ticket = orderSelectionDialog.getSelectedTicket();
      }
      seleccionarMesa(pedidosMesa, ticket);
    }
  }

  /**
   * Reopens the terminal's most recent cash session by opening time. The session must exist and be
   * closed; after a confirmation, a permission check and a typed reason, the reason is saved and
   * the session becomes cajaAbierta again.
   */
  final void reabrirCorte() {
    List<Filter> filtros =
        CollectionUtils.toList(
            FilterFactory.eq("e.caja_id", caja.getId()),
            FilterFactory.eq("e.tipo", 1)
        );
    List<VentaCajaDto> cajas =
        getDataService()
            .findVentasCaja(
                filtros,
                CollectionUtils.toList(Order.desc("e.apertura")),
                1,
                -1
            );

    if (cajas.size() == 0) {
      throw new RuntimeException("No existen cortes de caja aún para ésta terminal");
    }
    VentaCajaDto cajaSeleccionada = cajas.get(0);

    if (cajaSeleccionada.getCierre() == null) {
      throw new RuntimeException("El último corte de caja no ha sido cerrado");
    }

    // The message shows the session number, the opening day (%2$te), month (%2$tb) and time, and
    // the closing time, using Formatter date conversions.
    if (JOptionPane.showConfirmDialog(
        getWindow(),
        String.format("El corte de caja #%1$s del día %2$te/%2$tb %2$tH:%2$tM con cierre a las %3$tH:%3$tM es el último, ¿desea reabrirlo?",
            cajaSeleccionada.getNumero(),
            cajaSeleccionada.getApertura(),
            cajaSeleccionada.getCierre()
        ),
        "Confirmación",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE)
        != JOptionPane.OK_OPTION) {
      return;
    }

    PermissionDialog licencia =
        new PermissionDialog(
            getWindow(),
            getCompanyService(),
            "ROL_PDV_ESPECIAL_REABRIR_CORTE_CAJA"
        );
    licencia.setFormTitle("Permiso para Reabrir Corte de Caja");

    if (!licencia.checkLicense()) {
      return;
    }
    TextCaptureDialog d =
        new TextCaptureDialog(getWindow(), 5, 1024);
    d.setTitle("Capturar Motivo");
    d.setFormTitle("Capturar Motivo");

    if (d.showWithText(null)) {
      getTicketService().setVentaObservacion(
          cajaSeleccionada.getId(),
          d.getText()
      );
      cajaAbierta = cajaSeleccionada;
      tipoCambioUsd = cajaSeleccionada.getTipoCambioUsd();
      terminalLabel.setForeground(new Color(3120910));
      tipoTerminalLabel.setForeground(new Color(3120910));
      fireBooleanChange(CAJA_ABIERTA_STATE, false, true);
    }
    productEntryField.requestFocus();
  }

  /**
   * Records cash entries for the open session; the matching method below records cash exits.
   */
  final void registrarEntrada() {
    if (!checkCajaAbierta()) {
      return;
    }

    CashBoxMovementsPanel cashBoxMovementsPanel =
        new CashBoxMovementsPanel(
            getWindow(),
            getApplicationContext(),
            empresa,
            cajaAbierta,
            printMode,
            "Entrada"
        );
    cashBoxMovementsPanel.setTitle("Entradas de Dinero a la Caja de Ventas");
    cashBoxMovementsPanel.setFormTitle("Movimientos de Ingreso");
    cashBoxMovementsPanel.showDialog();
  }

  final void registrarSalida() {
    if (!checkCajaAbierta()) {
      return;
    }

    CashBoxMovementsPanel cashBoxMovementsPanel =
        new CashBoxMovementsPanel(
            getWindow(),
            getApplicationContext(),
            empresa,
            cajaAbierta,
            printMode,
            "Salida"
        );
    cashBoxMovementsPanel.setTitle("Salidas de Dinero a la Caja de Ventas");
    cashBoxMovementsPanel.setFormTitle("Movimientos de Salida");
    cashBoxMovementsPanel.showDialog();
  }

  /**
   * Closes the open session of a terminal without a master. The printer beep comes before the cut
   * dialog. On success, the session's payments are shown, then cajaAbierta is cleared and the
   * state event fired.
   */
  final void cerrarCaja() {
    if (caja.getCajaMaestraId() > 0) {
      mostrarMensaje("La terminal indica caja maestra, solo cierre la pantalla");
      return;
    }

    if (!checkCajaAbierta()) {
      return;
    }

    ReceiptPrinter printer =
        VentaCfdiHelper.createTicketPrinter(
            getWindow(),
            getSession(),
            getDataService()
        );

    if (printer != null) {
      printer.beep();
    }

    CashCutDialog d =
        new CashCutDialog(
            getWindow(),
            getDataService(),
            getTicketService(),
            cajaAbierta,
            false
        );

    if (d.showDialog()) {
      terminalLabel.setForeground(Color.red);
      tipoTerminalLabel.setForeground(Color.red);

      PaymentsPanel paymentsPanel =
          new PaymentsPanel(
              getWindow(),
              getApplicationContext(),
              getDataService(),
              getTicketService(),
              getReportService(),
              empresa,
              0,
              cajaAbierta.getId(),
              descuentosPermitidos
          );
      paymentsPanel.showDialog();

      cajaAbierta = null;

      fireBooleanChange(CAJA_ABIERTA_STATE, false, true);
    }
  }

  /**
   * Invoices a finished sale. The dialog returns a sale and possibly an existing income. Without
   * one, a new income is built: the sale's customer is used when found in the customer list,
   * otherwise the user picks one. Tax-regime names and a series configuration for the branch are
   * required, and the currency is looked up once by the code MXN.
   */
  final void facturarVenta() {
    if (!hasTerminal()) {
      return;
    }

    InvoiceSalesDialog dialog =
        new InvoiceSalesDialog(
            getWindow(),
            getDataService(),
            getTicketService(),
            caja,
            productoPorCodigo != null
        );

    if (!dialog.resetDefaults()) {
      return;
    }

    boolean mostrarTicketPrevio = dialog.isPrintSelected();
    boolean enviarCorreo = dialog.isSendSelected();
    boolean desglosar = dialog.isBreakdownSelected();
    VentaDto venta = dialog.getSelectedSale();
    IngresoDto ingreso = dialog.getSelectedIncome();

    if (ingreso == null) {
      List<PersonaDto> clientes =
          getDataService()
              .findPersonas(
                  FilterBuilders.eq("e.cliente", Boolean.TRUE),
                  CollectionUtils.toList(Order.asc("e.nombre")),
                  -1,
                  -1
              );

      PersonaSelectDialog clienteSelectDialog =
          new PersonaSelectDialog(
              getWindow(),
              getCompanyService(),
              getDataService(),
              getTicketService(),
              clientes,
              true
          );
      clienteSelectDialog.setTitle("Seleccionar Cliente");
      clienteSelectDialog.setFormTitle("Seleccionar Cliente");
      clienteSelectDialog
          .setFormDescription("Seleccione el cliente para generar el nuevo CFDI");
      PersonaDto cliente = null;

      // Matches the sale's customer id against the loaded list; an id of 0 always leads to the
      // selection dialog.
      if (venta.getClienteId() > 0) {
        for (PersonaDto persona : clientes) {
          if (venta.getClienteId() == persona.getId()) {
            cliente = persona;
            break;
          }
        }
      }

      if (cliente == null) {
        if (!clienteSelectDialog.showDialog()) {
          return;
        }
        cliente = clienteSelectDialog.getSelectedPersona();
      }

      if (cajaCategoriasNombres.size() == 0) {
        throw new RuntimeException("No se ha configurado ningún régimen fiscal en Datos Fiscales");
      }

      if (moneda == null) {
        moneda = getCompanyService().findMonedaByCode("MXN");
      }
      SerieConfig serieConf = seriesConfigs.get(caja.getSucursalId());

      if (serieConf == null) {
        throw new RuntimeException("No se ha definido la configuración de series para ésta sucursal");
      }

      NuevaFacturaDialog nuevaFacturaDialog =
          new NuevaFacturaDialog(
              getWindow(),
              getDataService(),
              getTicketService(),
              cajaCategoriasNombres,
              impuestos,
              CollectionUtils.toList(venta),
              clientes,
              serieConf,
              moneda,
              cliente,
              descuentosPermitidos,
              false,
              venta.getFolio(),
              desglosar ? productoPorCodigo : null
          );
      if (!nuevaFacturaDialog.isFormValid()) {
        return;
      }

      ingreso = nuevaFacturaDialog.getIngreso();
    }

    IngresoDto finalIngreso = ingreso;
    // The progress dialog is handed, with the options chosen in the sales dialog, to
    // SaleStampPrintTask, which runs on its own thread; the dialog's title is set after the thread
    // starts.
    ProgressDialog progressDialog = new ProgressDialog(getWindow(), false);
    Thread ejecucion =
        new Thread(
            new SaleStampPrintTask(
                this,
                finalIngreso,
                progressDialog,
                mostrarTicketPrevio,
                venta,
                enviarCorreo
            )
        );
    ejecucion.setName("TimbrarVentaThread");
    ejecucion.start();
    progressDialog.updateTitleAndMessages("Facturación", "Generación de CFDI");
  }

  /**
   * Reprints a chosen sale. With cobro false it prints regardless of printMode, and no drawer
   * opens.
   */
  final void consultarVenta(boolean copia) {
    if (!hasTerminal()) {
      return;
    }
    PrintSaleDialog ventaDialog = new PrintSaleDialog(getWindow(), getDataService(), caja);

    if (ventaDialog.openDialog()) {
      imprimirVenta(ventaDialog.getSale(), false, false, copia);
    }
  }

  /**
   * Cancels a sale after a permission check. The resulting sale is printed according to printMode,
   * and the drawer opens when the sale was paid in cash.
   */
  final void cancelarVenta(boolean copia) {
    PermissionDialog licencia =
        new PermissionDialog(getWindow(), getCompanyService(), "ROL_PDV_ESPECIAL_CANCELAR_VENTAS");
    licencia.setFormTitle("Permiso para Cancelar Ventas");

    if (!licencia.checkLicense()) {
      productEntryField.requestFocus();
      return;
    }

    CancelSaleDialog cancelDialog = new CancelSaleDialog(getWindow(), getDataService(), getTicketService(), caja);

    if (cancelDialog.isConfirmed()) {
      VentaDto venta = cancelDialog.getSale();
      imprimirVenta(venta, true, VentaCfdiHelper.paymentMethodMatches(venta, PaymentFormCatalog.cash.getDescription()), copia);
    }
  }

  /**
   * Ends the session through the logout item of the business context.
   */
  final void cerrarPrecorte() {
    getBusinessContext().getLogoutItem().execute();
  }

  /**
   * Refreshes the floor's tables and the orders list, taking tickets with a positive folioi and no
   * table id, oldest first.
   */
  final void recargarPedidos() {
    cargarMesas();
    pedidosMesa.tickets =
        getDataService()
            .findTicketsTemporales(
                CollectionUtils.toList(
                    FilterFactory.gt("e.folioi", 0),
                    FilterFactory.isNull("e.mesa_id")
                ),
                CollectionUtils.toList(Order.asc("e.creacion")),
                -1,
                -1
            ).stream()
            .collect(Collectors.toList())
    ;
    pedidosButton.setText("Pedidos: " + Integer.toString(pedidosMesa.getTicketCount()));
  }

  /**
   * Selects the entry text before the modal error, so the next typing replaces it, and focuses the
   * field again afterwards.
   */
  private void mostrarMensaje(String mensaje) {
    if (errorDialog == null) {
      errorDialog = new ErrorDialog(getWindow());
    }
    productEntryField.selectAll();
    productEntryField.requestFocus();
    errorDialog.showError(mensaje);
    productEntryField.requestFocus();
  }

  /**
   * Looks up enabled products by exact code, then by exact internal code, then by description
   * containing the text, the last only for more than two characters. One hit is taken; several
   * open the selector, which is built once with every product; none shows a message.
   */
  private ProductoDto buscarProducto(String clave) {
    List<ProductoDto> productos =
        getDataService()
            .findProductos(
                Filters.on().eq("e.codigo", clave).eq("e.deshabilitado", Boolean.FALSE).get(),
                Orders.on().asc("e.codigo").get(),
                -1,
                -1
            );

    if (productos.size() == 0) {
      productos =
          getDataService()
              .findProductos(
                  Filters.on().eq("e.codigointerno", clave).eq("e.deshabilitado", Boolean.FALSE).get(),
                  Orders.on().asc("e.codigointerno").get(),
                  -1,
                  -1
              );

      if ((productos.size() == 0) && (clave.length() > 2)) {
        productos = getDataService().findProductos(Filters.on().con("e.descripcion", clave).eq("e.deshabilitado", Boolean.FALSE).get(), Orders.on().asc("e.descripcion").get(), -1, -1);
      }
    }

    ProductoDto producto = (productos.size() == 1) ? productos.get(0) : null;
    boolean quitarProductoPrecargado = false;

    if ((producto == null) && (productos.size() > 1)) {
      if (productoSelector == null) {
        List nombreClases =
            getDataService()
                .findProductos(
                    null,
                    CollectionUtils.toList(Order.asc("e.clave")),
                    -1,
                    -1
                );
        productoSelector =
            new ProductoSelectorDialog(getWindow(), getDataService(), nombreClases, impuestos, false);
      }

      // A false result from the selector returns null without a message.
      if (!productoSelector.loadPriceList(productos, almacen.getId(), incluirImpuestosCheck.isSelected())) {
        return null;
      }
      producto = productoSelector.getSelectedProducto();
      quitarProductoPrecargado = true;
    }

    if (producto == null) {
      mostrarMensaje("No se encontró ningun producto");
      return null;
    }

    if (producto.isDeshabilitado()) {
      mostrarMensaje("El producto está deshabilitado: " + producto.getDescripcion());
      return null;
    }

    if (producto.isNoSeVende()) {
      mostrarMensaje("El producto está marcado como no se vende: " + producto.getDescripcion());
      return null;
    }

    // For products not chosen in the selector, their stock in the branch warehouse, or 0 when
    // there is no record, is copied into minimo.
    if (!quitarProductoPrecargado) {
      List<Filter> filters =
          CollectionUtils.toList(FilterFactory.eq("e.producto_id", producto.getId()));
      filters.add(FilterFactory.eq("e.almacen_id", almacen.getId()));

      ExistenciaProductoDto existencia =
          getDataService().findExistencia(filters);
      producto.setMinimo(
          existencia != null
              ? existencia.getExistencia()
              : NumericUtils.ZERO
      );
    }
    // Prices are cached before returning because agregarProducto reads them.
    cachePrecios(producto);
    return producto;
  }

  /**
   * Recomputes one row; a row with a null quantity is left untouched. Subtotal is quantity times
   * price rounded to two places, and the base is subtotal less discount. With taxes on, each tax
   * adds (transferred) or subtracts (withheld) its rounded share, writing amount "v" and base "b"
   * into the row's tax JSON. Example: 2 x 50 = 100.00, a 10 discount gives 90.00, 16% transferred
   * adds 14.40, 4% withheld subtracts 3.60, total 100.80. With taxes off, "b" is removed and the
   * total equals the base.
   */
  private void calcularSubtotal(ProductoVentaInfoSupportDto producto) {
    if (producto.getCantidad() == null) {
      return;
    }
    producto.setSubtotal(
        CfdiReportUtils.round2(
            NumericUtils.bgMuliply(
                producto.getCantidad(),
                producto.getPrecio()
            )
        )
    );
    producto.setImpuestos(NumericUtils.ZERO);

    // ultimoPrecio follows the price whenever the price changes.
    if (Helper.isDiff(producto.getUltimoPrecio(), producto.getPrecio())) {
      producto.setUltimoPrecio(producto.getPrecio());
    }

    BigDecimal baseCalculo =
        NumericUtils.bgDel(
            producto.getSubtotal(),
            producto.getDescuento()
        );

    if (incluirImpuestosCheck.isSelected()) {
      for (String codigoImpuesto : producto.getImpuestosJson().keySet()) {
        JSONObject objeto = producto.getImpuestosJson().getJSONObject(codigoImpuesto);
        BigDecimal importe =
            CfdiReportUtils.round2(
                NumericUtils.bgAmountOfPercent(baseCalculo, objeto.getBigDecimal("por"))
            );

        if (CfdiReportUtils.isTrasladoType(objeto.getString("t"))) {
          producto.setImpuestos(
              CfdiReportUtils.sumAmounts(producto.getImpuestos(), importe)
          );
        } else {
          producto.setImpuestos(
              CfdiReportUtils.subtractAmounts(producto.getImpuestos(), importe)
          );
        }
        objeto.put("v", importe);
        objeto.put("b", baseCalculo);
      }
    } else {
      for (String codigoImpuesto : producto.getImpuestosJson().keySet()) {
        JSONObject objeto = producto.getImpuestosJson().getJSONObject(codigoImpuesto);
        objeto.remove("b");
      }
    }
    producto.setTotal(NumericUtils.bgAdd(baseCalculo, producto.getImpuestos()));
  }

  /**
   * Sums the totals of all rows, including priced subproduct and comment rows. With
   * guardarProductos, the rows are written as JSON to the selected ticket DTO and to the ticket
   * service, along with the row count and total; a failure is only printed. Callers pass false
   * when nothing changed or when no ticket is selected.
   */
  private void recalcularTotal(boolean guardarProductos) {
    totalVenta = NumericUtils.ZERO;

    for (int index = 0; index < getProductosTable().getRowCount(); ++index) {
      ProductoVentaInfoSupportDto venta =
          (ProductoVentaInfoSupportDto)
              getProductosTable().getPojoModel().getPojo(index);
      totalVenta =
          CfdiReportUtils.sumAmounts(totalVenta, venta.getTotal());
    }
    totalLabel.setText(FormatUtils.MillionFormatSixDigits.format(totalVenta));

    if (guardarProductos) {
      try {
        JSONObject nuevosProductos =
            VentaJsonUtils.productsToJson(getProductosTable());
        TicketTemporalDto ticket =
            (TicketTemporalDto)
                ticketCombo.getSelectedItem();
        ticket.setProductos(nuevosProductos.toString());
        ticket.setNoProductos(getProductosTable().getRowCount());
        ticket.setTotal(totalVenta);
        getTicketService().addVentaDetalle(
            ticket.getId(),
            nuevosProductos,
            getProductosTable().getRowCount(),
            totalVenta
        );
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
