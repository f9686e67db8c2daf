/*
 * Swing report panel that lists service orders in a paged, filtered table and turns toolbar
 * actions into service calls: add, edit, delete, print or view, cancel, complete, invoice, stamp
 * and email. Rows come from countRows and fetchRows, which receive the user's filter entries plus
 * a date filter built from the year and period combos in getFilters. loadData refreshes the tax
 * lists and clears the catalog cache held in printHelper, so init must create printHelper before
 * delegating to super.init. onCreateInvoice builds a pending CFDI from the order and its product
 * lines, opens CfdiDialog, refreshes the row and then may chain into stampInvoice and onSendEmail.
 * Those two run their work on background threads and share one lazily created progress dialog;
 * cashRegister is loaded once and reused by every add and edit form.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.payroll.catalog.CatalogoExportacion;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ObjetoImpuesto;
import com.belnovio.cofac.components.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dialogs.ClientPickerDialog;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dialogs.StamperSelectionDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.empresa.ui.AddAction2;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.cfdi.payment.CfdiDialog;
import com.belnovio.cofac.cfdi.payment.TipoFacturacion;
import com.belnovio.cofac.gui.empresa.dialogs.CancelReasonDialog;
import com.belnovio.cofac.gui.empresa.dialogs.PermissionDialog;
import com.belnovio.cofac.cOn.auX.con.returns.OrdenServicioForm;
import com.belnovio.cofac.cOn.auX.con.returns.ServiceOrderCompleteDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.reports.ventas.OrdenServicioReport;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;

/**
 * Supplies BaseReportPanel with the columns, filters, row count and paged fetch for
 * OrdenServicioDto rows, and holds the callbacks the toolbar actions invoke on the selected row.
 */
public class ServiceOrderPanel extends BaseReportPanel<OrdenServicioDto> {
	
	
	/**
	 * Any selection change in either combo reloads the table, and their values become a date
	 * filter on e.fecha in getFilters.
	 */
	protected JComboBox yearCombo, periodCombo;
	
	/**
	 * Taxes of the "Factura" category; stays an empty list unless invoicing is active for the
	 * session at the last loadData.
	 */
	List<ImpuestoDto> taxes;
	
	/**
	 * Subset of taxes whose tipo passes CurrencyUtils.matchesTipo; empty under the same condition
	 * as taxes.
	 */
	List<ImpuestoDto> invoiceTaxes;
	
	/**
	 * Set back to null on every loadData.
	 */
	ClientPickerDialog ticketDialog;
	
	/**
	 * Created on the first stamp or email and then reused by both; each use rewrites its title and
	 * header texts before display.
	 */
	TextDialog progressDialog;
	
	/**
	 * Catalog cache built in init from four services; cleared on every loadData, and its catalog
	 * 002 list prefills the issuer regime when invoicing.
	 */
	CatalogoCache printHelper;
	
	/**
	 * True only when invoicing is active and config __804__ is enabled at the last loadData; false
	 * otherwise.
	 */
	boolean hasInvoiceConfig;
	
	/**
	 * Loaded on first need by ensureCashRegister and kept for the panel's life; loadData does not
	 * reset it.
	 */
	CajaDto cashRegister;
	
