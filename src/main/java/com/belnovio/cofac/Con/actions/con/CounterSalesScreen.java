/*
 * Runs a counter point-of-sale screen in Swing, where sale lines are typed or scanned into a
 * table, priced from a chosen price list, taxed and discounted, and then sent to a payment dialog.
 * createComponent builds the widgets and key bindings, and reloadData then loads the company
 * settings, the assigned terminal, its open cash cut and the waiting tickets before building the
 * view, because the view's columns depend on the flags it reads. Every change to a line goes
 * through recalculateLine and then refreshTotals, which keeps a server-side temporary ticket
 * (heldTicket) in step with the table. The action methods share selectedTerminal, openCashCut,
 * priceCache and heldTicket, and most of them begin with the same terminal, cash-box and
 * sale-in-progress guards.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.Catalogos.ProductForm;
import com.belnovio.cofac.Con.dialogs.cartaporte.SatCatalogs;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.mail.con.content.SaleMailContent;
import com.belnovio.cofac.Con.mail.con.content.TicketMailContent;
import com.belnovio.cofac.ventas.dialogs.AgregarRemisionDialog;
import com.belnovio.cofac.ventas.dialogs.CancelSaleDialog;
import com.belnovio.cofac.ventas.dialogs.CashBoxMovementsPanel;
import com.belnovio.cofac.ventas.dialogs.CashCutDialog;
import com.belnovio.cofac.ventas.dialogs.CobrarCotizacionDialog;
import com.belnovio.cofac.ventas.dialogs.CreditTicketDialog;
import com.belnovio.cofac.ventas.dialogs.ExchangeReturnDialog;
import com.belnovio.cofac.ventas.dialogs.IngresoCajaDialog;
import com.belnovio.cofac.ventas.dialogs.InvoiceSalesDialog;
import com.belnovio.cofac.ventas.dialogs.MovementInventoryDialog;
import com.belnovio.cofac.ventas.dialogs.NuevaFacturaDialog;
import com.belnovio.cofac.ventas.dialogs.OpenCashDialog;
import com.belnovio.cofac.ventas.dialogs.PaymentDialog;
import com.belnovio.cofac.ventas.dialogs.PaymentsPanel;
import com.belnovio.cofac.ventas.dialogs.PreCorteListPanel;
import com.belnovio.cofac.ventas.dialogs.PrintSaleDialog;
import com.belnovio.cofac.ventas.dialogs.ProductoSelectorDialog;
import com.belnovio.cofac.ventas.dialogs.SalesViewerDialog;
import com.belnovio.cofac.ventas.dialogs.ServiceOrderPaymentDialog;
import com.belnovio.cofac.ventas.dialogs.VentaInformacionDialog;
import com.belnovio.cofac.Con.dialogs.ErrorDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.Con.dialogs.PojoSelectDialog;
import com.belnovio.cofac.Con.dialogs.TextCaptureDialog;
import com.belnovio.cofac.printer.ReceiptPrinter;
import com.belnovio.cofac.ui.LeadingZeroTextField;
import com.belnovio.cofac.ui.SubproductCellRenderer2;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoPrecioSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CounterSalesScreen extends SessionAwarePanel {

	/**
	 * Supplies the invoice tax catalog used for pricing, line taxes and product forms; reloadData
	 * clears its cache on each reload.
	 */
	SatCatalogs satCatalogs;
	private JPanel mainPanel;

	EmpresaDto company;
	AlmacenProductoDto warehouse;
	List<AlmacenProductoDto> warehouses;
	/**
	 * Attribute options for each attribute group id. assignAttributes fills it lazily and
	 * reloadData clears it.
	 */
	Map<Integer, List<NamedObject>> attributeCache;
	/**
	 * Fiscal regime values from the company configuration; invoiceSale refuses to build a new
	 * invoice when this list is empty.
	 */
	List<String> fiscalRegimes;
	MonedaDto currency;
	/**
	 * Invoice series configuration keyed by branch id. invoiceSale looks up the terminal's branch
	 * here and throws when no entry exists; reloadData resets it to an empty map.
	 */
	Map<Integer, SerieConfig> seriesByBranch;
	String paperFormat;
	/**
	 * Compared against "No Imprimir" and "Preguntar" in printTicket and addPayment; any other
	 * value prints without asking. reloadData sets it to "No Imprimir" when the setting is blank.
	 */
	String printMode;
	/**
	 * When true, findProductByCode offers a form to create a product for a code that matched
	 * nothing, instead of reporting it as not found.
	 */
	boolean allowUnknownProducts;
	boolean allowInventoryEntry;
	boolean allowSaleEdit;
	/**
	 * Lets a line with zero price be completed in the line editor instead of being rejected;
	 * addProduct checks it before opening that dialog.
	 */
	boolean canEditProducts;
	/**
	 * Adds the Descuento column to the sale table and enables the general discount field once a
	 * terminal is assigned.
	 */
	boolean canGiveDiscounts;
	/**
	 * Both flags change which columns buildSalesView creates, so the column-width walk and the
	 * colorer indices there depend on them.
	 */
	boolean showInternalCode;
	boolean showStock;

	ActionEventDisableableComboBox priceListCombo;
	LeadingZeroTextField barcodeField;
	BigDecimalTextField discountField;

	/**
	 * Each button wraps an action built with this panel; createComponent reuses the same Action
	 * objects for the keyboard shortcuts.
	 */
	JButton addPreSaleButton, addServiceOrderButton, addQuoteButton, changeQtyButton, removeProductButton, payCashButton, payCreditButton, reprintButton, returnButton,
			holdButton, resumeButton, invoiceButton, deleteButton, cancelButton, reportButton1, reportButton2, reportButton3, reportButton4, attributesButton, salesButton,
			inventoryButton, advanceButton, entriesButton, exitsButton, printButton, drawerButton;
	PojoTable salesTable;
	JLabel totalLabel, changeLabel, branchLabel, cashBoxLabel, typeLabel, sellerLabel;
	/**
	 * Sum of all line totals, recomputed by refreshTotals. payCash and payCredit do nothing while
	 * it is zero or negative.
	 */
	private BigDecimal currentTotal;
	/**
	 * Null until reloadData finds a terminal id in the local point-of-sale configuration;
	 * hasTerminal blocks most actions while it is null.
	 */
	private CajaDto selectedTerminal;
	/**
	 * The cash cut currently open for this terminal or its master box; null means the box is
	 * closed. It is set by loadOpenCashCut, openCashBox and reopenCashCut, and cleared by
	 * closeCashBox and setSelectedTerminal.
	 */
	private VentaCajaDto openCashCut;
	/**
	 * Passed to the payment dialogs when they are built, so every place that changes it also drops
	 * checkoutDialog and creditCheckoutDialog to have them rebuilt with the new rate.
	 */
	private BigDecimal exchangeRateUsd;
	/**
	 * Server-side temporary ticket that mirrors the sale on screen. refreshTotals creates it on
	 * the first saved change and cancels it when the table becomes empty.
	 */
	TicketTemporalDto heldTicket;
	private ErrorDialog messageDialog;
	private ProductoSelectorDialog productSearchDialog;
	private AgregarRemisionDialog otherSalesDialog;
	private ServiceOrderPaymentDialog serviceOrderDialog;
	private CobrarCotizacionDialog quoteDialog;
	private VentaInformacionDialog lineEditDialog;
	/**
	 * Built lazily by ensureCheckout and ensureCreditCheckout with the terminal and exchange rate
	 * of that moment, so both are set to null whenever either of those changes.
	 */
	private PaymentDialog checkoutDialog;
	private PaymentDialog creditCheckoutDialog;
	/**
	 * Waiting tickets for this terminal that are not on screen. resumeHeldSale removes the chosen
	 * one, and the F10 button label shows the size of the list.
	 */
	private List<TicketTemporalDto> heldTickets;
	/**
	 * Prices per product id, then per price list id, each holding the amount before and after
	 * taxes. updatePriceCache fills a product once, and findPriceSupport reads it, so a product
	 * must be cached before it becomes a sale line.
	 */
	private Map<Integer, Map<Integer, ProductoPrecioSupport>> priceCache;

	private final String rowSelectionKey = "TABLE_ROW_SELECTION";

	@Override
	public String getTitle() {
		return "Punto de Venta » Ventas de Mostrador";
	}

	@Override
	public String getDescription() {
		return "Pantalla para la realización de ventas al cliente";
	}

	/**
	 * Builds the widgets, buttons and key bindings but returns an empty mainPanel; reloadData
	 * fills that panel later, once the company settings that decide the table's columns are known.
	 */
	@Override
	protected JComponent createComponent() {

		satCatalogs = new SatCatalogs(getGlobalService(), getEmpresaService());
		warehouses = new ArrayList<>();
		attributeCache = new HashMap<>();
		priceListCombo = new ActionEventDisableableComboBox(false);
		barcodeField = new LeadingZeroTextField();
		// The discount is a percentage applied to every line's amount; user edits reach
		// recalculateAll through the listener added at the end of this method.
		discountField = GuiUtils.createBigDecimal(3, 2, FormatUtils.MillionFormat);
		discountField.setHorizontalAlignment(SwingConstants.CENTER);
		totalLabel = GuiUtils.createColoredBoldSizedLabel("", Color.blue, 32);
		changeLabel = GuiUtils.createColoredBoldSizedLabel("", Color.blue, 32);
		branchLabel = GuiUtils.createBoldSizedLabel("", 16);
		cashBoxLabel = GuiUtils.createBoldSizedLabel("", 16);
		typeLabel = GuiUtils.createBoldSizedLabel("", 16);
		sellerLabel = GuiUtils.createBoldSizedLabel("", 16);
		currentTotal = NumericUtils.ZERO;
		heldTickets = new ArrayList<>();
		priceCache = new HashMap<>();

		addPreSaleButton = GuiUtils.createButton(new RemissionAction(this));
		addPreSaleButton.setFont(new Font(null, Font.BOLD, 16));
		addPreSaleButton.setHorizontalAlignment(SwingConstants.LEFT);

		addServiceOrderButton = GuiUtils.createButton(new SalesOrderAction(this));
		addServiceOrderButton.setFont(new Font(null, Font.BOLD, 16));
		addServiceOrderButton.setHorizontalAlignment(SwingConstants.LEFT);

		addQuoteButton = GuiUtils.createButton(new QuoteSaleAction(this));
		addQuoteButton.setFont(new Font(null, Font.BOLD, 16));
		addQuoteButton.setHorizontalAlignment(SwingConstants.LEFT);

		changeQtyButton = GuiUtils.createButton(new ChangeQuantityAction(this));
		changeQtyButton.setFont(new Font(null, Font.BOLD, 16));
		changeQtyButton.setHorizontalAlignment(SwingConstants.LEFT);

		removeProductButton = GuiUtils.createButton(new RemoveProductAction(this));
		removeProductButton.setFont(new Font(null, Font.BOLD, 16));
		removeProductButton.setHorizontalAlignment(SwingConstants.LEFT);

		payCashButton = GuiUtils.createButton(new PayCashAction(this));
		payCashButton.setFont(new Font(null, Font.BOLD, 16));
		payCashButton.setHorizontalAlignment(SwingConstants.LEFT);

		payCreditButton = GuiUtils.createButton(new CreditPayKeyAction(this));
		payCreditButton.setFont(new Font(null, Font.BOLD, 16));
		payCreditButton.setHorizontalAlignment(SwingConstants.LEFT);

		reprintButton = GuiUtils.createButton(new ReprintTicketAction3(this));
		reprintButton.setFont(new Font(null, Font.BOLD, 16));
		reprintButton.setHorizontalAlignment(SwingConstants.LEFT);

		returnButton = GuiUtils.createButton(new ReturnAction(this));
		returnButton.setFont(new Font(null, Font.BOLD, 16));
		returnButton.setHorizontalAlignment(SwingConstants.LEFT);

		holdButton = GuiUtils.createButton(new HoldSaleAction(this));
		holdButton.setFont(new Font(null, Font.BOLD, 16));
		holdButton.setHorizontalAlignment(SwingConstants.LEFT);

		resumeButton = GuiUtils.createButton(new ResumeSaleAction(this));
		resumeButton.setFont(new Font(null, Font.BOLD, 16));
		resumeButton.setHorizontalAlignment(SwingConstants.LEFT);

		invoiceButton = GuiUtils.createButton(new InvoiceSaleAction(this));
		invoiceButton.setFont(new Font(null, Font.BOLD, 16));
		invoiceButton.setHorizontalAlignment(SwingConstants.LEFT);

		deleteButton = GuiUtils.createButton(new DeleteSaleAction(this));
		deleteButton.setFont(new Font(null, Font.BOLD, 16));
		deleteButton.setHorizontalAlignment(SwingConstants.LEFT);

		cancelButton = GuiUtils.createButton(new CancelSaleAction4(this));
		cancelButton.setFont(new Font(null, Font.BOLD, 16));
		cancelButton.setHorizontalAlignment(SwingConstants.LEFT);

		reportButton1 = GuiUtils.createButton(new OpenCashObserverAction(this));
		reportButton2 = GuiUtils.createButton(new PreCortesAction(this));
		reportButton3 = GuiUtils.createButton(new CloseCashAction(this));
		reportButton4 = GuiUtils.createButton(new ReopenCashAction(this));

		attributesButton = GuiUtils.createButton(new AttributesAction2(this));
		salesButton = GuiUtils.createButton(new SalesListAction(this));
		inventoryButton = GuiUtils.createButton(new InventoryAction(this));
		advanceButton = GuiUtils.createButton(new AbonoAction(this));
		entriesButton = GuiUtils.createButton(new CashInAction(this));
		exitsButton = GuiUtils.createButton(new ExitsAction(this));
		printButton = GuiUtils.createButton(new PrintSaleAction(this));
		drawerButton = GuiUtils.createButton(new OpenCashDrawerAction(this));

		attributesButton.setHorizontalAlignment(SwingConstants.LEFT);
		salesButton.setHorizontalAlignment(SwingConstants.LEFT);
		inventoryButton.setHorizontalAlignment(SwingConstants.LEFT);
		advanceButton.setHorizontalAlignment(SwingConstants.LEFT);
		entriesButton.setHorizontalAlignment(SwingConstants.LEFT);
		exitsButton.setHorizontalAlignment(SwingConstants.LEFT);

		// reloadData, buildSalesView and resumeHeldSale turn this combo's events off while they
		// change its items, so only a user's selection reaches this listener.
		priceListCombo.addActionListener(new RefreshActionListener(this));

		// Key strokes command
		RefreshAction scanAction = new RefreshAction(this);
		// Enter, Up and Down get their own actions, while every other shortcut below reuses a
		// button's Action.
		ReloadAction upAction = new ReloadAction(this);
		PrintAction downAction = new PrintAction(this);

		KeyStroke ksenterKey = KeyStroke.getKeyStroke("pressed ENTER");
		KeyStroke ksupKey = KeyStroke.getKeyStroke("pressed UP");
		KeyStroke ksdownKey = KeyStroke.getKeyStroke("pressed DOWN");

		KeyStroke f2Key = KeyStroke.getKeyStroke("pressed F2");
		KeyStroke ctrlf2Key = KeyStroke.getKeyStroke("ctrl pressed F2");
		KeyStroke altf2Key = KeyStroke.getKeyStroke("alt pressed F2");
		KeyStroke f3Key = KeyStroke.getKeyStroke("pressed F3");
		KeyStroke f4Key = KeyStroke.getKeyStroke("pressed F4");
		KeyStroke f5Key = KeyStroke.getKeyStroke("pressed F5");
		KeyStroke ctrlf5Key = KeyStroke.getKeyStroke("ctrl pressed F5");
		KeyStroke f6Key = KeyStroke.getKeyStroke("pressed F6");
		KeyStroke f7Key = KeyStroke.getKeyStroke("pressed F7");
		KeyStroke f8Key = KeyStroke.getKeyStroke("pressed F8");
		KeyStroke f9Key = KeyStroke.getKeyStroke("pressed F9");
		KeyStroke f10Key = KeyStroke.getKeyStroke("pressed F10");
		KeyStroke f11Key = KeyStroke.getKeyStroke("pressed F11");
		KeyStroke f12Key = KeyStroke.getKeyStroke("pressed F12");
		KeyStroke ctrlf12Key = KeyStroke.getKeyStroke("ctrl pressed F12");

		KeyStroke ctrlbKey = KeyStroke.getKeyStroke("ctrl pressed B");
		KeyStroke ctrltKey = KeyStroke.getKeyStroke("ctrl pressed T");
		KeyStroke ctrliKey = KeyStroke.getKeyStroke("ctrl pressed I");
		KeyStroke ctrlnKey = KeyStroke.getKeyStroke("ctrl pressed N");
		KeyStroke ctrleKey = KeyStroke.getKeyStroke("ctrl pressed E");
		KeyStroke ctrlsKey = KeyStroke.getKeyStroke("ctrl pressed S");
		KeyStroke ctrluKey = KeyStroke.getKeyStroke("ctrl pressed U");
		KeyStroke ctrlhKey = KeyStroke.getKeyStroke("ctrl pressed H");
		KeyStroke ctrlpKey = KeyStroke.getKeyStroke("ctrl pressed P");
		KeyStroke ctrloKey = KeyStroke.getKeyStroke("ctrl pressed O");

		// WHEN_IN_FOCUSED_WINDOW makes these keys fire while any component in the window has
		// focus, not only the barcode field, so a scanner's trailing Enter always reaches the scan
		// action.
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksenterKey, "ScanPerformed");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksupKey, "RowSelectedUp");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksdownKey, "RowSelectedDown");

		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f2Key, "AgregarPreventa");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlf2Key, "AgregarOrdenServicio");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(altf2Key, "AgregarCotizacion");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f3Key, "CambiarCantidad");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f4Key, "QuitarProducto");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f5Key, "PagarContado");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlf5Key, "PagarCredito");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f6Key, "ReimprimirVenta");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f7Key, "CancelarVenta");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f8Key, "CambioDevolucion");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f9Key, "EnEsperaVenta");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f10Key, "ReanudarVenta");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f11Key, "FacturarVenta");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f12Key, "Eliminar");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlf12Key, "Cancelar");

		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlbKey, "Atributos");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrltKey, "Ventas");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrliKey, "Inventario");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlnKey, "Abonos");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrleKey, "Entradas");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlsKey, "Salidas");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrluKey, "EntradasProveedor");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlhKey, "SalidasProveedor");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlpKey, "Imprimir");
		barcodeField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrloKey, "AbrirCajon");

		barcodeField.getActionMap().put("ScanPerformed", scanAction);
		barcodeField.getActionMap().put("RowSelectedUp", upAction);
		barcodeField.getActionMap().put("RowSelectedDown", downAction);

		// Each binding takes the button's own Action object, so a shortcut and a click on the
		// button run the same code and follow the same enabled state.
		barcodeField.getActionMap().put("AgregarPreventa", addPreSaleButton.getAction());
		barcodeField.getActionMap().put("AgregarOrdenServicio", addServiceOrderButton.getAction());
		barcodeField.getActionMap().put("AgregarCotizacion", addQuoteButton.getAction());
		barcodeField.getActionMap().put("CambiarCantidad", changeQtyButton.getAction());
		barcodeField.getActionMap().put("PagarContado", payCashButton.getAction());
		barcodeField.getActionMap().put("PagarCredito", payCreditButton.getAction());
		barcodeField.getActionMap().put("QuitarProducto", removeProductButton.getAction());
		barcodeField.getActionMap().put("ReimprimirVenta", reprintButton.getAction());
		barcodeField.getActionMap().put("CambioDevolucion", returnButton.getAction());
		barcodeField.getActionMap().put("EnEsperaVenta", holdButton.getAction());
		barcodeField.getActionMap().put("ReanudarVenta", resumeButton.getAction());
		barcodeField.getActionMap().put("FacturarVenta", invoiceButton.getAction());
		barcodeField.getActionMap().put("Eliminar", deleteButton.getAction());
		barcodeField.getActionMap().put("Cancelar", cancelButton.getAction());

		barcodeField.getActionMap().put("Atributos", attributesButton.getAction());
		barcodeField.getActionMap().put("Ventas", salesButton.getAction());
		barcodeField.getActionMap().put("Inventario", inventoryButton.getAction());
		barcodeField.getActionMap().put("Abonos", advanceButton.getAction());
		barcodeField.getActionMap().put("Entradas", entriesButton.getAction());
		barcodeField.getActionMap().put("Salidas", exitsButton.getAction());
		barcodeField.getActionMap().put("Imprimir", printButton.getAction());
		barcodeField.getActionMap().put("AbrirCajon", drawerButton.getAction());

		// A change to the general discount reprices every line, because recalculateLine recomputes
		// each line's discount from this field.
		discountField.addUserInputListener(component -> recalculateAll());

		// Left empty on purpose; reloadData replaces its contents with buildSalesView or leaves it
		// blank when no company is selected.
		mainPanel = new JPanel();
		return mainPanel;

	}

	final PojoTable getSalesTable() {
		return salesTable;
	}

	/**
	 * Shows a message and returns false when no terminal was assigned by reloadData.
	 */
	private boolean hasTerminal() {
		if (selectedTerminal == null) {
			showMessage("La terminal no ha sido asignada");
			return false;
		}
		return true;
	}

	/**
	 * openCashCut is only ever non-null while a terminal is assigned, so selectedTerminal can be
	 * dereferenced after the first check even when callers skip hasTerminal.
	 */
	private boolean checkCashBoxOpen() {
		if (openCashCut == null) {
			showMessage("La caja no ha sido abierta");
			return false;
		}

		// Si no se permiten multiples ventas (otros vendedores) el quien abrió la caja
		// debe ser usuario que realiza la venta
		if (!selectedTerminal.isVariosVendedores() && !openCashCut.getAbrio().equals(Roles.getCurrentUserName())) {
			showMessage("Usted no es el resposansable de la caja y no se permiten ventas por otros cajeros");
			return false;
		}
		return true;
	}

	/**
	 * A sale is "in progress" exactly when the table has at least one row.
	 */
	private boolean checkNoSaleInProgress() {
		if (getSalesTable().getRowCount() > 0) {
			showMessage("Existe una venta en proceso");
			return false;
		}
		return true;
	}

	private boolean checkSaleInProgress() {
		if (getSalesTable().getRowCount() == 0) {
			showMessage("NO existe una venta en proceso");
			return false;
		}
		return true;
	}

	/**
	 * The last constructor flag is false here and true in ensureCreditCheckout; payCredit uses
	 * that second dialog.
	 */
	private void ensureCheckout() {
		if (checkoutDialog == null) {
			checkoutDialog = new PaymentDialog(getFrame(), getGlobalService(), getEmpresaService(), getOperationService(), selectedTerminal, exchangeRateUsd, false);
		}
	}

	private void ensureCreditCheckout() {
		if (creditCheckoutDialog == null) {
			creditCheckoutDialog = new PaymentDialog(getFrame(), getGlobalService(), getEmpresaService(), getOperationService(), selectedTerminal, exchangeRateUsd, true);
		}
	}

	/**
	 * Builds the sale view from the flags loaded by reloadData, so it must run after them. The
	 * column list, the width loop and the colorer indices all follow the same optional-column
	 * order and must be changed together.
	 */
	private JComponent buildSalesView() {

		// A "Predeterminada" entry with no id set is put first, so the first item of the combo
		// stands for the regular product price.
		ListaPrecioDto prices = new ListaPrecioDto();
		prices.setNombre("Predeterminada");
		List<ListaPrecioDto> prices2 = getEmpresaService().findListasPrecio(FilterBuilders.eq("e.habilitada", true), CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		prices2.add(0, prices);

		// Events stay off while the items are added so that applyPriceList does not run for each
		// one.
		priceListCombo.setEventEnabled(false);

		for (ListaPrecioDto lip : prices2) {
			priceListCombo.addItem(new NamedObject(lip.getId(), lip.getNombre()));
		}
		priceListCombo.setSelectedIndex(0);
		priceListCombo.setEventEnabled(true);

		List<PojoColumn> cols = new ArrayList<>();
		cols.add(new DefaultPojoColumn("codigo", "Código", "Código del producto"));

		if (showInternalCode) {
			cols.add(new DefaultPojoColumn("codigoInterno", "Interno", "Código interno del producto"));
		}

		cols.add(new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto", new SubproductCellRenderer2()));

		if (showStock) {
			cols.add(new DefaultPojoColumn("existencia", "Exist.", "Existencia del producto", CellRendererFactory.of(FormatUtils.ExcelFormat)));
		}

		cols.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad solicitada para venta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		cols.add(new DefaultPojoColumn("precio", "Precio", "Precio unitario de venta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		cols.add(new DefaultPojoColumn("subtotal", "Importe", "Importe del producto (antes de impuestos)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));

		if (canGiveDiscounts) {
			cols.add(new DefaultPojoColumn("descuento", "Descuento", "Monto del descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		}

		cols.add(new DefaultPojoColumn("impuestos", "Impuestos", "Suma de impuestos cobrados", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		cols.add(new DefaultPojoColumn("total", "Total", "Monto total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));

		salesTable = new PojoTable(ProductoVentaInfoSupportDto.class, cols.toArray(new PojoColumn[cols.size()]), false, false);
		salesTable.setSortingType(PojoTable.SORTING_DISABLED);
		salesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		salesTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
		salesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
		salesTable.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
		salesTable.getTableHeader().setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
		salesTable.setRowHeight(40);
		salesTable.setShowVerticalLines(false);

		Color activeForeground = UIManager.getColor("Table.foreground");
		Color selectionActiveBackground = UIManager.getColor("Table.background");
		Color selectionForeground = new Color(0xCCFFCC);
		Color selectionBackground = new Color(0x9999FF);

		// The indices count the columns built above. Without the internal code the order is codigo
		// 0, descripcion 1, existencia 2, cantidad 3, precio 4, subtotal 5, so the colorer gets 2
		// and 3 plus 5. With the internal code each index moves by one, giving 3, 4 and 6.
		if (showStock) {
			int compareColumn1 = (showInternalCode ? 3 : 2);
			int compareColumn2 = compareColumn1 + 1;
			int stockColumn = (showInternalCode ? 6 : 5);
			salesTable.setCellColorer(
					new StockHighlightColorer(this, activeForeground, selectionActiveBackground, selectionBackground, stockColumn, selectionForeground, compareColumn1, compareColumn2));
		} else {
			// Without the stock column the passed index still points at the Importe column: 4, or
			// 5 when the internal code column is shown.
			int stockColumn = (showInternalCode ? 5 : 4);
			salesTable.setCellColorer(new FloorRowColorer(this, activeForeground, selectionBackground, stockColumn, selectionForeground, selectionActiveBackground));
		}

		JScrollPane scroller = new JScrollPane(salesTable);
		// Only after the JScrollPane is created is the table's parent its viewport, so this line
		// must follow the construction to color the empty area below the rows.
		salesTable.getParent().setBackground(Color.white);

		// Widths are set in the same order the columns were added. The Producto column is skipped
		// so it takes the remaining width.
		int index = 0;
		SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 120);

		if (showInternalCode) {
			SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 120);
		}

		++index; // Producto

		if (showStock) {
			SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 50);
		}

		SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 80);
		SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 100);
		SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 110);

		if (canGiveDiscounts) {
			SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 90);
		}

		SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 100);
		SwingHelper.setColumnWidth(salesTable.getColumnModel().getColumn(index++), 110);

		// The double-click and row-selection listeners receive this panel and call back into it.
		salesTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new RefreshListener2(this));
		salesTable.getSelectionModel().addListSelectionListener(new SaleRowSelectionListener(this));

		JPanel salePanel = new JPanel(new MigLayout("insets 0", "[92!]2[200!]2[100!] 10 [80!]5[70!]5[85!] 5 [80!]5[80!]5[70!] 5 [80!] 5 [80!]"));
		salePanel.add(GuiUtils.createBoldLabel("Lista de Precios"), "al c");
		salePanel.add(priceListCombo, "growx");
		salePanel.add(GuiUtils.createBoldLabel("% de Descuento"), "al r");
		salePanel.add(attributesButton, "spany 2, grow");
		salePanel.add(salesButton, "spany 2, grow");
		salePanel.add(inventoryButton, "spany 2, grow");
		salePanel.add(advanceButton, "spany 2, grow");
		salePanel.add(entriesButton, "spany 2, grow");
		salePanel.add(exitsButton, "spany 2, grow");
		salePanel.add(printButton, "spany 2, grow");
		salePanel.add(drawerButton, "spany 2, grow, wrap");
		salePanel.add(GuiUtils.createBoldLabel("Leer Código"), "al r");
		salePanel.add(barcodeField, "growx");
		salePanel.add(discountField, "growx");

		JPanel actionPanel = new JPanel(new MigLayout("insets 0", "[260!]"));
		actionPanel.add(invoiceButton, "growx, wrap 5");
		actionPanel.add(deleteButton, "growx, wrap 5");
		actionPanel.add(cancelButton, "growx, wrap 15");
		actionPanel.add(addPreSaleButton, "growx, wrap 5");
		actionPanel.add(addServiceOrderButton, "growx, wrap 5");
		actionPanel.add(addQuoteButton, "growx, wrap 5");
		actionPanel.add(changeQtyButton, "growx, wrap 5");
		actionPanel.add(removeProductButton, "growx, wrap 5");
		actionPanel.add(payCashButton, "growx, wrap 5");
		actionPanel.add(payCreditButton, "growx, wrap 5");
		actionPanel.add(reprintButton, "growx, wrap 5");
		actionPanel.add(returnButton, "growx, wrap 5");
		actionPanel.add(holdButton, "growx, wrap 5");
		actionPanel.add(resumeButton, "growx, wrap 10");

		JPanel tPanel = new JPanel(new MigLayout("insets 0", "[]2[fill,grow]"));
		tPanel.add(GuiUtils.createBoldSizedLabel("Total", 16), "pushy, aligny top");
		tPanel.add(totalLabel, "growx 0, al r, wrap");
		tPanel.add(GuiUtils.createBoldSizedLabel("Cambio", 16), "pushy, aligny top");
		tPanel.add(changeLabel, "growx 0, al r, wrap");

		actionPanel.add(tPanel, "growx");

		// Until a ticket is saved or resumed, the seller label shows the logged-in user;
		// refreshTotals and resumeHeldSale replace it with the ticket name.
		sellerLabel.setText(Roles.getCurrentUserName());

		JPanel footerPanel = new JPanel(new MigLayout("insets 0", "[]3[]3[]3[] 3 [200!]2[40!]2[100!]2[fill,grow]", "[]3[]"));
		footerPanel.add(GuiUtils.reporteForm(reportButton1), "gapleft 20, spany 2");
		footerPanel.add(GuiUtils.reporteForm(reportButton2), "spany 2");
		footerPanel.add(GuiUtils.reporteForm(reportButton3), "spany 2");
		footerPanel.add(GuiUtils.reporteForm(reportButton4), "spany 2");
		footerPanel.add(GuiUtils.createSimpleLabel("Sucursal:"), "al l");
		footerPanel.add(GuiUtils.createSimpleLabel("Caja:"), "al l");
		footerPanel.add(GuiUtils.createSimpleLabel("Tipo:"), "al l");
		footerPanel.add(GuiUtils.createSimpleLabel("Vendedor:"), "al l, wrap");

		footerPanel.add(branchLabel, "al l");
		footerPanel.add(cashBoxLabel, "al l");
		footerPanel.add(typeLabel, "al l");
		footerPanel.add(sellerLabel, "growx, wrap 0");

		JPanel main = new JPanel(new MigLayout("insets 5", "[fill,grow]3[]3[266!]", "[]4[fill,grow]5[]"));
		main.add(salePanel, "growx");
		main.add(new JSeparator(JSeparator.VERTICAL), "spany 3, growy");
		main.add(actionPanel, "spany 3, growy, wrap");
		main.add(scroller, "grow, wrap");
		main.add(footerPanel);
		return main;

	}

	/**
	 * Resets every field to its empty state first, so a company change or reload never keeps the
	 * previous terminal, prices or tickets. It then reloads the settings, the terminal, the open
	 * cut and the waiting tickets, and rebuilds the view.
	 */
	@Override
	protected void reloadData() {

		// Events are off while the items are removed so the listener does not reprice an emptied
		// table.
		priceListCombo.setEventEnabled(false);
		priceListCombo.removeAllItems();
		priceListCombo.setEventEnabled(true);

		barcodeField.setStripLeadingZeros(false);
		discountField.setValue(NumericUtils.ZERO);
		currentTotal = NumericUtils.ZERO;
		selectedTerminal = null;
		openCashCut = null;
		exchangeRateUsd = NumericUtils.ZERO;

		// Reinicia los campos
		satCatalogs.clearCache();
		company = null;
		warehouse = null;
		warehouses.clear();
		attributeCache.clear();
		fiscalRegimes = null;
		seriesByBranch = Collections.emptyMap();
		paperFormat = null;
		printMode = null;
		allowUnknownProducts = false;
		allowInventoryEntry = false;
		allowSaleEdit = false;
		canEditProducts = false;
		canGiveDiscounts = false;
		showInternalCode = false;
		showStock = false;
		heldTickets.clear();
		priceCache.clear();

		// Only the checkout, credit checkout, other-sales and line-edit dialogs are dropped here;
		// they are rebuilt on next use with the new terminal and rate.
		checkoutDialog = null;
		creditCheckoutDialog = null;
		otherSalesDialog = null;
		lineEditDialog = null;
		heldTicket = null;

		totalLabel.setText(FormatUtils.MillionFormatSixDigits.format(currentTotal));
		changeLabel.setText(FormatUtils.MillionFormatSixDigits.format(NumericUtils.ZERO));
		payCashButton.setText("F5 - Pagar de Contado");
		payCashButton.setToolTipText("Terminar la venta e indicar la información de pago");
		resumeButton.setText("F10 - En Espera: 0");

		branchLabel.setText("---");
		cashBoxLabel.setText("---");
		cashBoxLabel.setForeground(Color.red);
		typeLabel.setText("---");
		typeLabel.setForeground(Color.red);

		// The view is discarded and rebuilt below, so the table and its columns match the flags
		// read for the current company.
		mainPanel.removeAll();

		// Every setting below is read only when a company is selected; otherwise the panel stays
		// blank with the reset values above.
		if (getSession().isEmpresaSelected()) {

			// Obtiene los datos de configuración de la empresa
			company = getGlobalService().findEmpresa(getSession().getEmpresaId());

			// Obtiene los regímenes fiscales sat
			fiscalRegimes = CfdiReportUtils.jsonKeyValues(getEmpresaService().jsonObjetoPorClave("__002__"));

			// Carga solo las asignaciones de las series por sucursal
			seriesByBranch = VentaJsonUtils.parseSerieConfigMap(getEmpresaService().jsonObjetoPorClave("__717__"));
			// Settings read by key: text values are trimmed to null when blank, and the boolean
			// flags are true whenever an entry exists for the key.
			paperFormat = StringUtils.trimToNull(getEmpresaService().nombrePorClave("__716__"));
			printMode = StringUtils.trimToNull(getEmpresaService().nombrePorClave("__701__"));
			allowUnknownProducts = getEmpresaService().existePorClave("__704__");
			allowInventoryEntry = getEmpresaService().existePorClave("__728__");
			allowSaleEdit = getEmpresaService().existePorClave("__708__");
			canEditProducts = Roles.hasRole("PDV_PERMISO_MODIFICAR_PRODUCTOS");
			canGiveDiscounts = Roles.hasRole("PDV_PERMISO_REALIZAR_DESCUENTOS");

			boolean consultableInternalCode = getEmpresaService().existePorClave("__706__");
			// Showing the internal code or the stock needs both the user role and the company
			// setting.
			showInternalCode = Roles.hasRole("PDV_PERMISO_VER_CODIGO_INTERNO") && consultableInternalCode;

			boolean consultableStock = getEmpresaService().existePorClave("__703__");
			showStock = Roles.hasRole("PDV_PERMISO_VER_EXISTENCIA_PRODUCTOS") && consultableStock;

			boolean removeLeadingZeroesForSearch = getEmpresaService().existePorClave("__720__");

			if (paperFormat == null) {
				paperFormat = "Carta";
			}

			if (printMode == null) {
				printMode = "No Imprimir";
			}

			barcodeField.setStripLeadingZeros(removeLeadingZeroesForSearch);
			// The local point-of-sale configuration is keyed by the company id as a string; its
			// "caja_id" entry chooses the terminal loaded for this screen.
			JSONObject table = VentaCfdiHelper.loadPdvConfig().optJSONObject(Integer.toString(getSession().getEmpresaId()));

			if (table != null && table.has("caja_id")) {
				int terminalId = table.optInt("caja_id");
				setSelectedTerminal(getEmpresaService().findCaja(CollectionUtils.toList(FilterFactory.eq("e.id", terminalId))));
			}

			// Cash cut and waiting tickets are loaded only for an assigned terminal; the ticket
			// query matches this terminal id or a null terminal, with folioi 0, oldest first.
			if (selectedTerminal != null) {
				loadOpenCashCut();

				heldTickets = getEmpresaService().findTicketsTemporales(
						CollectionUtils.toList(FilterBuilders.eqOrIsNull("e.terminal_id", selectedTerminal.getId()), FilterFactory.eq("e.folioi", 0)),
						CollectionUtils.toList(Order.asc("e.creacion")), -1, -1);

				// The loop runs over a copy because it removes tickets from heldTickets; tickets
				// with no products are cancelled on the server and dropped from the list.
				if (heldTickets.size() > 0) {
					List<TicketTemporalDto> list2 = new ArrayList<>(heldTickets);

					// Elimina los tickets en espera sin productos
					for (TicketTemporalDto ticket : list2) {
						if (ticket.getNoProductos() == 0) {
							getOperationService().cancelVenta(ticket.getId());
							heldTickets.remove(ticket);
						}
					}
				}

				resumeButton.setText("F10 - En Espera: " + Integer.toString(heldTickets.size()));
			}

			if (heldTickets.size() > 0) {

				// Collects the ids of every product in the waiting tickets so their prices are
				// cached once and findPriceSupport works after a ticket is resumed.
				Set<Integer> ids = new HashSet<>();
				heldTickets.stream().forEach(t -> VentaJsonUtils.parseProducts(t.getProductos()).stream().forEach(p -> ids.add(p.getId())));

				// One query fetches all those products, which are then indexed by id for the
				// per-line price caching below.
				Map<Integer, ProductoDto> productMap = getEmpresaService().findProductos(CollectionUtils.toList(FilterFactory.anyEq("e.id", ids)), null, -1, -1).stream()
						.collect(Collectors.toMap(ProductoDto::getId, p -> p));

				heldTickets.stream().forEach(t -> VentaJsonUtils.parseProducts(t.getProductos()).stream().forEach(p -> updatePriceCache(productMap.get(p.getId()))));
			}

			// Built only now because the column set depends on showInternalCode, showStock and
			// canGiveDiscounts read above.
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(buildSalesView(), BorderLayout.CENTER);

		}

		mainPanel.updateUI();

	}

	/**
	 * Puts focus in the barcode field each time the screen is shown, so scanning works
	 * immediately.
	 */
	@Override
	public void onActivate() {
		super.onActivate();
		if (getSession().isEmpresaSelected()) {
			barcodeField.requestFocusInWindow();
		}
	}

	/**
	 * With a sale on screen the user chooses: Yes cancels the temporary ticket and closes, No
	 * closes and leaves the ticket stored, and Cancel keeps the screen open.
	 */
	@Override
	public boolean confirmCanClose() {
		if (getSession().isEmpresaSelected() && getSession().isEmpresaSelected() && getSalesTable() != null && getSalesTable().getRowCount() > 0) {
			int option = JOptionPane.showConfirmDialog(getFrame(), "Existe una venta en proceso, ¿Desea eliminarla?", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);

			if (option == JOptionPane.YES_OPTION) {
				getOperationService().cancelVenta(heldTicket.getId());
			}

			return option == JOptionPane.YES_OPTION || option == JOptionPane.NO_OPTION;
		}
		return true;
	}

	/**
	 * Assigning a terminal closes the cached cut and drops the dialogs built for the previous
	 * terminal. It then updates the footer labels, picks the warehouse, and enables the buttons
	 * that the terminal's type allows.
	 */
	private void setSelectedTerminal(CajaDto terminal) {

		selectedTerminal = terminal;
		openCashCut = null;
		discountField.setEnabled(terminal != null && canGiveDiscounts);
		lineEditDialog = null;
		checkoutDialog = null;
		creditCheckoutDialog = null;

		if (selectedTerminal != null) {
			branchLabel.setText(selectedTerminal.getSucursalAlias());
			cashBoxLabel.setText(selectedTerminal.getNombre());
			typeLabel.setText(selectedTerminal.getTipo());

			// The warehouse configuration maps a branch id string to a warehouse id. When the
			// branch has no entry, or no warehouse matches, an empty AlmacenProductoDto is used so
			// later calls to warehouse.getId() still have an object.
			JSONObject warehouseConfig = getEmpresaService().jsonObjetoPorClave("__707__");
			String branchKey = Integer.toString(selectedTerminal.getSucursalId());

			warehouses = getEmpresaService().findAlmacenesProducto(null, Orders.on().asc("e.clave").get(), -1, -1);
			warehouse = warehouseConfig.has(branchKey) ? warehouses.stream().filter(a -> a.getId() == warehouseConfig.getInt(branchKey)).findFirst().orElse(new AlmacenProductoDto())
					: new AlmacenProductoDto();

			// "Ventas" terminals get every action, except that one tied to a master box
			// (getCajaMaestraId() > 0) loses the cash-cut reports and inventory. Other types also
			// lose most actions when they are presale only.
			if ("Ventas".equals(selectedTerminal.getTipo())) {

				reportButton1.setEnabled(selectedTerminal.getCajaMaestraId() == 0);
				reportButton2.setEnabled(selectedTerminal.getCajaMaestraId() == 0);
				reportButton3.setEnabled(selectedTerminal.getCajaMaestraId() == 0);
				reportButton4.setEnabled(selectedTerminal.getCajaMaestraId() == 0);
				salesButton.setEnabled(true);
				inventoryButton.setEnabled(selectedTerminal.getCajaMaestraId() == 0);
				advanceButton.setEnabled(true);
				entriesButton.setEnabled(true);
				exitsButton.setEnabled(true);
				invoiceButton.setEnabled(true);
				cancelButton.setEnabled(true);
				addPreSaleButton.setEnabled(true);
				addServiceOrderButton.setEnabled(true);
				addQuoteButton.setEnabled(true);
				returnButton.setEnabled(true);

				payCashButton.setText("F5 - Pagar de Contado");
				payCashButton.setToolTipText("Terminar la venta e indicar la información de pago");
				payCreditButton.setEnabled(true);

			} else {

				reportButton1.setEnabled(!selectedTerminal.isSoloPreventa() && selectedTerminal.getCajaMaestraId() == 0);
				reportButton2.setEnabled(!selectedTerminal.isSoloPreventa() && selectedTerminal.getCajaMaestraId() == 0);
				reportButton3.setEnabled(!selectedTerminal.isSoloPreventa() && selectedTerminal.getCajaMaestraId() == 0);
				reportButton4.setEnabled(!selectedTerminal.isSoloPreventa() && selectedTerminal.getCajaMaestraId() == 0);
				salesButton.setEnabled(!selectedTerminal.isSoloPreventa());
				inventoryButton.setEnabled(!selectedTerminal.isSoloPreventa() && selectedTerminal.getCajaMaestraId() == 0);
				advanceButton.setEnabled(!selectedTerminal.isSoloPreventa());
				entriesButton.setEnabled(!selectedTerminal.isSoloPreventa());
				exitsButton.setEnabled(!selectedTerminal.isSoloPreventa());
				invoiceButton.setEnabled(!selectedTerminal.isSoloPreventa());
				cancelButton.setEnabled(!selectedTerminal.isSoloPreventa());
				addPreSaleButton.setEnabled(!selectedTerminal.isSoloPreventa());
				addServiceOrderButton.setEnabled(!selectedTerminal.isSoloPreventa());
				addQuoteButton.setEnabled(!selectedTerminal.isSoloPreventa());
				returnButton.setEnabled(!selectedTerminal.isSoloPreventa());

				// On presale-only terminals F5 creates a presale instead of taking a payment; the
				// credit button is enabled in every branch.
				if (selectedTerminal.isSoloPreventa()) {
					payCashButton.setText("F5 - Realizar Preventa");
					payCashButton.setToolTipText("Crear preventa");
					payCreditButton.setEnabled(true);
				} else {
					payCashButton.setText("F5 - Pagar de Contado");
					payCashButton.setToolTipText("Terminar la venta e indicar la información de pago");
					payCreditButton.setEnabled(true);
				}
			}
		}

	}

	/**
	 * Presale-only terminals need no cash cut, so they are shown green and openCashCut stays null.
	 * Other terminals look for an open cut (no closing time, tipo 1) of their master box when one
	 * is set, or of themselves. For example, terminal 7 with master box 3 queries caja_id 3.
	 */
	private void loadOpenCashCut() {

		if (selectedTerminal.isSoloPreventa()) {
			cashBoxLabel.setForeground(Color.green);
			typeLabel.setForeground(Color.green);
		} else {
			int masterCashBoxId = selectedTerminal.getCajaMaestraId() > 0 ? selectedTerminal.getCajaMaestraId() : selectedTerminal.getId();

			List<Filter> filters = new ArrayList<>();
			filters.add(FilterFactory.eq("e.caja_id", masterCashBoxId));
			filters.add(FilterFactory.isNull("e.cierre"));
			filters.add(FilterFactory.eq("e.tipo", 1));

			List<VentaCajaDto> cashBoxes = getEmpresaService().findVentasCaja(filters, CollectionUtils.toList(Order.asc("e.tipo")), -1, -1);

			if (cashBoxes.size() == 0) {
				cashBoxLabel.setForeground(Color.red);
				typeLabel.setForeground(Color.red);
			}

			// The first open cut found becomes the current one, and its USD rate is used by the
			// payment dialogs built afterwards.
			if (cashBoxes.size() > 0) {
				openCashCut = cashBoxes.get(0);
				exchangeRateUsd = cashBoxes.get(0).getTipoCambioUsd();
				cashBoxLabel.setForeground(Color.green);
				typeLabel.setForeground(Color.green);
			}
		}

	}

	/**
	 * Fills the price cache for one product, once. For each price list, plus the product's regular
	 * price, it stores the amount before and after taxes, using the net tax rate of the product's
	 * taxes.
	 */
	private void updatePriceCache(ProductoDto product) {

		if (!priceCache.containsKey(product.getId())) {

			List<ListaPrecioProductoDto> prices = getEmpresaService().findListasPrecioProducto(CollectionUtils.toList(FilterFactory.eq("e.producto_id", product.getId())), null, -1, -1);
			ListaPrecioProductoDto regular = new ListaPrecioProductoDto();
			regular.setCostoVenta(product.getCostoVenta());
			// The regular price is inserted from the product's own sale price and its list id is
			// never set; findPriceSupport falls back to key 0 when the selected list has no entry.
			prices.add(0, regular);

			// Obtiene la lista de impuestos que cobra el producto
			List<String> taxes = TaxUtils.getProductTaxCodes(product);

			// Transferred taxes add their percentage and the others subtract it. For example, 16
			// transferred and 4 withheld give 12, so the multiplier below is 1 + 12/100 = 1.12.
			BigDecimal totalTaxPercentage = NumericUtils.ZERO;
			for (ImpuestoDto impuesto : satCatalogs.getInvoiceTaxes()) {
				if (taxes.contains(impuesto.getNombreUnico())) {
					if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
						totalTaxPercentage = CfdiReportUtils.sumAmounts(totalTaxPercentage, impuesto.getPorcentaje());
					} else {
						totalTaxPercentage = CfdiReportUtils.subtractAmounts(totalTaxPercentage, impuesto.getPorcentaje());
					}
				}
			}

			BigDecimal multiplier = NumericUtils.bgAdd(NumericUtils.bgDivide(totalTaxPercentage, NumericUtils.ONE_HUNDRED), NumericUtils.ONE);

			Map<Integer, ProductoPrecioSupport> productPriceSupports = new HashMap<>();

			for (ListaPrecioProductoDto dto : prices) {

				ProductoPrecioSupport support = new ProductoPrecioSupport();

				// El precio guardado incluye impuestos?
				if (product.isIncluyeImpuestos()) {
					support.setSinImpuestos(CfdiReportUtils.round2(NumericUtils.bgDivide(dto.getCostoVenta(), multiplier)));
					support.setConImpuestos(dto.getCostoVenta());
				} else {
					support.setSinImpuestos(dto.getCostoVenta());
					support.setConImpuestos(CfdiReportUtils.round2(NumericUtils.bgMuliply(dto.getCostoVenta(), multiplier)));
				}

				// Entries are keyed by price list id; if two share an id, the later one replaces
				// the earlier.
				productPriceSupports.put(dto.getListaPrecioId(), support);
			}

			priceCache.put(product.getId(), productPriceSupports);

		}

	}

	/**
	 * Requires updatePriceCache to have run for productId. It returns the entry for the selected
	 * price list, or the key 0 entry when that list has no price for the product.
	 */
	private ProductoPrecioSupport findPriceSupport(int productId) {

		NamedObject selectedPriceList = (NamedObject) priceListCombo.getSelectedItem();

		ProductoPrecioSupport support = priceCache.get(productId).get(selectedPriceList.getId());

		if (support == null) {
			support = priceCache.get(productId).get(0);
		}

		return support;

	}

	/**
	 * Reprices every line with the new list's pre-tax price and reapplies the general discount.
	 * refreshTotals(true) runs before moveVentaMesa because it creates heldTicket when none exists
	 * yet, and the list change is recorded on that ticket.
	 */
	final void applyPriceList() {
		if (salesTable.getRowCount() > 0) {

			for (int x = 0; x < salesTable.getRowCount(); x++) {

				ProductoVentaInfoSupportDto dto = (ProductoVentaInfoSupportDto) salesTable.getPojoModel().getPojo(x);
				dto.setPrecio(findPriceSupport(dto.getId()).getSinImpuestos());
				recalculateLine(dto, true);
				salesTable.getPojoModel().updatePojo(dto);

			}

			int listId = ((NamedObject) priceListCombo.getSelectedItem()).getId();
			refreshTotals(true);
			getOperationService().moveVentaMesa(heldTicket.getId(), listId);
		}
	}

	/**
	 * Handles Enter in the barcode field. Empty text with a row selected adds one unit to that
	 * row. Text of two characters or fewer is rejected. Otherwise an optional "quantity*code"
	 * prefix is split off and the product is looked up and added.
	 */
	final void onCodeEntered() {

		if (!hasTerminal()) {
			return;
		}

		String text = StringUtils.trimToEmpty(barcodeField.getText().trim());
		// The field is cleared before the lookup so a new scan starts empty; it is restored below
		// only when no product is chosen.
		barcodeField.setText(null);

		boolean direct = (text.length() == 0 && getSalesTable().getSelectedRow() >= 0);

		if (!direct && text.length() <= 2) {
			showMessage("Escriba más de dos caracteres");
			return;
		}

		if (direct) {
			changeQuantity(NumericUtils.ONE);
			return;
		}

		BigDecimal quantity = NumericUtils.ONE;
		// Only a '*' after the first character counts, so "3*7501" sells 3 units of code "7501",
		// while "*7501" is searched as written. A non-numeric prefix such as "x*7501" stops with a
		// message.
		int pos = StringUtils.indexOf(text, '*');

		if (pos > 0) {
			try {
				quantity = NumericUtils.newBg(StringUtils.substring(text, 0, pos));
			} catch (NumberFormatException e) {
				showMessage("La cantidad a vender es inválida: " + StringUtils.substring(text, 0, pos));
				return;
			}
			text = StringUtils.substring(text, pos + 1);
		}

		ProductoDto producto = null;

		if (direct == false) {

			// Encuentra el producto
			producto = findProductByCode(text);

			if (producto == null) {
				barcodeField.setText(text); // Restaura el texto
				return;
			}

		}

		addProduct(producto, quantity);
		barcodeField.requestFocus();

	}

	/**
	 * Builds a sale line from a product already in the price cache. It attaches the product's
	 * taxes, computes their net rate and factor, asks for a price when the product has none, then
	 * inserts, selects and saves the line.
	 */
	private void addProduct(ProductoDto producto, BigDecimal cantidad) {

		ProductoPrecioSupport priceSupport = findPriceSupport(producto.getId());

		ProductoVentaInfoSupportDto dto = new ProductoVentaInfoSupportDto();
		dto.setId(producto.getId());
		dto.setCodigo(producto.getCodigo());
		dto.setCodigoInterno(producto.getCodigoInterno());
		dto.setUnidad(producto.getUnidad());
		dto.setDescripcion(producto.getDescripcion());
		// findProductByCode stores the warehouse stock in the product's minimo field, so this is
		// the stock shown in the Exist. column.
		dto.setExistencia(producto.getMinimo());
		dto.setCantidad(cantidad);
		dto.setPrecio(priceSupport.getSinImpuestos());
		dto.setSubtotal(NumericUtils.ZERO);
		dto.setDescuento(NumericUtils.ZERO);
		dto.setImpuestos(NumericUtils.ZERO);
		dto.setTotal(NumericUtils.ZERO);
		dto.setImpuestosJson(new JSONObject());
		dto.setTasa(NumericUtils.ZERO);
		dto.setFactor(null);
		dto.setOtraVentaId(0);
		dto.setGrupoId(producto.getGrupoId());
		dto.setGrupo(producto.getGrupoNombre());
		dto.setEntidadId(0);
		dto.setValoresCache(null);

		// Se le calculan sus impuestos
		List<String> taxes = TaxUtils.getProductTaxCodes(producto);

		// Each tax gets a JSON entry: base "b", abbreviation "s", position "pos", percentage
		// "por", type "t", local flag "l" and amount "v". recalculateLine fills in "b" and "v"
		// afterwards.
		for (ImpuestoDto impuesto : satCatalogs.getInvoiceTaxes()) {

			if (taxes.contains(impuesto.getNombreUnico())) {

				JSONObject v = new JSONObject();
				v.put("b", NumericUtils.ZERO);
				v.put("s", impuesto.getSiglas());
				v.put("pos", impuesto.getPosicion());
				v.put("por", impuesto.getPorcentaje());
				v.put("t", impuesto.getTipo());
				v.put("l", impuesto.isLocal());
				v.put("v", NumericUtils.ZERO);

				dto.getImpuestosJson().put(impuesto.getNombreUnico(), v);

				if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
					dto.setTasa(CfdiReportUtils.sumAmounts(dto.getTasa(), impuesto.getPorcentaje()));
				} else {
					dto.setTasa(CfdiReportUtils.subtractAmounts(dto.getTasa(), impuesto.getPorcentaje()));
				}
			}
		}

		// The factor is 1 + net rate/100, so a net rate of 12 gives 1.12.
		dto.setFactor(NumericUtils.bgAdd(NumericUtils.bgDivide(dto.getTasa(), NumericUtils.ONE_HUNDRED), NumericUtils.ONE));

		boolean keepDiscount = false;
		// A zero price can only be completed by users allowed to edit products; cancelling the
		// line editor drops the line without adding it.
		if (NumericUtils.eqZero(dto.getPrecio())) {

			if (!canEditProducts) {
				showMessage("No se ha asignado precio al producto");
				return;
			}

			if (lineEditDialog == null) {
				lineEditDialog = new VentaInformacionDialog(getFrame(), canEditProducts, canGiveDiscounts);
			}

			if (!lineEditDialog.cargarVenta(dto, NumericUtils.safeBg(discountField.getValue()), true)) {
				return;
			}

			dto.setCantidad(lineEditDialog.getCantidad());
			dto.setPrecio(lineEditDialog.getPrecio());
			dto.setDescuento(lineEditDialog.getDescuento());
			// The discount typed in the editor is kept, so recalculateLine is told not to replace
			// it with the general percentage.
			keepDiscount = true;

		}

		recalculateLine(dto, !keepDiscount);
		salesTable.getPojoModel().insertPojo(dto);

		// The new line is always last, so it is selected and scrolled into view; assignAttributes
		// then works on that row.
		int index = salesTable.getRowCount() - 1;
		salesTable.setRowSelectionInterval(index, index);
		salesTable.scrollRectToVisible(new Rectangle(salesTable.getCellRect(index, 0, true)));

		if (dto.getGrupoId() > 0) {
			assignAttributes();
		}

		// Saves the ticket and clears the change shown from the previous payment.
		refreshTotals(true);
		changeLabel.setText("0.00");

	}

	/**
	 * Adds quantity to the selected line's current amount (2 plus 1 gives 3), then recomputes the
	 * line and the total, including the general discount.
	 */
	private void changeQuantity(BigDecimal quantity) {

		int row = salesTable.getSelectedRow();

		if (row < 0) {
			return;
		}

		ProductoVentaInfoSupportDto dto = (ProductoVentaInfoSupportDto) salesTable.getPojoModel().getPojo(row);
		dto.setCantidad(NumericUtils.bgAdd(dto.getCantidad(), quantity));

		recalculateLine(dto, true);
		salesTable.getPojoModel().replacePojo(dto, row);
		refreshTotals(true);

	}

	/**
	 * Adds lines from another sale (a remission) to the current one. Each line keeps the amounts
	 * stored with that sale and records its id in otraVentaId. Only the net tax rate and factor
	 * are recomputed from the tax keys the line carries.
	 */
	final void loadOtherSales() {
		if (!checkCashBoxOpen()) {
			return;
		}

		if (otherSalesDialog == null) { // Cargar el dialogo
			otherSalesDialog = new AgregarRemisionDialog(getFrame(), getEmpresaService(), selectedTerminal.getSucursalId());
		}

		// Se obtienen los id's de otras ventas insertadas
		Set<Integer> pids = new HashSet<>();

		// Se obtienen todos los productos que hayan sido agregados a ésta venta desde una o más ventas
		for (int x = 0; x < salesTable.getRowCount(); x++) {

			// Se obtiene el producto
			ProductoVentaInfoSupportDto dto = (ProductoVentaInfoSupportDto) salesTable.getPojoModel().getPojo(x);

			// Ids of remissions already on screen are passed to the dialog along with the open
			// request.
			if (dto.getOtraVentaId() > 0) {
				pids.add(dto.getOtraVentaId());
			}
		}

		if (otherSalesDialog.open(pids)) {

			VentaDto remision = otherSalesDialog.getRemision();

			for (ProductoVentaDto selected : otherSalesDialog.getProductos()) {

				// Se le agregan los productos
				JSONObject tag = selected.getEntidadId() > 0 ? new JSONObject(selected.getEntidadAtributos()) : null;

				// The product is fetched and cached so later repricing through findPriceSupport
				// finds it. Stock is computed for the configured warehouse, taking the line's
				// attribute values into account when it has an entity.
				ProductoDto product = getEmpresaService().findProducto(FilterBuilders.byId(selected.getProductoId()));
				updatePriceCache(product);
				BigDecimal existencia = getEmpresaService().calcularDecimalPorJson(selected.getProductoId(), warehouse.getId(), "", tag);

				ProductoVentaInfoSupportDto dto = new ProductoVentaInfoSupportDto();
				dto.setId(selected.getProductoId());
				dto.setCodigo(selected.getProductoCodigo());
				dto.setCodigoInterno(selected.getProductoCodigoInterno());
				dto.setUnidad(selected.getProductoUnidad());
				dto.setDescripcion(selected.getProductoDescripcion());
				dto.setExistencia(existencia);
				dto.setCantidad(selected.getCantidad());
				dto.setPrecio(selected.getPrecio());
				dto.setSubtotal(selected.getImporte());
				dto.setDescuento(selected.getDescuento());
				dto.setImpuestos(selected.getImpuestos());
				dto.setTotal(selected.getTotal());
				dto.setImpuestosJson(new JSONObject(selected.getImpuestosJson()));
				dto.setTasa(NumericUtils.ZERO);
				dto.setFactor(null);
				dto.setOtraVentaId(remision.getId());
				dto.setGrupoId(product.getGrupoId());
				dto.setGrupo(product.getGrupoNombre());
				dto.setEntidadId(selected.getEntidadId());
				dto.setValoresCache(selected.getEntidadDescripcion());

				for (ImpuestoDto impuesto : satCatalogs.getInvoiceTaxes()) {
					if (dto.getImpuestosJson().has(impuesto.getNombreUnico())) {
						if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
							dto.setTasa(CfdiReportUtils.sumAmounts(dto.getTasa(), impuesto.getPorcentaje()));
						} else {
							dto.setTasa(CfdiReportUtils.subtractAmounts(dto.getTasa(), impuesto.getPorcentaje()));
						}
					}
				}

				dto.setFactor(NumericUtils.bgAdd(NumericUtils.bgDivide(dto.getTasa(), NumericUtils.ONE_HUNDRED), NumericUtils.ONE));
				salesTable.getPojoModel().insertPojo(dto);
			}

			refreshTotals(true);

		}
	}

	/**
	 * Turns a service order into a finished sale without passing through the table. Its items are
	 * mapped to sale lines and sent straight to the payment dialog with the order id, then the
	 * ticket is printed. The cash check applies only to non-presale terminals with no master box.
	 */
	final void addServiceOrder() {
		if (!hasTerminal()) {
			return;
		}

		if (!selectedTerminal.isSoloPreventa() && selectedTerminal.getCajaMaestraId() == 0 && !checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		if (serviceOrderDialog == null) { // Cargar el dialogo
			serviceOrderDialog = new ServiceOrderPaymentDialog(getFrame(), getEmpresaService());
		}

		if (serviceOrderDialog.reset()) {

			OrdenServicioDto order = serviceOrderDialog.getOrder();
			List<ProductoOrdenServicioDto> dtos1 = serviceOrderDialog.getItems();
			List<ProductoVentaInfoSupportDto> dtos2 = new ArrayList<>();

			for (ProductoOrdenServicioDto dto1 : dtos1) {

				ProductoVentaInfoSupportDto dto2 = new ProductoVentaInfoSupportDto();
				dto2.setId(dto1.getProductoId());
				dto2.setCantidad(dto1.getCantidad());
				dto2.setPrecio(dto1.getPrecio());
				dto2.setSubtotal(dto1.getImporte());
				dto2.setDescuento(dto1.getDescuento());
				dto2.setImpuestos(dto1.getImpuestos());
				dto2.setTotal(dto1.getTotal());
				dto2.setImpuestosJson(new JSONObject(dto1.getImpuestosJson()));
				dto2.setTasa(null);
				dto2.setFactor(null);
				dto2.setGrupoId(0);
				dto2.setGrupo(null);
				dto2.setEntidadId(dto1.getEntidadId());
				dto2.setValoresCache(dto1.getEntidadDescripcion());

				// Items of type "Servicio" keep the order's description as a custom description on
				// the line.
				if ("Servicio".equals(dto1.getProductoTipo())) {
					dto2.setCustomDescripcion(dto1.getProductoDescripcion());
				}

				dtos2.add(dto2);
			}

			ensureCheckout();
			PersonaDto cliente = new PersonaDto();
			cliente.setId(order.getClienteId());
			cliente.setNombre(order.getCliente());

			// The order id goes in the sixth argument of loadSale and the quote id in the seventh;
			// the cash drawer is opened when the payment method matches cash.
			if (checkoutDialog.loadSale(false, openCashCut, cliente, dtos2, null, order.getId(), 0, null)) {
				int ventaId = checkoutDialog.getVentaId();

				// Se imprime el ticket de venta
				discardSale(false);
				VentaDto venta = getEmpresaService().findVenta(FilterBuilders.byId(ventaId));
				printTicket(venta, true, VentaCfdiHelper.paymentMethodMatches(venta, PaymentFormCatalog.cash.getDescription()), false);
				barcodeField.requestFocus();
			}

		}

	}

	/**
	 * Turns a quote into a finished sale the same way as addServiceOrder. Each line's tax total is
	 * rebuilt from the "v" amounts in the line's tax JSON, and a customer is passed only when the
	 * quote has one.
	 */
	final void addQuote() {

		if (!hasTerminal()) {
			return;
		}

		if (!selectedTerminal.isSoloPreventa() && selectedTerminal.getCajaMaestraId() == 0 && !checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		if (quoteDialog == null) { // Cargar el dialogo
			quoteDialog = new CobrarCotizacionDialog(getFrame(), getEmpresaService());
		}

		if (quoteDialog.clearAndShow()) {

			CotizacionDto quote = quoteDialog.getCotizacion();
			List<PartidaCotizacionDto> quoteItems = quoteDialog.getPartidas();
			Map<String, Integer> codeIds = quoteDialog.getCodigoIds();
			List<ProductoVentaInfoSupportDto> dtos2 = new ArrayList<>();

			// Suma total impuestos
			BigDecimal taxes = NumericUtils.ZERO;

			// Se recalculan los valores
			for (PartidaCotizacionDto item : quoteItems) {

				// Transferred tax amounts add and the others subtract, so "v" values of 16.00
				// transferred and 4.00 withheld give a line tax of 12.00.
				BigDecimal totalItemTaxes = NumericUtils.ZERO;
				JSONObject itemTaxes = item.getImpuestosJson() != null ? new JSONObject(item.getImpuestosJson()) : new JSONObject();

				for (String nombreUnico : itemTaxes.keySet()) {
					JSONObject tax = itemTaxes.getJSONObject(nombreUnico);

					if (CfdiReportUtils.isTrasladoType(tax.getString("t"))) {
						totalItemTaxes = CfdiReportUtils.sumAmounts(totalItemTaxes, tax.optBigDecimal("v", NumericUtils.ZERO));
					} else {
						totalItemTaxes = CfdiReportUtils.subtractAmounts(totalItemTaxes, tax.optBigDecimal("v", NumericUtils.ZERO));
					}
				}

				// Se cargan los datos
				ProductoVentaInfoSupportDto dto = new ProductoVentaInfoSupportDto();
				// The dialog maps each item code to its product id.
				dto.setId(codeIds.get(item.getCodigo()));
				dto.setCantidad(item.getCantidad());
				dto.setPrecio(item.getPrecio());
				dto.setSubtotal(item.getImporte());
				dto.setDescuento(item.getDescuento());
				dto.setImpuestos(totalItemTaxes);
				dto.setTotal(item.getTotal());
				dto.setImpuestosJson(itemTaxes);
				dto.setTasa(null);
				dto.setFactor(null);
				dto.setGrupoId(0);
				dto.setGrupo(null);
				dto.setEntidadId(0);
				dto.setValoresCache(null);
				dtos2.add(dto);

				taxes = CfdiReportUtils.sumAmounts(taxes, totalItemTaxes);

			}

			ensureCheckout();
			PersonaDto cliente = null;

			if (quote.getClienteId() > 0) {
				cliente = new PersonaDto();
				cliente.setId(quote.getClienteId());
				cliente.setNombre(quote.getClienteNombre());
			}

			if (checkoutDialog.loadSale(false, openCashCut, cliente, dtos2, null, 0, quote.getId(), null)) {
				int ventaId = checkoutDialog.getVentaId();

				// Se imprime el ticket de venta
				discardSale(false);
				VentaDto venta = getEmpresaService().findVenta(FilterBuilders.byId(ventaId));
				printTicket(venta, true, VentaCfdiHelper.paymentMethodMatches(venta, PaymentFormCatalog.cash.getDescription()), false);
				barcodeField.requestFocus();
			}
		}

	}

	/**
	 * Opens the line editor for the selected row after a permission check. The editor's discount
	 * is kept (recalculateLine with false), and the change is saved to the ticket.
	 */
	final void editProduct() {

		int row = getSalesTable().getSelectedRow();

		if (row < 0) {
			return;
		}

		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "PDV_PERMISO_MODIFICAR_PRODUCTOS");
		dialog.setFormTitle("Permiso para Modificar Productos");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		ProductoVentaInfoSupportDto product = (ProductoVentaInfoSupportDto) getSalesTable().getPojoModel().getPojo(row);

		if (lineEditDialog == null) {
			lineEditDialog = new VentaInformacionDialog(getFrame(), canEditProducts, canGiveDiscounts);
		}

		if (lineEditDialog.cargarVenta(product, NumericUtils.safeBg(discountField.getValue()), true)) {

			product.setCantidad(lineEditDialog.getCantidad());
			product.setPrecio(lineEditDialog.getPrecio());
			product.setDescuento(lineEditDialog.getDescuento());

			recalculateLine(product, false);
			salesTable.getPojoModel().replacePojo(product, row);
			refreshTotals(true);
			barcodeField.requestFocus();
		}

	}

	/**
	 * Deletes the selected line after a permission check, saves, and keeps a nearby row selected.
	 * Removing row 2 of 3 leaves 2 rows, and since 1 is less than 2 row 1 is selected. Removing
	 * row 0 of 3 selects the new row 0. Removing the last line makes refreshTotals cancel the
	 * ticket.
	 */
	final void removeProduct() {

		int row = getSalesTable().getSelectedRow();

		if (row < 0) {
			return;
		}

		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "PDV_PERMISO_MODIFICAR_PRODUCTOS");
		dialog.setFormTitle("Permiso para Quitar Productos");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		salesTable.getPojoModel().deletePojo(row);
		refreshTotals(true);
		int total = salesTable.getRowCount();

		if (total > 0) {
			--total;
			if (total >= row) {
				salesTable.setRowSelectionInterval(row, row);
			} else {
				salesTable.setRowSelectionInterval(row - 1, row - 1);
			}
		}

		barcodeField.requestFocus();

	}

	/**
	 * Sends the table's lines and the temporary ticket to the payment dialog. Presale-only
	 * terminals skip the cash-box check, and that same flag is passed as the first argument. After
	 * success the screen is cleared, and the stored sale's total and change are shown and printed.
	 */
	final void payCash() {

		if (!hasTerminal()) {
			return;
		}

		if (!selectedTerminal.isSoloPreventa() && !checkCashBoxOpen()) {
			return;
		}

		if (NumericUtils.lteZero(currentTotal)) {
			return;
		}

		ensureCheckout();
		List<ProductoVentaInfoSupportDto> dtos = SwingHelper.getPojos2(salesTable);

		if (checkoutDialog.loadSale(selectedTerminal.isSoloPreventa(), openCashCut, null, dtos, heldTicket, 0, 0, null)) {
			int ventaId = checkoutDialog.getVentaId();

			// Se imprime el ticket de venta
			discardSale(false);
			VentaDto venta = getEmpresaService().findVenta(FilterBuilders.byId(ventaId));
			totalLabel.setText(FormatUtils.MillionFormatSixDigits.format(venta.getTotal()));
			changeLabel.setText(FormatUtils.MillionFormatSixDigits.format(venta.getCambio()));
			printTicket(venta, true, VentaCfdiHelper.paymentMethodMatches(venta, PaymentFormCatalog.cash.getDescription()), false);
			barcodeField.requestFocus();
		}

	}

	/**
	 * Same flow as payCash with the credit dialog. Presale-only terminals and terminals with a
	 * master box skip the cash check, and the drawer is never opened for these sales.
	 */
	final void payCredit() {

		if (!hasTerminal()) {
			return;
		}

		if (!selectedTerminal.isSoloPreventa() && selectedTerminal.getCajaMaestraId() == 0 && !checkCashBoxOpen()) {
			return;
		}

		if (NumericUtils.lteZero(currentTotal)) {
			return;
		}

		ensureCreditCheckout();
		List<ProductoVentaInfoSupportDto> dtos = SwingHelper.getPojos2(salesTable);

		if (creditCheckoutDialog.loadSale(false, openCashCut, null, dtos, heldTicket, 0, 0, null)) {
			int ventaId = creditCheckoutDialog.getVentaId();

			// Se imprime el ticket de venta
			discardSale(false);
			VentaDto venta = getEmpresaService().findVenta(FilterBuilders.byId(ventaId));
			totalLabel.setText(FormatUtils.MillionFormatSixDigits.format(venta.getTotal()));
			printTicket(venta, true, false, false);
			barcodeField.requestFocus();
		}

	}

	/**
	 * Reprints an earlier sale chosen in a dialog. The print-mode setting is not checked, so the
	 * ticket is always printed.
	 */
	void reprintSale(boolean isPrint) {

		if (!hasTerminal()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		PrintSaleDialog printDialog = new PrintSaleDialog(getFrame(), getEmpresaService(), selectedTerminal);

		if (printDialog.openDialog()) {
			printTicket(printDialog.getSale(), false, false, isPrint);
		}

	}

	/**
	 * Decides whether to print from printMode when checkPrintMode is set. For credit sales the
	 * user may choose a recorded payment, and its receipt is printed instead of the ticket. When
	 * openDrawer is set and the sale is not on credit, beep is called on the ticket printer, which
	 * is created just for that when nothing was printed.
	 */
	private void printTicket(VentaDto venta, boolean checkPrintMode, boolean openDrawer, boolean isPrint) {

		boolean doPrint = true;

		if (checkPrintMode) {

			if ("No Imprimir".equals(printMode)) {
				doPrint = false;
			}

			if ("Preguntar".equals(printMode) && JOptionPane.showConfirmDialog(getFrame(), "Ticket con folio '" + venta.getFolio() + "' creado, ¿Desea imprimir el ticket?",
					"Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				doPrint = false;
			}
		}

		ReceiptPrinter printer = null;

		if (doPrint) {

			CobroRealizadoDto payment = null;
			List<CuentaPorCobrarMovimientoDto> movements = null;

			// En ventas a crédito se puede imprimir el comprobante de un abono
			if ("Crédito".equals(venta.getMetodoPago())) {

				// A credit sale without an account receivable, or whose account has no movements,
				// falls back to the normal sale ticket.
				CuentaPorCobrarDto account = getEmpresaService().findCuentaPorCobrar(FilterBuilders.eq("e.venta_id", venta.getId()));

				if (account != null) {

					List<CuentaPorCobrarMovimientoDto> accountMovements = getEmpresaService().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cuenta_id", account.getId()),
							CollectionUtils.toList(Order.asc("e.parcialidad")), -1, -1);

					if (accountMovements.size() > 0) {

						CreditTicketDialog creditDialog = new CreditTicketDialog(getFrame(), venta, accountMovements);

						if (creditDialog.showDialog() && creditDialog.getSelectedPayment() != null) {
							CuentaPorCobrarMovimientoDto movement = creditDialog.getSelectedPayment();
							payment = getEmpresaService().findCobroRealizado(FilterBuilders.byId(movement.getCobroRealizadoId()));
							movements = getEmpresaService().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cobrorealizado_id", payment.getId()),
									CollectionUtils.toList(Order.asc("e.id")), -1, -1);
						}
					}
				}
			}

			// Renders either the sale ticket or the payment receipt and hands the text to the
			// printer built from it, with the sale attached as mail content.
			String context = payment == null ? VentaCfdiHelper.renderSaleTicket(company, getEmpresaService(), venta)
					: VentaCfdiHelper.renderPaymentReceipt(company, getEmpresaService(), payment, movements);
			printer = VentaCfdiHelper.createPrinterFromContext(getFrame(), getPrintContext(), new SaleMailContent(venta), context);
		}

		if (openDrawer && !"Crédito".equals(venta.getMetodoPago())) {

			if (printer == null) {
				printer = VentaCfdiHelper.createTicketPrinter(getFrame(), getSession(), getEmpresaService());
			}

			if (printer != null) {
				printer.beep();
			}
		}

		barcodeField.requestFocus();

	}

	/**
	 * Opens the exchange and return dialog after a permission check. It needs an open cash cut and
	 * no sale on screen, and it prints the resulting document using the same rules as a sale.
	 */
	final void returnSale() {

		if (!checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		// El usuario debe tener privilegios de generar devoluciones
		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "ROL_PDV_ESPECIAL_DEVOLVER_VENTAS");
		dialog.setFormTitle("Permiso para Devolver Ventas");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		ExchangeReturnDialog returnDialog = new ExchangeReturnDialog(getFrame(), getEmpresaService(), getOperationService(), selectedTerminal, openCashCut, warehouses, warehouse.getId());

		if (returnDialog.showDialog()) {
			int returnId = returnDialog.getDevolucionId();
			VentaDto venta = getEmpresaService().findVenta(FilterBuilders.byId(returnId));
			printTicket(venta, true, VentaCfdiHelper.paymentMethodMatches(venta, PaymentFormCatalog.cash.getDescription()), false);
		}

		barcodeField.requestFocus();

	}

	/**
	 * The sale is already stored as a temporary ticket by refreshTotals, so holding it only
	 * reloads the waiting list, which now includes it, and clears the screen without cancelling
	 * the ticket.
	 */
	final void putOnHold() {

		if (!hasTerminal()) {
			return;
		}

		if (!checkSaleInProgress()) {
			return;
		}

		// Solicita acceso al usuario
		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "ROL_PDV_ESPECIAL_PONER_VENTAS_EN_ESPERA");
		dialog.setFormTitle("Permiso para Poner Ventas en Espera");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		// Solicita la confirmación
		if (dialog.isAuthorized()) {
			// Confirmation is asked only when the permission dialog reports that the user was
			// authorized.
			if (JOptionPane.showConfirmDialog(getFrame(), "¿Poner venta espera?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
		}

		heldTickets = getEmpresaService().findTicketsTemporales(CollectionUtils.toList(FilterBuilders.eqOrIsNull("e.terminal_id", selectedTerminal.getId()), FilterFactory.eq("e.folioi", 0)),
				CollectionUtils.toList(Order.asc("e.creacion")), -1, -1);
		resumeButton.setText("F10 - En Espera: " + Integer.toString(heldTickets.size()));
		heldTicket = null;
		discardSale(false);
		barcodeField.requestFocus();

	}

	/**
	 * Shows the waiting tickets and loads the chosen one into the table. Its price list is
	 * restored without repricing, and refreshTotals(false) is used because the lines are already
	 * stored.
	 */
	final void resumeHeldSale() { // Notar que éste metodo no requiere una caja abierta

		if (!hasTerminal()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		if (heldTickets.size() == 0) {
			return;
		}

		// Desplegar la selección de ventas en espera
		PojoTable table = new PojoTable(TicketTemporalDto.class,
				new PojoColumn[]{new DefaultPojoColumn("nombre", "Ticket"), new DefaultPojoColumn("total", "Total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
						new DefaultPojoColumn("noProductos", "Prods", "Número de productos")},
				false, false);

		table.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
		table.getTableHeader().setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
		table.setRowHeight(25);
		table.setSortingType(PojoTable.SORTING_DISABLED);
		// The dialog's table is backed by heldTickets itself, so the selected row index is the
		// index removed below.
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(heldTickets));
		table.setRowSelectionInterval(0, 0);
		table.getColumnModel().getColumn(1).setMinWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setMaxWidth(100);
		table.getColumnModel().getColumn(2).setMinWidth(60);
		table.getColumnModel().getColumn(2).setPreferredWidth(60);
		table.getColumnModel().getColumn(2).setMaxWidth(60);

		PojoSelectDialog dialog = new PojoSelectDialog<>(getFrame(), table);
		dialog.setTitle("Ventas en Espera");
		dialog.setFormTitle("Ventas en Espera");
		dialog.setHeaderMessage("Seleccione una venta");
		dialog.initDialog();
		dialog.setSize(600, 400);

		if (!dialog.showDialog()) {
			return;
		}

		// Any temporary ticket still referenced is cancelled before it is replaced by the resumed
		// one.
		if (heldTicket != null) {
			getOperationService().cancelVenta(heldTicket.getId());
		}

		heldTicket = heldTickets.remove(table.getSelectedRow());
		sellerLabel.setText(heldTicket.getNombre());
		resumeButton.setText("F10 - En Espera: " + Integer.toString(heldTickets.size()));

		// Selecting the ticket's price list with events off keeps applyPriceList from repricing
		// lines that already carry their saved prices.
		for (int x = 0; x < priceListCombo.getItemCount(); x++) {
			if (((NamedObject) priceListCombo.getItemAt(x)).getId() == heldTicket.getListaPreciosId()) {
				priceListCombo.setEventEnabled(false);
				priceListCombo.setSelectedIndex(x);
				priceListCombo.setEventEnabled(true);
				break;
			}
		}

		List<ProductoVentaInfoSupportDto> products = VentaJsonUtils.parseProducts(heldTicket.getProductos());
		getSalesTable().getPojoModel().setDataSource(new LocalListPojoDataSource(products));

		refreshTotals(false);

		if (getSalesTable().getRowCount() > 0) {
			int row = getSalesTable().getRowCount() - 1;
			getSalesTable().setRowSelectionInterval(row, row);
			getSalesTable().scrollRectToVisible(new Rectangle(getSalesTable().getCellRect(row, 0, true)));
		}

		barcodeField.requestFocus();

	}

	/**
	 * Invoices a chosen sale. An existing income document is used as is; otherwise a customer, the
	 * fiscal regimes, MXN currency and the branch's series are gathered for a new invoice dialog.
	 * Stamping and sending then run on a separate thread while a progress dialog is shown.
	 */
	final void invoiceSale() {

		if (selectedTerminal == null) {
			showMessage("La terminal no ha sido asignada");
			return;
		}

		InvoiceSalesDialog invoiceDialog = new InvoiceSalesDialog(getFrame(), getEmpresaService(), getOperationService(), selectedTerminal, false);

		if (!invoiceDialog.resetDefaults()) {
			return;
		}

		boolean printSales = invoiceDialog.isPrintSelected();
		boolean sendSales = invoiceDialog.isSendSelected();
		VentaDto sale = invoiceDialog.getSelectedSale();
		IngresoDto income = invoiceDialog.getSelectedIncome();

		if (income == null) {

			// Obtiene los clientes disponibles
			List<PersonaDto> clients = getEmpresaService().findPersonas(FilterBuilders.eq("e.cliente", true), CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);

			// The sale's own customer is used when it appears among the client list; otherwise the
			// user must pick one, and cancelling stops the invoice.
			PersonaSelectDialog clientDialog = new PersonaSelectDialog(getFrame(), getGlobalService(), getEmpresaService(), getOperationService(), clients, true);
			clientDialog.setTitle("Seleccionar Cliente");
			clientDialog.setFormTitle("Seleccionar Cliente");
			clientDialog.setHeaderMessage("Seleccione el cliente para generar el nuevo CFDI");

			PersonaDto cliente = sale.getClienteId() == 0 ? null : clients.stream().filter(c -> c.getId() == sale.getClienteId()).findFirst().orElse(null);

			if (cliente == null) {

				if (!clientDialog.showDialog()) {
					return;
				}

				cliente = clientDialog.getSelectedPersona();
			}

			// Obtiene la información necesaria para abrir el diálogo de facturación
			if (fiscalRegimes.size() == 0) {
				// Missing fiscal regimes or a missing series for the branch end the action with a
				// RuntimeException, not a message dialog.
				throw new RuntimeException("No se ha configurado ningún régimen fiscal en Datos Fiscales");
			}

			// The MXN currency is looked up once and kept for later invoices.
			if (currency == null) {
				currency = getGlobalService().findMonedaByCode("MXN");
			}

			SerieConfig serie = seriesByBranch.get(selectedTerminal.getSucursalId());

			if (serie == null) {
				throw new RuntimeException("No se ha definido la configuración de series para ésta sucursal");
			}

			// Obtiene la información necesaria para la creación del CFDI
			NuevaFacturaDialog facturaDialog = new NuevaFacturaDialog(getFrame(), getEmpresaService(), getOperationService(), fiscalRegimes, satCatalogs.getInvoiceTaxes(),
					CollectionUtils.toList(sale), clients, serie, currency, cliente, canGiveDiscounts, true, sale.getFolio(), null);

			if (!facturaDialog.isFormValid()) { // Revisa si el usuario canceló la operación
				return;
			}

			income = facturaDialog.getIngreso();
		}

		// Realizar la creación de manera asíncrona
		ProgressDialog progressDialog = new ProgressDialog(getFrame(), false);
		// The task receives this panel, the income, the progress dialog and the print and send
		// choices; the thread is named so it can be told apart from others.
		Thread generateThread = new Thread(new InvoiceAndSendTask(this, income, progressDialog, printSales, sale, sendSales));
		generateThread.setName("TimbrarVentaThread");
		generateThread.start();
		progressDialog.updateTitleAndMessages("Facturación", "Generación de CFDI");

	}

	/**
	 * Clears the table, total, change and ticket reference. With askUser the user must confirm,
	 * and the temporary ticket is cancelled on the server. Without askUser the ticket is left as
	 * is, which the checkout and hold paths rely on.
	 */
	void discardSale(boolean askUser) {

		if (getSalesTable().getRowCount() > 0) {

			if (askUser) {
				int option = JOptionPane.showConfirmDialog(getFrame(), "¿Desea eliminar la venta en proceso?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE);

				if (option != JOptionPane.OK_OPTION) {
					barcodeField.requestFocus();
					return;
				}

				if (heldTicket != null) {
					getOperationService().cancelVenta(heldTicket.getId());
				}

			}

			heldTicket = null;
			sellerLabel.setText(Roles.getCurrentUserName());
			getSalesTable().getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));

			// The assignment inside the call resets currentTotal to zero and shows the same value.
			totalLabel.setText(FormatUtils.MillionFormatSixDigits.format(currentTotal = NumericUtils.ZERO));
			changeLabel.setText(FormatUtils.MillionFormatSixDigits.format(NumericUtils.ZERO));
		}

	}

	/**
	 * Cancels a completed sale chosen in a dialog after a permission check, then prints the result
	 * using the same drawer rule as a sale.
	 */
	void cancelSale(boolean isPrint) {

		if (!checkNoSaleInProgress()) {
			return;
		}

		// Solicita la autorización de acuerdo a los privilegios que tenga
		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "ROL_PDV_ESPECIAL_CANCELAR_VENTAS");
		dialog.setFormTitle("Permiso para Cancelar Ventas");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		CancelSaleDialog cancelDialog = new CancelSaleDialog(getFrame(), getEmpresaService(), getOperationService(), selectedTerminal);

		if (cancelDialog.isConfirmed()) {

			VentaDto venta = cancelDialog.getSale();
			printTicket(venta, true, VentaCfdiHelper.paymentMethodMatches(venta, PaymentFormCatalog.cash.getDescription()), isPrint);

		}

	}

	/**
	 * Opens a new cash cut for a terminal without a master box. The payment dialogs are dropped
	 * afterwards so they are rebuilt with the rate entered here.
	 */
	final void openCashBox() {

		if (!hasTerminal()) {
			return;
		}

		if (selectedTerminal.getCajaMaestraId() > 0) {
			showMessage("La terminal indica caja maestra, ingrese a esta pantalla una vez abierta la caja maestra");
			return;
		}

		if (openCashCut != null) {
			showMessage("La caja ya fué abierta");
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		OpenCashDialog openDialog = new OpenCashDialog(getFrame(), getOperationService(), selectedTerminal.getId());
		openDialog.setFormTitle("Abrir Caja: " + cashBoxLabel.getText() + " (" + typeLabel.getText() + ")");

		if (openDialog.showDialog()) {

			// The new cut is read back by the id the dialog returns, so openCashCut holds the
			// stored record.
			openCashCut = getEmpresaService().findVentaCaja(CollectionUtils.toList(FilterFactory.eq("e.id", openDialog.getCajaId())));
			exchangeRateUsd = openDialog.getTipoCambio();
			checkoutDialog = null;
			creditCheckoutDialog = null;

			cashBoxLabel.setForeground(Color.green);
			typeLabel.setForeground(Color.green);
		}

		barcodeField.requestFocus();

	}

	/**
	 * Shows the pre-cut list for the open cut after a permission check; it needs no sale on
	 * screen.
	 */
	final void printPreCut() {

		if (!checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "ROL_PDV_ESPECIAL_REALIZAR_PRECORTES");
		dialog.setFormTitle("Permiso para Realizar PreCortes");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		PreCorteListPanel listDialog = new PreCorteListPanel(getFrame(), getPrintContext(), getEmpresaService(), getOperationService(), getReportService(), company, openCashCut,
				canGiveDiscounts);
		listDialog.showDialog();

		barcodeField.requestFocus();

	}

	/**
	 * Runs the cash cut for a terminal without a master box, then shows the payments of that cut.
	 * openCashCut is cleared only after the payments panel has used its id.
	 */
	final void closeCashBox() {

		if (!hasTerminal()) {
			return;
		}

		if (selectedTerminal.getCajaMaestraId() > 0) {
			showMessage("La terminal indica caja maestra, solo cierre la pantalla");
			return;
		}

		if (!checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		CashCutDialog cashDialog = new CashCutDialog(getFrame(), getEmpresaService(), getOperationService(), openCashCut, false);

		if (cashDialog.showDialog()) {

			cashBoxLabel.setForeground(Color.red);
			typeLabel.setForeground(Color.red);

			PaymentsPanel paymentsPanel = new PaymentsPanel(getFrame(), getPrintContext(), getEmpresaService(), getOperationService(), getReportService(), company, 0,
					openCashCut.getId(), canGiveDiscounts);
			paymentsPanel.showDialog();

			openCashCut = null;

		}

	}

	/**
	 * Reopens the most recent cash cut of this terminal, newest by opening time, after a
	 * confirmation, a permission check and a written reason. It throws when no cut exists or when
	 * the latest one is still open.
	 */
	final void reopenCashCut() {

		if (!hasTerminal()) {
			return;
		}

		if (selectedTerminal.getCajaMaestraId() > 0) {
			showMessage("La terminal indica caja maestra, ingrese a esta pantalla una vez abierta la caja maestra");
			return;
		}

		if (openCashCut != null) {
			showMessage("La caja sigue abierta");
			return;
		}

		List<Filter> filters = new ArrayList<>();
		filters.add(FilterFactory.eq("e.caja_id", selectedTerminal.getId()));
		filters.add(FilterFactory.eq("e.tipo", 1));
		List<VentaCajaDto> cashes = getEmpresaService().findVentasCaja(filters, CollectionUtils.toList(Order.desc("e.apertura")), 1, -1);

		if (cashes.size() == 0) {
			throw new RuntimeException("No existen cortes de caja aún para ésta terminal");
		}

		VentaCajaDto cashCut = cashes.get(0);

		if (cashCut.getCierre() == null) {
			throw new RuntimeException("El último corte de caja no ha sido cerrado");
		}

		// The format shows the cut number, the opening day, month and time, and the closing time.
		// The positional indexes let both date arguments be used several times.
		int confirmation = JOptionPane.showConfirmDialog(getFrame(),
				String.format("El corte de caja #%1$s del día %2$te/%2$tb %2$tH:%2$tM con cierre a las %3$tH:%3$tM es el último, ¿desea reabrirlo?", cashCut.getNumero(), cashCut.getApertura(),
						cashCut.getCierre()),
				"Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (confirmation != JOptionPane.OK_OPTION) {
			return;
		}

		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "ROL_PDV_ESPECIAL_REABRIR_CORTE_CAJA");
		dialog.setFormTitle("Permiso para Reabrir Corte de Caja");

		if (dialog.checkLicense() == false) {
			return;
		}

		TextCaptureDialog textDialog = new TextCaptureDialog(getFrame(), 5, 1024);
		textDialog.setTitle("Capturar Motivo");
		textDialog.setFormTitle("Capturar Motivo");

		// The reason is saved on the cut, and that cut becomes the open one with its stored USD
		// rate. Cancelling the text dialog leaves the box closed.
		if (textDialog.showWithText(null)) {
			getOperationService().setVentaObservacion(cashCut.getId(), textDialog.getText());

			openCashCut = cashCut;
			exchangeRateUsd = openCashCut.getTipoCambioUsd();
			checkoutDialog = null;
			creditCheckoutDialog = null;

			cashBoxLabel.setForeground(Color.green);
			typeLabel.setForeground(Color.green);
		}

		barcodeField.requestFocus();

	}

	/**
	 * Lets the user choose an attribute set for the selected line's group, or "<Sin Atributos>"
	 * (id 0). The stock is recomputed for that choice and the ticket is saved.
	 */
	final void assignAttributes() {

		int row = getSalesTable().getSelectedRow();

		if (row < 0) {
			return;
		}

		ProductoVentaInfoSupportDto dto = (ProductoVentaInfoSupportDto) getSalesTable().getPojoModel().getPojo(row);

		if (dto.getGrupoId() == 0) {
			showMessage("El producto no tiene asignado un grupo de atributos");
			return;
		}

		// Attribute options of a group are queried once, sorted by description, and each keeps its
		// attributes as a JSON object.
		if (!attributeCache.containsKey(dto.getGrupoId())) {
			List<NamedObject> attributes = getEmpresaService().findEntidadesAtributo(FilterBuilders.eq("e.grupo_id", dto.getGrupoId()), CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1)
					.stream().map(at -> new NamedObject(at.getId(), at.getDescripcion(), new JSONObject(at.getAtributos()))).collect(Collectors.toList());

			// Se agrega al cache
			attributeCache.put(dto.getGrupoId(), attributes);
		}

		List<NamedObject> select = new ArrayList<>();
		select.add(new NamedObject(0, "<Sin Atributos>"));
		select.addAll(attributeCache.get(dto.getGrupoId()));

		ListSelectorDialog<NamedObject> dialog = new ListSelectorDialog<>(getFrame(), select);
		dialog.setTitle("Selector de Atributos");
		dialog.setFormTitle("Grupo: " + dto.getGrupo());
		dialog.setHeaderMessage("Indique solo una opción");
		dialog.initDialog();
		dialog.setSize(450, 450);

		if (dialog.showSelector()) {

			// The "<Sin Atributos>" entry carries no object, so the stock is computed with null
			// attributes, the entity id becomes 0 and the cached values are cleared.
			JSONObject attributes = (JSONObject) (dialog.getSelected()).getObject();

			BigDecimal existencia = getEmpresaService().calcularDecimalPorJson(dto.getId(), warehouse.getId(), "", attributes);

			dto.setEntidadId(dialog.getSelected().getId());
			dto.setValoresCache(dialog.getSelected().getId() > 0 ? dialog.getSelected().getName() : null);
			dto.setExistencia(existencia);

			getSalesTable().getPojoModel().replacePojo(dto, row);
			refreshTotals(true);

		}

	}

	/**
	 * Lists the sales of the open cut after a permission check; a terminal under a master box sees
	 * only its own sales.
	 */
	final void viewSales() {

		if (!hasTerminal()) {
			return;
		}

		if (!checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "PDV_PERMISO_VER_VENTAS_REALIZADAS");
		dialog.setFormTitle("Permiso para Ver Ventas Realizadas");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		List<Filter> filters = new ArrayList<>();
		filters.add(FilterFactory.eq("e.ventacaja_id", openCashCut.getId()));

		if (selectedTerminal.getCajaMaestraId() > 0) {
			filters.add(FilterFactory.eq("e.terminal_id", selectedTerminal.getId()));
		}

		List<VentaDto> sales = getEmpresaService().findVentas(filters, CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);

		SalesViewerDialog salesDialog = new SalesViewerDialog(getFrame(), getEmpresaService(), allowSaleEdit, canGiveDiscounts, sales);

		if (selectedTerminal.getCajaMaestraId() == 0) {
			salesDialog.setFormTitle("Todas las Ventas Realizadas en para la Caja: " + selectedTerminal.getNombre());
		} else {
			salesDialog.setFormTitle("Ventas Realizadas por la Terminal: " + selectedTerminal.getNombre() + ", cargadas a la Caja: " + selectedTerminal.getCajaMaestra());
		}

		salesDialog.showDialog();

		barcodeField.requestFocus();

	}

	/**
	 * Opens the inventory movement dialog for the open cut, limited to the configured warehouse
	 * and passing the unknown-product, leading-zero and entry settings.
	 */
	final void addInventoryEntry() {

		if (!checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "PDV_PERMISO_REALIZAR_INGRESO_INVENTARIO");
		dialog.setFormTitle("Permiso para Realizar Ingreso al Inventario");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		MovementInventoryDialog movementDialog = new MovementInventoryDialog(getFrame(), getSession(), getEmpresaService(), getOperationService(), satCatalogs, openCashCut.getId(),
				allowUnknownProducts, barcodeField.isStripLeadingZeros(), allowInventoryEntry, CollectionUtils.toList(warehouse), warehouse.getId());
		movementDialog.showDialog();

		barcodeField.requestFocus();

	}

	/**
	 * Records a payment into the open cut. The receipt follows the printMode rules, and beep is
	 * called on a printer in every case where a printer can be built.
	 */
	final void addPayment() { // Agregar abono

		if (!checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		IngresoCajaDialog paymentDialog = new IngresoCajaDialog(getFrame(), getEmpresaService(), getOperationService(), openCashCut, "Entrada", true);
		paymentDialog.setTitle("Nuevo Abono");
		paymentDialog.setFormTitle("Nuevo Abono");

		if (paymentDialog.showDialog()) {

			int idMovement = paymentDialog.getResultId();
			ReceiptPrinter printer = null;

			boolean doPrint = true;

			if ("No Imprimir".equals(printMode)) {
				doPrint = false;
			} else if ("Preguntar".equals(printMode)) {
				int confirmation = JOptionPane.showConfirmDialog(getFrame(), "¿Desea imprimir el ticker del abono realizado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				doPrint = confirmation == JOptionPane.OK_OPTION;
			}

			if (doPrint) {
				VentaMovimientoDto dto = getEmpresaService().findVentaMovimiento(CollectionUtils.toList(FilterFactory.eq("e.id", idMovement)));
				CobroRealizadoDto box = getEmpresaService().findCobroRealizado(FilterBuilders.byId(dto.getCobroRealizadoId()));

				List<CuentaPorCobrarMovimientoDto> movements = getEmpresaService().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cobrorealizado_id", box.getId()),
						CollectionUtils.toList(Order.asc("e.id")), -1, -1);
				String context = VentaCfdiHelper.renderPaymentReceipt(company, getEmpresaService(), box, movements);
				printer = VentaCfdiHelper.createPrinterFromContext(getFrame(), getPrintContext(), null, context);

			}

			if (printer == null) {
				printer = VentaCfdiHelper.createTicketPrinter(getFrame(), getSession(), getEmpresaService());
			}

			if (printer != null) {
				printer.beep();
			}

		}

		barcodeField.requestFocus();

	}

	/**
	 * Shows the money entries of the open cut; showExits below is the same with "Salida".
	 */
	final void showEntries() {

		if (!checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		CashBoxMovementsPanel movements = new CashBoxMovementsPanel(getFrame(), getPrintContext(), company, openCashCut, printMode, "Entrada");
		movements.setTitle("Entradas de Dinero a la Caja de Ventas");
		movements.setFormTitle("Movimientos de Entrada");
		movements.showDialog();
		barcodeField.requestFocus();

	}

	final void showExits() {

		if (!checkCashBoxOpen()) {
			return;
		}

		if (!checkNoSaleInProgress()) {
			return;
		}

		CashBoxMovementsPanel movements = new CashBoxMovementsPanel(getFrame(), getPrintContext(), company, openCashCut, printMode, "Salida");
		movements.setTitle("Salidas de Dinero a la Caja de Ventas");
		movements.setFormTitle("Movimientos de Salida");
		movements.showDialog();
		barcodeField.requestFocus();

	}

	/**
	 * Prints the sale on screen as a temporary ticket after a permission check. It relies on
	 * heldTicket being set whenever the table has rows, which refreshTotals and resumeHeldSale
	 * keep.
	 */
	final void printHeldTicket(boolean isPrint) {

		// Debe existir una venta iniciada
		if (!checkSaleInProgress()) {
			return;
		}

		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "ROL_PDV_ESPECIAL_IMPRIMIR_TICKETS_EN_PROCESO");
		dialog.setFormTitle("Permiso para Imprimir Tickets en Proceso");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		String context = VentaCfdiHelper.renderTemporaryTicket(company, getEmpresaService(), heldTicket.getId());
		VentaCfdiHelper.createPrinterFromContext(getFrame(), getPrintContext(), new TicketMailContent(this.heldTicket), context);

	}

	/**
	 * Works only when the company setting for the drawer exists and the user passes the permission
	 * check; then beep is called on the ticket printer.
	 */
	final void openDrawer() {

		if (getEmpresaService().existePorClave("__712__") == false) {
			showMessage("El cajón de dinero no está configurado para abrirse");
			return;
		}

		PermissionDialog dialog = new PermissionDialog(getFrame(), getGlobalService(), "ROL_PDV_ESPECIAL_ABRIR_CAJON_DINERO");
		dialog.setFormTitle("Permiso para Abrir Cajón de Dinero");

		if (dialog.checkLicense() == false) {
			barcodeField.requestFocus();
			return;
		}

		ReceiptPrinter printer = VentaCfdiHelper.createTicketPrinter(getFrame(), getSession(), getEmpresaService());

		if (printer != null) {
			printer.beep();
		}

	}

	/**
	 * The error dialog is built once. The barcode text is selected before it is shown, so the next
	 * scan replaces it, and focus returns to the field afterwards.
	 */
	private void showMessage(String text) {

		if (messageDialog == null) {
			messageDialog = new ErrorDialog(getFrame());
		}

		barcodeField.selectAll();
		barcodeField.requestFocus();
		messageDialog.showError(text);
		barcodeField.requestFocus();

	}

	/**
	 * Looks up a product by exact code, then by exact internal code, then by description
	 * containing the text, skipping disabled products. One match is taken directly, several open a
	 * selector, and none may open a new product form. The result gets its stock and cached prices.
	 */
	private ProductoDto findProductByCode(String code) {

		boolean atDialog = false;

		// Se busca por código del producto o por el concepto
		List<ProductoDto> products = getEmpresaService().findProductos(Filters.on().eq("e.codigo", code).eq("e.deshabilitado", false).get(), Orders.on().asc("e.codigo").get(), -1, -1);

		if (products.size() == 0) {
			products = getEmpresaService().findProductos(Filters.on().eq("e.codigointerno", code).eq("e.deshabilitado", false).get(), Orders.on().asc("e.codigointerno").get(), -1, -1);

			// The description search runs only for text longer than two characters.
			if (products.size() == 0 && code.length() > 2) {
				products = getEmpresaService().findProductos(Filters.on().con("e.descripcion", code).eq("e.deshabilitado", false).get(), Orders.on().asc("e.descripcion").get(), -1, -1);
			}

		}

		// One match is used as is; with more than one the user picks from the selector.
		ProductoDto selectedProduct = products.size() == 1 ? products.get(0) : null;

		// Varios resultados, el usuario selecciona el producto
		if (selectedProduct == null && products.size() > 1) {

			// The selector is built once with all warehouses and reused for later searches.
			if (productSearchDialog == null) {

				List<AlmacenProductoDto> warehouses = getEmpresaService().findAlmacenesProducto(null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);

				productSearchDialog = new ProductoSelectorDialog(getFrame(), getEmpresaService(), warehouses, satCatalogs.getInvoiceTaxes(), showStock);
			}

			for (ProductoDto product : products) {

				// El selector muestra el costo de compra, se le asigna el precio de venta con impuestos
				product.setCostoCompra(product.getCostoVenta());

				// The selector shows costoCompra, so it is overwritten with the sale price
				// including taxes. For example, 100.00 with a 16 percent transferred tax becomes
				// 116.00, with each tax amount rounded to two decimals.
				if (product.isIncluyeImpuestos() == false) {

					List<String> taxes = TaxUtils.getProductTaxCodes(product);
					BigDecimal totalTaxes = NumericUtils.ZERO;

					for (ImpuestoDto impuesto : satCatalogs.getInvoiceTaxes()) {
						if (taxes.contains(impuesto.getNombreUnico())) {

							BigDecimal amount = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(product.getCostoCompra(), impuesto.getPorcentaje()));

							if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
								totalTaxes = CfdiReportUtils.sumAmounts(totalTaxes, amount);
							} else {
								totalTaxes = CfdiReportUtils.subtractAmounts(totalTaxes, amount);
							}

						}
					}

					// Agrega los impuestos
					product.setCostoCompra(NumericUtils.bgAdd(product.getCostoCompra(), totalTaxes));

				}

			}

			// Cancelling the selector returns null without a message.
			if (productSearchDialog.loadPriceList(products, warehouse.getId(), true) == false) {
				return null;
			}

			atDialog = true;
			selectedProduct = productSearchDialog.getSelectedProducto();
		}

		if (selectedProduct == null) {

			// With no match and unknown products not allowed, the user is told and nothing is
			// added.
			if (allowUnknownProducts == false) {
				showMessage("No se encontró ningun producto");
				return null;
			}

			// Asigna los catálogos
			List attributes = getEmpresaService().listNombresCampos();
			List integrates = getEmpresaService().listNombresCamposAlternos();
			List warehouses = getEmpresaService().listNombresCamposExtra();
			List<ProductoDto> nonServiceProducts = getEmpresaService().findProductos(CollectionUtils.toList(FilterFactory.notEq("e.tipo", "Servicio")),
					CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);

			// Prepara la información
			ProductoDto product = new ProductoDto();

			// The new product starts from the scanned code with empty texts, zero prices, tracked
			// inventory and no taxes included in its price.
			product.setCodigo(code);
			product.setUnidad("");
			product.setDescripcion("");
			product.setTipo("Producto");
			product.setSeccion("");
			product.setFamilia("");
			product.setMinimo(NumericUtils.ZERO);
			product.setMaximo(NumericUtils.ZERO);
			product.setInventario(true);
			product.setPerecedero(false);
			product.setCostoCompra(NumericUtils.ZERO);
			product.setCostoVenta(NumericUtils.ZERO);
			product.setDeshabilitado(false);
			product.setIncluyeImpuestos(false);
			product.setMetodoInventario("PEPS");
			product.setPareto(null);

			// Asigna los impuestos predeterminados
			JSONArray taxes = new JSONArray();
			// Only taxes marked as default for lines are attached, under the "imps" key of the
			// extra JSON; with none, extra stays null.
			for (ImpuestoDto impuesto : satCatalogs.getInvoiceTaxes()) {
				if (impuesto.isPredeterminadoEnPartidas()) {
					taxes.put(impuesto.getNombreUnico());
				}
			}

			product.setExtra(taxes.length() > 0 ? new JSONObject().put("imps", taxes).toString() : null);

			// Espera la información
			ProductForm form = new ProductForm(getFrame(), getSession(), getOperationService(), satCatalogs, attributes, integrates, warehouses, nonServiceProducts, product);
			form.setTitle("Produco Inexistente");
			form.setFormTitle("El Producto no Existe, Agregar Producto");

			// Closing the form without saving returns null and nothing is added.
			if (!form.loadProduct()) {
				return null;
			}

			selectedProduct = product;
		} else {

			// Disabled products and products marked as not for sale are refused with a message.
			if (selectedProduct.isDeshabilitado()) {
				showMessage("El producto está deshabilitado: " + selectedProduct.getDescripcion());
				return null;
			}

			if (selectedProduct.isNoSeVende()) {
				showMessage("El producto está marcado como no se vende: " + selectedProduct.getDescripcion());
				return null;
			}

		}

		// When the product came from the selector this lookup is skipped, and minimo keeps its
		// value. Otherwise minimo is replaced by the stock of the configured warehouse with no
		// entity, or zero when no stock record exists.
		if (atDialog == false) {

			List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.producto_id", selectedProduct.getId()));
			filters.add(FilterFactory.eq("e.almacen_id", warehouse.getId()));
			filters.add(FilterFactory.isNull("e.entidad_id"));
			ExistenciaProductoDto exists = getEmpresaService().findExistencia(filters);
			selectedProduct.setMinimo(exists != null ? exists.getExistencia() : NumericUtils.ZERO);

		}

		// Se cargan los precios del producto
		updatePriceCache(selectedProduct);

		return selectedProduct;

	}

	/**
	 * Reprices every line with the general discount and saves once at the end; it does nothing
	 * before the table exists or while it is empty.
	 */
	private void recalculateAll() {

		// Recalcula todos los totales
		if (getSalesTable() == null || getSalesTable().getRowCount() == 0) {
			return;
		}

		for (int x = 0; x < getSalesTable().getRowCount(); x++) {
			ProductoVentaInfoSupportDto dto = (ProductoVentaInfoSupportDto) getSalesTable().getPojoModel().getPojo(x);
			recalculateLine(dto, true);
			getSalesTable().getPojoModel().updatePojo(dto);
		}

		refreshTotals(true);

	}

	/**
	 * Recomputes one line. The amount is quantity times price, rounded to two decimals. The
	 * discount is optionally reset to the general percentage of that amount. Each tax is a
	 * percentage of the amount after discount, and the total adds the net tax to that base.
	 */
	private void recalculateLine(ProductoVentaInfoSupportDto dto, boolean recalculateDiscount) {

		// For example, 3 at 10.50 gives 31.50.
		dto.setSubtotal(CfdiReportUtils.round2(NumericUtils.bgMuliply(dto.getCantidad(), dto.getPrecio())));

		// Aplica el porcentaje de descuento general sobre el importe
		if (recalculateDiscount) {
			// A 10 percent discount on 31.50 gives 3.15, so the base below is 28.35.
			BigDecimal percentage = NumericUtils.safeBg(discountField.getValue());
			dto.setDescuento(CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(dto.getSubtotal(), percentage)));
		}

		BigDecimal base = NumericUtils.bgDel(dto.getSubtotal(), dto.getDescuento());

		// ultimoPrecio follows the current price whenever the two differ.
		if (Helper.isDiff(dto.getUltimoPrecio(), dto.getPrecio())) {
			dto.setUltimoPrecio(dto.getPrecio());
		}

		// Se recalculan los impuestos
		dto.setImpuestos(NumericUtils.ZERO);

		// Continuing the example, a 16 percent transferred tax on 28.35 is 4.536, rounded to 4.54.
		// A withheld tax would subtract instead. The total is 28.35 + 4.54 = 32.89.
		for (String nombreUnico : dto.getImpuestosJson().keySet()) {

			JSONObject tax = dto.getImpuestosJson().getJSONObject(nombreUnico);
			BigDecimal value = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(base, tax.getBigDecimal("por")));

			if (CfdiReportUtils.isTrasladoType(tax.getString("t"))) {
				dto.setImpuestos(CfdiReportUtils.sumAmounts(dto.getImpuestos(), value));
			} else {
				dto.setImpuestos(CfdiReportUtils.subtractAmounts(dto.getImpuestos(), value));
			}

			// Se actualizan las propiedades
			tax.put("v", value);
			// The tax JSON keeps the amount and base of each tax so the saved ticket and the
			// checkout receive them.
			tax.put("b", base);
		}

		dto.setTotal(NumericUtils.bgAdd(base, dto.getImpuestos()));

	}

	/**
	 * Sums the line totals into currentTotal and shows it. With saveChanges it also stores the
	 * sale as a temporary ticket: it creates the ticket on first use, writes the lines while any
	 * remain, and cancels the ticket once the table is empty.
	 */
	private void refreshTotals(boolean saveChanges) {

		currentTotal = NumericUtils.ZERO;

		for (int x = 0; x < getSalesTable().getRowCount(); x++) {
			ProductoVentaInfoSupportDto dto = (ProductoVentaInfoSupportDto) getSalesTable().getPojoModel().getPojo(x);
			currentTotal = NumericUtils.bgAdd(currentTotal, dto.getTotal());
		}

		totalLabel.setText(FormatUtils.MillionFormatSixDigits.format(currentTotal));

		if (saveChanges) {

			try {

				if (heldTicket == null) { // Crea el ticket en espera

					// The ticket's name is the user name plus the current time formatted by
					// HourMinuteSecondFormat, and it also becomes the seller label.
					String vendedor = Roles.getCurrentUserName() + " - " + FormatUtils.HourMinuteSecondFormat.format(new Date());
					int precioId = ((NamedObject) priceListCombo.getSelectedItem()).getId();
					int id = getOperationService().saveConfiguracionVenta(false, vendedor, selectedTerminal.getSucursalId(), selectedTerminal.getId(), 0, 0, Roles.getCurrentUserName(), 0,
							true, precioId, false, false);

					heldTicket = getEmpresaService().findTicketTemporal(FilterBuilders.byId(id));
					sellerLabel.setText(vendedor);
				}

				// Se guardan los productos y sus cantidades
				if (getSalesTable().getRowCount() > 0) {
					// The ticket is stored with the lines as JSON, the row count and the current
					// total.
					JSONObject json = VentaJsonUtils.productsToJson(getSalesTable());
					getOperationService().addVentaDetalle(heldTicket.getId(), json, getSalesTable().getRowCount(), currentTotal);
				} else {
					// An emptied table cancels the stored ticket, so the next added line creates a
					// fresh one.
					getOperationService().cancelVenta(heldTicket.getId()); // Elimina el registro
					heldTicket = null;
					sellerLabel.setText(Roles.getCurrentUserName());
				}

			} catch (Exception e) {
				// Errors while saving are printed and not rethrown, so the screen keeps its lines
				// even when the ticket was not stored.
				e.printStackTrace();
			}

		}

	}

}
