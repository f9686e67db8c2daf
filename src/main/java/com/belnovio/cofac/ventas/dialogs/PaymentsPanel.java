/*
 * Shows one cash cut, loaded once in the constructor from ReportService2: the pre-cut when
 * preCorteId is positive, otherwise the summary of ventaCajaId. createContent lays that snapshot
 * out as label, amount and detail-button rows. The detail actions call back into the show methods,
 * which wrap a PojoTable in a TableDialog. Document tables get a selection listener that keeps a
 * "Total seleccionado" header up to date. preCorteId also decides which record saveObservations
 * writes and which mode desglosar and printTicket use, so the same field steers display, saving
 * and printing.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.CorteCajaDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXTitledSeparator;
import org.springframework.context.ApplicationContext;

/**
 * Summary of a cash cut (preCorteId 0) or of one pre-cut: cash, the other payment methods, credit,
 * cancellations and pre-cuts, each with its detail. Observations can be assigned when editable.
 */
public class PaymentsPanel extends FormDialog {

	/**
	 * Used only by printTicket, to build the printer.
	 */
	ApplicationContext context;

	CatalogoDao catalogoDao;

	RecordService recordService;

	ReportService2 reportService;

	EmpresaDto empresa;

	/**
	 * Positive means pre-cut mode. It selects which corte is loaded, where observations are saved
	 * and the flag given to CashCutDialog.
	 */
	int preCorteId;

	/**
	 * Still passed to PrintCutDialog in pre-cut mode.
	 */
	int ventaCajaId;

	/**
	 * True where the caller may assign observations: the cut consult and the sales screens of
	 * users with discount permission.
	 */
	boolean editable;

	/**
	 * Loaded once and never reloaded. Saving observations does not refresh it.
	 */
	CorteCajaDtoSupport corte;

	JTextArea observacionesArea;

	public PaymentsPanel(Window parent, ApplicationContext context, CatalogoDao catalogoDao,
			RecordService recordService, ReportService2 reportService, EmpresaDto empresa, int preCorteId,
			int ventaCajaId, boolean editable) {
		super(parent);
		this.context = context;
		this.catalogoDao = catalogoDao;
		this.recordService = recordService;
		this.reportService = reportService;
		this.empresa = empresa;
		this.preCorteId = preCorteId;
		this.ventaCajaId = ventaCajaId;
		this.editable = editable;
		// A positive preCorteId shows that pre-cut; otherwise the whole cut of ventaCajaId.
		this.corte = preCorteId > 0 ? reportService.getCorteCaja(preCorteId) : reportService.getCorteCajaResumen(ventaCajaId);

		// The same preCorteId test as the load above keeps the title in step with the data shown.
		String tipo = preCorteId > 0 ? "Pre Corte" : "Corte";
		setTitle(tipo + " de Caja");
		// defaultString turns a missing name into "", and formatDate does the same for a missing
		// date, so the title never contains "null".
		setFormTitle(tipo + " de Caja No. " + corte.getNumero() + " - " + StringUtils.defaultString(corte.getCajaNombre()));
		setFormDescription("Sucursal " + StringUtils.defaultString(corte.getSucursalAlias()) + ", abrió "
				+ StringUtils.defaultString(corte.getAbrio()) + " el " + formatDate(corte.getApertura()) + ", realizó "
				+ StringUtils.defaultString(corte.getRealizoCorte()) + " el " + formatDate(corte.getCorte()));
	}