	public ServiceOrderPanel() {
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
	protected String getAddButtonText() {
		return "Agregar un nueva orden de servicio";
	}
	
	@Override
	protected JPanel buildToolbar(final JPanel panel) {
		// The combos are filled before their item listeners are attached at the end of this
		// method, so filling them does not trigger a reload.
		yearCombo = GuiUtils.createComboBox();
		periodCombo = GuiUtils.createComboBox();
		CofacUtils.fillYearCombo(yearCombo, true);
		CofacUtils.fillPeriodCombo(periodCombo, true);
		
		// "wrap" after the second label puts both combos on a second row, each below its label.
		final JPanel p = new JPanel(new MigLayout("insets 0"));
		p.add(GuiUtils.createBoldLabel("Año"));
		p.add(GuiUtils.createBoldLabel("Periodo"), "wrap");
		p.add(yearCombo, "growx");
		p.add(periodCombo, "growx");
		
		final JPanel toolbar = new JPanel(new MigLayout("insets 0"));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
		toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbar.add(p);
		toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction2(this))));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditServiceOrderAction(this))));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteServiceOrderAction(this))));
		toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintAction(this))));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ViewOrderAction(this))));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelarOrdenAction(this))));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompleteOrderAction(this))));
		toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new InvoiceAction(this))));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlAction(this))));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfAction(this))));
		toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EmailAction(this))));
		// The cast requires getMainPane to return a JSplitPane, otherwise a ClassCastException is
		// thrown while the toolbar is built; "push, al r" pushes the toggle to the right edge.
		final JToggleButton splitPaneToggle = new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getMainPane(), getTablePane(), getDetailPane()));
		toolbar.add(GuiUtils.reporteForm(splitPaneToggle), "push, al r");
		
		// JComboBox fires one item event for the deselected item and one for the selected item, so
		// a single change calls onFilterChanged twice.
		yearCombo.addItemListener(event -> onFilterChanged());
		
		periodCombo.addItemListener(event -> onFilterChanged());
		
		return toolbar;
	}
	
	/**
	 * Reloads with the new filters; any exception is printed and shown in an error dialog so it
	 * does not propagate out of the item listener.
	 */
	private void onFilterChanged() {
		try {
			reset();
		} catch (final Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(getFrame(), MonthNames.getMessage(e1), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	@Override
	protected PojoTable createTable() {
		// Property names are read from OrdenServicioDto; setKeys names the query columns behind a
		// column, using the same aliases as the filter entries, such as c.nombre and t.nombre.
		final List<PojoColumn> columns = new ArrayList<>();
		columns.add(new DefaultPojoColumn("vendedor", "Vendedor", "Nombre del vendedor"));
		columns.add(new KeyedPojoColumn("cliente", "Cliente", "Nombre del cliente").setKeys("c.nombre"));
		columns.add(new KeyedPojoColumn("clienteRfc", "RFC", "RFC del cliente").setKeys("c.rfc"));
		columns.add(new KeyedPojoColumn("tipo", "Tipo", "Tipo de orden").setKeys("t.nombre"));
		columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha de Creación", FormatUtils.SimpleDateFormat));
		columns.add(new DefaultPojoColumn("responsable", "Responsable", "Nombre del responsable del servicio"));
		columns.add(new DefaultPojoColumn("serie", "Serie"));
		columns.add(new DefaultPojoColumn("folio", "Folio"));
		columns.add(new DefaultPojoColumn("reporte", "Reporte", "Reporte del cliente cuando el servicio es reparación"));
		columns.add(new DefaultPojoColumn("descripcion", "Descripción", "Descripción del servicio realizado"));
		columns.add(new DefaultPojoColumn("lugar", "Lugar", "Lugar donde se realizó el servicio"));
		// Shows day, abbreviated month and time, for example 05/mar 14:30; the month text follows
		// the default locale.
		columns.add(new DefaultPojoColumn("retorno", "Retorno", "Fecha y hora de retorno", new SimpleDateFormat("dd/MMM HH:mm")));
		columns.add(new DefaultPojoColumn("diagnostico", "Diagnóstico", "Diagnóstico reportado por el responsable cuando es una reparación"));
		columns.add(new DefaultPojoColumn("totalServicio", "Servicio", "Importe por el servicio realizado", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("totalMateriales", "Materiales", "Importe por los materiales utilizados", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("total", "Precio", "Precio total de la orden de servicio (el que aparece en la venta o la factura)", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("observaciones", "Observaciones", "Observaciones finales"));
		columns.add(new KeyedPojoColumn("ventaFolio", "Ticket", "Número de ticket de la venta de caja").setKeys("v.folio"));
		// Backed by two query columns, the invoice serie and folio.
		columns.add(new KeyedPojoColumn("ingresoSerieFolio", "Factura", "Número de factura creada").setKeys("i.serie", "i.folio"));
		
		final PojoTable table = new PojoTable(OrdenServicioDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
		// Indexes point into the list above: 4 is fecha and 7 is folio, both descending, so adding
		// or removing a column before them shifts which columns are sorted.
		table.getPojoModel().addSort(4, PojoTableModel.SORT_DIR.DESC);
		table.getPojoModel().addSort(7, PojoTableModel.SORT_DIR.DESC);
		
		// CellColorer receives these in the order colorThird, colorFourth, colorFirst,
		// colorSecond, so the argument position, not the variable name, decides which color it
		// applies where.
		final Color colorFirst = new Color(0xff9999);
		final Color colorSecond = new Color(0xffff99);
		final Color colorThird = new Color(0xccffcc);
		final Color colorFourth = new Color(0x66ff66);
		
		table.setCellColorer(new CellColorer(this, table, colorThird, colorFourth, colorFirst, colorSecond));
		
		return table;
	}
	
	@Override
	public void init() {
		// Must exist before super.init, because loadData calls printHelper.clearCache.
		printHelper = new CatalogoCache(getGlobalService(), getEmpresaService(), getVentasService(), getCatalogService());
		super.init();
	}
	
	@Override
	protected void loadData() {
		// Defaults are restored first so that, when invoicing is inactive, no tax data or dialog
		// from an earlier load survives.
		taxes = Collections.emptyList();
		invoiceTaxes = Collections.EMPTY_LIST;
		ticketDialog = null;
		hasInvoiceConfig = false;
		// Clearing on each reload makes later catalog lookups read fresh data.
		printHelper.clearCache();
		
		// Taxes and the __804__ flag are read only for sessions with invoicing active.
		if (getSession().isFacturacionActiva()) {
			taxes = getEmpresaService().getImpuestos("Factura");
			invoiceTaxes = taxes.stream().filter(dto -> CurrencyUtils.matchesTipo(dto.getTipo())).collect(Collectors.toList());
			hasInvoiceConfig = getEmpresaService().isConfigEnabled("__804__");
		}
		
		// Panel state is refreshed before the base class fetches rows.
		super.loadData();
	}
	
	@Override
	protected List<FilterEntry> createFilters() {
		// Aliases follow the query: c for client, t for order type, e for the order itself; Folio
		// uses an integer filter, the rest text filters.
		final List<FilterEntry> list = new ArrayList<>();
		list.add(new FilterEntry("Cliente", new TextFilterProperty("c.nombre", this)));
		list.add(new FilterEntry("Tipo", new TextFilterProperty("t.nombre", this)));
		list.add(new FilterEntry("Vendedor", new TextFilterProperty("e.vendedor", this)));
		list.add(new FilterEntry("Responsable", new TextFilterProperty("e.responsable", this)));
		list.add(new FilterEntry("Folio", new IntegerFilterProperty("e.folio", this)));
		list.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
		return list;
	}
	
	@Override
	public List<Filter> getFilters() {
		// The base class may return null, in which case a new list is started so the date filter
		// can still be added.
		List<Filter> list = super.getFilters();
		if (list == null) {
			list = new ArrayList<>();
		}
		// The year/period filter on e.fecha is appended to the user's entries, so both restrict
		// the rows.
		CurrencyUtils.addFilter(list, CofacUtils.buildFilter(yearCombo, periodCombo, "e.fecha"));
		return list;
	}
	
	@Override
	protected int countRows(final List<Filter> list) {
		// Receives the same filter list as fetchRows so the count matches the paged rows.
		return getEmpresaService().countOrdenesServicio(list);
	}
	
	@Override
	protected List<OrdenServicioDto> fetchRows(final List<Filter> list, final List<Order> list1, final int pageStart, final int pageSize) {
		// The service takes page size before page start, the reverse of this method's parameters:
		// pageStart 50 and pageSize 25 become getOrdenesServicio(list, list1, 25, 50).
		return getEmpresaService().getOrdenesServicio(list, list1, pageSize, pageStart);
	}
	
	private void ensureCashRegister() {
		// Cargar la caja configurada para la empresa o crear una por defecto
		if (cashRegister == null) {
			// User config is a JSON object keyed by company id as text, for example the entry "12"
			// for company 12.
			final JSONObject obj = SalesDocumentUtils.loadUserConfig().optJSONObject(Integer.toString(getSession().getEmpresaId()));
			// Without a config entry or caja_id, an in-memory CajaDto that allows price changes
			// and discounts is used.
			if (obj == null || !obj.has("caja_id")) {
				cashRegister = new CajaDto();
				cashRegister.setModificarPrecio(true);
				cashRegister.setPermitirDescuentos(true);
			} else {
				// Fetched once by id; a later config change takes effect only in a new panel,
				// since cashRegister is never cleared.
				cashRegister = getEmpresaService().getCaja(FilterFactory.toList(FilterFactory.eq("e.id", obj.optInt("caja_id"))));
			}
		}
	}
	
	@Override
	protected void onAdd() {
		ensureCashRegister();
		
		final OrdenServicioForm orderForm = new OrdenServicioForm(getFrame(), getGlobalService(), getEmpresaService(), getVentasService(), cashRegister);
		orderForm.setHeaderTitle("Agregar Orden de Servicio");
		
		// Passing null order and null details opens an empty form; on a true result the new order
		// id is read from the form.
		if (orderForm.cargarOrden((OrdenServicioDto) null, null)) {
			final int ordenId = orderForm.getOrdenId();
			// Refetched from the service so the row carries the joined columns, then inserted at
			// the top regardless of the active sort.
			final OrdenServicioDto dto = getEmpresaService().getOrdenServicio(FilterFactory.toList(FilterFactory.eq("e.id", ordenId)));
			getTable().getPojoModel().insertPojo(dto, 0);
			updateCount();
			getTable().clearSelection();
		}
	}
	
	@Override
	protected void onEdit() {
		// Requires a selected row; the order's product lines are loaded in ascending id order and
		// handed to the form with the order.
		final OrdenServicioDto dto = getSelected();
		
		final List<ProductoOrdenServicioDto> details = getEmpresaService().getProductosOrdenServicio(FilterBuilder.eq("e.orden_id", dto.getId()), Order.toList(Order.asc("e.id")), -1, -1);
		
		ensureCashRegister();
		
		final OrdenServicioForm orderForm = new OrdenServicioForm(getFrame(), getGlobalService(), getEmpresaService(), getVentasService(), cashRegister);
		orderForm.setHeaderTitle("Modificar Orden de Servicio");
		
		// On a true result the row is replaced by a fresh copy from the service.
		if (orderForm.cargarOrden(dto, details)) {
			final OrdenServicioDto dto2 = getEmpresaService().getOrdenServicio(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
			getTable().getPojoModel().updatePojo(dto2);
		}
	}
	
	@Override
	protected void onDelete() {
		final List<OrdenServicioDto> list = getSelectedList();
		
		// Every selected order is checked before anything is deleted, so one order that is not
		// "Abierta" aborts the whole delete before the confirmation dialog.
		for (final OrdenServicioDto dto : list) {
			if (!"Abierta".equals(dto.getStatus())) {
				throw new RuntimeException("La orden de servicio no se puede eliminar por que no se encuentra abierta");
			}
		}
		
		// With OK_CANCEL_OPTION the OK button returns OK_OPTION, which has the same value as
		// YES_OPTION, so the comparison works; cancel or closing returns.
		final int r = JOptionPane.showConfirmDialog(getFrame(), "¿Desea eliminar la ordenes de servicios seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		if (r != JOptionPane.YES_OPTION)
			return;
		
		// Deleted one by one; if a delete fails partway, the earlier orders are already removed
		// from the service and the table.
		for (final OrdenServicioDto dto : list) {
			getVentasService().deleteOrdenServicio(dto.getId());
			getTable().getPojoModel().deletePojo(dto);
		}
		
		getTable().clearSelection();
	}
	
	/**
	 * view true builds a PDF of OrdenServicioReport and opens it; false prints the same report.
	 * Both pass the order id under the "ordenId" key.
	 */
	private void printOrView(final boolean view) {
		final OrdenServicioDto dto = getSelected();
		
		final Map<Object, Object> map = new HashMap<>();
		map.put("ordenId", dto.getId());
		
		if (view) {
			GuiUtils.openFile(getReportService().createPdf(OrdenServicioReport.class, map));
		} else {
			getReportService().print(OrdenServicioReport.class, map);
		}
	}
	
	/**
	 * Opens the completion dialog for the selected order and, on a true result, refreshes its row
	 * and clears the selection.
	 */
	final void onComplete() {
		final OrdenServicioDto dto = getSelected();
		
		final ServiceOrderCompleteDialog dialog = new ServiceOrderCompleteDialog(getFrame(), getEmpresaService(), getVentasService(), dto);
		
		if (dialog.showDialog()) {
			final OrdenServicioDto dto2 = getEmpresaService().getOrdenServicio(FilterBuilder.byId(dto.getId()));
			getTable().getPojoModel().updatePojo(dto2);
			getTable().clearSelection();
		}
	}
	
	/**
	 * Only orders with status "Terminada" need an authorization for the special cancel role; other
	 * orders go straight to the reason dialog.
	 */
	final void onCancel() {
		final OrdenServicioDto dto = getSelected();
		
		if ("Terminada".equals(getSelected().getStatus())) {
			final PermissionDialog permissionDialog = new PermissionDialog(getFrame(), getGlobalService(), "ROL_PDV_ESPECIAL_CANCELAR_ORDENES_DE_SERVICIO_TERMINADAS");
			permissionDialog.setHeaderTitle("Permiso para Cancelar una Orden de Servicio Terminada");
			
			if (!permissionDialog.authorize())
				return;
		}
		
		// Header texts are set before buildContent, and the size after it.
		final CancelReasonDialog dialog = new CancelReasonDialog(getFrame(), true);
		dialog.setTitle("Cancelar Orden de Servicio");
		dialog.setHeaderTitle("Cancelar Orden de Servicio: " + CurrencyUtils.describe(dto));
		dialog.setHeaderDescription("Indique el motivo de la cancelación");
		dialog.buildContent();
		dialog.setSize(600, 250);
		
		if (!dialog.showDialog(null))
			return;
		
		// The reason typed in the dialog is sent to the service with the order id, then the row is
		// refreshed.
		final String status = dialog.getText();
		
		getVentasService().cancelOrdenServicio(dto.getId(), status);
		final OrdenServicioDto dto2 = getEmpresaService().getOrdenServicio(FilterBuilder.byId(dto.getId()));
		getTable().getPojoModel().updatePojo(dto2);
		getTable().clearSelection();
	}
	
	/**
	 * Builds a pending CFDI 4.0 income document and its lines from the selected order, lets the
	 * user finish it in CfdiDialog, refreshes the row and then offers stamping and email.
	 */
	final void onCreateInvoice() {
		final OrdenServicioDto dto = getSelected();
		// The order type's isDesglosarMaterial flag decides which lines are copied into the
		// invoice.
		final TipoOrdenServicioDto tipoOrden = getEmpresaService().getTipoOrdenServicio(FilterBuilder.byId(dto.getTipoId()));
		
		// Lista de partidas de la orden de servicio
		final List<ProductoOrdenServicioDto> orderDetails = getEmpresaService().getProductosOrdenServicio(FilterBuilder.eq("e.orden_id", dto.getId()), Order.toList(Order.asc("e.id")), -1, -1);
		
		// Obtener la lista de series
		final List<String> seriesList = getGlobalService().getSeries(getSession().getEmpresaId(), "Factura");
		// Fails before any dialog opens when the company has no "Factura" series.
		if (seriesList.size() == 0) {
			throw new RuntimeException("No existen series disponibles para la categoria: Factura");
		}
		
		// Obtener la lista de condiciones de pago
		final List<String> paymentConditions = getEmpresaService().getCondicionesPago("Factura");
		
		// Obtener la lista de los codigo de monedas
		final List<MonedaDto> monedas = Arrays.asList(getGlobalService().getMoneda("MXN"));
		// The invoice is always in MXN; the single currency also converts the total into words.
		final MonedaDto selectedMoneda = monedas.get(0);
		
		// Obtener las listas de los clientes
		final PersonaDto cliente = getEmpresaService().getPersona(FilterBuilder.byId(dto.getClienteId()));
		final List<PersonaDto> clientes = Arrays.asList(cliente);
		// Checks __804__ directly, not hasInvoiceConfig, so the current config is used even if the
		// last loadData skipped it; when disabled, no full client list is passed.
		final List<PersonaDto> clientes2 = getEmpresaService().isConfigEnabled("__804__") ? getEmpresaService().getPersonas(null, Order.toList(Order.asc("e.nombre")), -1, -1) : null;
		
		// Obtener las listas de los emisores
		final List sucursales = getEmpresaService().getSucursales(null, Order.toList(Order.asc("e.id")), -1, -1);
		// An empty branch list is passed to the dialog as null.
		final List sucursales2 = sucursales.size() == 0 ? null : sucursales;
		
		// Datos extra
		final JSONObject extra = new JSONObject();
		// The issuer regime "rf" is prefilled only when catalog 002 has exactly one entry.
		if (printHelper.getListaCatalogo002().size() == 1) {
			extra.put("rf", printHelper.getListaCatalogo002().get(0));
		}
		
		// The receiver regime "rf_rec" is prefilled only when the client has exactly one fiscal
		// regime.
		final List<String> regs = CofacUtils.splitList(cliente.getRegimenesFiscales());
		if (regs.size() == 1) {
			extra.put("rf_rec", regs.get(0));
		}
		
		// Maps each tax's unique name to the tax; Collectors.toMap throws IllegalStateException if
		// two taxes share a unique name.
		final Map<String, ImpuestoDto> N2I = getEmpresaService().getImpuestos("Factura").stream().collect(Collectors.toMap(r -> r.getNombreUnico(), r -> r));
		
		final List<ImpuestoDto> impuestosString = new ArrayList<>();
		
		// Keys of the order's tax JSON are looked up as unique tax names; a key with no matching
		// tax adds null to the list.
		if (dto.getImpuestosJson() != null) {
			final JSONObject impuestosJson = new JSONObject(dto.getImpuestosJson());
			for (final String k : impuestosJson.keySet()) {
				impuestosString.add(N2I.get(k));
			}
		}
		
		// Crear el ingreso a partir de la orden de servicio
		final IngresoDto ingreso = new IngresoDto();
		ingreso.setModalidad("CFDI 4.0");
		ingreso.setSucursalId(0);
		ingreso.setPersonaId(cliente.getId());
		ingreso.setDomicilioId(0);
		ingreso.setUso(cliente.getUsoPredeterminado());
		ingreso.setCategoria("Factura");
		ingreso.setStatus("Pendiente");
		ingreso.setFechaExpedicion(new Date());
		// The series is preselected only when there is exactly one: ["A"] gives "A", ["A","B"]
		// gives "".
		ingreso.setSerie(seriesList.size() == 1 ? seriesList.get(0) : "");
		ingreso.setFolio("");
		ingreso.setFormaPago(null);
		ingreso.setCondicionesPago(paymentConditions.size() == 1 ? paymentConditions.get(0) : null);
		ingreso.setTipoComprobante("ingreso");
		ingreso.setExportacion(ConceptRegistry.keyOf(CatalogoExportacion.DEFAULT));
		ingreso.setMetodoPago(null);
		ingreso.setCuentaPago(null);
		ingreso.setLugarExpedicion(getEmpresaService().getConfigValue("__016__"));
		// A discount of 0 or less is stored as null rather than 0.
		ingreso.setDescuento(NumericUtils.gtZero(dto.getDescuento()) ? dto.getDescuento() : null);
		ingreso.setMotivoDescuento("");
		ingreso.setMoneda("MXN");
		ingreso.setTipoCambio(null);
		ingreso.setSubtotal(dto.getSubtotal());
		ingreso.setTotal(dto.getTotal());
		ingreso.setTotalLetra(CurrencyUtils.toLetters(dto.getTotal(), selectedMoneda));
		ingreso.setImpuestos(dto.getImpuestosJson());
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
		ingreso.setExtra(extra.toString());
		
		final List<PartidaIngresoDto> details = new ArrayList<>();
		// Every "Servicio" line is kept, in the order it appears in the service order, when the
		// materials are broken down; otherwise only the last one, as only it counts in the totals.
		final List<PartidaIngresoDto> servicios = new ArrayList<>();
		
		// id-- gives the first line -1, the second -2 and so on, so every unsaved line has a
		// distinct negative id.
		int id = -1;
		for (int i = 0; i < orderDetails.size(); i++) {
			final ProductoOrdenServicioDto op = orderDetails.get(i);
			
			final PartidaIngresoDto ief = new PartidaIngresoDto();
			ief.setId(id--);
			ief.setCodigoSat(op.getProductoCodigoSat());
			ief.setUnidadSat(op.getProductoUnidadSat());
			ief.setCodigo(op.getProductoCodigo());
			ief.setUnidad(op.getProductoUnidad());
			ief.setDescripcion(op.getProductoDescripcion());
			ief.setCantidad(op.getCantidad());
			ief.setCostoUnitario(op.getPrecio());
			ief.setImporte(op.getImporte());
			ief.setDescuento(op.getDescuento());
			ief.setComentarios("");
			ief.setObjetoImpuesto(ConceptRegistry.keyOf(ObjetoImpuesto.DEFAULT));
			ief.setImpuestos(op.getImpuestosJson());
			
			// Las partidas de producto solo se agregan cuando el tipo de orden desglosa el material
			if (tipoOrden.isDesglosarMaterial() && "Producto".equals(op.getProductoTipo())) {
				// Lines of any type other than "Producto" or "Servicio" never reach the invoice.
				details.add(ief);
			}
			
			// La partida de servicio va al inicio con la descripción de la orden
			if ("Servicio".equals(op.getProductoTipo())) {
				
				// Poner la description
				ief.setDescripcion(dto.getDescripcion());
				// With lines P1, S1, P2, S2: when material is broken down the result is [S1, S2,
				// P1, P2]; otherwise the list is cleared at each service and the result is [S2].
				if (!tipoOrden.isDesglosarMaterial()) {
					servicios.clear();
				}
				servicios.add(ief);
			}
		}
		
		// The service lines go first, ahead of the product lines, and carry the order
		// description in place of the product description.
		if (!servicios.isEmpty()) {
			// Inserting at index 0 keeps the service lines in their own order ahead of the
			// products.
			details.addAll(0, servicios);
		}
		
		final CfdiDialog dialog = new CfdiDialog(
			getFrame(),
			this.printHelper,
			ingreso,
			details,
			Collections.emptyMap(),
			sucursales2,
			clientes,
			clientes2,
			impuestosString,
			seriesList,
			paymentConditions,
			TipoFacturacion.ORDEN_SERVICIO
		);
		// Links the new document to this order's id.
		dialog.setOrigenId(dto.getId());
		dialog.setTitle("Comprobante Emitido");
		dialog.setHeaderTitle("Crear CFDI 4.0 desde Cotización");
		dialog.setHeaderDescription("Rellene la información requerida");
		
		// Cancelling CfdiDialog leaves the table as it was.
		if (!dialog.showDialog()) {
			return;
		}
		
		// The selection is captured before updatePojo and re-applied after, because stampInvoice
		// and onSendEmail read getSelected and must still find this order.
		final int[] selectedIndexes = getTable().getSelectedRows();
		final OrdenServicioDto dto2 = getEmpresaService().getOrdenServicio(FilterBuilder.byId(dto.getId()));
		getTable().getPojoModel().updatePojo(dto2);
		SwingTableUtils.selectRowRanges(getTable(), selectedIndexes);
		
		// Options map to 0, 1 and 2; closing the dialog returns CLOSED_OPTION (-1), which, like 2,
		// leaves both flags false.
		int option = JOptionPane.showOptionDialog(getFrame(), "El CFDI ha sido creado, ¿Desea Timbrarlo?", "Timbrar CFDI", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] { "Solo Timbrar", "Timbrar y Enviar por Correo", "Cancelar" }, "Timbrar y Enviar por Correo");
		
		boolean stamp = false;
		boolean email = false;
		
		if (option == 0) {
			stamp = true;
		} else if (option == 1) {
			stamp = true;
			email = true;
		}
		
		if (!stamp && !email) {
			return;
		}
		
		// Email is offered only after stamping has been started.
		if (stamp) {
			stampInvoice();
			if (email) {
				onSendEmail();
			}
		}
	}
	
	/**
	 * Stamps the invoice linked through getIngresoDirectoId. With config __830__ enabled no
	 * stamper is looked up and 0 is passed; otherwise the configured stamper is used, and 0 there
	 * makes the user choose one.
	 */
	final void stampInvoice() {
		OrdenServicioDto dto = getSelected();
		
		int stamper = 0;
		
		final IngresoDto invoice = getEmpresaService().getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", dto.getIngresoDirectoId())));
		
		// Obtener el timbrador
		if (!getEmpresaService().isConfigEnabled("__830__")) {
			stamper = getEmpresaService().getTimbradorId(CurrencyUtils.timbradorKey("Factura"));
			
			if (stamper == 0) {
				final StamperSelectionDialog ssd = new StamperSelectionDialog(getFrame());
				// Cancelling the stamper choice aborts before any thread starts.
				if (!ssd.showDialog())
					return;
				stamper = ssd.getSelectedStamperId();
			}
		}
		
		final int stamper2 = stamper;
		
		if (progressDialog == null) {
			progressDialog = new TextDialog(getFrame());
		}
		
		progressDialog.setTitle("Timbrado");
		progressDialog.setHeaderTitle("Timbrado");
		progressDialog.setHeaderDescription("Timbrado de comprobantes");
		final TextDialog dialog = progressDialog;
		
		// The task gets the panel, dialog, invoice, stamper id and order; it is started before
		// display so the dialog can show its progress.
		final Thread thread = new Thread(new InvoiceStampTask2(this, dialog, invoice, stamper2, dto));
		thread.setName("TimbrarVentaThread");
		thread.start();
		
		dialog.display();
	}
	
	final void onOpenXml() {
		final OrdenServicioDto dto = getSelected();
		// Loads the XML by the invoice's XML id and saves it under a name built from the UUID and
		// "xml".
		DocumentFileCache.saveFile(DocumentFileCache.loadXml(getSession(), dto.getIngresoXmlId(), getEmpresaService()), DocumentFileCache.fileName(dto.getIngresoUuid(), "xml"));
	}
	
	final void onOpenPdf() {
		final OrdenServicioDto dto = getSelected();
		// Takes whichever id is larger, so with one of them 0 the other is used: venta 0 and
		// directo 57 give 57.
		int ventaId = Math.max(dto.getIngresoVentaId(), dto.getIngresoDirectoId());
		GuiUtils.openFile(DocumentFileCache.getPdf(getEmpresaService(), getSession().getEmpresaId(), ventaId, dto.getIngresoUuid()));
	}
	
	final void onPrintPdf() {
		final OrdenServicioDto dto = getSelected();
		
		// Requests A4, one copy, one-sided and stapled; the print dialog lists services that
		// accept auto-detected input streams, preselects the default, and a null result means the
		// user cancelled.
		final PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
		printRequestAttributeSet.add(MediaSizeName.ISO_A4);
		printRequestAttributeSet.add(new Copies(1));
		printRequestAttributeSet.add(Sides.ONE_SIDED);
		printRequestAttributeSet.add(Finishings.STAPLE);
		
		final PrintService printService = ServiceUI.printDialog(null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null), PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, printRequestAttributeSet);
		if (printService == null)
			return;
		
		int ventaId = Math.max(dto.getIngresoVentaId(), dto.getIngresoDirectoId());
		
		try {
			// The document is closed in finally whatever happens; an IOException from close is
			// ignored, and any other failure is rethrown as a RuntimeException.
			PDDocument doc = null;
			try {
				doc = PDDocument.load(DocumentFileCache.getPdf(getEmpresaService(), getSession().getEmpresaId(), ventaId, dto.getIngresoUuid()));
				final PrinterJob printJob = PrinterJob.getPrinterJob();
				printJob.setPrintService(printService);
				doc.silentPrint(printJob);
			} finally {
				if (doc != null) {
					try {
						doc.close();
					} catch (final IOException e1) {
					}
				}
			}
		} catch (final Exception e1) {
			throw new RuntimeException(e1);
		}
	}
	
	/**
	 * Removes the PDF from the service by the larger of the two invoice ids, then the locally
	 * cached copy by UUID.
	 */
	final void onDeletePdf() {
		final OrdenServicioDto dto = getSelected();
		final int ventaId = Math.max(dto.getIngresoVentaId(), dto.getIngresoDirectoId());
		getEmpresaService().deletePdf(ventaId);
		
		DocumentFileCache.deletePdf(getSession().getEmpresaId(), dto.getIngresoUuid());
		
		JOptionPane.showMessageDialog(getFrame(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * The recipient is the address email when the invoice has a domicilio id above 0, otherwise
	 * the client's sales email; trimToNull makes a blank value count as missing, and no email at
	 * all fails before any dialog.
	 */
	final void onSendEmail() {
		final OrdenServicioDto dto = getSelected();
		final int ventaId = Math.max(dto.getIngresoVentaId(), dto.getIngresoDirectoId());
		
		final IngresoDto invoice = getEmpresaService().getIngreso(FilterBuilder.byId(ventaId));
		
		final int plantillaId = CurrencyUtils.selectPlantilla(getGlobalService(), getSession(), getFrame());
		// -1 means no template was chosen.
		if (plantillaId == -1)
			return;
		
		String email = null;
		
		if (invoice.getDomicilioId() > 0) {
			email = StringUtils.trimToNull(getEmpresaService().getDomicilio(FilterFactory.toList(FilterFactory.eq("e.id", invoice.getDomicilioId()))).getCorreoElectronico());
		}
		
		if (email == null) {
			email = StringUtils.trimToNull(getEmpresaService().getPersona(FilterBuilder.byId(invoice.getPersonaId())).getClienteCorreoVentas());
		}
		
		if (email == null) {
			throw new RuntimeException("El cliente no posee un correo para notificación de pagos");
		}
		
		// Tags built from the invoice fill placeholders in the subject from config __061__ and the
		// body from config __278__.
		final Map<String, String> tags = CurrencyUtils.buildTags(invoice, false);
		
		final String subject = getEmpresaService().getConfigValue("__061__");
		final String body = getEmpresaService().getConfigValue("__278__");
		
		final String filledSubject = CofacUtils.replaceTags(subject, tags);
		final String filledBody = CofacUtils.replaceTags(body, tags);
		
		final EmailDialog emailDialog = new EmailDialog(getFrame(), true, true);
		// Title says "Envío" when the invoice has never been sent and "Reenvío" once enviado is
		// set.
		emailDialog.setTitle((invoice.getEnviado() == null ? "Envío" : "Reenvío") + " de CFDI por Correo Electrónico");
		emailDialog.setHeaderTitle("Cliente: " + invoice.getPersonaNombre());
		emailDialog.setHeaderDescription("Rellene la información requerida");
		emailDialog.buildContent();
		emailDialog.setSize(900, 650);
		
		// The dialog is prefilled, and the user's edited recipient, subject and body are read back
		// after it returns true.
		if (!emailDialog.showDialog(email, filledSubject, filledBody)) {
			return;
		}
		
		if (progressDialog == null) {
			progressDialog = new TextDialog(getFrame());
		}
		
		progressDialog.setTitle("Envio de Correo");
		progressDialog.setHeaderTitle("Envio de Correo");
		progressDialog.setHeaderDescription("Envio de comprobantes al correo electrónico");
		final TextDialog dialog = progressDialog;
		
		final String email2 = emailDialog.getTo();
		final String subject2 = emailDialog.getSubject();
		final String body2 = emailDialog.getBody();
		
		// The values are copied into final locals and passed to the task, which runs on its own
		// thread while the shared dialog is displayed.
		final Thread thread = new Thread(new SendFilesTask(this, dialog, invoice, email2, plantillaId, subject2, body2));
		thread.setName("SendFilesThread");
		thread.start();
		
		dialog.display();
	}
}
