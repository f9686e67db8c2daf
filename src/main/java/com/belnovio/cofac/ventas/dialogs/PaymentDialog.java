/*
 * Collects payment for a point-of-sale sale in a modal form and records it through RecordService.
 * loadSale is the entry point: it resets every widget, sums the line items into subtotal,
 * discount, tax and total, and then either shows the dialog or, for pending and cancelled sales,
 * confirms at once. The widgets built in createContent feed updateChange, which recomputes the
 * amount paid and the change when the currency changes. Up to five PaymentInputPanel tabs split
 * one payment across methods. onConfirm validates those panels, builds a VentaDto plus product
 * rows with JSON extras, picks one of four RecordService calls, and stores the resulting sale id
 * for getVentaId.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;
import com.belnovio.common.util.NumericUtils;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Form dialog that also listens to the currency combo. The listener is attached only when the
 * constructor total is positive, and loadSale detaches it while it resets the selection.
 */
public class PaymentDialog extends FormDialog
	implements ItemListener {

	/**
	 * Text of the unchosen entry in a method combo. onConfirm treats methods 2 to 5 as unused when
	 * all of their combos still show it.
	 */
	static final String SELECCIONAR = "Seleccionar";
	DataAccess service;
	CatalogoDao clienteService;
	RecordService ventaService;
	/**
	 * Terminal the sale is taken at. Its tipo decides whether the remission check exists,
	 * isSoloPreventa locks tabs 2 to 5, and its id becomes the sale's terminal id.
	 */
	CajaDto caja;
	/**
	 * Id of the VentaCajaDto passed to loadSale, or 0 when none was given.
	 */
	int ventaCajaId;
	/**
	 * Value from the constructor, not the sale total. A positive value adds the USD option, and
	 * updateChange multiplies a USD amount by it. The sale total is kept in totalField.
	 */
	BigDecimal total;
	/**
	 * When true, loadSale opens the client picker. Neither loadSale nor onCurrencyChanged
	 * re-enables tabs 2 to 5 in that case.
	 */
	boolean selectClient;
	JTextField clienteField;
	JButton clienteButton;
	BigDecimalTextField totalField;
	JComboBox monedaCombo;
	BigDecimalTextField pagoField;
	JCheckBox remisionCheck;
	JComboBox vendedorCombo;
	JFormattedTextField fechaEntregaField;
	JTextField observacionesField;
	JLabel cambioLabel;
	JideTabbedPane tabs;
	/**
	 * Method 1 is the only panel built with the constructor total and a detail panel. Its combo
	 * drives the Crédito/Pendiente check, and its amount is the USD amount.
	 */
	PaymentInputPanel metodo1;
	PaymentInputPanel metodo2;
	PaymentInputPanel metodo3;
	PaymentInputPanel metodo4;
	PaymentInputPanel metodo5;
	/**
	 * Chosen client. Null means the generic client, which is saved as client id 0.
	 */
	PersonaDto cliente;
	/**
	 * Subtotal, discount and tax are sums over the lines that have a quantity. loadSale sets them
	 * and onConfirm copies them into the VentaDto.
	 */
	BigDecimal subtotal;
	BigDecimal descuento;
	BigDecimal impuestos;
	/**
	 * Lines that become saved product rows. loadSale leaves out entries that carry subproduct JSON
	 * and comment lines.
	 */
	List<ProductoVentaInfoSupportDto> productos;
	TicketTemporalDto ticket;
	/**
	 * Set from loadSale's prevent flag. When true, the method is saved as Pendiente and the dialog
	 * is skipped. onConfirm declares a local variable with the same name, which shadows this field
	 * once it has been read for metodoPago.
	 */
	boolean pendiente;
	/**
	 * A non-null value marks a cancellation: the dialog is skipped, the change is forced to zero,
	 * the method becomes Cancelado, and this text is stored as observaciones.
	 */
	String cancelacion;
	/**
	 * When this or ventaOtraId is nonzero, onConfirm saves into that existing record instead of
	 * registering a new sale. ventaRelacionadaId wins when both are set.
	 */
	int ventaRelacionadaId;
	int ventaOtraId;
	/**
	 * Id returned by the last save in onConfirm and read through getVentaId. It stays 0 until a
	 * save completes.
	 */
	int ventaId;

	/**
	 * Stores only the collaborators and titles. No widget exists yet, so loadSale must run before
	 * any field is read.
	 */
	public PaymentDialog(Window owner, DataAccess service, CatalogoDao clienteService, RecordService ventaService, CajaDto caja, BigDecimal total, boolean selectClient) {
		super(owner);
		this.service = service;
		this.clienteService = clienteService;
		this.ventaService = ventaService;
		this.caja = caja;
		this.total = total;
		this.selectClient = selectClient;
		setTitle("Capturar Pago");
		setFormTitle("Capturar Pago");
		setFormDescription("Indique el monto y el método de pago");
	}

	/**
	 * An optional row (remission check, vendedor, delivery date, observaciones) exists only when
	 * its flag holds. The remission flag comes from the terminal type; the other three come from
	 * clienteService.existePorClave with fixed keys. An absent row leaves its field null, and
	 * loadSale and onConfirm test for that before use.
	 */
	@Override
	protected JComponent createContent() {
		boolean fRemision = "Remisiones".equals(caja.getTipo());
		boolean fVendedor = clienteService.existePorClave("__730__");
		boolean fEntrega = clienteService.existePorClave("__733__");
		boolean fClave = clienteService.existePorClave("__734__");
		clienteField = GuiUtils.createTextField();
		totalField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
		monedaCombo = GuiUtils.createComboBox();
		pagoField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
		if (fRemision) {
			remisionCheck = GuiUtils.createCheckBox("Crear Ticket de Venta en lugar de Remisión");
			remisionCheck.setFont(new Font(null, Font.BOLD, 16));
		}
		if (fVendedor) {
			RemotoDto bean = new RemotoDto();
			bean.setNombre("Administrador");
			// Vendor names come from findRemotos sorted by name, with -1 for both paging
			// arguments. An unsaved Administrador entry is placed first.
			List<RemotoDto> list = service.findRemotos(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
			list.add(0, bean);
			vendedorCombo = GuiUtils.createComboBox(list.stream().map(f -> f.getNombre()).collect(Collectors.toList()));
			vendedorCombo.setFont(new Font(null, Font.BOLD, 16));
			GuiUtils.makeAutocompletionComboBox(vendedorCombo);
		}
		if (fEntrega) {
			fechaEntregaField = new JFormattedTextField();
			try {
				// The mask accepts digits in a ##/##/#### ##:## shape, with '_' in the unfilled
				// slots. onConfirm parses the value with FullDateTimeFormat, and loadSale fills it
				// with the same format, so the mask and that format must agree.
				MaskFormatter maskf = new MaskFormatter("##/##/#### ##:##");
				maskf.setPlaceholderCharacter('_');
				fechaEntregaField.setFormatterFactory(new DefaultFormatterFactory(maskf));
				fechaEntregaField.setFont(new Font(null, Font.BOLD, 16));
			} catch (ParseException xe) {
				// The mask literal is fixed, so a ParseException here is rethrown unchecked
				// instead of being handled.
				throw new RuntimeException(xe);
			}
		}
		if (fClave) {
			observacionesField = GuiUtils.createTextField();
			observacionesField.setFont(new Font(null, Font.BOLD, 16));
		}
		cambioLabel = GuiUtils.createColoredBoldSizedLabel("", Color.blue, 32);
		// MXN is always index 0, and loadSale selects it on each load. USD appears only for a
		// positive constructor total.
		monedaCombo.addItem("MXN");
		if (NumericUtils.gtZero(total)) {
			monedaCombo.addItem("USD");
		}
		GuiUtils.makeAutocompletionComboBox(monedaCombo);
		clienteField
			.setFont(new Font(null, Font.BOLD, 16));
		totalField
			.setFont(new Font(null, Font.BOLD, 16));
		monedaCombo
			.setFont(new Font(null, Font.BOLD, 16));
		pagoField
			.setFont(new Font(null, Font.BOLD, 16));
		totalField
			.setHorizontalAlignment(SwingConstants.RIGHT);
		pagoField
			.setHorizontalAlignment(SwingConstants.RIGHT);
		cambioLabel
			.setHorizontalTextPosition(SwingConstants.RIGHT);
		// The change starts at zero, in the same format that onConfirm parses back.
		cambioLabel
			.setText(FormatUtils.MillionFormatSixDigits.format(NumericUtils.ZERO));

		// Tab i holds method i+1. setMethodTabsEnabled never disables tab 0.
		tabs = new JideTabbedPane();
		tabs.setTabShape(1);
		tabs.addTab("F1 - Método de Pago 1", buildMethod1Panel());
		tabs.addTab("F2 - Método de Pago 2", buildMethod2Panel());
		tabs.addTab("F3 - Método de Pago 3", buildMethod3Panel());
		tabs.addTab("F4 - Método de Pago 4", buildMethod4Panel());
		tabs.addTab("F5 - Método de Pago 5", buildMethod5Panel());

		JPanel tmpPan = new JPanel(new MigLayout("insets 0", "[fill,grow]1[]"));
		tmpPan.add(GuiUtils.setReadOnly(clienteField), "growx");
		// The search button's enabled state is set on each load. It is disabled when a client came
		// with the sale or the ticket.
		tmpPan.add(clienteButton = GuiUtils.createButton(new SearchAction(this)));
		JPanel amountPanel = new JPanel(new MigLayout("insets 10 20 10 20", "[]10[110!]5[180!]0[]"));
		amountPanel.add(GuiUtils.createBoldSizedLabel("Cliente", 16), "al r");
		amountPanel.add(tmpPan, "span, growx, wrap");
		amountPanel.add(GuiUtils.createBoldSizedLabel("Total", 16), "al r");
		amountPanel.add(GuiUtils.setReadOnly(totalField), "span 2, growx, wrap");
		amountPanel.add(GuiUtils.createBoldSizedLabel("Pago", 16), "al r");
		amountPanel.add(monedaCombo, "growx");
		amountPanel.add(GuiUtils.setReadOnly(pagoField),
			"growx, wrap" + (!fRemision ? " 20" : ""));
		if (fRemision) {
			amountPanel.add(remisionCheck, "skip 1, span, wrap");
		}
		if (fVendedor) {
			amountPanel.add(GuiUtils.createBoldSizedLabel("Vendedor", 16), "al r");
			amountPanel.add(vendedorCombo, "span 2, growx, wrap");
		}
		if (fEntrega) {
			amountPanel.add(GuiUtils.createBoldSizedLabel("Fecha de Entrega", 16), "al r");
			amountPanel.add(fechaEntregaField, "span 2, w 150!, wrap");
		}
		if (fClave) {
			amountPanel.add(GuiUtils.createBoldSizedLabel("Observaciones", 16), "al r");
			amountPanel.add(observacionesField, "span, growx, wrap");
		}
		amountPanel.add(tabs, "span, grow, wrap");
		amountPanel.add(GuiUtils.createBoldSizedLabel("Cambio", 16), "al r");
		// The gap of 20 after the change row is added only when no optional row was added above
		// it.
		amountPanel.add(cambioLabel, "span 2, al r, wrap" + (fRemision || fVendedor || fEntrega || fClave ? "" : " 20"));

		amountPanel.add(createAcceptCancelPanel(), "span, al c");
		// Enter moves focus along a chain: total, currency, then optional rows, and finally the
		// method 1 combo. The branches below wire each optional row to a following field depending
		// on which rows exist. For example, with only the vendedor row present the chain is
		// currency editor, vendedor editor, method 1 combo.
		bindEnterNavigation(totalField, monedaCombo);
		if (!fRemision && !fVendedor && !fEntrega && !fClave) {
			// Combos are linked through their editor component, because that component holds the
			// focus while the user types.
			bindEnterNavigation((JComponent) monedaCombo.getEditor().getEditorComponent(), metodo1.formaCombo);
		}
		if (fRemision) {
			bindEnterNavigation((JComponent) monedaCombo.getEditor().getEditorComponent(), remisionCheck);
			if (fVendedor || fEntrega) {
				if (fVendedor) {
					bindEnterNavigation(remisionCheck, vendedorCombo);

				} else if (fEntrega) {
					bindEnterNavigation(remisionCheck, fechaEntregaField);

				} else {
					bindEnterNavigation(remisionCheck, observacionesField);
				}
			} else {
				bindEnterNavigation(remisionCheck, metodo1.formaCombo);
			}
		}
		if (fVendedor) {
			if (!fRemision) {
				bindEnterNavigation((JComponent) monedaCombo.getEditor().getEditorComponent(), vendedorCombo);
			}
			if (!fEntrega) {
				bindEnterNavigation((JComponent) vendedorCombo.getEditor().getEditorComponent(), metodo1.formaCombo);
			} else {
				if (fEntrega) {
					bindEnterNavigation((JComponent) vendedorCombo.getEditor().getEditorComponent(), fechaEntregaField);
				} else {
					bindEnterNavigation((JComponent) vendedorCombo.getEditor().getEditorComponent(), observacionesField);
				}
			}
		}
		if (fEntrega) {
			if (!fRemision && !fVendedor) {
				bindEnterNavigation((JComponent) monedaCombo.getEditor().getEditorComponent(), fechaEntregaField);
			}
			if (fClave) {
				bindEnterNavigation(fechaEntregaField, observacionesField);
			} else {
				bindEnterNavigation(fechaEntregaField, metodo1.formaCombo);
			}
		}
		if (fClave) {
			if (!fRemision && !fVendedor && !fEntrega) {
				bindEnterNavigation((JComponent) monedaCombo.getEditor().getEditorComponent(), observacionesField);
			}
			bindEnterNavigation(observacionesField, metodo1.formaCombo);
		}
		// Inside each method tab, Enter walks from the combo to the reference, the bank text, the
		// bank search, the amount, and then the accept button. The same chain repeats for tabs 2
		// to 5.
		bindEnterNavigation((JComponent) metodo1.formaCombo.getEditor().getEditorComponent(), metodo1.referenceField);
		bindEnterNavigation(metodo1.referenceField, metodo1.bankField);
		bindEnterNavigation(metodo1.bankField, metodo1.bankSelector.getSearchField());
		bindEnterNavigation(metodo1.bankSelector.getSearchField(), metodo1.amountField);
		bindEnterNavigation(metodo1.amountField, getAcceptButton());

		bindEnterNavigation((JComponent) metodo2.formaCombo.getEditor().getEditorComponent(), metodo2.referenceField);
		bindEnterNavigation(metodo2.referenceField, metodo2.bankField);
		bindEnterNavigation(metodo2.bankField, metodo2.bankSelector.getSearchField());
		bindEnterNavigation(metodo2.bankSelector.getSearchField(), metodo2.amountField);
		bindEnterNavigation(metodo2.amountField, getAcceptButton());

		bindEnterNavigation((JComponent) metodo3.formaCombo.getEditor().getEditorComponent(), metodo3.referenceField);
		bindEnterNavigation(metodo3.referenceField, metodo3.bankField);
		bindEnterNavigation(metodo3.bankField, metodo3.bankSelector.getSearchField());
		bindEnterNavigation(metodo3.bankSelector.getSearchField(), metodo3.amountField);
		bindEnterNavigation(metodo3.amountField, getAcceptButton());

		bindEnterNavigation((JComponent) metodo4.formaCombo.getEditor().getEditorComponent(), metodo4.referenceField);
		bindEnterNavigation(metodo4.referenceField, metodo4.bankField);
		bindEnterNavigation(metodo4.bankField, metodo4.bankSelector.getSearchField());
		bindEnterNavigation(metodo4.bankSelector.getSearchField(), metodo4.amountField);
		bindEnterNavigation(metodo4.amountField, getAcceptButton());

		bindEnterNavigation((JComponent) metodo5.formaCombo.getEditor().getEditorComponent(), metodo5.referenceField);
		bindEnterNavigation(metodo5.referenceField, metodo5.bankField);
		bindEnterNavigation(metodo5.bankField, metodo5.bankSelector.getSearchField());
		bindEnterNavigation(metodo5.bankSelector.getSearchField(), metodo5.amountField);
		bindEnterNavigation(metodo5.amountField, getAcceptButton());

		// Attached only when USD exists, because with MXN alone the selection cannot change.
		if (NumericUtils.gtZero(total)) {
			monedaCombo.addItemListener(this);
		}

		KeyStroke ks1 = KeyStroke.getKeyStroke("pressed F1");
		KeyStroke ks2 = KeyStroke.getKeyStroke("pressed F2");
		KeyStroke ks3 = KeyStroke.getKeyStroke("pressed F3");
		KeyStroke ks4 = KeyStroke.getKeyStroke("pressed F4");
		KeyStroke ks5 = KeyStroke.getKeyStroke("pressed F5");
		// WHEN_IN_FOCUSED_WINDOW lets F1 to F5 act from any field in the window. The action
		// indices are zero-based tab indices, so F1 maps to tab 0.
		amountPanel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(ks1, "switch0");
		amountPanel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(ks2, "switch1");
		amountPanel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(ks3, "switch2");
		amountPanel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(ks4, "switch3");
		amountPanel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(ks5, "switch4");
		amountPanel.getActionMap().put("switch0", new LineAction(this, 0));
		amountPanel.getActionMap().put("switch1", new LineAction(this, 1));
		amountPanel.getActionMap().put("switch2", new LineAction(this, 2));
		amountPanel.getActionMap().put("switch3", new LineAction(this, 3));
		amountPanel.getActionMap().put("switch4", new LineAction(this, 4));
		// When caja.isSoloPreventa() holds, only method 1 is usable from the start.
		if (caja.isSoloPreventa()) {
			setMethodTabsEnabled(false);
		}
		return amountPanel;
	}

	/**
	 * Lists every persona whose cliente flag is true, sorted by name, after an unsaved Clientes
	 * Varios entry placed at the top. If the picker is cancelled, the previous client and the
	 * field text stay as they were.
	 */
	final void selectClient() {
		PersonaDto bean = new PersonaDto();
		bean.setNombre("Clientes Varios");
		List<PersonaDto> list = clienteService.findPersonas(FilterBuilders.eq("e.cliente", Boolean.TRUE),
			CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		list.add(0, bean);
		PersonaSelectDialog dialog = new PersonaSelectDialog(this, service, clienteService, ventaService,
			list, false);
		dialog.setTitle("Seleccionar Cliente");
		dialog.setFormTitle("Seleccionar Cliente");
		dialog.setFormDescription("Seleccione el cliente para generar el nuevo CFDI");
		if (!dialog.showDialog()) {
			return;
		}
		cliente = dialog.getSelectedPersona();
		clienteField.setText(cliente.getNombre());
	}

	/**
	 * Does nothing for a disabled tab, so the F keys cannot reach methods locked by
	 * setMethodTabsEnabled(false). Reselecting the current tab is also skipped.
	 */
	void selectTab(int n) {
		if (!tabs.isEnabledAt(n)) {
			return;
		}
		if (tabs.getSelectedIndex() != n) {
			tabs.setSelectedIndex(n);
		}
	}

	/**
	 * Only SELECTED events matter. The DESELECTED event that Swing sends for the old item is
	 * ignored, so each switch recomputes only once.
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
		if (event.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		onCurrencyChanged();
	}

	/**
	 * Method 1 gets the constructor total, the client and pre-sale flags, and an extra column for
	 * its detail panel, which onCurrencyChanged shows only for USD.
	 */
	private JComponent buildMethod1Panel() {
		metodo1 = new PaymentInputPanel(this, 1, false, selectClient, caja.isSoloPreventa(), total);
		JPanel methodPanel = new JPanel(new MigLayout("insets 5",
			"[]10[230!]5[345!]"));
		methodPanel.add(GuiUtils.createBoldSizedLabel("Método", 16), "al r");
		methodPanel.add(metodo1.formaCombo, "growx, wrap");
		methodPanel.add(metodo1.referenceField, "skip 1, growx");
		methodPanel.add(metodo1.firstLabel, "growx, wrap");
		methodPanel.add(metodo1.bankField, "skip 1, growx");
		methodPanel.add(metodo1.secondLabel, "growx, wrap");
		methodPanel.add(metodo1.bankSelector, "skip 1, growx");
		methodPanel.add(metodo1.thirdLabel, "growx, wrap");
		methodPanel.add(GuiUtils.createBoldSizedLabel("Subpago", 16), "al r");
		methodPanel.add(metodo1.amountField, "growx");
		methodPanel.add(metodo1.detailPanel, "span, wrap");
		return methodPanel;
	}

	private JComponent buildMethod2Panel() {
		// Methods 2 to 5 share one layout and receive null instead of a total.
		metodo2 = new PaymentInputPanel(this, 2, true, false, false, null);
		return buildMethodPanel(metodo2);
	}

	private JComponent buildMethod3Panel() {
		metodo3 = new PaymentInputPanel(this, 3, true, false, false, null);
		return buildMethodPanel(metodo3);
	}

	private JComponent buildMethod4Panel() {
		metodo4 = new PaymentInputPanel(this, 4, true, false, false, null);
		return buildMethodPanel(metodo4);
	}

	private JComponent buildMethod5Panel() {
		metodo5 = new PaymentInputPanel(this, 5, true, false, false, null);
		return buildMethodPanel(metodo5);
	}

	/**
	 * Same rows as method 1, without the detail panel and its third column.
	 */
	private JComponent buildMethodPanel(PaymentInputPanel panel) {
		JPanel methodPanel = new JPanel(new MigLayout("insets 5",
			"[]10[230!]"));
		methodPanel.add(GuiUtils.createBoldSizedLabel("Método", 16), "al r");
		methodPanel.add(panel.formaCombo, "growx, wrap");
		methodPanel.add(panel.referenceField, "skip 1, growx");
		methodPanel.add(panel.firstLabel, "growx, wrap");
		methodPanel.add(panel.bankField, "skip 1, growx");
		methodPanel.add(panel.secondLabel, "growx, wrap");
		methodPanel.add(panel.bankSelector, "skip 1, growx");
		methodPanel.add(panel.thirdLabel, "growx, wrap");
		methodPanel.add(GuiUtils.createBoldSizedLabel("Subpago", 16), "al r");
		methodPanel.add(panel.amountField, "growx");
		return methodPanel;
	}

	/**
	 * Returns the dialog's result, or returns true without showing the dialog for pending or
	 * cancelled sales. Widgets are assigned in createContent and are read right after buildLayout,
	 * so that call must come first.
	 */
	public boolean loadSale(boolean prevent, VentaCajaDto ventaCaja, PersonaDto cli, List<ProductoVentaInfoSupportDto> list, TicketTemporalDto ticket, int ventaRelacionadaId, int ventaOtraId, String cancelacion) {
		buildLayout();
		this.pendiente = prevent;
		this.cancelacion = cancelacion;
		this.ventaCajaId = ventaCaja != null ? ventaCaja.getId() : 0;
		this.ticket = ticket;
		this.ventaRelacionadaId = ventaRelacionadaId;
		this.ventaOtraId = ventaOtraId;
		// A ticket with a client id stands in for a missing client: a PersonaDto is built from the
		// ticket's id and name.
		if (cli == null && ticket != null && ticket.getClienteId() > 0) {
			cli = new PersonaDto();
			cli.setId(ticket.getClienteId());
			cli.setNombre(ticket.getCliente());
		}
		cliente = cli;
		if (cli != null) {
			clienteField.setText(cli.getNombre());
			// A client given by the caller or the ticket is fixed. Only the generic Clientes
			// Varios case lets the cashier search.
			clienteButton.setEnabled(false);
		} else {
			clienteField.setText("Clientes Varios");
			clienteButton.setEnabled(true);
		}
		if (remisionCheck != null) {
			remisionCheck.setSelected(false);
		}
		if (vendedorCombo != null) {
			vendedorCombo.setSelectedItem(Roles.getCurrentUserName());
		}
		if (fechaEntregaField != null) {
			// The delivery date defaults to now, formatted with the same FullDateTimeFormat that
			// onConfirm parses.
			fechaEntregaField.setValue(FormatUtils.FullDateTimeFormat.format(new Date()));
		}
		if (observacionesField != null) {
			observacionesField.setText(null);
		}
		productos = new ArrayList<>();
		subtotal = NumericUtils.ZERO;
		descuento = NumericUtils.ZERO;
		impuestos = NumericUtils.ZERO;
		// This local total shadows the field, which keeps the constructor value used for USD.
		BigDecimal total = NumericUtils.ZERO;
		// Lines with a null quantity add nothing to the sums. Lines with subproduct JSON, and
		// comment lines, are summed but not kept as products. For example, a product of total 100
		// plus a comment line of total 5 that has a quantity give a total of 105 but only one
		// entry in productos.
		for (ProductoVentaInfoSupportDto po : list) {
			if (po.getCantidad() != null) {
				subtotal = NumericUtils.bgAdd(subtotal, po.getSubtotal());
				descuento = NumericUtils.bgAdd(descuento, po.getDescuento());
				impuestos = NumericUtils.bgAdd(impuestos, po.getImpuestos());
				total = NumericUtils.bgAdd(total, po.getTotal());
			}
			if (po.getSubproductoJson() != null || po.isComentario()) {
				continue;
			}
			productos.add(po);
		}
		totalField.setValue(total);
		// The listener is detached while MXN is forced, so the resulting event does not run
		// onCurrencyChanged. The method is then called once directly, which also refreshes the
		// change.
		monedaCombo.removeItemListener(this);
		monedaCombo.setSelectedIndex(0);
		monedaCombo.addItemListener(this);
		onCurrencyChanged();
		// Same pattern for method 1: resetting its combo to index 0 must not trigger the panel's
		// own listener before refreshState runs.
		metodo1.formaCombo.removeItemListener(metodo1);
		metodo1.formaCombo.setSelectedIndex(0);
		metodo1.formaCombo.setEnabled(true);
		metodo1.formaCombo.addItemListener(metodo1);
		metodo1.refreshState();
		if (!selectClient && !caja.isSoloPreventa()) {
			setMethodTabsEnabled(true);
		}
		metodo2.reset();
		metodo3.reset();
		metodo4.reset();
		metodo5.reset();
		if (tabs.getSelectedIndex() != 0) {
			tabs.setSelectedIndex(0);
		}
		// Focus starts on the method 1 amount.
		metodo1.amountField.setValue(NumericUtils.ZERO);
		metodo1.amountField.requestFocus();
		// The picker opens before the dialog becomes visible, centred on its parent.
		if (selectClient) {
			LocationUtils.centerToParent(this);
			selectClient();
		}
		if (!pendiente && cancelacion == null) {
			return showDialog();
		}
		// Pending and cancelled sales need no payment input, so confirm runs at once and the save
		// happens without the dialog being shown.
		confirm();
		return true;
	}

	/**
	 * MXN re-enables the method 1 combo and hides its detail panel. Tabs 2 to 5 come back only
	 * when neither selectClient nor soloPreventa holds. Both currency branches end by refreshing
	 * the change.
	 */
	private void onCurrencyChanged() {
		if ("MXN".equals(monedaCombo.getSelectedItem())) {
			metodo1.formaCombo.setEnabled(true);
			metodo1.detailPanel.setVisible(false);
			if (!selectClient && !caja.isSoloPreventa()) {
				setMethodTabsEnabled(true);
			}
		} else {
			// For USD, method 1 is pinned to its first entry without firing the panel's listener,
			// its combo is locked, the detail panel is shown, and tabs 2 to 5 are disabled, so a
			// USD payment is one amount.
			metodo1.formaCombo.removeItemListener(metodo1);
			metodo1.formaCombo.setSelectedIndex(0);
			metodo1.formaCombo.setEnabled(false);
			metodo1.formaCombo.addItemListener(metodo1);
			metodo1.detailPanel.setVisible(true);
			setMethodTabsEnabled(false);
			metodo1.amountField.requestFocus();
		}
		updateChange();
	}

	/**
	 * Indices 1 to 4 are methods 2 to 5. Disabling also returns to tab 0 and resets those four
	 * panels. Enabling leaves their contents as they are.
	 */
	void setMethodTabsEnabled(boolean enabled) {
		tabs.setEnabledAt(1, enabled);
		tabs.setEnabledAt(2, enabled);
		tabs.setEnabledAt(3, enabled);
		tabs.setEnabledAt(4, enabled);
		if (!enabled) {
			if (tabs.getSelectedIndex() != 0) {
				tabs.setSelectedIndex(0);
			}
			metodo2.reset();
			metodo3.reset();
			metodo4.reset();
			metodo5.reset();
		}
	}

	/**
	 * Recomputes pagoField, method 1's received field in USD, and the change label. onConfirm
	 * later reads pagoField and the label back.
	 */
	final void updateChange() {
		Object metodo0 = metodo1.formaCombo.getSelectedItem();
		BigDecimal cambio = null;
		// Credit, pending or a cancellation takes no money now, so the amount paid and the change
		// are both shown as zero.
		if (!"Crédito".equals(metodo0) && !"Pendiente".equals(metodo0) && cancelacion == null) {
			if ("USD".equals(monedaCombo.getSelectedItem())) {
				// In USD only method 1 counts: its amount times the constructor total is the
				// amount received. For example, 10 at a total argument of 18 gives 180, and the
				// change is bgDel(180, sale total).
				BigDecimal total = totalField.getValue();
				BigDecimal pago = NumericUtils.bgMuliply(
					NumericUtils.safeBg(metodo1.amountField.getValue()),
					this.total);
				metodo1.receivedField.setValue(pago);
				pagoField.setValue(pago);
				cambio = NumericUtils.bgDel(pago, total);
			} else {
				// In MXN all five subpagos are added. For example, 100, 50, 0, 0, 0 give a payment
				// of 150. Panels whose tabs are disabled still count, which is why
				// setMethodTabsEnabled(false) resets them.
				BigDecimal total = totalField.getValue();
				BigDecimal pago1 = NumericUtils.safeBg(metodo1.amountField.getValue());
				BigDecimal pago2 = NumericUtils.safeBg(metodo2.amountField.getValue());
				BigDecimal pago3 = NumericUtils.safeBg(metodo3.amountField.getValue());
				BigDecimal pago4 = NumericUtils.safeBg(metodo4.amountField.getValue());
				BigDecimal pago5 = NumericUtils.safeBg(metodo5.amountField.getValue());
				BigDecimal pago = NumericUtils.bgAdd(pago1, pago2, pago3, pago4, pago5);
				pagoField.setValue(pago);
				cambio = NumericUtils.bgDel(pago, total);
			}
		} else {
			pagoField.setValue(NumericUtils.ZERO);
			cambio = NumericUtils.ZERO;
		}
		cambioLabel.setText(FormatUtils.MillionFormatSixDigits.format(cambio));
		// A negative change is painted red, otherwise blue.
		cambioLabel.setForeground(NumericUtils.ltZero(cambio) ? Color.red : Color.blue);
	}

	/**
	 * Holds a useful value only after onConfirm has saved; it is 0 otherwise.
	 */
	public int getVentaId() {
		return ventaId;
	}

	/**
	 * Throws RuntimeException with a user message on any failed check, before anything is saved.
	 * It validates the amount, vendor, delivery date and per-method documents, then builds the
	 * sale and its rows and saves them through one of four RecordService calls.
	 */
	@Override
	public void onConfirm() {
		int cli = cliente != null ? cliente.getId() : 0;
		BigDecimal total = totalField.getValue();
		String money = (String) monedaCombo.getSelectedItem();
		// The field flags win over the combo: pendiente gives Pendiente, and a cancellation gives
		// Cancelado.
		String metodoPago = pendiente ? "Pendiente"
			: cancelacion != null ? "Cancelado" : (String) metodo1.formaCombo.getSelectedItem();
		String doc1 = StringUtils.trimToEmpty(metodo1.referenceField.getText());
		String doc2 = StringUtils.trimToEmpty(metodo1.bankField.getText());
		String doc3 = metodo1.bankSelector.getValue() != null
			? metodo1.bankSelector.getValue().getDescription() : "";
		BigDecimal pago = NumericUtils.safeBg(pagoField.getValue());
		// The change is read back from the label text, so it is whatever the last updateChange
		// displayed.
		BigDecimal cambio = FormatUtils.parse(FormatUtils.MillionFormatSixDigits, cambioLabel.getText());
		BigDecimal montoUsd = NumericUtils.ZERO;
		JSONObject mpDetalle = null;
		BigDecimal chequeTotal = NumericUtils.ZERO;
		// This local shadows the field. It marks methods that take no money now, including Crédito
		// chosen in method 1.
		boolean pendiente = "Crédito".equals(metodoPago) || "Pendiente".equals(metodoPago) || "Cancelado".equals(metodoPago);
		// For example, a total of 120 with a payment of 100 fails unless the method is Crédito,
		// Pendiente or Cancelado.
		if (!pendiente && NumericUtils.lt(pago, total)) {
			throw new RuntimeException("El pago no completa la cuenta");
		}
		// The vendor combo autocompletes and can end with no selection, so a null item is
		// rejected.
		if (vendedorCombo != null && vendedorCombo.getSelectedItem() == null) {
			throw new RuntimeException("Seleccione un vendedor válido");
		}
		Date fEntrega = null;
		if (fechaEntregaField != null) {
			// The mask text must parse with FullDateTimeFormat, and a null result stops the save.
			fEntrega = FormatUtils.parse(FormatUtils.FullDateTimeFormat, (String) fechaEntregaField.getValue());
			if (fEntrega == null) {
				throw new RuntimeException("La fecha de entrega es inválida");
			}
		}
		// A USD sale records method 1's amount as montoUsd and runs no document checks.
		if ("USD".equals(money)) {
			montoUsd = NumericUtils.safeBg(metodo1.amountField.getValue());
		} else if (!pendiente) {
			// * Validar 'Recibo Nominativo/Cheque' y tarjetas
			String mp2 = (String) metodo2.formaCombo.getSelectedItem();
			String mp3 = (String) metodo3.formaCombo.getSelectedItem();
			String mp4 = (String) metodo4.formaCombo.getSelectedItem();
			String mp5 = (String) metodo5.formaCombo.getSelectedItem();
			// Methods 2 to 5 all left unchosen means a single-method payment, so only method 1's
			// fields are checked.
			if (SELECCIONAR.equals(mp2)
				&& SELECCIONAR.equals(mp3)
				&& SELECCIONAR.equals(mp4)
				&& SELECCIONAR.equals(mp5)) {
				// * Sólo método de pago 1
				if (PaymentFormCatalog.nominativeCheck.getDescription().equals(metodoPago)) {
					// Cheque rules: a reference longer than 3 characters, an issuer name longer
					// than 5, and a chosen bank. Focus moves to the failing field before the
					// exception is thrown.
					if (doc1.length() <= 3) {
						metodo1.referenceField.requestFocus();
						throw new RuntimeException("El no. de cheque es requerido en el método de pago 1");
					}
					if (doc2.length() <= 5) {
						metodo1.bankField.requestFocus();
						throw new RuntimeException("El nombre emisor del cheque es requerido en el método de pago 1");
					}
					if (doc3.length() == 0) {
						metodo1.bankSelector.getSearchField().requestFocus();
						throw new RuntimeException("El banco emisor del cheque es requerido en el método de pago 1");
					}
					// The whole payment counts toward the cheque and card cap checked below.
					chequeTotal = pago;
				} else if (PaymentFormCatalog.creditCard.getDescription().equals(metodoPago)
					|| PaymentFormCatalog.debitCard.getDescription().equals(metodoPago)) {
					// Card rules: a reference of exactly 4 characters and bankField text of at
					// least 3.
					if (doc1.length() != 4) {
						metodo1.referenceField.requestFocus();
						throw new RuntimeException("Los últimos 4 dígitos de la tarjeta son requeridos en el método de pago 1");
					}
					if (doc2.length() < 3) {
						metodo1.bankField.requestFocus();
						throw new RuntimeException("El número de autorización es requerido en el método de pago 1");
					}
					chequeTotal = pago;
				}
			} else {
				// * Se usaron más métodos, validar
				BigDecimal mptotal1 = NumericUtils.safeBg(metodo1.amountField.getValue());
				// With several methods, method 1 must carry an amount, each chosen method needs an
				// amount, and amounts may not skip a slot. For example, amounts 50, 0, 30 fail
				// because method 2 is skipped, while 50, 30, 0 with method 3 still Seleccionar
				// pass.
				BigDecimal mptotal2 = NumericUtils.safeBg(metodo2.amountField.getValue());
				BigDecimal mptotal3 = NumericUtils.safeBg(metodo3.amountField.getValue());
				BigDecimal mptotal4 = NumericUtils.safeBg(metodo4.amountField.getValue());
				BigDecimal mptotal5 = NumericUtils.safeBg(metodo5.amountField.getValue());
				if (NumericUtils.lteZero(mptotal1)) {
					throw new RuntimeException("El método de pago 1 no puede ser omitido");
				}
				if (!SELECCIONAR.equals(mp2) && NumericUtils.lteZero(mptotal2)) {
					throw new RuntimeException("El método de pago 2 no tiene subpago especificado");
				} else if (NumericUtils.lteZero(mptotal2)) {
					if (NumericUtils.gtZero(mptotal3) || NumericUtils.gtZero(mptotal4) || NumericUtils.gtZero(mptotal5)) {
						throw new RuntimeException("El método de pago 2 no se debe brincar");
					}
				}
				if (!SELECCIONAR.equals(mp3) && NumericUtils.lteZero(mptotal3)) {
					throw new RuntimeException("El método de pago 3 no tiene subpago especificado");
				} else if (NumericUtils.lteZero(mptotal3)) {
					if (NumericUtils.gtZero(mptotal4) || NumericUtils.gtZero(mptotal5)) {
						throw new RuntimeException("El método de pago 3 no se debe brincar");
					}
				}
				if (!SELECCIONAR.equals(mp4) && NumericUtils.lteZero(mptotal4)) {
					throw new RuntimeException("El método de pago 4 no tiene subpago especificado");
				} else if (NumericUtils.lteZero(mptotal4)) {
					if (NumericUtils.gtZero(mptotal5)) {
						throw new RuntimeException("El método de pago 4 no se debe brincar");
					}
				}
				if (!SELECCIONAR.equals(mp5) && NumericUtils.lteZero(mptotal5)) {
					throw new RuntimeException("El método de pago 5 no tiene subpago especificado");
				}
				// Method 1, plus each later method with a positive amount, forms the list that is
				// checked and serialized, in slot order.
				List<PaymentInputPanel> methods = new ArrayList<>();
				methods.add(metodo1);
				CfdiReportUtils.addIfNotNullAndFlag(methods, NumericUtils.gtZero(mptotal2), metodo2);
				CfdiReportUtils.addIfNotNullAndFlag(methods, NumericUtils.gtZero(mptotal3), metodo3);
				CfdiReportUtils.addIfNotNullAndFlag(methods, NumericUtils.gtZero(mptotal4), metodo4);
				CfdiReportUtils.addIfNotNullAndFlag(methods, NumericUtils.gtZero(mptotal5), metodo5);
				// Cash may appear only once among the methods used.
				int cashCount = 0;
				for (PaymentInputPanel mp : methods) {
					if (PaymentFormCatalog.cash.getDescription().equals(mp.formaCombo.getSelectedItem())) {
						cashCount++;
					}
				}
				if (cashCount > 1) {
					throw new RuntimeException("El método de pago 'Efectivo' solo puede ser utilizado una vez");
				}
				// Multi-method sales are saved as Varios. Each method used goes into mpDetalle
				// under the keys 1, 2, and so on, in list order: m is the method, d, d2 and d3 are
				// the documents, and p is the amount.
				metodoPago = "Varios";
				mpDetalle = new JSONObject();
				for (int i = 1; i <= methods.size(); i++) {
					PaymentInputPanel mp = methods.get(i - 1);
					String mpmetodo = (String) mp.formaCombo.getSelectedItem();
					String mpdoc1 = StringUtils.trimToEmpty(mp.referenceField.getText());
					String mpdoc2 = StringUtils.trimToEmpty(mp.bankField.getText());
					String mpdoc3 = mp.bankSelector.getValue() != null
						? mp.bankSelector.getValue().getDescription() : "";
					BigDecimal mppago = mp.amountField.getValue();
					// Same cheque and card rules as the single-method case, with the slot number
					// from tipo in the message. Cheque and card amounts add up in chequeTotal.
					if (PaymentFormCatalog.nominativeCheck.getDescription().equals(mpmetodo)) {
						if (mpdoc1.length() <= 3) {
							mp.referenceField.requestFocus();
							throw new RuntimeException("El no. de cheque es requerido en el método de pago " + mp.tipo);
						}
						if (mpdoc2.length() <= 5) {
							mp.bankField.requestFocus();
							throw new RuntimeException("El nombre emisor del cheque es requerido en el método de pago " + mp.tipo);
						}
						if (mpdoc3.length() == 0) {
							mp.bankSelector.getSearchField().requestFocus();
							throw new RuntimeException("El banco emisor del cheque es requerido en el método de pago " + mp.tipo);
						}
						chequeTotal = NumericUtils.bgAdd(chequeTotal, mppago);
					} else if (PaymentFormCatalog.creditCard.getDescription().equals(mpmetodo)
						|| PaymentFormCatalog.debitCard.getDescription().equals(mpmetodo)) {
						if (mpdoc1.length() != 4) {
							mp.referenceField.requestFocus();
							throw new RuntimeException("Los últimos 4 dígitos de la tarjeta son requeridos en el método de pago " + mp.tipo);
						}
						if (mpdoc2.length() < 3) {
							mp.bankField.requestFocus();
							throw new RuntimeException("El número de autorización es requerido en el método de pago " + mp.tipo);
						}
						chequeTotal = NumericUtils.bgAdd(chequeTotal, mppago);
					}
					JSONObject json = new JSONObject();
					json.put("m", mpmetodo);
					json.put("d", mpdoc1);
					json.put("d2", mpdoc2);
					json.put("d3", mpdoc3);
					json.put("p", mppago);
					mpDetalle.put(Integer.toString(i), json);
				}
				// Per-method documents are kept in mpDetalle, so the sale-level document fields
				// are cleared.
				doc1 = null;
				doc2 = null;
				doc3 = null;
			}
		}
		// Cheque and card money may not exceed the total. For example, a total of 100 with card 80
		// and cash 50 passes, while card 120 fails.
		if (NumericUtils.gt(chequeTotal, total)) {
			throw new RuntimeException("Los métodos de pago de cheque y tarjeta no deben sobre pasar el total");
		}
		VentaDto venta = new VentaDto();
		venta.setVentaCajaId(ventaCajaId);
		venta.setTerminalId(caja.getId());
		// A checked box means a ticket instead of a remission, so remision is the inverse of the
		// box. Without the box, remision is false.
		venta.setRemision(remisionCheck != null ? !remisionCheck.isSelected() : false);
		// The null check above guarantees a selected item here whenever the combo exists.
		venta.setCajero(vendedorCombo != null ? vendedorCombo.getSelectedItem().toString() : null);
		venta.setFecha(null);
		venta.setSubtotal(subtotal);
		venta.setDescuento(descuento);
		venta.setImpuestos(impuestos);
		venta.setTotal(total);
		venta.setPago(pago);
		venta.setCambio(cambio);
		venta.setMontoUsd(montoUsd);
		venta.setMoneda(money);
		venta.setMetodoPago(metodoPago);
		venta.setDocumento(doc1);
		venta.setDocumentoDos(doc2);
		venta.setDocumentoTres(doc3);
		venta.setClienteId(cli);
		venta.setMpDetalle(mpDetalle != null ? mpDetalle.toString() : null);
		venta.setFechaEntrega(fEntrega);
		// Cancelled sales store the cancellation text. Otherwise the trimmed observaciones are
		// stored, and blank text becomes null.
		venta.setObservaciones(
			"Cancelado".equals(metodoPago) ? cancelacion
				: (observacionesField != null ? StringUtils.trimToNull(observacionesField.getText()) : null));
		if (ticket != null) {
			// The ticket's address is kept only while the client is still the ticket's client;
			// otherwise it is 0.
			venta.setDomicilioId(cli == ticket.getClienteId() ? ticket.getDomicilioId() : 0);
			venta.setMesero(ticket.getMesero());
			venta.setMesaId(ticket.getMesaId());
			venta.setNumero(ticket.getNumero());
			venta.setPersonas(ticket.getPersonas());
			venta.setParaLlevar(ticket.isParaLlevar());
			venta.setEntregaDomicilio(ticket.isEntregaDomicilio());
		}
		// Maps one line to a saved row. Only the tax entries whose JSON holds a b key are copied
		// into impuestosJson.
		Function<ProductoVentaInfoSupportDto, ProductoVentaDto> fc = (sp) -> {
			JSONObject imps = new JSONObject();
			for (String iid : sp.getImpuestosJson().keySet()) {
				JSONObject imp = sp.getImpuestosJson().getJSONObject(iid);
				if (imp.has("b")) {
					imps.put(iid, imp);
				}
			}
			ProductoVentaDto pv = new ProductoVentaDto();
			pv.setProductoId(sp.getId());
			pv.setDescripcion(StringUtils.trimToNull(sp.getCustomDescripcion()));
			pv.setCantidad(sp.getCantidad());
			pv.setPrecio(sp.getPrecio());
			pv.setImporte(sp.getSubtotal());
			pv.setDescuento(sp.getDescuento());
			pv.setImpuestos(sp.getImpuestos());
			pv.setTotal(sp.getTotal());
			pv.setImpuestosJson(imps.toString());
			pv.setEntidadId(sp.getEntidadId());
			return pv;
		};
		List<ProductoVentaDto> savedList = new ArrayList<>();
		List<Integer> ventaOtras = new ArrayList<>();
		// ventaOtras collects distinct positive otraVentaId values. ventaOtrasNoma becomes true as
		// soon as any line has an otraVentaId of 0.
		boolean ventaOtrasNoma = false;
		for (ProductoVentaInfoSupportDto p : productos) {
			ProductoVentaDto pv = fc.apply(p);
			savedList.add(pv);
			if (p.getOtraVentaId() > 0) {
				if (!ventaOtras.contains(p.getOtraVentaId())) {
					ventaOtras.add(p.getOtraVentaId());
				}
			}
			ventaOtrasNoma |= p.getOtraVentaId() == 0;
			// json becomes the line's extra: nested subproducts and comments keyed by index, each
			// with its amounts only when it has a quantity.
			JSONObject json = new JSONObject();
			if (p.getSubproductos() != null) {
				JSONObject jsubs = new JSONObject();
				for (int i = 0; i < p.getSubproductos().size(); i++) {
					ProductoVentaInfoSupportDto sp = p.getSubproductos().get(i);
					JSONObject jsub = new JSONObject();
					jsub.put("pid", sp.getId());
					jsub.put("can_inv", sp.getCantidadInventario());
					jsub.put("descr", sp.getDescripcion());
					if (sp.getCantidad() != null) {
						jsub.put("can", sp.getCantidad());
						jsub.put("pre", sp.getPrecio());
						jsub.put("sub", sp.getSubtotal());
						jsub.put("des", sp.getDescuento());
						jsub.put("imp", sp.getImpuestos());
						jsub.put("tot", sp.getTotal());
						jsub.put("impjson", sp.getImpuestosJson());
						// * Agregar línea de subproducto, scp
						ProductoVentaDto scp = fc.apply(sp);
						// Priced subproducts also become their own rows after the parent, with the
						// parent's product id, their own description and padreId 1.
						scp.setProductoId(p.getId());
						scp.setDescripcion(sp.getDescripcion());
						scp.setPadreId(1);
						savedList.add(scp);
					}
					// Comments on a subproduct nest inside its entry, and priced ones add rows the
					// same way, right after their subproduct's row.
					if (sp.getComentarios() != null) {
						JSONObject jcoms = new JSONObject();
						for (int j = 0; j < sp.getComentarios().size(); j++) {
							ProductoVentaInfoSupportDto cm = sp.getComentarios().get(j);
							JSONObject jcom = new JSONObject();
							jcom.put("pid", cm.getId());
							jcom.put("descr", cm.getDescripcion());
							if (cm.getCantidad() != null) {
								jcom.put("can", cm.getCantidad());
								jcom.put("pre", cm.getPrecio());
								jcom.put("sub", cm.getSubtotal());
								jcom.put("des", cm.getDescuento());
								jcom.put("imp", cm.getImpuestos());
								jcom.put("tot", cm.getTotal());
								jcom.put("impjson", cm.getImpuestosJson());
								// * Agregar línea de comentario, cpm
								ProductoVentaDto cpm = fc.apply(cm);
								cpm.setProductoId(p.getId());
								cpm.setDescripcion(cm.getDescripcion());
								cpm.setPadreId(1);
								savedList.add(cpm);
							}
							jcoms.put(Integer.toString(j), jcom);
						}
						jsub.put("comentarios", jcoms).toString();
					}
					jsubs.put(Integer.toString(i), jsub);
				}
				json.put("subproductos", jsubs).toString();
			}
			// Comments on the product itself come after all of its subproducts, so rows are
			// ordered as the parent, each subproduct followed by its comments, and then the
			// product's own comments.
			if (p.getComentarios() != null) {
				JSONObject jcoms = new JSONObject();
				for (int j = 0; j < p.getComentarios().size(); j++) {
					ProductoVentaInfoSupportDto cm = p.getComentarios().get(j);
					JSONObject jcom = new JSONObject();
					jcom.put("pid", cm.getId());
					jcom.put("descr", cm.getDescripcion());
					if (cm.getCantidad() != null) {
						jcom.put("can", cm.getCantidad());
						jcom.put("pre", cm.getPrecio());
						jcom.put("sub", cm.getSubtotal());
						jcom.put("des", cm.getDescuento());
						jcom.put("imp", cm.getImpuestos());
						jcom.put("tot", cm.getTotal());
						jcom.put("impjson", cm.getImpuestosJson());
						ProductoVentaDto scp = fc.apply(cm);
						scp.setProductoId(p.getId());
						scp.setDescripcion(cm.getDescripcion());
						scp.setPadreId(1);
						savedList.add(scp);
					}
					jcoms.put(Integer.toString(j), jcom);
				}
				json.put("comentarios", jcoms).toString();
			}
			// An empty object leaves extra null.
			pv.setExtra(json.length() > 0 ? json.toString() : null);
		}
		// With no related record: if every line points at the same single other sale, only the
		// charges are saved on it and its id is kept. Otherwise a new sale is registered with the
		// list of other sales, or with null when there are none. For example, lines that all have
		// otraVentaId 7 go to saveVentaCargos(7, ...), while one line with 0 sends everything to
		// registerVentaFactura.
		if (ventaRelacionadaId == 0 && ventaOtraId == 0) {
			if (ventaOtras.size() == 1 && !ventaOtrasNoma) {
				ventaService.saveVentaCargos(ventaOtras.get(0), ventaCajaId, pago, cambio, money, montoUsd, metodoPago, doc1, doc2, doc3, mpDetalle != null ? mpDetalle.toString() : null);
				ventaId = ventaOtras.get(0);
			} else {
				ventaId = ventaService.registerVentaFactura(venta, savedList, ventaOtras.size() == 0 ? null : ventaOtras, ticket != null ? ticket.getId() : 0);
			}
		} else {
			// A related sale id takes precedence over ventaOtraId. Either call receives the built
			// sale and its rows together with that id.
			if (ventaRelacionadaId > 0) {
				ventaId = ventaService.saveVentaProductos(ventaRelacionadaId, venta, savedList);
			} else {
				ventaId = ventaService.saveCotizacionVenta(ventaOtraId, venta, savedList);
			}
		}
	}
}