	@Override
	protected JComponent createContent() {
		// Three columns: a fixed 200 px label, a fixed 120 px right-aligned amount and a detail
		// button.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[200!]10[120!,right]10[]", "[]"));

		panel.add(new JXTitledSeparator("Efectivo"), "span, growx, wrap");
		addRow(panel, "+ Fondo fijo", corte.getFondoFijo(), null);
		addRow(panel, "+ Ventas en efectivo", corte.getTotalEfectivo(), null);
		addRow(panel, "+ Entradas", corte.getTotalEntradas(), null);
		addRow(panel, "- Salidas", corte.getTotalSalidas(), null);
		addRow(panel, "= Total por sistema", corte.getTotalSistema(), null);
		// Enabled only when the cut holds a breakdown text, since desglosar shows that text.
		DesgloseAction desglose = new DesgloseAction(this, corte.getTotalCaja(), "Desglose de la caja");
		desglose.setEnabled(StringUtils.isNotBlank(corte.getDesgloce()));
		addRow(panel, "Total en caja", corte.getTotalCaja(), desglose);
		// A negative difference turns red, a positive one blue, and zero keeps the default color.
		JLabel diferencia = addRow(panel, "Diferencia", corte.getDiff(), null);
		if (NumericUtils.ltZero(NumericUtils.safeBg(corte.getDiff()))) {
			diferencia.setForeground(Color.red);
		} else if (NumericUtils.gtZero(NumericUtils.safeBg(corte.getDiff()))) {
			diferencia.setForeground(Color.blue);
		}
		addRow(panel, "Dólares (USD)", corte.getDolaresUsd(), null);

		panel.add(new JXTitledSeparator("Otros métodos de pago"), "span, growx, gaptop 10, wrap");
		// Only the cheque action also receives the total, which its detail title shows.
		addRow(panel, "Cheques", corte.getCheque(), new ChequesTotalDetalleAction(this, corte.getChequeList(), corte.getCheque()));
		addRow(panel, "Transferencias", corte.getTransferencia(), new TransferListAction(this, corte.getTransferenciaList()));
		addRow(panel, "Tarjetas de crédito", corte.getTarjetaCredito(), new CardPaymentsDetailAction(this, corte.getTarjetaCreditoList()));
		addRow(panel, "Tarjetas de débito", corte.getTarjetaDebito(), new CardDetailAction(this, corte.getTarjetaDebitoList()));
		addRow(panel, "Crédito", corte.getCredito(), new CreditDetailAction(this, corte.getSaldoClientesList()));
		addRow(panel, "Entradas de clientes", corte.getEntradasClientes(), null);

		panel.add(new JXTitledSeparator("Cancelaciones y precortes"), "span, growx, gaptop 10, wrap");
		addRow(panel, "Ventas canceladas", corte.getCancelado(), new VentasCanceladasDetalleAction(this, corte.getVentasCanceladas()));
		addRow(panel, "Movimientos cancelados", corte.getCanceladoMovs(), new DetalleAction2(this, corte.getMovsCancelados()));
		// The precortes row shows a count, not an amount, so it is built by hand instead of
		// through addRow. listOf turns a missing list into an empty one.
		panel.add(new JLabel("Precortes"));
		panel.add(new JLabel(Integer.toString(corte.getPrecortes())));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PreCorteDetalleAction(this, listOf(corte.getPrecortesList())))), "wrap");

		panel.add(new JXTitledSeparator("Observaciones"), "span, growx, gaptop 10, wrap");
		observacionesArea = GuiUtils.createTextArea();
		observacionesArea.setText(corte.getObservaciones());
		// editable controls both the text area and the save action, so a read-only dialog can
		// neither edit nor save observations.
		observacionesArea.setEditable(editable);
		JScrollPane scroll = new JScrollPane(observacionesArea);
		scroll.setPreferredSize(new Dimension(450, 60));
		panel.add(scroll, "span, growx, wrap");

		JPanel buttons = new JPanel(new MigLayout("insets 0"));
		buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new MetodosPagoDetalleAction(this))));
		buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new DetalleAction(this))));
		buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImprimirAction(this))));
		SaveObservationsAction save = new SaveObservationsAction(this);
		save.setEnabled(editable);
		buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(save)));
		panel.add(buttons, "span, al c, gaptop 10, wrap");
		panel.add(createCloseOnlyPanel(), "span, al c");
		return panel;
	}

	/**
	 * Always adds exactly three cells and ends the row. An empty label fills the third cell when
	 * there is no detail, keeping the grid aligned. It returns the amount label so the caller can
	 * color it.
	 */
	private JLabel addRow(JPanel panel, String label, BigDecimal amount, Action detail) {
		panel.add(new JLabel(label));
		JLabel value = new JLabel(FormatUtils.MillionFormatSixDigits.format(NumericUtils.safeBg(amount)));
		panel.add(value);
		if (detail != null) {
			panel.add(GuiUtils.reporteForm(GuiUtils.createButton(detail)), "wrap");
		} else {
			panel.add(new JLabel(), "wrap");
		}
		return value;
	}

	/**
	 * Each list gets its own listener class, given as a constructor reference that matches
	 * TotalListenerFactory.
	 */
	final void showCardSales(List<VentaDocumentoDtoSupport> items) {
		showDocuments(this, "Tarjetas de débito", "Cobros con tarjeta de débito", items, SelectionTotalListener::new);
	}

	final void showCardPayments(List<VentaDocumentoDtoSupport> items) {
		showDocuments(this, "Tarjetas de crédito", "Cobros con tarjeta de crédito", items, SelectedTotalListener::new);
	}

	final void showTransferList(List<VentaDocumentoDtoSupport> items) {
		showDocuments(this, "Transferencias", "Cobros con transferencia", items, PagadoTotalUpdater::new);
	}

	static void showChequesDetail(PaymentsPanel owner, List<VentaDocumentoDtoSupport> items) {
		showDocuments(owner, "Cheques", "Cobros con cheque", items, PagadoTotalListener::new);
	}

	/**
	 * Same table as the overload above. The total appears only in the description, formatted like
	 * the amounts.
	 */
	static void showChequesDetail(PaymentsPanel owner, List<VentaDocumentoDtoSupport> items, BigDecimal total) {
		showDocuments(owner, "Cheques", "Cobros con cheque por un total de " + FormatUtils.MillionFormatSixDigits.format(total),
				items, PagadoTotalListener::new);
	}

	/**
	 * Every document of the cut, grouped by payment method; returns subtract from the selected
	 * total.
	 */
	final void showMetodosPagoDetail() {
		// Lists are joined in a fixed order: cash, cheque, transfer, credit card, debit card,
		// credit. The table shows them in that order because showTable disables sorting.
		List<VentaDocumentoDtoSupport> items = new ArrayList<>();
		items.addAll(corte.getEfectivoList());
		items.addAll(corte.getChequeList());
		items.addAll(corte.getTransferenciaList());
		items.addAll(corte.getTarjetaCreditoList());
		items.addAll(corte.getTarjetaDebitoList());
		items.addAll(corte.getCreditoList());
		PojoTable<VentaDocumentoDtoSupport> table = showDocuments(this, "Métodos de pago",
				"Ventas por sus diferentes métodos de pago", items, PagadoNetoListSelectionListener::new);
		table.setCellColorer(new DocumentoRowColorer(this, table, UIManager.getColor("Table.foreground")));
	}

	/**
	 * The six columns are shared by every payment-method list. The header label starts at "0" and
	 * changes only through the listener the factory builds. The table is returned so a caller can
	 * add a colorer.
	 */
	private static PojoTable<VentaDocumentoDtoSupport> showDocuments(PaymentsPanel owner, String title, String description,
			List<VentaDocumentoDtoSupport> items, TotalListenerFactory factory) {
		PojoColumn[] columns = {
				new DefaultPojoColumn("ticket", "Ticket", "Folio del ticket"),
				new DefaultPojoColumn("hora", "Hora", "Hora del cobro", CellRendererFactory.of(FormatUtils.HourMinuteFormat)),
				new DefaultPojoColumn("documento", "Documento", "Documento del cobro"),
				new DefaultPojoColumn("documentoDos", "Referencia", "Referencia del cobro"),
				new DefaultPojoColumn("documentoTres", "Detalle", "Detalle del cobro"),
				new DefaultPojoColumn("pagado", "Pagado", "Importe cobrado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)) };
		PojoTable<VentaDocumentoDtoSupport> table = new PojoTable<>(VentaDocumentoDtoSupport.class, columns, false, true);
		LabelWithValueHeaderLabel label = new LabelWithValueHeaderLabel("Total seleccionado:", "0");
		table.addHeaderLabel(label);
		table.getSelectionModel().addListSelectionListener(factory.apply(owner, table, label));
		showTable(owner, title, description, table, items);
		return table;
	}

	/**
	 * Credit balances have no selection total.
	 */
	static void showCreditDetail(PaymentsPanel owner, List<SaldoDtoSupport> items) {
		PojoColumn[] columns = {
				new DefaultPojoColumn("nombre", "Cliente", "Nombre del cliente"),
				new DefaultPojoColumn("saldoInicial", "Saldo Inicial", "Saldo al abrir la caja", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("entradas", "+Cargos", "Ventas a crédito del turno", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("salidas", "-Abonos", "Abonos del turno", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("saldoActual", "=Saldo", "Saldo actual", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)) };
		showTable(owner, "Crédito", "Movimientos de los clientes con crédito",
				new PojoTable<>(SaldoDtoSupport.class, columns, false, false), items);
	}

	static void showCanceladasDetail(PaymentsPanel owner, List<VentaDto> ventas) {
		PojoColumn[] columns = {
				new DefaultPojoColumn("folio", "Ticket", "Folio del ticket"),
				new DefaultPojoColumn("fecha", "Hora", "Hora de la venta", CellRendererFactory.of(FormatUtils.HourMinuteFormat)),
				new DefaultPojoColumn("cajero", "Cajero", "Persona que realizo la venta"),
				new DefaultPojoColumn("metodoPago", "Método", "Método de pago de la venta"),
				new DefaultPojoColumn("total", "Total", "Total de la venta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)) };
		showTable(owner, "Ventas canceladas", "Detalle de las ventas canceladas",
				new PojoTable<>(VentaDto.class, columns, false, false), ventas);
	}

	final void showDetails(List<VentaMovimientoDto> movimientos) {
		PojoColumn[] columns = {
				new DefaultPojoColumn("hora", "Hora", "Hora del movimiento", CellRendererFactory.of(FormatUtils.HourMinuteFormat)),
				new DefaultPojoColumn("tipo", "Tipo", "Tipo de movimiento"),
				new DefaultPojoColumn("formaPago", "Forma de Pago", "Forma de pago"),
				new DefaultPojoColumn("clienteNombre", "Cliente", "Cliente del movimiento"),
				new DefaultPojoColumn("cajero", "Cajero", "Persona que realizo el movimiento"),
				new DefaultPojoColumn("observaciones", "Observaciones", "Observaciones"),
				new DefaultPojoColumn("importe", "Importe", "Importe del movimiento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)) };
		showTable(this, "Movimientos cancelados", "Detalle de los movimientos cancelados",
				new PojoTable<>(VentaMovimientoDto.class, columns, false, false), movimientos);
	}

	static void showPreCorteDetail(PaymentsPanel owner, List<PreCorteDto> cortes) {
		// The difference must stay column 9, where PreCorteRowColorer reads it.
		PojoColumn[] columns = {
				new DefaultPojoColumn("numero", "No.", "Número de precorte"),
				new DefaultPojoColumn("hora", "Hora", "Hora del precorte", CellRendererFactory.of(FormatUtils.HourMinuteFormat)),
				new DefaultPojoColumn("cajero", "Cajero", "Persona que realizo el precorte"),
				new DefaultPojoColumn("ventaCajaFondoFijo", "+Fondo Fijo", "Saldo de inicio en caja", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("totalEfectivo", "+Efectivo", "Total de ventas en efectivo", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("totalEntradas", "+Entradas", "Total de entradas varias en efectivo a la caja", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("totalSalidas", "-Salidas", "Total de salidas varias en efectivo de la caja", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("totalSistema", "=Sistema", "Total por sistema", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("totalCaja", "Caja", "Importe total que había en caja", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("diferencia", "Diferencia", "Diferencia entre sistema y caja", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("observaciones", "Observaciones", "Observaciones") };
		PojoTable<PreCorteDto> table = new PojoTable<>(PreCorteDto.class, columns, false, false);
		// The colorer receives two background colors; the second is a light blue.
		table.setCellColorer(new PreCorteRowColorer(owner, table, UIManager.getColor("Table.background"), new Color(230, 230, 255)));
		showTable(owner, "Precortes", "Precortes realizados durante el turno", table, cortes);
	}

	/**
	 * Las ventas por concepto: the products sold in the cut.
	 */
	final void mostrarDetalle() {
		PojoColumn[] columns = {
				new DefaultPojoColumn("productoCodigo", "Código", "Código del producto"),
				new DefaultPojoColumn("productoDescripcion", "Producto", "Descripción del producto"),
				new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad vendida", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("total", "Total", "Total de venta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)) };
		PojoTable<ProductoVentaDto> table = new PojoTable<>(ProductoVentaDto.class, columns, false, true);
		LabelWithValueHeaderLabel label = new LabelWithValueHeaderLabel("Total seleccionado:", "0");
		table.addHeaderLabel(label);
		// The factory is typed to VentaDocumentoDtoSupport rows, so this product table builds its
		// listener directly.
		table.getSelectionModel().addListSelectionListener(new TotalListSelectionListener(this, table, label));
		showTable(this, "Ventas por concepto", "Productos vendidos en el turno", table, listOf(corte.getProductosList()));
	}

	/**
	 * Shows the bills and coins captured for the given amount.
	 */
	final void desglosar(BigDecimal importe, String titulo) {
		// The breakdown shown is always the cut's stored one. importe only feeds the description
		// below.
		CashCutDialog dialog = new CashCutDialog(this, preCorteId > 0, corte.getTipoCambioUsd(), corte.getDesgloce());
		dialog.setFormTitle(titulo);
		dialog.setFormDescription("Importe capturado: " + FormatUtils.MillionFormatSixDigits.format(NumericUtils.safeBg(importe)));
		dialog.showDialog();
	}

	/**
	 * The user picks the sections; the cut ticket runs on the point of sale's default printer.
	 */
	final void printTicket() {
		PrintCutDialog dialog = new PrintCutDialog(this, null, preCorteId, ventaCajaId);
		// Printing happens only when the print dialog is accepted, and buildOptions reads its
		// choices after it closes.
		if (dialog.showDialog()) {
			String script = VentaCfdiHelper.renderCashCutReport(empresa, catalogoDao, reportService, dialog.buildOptions());
			VentaCfdiHelper.createPrinterFromContext(this, context, null, script);
		}
	}

	final void saveObservations() {
		String observaciones = observacionesArea.getText();
		// A pre-cut saves through setVentaFolio with its own id, and a full cut through
		// setVentaReferencia with the caja id. If the service throws, the confirmation message
		// never appears.
		if (preCorteId > 0) {
			recordService.setVentaFolio(preCorteId, observaciones);
		} else {
			recordService.setVentaReferencia(ventaCajaId, observaciones);
		}
		JOptionPane.showMessageDialog(this, "Las observaciones han sido guardadas", "Información", JOptionPane.INFORMATION_MESSAGE);
	}

	private static <T> void showTable(Window owner, String title, String description, PojoTable<T> table, List<T> items) {
		// Rows keep the order of the list as given.
		table.setSortingType(PojoTable.SORTING_DISABLED);
		// The small preferred size lets TableDialog's fixed 750 × 300 cell set the size instead of
		// the table.
		table.setPreferredScrollableViewportSize(new Dimension(50, 10));
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(items));
		JScrollPane scroll = new JScrollPane(table);
		// After the table is wrapped, getParent is the scroll pane's viewport. Before wrapping it
		// would be null.
		table.getParent().setBackground(Color.white);
		TableDialog dialog = new TableDialog(owner, scroll);
		dialog.setTitle(title);
		dialog.setFormTitle(title);
		dialog.setFormDescription(description);
		dialog.showDialog();
	}

	private static <T> List<T> listOf(List<T> list) {
		// Gives the data source an empty list rather than null.
		return list != null ? list : new ArrayList<>();
	}

	private static String formatDate(Date date) {
		return date != null ? FormatUtils.FullDateTimeFormat.format(date) : "";
	}

	/**
	 * Lets showDocuments take the listener class as a constructor reference.
	 */
	interface TotalListenerFactory {
		ListSelectionListener apply(PaymentsPanel owner, PojoTable<VentaDocumentoDtoSupport> table, LabelWithValueHeaderLabel label);
	}

	/**
	 * A detail list of the cut: one table and the close button.
	 */
	static final class TableDialog extends FormDialog {

		final JComponent content;

		TableDialog(Window owner, JComponent content) {
			super(owner);
			this.content = content;
		}

		@Override
		protected JComponent createContent() {
			// One fixed 750 × 300 cell holds the table, with the close button 15 px below.
			JPanel panel = new JPanel(new MigLayout("insets 10", "[750!]", "[300!]15[]"));
			panel.add(content, "grow, wrap");
			panel.add(createCloseOnlyPanel(), "al c");
			return panel;
		}
	}
}
