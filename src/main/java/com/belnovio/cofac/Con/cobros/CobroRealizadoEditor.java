/*
 * Lists the company's received payments (cobros) in a paged, sortable table and hosts every action
 * on them: capture, clone and edit through the payment dialogs, accounting pólizas, payment CFDIs,
 * printing, mailing and an Excel review report. The year, period and status combos built in
 * createButtonPanel feed getFilters, whose list goes to countPojos and loadPojos on the catalog
 * facade. Every edit works on a copy or goes through a dialog, then the row is read again from the
 * facade and replaced in the table model. crearPolizas and createPoliza build one Ingreso póliza
 * per cobro, while createPolizaUnificada merges the movements of all selected cobros into one
 * póliza keyed by account label; both hand the result to PolizaFormPanel. Stamping, cancelling,
 * mailing and bulk póliza creation run on background threads that report to a progress dialog, and
 * catalogCache must exist before any reload.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.Polizas.actions.PolizaDetailPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.dialogs.CancelReasonDialog2;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.discount.AsociarCobroRealizadoDialog;
import com.belnovio.cofac.Con.discount.BulkEditPaymentsDialog;
import com.belnovio.cofac.Con.discount.CobroFactorajeDialog;
import com.belnovio.cofac.Con.discount.FilterMode;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog3;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog4;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog5;
import com.belnovio.cofac.Con.discount.RealizarCobroDialog;
import com.belnovio.cofac.Con.discount.SaldosCuentaBancariaDialog;
import com.belnovio.cofac.dialogs.EmittedLinesDialog;
import com.belnovio.cofac.dialogs.NamedObjectSelectorDialog;
import com.belnovio.cofac.dialogs.PartidasDialog;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.ingreso.ui.PaymentComplementPanel;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PagoCfdiBuilder;
import com.belnovio.cofac.util2.PolizaPrinter;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;
import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.isNull;
import static com.belnovio.common.querier.FilterFactory.or;
import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgPercentOf;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.lt;

/**
 * Panel de Bancos para administrar los ingresos (cobros) realizados a clientes
 * y proveedores, con filtros por año, período y status.
 */
public class CobroRealizadoEditor extends PojoPagedPanel<CobroRealizadoDto> implements
		PropertyChangeListener {

	/**
	 * Created in onInit and emptied on every reloadData; the edit dialogs read the valid
	 * currencies from it, and emitCfdi hands it to the CFDI builder and the payment complement
	 * panel.
	 */
	CatalogCache											catalogCache;
	/**
	 * The three combos are built in createButtonPanel. getFilters casts and reads their selections
	 * on every query without a null check, and generateReport reads year and period.
	 */
	protected JComboBox										yearCombo;
	protected JComboBox										periodCombo;
	protected JComboBox										statusCombo;
	/**
	 * Built the first time generateReport needs a choice among several accounting items, then kept
	 * and shown again on later reports.
	 */
	NamedObjectSelectorDialog								dataHelper;
	/**
	 * Row-painting state rather than a user setting; it only has meaning between the two
	 * cell-colorer calls described on its accessor.
	 */
	boolean													mustCreatePolizas;

	public CobroRealizadoEditor() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Bancos \u00bb Ingresos Realizados";
	}

	@Override
	public String getDescription() {
		return "Administra todos los ingresos por diferentes motivos realizados a clientes y proveedores";
	}

	/**
	 * Crea la barra de herramientas superior con filtros de año, período y status,
	 * y los botones de acción.
	 *
	 * @param buttonMap panel recibido de la clase base (no utilizado)
	 * @return panel de la barra superior
	 */
	@Override
	protected JPanel createButtonPanel(JPanel buttonMap) {
		// The combos start empty: year and period are filled by FormUtils, while status receives
		// its two fixed items right after.
		yearCombo = GuiUtils.createAutocompletionComboBox();
		periodCombo = GuiUtils.createAutocompletionComboBox();
		statusCombo = GuiUtils.createAutocompletionComboBox();

		// generateReport treats a year id of -1 as the all-years entry and refuses to run on it,
		// while getFilters passes whatever is selected to FormUtils.buildFilter.
		FormUtils.fillYears(yearCombo, true);
		FormUtils.fillMonthPeriods(periodCombo, true);

		// Selecting index 0 makes the first load show every cobro, with or without a póliza.
		statusCombo.addItem(new NamedObject(0, "Todas"));
		statusCombo.addItem(new NamedObject(1, "Por Contabilizar"));
		statusCombo.setSelectedIndex(0);

		// MigLayout puts the three labels on the first row, "wrap" ends it, and the combos land
		// below them in the same columns.
		JPanel filterPanel = new JPanel(new MigLayout("insets 0"));
		filterPanel.add(GuiUtils.createBoldLabel("A\u00f1o"));
		filterPanel.add(GuiUtils.createBoldLabel("Periodo"));
		filterPanel.add(GuiUtils.createBoldLabel("Status"), "wrap");
		filterPanel.add(yearCombo);
		filterPanel.add(periodCombo);
		filterPanel.add(statusCombo);

		JPanel toolbarPanel = new JPanel(new MigLayout("insets 0"));
		// Every action receives this panel as its owner; the order of the add calls is the
		// left-to-right order of the toolbar buttons.
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		toolbarPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbarPanel.add(filterPanel);
		toolbarPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CloneAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyPolizaAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarIngresoAction(this))));
		// The accounting menu is offered only when the company has accounting enabled, the same
		// condition that adds the póliza column.
		if (getSession().getLicense().isContabilidad()) {
			toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AccountingMenuAction2(this))));
		}
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AssociateAction(this))));
		toolbarPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CreateCfdiAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarCfdiAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new StampAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelarTimbradoAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlAction2(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfMenuAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EnviarEmailAction(this))));
		// The empty label takes the remaining width, which pushes the navigator toggle to the
		// right edge of the toolbar.
		toolbarPanel.add(new JLabel(), "width 100%");
		// The content component is cast to JSplitPane for the navigator action, so the base class
		// must lay this panel out in a split pane or the cast fails.
		toolbarPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(),
				getTablePanel(), getSearchPanel()))));

		// One listener instance is registered on all three combos, so a change in any of them
		// reaches the same handler.
		CobroResetListener resetOnSelect = new CobroResetListener(this);
		yearCombo.addItemListener(resetOnSelect);
		periodCombo.addItemListener(resetOnSelect);
		statusCombo.addItemListener(resetOnSelect);

		// The received buttonMap is not used; this toolbar is what the base class places at the
		// top.
		return toolbarPanel;
	}

	/**
	 * Crea la barra inferior con los botones de partidas, saldos y revisión, y la delega a la
	 * clase base.
	 *
	 * @param secondaryPanel panel recibido de la clase base (no utilizado)
	 * @return panel inferior construido por la clase base
	 */
	@Override
	protected JPanel createPagingPanel(JPanel secondaryPanel) {
		// These three buttons sit in the lower bar next to the paging controls built by the base
		// class.
		JPanel contabilizarPanel = new JPanel(new MigLayout("insets 0"));
		contabilizarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PartidasAction(this))));
		contabilizarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CaptureBalancesAction2(this))));
		contabilizarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RevisionCobrosAction(this))));
		// The buttons are handed to the base class in place of the received panel, which is
		// ignored.
		return super.createPagingPanel(contabilizarPanel);
	}

	/**
	 * Crea e inicializa la tabla principal con las columnas de cobros realizados:
	 * tipo de documento, cliente, fecha de pago, monto, moneda, cuentas bancarias,
	 * CFDI de pago y estado de timbrado. Configura el coloreado de celdas.
	 *
	 * @return tabla configurada lista para usar
	 */
	@Override
	protected PojoTable createTable() {
		// Columns
		List<ColumnBuilder> columns = new ArrayList<>();

		// The first argument is the CobroRealizadoDto property the cell shows, then the header and
		// the tooltip; setExportFields names the query column behind it with its alias (e., cli.,
		// emi., rec., pa., ing., egr.).
		columns.add(new ColumnBuilder("tipoDocumento",
				"TD", "Tipo de documento que di\u00f3 origen al ingreso").setExportFields("e.tipodocumento"));
		columns.add(new ColumnBuilder("clienteNombre", "Cliente", "Nombre del cliente").setExportFields("cli.nombre"));
		columns.add(new ColumnBuilder("clienteRfc", "RFC", "RFC del cliente").setExportFields("cli.rfc"));
		columns.add(new ColumnBuilder("concepto", "Concepto", "Descripci\u00f3n del concepto de la cuenta por cobrar").setExportFields("e.concepto"));
		columns.add(new ColumnBuilder("aplicaPara",
				"Aplica Para", "Indica el r\u00e9gimen fiscal al que aplica el cobro para impuestos").setExportFields("e.aplicapara"));
		columns.add(new ColumnBuilder("acumulable",
				"Acumulable", "Indica si este cobro se acumula para impuestos").setExportFields("e.acumulable"));

		// This column must remain the seventh one added (index 6). createTable sets the default
		// descending sort by that position, and CobroCellColorer checks its month against the
		// next column's, so inserting or removing an earlier column silently changes both.
		columns.add(new ColumnBuilder("fechaPago", "Fecha Pago", "Fecha en que el cliente realiz\u00f3 el pago",
				CellRendererFactory.of(FormatUtils.SimpleDateFormat)).setExportFields("e.fechapago"));
		// Two export fields are given, one under the ing. alias and one under egr., because the
		// expedition date can come from an issued or a received CFDI.
		columns.add(new ColumnBuilder("cfdiFechaExpedicion", "Fecha Exp",
				"Fecha de expedici\u00f3n del CFDI que ampara el cobro o devoluci\u00f3n directo", CellRendererFactory.of(FormatUtils.SimpleDateFormat)).setExportFields(
				"ing.fechaexpedicion",
				"egr.fechaexpedicion"));
		columns.add(new ColumnBuilder("formaPago", "Forma Pago", "Forma en que el cliente realiz\u00f3 el pago").setExportFields("e.formapago"));
		columns.add(new ColumnBuilder("numeroOperacion",
				"No. Operaci\u00f3n").setExportFields("e.numerooperacion"));

		// Amounts and the exchange rate both use the six-decimal million format, so foreign rates
		// keep their full precision in the grid.
		columns.add(new ColumnBuilder("monto", "Monto", "Monto total pagado",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.monto"));
		columns.add(new ColumnBuilder("moneda", "Moneda", "Moneda en que el cliente realiz\u00f3 el pago").setExportFields("e.moneda"));
		columns.add(new ColumnBuilder("tipoCambio", "T.C.", "Tipo de cambio de la moneda si es extranjera",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.tipocambio"));

		// The emisor and receptor bank accounts come from two different joins, emi. and rec.; only
		// the receptor account is offered as a filter in createFilters.
		columns.add(new ColumnBuilder("cuentaEmisorCuenta", "Cuenta Emisor", "Cuenta bancaria del cliente").setExportFields("emi.cuenta"));
		columns.add(new ColumnBuilder("cuentaReceptorCuenta", "Cuenta Receptor", "Cuenta bancaria del contribuyente").setExportFields("rec.cuenta"));

		// The CFDI Pago column shows serie and folio together but exports them as two separate
		// fields.
		columns.add(new ColumnBuilder("emitidoSerieFolio", "CFDI Pago",
				"Indica la serie y folio del CFDI de pago").setExportFields("pa.serie", "pa.folio"));
		columns.add(new ColumnBuilder("timbrado", "Timbrado", "Indica si ya se gener\u00f3 y timbr\u00f3 el CFDI de \u00e9ste pago del cliente").setExportFields("e.emitido_id"));
		columns.add(new ColumnBuilder("comentarios", "Comentarios").setExportFields("e.comentarios"));

		// Being the last column added, the póliza column does not shift the fechaPago index used
		// for the default sort and the colorer.
		if (getSession().getLicense().isContabilidad()) {
			columns.add(new ColumnBuilder("poliza", "P\u00f3liza", "Indica la p\u00f3liza de ingreso para este cobro/devoluci\u00f3n").setExportFields("e.poliza_id"));
		}

		// Pojo Table
		PojoTable table = new PojoTable(CobroRealizadoDto.class,
				columns.toArray(new PojoColumn[columns.size()]), false, true);

		// Default sorting by fechaPago column
		table.getPojoModel().addSort(6, PojoTableModel.SORT_DIR.DESC);

		// Selected amount header label
		LabelWithValueHeaderLabel totalSelectedHeaderLabel = new LabelWithValueHeaderLabel("Monto Seleccionado:", "0");
		// The label starts at "0" and is handed to SelectionTotalListener, which is attached to
		// the selection model right below.
		table.addHeaderLabel(totalSelectedHeaderLabel);

		table.getSelectionModel().addListSelectionListener(new SelectionTotalListener(this, totalSelectedHeaderLabel));

		// Setup cell colorer for rows
		Color selectedColor = new Color(0xFFFF99);
		// Both colors come from the current look and feel, so the colorer follows the theme for
		// normal rows.
		Color foreground = UIManager.getColor("Table.foreground");
		Color background = UIManager.getColor("Table.background");
		// This is the alternate background for even rows. The highlight color and the look-and-feel
		// defaults above are passed along with it to the cell colorer.
		Color evenRowsBackground = new Color(230, 230, 255);

		// The colorer receives this editor, which is how it reaches setMustCreatePolizas, plus the
		// table and the four colors built above.
		table.setCellColorer(new CobroCellColorer(this, table, background, evenRowsBackground, selectedColor,
				foreground));

		return table;
	}

	/**
	 * Set by CobroCellColorer while it paints the payment date of a row, and read when it paints
	 * the expedition date of the same row.
	 */
	final boolean isMustCreatePolizas() {
		// Read only by the colorer within one row's painting; nothing else in this class consults
		// it.
		return this.mustCreatePolizas;
	}

	final void setMustCreatePolizas(boolean mustCreatePolizas) {
		this.mustCreatePolizas = mustCreatePolizas;
	}

	/**
	 * Crea la caché de catálogos y delega la inicialización en la clase base.
	 */
	@Override
	public void onInit() {
		// reloadData dereferences catalogCache, so the cache has to exist before super.onInit runs and
		// before any reload can reach it.
		catalogCache = new CatalogCache(getCompanyService(), getCatalogoDao(), getRecordService(), getGenericQuerier(), getObjectMapper());
		super.onInit();
	}

	@Override
	protected void reloadData() {
		// Dropping the cached catalogs makes the next add or edit read them again instead of
		// offering stale ones.
		catalogCache.clearCache();
		super.reloadData();
	}

	/**
	 * Define las propiedades de filtro disponibles para el usuario en la barra
	 * de búsqueda avanzada (tipo de documento, cliente, RFC, cuenta bancaria, etc.).
	 *
	 * @return lista de {@link FilterPropertyWrapper} con las propiedades filtrables
	 */
	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		// The TD combo offers the same six tipoDocumento strings that onDoubleClick, createPoliza,
		// createPolizaUnificada and getPartidas compare against, so a new document type needs an
		// entry here and a branch in each of those methods.
		List<FilterPropertyWrapper> list = new ArrayList<>();
		// Property names must use the same query aliases as the columns' export fields (e., cli.,
		// rec., pa.), or the filter targets a field the query does not expose.
		list
				.add(new FilterPropertyWrapper(
						"TD", new ComboFilterProperty("e.tipodocumento", this,
								new Object[] { "CxC", "CfdiEmitido", "CfdisEmitidos", "Factoraje", "CfdiRecibido",
										"Ninguno" })));
		// Text filters match on the joined client name and RFC through the cli. alias, the same
		// fields the Cliente and RFC columns export.
		list.add(new FilterPropertyWrapper("Cliente", new TextFilterProperty("cli.nombre", this)));
		list.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("cli.rfc", this)));
		list.add(new FilterPropertyWrapper("Concepto",
				new TextFilterProperty("e.concepto", this)));

		list.add(new FilterPropertyWrapper("Aplica Para",
				new TextFilterProperty("e.aplicapara", this)));

		list.add(new FilterPropertyWrapper("Acumulable",
				new TextFilterProperty("e.acumulable", this)));

		list.add(new FilterPropertyWrapper("Froma de Pago",
				new TextFilterProperty("e.formapago", this)));

		list.add(new FilterPropertyWrapper("Cuenta Receptor",
				new TextFilterProperty("rec.cuenta", this)));
		list.add(new FilterPropertyWrapper("CFDI Pago Serie",
				new TextFilterProperty("pa.serie", this)));
		list.add(new FilterPropertyWrapper("CFDI Pago Folio",
				new TextFilterProperty("pa.folio", this)));
		list.add(new FilterPropertyWrapper("Comentarios",
				new TextFilterProperty("e.comentarios", this)));

		return list;
	}

	/**
	 * Reacciona a cambios en propiedades del panel, reiniciando el panel cuando
	 * cambia alguna propiedad observada.
	 *
	 * @param evt evento de cambio de propiedad
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Every event triggers reset, whatever its property name, source or old and new values;
		// the filter properties above are created with this panel as their listener argument.
		reset();
	}

	@Override
	protected List<Filter> getFilters() {
		// The year, period and status filters are appended to the list the base class returns, so
		// they combine with the user's search filters; buildFilter's result is added only when it
		// is not null, so a selection that produces no filter leaves the payment dates open.
		List<Filter> filters = super.getFilters();
		if (filters == null) {
			filters = new ArrayList<Filter>();
		}

		// Show only records of the selected year-period
		CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(yearCombo, periodCombo, "e.fechapago"));

		// "Por Contabilizar": only records without poliza
		NamedObject seleccion = (NamedObject) statusCombo.getSelectedItem();
		// Ids come from the items added in createButtonPanel. Id 0 ("Todas") adds no filter, and
		// only id 1 restricts the list to cobros without a póliza. A new status needs both a combo
		// item and a case here.
		if (seleccion.getId() > 0) {
			// Only case 1 adds a filter; any other positive id falls to default and leaves the
			// list unrestricted, the same as "Todas".
			switch (seleccion.getId()) {
			case 1:
				filters.add(FilterFactory.isNull("e.poliza_id"));
				break;
			default:
				break;
			}
		}
		return filters;
	}

	@Override
	protected int countPojos(List<Filter> master) {

		// Counts with the same filter list shape loadPojos receives, but without orders or paging,
		// so the pager can compute the number of pages.
		return getCatalogoDao().countCobrosRealizados(master);
	}

	@Override
	protected List<CobroRealizadoDto> loadPojos(List<Filter> filters, List<Order> orders, int firstRow, int pageSize) {
		// The facade takes the page size before the first row, the reverse of this method's
		// parameter order.
		return getCatalogoDao().findCobrosRealizados(filters, orders, pageSize, firstRow);
	}

	/**
	 * Crea un nuevo ingreso manual: abre el diálogo de captura con valores por defecto
	 * y, si el usuario guarda, recarga el registro desde la BD e inserta la fila
	 * en la tabla sin necesidad de refrescar todo.
	 */
	@Override
	protected void onAdd() {
		// Create new cobro and pass control to the form
		PaymentCaptureDialog5 form = new PaymentCaptureDialog5(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getRfcEmpresa(), getAccountingItems());

		// Defaults for a brand-new manual cobro: clienteId 0 and a null concept leave the client
		// and concept for the user to fill in the dialog.
		CobroRealizadoDto envelop = new CobroRealizadoDto();
		envelop.setClienteId(0);
		envelop.setConcepto(null);
		// With exactly one accounting item, aplicaPara takes that item and acumulable becomes
		// "Acumulable"; with none or several both stay null and the user must choose. For example,
		// a company with the single item "X" opens the form already set to "X" and "Acumulable".
		envelop.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
		envelop.setAcumulable(getAccountingItems().size() == 1 ? "Acumulable" : null);
		// Payment date is now, in pesos at no exchange rate, for an amount of zero.
		envelop.setFechaPago(new Date());
		// The stored form of payment is the catalog key of the cash entry; createPoliza later
		// looks the form up by the first two characters of this value and falls back to cash when
		// that fails.
		envelop.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
		envelop.setMoneda("MXN");
		envelop.setTipoCambio(null);
		envelop.setNumeroOperacion(null);
		envelop.setMonto(NumericUtils.ZERO);

		// loadCobro returns true only when the dialog saved; the new record is read back by the id
		// the dialog reports, so the row shows what was stored, including fields that come through
		// the query's joins.
		if (form.loadCobro(envelop)) {
			// Reload pojo from db
			CobroRealizadoDto pojo = getCatalogoDao().findCobroRealizado(
					FilterBuilders.byId(form.getCobroId()));
			// The new row is inserted at the top of the current page without reloading, whatever
			// the active sort order.
			getTable().getPojoModel().insertPojo(pojo, 0);
		}

	}

	/**
	 * Duplica el ingreso seleccionado: copia todos sus datos (excepto el ID),
	 * abre el formulario de cobro con esos datos para que el usuario los
	 * modifique y cree un nuevo registro.
	 */
	final void cloneCobro() {
		// The selected row object is copied, so the dialog never touches the row still shown in
		// the table; setting the id to 0 detaches the copy from that record, and the saved result
		// comes back under form.getCobroId().
		final CobroRealizadoDto clonEnvelop = DtoCopier.copyCobroRealizado(getSelectedDto());
		clonEnvelop.setId(0);

		// Pass the copy to the form to create a new cobro
		PaymentCaptureDialog5 form = new PaymentCaptureDialog5(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getRfcEmpresa(), getAccountingItems());

		if (form.loadCobro(clonEnvelop)) {
			// Reload pojo from db
			CobroRealizadoDto pojo = getCatalogoDao().findCobroRealizado(
					FilterBuilders.byId(form.getCobroId()));
			getTable().getPojoModel().insertPojo(pojo, 0);
			// Unlike onAdd, the clone is selected right after it is inserted at row 0.
			getTable().setRowSelectionInterval(0, 0);
		}

	}

    @Override
    protected void onDoubleClick() {
        // The row index is captured before any dialog opens, so the same position can be selected
        // again once the row is replaced.
        int selectedRow = getTable().getSelectedRow();
        // the dialogs edit a copy of the selected cobro
        CobroRealizadoDto dto = DtoCopier.copyCobroRealizado(getSelectedDto());
        boolean modified = false;
        // The tipoDocumento picks the dialog: "Ninguno" is a plain cobro, "CfdiEmitido" pays one
        // issued invoice, "CfdisEmitidos" several, "CfdiRecibido" is a supplier refund, and every
        // other value, which covers "CxC" and "Factoraje", is handled through its receivable
        // movements.
        if ("Ninguno".equals(dto.getTipoDocumento())) {
            PaymentCaptureDialog5 dialog = new PaymentCaptureDialog5(getWindow(), getCompanyService(), getCatalogoDao(),
                    getRecordService(), getRfcEmpresa(), getAccountingItems());
            if (dialog.loadCobro(dto)) {
                modified = true;
            }
        } else if ("CfdiEmitido".equals(dto.getTipoDocumento())) {
            // The invoice, its tax list parsed from the stored JSON and its line items ordered by
            // id are all passed to the dialog so it can recompute taxes for the amount.
            IngresoDto ingreso = getCatalogoDao().findIngreso(FilterBuilders.byId(dto.getIngresoId()));
            List impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
            List partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", dto.getIngresoId()),
                    CollectionUtils.toList(Order.asc("e.id")), -1, -1);
            BigDecimal subtotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();
            BigDecimal montoAplicado = NumericUtils.ZERO;
            // Defaults to a complete cobro. Only when this cobro's monto is below the invoice
            // total does it become PARCIAL, and montoAplicado then sums the other cobros on the
            // same ingreso, leaving out this cobro's own id. For example, a total of 1000, this
            // cobro 400 and others of 300 and 200 give montoAplicado 500.
            FilterMode estado = FilterMode.COMPLETO;
            // verifica el estado del cobro
            if (NumericUtils.lt(dto.getMonto(), ingreso.getTotal())) {
                // busca en los cobros la suma de los otros cobros aplicados sin considerar el actual
                montoAplicado = getCatalogoDao().findCobrosRealizados(CollectionUtils.toList(FilterFactory.eq("e.ingreso_id", dto.getIngresoId()), FilterFactory.notEq("e.id", dto.getId())), null, -1, -1).stream()
                        .map(m -> m.getMonto())
                        .reduce(montoAplicado, (acc, value) -> NumericUtils.bgAdd(acc, value));
                // estado and montoAplicado tell PaymentCaptureDialog3 how much of the invoice
                // other cobros already cover.
                estado = FilterMode.PARCIAL;
            }
            // The tax incentive is looked up from the invoice's place of issue, and the rounding
            // setting of the company is passed along.
            PaymentCaptureDialog3 dialog = new PaymentCaptureDialog3(getWindow(), getCompanyService(), getCatalogoDao(),
                    getRecordService(), getRfcEmpresa(), getAccountingItems(), getEstimuloLugarExpedicion(ingreso.getLugarExpedicion()),
                    isRedondearImportes(), subtotal, descuento, total, montoAplicado, dto, impuestos, partidas, estado);
            dialog.setFormTitle("Modificar Cobro para: " + dto.getClienteNombre());
            if (dialog.loadCobro()) {
                modified = true;
            }
        } else if ("CfdisEmitidos".equals(dto.getTipoDocumento())) {
            // A multi-invoice cobro stores its invoices as a list of ids, loaded here ordered by
            // issue date.
            List<Integer> ids = getCatalogoDao().listIdsCobro(dto.getId());
            List<IngresoDto> ingresos = getCatalogoDao().findIngresos(FilterBuilders.in("e.id", ids),
                    CollectionUtils.toList(Order.asc("e.fechaexpedicion")), -1, -1);
            // Taxes are grouped per invoice id so the dialog can split the payment across the
            // invoices.
            Map taxesMap = TaxUtils.taxesByIngresoId(ingresos);
            // Each persona id is kept once; the list feeds an in-filter, and the or-filter also
            // brings in any persona whose RFC equals the fixed value given, so the dialog can
            // offer it as well.
            List<Integer> personaIds = new ArrayList<>();
            for (IngresoDto i : ingresos) {
                if (!personaIds.contains(i.getPersonaId())) {
                    personaIds.add(i.getPersonaId());
                }
            }
            List personas = getCatalogoDao().findPersonas(CollectionUtils.toList(FilterFactory.or(FilterFactory.in("e.id", personaIds), FilterFactory.eq("e.rfc", "XAXX010101000"))),
                    CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
            RealizarCobroDialog dialog = new RealizarCobroDialog(getWindow(), getCompanyService(), getCatalogoDao(),
                    getRecordService(), getRfcEmpresa(), getAccountingItems(), dto, personas, ingresos, taxesMap);
            if (dialog.loadCobro()) {
                modified = true;
            }
        } else if ("CfdiRecibido".equals(dto.getTipoDocumento())) {
            // For a supplier refund the egreso is loaded the same way an invoice is above, but
            // montoAplicado stays zero and the mode stays COMPLETO, with no search for other
            // cobros.
            EgresoDto egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(dto.getEgresoId()));
            List impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
            List partidas = getCatalogoDao().findPartidasEgresoLista(FilterBuilders.eq("e.egreso_id", dto.getEgresoId()),
                    CollectionUtils.toList(Order.asc("e.id")), -1, -1);
            BigDecimal subtotal = egreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(egreso.getDescuento());
            BigDecimal total = egreso.getTotal();
            BigDecimal montoAplicado = NumericUtils.ZERO;
            FilterMode estado = FilterMode.COMPLETO;

            PaymentCaptureDialog3 dialog = new PaymentCaptureDialog3(getWindow(), getCompanyService(), getCatalogoDao(),
                    getRecordService(), getRfcEmpresa(), getAccountingItems(), getEstimuloLugarExpedicion(egreso.getLugarExpedicion()),
                    isRedondearImportes(), subtotal, descuento, total, montoAplicado, dto, impuestos, partidas, estado);
            // The same dialog class is reused, switched to deductible mode and relabelled as a
            // refund from the supplier.
            dialog.setEsDeducible(true);
            dialog.setTitle("Modificar Devolución del Proveedor");
            dialog.setFormTitle("Devolución de: " + dto.getClienteNombre());
            if (dialog.loadCobro()) {
                modified = true;
            }
        } else {
            // The receivable movements of this cobro, ordered by id, are the lines the CxC and
            // factoring dialogs edit.
            List<CuentaPorCobrarMovimientoDto> movimientos = getCatalogoDao().findCuentasPorCobrarMovimiento(
                    FilterBuilders.eq("e.cobrorealizado_id", dto.getId()),
                    CollectionUtils.toList(Order.asc("e.id")), -1, -1);
            // Both maps are keyed by receivable account id, not by invoice or sale id, so the
            // dialogs can look up taxes and lines per account.
            Map taxesByCuenta = new HashedMap();
            Map partidasByCuenta = new HashedMap();
            // Each movement's entry is read with getJSONObject, which throws if the key from
            // ventaOrIngresoId is missing, so impuestosMxn must hold an object for every movement
            // of the cobro.
            JSONObject impuestosJson = new JSONObject(dto.getImpuestosMxn());
            List<Integer> cuentaIds = new ArrayList<>();
            for (CuentaPorCobrarMovimientoDto m : movimientos) {
                cuentaIds.add(m.getCuentaId());
                // A movement tied to an invoice takes its taxes and lines from the ingreso;
                // otherwise it belongs to a sale, whose taxes come from the VentaDto and whose
                // products are converted to partidas.
                if (m.getCuentaIngresoId() > 0) {
                    List impuestos = TaxUtils.parseTaxListJson(
                            getCatalogoDao().findIngreso(FilterBuilders.byId(m.getCuentaIngresoId())).getImpuestos());
                    List partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", m.getCuentaIngresoId()),
                            CollectionUtils.toList(Order.asc("e.id")), -1, -1);

                    taxesByCuenta.put(m.getCuentaId(), impuestos);
                    partidasByCuenta.put(m.getCuentaId(), partidas);
                } else {
                    VentaDto venta = getCatalogoDao().findVenta(FilterBuilders.byId(m.getCuentaVentaId()));
                    List partidas = getCatalogoDao().findProductosVenta(FilterBuilders.eq("e.venta_id", m.getCuentaVentaId()),
                            null, -1, -1);
                    taxesByCuenta.put(m.getCuentaId(), TaxUtils.getVentaTaxes(venta));
                    partidasByCuenta.put(m.getCuentaId(), CfdiReportUtils.toPartidas(partidas));
                }
                // carga el importe en MXN
                JSONObject movJson = impuestosJson.getJSONObject(CfdiReportUtils.ventaOrIngresoId(m.getCuentaIngresoId(), m.getCuentaVentaId()));
                if (movJson.has("pag_mxn")) {
                    m.setImportePagadoMxn(movJson.getBigDecimal("pag_mxn"));
                    movJson.remove("pag_mxn");
                } else {
                    // Without a stored pag_mxn the peso amount is taken as the paid amount itself,
                    // as for a receivable already in pesos.
                    m.setImportePagadoMxn(m.getImportePagado());
                }
                m.setImpuestosJson(movJson);
            }
            // carga las cuentas por cobrar
            Map cuentas = getCatalogoDao().findCuentasPorCobrar(FilterBuilders.in("e.id", cuentaIds),
                    CollectionUtils.toList(Order.asc("e.fecha")), -1, -1).stream()
                    .collect(Collectors.toMap(c -> c.getId(), c -> c));

            // "CxC" opens the receivable capture dialog; every other value reaching this point,
            // which is "Factoraje" in the TD list, opens the factoring dialog.
            if ("CxC".equals(dto.getTipoDocumento())) {
                PaymentCaptureDialog4 dialog2 = new PaymentCaptureDialog4(getWindow(), getCompanyService(), getCatalogoDao(),
                        getRecordService(), getRfcEmpresa(), getAccountingItems(),
                        cuentas,
                        catalogCache.getMonedasValidas(),
                        taxesByCuenta, partidasByCuenta, this::getEstimuloCodigoPostal, isRedondearImportes());
                dialog2.setTitle("Capturar Cobro");
                dialog2.setFormTitle("Modificar cobro de: " + dto.getClienteNombre());
                if (dialog2.loadCobro(dto, movimientos)) {
                    modified = true;
                }
            } else {
                // The factoring dialog also receives the payment registered against the same
                // egreso, found by egreso_id.
                PagoRealizadoDto pago = getCatalogoDao().findPagoRealizado(FilterBuilders.eq("e.egreso_id", dto.getEgresoId()));
                CobroFactorajeDialog dialog3 = new CobroFactorajeDialog(getWindow(), getCompanyService(), getCatalogoDao(),
                        getRecordService(), getRfcEmpresa(), getAccountingItems(), cuentas,
                        catalogCache.getMonedasValidas(),
                        taxesByCuenta, partidasByCuenta, this::getEstimuloCodigoPostal, isRedondearImportes());
                dialog3.setFormTitle("Modificar cobro para : " + dto.getClienteNombre());
                if (dialog3.loadCobro(dto, movimientos, pago)) {
                    modified = true;
                }
            }
        }
        // Only a saved dialog triggers the refresh; the row is read again by id, replaced in the
        // model, and the earlier row index is selected again.
        if (modified) {
            // actualiza la tabla y el objeto
            CobroRealizadoDto cobro = getCatalogoDao().findCobroRealizado(FilterBuilders.byId(dto.getId()));
            getTable().getPojoModel().updatePojo(cobro);
            getTable().clearSelection();
            getTable().setRowSelectionInterval(selectedRow, selectedRow);
        }
    }

    /**
     * Refreshes the selected rows from the facade only after the bulk edit dialog reports
     * success; if it does not, the table is left as is.
     */
    final void editCobros() {
        // The selected row objects themselves, not copies, go to the bulk dialog; after a
        // successful save each one is read again by id, one query per cobro.
        List<CobroRealizadoDto> cobros = getSelectedDtos();
        BulkEditPaymentsDialog dialog = new BulkEditPaymentsDialog(getWindow(), getRecordService(), getCatalogoDao(),
                cobros, null, getRfcEmpresa(), getAccountingItems());
        if (dialog.showDialog()) {
            // actualiza los cobros
            for (CobroRealizadoDto dto : cobros) {
                CobroRealizadoDto cobro = getCatalogoDao().findCobroRealizado(FilterBuilders.byId(dto.getId()));
                getTable().getPojoModel().updatePojo(cobro);
            }
        }
    }

    @Override
    protected void deleteSelected() {
        // Any answer other than OK, including closing the dialog, leaves everything untouched.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Eesea eliminar los cobros seleccionados?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        for (CobroRealizadoDto dto : getSelectedDtos()) {
            // For each row closePoliza is called with the cobro id, then the row is removed from
            // the model; an exception stops the loop with earlier rows already processed and later
            // rows left as they were.
            getRecordService().closePoliza(dto.getId());
            getTable().getPojoModel().deletePojo(dto);
        }
    }

	/*
	 * Report panel over CobroRealizadoDto rows. From the selected rows it builds Ingreso polizas and
	 * hands them to the poliza editor.
	 */
	// Genera, para cada cobro seleccionado, los movimientos de su póliza de ingreso y abre el editor de pólizas
	final void crearPolizas(boolean masivo)
	{
		// The bank póliza settings are read on every call, so a change in the configuration
		// applies to the next run without reopening the panel.
		final CuentaPorPagarBancosCrearPolizaXdata xd = getXdataFactory().buildPolizaBancos();
		// Both the single and the bulk paths need the numbering method to be "Ejercicio" or
		// "Periodo"; Spring's Assert.isTrue throws IllegalArgumentException with the message when
		// it is neither.
		final String method = xd.getTipoConsecutivo();
		final boolean ejercicio = method.equals("Ejercicio");
		final boolean periodo = method.equals("Periodo");
		Assert.isTrue(ejercicio||periodo,"La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

		// The selection list is sorted in place by payment date, oldest first, so pólizas are
		// proposed in date order and "Cuenta i de n" in the editor header follows that order.
		final List<CobroRealizadoDto> cobrosRealizados = getSelectedDtos();
		cobrosRealizados.sort((cobroA,cobroB)->
		{
			return cobroA.getFechaPago().compareTo(cobroB.getFechaPago());
		});

		// Opciones de configuración para el registro de impuestos retenidos y del tipo de cambio
		final boolean polizaRetencion = xd.isPasivarRetenciones();
		final boolean polizaCobradoEnTipoCambioUno = xd.isMonExtEnPesos();

		// The template rules come from the configured JSON, with "Ingreso" selecting the rules for
		// income pólizas; they render the póliza concept and each movement.
		final PolizaTemplates template = new PolizaTemplates(VentaJsonUtils.parseJsonOrEmpty(xd.getReglasJson()),"Ingreso");

		if (masivo)
		{
			// Bulk creation needs an "Ingreso" poliza template, while single creation runs
			// without this check.
			if (!template.hasPolizaTemplate())
			{
				throw new RuntimeException("Configure el concepto para pólizas de Ingresos en Global -> Configuraciones Globales -> Contabilidad");
			}
			// The bulk task receives the sorted cobros and the same settings the single path
			// passes to createPoliza, and reports to the progress dialog.
			ProgressDialog dlg = new ProgressDialog(getWindow());
			Thread thread = new Thread(new CreatePoliciesTask(this, dlg, cobrosRealizados, method, polizaRetencion, polizaCobradoEnTipoCambioUno, template));
			thread.setName("CreacionPolizasCobroMasivasThread");
			thread.start();
			// The title and messages of the progress dialog are set after the worker thread has
			// already started.
			dlg.updateTitleAndMessages("Creación de Pólizas Masivamente", "Creación de Pólizas de Ingresos");
		}
		else
		{
			// One editor opens per cobro, in date order; the first one not saved ends the run and
			// leaves the rest without a póliza.
			for(int i=0;i<cobrosRealizados.size();i++)
			{
				// quick is false here, so each póliza goes through the full editor.
				if (!createPoliza(getWindow(), cobrosRealizados.get(i), i+1, cobrosRealizados.size(), method, polizaRetencion, polizaCobradoEnTipoCambioUno, template, false))
				{
					break;
				}
			}
		}

		// In the bulk path this runs right after the thread starts, not after the task ends.
		SwingHelper.reselectSelectedRows((JTable)getTable());
	}

	/**
	 * Builds the movements of the Ingreso poliza of one cobro and opens them in PolizaFormPanel.
	 * posicion and cantidad only feed the header text. Returns false when the form does not load the
	 * poliza; failed checks throw RuntimeException.
	 */
	final Boolean createPoliza(Window window, CobroRealizadoDto cobro, int posicion, int cantidad, String method,
			boolean polizaRetencion, boolean polizaCobradoEnTipoCambioUno, PolizaTemplates template, boolean quick)
	{
		{
			// Natural order compares the digit runs in the keys as numbers, so "100-2" sorts
			// before "100-10".
			final List cuentas = getCatalogoDao().listClavesPoliza();
			Collections.sort(cuentas,new NaturalOrderComparator());

			// Only active accounts, ordered by account number, are offered to the editor as
			// choices for the movements.
			final List cuentasActivas = getCatalogoDao().findCuentasContables(toList(eq("e.inactiva",Boolean.FALSE)), CollectionUtils.toList(asc("e.cuenta")), -1, -1);

			// Movements are numbered by ++pdlid as they are added, so the first one gets 1 and the
			// order of the add calls is the order in the póliza.
			List<PolizaMovimientoDto> movimientos = new ArrayList<>();

			// Consecutivo de los movimientos de la póliza
			int pdlid = 0;

			// Every currency comparison below uses this code rather than cobro.getMoneda(), so the
			// decision rests on the currency together with the exchange rate.
			final String monedaCobro = CfdiReportUtils.currencyOrMxn(cobro.getMoneda(),cobro.getTipoCambio());

			//Si es un cobro/pago de cuentas por cobrar existentes
			if ("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento()))
			{

				//Se buscan todas las CxC referidas por este cobro
				final List<CuentaPorCobrarMovimientoDto> movimientosCxC = getCatalogoDao().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()), null, -1, -1);

				// Every receivable in the cobro must already have its liability póliza and must
				// not have a cancellation póliza; otherwise the method throws before building a
				// single movement.
				for(CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
				{
					if( movimiento.getCuentaPolizaPasivoId()==0)
					{
						throw new RuntimeException("Alguna CxC en el cobro no ha sido contabilizada");
					}
					if( movimiento.getCuentaPolizaCancelacionId()>0)
					{
						throw new RuntimeException("Alguna CxC en el cobro tiene póliza que elimina contablemente de pasivo");
					}
				}

				//Se cuentan la monedas
				final List<String> monedas = new ArrayList<>();
				// A receivable whose invoice amounts are in pesos, as judged from its currency and
				// exchange rate, counts as "MXN"; any other counts by its own currency code, each
				// code added once.
				for(CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
				{
					//Moneda de la CxC es MXN aunque amparé un documento en una moneda especifica
					if(CfdiReportUtils.isPesoAmount(movimiento.getCuentaIngresoMoneda(),movimiento.getCuentaIngresoTipoCambio()))
					{
						CfdiReportUtils.addIfNotNullAndFlag(monedas,!monedas.contains("MXN"),"MXN");
					}
					else
					{
						CfdiReportUtils.addIfNotNullAndFlag(monedas,
								!monedas.contains(movimiento.getCuentaIngresoMoneda()), movimiento.getCuentaIngresoMoneda());
					}
				}

				// Receivables in two different currencies cannot share one póliza; the message
				// names the first two codes found.
				if (monedas.size() > 1)
				{
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos que amparen cuentas de dos o más monedas diferentes " + monedas.get(0) + " y " + monedas.get(1)+". Contacte a Sistemas Delta para la posibilidad de una solución.");
				}

				//si contiene el código de moneda mexicana
				final boolean cxcmxn = monedas.remove("MXN");

				//Se verifica que no intenten contabilizar valores MXN pagados en moneda extranjera
				if (cxcmxn && !"MXN".equals(monedaCobro))
				{
					//El cobro se pagó en moneda ajena a las cuentas por cobrar
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a Sistemas Delta para una solución.");
				}

				// After "MXN" is removed, monedas holds at most one foreign code, and a foreign
				// payment must be in that same code. For example, receivables in USD paid in EUR
				// throw here, paid in USD pass, and paid in MXN pass and use mode 2.
				if ("MXN".equals(monedaCobro)==false && monedas.size() == 1 && monedas.get(0).equals(monedaCobro) == false)
				{
					//El cobro se pagó en moneda ajena a las cuentas por cobrar
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a Sistemas Delta para una solución.");
				}

				// Sales and invoices are separated because their taxes are loaded from different
				// sources and their ids live in different tables.
				final List<Integer> cuentaIngresoIds = new ArrayList<>(), cuentaVentaIds = new ArrayList<>();

				for(CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
				{
					if ( movimiento.getCuentaVentaId() > 0)
					{
						cuentaVentaIds.add(movimiento.getCuentaVentaId());
					}
					else
					{
						cuentaIngresoIds.add(movimiento.getCuentaIngresoId());
					}
				}

				// Invoices are keyed by their own id and sales by their negated id (set just
				// below), so an invoice 15 and a sale 15 land on keys 15 and -15 and never
				// collide.
				final Map<Integer, List<CfdiImpuestoDto>> mapaImpuestos = new HashMap<>();

				if (cuentaIngresoIds.size() > 0)
				{
					final List<IngresoDto> ingresos = getCatalogoDao().findIngresos(FilterBuilders.in("e.id", cuentaIngresoIds), null, -1, -1);
					for (IngresoDto row : ingresos)
					{
						mapaImpuestos.put(row.getId(), TaxUtils.parseTaxListJson(row.getImpuestos()));
					}
				}

				//Se obtienen las ventas (si existen)
				List<VentaDto> ventas= Collections.emptyList();

				if (cuentaVentaIds.size() > 0)
				{
					ventas= getCatalogoDao().findVentas(FilterBuilders.in("e.id", cuentaVentaIds), CollectionUtils.toList(asc("e.fecha")), -1, -1);
					for (VentaDto venta : ventas)
					{
						// negateExact flips the sign, and setId writes it into the VentaDto
						// itself, so from here on venta.getId() is negative; the lookups below
						// negate getCuentaVentaId() to match.
						final int id = Math.negateExact(venta.getId());
						venta.setId(id);
						mapaImpuestos.put(venta.getId(), TaxUtils.getVentaTaxes(venta));
					}
				}

				//Si es un factoraje
				EgresoDto egreso=null;
				List<CfdiImpuestoDto> impuestosEgreso=null;

				// Only factoring loads the egreso, the factor's invoice; its total and taxes are
				// deducted from the collection further down.
				if ("Factoraje".equals(cobro.getTipoDocumento()))
				{
					egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(cobro.getEgresoId()));
					impuestosEgreso = TaxUtils.parseTaxListJson(egreso.getImpuestos());
				}

				//Se recorren todas las cuentas por cobrar para ver los impuestos trasladados y retenidos de las mismas
				final List<String> nombresTraslados = new ArrayList<>();
				final List<String> nombresRetensiones = new ArrayList<>();
				final Map<String, CfdiImpuestoDto> mapImp2Imp = new HashMap<>();

				// Distinct tax unique names are collected by type, "Traslado" or "Retension", and
				// the first DTO seen for each name is kept for its label; taxes of any other type
				// are ignored, and the names follow the iteration order of the map.
				for (List<CfdiImpuestoDto> dtos : mapaImpuestos.values())
				{
					for (CfdiImpuestoDto imp : dtos)
					{
						if ("Traslado".equals(imp.getTipo()))
						{
							if (!nombresTraslados.contains(imp.getNombreUnico()))
							{
								nombresTraslados.add(imp.getNombreUnico());
								mapImp2Imp.put(imp.getNombreUnico(), imp);
							}
						}
						else if ("Retension".equals(imp.getTipo()))
						{
							if (!nombresRetensiones.contains(imp.getNombreUnico()))
							{
								nombresRetensiones.add(imp.getNombreUnico());
								mapImp2Imp.put(imp.getNombreUnico(), imp);
							}
						}
					}
				}

				//Se construye el nombre de la cuentas separado con comas (para facts con más de una)
				final Map<Integer, IngresoDto> mapaIngresos = new HashMap<>();
				// The concept of every movement is the list of invoice labels, ordered by issue
				// date, followed by the folios of the sales, all separated by commas.
				final StringBuilder nombresFacturas = new StringBuilder();

				if (cuentaIngresoIds.size() > 0)
				{
					// The invoices are loaded again ordered by issue date for the label and
					// indexed by id for the proportional math in modes 2 and 3.
					final List<IngresoDto> ingresos = getCatalogoDao().findIngresos(FilterBuilders.in("e.id", cuentaIngresoIds), CollectionUtils.toList(asc("e.fechaexpedicion")), -1, -1);
					for (IngresoDto row : ingresos)
					{
						if (nombresFacturas.length() > 0)
						{
							nombresFacturas.append(", ");
						}
						nombresFacturas.append(CfdiReportUtils.ingresoLabel(row));
						mapaIngresos.put(row.getId(), row);
					}
				}

				for (VentaDto venta : ventas)
				{
					if (nombresFacturas.length() > 0)
					{
						nombresFacturas.append(", ");
					}
					nombresFacturas.append(venta.getFolio());
				}

				//Se asocian cliente a cuentas (cancelación de la CxC)
				final Map mapaCuentasCxC = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(
						toList(
								or(
										eq("e.persona_id", cobro.getClienteId()),
										isNull("e.persona_id")
								),
								eq("e.tipopoliza", 3),
								eq("e.agrupacion", "cxc")), null, -1, -1));

				//Se asocian cliente a cuentas (cobro)
				final Map mapaCuentas = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(
						toList(
								or(
										eq("e.persona_id", cobro.getClienteId()),
										isNull("e.persona_id")
								),
								eq("e.tipopoliza", 1),
								eq("e.agrupacion", "cobro")), null, -1, -1));

				// impuestosMxn holds one JSON object per receivable document, keyed by
				// ventaOrIngresoId, with the peso amount of each tax; mode 1 reads its totals from
				// here instead of recomputing them.
				final JSONObject impuestosMxn = new JSONObject(cobro.getImpuestosMxn());

				//1: CxC y cobro en MXN, 2: CxC en moneda extranjera y cobro en MXN, 3: cobro en moneda extranjera
				final int modo;
				if (cxcmxn && "MXN".equals(monedaCobro))
				{
					modo = 1;
				}
				else if (!cxcmxn && "MXN".equals(monedaCobro))
				{
					modo = 2;
				}
				else
				{
					modo = 3;
				}

				BigDecimal totalMoneda = ZERO;
				BigDecimal totalMxn = ZERO;
				Map<String, BigDecimal> impuestosMoneda = null;
				final Map<String, BigDecimal> impuestosPesos;

				// Mode 1 takes everything in pesos straight from the stored amounts; the
				// cancellation movements use the "cxc" relations, and their descriptions carry the
				// "@" prefix.
				if (modo == 1)
				{
					impuestosPesos = new HashMap<>();
					// When retentions are not pasivated they are added to the liability total. For
					// example, 1000 paid with 40 retained gives a total of 1040; with
					// pasivarRetenciones on, the total stays 1000 and a separate abono of 40 is
					// added below.
					for (CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
					{
						totalMxn = bgAdd(totalMxn, movimiento.getImportePagado());
						// The tax list is looked up with the negated sale id for sales, matching
						// the keys stored when the sales were loaded.
						final List<CfdiImpuestoDto> impuestosCuenta = mapaImpuestos.get(movimiento.getCuentaVentaId() > 0 ? -movimiento.getCuentaVentaId() : movimiento.getCuentaIngresoId());
						final JSONObject impuestosCuentaMxn = impuestosMxn.getJSONObject(CfdiReportUtils.ventaOrIngresoId(movimiento.getCuentaIngresoId(), movimiento.getCuentaVentaId()));
						for (CfdiImpuestoDto imp : impuestosCuenta)
						{
							if (impuestosCuentaMxn.has(imp.getNombreUnico()))
							{
								final BigDecimal importe = impuestosCuentaMxn.getBigDecimal(imp.getNombreUnico());
								final BigDecimal acumulado = NumericUtils.safeBg(impuestosPesos.get(imp.getNombreUnico()));
								impuestosPesos.put(imp.getNombreUnico(), bgAdd(importe, acumulado));
								if (!polizaRetencion && "Retension".equals(imp.getTipo()))
								{
									totalMxn = bgAdd(totalMxn, importe);
								}
							}
						}
					}

					// The first movement cancels the receivable for the whole amount, tied to the
					// client id so the client-specific "cxc" relation can resolve the account.
					movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), "@__Total__", ++pdlid, nombresFacturas.toString(), totalMxn, null));

					// Transferred taxes of the receivable are moved out with one cargo each, in
					// the order their names were first found.
					for (String nombre : nombresTraslados)
					{
						final BigDecimal importe = impuestosPesos.get(nombre);
						final CfdiImpuestoDto imp = mapImp2Imp.get(nombre);
						final String descripcion = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
						movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentasCxC, cobro.getId(), 0, "@" + descripcion, ++pdlid, nombresFacturas.toString(), importe, null));
					}

					// Retentions get their own abonos only when they are pasivated; otherwise they
					// are already inside the total above.
					if (polizaRetencion)
					{
						for (String nombre : nombresRetensiones)
						{
							final BigDecimal importe = impuestosPesos.get(nombre);
							final CfdiImpuestoDto imp = mapImp2Imp.get(nombre);
							final String descripcion = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
							movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentasCxC, cobro.getId(), 0, "@" + descripcion, ++pdlid, nombresFacturas.toString(), importe, null));
						}
					}
				}
				else
				{
					// Modes 2 and 3 recompute taxes from the share of each invoice being paid. For
					// example, paying 580 of an invoice of 1160 with 160 of tax is 50 percent, so
					// 80 of tax is taken and, at the invoice's rate of 17, 1360 in pesos.
					impuestosMoneda = new HashMap<>();
					impuestosPesos = new HashMap<>();
					for (CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
					{
						final IngresoDto ingreso = mapaIngresos.get(movimiento.getCuentaIngresoId());
						final BigDecimal porcentaje = bgPercentOf(movimiento.getImportePagado(), ingreso.getTotal());
						BigDecimal importePagado = movimiento.getImportePagado();

						// Taxes with a zero value are skipped, so they never enter impuestosMoneda
						// or impuestosPesos.
						for (CfdiImpuestoDto imp : mapaImpuestos.get(movimiento.getCuentaIngresoId()))
						{
							if (eqZero(imp.getValor()))
							{
								continue;
							}
							final BigDecimal importe = CfdiReportUtils.round2(bgAmountOfPercent(imp.getValor(), porcentaje));
							final BigDecimal importeMxn = CfdiReportUtils.round2(bgMuliply(importe, ingreso.getTipoCambio()));
							final BigDecimal acumulado = NumericUtils.safeBg(impuestosMoneda.get(imp.getNombreUnico()));
							impuestosMoneda.put(imp.getNombreUnico(), bgAdd(acumulado, importe));
							final BigDecimal acumuladoMxn = NumericUtils.safeBg(impuestosPesos.get(imp.getNombreUnico()));
							impuestosPesos.put(imp.getNombreUnico(), bgAdd(acumuladoMxn, importeMxn));
							if (!polizaRetencion && "Retension".equals(imp.getTipo()))
							{
								importePagado = bgAdd(importePagado, importe);
							}
						}

						// totalMoneda stays in the invoice currency, while totalMxn converts each
						// movement at its own invoice's rate and rounds it to two decimals before
						// adding it up.
						totalMoneda = bgAdd(totalMoneda, importePagado);
						totalMxn = bgAdd(totalMxn, CfdiReportUtils.round2(bgMuliply(importePagado, ingreso.getTipoCambio())));
					}

					// With monExtEnPesos the receivable is cancelled by one peso total; otherwise
					// by the currency amount plus a difference line that brings it to pesos.
					if (polizaCobradoEnTipoCambioUno)
					{
						movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), "@__Total__", ++pdlid, nombresFacturas.toString(), totalMxn, null));
					}
					else
					{
						// The label carries the currency of the first movement, which is the only
						// foreign currency left after the check on monedas.
						final String total = "@__Total__" + movimientosCxC.get(0).getCuentaIngresoMoneda();
						movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), total, ++pdlid, nombresFacturas.toString(), totalMoneda, null));

						final String diferencia = "@__Diferencia__" + movimientosCxC.get(0).getCuentaIngresoMoneda();
						// The difference is totalMxn minus totalMoneda. For example, 1000 in
						// currency and 17000 in pesos give an abono of 16000 on
						// "@__Diferencia__USD"; when pesos are lower, the gap becomes a cargo.
						if (gt(totalMxn, totalMoneda))
						{
							movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), diferencia, ++pdlid, nombresFacturas.toString(), bgDel(totalMxn, totalMoneda), null));
						}
						else if (lt(totalMxn, totalMoneda))
						{
							movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), diferencia, ++pdlid, nombresFacturas.toString(), bgDel(totalMoneda, totalMxn), null));
						}
					}

					// Only the last movement added, the total or the difference line, is checked
					// for a resolved account; an id of 0 there stops the póliza with an exception.
					if (movimientos.get(movimientos.size() - 1).getCuentaContableId() == 0)
					{
						throw new RuntimeException("No se puede contabilizar la cancelación del pasivo por que la configuración de como contabilizar fué cambiada");
					}

					// Names found only in zero-valued taxes never reached impuestosPesos, so they
					// are skipped instead of adding an empty movement.
					for (String nombre : nombresTraslados)
					{
						if (!impuestosPesos.containsKey(nombre))
						{
							continue;
						}
						final BigDecimal importe = impuestosPesos.get(nombre);
						final String descripcion = PolizaUtils.impuestoLabelFromDto(mapImp2Imp.get(nombre));
						movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentasCxC, cobro.getId(), 0, "@" + descripcion, ++pdlid, nombresFacturas.toString(), importe, null));
					}

					if (polizaRetencion)
					{
						for (String nombre : nombresRetensiones)
						{
							if (!impuestosPesos.containsKey(nombre))
							{
								continue;
							}
							final BigDecimal importe = impuestosPesos.get(nombre);
							final String descripcion = PolizaUtils.impuestoLabelFromDto(mapImp2Imp.get(nombre));
							movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentasCxC, cobro.getId(), 0, "@" + descripcion, ++pdlid, nombresFacturas.toString(), importe, null));
						}
					}
				}

				// Mode 3, a payment in foreign currency: the collection side uses the "cobro"
				// relations, without the "@" prefix, and every amount is taken at the cobro's
				// exchange rate.
				if (modo != 1 && modo != 2)
				{
					BigDecimal perdida = ZERO;
					BigDecimal ganancia = ZERO;

					//Diferencia cambiaria entre el tipo de cambio del ingreso y el del cobro
					for (CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
					{
						final IngresoDto ingreso = mapaIngresos.get(movimiento.getCuentaIngresoId());
						final BigDecimal porcentaje = bgPercentOf(movimiento.getImportePagado(), ingreso.getTotal());
						// The exchange difference is computed on the paid share of subtotal minus
						// discount. For example, a base of 1000 at an invoice rate of 17 and a
						// cobro rate of 18 gives 17000 against 18000, a gain of 1000.
						final BigDecimal base = CfdiReportUtils.round2(bgAmountOfPercent(CfdiReportUtils.subtractAmounts(ingreso.getSubtotal(), ingreso.getDescuento()), porcentaje));
						final BigDecimal baseOriginal = CfdiReportUtils.round2(bgMuliply(base, ingreso.getTipoCambio()));
						final BigDecimal baseCobro = CfdiReportUtils.round2(bgMuliply(base, cobro.getTipoCambio()));
						if (gt(baseCobro, baseOriginal))
						{
							ganancia = bgAdd(ganancia, bgDel(baseCobro, baseOriginal));
						}
						else if (gt(baseOriginal, baseCobro))
						{
							perdida = bgAdd(perdida, bgDel(baseOriginal, baseCobro));
						}
					}

					// Taxes collected are valued at the cobro's rate; transferred ones are abonos
					// and retained ones are cargos, each with a double-click prompt as the last
					// argument.
					for (String nombre : nombresTraslados)
					{
						if (!impuestosMoneda.containsKey(nombre))
						{
							continue;
						}
						final BigDecimal importe = CfdiReportUtils.round2(bgMuliply(impuestosMoneda.get(nombre), cobro.getTipoCambio()));
						final String descripcion = PolizaUtils.impuestoLabelFromDto(mapImp2Imp.get(nombre));
						movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), 0, descripcion, ++pdlid, nombresFacturas.toString(), importe, "Doble clic para asignar cuenta de " + descripcion + " cobrado"));
					}

					for (String nombre : nombresRetensiones)
					{
						if (!impuestosMoneda.containsKey(nombre))
						{
							continue;
						}
						final BigDecimal importe = CfdiReportUtils.round2(bgMuliply(impuestosMoneda.get(nombre), cobro.getTipoCambio()));
						final String descripcion = PolizaUtils.impuestoLabelFromDto(mapImp2Imp.get(nombre));
						movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, descripcion, ++pdlid, nombresFacturas.toString(), importe, "Doble clic para asignar cuenta de " + descripcion + " a Favor"));
					}

					// The form of payment is looked up by the first two characters of the stored
					// value, and an unknown code falls back to cash; its name, plus the receptor
					// account when there is one, forms the total's label.
					NamedDescription np = PaymentFormCatalog.catalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (np==null)
					{
						np = PaymentFormCatalog.cash;
					}
					String ndescripcion="__Total__"+np.getName();
					boolean clegible = false;

					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta()))
					{
						ndescripcion += "__" + cobro.getCuentaReceptorCuenta();
						clegible = true;
					}

					// For factoring, the factor's invoice total, converted at that invoice's own
					// rate, is taken off the peso amount. For example, 18000 received less an
					// invoice of 100 at 18 leaves 16000.
					BigDecimal montoMxn = cobro.getMontoMxn();
					if ("Factoraje".equals(cobro.getTipoDocumento()))
					{
						montoMxn = bgDel(montoMxn, CfdiReportUtils.round2(bgMuliply(egreso.getTotal(), egreso.getTipoCambio())));
					}

					movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, ndescripcion, ++pdlid, nombresFacturas.toString(), montoMxn, "Doble clic para asignar cuenta de " + np.getDescription() + (clegible ? " " + cobro.getCuentaEmisorCuenta() : "")));

					// A gain is an abono and a loss a cargo, labelled "__Total___" plus the
					// currency and "_GAN" or "_PER".
					if (gtZero(ganancia))
					{
						movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), 0, "__Total___" + cobro.getMoneda() + "_GAN", ++pdlid, nombresFacturas.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cobro.getMoneda()));
					}
					if (gtZero(perdida))
					{
						movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, "__Total___" + cobro.getMoneda() + "_PER", ++pdlid, nombresFacturas.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cobro.getMoneda()));
					}

					// The factoring expense is the factor's subtotal minus discount at its rate,
					// as a cargo, followed by one cargo per positive tax; a retained tax on that
					// invoice throws before any of them is added.
					if ("Factoraje".equals(cobro.getTipoDocumento()))
					{
						final BigDecimal gasto = CfdiReportUtils.round2(bgMuliply(CfdiReportUtils.subtractAmounts(egreso.getSubtotal(), egreso.getDescuento()), egreso.getTipoCambio()));
						final String nombreEgreso = CfdiReportUtils.egresoLabel(egreso);

						for (CfdiImpuestoDto imp : impuestosEgreso)
						{
							if ("Retension".equals(imp.getTipo()))
							{
								throw new RuntimeException("El factor desglosó impuestos retenidos, lo cual probablemente es incorrecto, contacte con Sistemas Delta para una aclaración/corrección");
							}
						}

						movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, "__Total__Factoraje", ++pdlid, nombreEgreso, gasto, "Doble clic para asignar cuenta del gasto financiero por factoraje"));

						for (CfdiImpuestoDto imp : impuestosEgreso)
						{
							if (gtZero(imp.getValor()))
							{
								final String nombre = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
								final BigDecimal importe = CfdiReportUtils.round2(bgMuliply(imp.getValor(), egreso.getTipoCambio()));
								movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, nombre + "__Factoraje", ++pdlid, nombreEgreso, importe, "Doble clic para asignar cuenta del " + nombre + " pagado"));
							}
						}
					}
				}
				else
				{
					// Modes 1 and 2, a payment in pesos: the collection side uses the peso amounts
					// already accumulated in impuestosPesos.
					BigDecimal perdida = ZERO;
					BigDecimal ganancia = ZERO;

					// Mode 2 compares the pesos actually received for each receivable with its
					// paid amount at the invoice's rate. For example, 100 at a rate of 17 is 1700;
					// if 1800 came in, the gain is 100.
					if (modo == 2)
					{
						//Diferencia cambiaria entre el importe de la CxC y lo cobrado en MXN
						for (CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
						{
							final IngresoDto ingreso = mapaIngresos.get(movimiento.getCuentaIngresoId());
							final BigDecimal importeMxn = CfdiReportUtils.round2(bgMuliply(movimiento.getImportePagado(), ingreso.getTipoCambio()));
							final BigDecimal cobroRealizadoMonto = movimiento.getCobroRealizadoMonto();
							if (gt(cobroRealizadoMonto, importeMxn))
							{
								ganancia = bgAdd(ganancia, bgDel(cobroRealizadoMonto, importeMxn));
							}
							else if (gt(importeMxn, cobroRealizadoMonto))
							{
								perdida = bgAdd(perdida, bgDel(importeMxn, cobroRealizadoMonto));
							}
						}
					}

					for (String nombre : nombresTraslados)
					{
						final BigDecimal importe = impuestosPesos.get(nombre);
						final String descripcion = PolizaUtils.impuestoLabelFromDto(mapImp2Imp.get(nombre));
						movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), 0, descripcion, ++pdlid, nombresFacturas.toString(), importe, "Doble clic para asignar cuenta de " + descripcion + " cobrado"));
					}

					for (String nombre : nombresRetensiones)
					{
						final BigDecimal importe = impuestosPesos.get(nombre);
						final String descripcion = PolizaUtils.impuestoLabelFromDto(mapImp2Imp.get(nombre));
						movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, descripcion, ++pdlid, nombresFacturas.toString(), importe, "Doble clic para asignar cuenta de " + descripcion + " a Favor"));
					}

					NamedDescription np = PaymentFormCatalog.catalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (np==null)
					{
						np = PaymentFormCatalog.cash;
					}
					String ndescripcion="__Total__"+np.getName();
					boolean clegible = false;

					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta()))
					{
						ndescripcion += "__" + cobro.getCuentaReceptorCuenta();
						clegible = true;
					}

					// The payment here is already in pesos, so cobro.getMonto() is used, and for
					// factoring the factor's total is subtracted without conversion.
					BigDecimal monto = cobro.getMonto();
					if ("Factoraje".equals(cobro.getTipoDocumento()))
					{
						monto = bgDel(monto, egreso.getTotal());
					}

					movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, ndescripcion, ++pdlid, nombresFacturas.toString(), monto, "Doble clic para asignar cuenta de " + np.getDescription() + (clegible ? " " + cobro.getCuentaEmisorCuenta() : "")));

					if (gtZero(ganancia))
					{
						movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), 0, "__Total___" + cobro.getMoneda() + "_GAN", ++pdlid, nombresFacturas.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cobro.getMoneda()));
					}
					if (gtZero(perdida))
					{
						movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, "__Total___" + cobro.getMoneda() + "_PER", ++pdlid, nombresFacturas.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cobro.getMoneda()));
					}

					if ("Factoraje".equals(cobro.getTipoDocumento()))
					{
						// As with the payment amount, the factoring expense and its taxes are used
						// without a rate conversion in these modes.
						final BigDecimal gasto = CfdiReportUtils.subtractAmounts(egreso.getSubtotal(), egreso.getDescuento());
						final String nombreEgreso = CfdiReportUtils.egresoLabel(egreso);

						for (CfdiImpuestoDto imp : impuestosEgreso)
						{
							if ("Retension".equals(imp.getTipo()))
							{
								throw new RuntimeException("El factor desglosó impuestos retenidos, lo cual probablemente es incorrecto, contacte con Sistemas Delta para una aclaración/corrección");
							}
						}

						movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, "__Total__Factoraje", ++pdlid, nombreEgreso, gasto, "Doble clic para asignar cuenta del gasto financiero por factoraje"));

						for (CfdiImpuestoDto imp : impuestosEgreso)
						{
							if (gtZero(imp.getValor()))
							{
								final String nombre = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
								movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, nombre + "__Factoraje", ++pdlid, nombreEgreso, imp.getValor(), "Doble clic para asignar cuenta del " + nombre + " pagado"));
							}
						}
					}
				}
			}

			else if ("CfdiRecibido".equals(cobro.getTipoDocumento()))
			{
				// A supplier refund: the póliza is built from the supplier's egreso rather than
				// from receivables.
				final EgresoDto egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(cobro.getEgresoId()));
				final List<CfdiImpuestoDto> impuestosEgreso = TaxUtils.parseTaxListJson(egreso.getImpuestos());

				//Se obtienen las relaciones de pago del cliente
				final List antecedentes = getCatalogoDao().findRelacionesPolizaSimple(toList( eq("e.persona_id", cobro.getClienteId()), eq("e.tipopoliza", 2),eq("e.agrupacion", "pago")), null, -1, -1);

				//Se agregan las relaciones de cobro general
				antecedentes.addAll(getCatalogoDao().findRelacionesPolizaSimple(toList( isNull("e.persona_id"), eq("e.tipopoliza", 1),eq("e.agrupacion", "cobro")), null, -1, -1));

				// The relations combine the client's own "pago" relations with the general "cobro"
				// relations that have no persona; client-specific "cobro" relations are not
				// queried here.
				final Map mapcuentas = PolizaUtils.indexRelaciones(antecedentes);

				final String nombreEgreso = CfdiReportUtils.egresoLabel(egreso);

				// Subtotal, discount and tax values are converted at the cobro's rate when the
				// payment is foreign; setValor changes only the tax DTOs parsed just above for
				// this call.
				BigDecimal sub = egreso.getSubtotal();
				//Descuento del egreso
				BigDecimal des = NumericUtils.safeBg(egreso.getDescuento());

				BigDecimal montoParcial = cobro.getMonto();

				//Los importes deberian de expesarse en MXN
				if ("MXN".equals(monedaCobro) == false)
				{
					//Se multiplican por el tipo de cambio
					sub = CfdiReportUtils.round2(bgMuliply(sub, cobro.getTipoCambio()));
					des = CfdiReportUtils.round2(bgMuliply(des, cobro.getTipoCambio()));

					for (CfdiImpuestoDto iepsIva : impuestosEgreso)
					{
						iepsIva.setValor(CfdiReportUtils.round2(bgMuliply(iepsIva.getValor(), cobro.getTipoCambio())));
					}
				}

				// The subtotal is posted as an abono and a positive discount as a cargo, both tied
				// to the client id.
				movimientos.add(PolizaUtils.cobroMovimientoAbono(mapcuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__", ++pdlid, nombreEgreso, sub, "Doble clic para asignar cuenta de Devoluciones"));

				if (gtZero(des))
				{
					movimientos.add(PolizaUtils.cobroMovimiento(mapcuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__", ++pdlid, nombreEgreso, des, "Doble clic para asignar cuenta de Gastos o Compras"));
				}

				// Taxes that are not positive are skipped; transferred taxes go as abonos and any
				// other type as cargos.
				for (CfdiImpuestoDto iepsIva : impuestosEgreso)
				{
					BigDecimal valor = iepsIva.getValor();

					if (gtZero(valor) == false)
					{
						continue;
					}

					final String nombre = PolizaUtils.impuestoLabel(iepsIva.getSiglas(), iepsIva.getTipo());

					if ("Traslado".equals(iepsIva.getTipo()))
					{
						movimientos.add(PolizaUtils.cobroMovimientoAbono(mapcuentas, cobro.getId(), 0, nombre, ++pdlid, nombreEgreso, valor, "Doble clic para asignar cuenta de " + nombre + " " + "Cobrado"));
					}
					else
					{
						movimientos.add(PolizaUtils.cobroMovimiento(mapcuentas, cobro.getId(), 0, nombre, ++pdlid, nombreEgreso, valor, "Doble clic para asignar cuenta de " + nombre + " " + "a Favor"));
					}
				}

				NamedDescription np = PaymentFormCatalog.catalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
				if (np==null)
				{
					np = PaymentFormCatalog.cash;
				}
				String ndescripcion="__Total__"+np.getName();
				boolean clegible = false;

				if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta()))
				{
					ndescripcion += "__" + cobro.getCuentaReceptorCuenta();
					clegible = true;
				}

				// The total uses montoParcial, which was taken from cobro.getMonto() before the
				// conversion block.
				movimientos.add(PolizaUtils.cobroMovimiento(mapcuentas, cobro.getId(), 0, ndescripcion, ++pdlid, nombreEgreso, montoParcial, "Doble clic para asignar cuenta de " + np.getDescription() + (clegible ? " " + cobro.getCuentaEmisorCuenta() : "")));
			}
			else
			{
				// ingresos stays null for a cobro without a CFDI, which makes the concept fall
				// back to cobro.getConcepto() below.
				List<IngresoDto> ingresos = null;
				List<CfdiImpuestoDto> impuestos = null;

				if ("CfdiEmitido".equals(cobro.getTipoDocumento()))
				{
					ingresos = Arrays.asList(getCatalogoDao().findIngreso(FilterBuilders.byId(cobro.getIngresoId())));
					//Se obtienen todos los impuestos
					impuestos = TaxUtils.parseTaxListJson(ingresos.get(0).getImpuestos());
				}

				//Cuando son muchos CFDisEmitidos o todos
				else if ("CfdisEmitidos".equals(cobro.getTipoDocumento()))
				{
					//Se obtienen los ingresos amparados por el cobro
					final List<Integer> ids = getCatalogoDao().listIdsCobro(cobro.getId());
					// The invoices tied to the cobro are loaded by the ids the facade lists, and
					// their tax lists are concatenated; repeated names are dropped in the loop
					// below.
					ingresos = getCatalogoDao().findIngresos(FilterBuilders.in("e.id", ids), CollectionUtils.toList(asc("e.fechaexpedicion")), -1, -1);

					impuestos = new ArrayList<>();
					for (IngresoDto row : ingresos)
					{
						//Se obtienen los impuestos de todos los ingresos
						impuestos.addAll(TaxUtils.parseTaxListJson(row.getImpuestos()));
					}
				}

				//Cualquier otro tipo de documento
				else
				{
					// A cobro without a CFDI has no tax list of its own, so two zero-valued IVA
					// transfer entries give the tax loops names to look up in the stored amounts.
					impuestos = new ArrayList<>();
					String nom016 = CfdiReportUtils.taxDisplayName("Traslado","IVA",CatalogConstants.sixteen);
					String nom016U = CfdiReportUtils.taxDisplayName("Traslado","IVA",CatalogConstants.eight);

					impuestos.add(new CfdiImpuestoDto(nom016,null,"IVA","Traslado",1,CatalogConstants.sixteen,false,ZERO));
					impuestos.add(new CfdiImpuestoDto(nom016U,null,"IVA","Traslado",2,CatalogConstants.eight,false,ZERO));
				}

				final List<CfdiImpuestoDto> nombresTraslados = new ArrayList<>();
				final List<CfdiImpuestoDto> nombresRetensiones = new ArrayList<>();

				final Map<String, CfdiImpuestoDto> mapImpuestos = new HashMap<>();

				// The first DTO per unique name wins, and it decides whether that name is treated
				// as a transfer or a retention.
				for (CfdiImpuestoDto imp : impuestos)
				{
					if (mapImpuestos.containsKey(imp.getNombreUnico()))
					{
						continue;
					}
					mapImpuestos.put(imp.getNombreUnico(), imp);
					if ("Traslado".equals(imp.getTipo()))
					{
						nombresTraslados.add(imp);
					}
					else if ("Retension".equals(imp.getTipo()))
					{
						nombresRetensiones.add(imp);
					}
				}

				final String nombresFacturas;
				// Collection relations: those bound to this client plus the general ones with no
				// persona, for income pólizas grouped as "cobro".
				final Map mapaCuentas = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(

						toList
								(
										or(
												eq("e.persona_id", cobro.getClienteId()),
												isNull("e.persona_id")
										),
										eq("e.tipopoliza", 1),
										eq("e.agrupacion", "cobro")), null, -1, -1
								));
				if (ingresos != null)
				{
					// Invoice labels are joined with ", " behind a "CFDI " prefix; for two
					// invoices A and B the concept is "CFDI A, B".
					nombresFacturas = ingresos.stream().map((row) -> CfdiReportUtils.ingresoLabel(row)).collect(Collectors.joining(", ", "CFDI ", ""));
				}
				else
				{
					nombresFacturas = cobro.getConcepto();
				}

				// The bases, discounts and tax amounts in pesos come from the cobro's stored JSON,
				// split by VAT rate group.
				final BasesImpuestos bases = TaxUtils.parseBasesImpuestos(cobro.getImpuestosMxn());

				// Each positive base becomes an income abono and each positive discount a cargo,
				// one per group; groups at zero add no movement.
				if (gtZero(bases.baseIvaGral))
				{
					movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__", ++pdlid, nombresFacturas, bases.baseIvaGral, "Doble clic para asignar cuenta de Ingresos a la Tasa General"));
				}

				if (gtZero(bases.baseIvaZfn))
				{
					movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__Zfn", ++pdlid, nombresFacturas, bases.baseIvaZfn, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza Norte"));
				}

				if (gtZero(bases.baseIvaCero))
				{
					movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__Cero", ++pdlid, nombresFacturas, bases.baseIvaCero, "Doble clic para asignar cuenta de Ingresos a la Tasa Cero"));
				}

				if (gtZero(bases.baseIvaExento))
				{
					movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__Exento", ++pdlid, nombresFacturas, bases.baseIvaExento, "Doble clic para asignar cuenta de Ingresos Exentos"));
				}

				if (gtZero(bases.descIvaGral))
				{
					movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__", ++pdlid, nombresFacturas, bases.descIvaGral, "Doble clic para asignar cuenta de " + "Descuentos a la Tasa General"));
				}

				if (gtZero(bases.descIvaZfn))
				{
					movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__Zfn", ++pdlid, nombresFacturas, bases.descIvaZfn, "Doble clic para asignar cuenta de Descuentos en la Zona Fronteriza Norte"));
				}

				if (gtZero(bases.descIvaCero))
				{
					movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__Cero", ++pdlid, nombresFacturas, bases.descIvaCero, "Doble clic para asignar cuenta de " + "Descuentos a la Tasa Cero"));
				}

				if (gtZero(bases.descIvaExento))
				{
					movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__Exento", ++pdlid, nombresFacturas, bases.descIvaExento, "Doble clic para asignar cuenta de Descuentos Exentos"));
				}

				//Se obtiene el total de la venta y el total gravado en impuestos
				BigDecimal parteGravada = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(bases.baseIvaGral, bases.baseIvaZfn, bases.baseIvaCero, bases.baseIvaExento), bases.descIvaGral, bases.descIvaZfn, bases.descIvaCero, bases.descIvaExento);

				// Transfers raise and every other tax lowers the covered amount. For example,
				// bases of 1000 with 160 of IVA and 100 retained give 1060.
				for (CfdiImpuestoDto imp : impuestos)
				{
					BigDecimal importe = bases.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if (gtZero(importe))
					{
						if ("Traslado".equals(imp.getTipo()))
						{
							parteGravada = bgAdd(parteGravada, importe);
						}
						else
						{
							parteGravada = bgDel(parteGravada, importe);
						}
					}
				}

				// Money received above the covered amount goes to an excess-income abono. For
				// example, 1100 received against 1060 adds an abono of 40; a shortfall adds
				// nothing.
				if (gt(cobro.getMontoMxn() , parteGravada))
				{
					BigDecimal excedente = bgDel(cobro.getMontoMxn() , parteGravada);
					movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__Exedente", ++pdlid,nombresFacturas, excedente, "Doble clic para asignar cuenta para Ingresos en Exceso"));
				}

				for (CfdiImpuestoDto imp : nombresTraslados)
				{
					BigDecimal importe = bases.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if (gtZero(importe)==false)
					{
						continue;
					}

					final String nombre = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
					movimientos.add(PolizaUtils.cobroMovimientoAbono(mapaCuentas, cobro.getId(), 0, nombre, ++pdlid, nombresFacturas, importe, "Doble clic para asignar cuenta de " + nombre + " " + "Cobrado"));
				}
				for (CfdiImpuestoDto imp : nombresRetensiones)
				{
					BigDecimal importe = bases.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if (gtZero(importe)==false)
					{
						continue;
					}

					final String nombre = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
					movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, nombre, ++pdlid, nombresFacturas, importe, "Doble clic para asignar cuenta de " + nombre + " " + "a Favor"));
				}

				// The bank or cash cargo is added only when the peso amount is positive.
				if (gtZero(cobro.getMontoMxn()))
				{
					NamedDescription np = PaymentFormCatalog.catalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (np==null)
					{
						np = PaymentFormCatalog.cash;
					}
					String ndescripcion="__Total__"+np.getName();
					boolean clegible = false;

					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta()))
					{
						ndescripcion += "__" + cobro.getCuentaReceptorCuenta();
						clegible = true;
					}

					movimientos.add(PolizaUtils.cobroMovimiento(mapaCuentas, cobro.getId(), 0, ndescripcion, ++pdlid, nombresFacturas, cobro.getMontoMxn(), "Doble clic para asignar cuenta de " + np.getDescription() + (clegible ? " "+cobro.getCuentaEmisorCuenta() : "")));
				}
			}

			// The template variables are shared by the póliza concept and by every movement, and
			// all of them come from this cobro.
			final LocalDate fecha = LocalDateUtils.toLocalDate(cobro.getFechaPago());
			final Map<String, Object> params= new HashMap<>();
			params.put("${TD}",cobro.getTipoDocumento());
			params.put("${CONT_RFC}",cobro.getClienteRfc());
			params.put("${CONT_NOMBRE}",cobro.getClienteNombre());
			params.put("${CONT_CUENTA}",cobro.getCuentaEmisorCuenta());

			// The month and day use two digits, so March gives "03", and the month name is
			// upper-cased.
			params.put("${AÑO}",fecha.getYear());
			params.put("${MES}", FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
			params.put("${MES_LETRA}",StringUtils.upperCase(fecha.format(LocalDateUtils.StringMonthFormat)));
			params.put("${DIA}",FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));

			params.put("${CONCEPTO}",cobro.getConcepto());
			params.put("${FORMA_PAGO}",cobro.getFormaPago());
			params.put("${NO_OPERACION}",cobro.getNumeroOperacion());
			params.put("${CUENTA}",cobro.getCuentaReceptorCuenta());
			// Comments are trimmed to an empty string, so that placeholder never renders as null;
			// the other values are passed as they are.
			params.put("${COMENTARIOS}",StringUtils.trimToEmpty(cobro.getComentarios()));


			// The editor receives the line items of this cobro; getPartidas throws when issued and
			// received CFDIs are mixed.
			final List partidas = getPartidas(Arrays.asList(cobro));

			// Exercise, period and number start at 0, the totals at zero, and the currency fields
			// empty; the editor gets the numbering method through its constructor.
			final PolizaDto poliza = new PolizaDto();
			poliza.setFecha(cobro.getFechaPago());
			poliza.setEjercicio(0);
			poliza.setPeriodo(0);
			poliza.setTipo(1);
			poliza.setTipoString("Ingreso");
			poliza.setNumero(0);
			poliza.setConcepto(template.renderPolizaTemplate(params));
			poliza.setTotalCargo(ZERO);
			poliza.setTotalAbono(ZERO);
			poliza.setClaveMetodo(null);
			poliza.setDescripcionMetodo(null);
			poliza.setCodigoMoneda(null);
			poliza.setDescripcionMoneda(null);
			poliza.setTipoCambio(null);

			// Each movement is run through the template after the whole list is built, so the
			// rules see every movement in its final order.
			movimientos.forEach((mov)->{
				template.applyAsientoTemplate(mov, params);
			});

			final PolizaFormPanel editor= new PolizaFormPanel(window,getCompanyService(),getCatalogoDao(),getRecordService(),getAppContext(),method,cuentas,cuentasActivas,getAccountingItems(),partidas);
			editor.setTitle("Nueva Póliza de Ingreso: "+cobro.getConcepto());

			// A foreign payment shows its currency and rate in the header, using the normalized
			// code.
			if("MXN".equals(monedaCobro)){
				editor.setFormTitle("Cuenta "+Integer.toString(posicion)+" de "+Integer.toString(cantidad)+". Cliente: "+cobro.getClienteNombre());
			}
			else{
				editor.setFormTitle("Cuenta "+Integer.toString(posicion)+" de "+Integer.toString(cantidad)+". Cliente: "+cobro.getClienteNombre()+" (Moneda: "+monedaCobro+", TC: "+FormatUtils.MillionFormatSixDigits.format(cobro.getTipoCambio())+")");
			}

			// When the editor does not load the poliza, nothing is reloaded and the caller gets
			// false, which stops the remaining cobros.
			if (editor.loadPoliza(TipoPoliza.Cobro,cobro.getId(), poliza,movimientos,quick)==false)
			{
				return false;
			}
			// After a saved póliza the row is read again so its Póliza column reflects the new
			// link.
			final CobroRealizadoDto refreshed = getCatalogoDao().findCobroRealizado(FilterBuilders.byId(cobro.getId()));
			getTable().getPojoModel().updatePojo(refreshed);
			return true;
		}
	}

	/*
	 * Report panel over collection rows; the selected rows feed the unified income poliza.
	 */
	// Builds a single income poliza that covers every selected collection.
	final void createPolizaUnificada() {
		// The same configuration check as crearPolizas, since the editor needs a valid numbering
		// method.
		CuentaPorPagarBancosCrearPolizaXdata xd = getXdataFactory().buildPolizaBancos();
		String TC = xd.getTipoConsecutivo();

		Assert.isTrue(TC.equals("Ejercicio") || TC.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

		List<CobroRealizadoDto> selected = getSelectedDtos();
		// The first selected cobro fixes the currency, and any cobro in a different currency stops
		// the process before anything is built.
		String currency = CfdiReportUtils.currencyOrMxn(selected.get(0).getMoneda(), selected.get(0).getTipoCambio());

		for (CobroRealizadoDto cobro : selected) {
			boolean sameCurrency = currency.equals(CfdiReportUtils.currencyOrMxn(cobro.getMoneda(), cobro.getTipoCambio()));
			if (!sameCurrency) {
				throw new RuntimeException("La moneda debe ser la misma en todos los cobros seleccionados");
			}
		}

		// Sorting by payment date makes the earliest cobro the one whose data fills the póliza
		// header variables.
		selected.sort((lft, rgt) -> lft.getFechaPago().compareTo(rgt.getFechaPago()));

		// These two flags play the same roles as polizaRetencion and polizaCobradoEnTipoCambioUno
		// in createPoliza.
		boolean EXCLUIR_RETENCIONES_DE_CANCELACION = xd.isPasivarRetenciones();
		boolean CANCELAR_POR_TOTAL_PASIVOS = xd.isMonExtEnPesos();

		PolizaTemplates polizaTemplate = new PolizaTemplates(VentaJsonUtils.parseJsonOrEmpty(xd.getReglasJson()), "Ingreso");

		List cuentas = getCatalogoDao().listClavesPoliza();
		Collections.sort(cuentas, new NaturalOrderComparator());
		List mapas = getCatalogoDao().findCuentasContables(
				CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
				CollectionUtils.toList(Order.asc("e.cuenta")),
				-1, -1
		);

		// Account relations per client, cached across the selected collections
		Map<Integer, Map> cxcRelacionesMap = new HashMap<>();
		Map<Integer, Map> cobroRelacionesMap = new HashMap<>();

		// ingresoMap holds one movement per key, a section prefix plus an account label; the first
		// cobro creates it and adds it to a section list, and later cobros add their amounts to it
		// through addCobroAbono or addCobroCargo. For example, two cash cobros of 500 and 700 end
		// in one "Venta-__Total__" movement carrying both.
		Map<String, PolizaMovimientoDto> ingresoMap = new HashMap<>();

		// The five lists are concatenated in this order at the end: liability cancellation, its
		// taxes, income lines, collected taxes, and totals with gains, losses and factoring.
		List<PolizaMovimientoDto> pasivoMovs = new ArrayList<>();
		List<PolizaMovimientoDto> impuestosMovs = new ArrayList<>();
		List<PolizaMovimientoDto> ingresoMovs = new ArrayList<>();
		List<PolizaMovimientoDto> impuesto2Movs = new ArrayList<>();
		List<PolizaMovimientoDto> total2Movs = new ArrayList<>();

		// n is renumbered at the end, so the final numbers start after the last value n reached
		// while building. For example, if n ends at 7, the movements are numbered 8, 9 and so on.
		int n = 0;

		for (int i = 0; i < selected.size(); i++) {
			CobroRealizadoDto cobro = selected.get(i);

			// Receivable and factoring cobros are fully handled in this block, which ends with
			// continue; the code after it only sees the other document types.
			if ("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento())) {
				String UUAID;

				List<CuentaPorCobrarMovimientoDto> movimientos = getCatalogoDao().findCuentasPorCobrarMovimiento(
						FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()), null, -1, -1);

				// The same two receivable checks as createPoliza, applied to every selected cobro.
				for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
					if (movimiento.getCuentaPolizaPasivoId() == 0) {
						throw new RuntimeException("Algun CxC en el cobro no ha sido contabilizada");
					}
					if (movimiento.getCuentaPolizaCancelacionId() > 0) {
						throw new RuntimeException("Algun CxC en el cobro tiene póliza de cancelación de pasivo");
					}
				}

				// Currencies are checked against the common currency of the selection, with the
				// same three rules as the single-póliza path.
				List<String> currencies = new ArrayList<>();

				for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
					if (CfdiReportUtils.isPesoAmount(movimiento.getCuentaIngresoMoneda(), movimiento.getCuentaIngresoTipoCambio())) {
						CfdiReportUtils.addIfNotNullAndFlag(currencies, !currencies.contains("MXN"), "MXN");
					} else {
						CfdiReportUtils.addIfNotNullAndFlag(currencies, !currencies.contains(movimiento.getCuentaIngresoMoneda()), movimiento.getCuentaIngresoMoneda());
					}
				}

				if (currencies.size() > 1) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos que amparen cuentas de dos o más monedas diferentes " + currencies.get(0) + " y " + currencies.get(1) + ". Contacte a BelnoVio para una solución.");
				}

				boolean cuentasSonMxn = currencies.remove("MXN");

				if (cuentasSonMxn && !"MXN".equals(currency)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a BelnoVio para una solución.");
				}

				if (!"MXN".equals(currency) && currencies.size() == 1 && !currencies.get(0).equals(currency)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a BelnoVio para una solución.");
				}

				List<Integer> pasivosIds = new ArrayList<>();
				List<Integer> ingresosIds = new ArrayList<>();

				for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
					pasivosIds.add(movimiento.getCuentaId());
					// Sales go in as negated ids, the same convention createPoliza uses, so
					// invoices and sales share one tax map.
					ingresosIds.add(movimiento.getCuentaVentaId() > 0 ? -movimiento.getCuentaVentaId() : movimiento.getCuentaIngresoId());
				}

				Map<Integer, List<CfdiImpuestoDto>> impuestosMap = new HashMap<>();

				// Only invoice ids can match here; each sale missing from the map is then loaded
				// on its own and stored under its negated id.
				getCatalogoDao().findIngresos(FilterBuilders.in("e.id", ingresosIds), null, -1, -1).forEach(ingreso -> {
					List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
					impuestosMap.put(ingreso.getId(), impuestos);
				});

				for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
					if (movimiento.getCuentaVentaId() > 0 && !impuestosMap.containsKey(-movimiento.getCuentaVentaId())) {
						VentaDto venta = getCatalogoDao().findVenta(FilterBuilders.byId(movimiento.getCuentaVentaId()));
						impuestosMap.put(-movimiento.getCuentaVentaId(), TaxUtils.getVentaTaxes(venta));
					}
				}

				EgresoDto egreso = null;
				List<CfdiImpuestoDto> impuestosEgreso = null;

				if ("Factoraje".equals(cobro.getTipoDocumento())) {
					egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(cobro.getEgresoId()));
					impuestosEgreso = TaxUtils.parseTaxListJson(egreso.getImpuestos());
				}

				List<String> tipos = new ArrayList<>();
				List<String> retenciones = new ArrayList<>();
				Map<String, CfdiImpuestoDto> uIndex = new HashMap<>();

				// Names are collected in the order of ingresosIds; a new transfer is recorded and
				// the continue skips the retention check for it.
				for (int id : ingresosIds) {
					for (CfdiImpuestoDto impuesto : impuestosMap.get(id)) {
						if ("Traslado".equals(impuesto.getTipo()) && !tipos.contains(impuesto.getNombreUnico())) {
							tipos.add(impuesto.getNombreUnico());
							uIndex.put(impuesto.getNombreUnico(), impuesto);
							continue;
						}

						if ("Retension".equals(impuesto.getTipo()) && !retenciones.contains(impuesto.getNombreUnico())) {
							retenciones.add(impuesto.getNombreUnico());
							uIndex.put(impuesto.getNombreUnico(), impuesto);
						}
					}
				}

				// Invoices are loaded again ordered by issue date to build the folio list and to
				// index them for the proportional amounts.
				List<IngresoDto> ingresos = getCatalogoDao().findIngresos(FilterBuilders.in("e.id", ingresosIds),
						CollectionUtils.toList(Order.asc("e.fechaexpedicion")), -1, -1);

				Map<Integer, IngresoDto> ingresosMap = new HashMap<>();
				StringBuilder folios = new StringBuilder();

				for (IngresoDto ingreso : ingresos) {
					if (folios.length() > 0) {
						folios.append(", ");
					}
					folios.append(CfdiReportUtils.ingresoLabel(ingreso));
					ingresosMap.put(ingreso.getId(), ingreso);
				}

				// Relations are cached per client id, so several cobros of one client query the
				// "cxc" and "cobro" relations only once.
				Map movimientos1 = cxcRelacionesMap.get(cobro.getClienteId());
				if (movimientos1 == null) {
					movimientos1 = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(
							CollectionUtils.toList(
									FilterFactory.or(
											FilterFactory.eq("e.persona_id", cobro.getClienteId()),
											FilterFactory.isNull("e.persona_id")
									),
									FilterFactory.eq("e.tipopoliza", Integer.valueOf(3)),
									FilterFactory.eq("e.agrupacion", "cxc")),
							null,
							-1, -1));
					cxcRelacionesMap.put(cobro.getClienteId(), movimientos1);
				}

				Map movimientos2 = cobroRelacionesMap.get(cobro.getClienteId());
				if (movimientos2 == null) {
					movimientos2 = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(
							CollectionUtils.toList(
									FilterFactory.or(
											FilterFactory.eq("e.persona_id", cobro.getClienteId()),
											FilterFactory.isNull("e.persona_id")
									),
									FilterFactory.eq("e.tipopoliza", Integer.valueOf(1)),
									FilterFactory.eq("e.agrupacion", "cobro")
							),
							null,
							-1, -1));
					cobroRelacionesMap.put(cobro.getClienteId(), movimientos2);
				}

				// The stored peso amounts, keyed per document, are read in case 1 the same way
				// mode 1 of createPoliza reads them.
				JSONObject jsonCobro = new JSONObject(cobro.getImpuestosMxn());
				int TIPO_CASO = 0;

				// 1: debt and payment in pesos, 2: foreign debt paid in pesos, 3: payment in foreign currency
				if (cuentasSonMxn && "MXN".equals(currency)) {
					TIPO_CASO = 1;
				} else if (!cuentasSonMxn && "MXN".equals(currency)) {
					TIPO_CASO = 2;
				} else {
					TIPO_CASO = 3;
				}

				BigDecimal TotalPorGanParcial = NumericUtils.ZERO;
				BigDecimal TotalPorPdiParcial = NumericUtils.ZERO;

				Map<String, BigDecimal> totalesCaso1 = null;
				Map<String, BigDecimal> imptos1CasoMxn;

				// Case 1 accumulates the paid amounts, plus retentions when they are not excluded,
				// into TotalPorPdiParcial, and the tax amounts into imptos1CasoMxn.
				if (TIPO_CASO == 1) {
					imptos1CasoMxn = new HashMap<>();

					for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
						TotalPorPdiParcial = NumericUtils.bgAdd(TotalPorPdiParcial, movimiento.getImportePagado(), new BigDecimal[0]);
						List<CfdiImpuestoDto> impuestos = impuestosMap.get(movimiento.getCuentaVentaId() > 0 ? -movimiento.getCuentaVentaId() : movimiento.getCuentaIngresoId());
						// Stored peso amounts for the collection. The JSON is keyed by invoice id
						// as text (or by the sale key for sales), then by tax unique name.
						// getJSONObject throws if any document in the collection has no entry.
						JSONObject json = jsonCobro.getJSONObject(CfdiReportUtils.ventaOrIngresoId(movimiento.getCuentaIngresoId(), movimiento.getCuentaVentaId()));

						for (CfdiImpuestoDto impuesto : impuestos) {
							if (json.has(impuesto.getNombreUnico())) {
								BigDecimal IMPTO = json.getBigDecimal(impuesto.getNombreUnico());
								BigDecimal IMPTO2 = NumericUtils.safeBg(imptos1CasoMxn.get(impuesto.getNombreUnico()));
								imptos1CasoMxn.put(impuesto.getNombreUnico(), NumericUtils.bgAdd(IMPTO, IMPTO2, new BigDecimal[0]));

								if (!EXCLUIR_RETENCIONES_DE_CANCELACION) {
									if ("Retension".equals(impuesto.getTipo())) {
										TotalPorPdiParcial = NumericUtils.bgAdd(TotalPorPdiParcial, IMPTO, new BigDecimal[0]);
									}
								}
							}
						}
					}

					// Every case 1 cobro adds to the same "CancelacionPasivo-@__Total__" abono.
					UUAID = "CancelacionPasivo-@__Total__";
					PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
					if (movimiento == null) {
						movimiento = PolizaUtils.cobroMovimientoAbono(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__", n, folios.toString(), TotalPorPdiParcial, null);
						pasivoMovs.add(movimiento);
						ingresoMap.put(UUAID, movimiento);
					} else {
						PolizaUtils.addCobroAbono(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__", folios.toString(), TotalPorPdiParcial);
					}

					// Each transferred tax adds to one cancellation cargo per tax label across all
					// the cobros.
					for (String uuaId : tipos) {
						BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
						CfdiImpuestoDto impuesto = uIndex.get(uuaId);
						String impuestoName = PolizaUtils.impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
						UUAID = "CancelacionPasivo-@" + impuestoName;
						PolizaMovimientoDto movimiento2 = ingresoMap.get(UUAID);
						if (movimiento2 == null) {
							movimiento2 = PolizaUtils.cobroMovimiento(movimientos1, cobro.getId(), 0, "@" + impuestoName, n, folios.toString(), IMPTO, null);
							impuestosMovs.add(movimiento2);
							ingresoMap.put(UUAID, movimiento2);
						} else {
							PolizaUtils.addCobroCargo(movimiento2, movimientos1, cobro.getId(), 0, "@" + impuestoName, folios.toString(), IMPTO);
						}
					}

					if (EXCLUIR_RETENCIONES_DE_CANCELACION) {
						for (String uuaId : retenciones) {
							BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
							CfdiImpuestoDto impuesto = uIndex.get(uuaId);
							String impuestoName = PolizaUtils.impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
							UUAID = "CancelacionPasivo-@" + impuestoName;
							PolizaMovimientoDto movimiento2 = ingresoMap.get(UUAID);
							if (movimiento2 == null) {
								movimiento2 = PolizaUtils.cobroMovimientoAbono(movimientos1, cobro.getId(), 0, "@" + impuestoName, n, folios.toString(), IMPTO, null);
								impuestosMovs.add(movimiento2);
								ingresoMap.put(UUAID, movimiento2);
							} else {
								PolizaUtils.addCobroAbono(movimiento2, movimientos1, cobro.getId(), 0, "@" + impuestoName, folios.toString(), IMPTO);
							}
						}
					}
				} else {
					// Cases 2 and 3 use the proportional math of createPoliza: TotalPorGanParcial
					// in the invoice currency and TotalPorPdiParcial in pesos at each invoice's
					// rate, while totalesCaso1 keeps the currency amounts per tax.
					totalesCaso1 = new HashMap<>();
					imptos1CasoMxn = new HashMap<>();

					for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
						IngresoDto ingreso = ingresosMap.get(movimiento.getCuentaIngresoId());
						BigDecimal PAGADO_PORCENTAJE = NumericUtils.bgPercentOf(movimiento.getImportePagado(), ingreso.getTotal());
						BigDecimal PAGADO_EN_MXN_POR_PORCENTAJE = movimiento.getImportePagado();
						List<CfdiImpuestoDto> impuestos = impuestosMap.get(movimiento.getCuentaIngresoId());

						for (CfdiImpuestoDto impuesto : impuestos) {
							if (NumericUtils.eqZero(impuesto.getValor())) {
								continue;
							}

							BigDecimal PAGADO_MONEDA_IMPTO = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(impuesto.getValor(), PAGADO_PORCENTAJE));
							BigDecimal PAGADO_MXN_IMPTO = CfdiReportUtils.round2(NumericUtils.bgMuliply(PAGADO_MONEDA_IMPTO, ingreso.getTipoCambio()));
							BigDecimal OLD_PAGADO_MONEDA_IMPTO = NumericUtils.safeBg(totalesCaso1.get(impuesto.getNombreUnico()));
							totalesCaso1.put(impuesto.getNombreUnico(), NumericUtils.bgAdd(OLD_PAGADO_MONEDA_IMPTO, PAGADO_MONEDA_IMPTO, new BigDecimal[0]));
							BigDecimal OLD_PAGADO_MXN_IMPTO = NumericUtils.safeBg(imptos1CasoMxn.get(impuesto.getNombreUnico()));
							imptos1CasoMxn.put(impuesto.getNombreUnico(), NumericUtils.bgAdd(OLD_PAGADO_MXN_IMPTO, PAGADO_MXN_IMPTO, new BigDecimal[0]));

							if (!EXCLUIR_RETENCIONES_DE_CANCELACION) {
								if ("Retension".equals(impuesto.getTipo())) {
									PAGADO_EN_MXN_POR_PORCENTAJE = NumericUtils.bgAdd(PAGADO_EN_MXN_POR_PORCENTAJE, PAGADO_MONEDA_IMPTO, new BigDecimal[0]);
								}
							}
						}
						TotalPorGanParcial = NumericUtils.bgAdd(TotalPorGanParcial, PAGADO_EN_MXN_POR_PORCENTAJE, new BigDecimal[0]);
						TotalPorPdiParcial = NumericUtils.bgAdd(TotalPorPdiParcial, CfdiReportUtils.round2(NumericUtils.bgMuliply(PAGADO_EN_MXN_POR_PORCENTAJE, ingreso.getTipoCambio())), new BigDecimal[0]);
					}

					// With the peso option, one peso total is shared by every cobro that reaches
					// this branch.
					if (CANCELAR_POR_TOTAL_PASIVOS) {
						UUAID = "@__Total__";
						UUAID = "CancelacionPasivo-" + UUAID;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimientoAbono(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__", ++n, folios.toString(), TotalPorPdiParcial, null);
							pasivoMovs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroAbono(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__", folios.toString(), TotalPorPdiParcial);
						}
					} else {
						// Without it, the total and the difference are keyed by the currency code,
						// so each currency gets its own pair of movements.
						UUAID = "@__Total__" + movimientos.get(0).getCuentaIngresoMoneda();
						UUAID = "CancelacionPasivo-" + UUAID;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimientoAbono(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__" + movimientos.get(0).getCuentaIngresoMoneda(), ++n, folios.toString(), TotalPorGanParcial, null);
							pasivoMovs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroAbono(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__" + movimientos.get(0).getCuentaIngresoMoneda(), folios.toString(), TotalPorGanParcial);
						}

						if (NumericUtils.eq(TotalPorGanParcial, TotalPorPdiParcial)) {
							continue;
						}

						UUAID = "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda();
						UUAID = "CancelacionPasivo-" + UUAID;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							// A new difference movement is an abono when pesos exceed the currency
							// amount and a cargo otherwise; an existing one receives this cobro's
							// difference with its own sign.
							if (NumericUtils.gt(TotalPorPdiParcial, TotalPorGanParcial)) {
								BigDecimal DIFERENCIA_PMXN = NumericUtils.bgDel(TotalPorPdiParcial, TotalPorGanParcial, new BigDecimal[0]);
								movimiento = PolizaUtils.cobroMovimientoAbono(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda(), ++n, folios.toString(), DIFERENCIA_PMXN, null);
							} else {
								BigDecimal DIFERENCIA_PMXN = NumericUtils.bgDel(TotalPorGanParcial, TotalPorPdiParcial, new BigDecimal[0]);
								movimiento = PolizaUtils.cobroMovimiento(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda(), ++n, folios.toString(), DIFERENCIA_PMXN, null);
							}
							pasivoMovs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							if (NumericUtils.gt(TotalPorPdiParcial, TotalPorGanParcial)) {
								BigDecimal DIFERENCIA_PMXN = NumericUtils.bgDel(TotalPorPdiParcial, TotalPorGanParcial, new BigDecimal[0]);
								PolizaUtils.addCobroAbono(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda(), folios.toString(), DIFERENCIA_PMXN);
							} else {
								BigDecimal DIFERENCIA_PMXN = NumericUtils.bgDel(TotalPorGanParcial, TotalPorPdiParcial, new BigDecimal[0]);
								PolizaUtils.addCobroCargo(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda(), folios.toString(), DIFERENCIA_PMXN);
							}
						}
					}

					// Cancellation tax keys carry an "@" in the label, which keeps them apart from
					// the collection tax keys built further down without it.
					for (String uuaId : tipos) {
						if (!imptos1CasoMxn.containsKey(uuaId)) {
							continue;
						}
						BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
						String impuestoName = "@" + PolizaUtils.impuestoLabelFromDto(uIndex.get(uuaId));
						UUAID = "Impuestos-" + impuestoName;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimiento(movimientos1, cobro.getId(), 0, impuestoName, ++n, folios.toString(), IMPTO, null);
							impuestosMovs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroCargo(movimiento, movimientos1, cobro.getId(), 0, impuestoName, folios.toString(), IMPTO);
						}
					}

					if (EXCLUIR_RETENCIONES_DE_CANCELACION) {
						for (String uuaId : retenciones) {
							if (!imptos1CasoMxn.containsKey(uuaId)) {
								continue;
							}
							BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
							String impuestoName = "@" + PolizaUtils.impuestoLabelFromDto(uIndex.get(uuaId));
							UUAID = "Impuestos-" + impuestoName;
							PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
							if (movimiento == null) {
								movimiento = PolizaUtils.cobroMovimientoAbono(movimientos1, cobro.getId(), 0, impuestoName, ++n, folios.toString(), IMPTO, null);
								impuestosMovs.add(movimiento);
								ingresoMap.put(UUAID, movimiento);
							} else {
								PolizaUtils.addCobroAbono(movimiento, movimientos1, cobro.getId(), 0, impuestoName, folios.toString(), IMPTO);
							}
						}
					}
				}

				// The collection side for payments in pesos uses the "cobro" relations and the
				// peso amounts from imptos1CasoMxn.
				if (TIPO_CASO == 1 || TIPO_CASO == 2) {
					BigDecimal TOTAL_PERDIDA_CAMBIARIA = NumericUtils.ZERO;
					BigDecimal TOTAL_GANANCIA_CAMBIARIA = NumericUtils.ZERO;
					// Only case 2 has an exchange difference, received pesos against the paid
					// amount at the invoice's rate, summed over this cobro's receivables.
					if (TIPO_CASO == 2) {
						for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
							IngresoDto ingreso = ingresosMap.get(movimiento.getCuentaIngresoId());
							BigDecimal IMPORTE_PAGADO_MXN = CfdiReportUtils.round2(NumericUtils.bgMuliply(movimiento.getImportePagado(), ingreso.getTipoCambio()));
							BigDecimal IMPORTE_CBRO_MXN = movimiento.getCobroRealizadoMonto();
							if (NumericUtils.gt(IMPORTE_CBRO_MXN, IMPORTE_PAGADO_MXN)) {
								TOTAL_GANANCIA_CAMBIARIA = NumericUtils.bgAdd(TOTAL_GANANCIA_CAMBIARIA, NumericUtils.bgDel(IMPORTE_CBRO_MXN, IMPORTE_PAGADO_MXN, new BigDecimal[0]), new BigDecimal[0]);
								continue;
							}
							if (NumericUtils.gt(IMPORTE_PAGADO_MXN, IMPORTE_CBRO_MXN)) {
								TOTAL_PERDIDA_CAMBIARIA = NumericUtils.bgAdd(TOTAL_PERDIDA_CAMBIARIA, NumericUtils.bgDel(IMPORTE_PAGADO_MXN, IMPORTE_CBRO_MXN, new BigDecimal[0]), new BigDecimal[0]);
							}
						}
					}
					// Collected tax keys are "Impuestos-" plus a label without "@", so they do not
					// merge with the cancellation taxes keyed with "@".
					for (String uuaId : tipos) {
						BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
						String impuestoName = PolizaUtils.impuestoLabelFromDto(uIndex.get(uuaId));
						UUAID = "Impuestos-" + impuestoName;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimientoAbono(movimientos2, cobro.getId(), 0, impuestoName, ++n, folios.toString(), IMPTO, "Doble clic para asignar cuenta de " + impuestoName + " cobrado");
							impuesto2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroAbono(movimiento, movimientos1, cobro.getId(), 0, impuestoName, folios.toString(), IMPTO);
						}
					}
					for (String uuaId : retenciones) {
						BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
						String impuestoName = PolizaUtils.impuestoLabelFromDto(uIndex.get(uuaId));
						UUAID = "Impuestos-" + impuestoName;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), 0, impuestoName, ++n, folios.toString(), IMPTO, "Doble clic para asignar cuenta de " + impuestoName + " a Favor");
							impuesto2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroCargo(movimiento, movimientos1, cobro.getId(), 0, impuestoName, folios.toString(), IMPTO);
						}
					}
					NamedDescription formaPago = PaymentFormCatalog.catalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (formaPago == null) {
						formaPago = PaymentFormCatalog.cash;
					}
					String cuentaTotal = "__Total__" + formaPago.getName();
					boolean CUENTA_RECEPTOR_PRESENT = false;
					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta())) {
						cuentaTotal += "__" + cobro.getCuentaReceptorCuenta();
						CUENTA_RECEPTOR_PRESENT = true;
					}
					// The amount received in pesos, less the factor's invoice total for factoring,
					// adds to the shared total movement.
					BigDecimal TOTAL_PAGADO2 = cobro.getMonto();
					if ("Factoraje".equals(cobro.getTipoDocumento())) {
						TOTAL_PAGADO2 = NumericUtils.bgDel(TOTAL_PAGADO2, egreso.getTotal(), new BigDecimal[0]);
					}
					UUAID = "Venta-__Total__";
					PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
					if (movimiento == null) {
						movimiento = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), 0, cuentaTotal, ++n, folios.toString(), TOTAL_PAGADO2, "Doble clic para asignar cuenta de " + formaPago.getDescription() + (CUENTA_RECEPTOR_PRESENT ? (" " + cobro.getCuentaEmisorCuenta()) : ""));
						total2Movs.add(movimiento);
						ingresoMap.put(UUAID, movimiento);
					} else {
						PolizaUtils.addCobroCargo(movimiento, movimientos2, cobro.getId(), 0, cuentaTotal, folios.toString(), TOTAL_PAGADO2);
					}
					// Gain and loss keys include the cobro's currency, so each currency
					// accumulates its own gain and loss movements.
					if (NumericUtils.gtZero(TOTAL_GANANCIA_CAMBIARIA)) {
						String cuentaGanancia = "__Total___" + cobro.getMoneda() + "_GAN";
						UUAID = "Venta-" + cuentaGanancia;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimientoAbono(movimientos2, cobro.getId(), 0, cuentaGanancia, ++n, folios.toString(), TOTAL_GANANCIA_CAMBIARIA, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cobro.getMoneda());
							total2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroAbono(movimiento, movimientos2, cobro.getId(), 0, cuentaGanancia, folios.toString(), TOTAL_GANANCIA_CAMBIARIA);
						}
					}
					if (NumericUtils.gtZero(TOTAL_PERDIDA_CAMBIARIA)) {
						String cuentaPerdida = "__Total___" + cobro.getMoneda() + "_PER";
						UUAID = "Venta-" + cuentaPerdida;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), 0, cuentaPerdida, ++n, folios.toString(), TOTAL_PERDIDA_CAMBIARIA, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cobro.getMoneda());
							total2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroCargo(movimiento, movimientos2, cobro.getId(), 0, cuentaPerdida, folios.toString(), TOTAL_PERDIDA_CAMBIARIA);
						}
					}
					// The factoring expense and its positive taxes are merged under "Gasto-" keys;
					// a retained tax on the factor's invoice throws.
					if ("Factoraje".equals(cobro.getTipoDocumento())) {
						BigDecimal GASTO_FACTORAJE = CfdiReportUtils.subtractAmounts(egreso.getSubtotal(), egreso.getDescuento());
						String ID_GASTO_FACTORAJE = CfdiReportUtils.egresoLabel(egreso);
						for (CfdiImpuestoDto impuesto : impuestosEgreso) {
							if ("Retension".equals(impuesto.getTipo())) {
								throw new RuntimeException("El factor desglosó impuestos retenidos, lo cual probablemente es incorrecto, contacte con BelnoVio para una aclaración/corrección");
							}
						}
						UUAID = "__Total__Factoraje";
						String UUID2 = "Gasto-" + UUAID;
						PolizaMovimientoDto movimiento3 = ingresoMap.get(UUID2);
						if (movimiento3 == null) {
							movimiento3 = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), cobro.getClienteId(), UUAID, ++n, ID_GASTO_FACTORAJE, GASTO_FACTORAJE, "Doble clic para asignar cuenta del gasto financiero por factoraje");
							total2Movs.add(movimiento3);
							ingresoMap.put(UUID2, movimiento3);
						} else {
							PolizaUtils.addCobroCargo(movimiento3, movimientos2, cobro.getId(), cobro.getClienteId(), UUAID, ID_GASTO_FACTORAJE, GASTO_FACTORAJE);
						}
						for (CfdiImpuestoDto impuesto : impuestosEgreso) {
							if (!NumericUtils.gtZero(impuesto.getValor())) {
								continue;
							}
							String nombreCorto = PolizaUtils.impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
							nombreCorto += "__Factoraje";
							String UUID2b = "Gasto-" + nombreCorto;
							PolizaMovimientoDto movimiento3b = ingresoMap.get(UUID2b);
							if (movimiento3b == null) {
								movimiento3b = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), 0, nombreCorto, ++n, ID_GASTO_FACTORAJE, impuesto.getValor(), "Doble clic para asignar cuenta del " + nombreCorto + " pagado");
								total2Movs.add(movimiento3b);
								ingresoMap.put(UUID2b, movimiento3b);
							} else {
								PolizaUtils.addCobroCargo(movimiento3b, movimientos2, cobro.getId(), 0, nombreCorto, ID_GASTO_FACTORAJE, impuesto.getValor());
							}
						}
					}
				} else {
					// Case 3 values the exchange difference on the paid base at the invoice's rate
					// against the cobro's rate, as mode 3 does in createPoliza.
					BigDecimal TOTAL_PERDIDA_CAMBIARIA = NumericUtils.ZERO;
					BigDecimal TOTAL_GANANCIA_CAMBIARIA = NumericUtils.ZERO;

					for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
						IngresoDto ingreso = ingresosMap.get(movimiento.getCuentaIngresoId());
						BigDecimal PAGADO_POR_PORCENTAJE = NumericUtils.bgPercentOf(movimiento.getImportePagado(), ingreso.getTotal());
						BigDecimal BASE_PAGADA = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(CfdiReportUtils.subtractAmounts(ingreso.getSubtotal(), ingreso.getDescuento()), PAGADO_POR_PORCENTAJE));
						BigDecimal IMPORTE_TOTAL_PAGADO_MXN = CfdiReportUtils.round2(NumericUtils.bgMuliply(BASE_PAGADA, ingreso.getTipoCambio()));
						BigDecimal IMPORTE_CBRO_MXN = CfdiReportUtils.round2(NumericUtils.bgMuliply(BASE_PAGADA, cobro.getTipoCambio()));
						if (NumericUtils.gt(IMPORTE_CBRO_MXN, IMPORTE_TOTAL_PAGADO_MXN)) {
							TOTAL_GANANCIA_CAMBIARIA = NumericUtils.bgAdd(TOTAL_GANANCIA_CAMBIARIA, NumericUtils.bgDel(IMPORTE_CBRO_MXN, IMPORTE_TOTAL_PAGADO_MXN, new BigDecimal[0]), new BigDecimal[0]);
							continue;
						}
						if (NumericUtils.gt(IMPORTE_TOTAL_PAGADO_MXN, IMPORTE_CBRO_MXN)) {
							TOTAL_PERDIDA_CAMBIARIA = NumericUtils.bgAdd(TOTAL_PERDIDA_CAMBIARIA, NumericUtils.bgDel(IMPORTE_TOTAL_PAGADO_MXN, IMPORTE_CBRO_MXN, new BigDecimal[0]), new BigDecimal[0]);
						}
					}
					// totalesCaso1 holds currency amounts, which are converted here at this
					// cobro's rate before being merged.
					for (String iD : tipos) {
						if (!totalesCaso1.containsKey(iD)) {
							continue;
						}
						BigDecimal IMPTO = CfdiReportUtils.round2(NumericUtils.bgMuliply(totalesCaso1.get(iD), cobro.getTipoCambio()));

						String nombreCorto = PolizaUtils.impuestoLabelFromDto(uIndex.get(iD));
						String uuaId = "Impuestos-" + nombreCorto;
						PolizaMovimientoDto movimiento = ingresoMap.get(uuaId);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimientoAbono(movimientos2, cobro.getId(), 0, nombreCorto, ++n, folios.toString(), IMPTO, "Doble clic para asignar cuenta de " + nombreCorto + " cobrado");
							impuesto2Movs.add(movimiento);
							ingresoMap.put(uuaId, movimiento);
						} else {
							PolizaUtils.addCobroAbono(movimiento, movimientos1, cobro.getId(), 0, nombreCorto, folios.toString(), IMPTO);
						}
					}
					for (String iD : retenciones) {
						if (!totalesCaso1.containsKey(iD)) {
							continue;
						}
						BigDecimal IMPTO = CfdiReportUtils.round2(NumericUtils.bgMuliply(totalesCaso1.get(iD), cobro.getTipoCambio()));

						String nombreCorto = PolizaUtils.impuestoLabelFromDto(uIndex.get(iD));
						String uuaId = "Impuestos-" + nombreCorto;
						PolizaMovimientoDto movimiento = ingresoMap.get(uuaId);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), 0, nombreCorto, ++n, folios.toString(), IMPTO, "Doble clic para asignar cuenta de " + nombreCorto + " a Favor");
							impuesto2Movs.add(movimiento);
							ingresoMap.put(uuaId, movimiento);
						} else {
							PolizaUtils.addCobroCargo(movimiento, movimientos1, cobro.getId(), 0, nombreCorto, folios.toString(), IMPTO);
						}
					}
					NamedDescription formaPago = PaymentFormCatalog.catalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (formaPago == null) {
						formaPago = PaymentFormCatalog.cash;
					}
					String cuentaTotal = "__Total__" + formaPago.getName();
					boolean CUENTA_RECEPTOR_PRESENT = false;
					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta())) {
						cuentaTotal += "__" + cobro.getCuentaReceptorCuenta();
						CUENTA_RECEPTOR_PRESENT = true;
					}
					// For foreign payments the peso amount of the cobro is used, less the factor's
					// total at its own rate for factoring.
					BigDecimal TOTAL_PAGADO_MXN = cobro.getMontoMxn();
					if ("Factoraje".equals(cobro.getTipoDocumento())) {
						TOTAL_PAGADO_MXN = NumericUtils.bgDel(TOTAL_PAGADO_MXN, CfdiReportUtils.round2(NumericUtils.bgMuliply(egreso.getTotal(), egreso.getTipoCambio())), new BigDecimal[0]);
					}
					UUAID = "Venta-__Total__";
					PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
					if (movimiento == null) {
						movimiento = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), 0, cuentaTotal, ++n, folios.toString(), TOTAL_PAGADO_MXN, "Doble clic para asignar cuenta de " + formaPago.getDescription() + (CUENTA_RECEPTOR_PRESENT ? (" " + cobro.getCuentaEmisorCuenta()) : ""));
						total2Movs.add(movimiento);
						ingresoMap.put(UUAID, movimiento);
					} else {
						PolizaUtils.addCobroCargo(movimiento, movimientos2, cobro.getId(), 0, cuentaTotal, folios.toString(), TOTAL_PAGADO_MXN);
					}
					if (NumericUtils.gtZero(TOTAL_GANANCIA_CAMBIARIA)) {
						String cuentaGanancia = "__Total___" + cobro.getMoneda() + "_GAN";
						UUAID = "Venta-" + cuentaGanancia;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimientoAbono(movimientos2, cobro.getId(), 0, cuentaGanancia, ++n, folios.toString(), TOTAL_GANANCIA_CAMBIARIA, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cobro.getMoneda());
							total2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroAbono(movimiento, movimientos2, cobro.getId(), 0, cuentaGanancia, folios.toString(), TOTAL_GANANCIA_CAMBIARIA);
						}
					}
					if (NumericUtils.gtZero(TOTAL_PERDIDA_CAMBIARIA)) {
						String cuentaPerdida = "__Total___" + cobro.getMoneda() + "_PER";
						UUAID = "Venta-" + cuentaPerdida;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), 0, cuentaPerdida, ++n, folios.toString(), TOTAL_PERDIDA_CAMBIARIA, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cobro.getMoneda());
							total2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaUtils.addCobroCargo(movimiento, movimientos2, cobro.getId(), 0, cuentaPerdida, folios.toString(), TOTAL_PERDIDA_CAMBIARIA);
						}
					}
					if ("Factoraje".equals(cobro.getTipoDocumento())) {
						BigDecimal GASTO_FACTORAJE_MXN = CfdiReportUtils.round2(NumericUtils.bgMuliply(CfdiReportUtils.subtractAmounts(egreso.getSubtotal(), egreso.getDescuento()), egreso.getTipoCambio()));
						String ID_GASTO_FACTORAJE = CfdiReportUtils.egresoLabel(egreso);
						for (CfdiImpuestoDto impuesto : impuestosEgreso) {
							if ("Retension".equals(impuesto.getTipo())) {
								throw new RuntimeException("El factor desglosó impuestos retenidos, lo cual probablemente es incorrecto, contacte con BelnoVio para una aclaración/corrección");
							}
						}
						UUAID = "__Total__Factoraje";
						String UUID2 = "Gasto-" + UUAID;
						PolizaMovimientoDto movimiento3 = ingresoMap.get(UUID2);
						if (movimiento3 == null) {
							movimiento3 = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), cobro.getClienteId(), UUAID, ++n, ID_GASTO_FACTORAJE, GASTO_FACTORAJE_MXN, "Doble clic para asignar cuenta del gasto financiero por factoraje");
							total2Movs.add(movimiento3);
							ingresoMap.put(UUID2, movimiento3);
						} else {
							PolizaUtils.addCobroCargo(movimiento3, movimientos2, cobro.getId(), cobro.getClienteId(), UUAID, ID_GASTO_FACTORAJE, GASTO_FACTORAJE_MXN);
						}
						for (CfdiImpuestoDto impuesto : impuestosEgreso) {
							if (!NumericUtils.gtZero(impuesto.getValor())) {
								continue;
							}
							BigDecimal GASTO_FACTORAJE_MXN_IMPUESTO = CfdiReportUtils.round2(NumericUtils.bgMuliply(impuesto.getValor(), egreso.getTipoCambio()));
							String impuestoName = PolizaUtils.impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
							impuestoName += "__Factoraje";
							UUID2 = "Gasto-" + impuestoName;
							PolizaMovimientoDto movimiento3b = ingresoMap.get(UUID2);
							if (movimiento3b == null) {
								movimiento3b = PolizaUtils.cobroMovimiento(movimientos2, cobro.getId(), 0, impuestoName, ++n, ID_GASTO_FACTORAJE, GASTO_FACTORAJE_MXN_IMPUESTO, "Doble clic para asignar cuenta del " + impuestoName + " pagado");
								total2Movs.add(movimiento3b);
								ingresoMap.put(UUID2, movimiento3b);
							} else {
								PolizaUtils.addCobroCargo(movimiento3b, movimientos2, cobro.getId(), 0, impuestoName, ID_GASTO_FACTORAJE, GASTO_FACTORAJE_MXN_IMPUESTO);
							}
						}
					}
				}

				// Skips the CFDI section below, which handles only cobros that are neither
				// receivable nor factoring.
				continue;
			}

			// Only "CfdiEmitido" reads its invoice here; every other type reaching this point
			// takes the two zero-valued IVA entries as its tax names.
			IngresoDto ingreso = null;
			List<CfdiImpuestoDto> cfdiImpuestos = null;

			if ("CfdiEmitido".equals(cobro.getTipoDocumento())) {
				ingreso = getCatalogoDao().findIngreso(FilterBuilders.byId(cobro.getIngresoId()));
				cfdiImpuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
			} else {
				cfdiImpuestos = new ArrayList<>();
				String iva16U = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.sixteen);
				String iva8U = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.eight);
				cfdiImpuestos.add(new CfdiImpuestoDto(iva16U, null, "IVA", "Traslado", 1, CatalogConstants.sixteen, false, NumericUtils.ZERO));
				cfdiImpuestos.add(new CfdiImpuestoDto(iva8U, null, "IVA", "Traslado", 2, CatalogConstants.eight, false, NumericUtils.ZERO));
			}

			Map<String, CfdiImpuestoDto> uMap = new HashMap<>();
			List<CfdiImpuestoDto> traslados = new ArrayList<>();
			List<CfdiImpuestoDto> retenciones = new ArrayList<>();
			for (CfdiImpuestoDto impuesto : cfdiImpuestos) {
				if (uMap.containsKey(impuesto.getNombreUnico())) {
					continue;
				}
				uMap.put(impuesto.getNombreUnico(), impuesto);
				if ("Traslado".equals(impuesto.getTipo())) {
					traslados.add(impuesto);
					continue;
				}
				if ("Retension".equals(impuesto.getTipo())) {
					retenciones.add(impuesto);
				}
			}

			// Unlike the receivable branch, these relations are queried for each cobro rather than
			// taken from the per-client cache.
			Map movimientos2 = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(
					CollectionUtils.toList(
							FilterFactory.or(
									FilterFactory.eq("e.persona_id", cobro.getClienteId()),
									FilterFactory.isNull("e.persona_id")
							),
							FilterFactory.eq("e.tipopoliza", Integer.valueOf(1)),
							FilterFactory.eq("e.agrupacion", "cobro")
					),
					null,
					-1, -1));

			// The concept of the income movements is the invoice label, or the cobro's concept
			// when there is no invoice.
			String conceptoIngreso = ingreso != null ? CfdiReportUtils.ingresoLabel(ingreso) : cobro.getConcepto();

			String key;
			PolizaMovimientoDto posting;

			BasesImpuestos bases = TaxUtils.parseBasesImpuestos(cobro.getImpuestosMxn());

			// Each positive base and discount merges into its own "Venta-" key across all cobros;
			// bases are abonos and discounts cargos, as in createPoliza.
			if (NumericUtils.gtZero(bases.baseIvaGral)) {
				key = "Venta-__Subtotal__";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimientoAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__", ++n, conceptoIngreso, bases.baseIvaGral, "Doble clic para asignar cuenta de Ingresos a la Tasa General");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__", conceptoIngreso, bases.baseIvaGral);
				}
			}

			if (NumericUtils.gtZero(bases.baseIvaZfn)) {
				key = "Venta-__Subtotal__Zfn";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimientoAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__Zfn", ++n, conceptoIngreso, bases.baseIvaZfn, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__Zfn", conceptoIngreso, bases.baseIvaZfn);
				}
			}

			if (NumericUtils.gtZero(bases.baseIvaCero)) {
				key = "Venta-__Subtotal__Cero";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimientoAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__Cero", ++n, conceptoIngreso, bases.baseIvaCero, "Doble clic para asignar cuenta de Ingresos a la Tasa Cero");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__Cero", conceptoIngreso, bases.baseIvaCero);
				}
			}

			if (NumericUtils.gtZero(bases.baseIvaExento)) {
				key = "Venta-__Subtotal__Exento";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimientoAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__Exento", ++n, conceptoIngreso, bases.baseIvaExento, "Doble clic para asignar cuenta de Ingresos Exentos");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__Exento", conceptoIngreso, bases.baseIvaExento);
				}
			}

			if (NumericUtils.gtZero(bases.descIvaGral)) {
				key = "Venta-__Descuento__";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimiento(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Descuento__", ++n, conceptoIngreso, bases.descIvaGral, "Doble clic para asignar cuenta de Descuentos a la Tasa General");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroCargo(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Descuento__", conceptoIngreso, bases.descIvaGral);
				}
			}

			if (NumericUtils.gtZero(bases.descIvaZfn)) {
				key = "Venta-__Descuento__Zfn";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimiento(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Descuento__Zfn", ++n, conceptoIngreso, bases.descIvaZfn, "Doble clic para asignar cuenta de Descuentos en la Zona Fronteriza");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroCargo(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Descuento__Zfn", conceptoIngreso, bases.descIvaZfn);
				}
			}

			if (NumericUtils.gtZero(bases.descIvaCero)) {
				key = "Venta-__Descuento__Cero";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimiento(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Descuento__Cero", ++n, conceptoIngreso, bases.descIvaCero, "Doble clic para asignar cuenta de Descuentos a la Tasa Cero");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroCargo(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Descuento__Cero", conceptoIngreso, bases.descIvaCero);
				}
			}

			if (NumericUtils.gtZero(bases.descIvaExento)) {
				key = "Venta-__Descuento__Exento";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimiento(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Descuento__Exento", ++n, conceptoIngreso, bases.descIvaExento, "Doble clic para asignar cuenta de Descuentos Exentos");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroCargo(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Descuento__Exento", conceptoIngreso, bases.descIvaExento);
				}
			}

			// totalCfdi is the net of bases less discounts plus transfers less retentions,
			// computed over the de-duplicated tax lists. For example, 1000 of base, 160 of IVA and
			// 100 retained give 1060.
			BigDecimal totalCfdi = CfdiReportUtils.sumAmounts(NumericUtils.ZERO, new BigDecimal[]{
					bases.baseIvaGral, bases.baseIvaZfn,
					bases.baseIvaCero, bases.baseIvaExento});
			totalCfdi = CfdiReportUtils.subtractAmounts(totalCfdi, bases.descIvaGral, bases.descIvaZfn,
					bases.descIvaCero, bases.descIvaExento);
			totalCfdi = traslados.stream().map(t -> bases.impuestosMap.getOrDefault(t.getNombreUnico(), NumericUtils.ZERO))
					.reduce(totalCfdi, (lft, rgt) -> NumericUtils.bgAdd(lft, rgt));
			totalCfdi = retenciones.stream().map(t -> bases.impuestosMap.getOrDefault(t.getNombreUnico(), NumericUtils.ZERO))
					.reduce(totalCfdi, (lft, rgt) -> NumericUtils.bgDel(lft, rgt));

			// Money received above the CFDI total merges into one excess-income abono under the
			// "Venta-__Diferencia__" key.
			if (NumericUtils.gt(cobro.getMontoMxn(), totalCfdi)) {
				BigDecimal faltante = NumericUtils.bgDel(cobro.getMontoMxn(), totalCfdi);
				key = "Venta-__Diferencia__";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimientoAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__Exedente", ++n, conceptoIngreso, faltante, "Doble clic para asignar cuenta para Ingresos en Exceso");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__Exedente", conceptoIngreso, faltante);
				}
			}

			// Collected taxes merge under "Impuestos-" plus the tax label, the same keys the
			// receivable cobros of cases 1 and 2 use, so both kinds can add to one movement.
			for (CfdiImpuestoDto iva : traslados) {
				BigDecimal traslado = bases.impuestosMap.getOrDefault(iva.getNombreUnico(), NumericUtils.ZERO);
				if (!NumericUtils.gtZero(traslado)) {
					continue;
				}
				String nombreCorto = PolizaUtils.impuestoLabel(iva.getSiglas(), iva.getTipo());
				key = "Impuestos-" + nombreCorto;
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimientoAbono(movimientos2,
							cobro.getId(), 0, nombreCorto, n, conceptoIngreso, traslado, "Doble clic para asignar cuenta de " + nombreCorto + " Cobrado");
					impuesto2Movs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroAbono(posting, movimientos2, cobro.getId(), 0, nombreCorto, conceptoIngreso, traslado);
				}
			}

			for (CfdiImpuestoDto iva : retenciones) {
				BigDecimal traslado = bases.impuestosMap.getOrDefault(iva.getNombreUnico(), NumericUtils.ZERO);
				if (!NumericUtils.gtZero(traslado)) {
					continue;
				}
				String nombreCorto = PolizaUtils.impuestoLabel(iva.getSiglas(), iva.getTipo());
				key = "Impuestos-" + nombreCorto;
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimiento(movimientos2,
							cobro.getId(), 0, nombreCorto, n, conceptoIngreso, traslado, "Doble clic para asignar cuenta de " + nombreCorto + " a Favor");
					impuesto2Movs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroCargo(posting, movimientos2, cobro.getId(), 0, nombreCorto, conceptoIngreso, traslado);
				}
			}

			// The amount received goes into the single "Venta-__Total__" cargo, with the label
			// built from the first cobro that created it.
			if (NumericUtils.gtZero(cobro.getMontoMxn())) {
				NamedDescription formaPago = PaymentFormCatalog.catalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
				if (formaPago == null) {
					formaPago = PaymentFormCatalog.cash;
				}
				String cuentaTotal = "__Total__" + formaPago.getName();
				boolean cuentaReceptor = false;
				if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta())) {
					cuentaTotal += "__" + cobro.getCuentaReceptorCuenta();
					cuentaReceptor = true;
				}

				key = "Venta-__Total__";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaUtils.cobroMovimiento(movimientos2,
							cobro.getId(), 0, cuentaTotal, n, conceptoIngreso, cobro.getMontoMxn(), "Doble clic para asignar cuenta de " + formaPago.getDescription() + (cuentaReceptor ? (" " + cobro.getCuentaEmisorCuenta()) : ""));
					total2Movs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaUtils.addCobroCargo(posting, movimientos2, cobro.getId(), 0, cuentaTotal, conceptoIngreso, cobro.getMontoMxn());
				}
			}
		}

		// The header variables come only from the first cobro in date order, so the rendered
		// concept describes that cobro.
		LocalDate FECHA2 = LocalDateUtils.toLocalDate(selected.get(0).getFechaPago());
		Map<String, Object> variables = new HashMap<>();
		variables.put("${TD}", selected.get(0).getTipoDocumento());
		variables.put("${CONT_RFC}", selected.get(0).getClienteRfc());
		variables.put("${CONT_NOMBRE}", selected.get(0).getClienteNombre());
		variables.put("${CONT_CUENTA}", selected.get(0).getCuentaEmisorCuenta());
		variables.put("${AÑO}", FECHA2.getYear());
		variables.put("${MES}", FormatUtils.TwoDigitsFormat.format(FECHA2.getMonthValue()));
		variables.put("${MES_LETRA}", StringUtils.upperCase(FECHA2.format(LocalDateUtils.StringMonthFormat)));
		variables.put("${DIA}", FormatUtils.TwoDigitsFormat.format(FECHA2.getDayOfMonth()));
		variables.put("${CONCEPTO}", selected.get(0).getConcepto());
		variables.put("${FORMA_PAGO}", selected.get(0).getFormaPago());
		variables.put("${NO_OPERACION}", selected.get(0).getNumeroOperacion());
		variables.put("${CUENTA}", selected.get(0).getCuentaReceptorCuenta());
		variables.put("${COMENTARIOS}", StringUtils.trimToEmpty(selected.get(0).getComentarios()));

		// The editor receives the line items of every selected cobro; getPartidas throws when
		// issued and received CFDIs are mixed.
		List partidas = getPartidas(selected);

		PolizaDto poliza = new PolizaDto();
		poliza.setFecha(selected.get(0).getFechaPago());
		poliza.setEjercicio(0);
		poliza.setPeriodo(0);
		poliza.setTipo(1);
		poliza.setTipoString("Ingreso");
		poliza.setNumero(0);
		poliza.setConcepto(polizaTemplate.renderPolizaTemplate(variables));
		poliza.setTotalCargo(NumericUtils.ZERO);
		poliza.setTotalAbono(NumericUtils.ZERO);
		poliza.setClaveMetodo(null);
		poliza.setDescripcionMetodo(null);
		poliza.setCodigoMoneda(null);
		poliza.setDescripcionMoneda(null);
		poliza.setTipoCambio(null);

		PolizaFormPanel editor = new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getAppContext(), TC, cuentas, mapas, getAccountingItems(), partidas);
		editor.setTitle("Creación de Póliza de Ingreso Unificada");

		if ("MXN".equals(currency)) {
			editor.setFormTitle("Nueva Póliza Unificada para " + Integer.toString(selected.size()) + " Cobros");
		} else {
			editor.setFormTitle("Nueva Póliza Unificada para " + Integer.toString(selected.size()) + " Cobros (Moneda: " + currency + ")");
		}
		// The section order fixes the order of the movements in the póliza, whatever order the
		// cobros were processed in.
		List<PolizaMovimientoDto> movimientos = new ArrayList<>();

		movimientos.addAll(pasivoMovs);
		movimientos.addAll(impuestosMovs);
		movimientos.addAll(ingresoMovs);
		movimientos.addAll(impuesto2Movs);
		movimientos.addAll(total2Movs);

		// Numbers continue after the last value of n, and the template runs once on each merged
		// movement.
		for (PolizaMovimientoDto mov : movimientos) {
			mov.setNumero(++n);
			polizaTemplate.applyAsientoTemplate(mov, variables);
		}

		// The póliza is linked to every selected id; only after a save are the rows read again and
		// the selection restored.
		if (editor.loadPoliza(TipoPoliza.Cobro, CollectionUtils.getIds(selected), poliza, movimientos)) {
			for (CobroRealizadoDto cobro : selected) {
				CobroRealizadoDto mdto = getCatalogoDao().findCobroRealizado(FilterBuilders.byId(cobro.getId()));
				getTable().getPojoModel().updatePojo(mdto);
			}
			SwingHelper.reselectSelectedRows((JTable) getTable());
		}
	}

    /*
     * Collections panel actions: editing, viewing and deleting the accounting entries of the
     * payments received, associating, stamping, exporting and printing their payment receipts.
     */
    final void editPoliza() {
        // The selected row must already have a póliza, since its id drives every lookup below.
        CobroRealizadoDto e = getSelectedDto();
        int selectedRow = getTable().getSelectedRow();
        // The numbering method is read from the catalog by a fixed key, not from the bank xdata
        // settings used when creating pólizas.
        String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
        PolizaDto poliza = getCatalogoDao().findPoliza(FilterBuilders.byId(e.getPolizaId()));
        // The stored movements are loaded, so the editor opens with what was saved rather than
        // with a recomputed set.
        List polizaPartidas = getCatalogoDao().listMovimientosPoliza(e.getPolizaId());
        String moneda = CfdiReportUtils.currencyOrMxn(e.getMoneda(), e.getTipoCambio());

        List nombresCuentas = getCatalogoDao().listClavesPoliza();
        Collections.sort(nombresCuentas, new NaturalOrderComparator());

        List catalogoCa = getCatalogoDao().findCuentasContables(
                CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
        // Line items are gathered from every cobro linked to the same póliza, which for a unified
        // póliza means all the cobros it covers.
        List partidas = getPartidas(getCatalogoDao()
                .findCobrosRealizados(FilterBuilders.eq("e.poliza_id", Integer.valueOf(e.getPolizaId())), null, -1, -1));

        final PolizaFormPanel editor = new PolizaFormPanel(getWindow(),
                getCompanyService(),
                getCatalogoDao(),
                getRecordService(),
                getSessionContext(),
                tipoConsecutivo,
                nombresCuentas,
                catalogoCa,
                getAccountingItems(),
                partidas);
        TipoPoliza origen = TipoPoliza.Cobro;
        editor.setTitle("Edición de Póliza de Ingreso para " + e.getConcepto());
        if ("MXN".equals(moneda))
            editor.setFormTitle("Cliente: " + e.getClienteNombre());
        else
            editor.setFormTitle("Cliente: " + e.getClienteNombre() + " (Moneda: " + moneda + ", TC: "
                    + FormatUtils.MillionFormatSixDigits.format(e.getTipoCambio()) + ")");
        // On save the row is read again and the same row index selected.
        if (editor.loadPoliza(origen, e.getId(), poliza, polizaPartidas)) {
            CobroRealizadoDto updated = getCatalogoDao()
                    .findCobroRealizado(FilterBuilders.byId(e.getId()));
            getTable().getPojoModel().updatePojo(updated);
            getTable().clearSelection();
            getTable().setRowSelectionInterval(selectedRow, selectedRow);
        }
    }

    final void showPoliza() {
        CobroRealizadoDto e = getSelectedDto();

        // The póliza is looked up by the selected row's póliza id.
        PolizaDto p = getCatalogoDao().findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", e.getPolizaId())));
        List partidas = getPartidas(getCatalogoDao()
                .findCobrosRealizados(FilterBuilders.eq("e.poliza_id", Integer.valueOf(e.getPolizaId())), null, -1, -1));
        PolizaDetailPanel d = new PolizaDetailPanel(getWindow(),
                getCatalogoDao(),
                getRecordService(),
                partidas);
        // The detail window is non-modal, so the table stays usable while it is open.
        d.setModal(false);
        d.setTitle("Ver Póliza");
        d.setFormTitle("Ver Póliza Contable");
        d.setFormDescription("Póliza del periodo");
        d.loadPoliza(p);
    }

    final void deletePolizas() {
        List<CobroRealizadoDto> selectedPojos = getSelectedDtos();
        int r = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las pólizas de ingreso seleccionadas?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // YES_OPTION and OK_OPTION share the value 0 in JOptionPane, so choosing OK in this
        // OK/Cancel dialog goes on.
        if (r != JOptionPane.YES_OPTION)
            return;

        // Each poliza is deleted with its own call, once even when a unified poliza is shared by
        // several rows. If one fails, the loop stops: earlier rows are already deleted and cleared
        // locally, and later rows are untouched.
        Set<Integer> deleted = new HashSet<>();
        for (CobroRealizadoDto cobroRealizadoDto : selectedPojos) {
            if (deleted.add(cobroRealizadoDto.getPolizaId()))
                getRecordService().cancelStatusEjercicio(cobroRealizadoDto.getPolizaId());
            // Rows are cleared in memory without a reload, and the reselect makes the table
            // repaint them.
            cobroRealizadoDto.setPolizaId(0);
            cobroRealizadoDto.setPoliza(null);
        }
        SwingHelper.reselectSelectedRows((JTable) getTable());
    }

    /**
     * individual sends the pólizas straight to the printer; otherwise the report opens on screen,
     * without signatures.
     */
    static void printPolizasFor(CobroRealizadoEditor owner, boolean individual) {
        // One id is taken per selected row, so a póliza shared by several rows appears once for
        // each of them.
        List<Integer> polizaIds = owner.getSelectedDtos().stream().map(dto -> dto.getPolizaId()).collect(Collectors.toList());
        if (individual)
            PolizaPrinter.printPolizas(owner.getWindow(), owner.getBean(JasperReportService.class), polizaIds, false);
        else {
            Map<String, Object> parameters = new HashMap<String, Object>();
            // The report reads these three keys: the option value, the list of póliza ids and
            // whether signatures are printed.
            parameters.put("opcion", Integer.valueOf(1));
            parameters.put("ids", polizaIds);
            parameters.put("conFirmas", Boolean.FALSE);
            owner.getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, parameters);
        }
    }

    final void linkPaymentCfdi() {
        int index = getTable().getSelectedRow();
        CobroRealizadoDto cobroRealizado = getSelectedDto();
        // An emitidoId of 0 means the cobro has no payment CFDI yet, so this offers to link one;
        // otherwise it offers to remove the link.
        if (cobroRealizado.getEmitidoId() == 0) {
            // Range covering the whole payment day
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(DateUtils.trimDate(cobroRealizado.getFechaPago()));
            Date fechaI = cal.getTime();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            // Adding one day and taking one millisecond makes the range end at the last instant of
            // the payment day, so the between-filter covers the whole day.
            cal.add(Calendar.MILLISECOND, -1);
            Date fechaF = cal.getTime();
            // Candidates are payment CFDIs of the same client, paid on that day, that are not yet
            // tied to any cobro; none found stops with an error.
            List ingresosMoenda = getCatalogoDao().findPagosIngreso(CollectionUtils.toList(FilterFactory.eq("ing.persona_id", Integer.valueOf(cobroRealizado.getClienteId())), FilterFactory.bw("e.fechapago", fechaI, fechaF), FilterFactory.isNull("e.cobrorealizado_id")), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
            if (ingresosMoenda.size() == 0) {
                throw new RuntimeException("No existen CFDI's emitidos de tipo pago para la fecha y el cliente del cobro seleccionado");
            }
            AsociarCobroRealizadoDialog dialog = new AsociarCobroRealizadoDialog(getWindow(), getRecordService(), cobroRealizado, ingresosMoenda);
            boolean b = dialog.showDialog();
            if (b) {
                CobroRealizadoDto updated = getCatalogoDao().findCobroRealizado(FilterBuilders.byId(cobroRealizado.getId()));
                getTable().getPojoModel().updatePojo(updated);
                getTable().clearSelection();
                getTable().setRowSelectionInterval(index, index);
            }
        } else {
            // Any result other than OK, including closing the dialog, keeps the association.
            int r = JOptionPane.showConfirmDialog(getWindow(), "El cobro seleccionado ya fué asociado con su CFDI de Pago, ¿Desea eliminar ésta asociación?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (r != JOptionPane.OK_OPTION) {
                return;
            }
            // The link is undone through the record service with the cobro id, and the row is read
            // again.
            getRecordService().reopenPagoRealizado(cobroRealizado.getId());
            CobroRealizadoDto updated = getCatalogoDao().findCobroRealizado(FilterBuilders.byId(cobroRealizado.getId()));
            getTable().getPojoModel().updatePojo(updated);
            getTable().clearSelection();
            getTable().setRowSelectionInterval(index, index);
        }
    }

    final void emitCfdi() {
        List<CobroRealizadoDto> selectedPojos = getSelectedDtos();
        // The builder returns a map keyed "ingreso", "partidas", "otros", "sucursales", "series"
        // and "clientes", and every key is read below.
        Map<String, Object> data = PagoCfdiBuilder.buildPagoCfdi40(catalogCache, getAppContext(), selectedPojos);
        IngresoDto emitido = (IngresoDto)data.get("ingreso");
        List partidas = (List)data.get("partidas");
        Map<String, Object> cuentas = (Map<String, Object>)data.get("otros");
        List sucursales = (List)data.get("sucursales");
        List series = (List)data.get("series");
        List clientes = (List)data.get("clientes");
        PaymentComplementPanel f = new PaymentComplementPanel(getWindow(), catalogCache, emitido, partidas, cuentas, sucursales, clientes, series);
        f.setTitle("Comprobante Emitido v4.0");
        f.setFormTitle("Agregar Pago");
        f.setHeaderDescription("Rellene la información requerida");
        // initialize returns true only when the CFDI was saved; the stored ingreso is then read
        // and its id, status, date and label are copied to every selected cobro, since one CFDI
        // covers them all.
        boolean ok = f.initialize();
        if (ok) {
            IngresoDto updated = getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", emitido.getId())));
            for (CobroRealizadoDto c : selectedPojos) {
                c.setEmitidoId(updated.getId());
                c.setEmitidoStatus(updated.getStatus());
                c.setEmitidoFechaExpedicion(updated.getFechaExpedicion());
                c.setEmitidoSerieFolio(CfdiReportUtils.ingresoLabel(updated));
                getTable().getPojoModel().updatePojo(c);
            }
            getTable().clearSelection();
        }
    }

    final void removeCfdiPago() {
        CobroRealizadoDto cobroRealizado = getSelectedDto();
        int r = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el CFDI de pago seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.OK_OPTION) {
            return;
        }
        // The CFDI is cancelled by the id the selected cobro holds.
        getRecordService().cancelIngreso(cobroRealizado.getEmitidoId());
        final PojoTable pojoTable = getTable();
        for (int i = 0; i < pojoTable.getRowCount(); ++i) {
            CobroRealizadoDto c = (CobroRealizadoDto)pojoTable.getPojoModel().getPojo(i);
            if (cobroRealizado.getEmitidoId() == c.getEmitidoId()) {
                c.setEmitidoId(0);
                c.setEmitidoStatus(null);
                c.setEmitidoFechaExpedicion(null);
                c.setEmitidoSerieFolio(null);
                c.setEmitidoEnviado(null);
                c.setEmitidoUuid(null);
                c.setEmitidoXmlId(0);
                pojoTable.getPojoModel().updatePojo(c);
            }
        }
        // reset runs after the rows are cleared in memory, so the table is refreshed from the
        // facade.
        reset();
    }

    final void stampSelected() {
        List<CobroRealizadoDto> selectedPojos = getSelectedDtos();
        List<IngresoDto> emitidos = new ArrayList<>();
        Map<Integer, List<CobroRealizadoDto>> cobrosPorEmitido = new HashMap<>();
        // Every selected cobro must already have a payment CFDI; cobros are grouped by that id and
        // each CFDI is loaded once. For example, three cobros on one CFDI and one on another give
        // two CFDIs to stamp.
        for (CobroRealizadoDto c : selectedPojos) {
            if (c.getEmitidoId() == 0) {
                throw new RuntimeException("Algun cobro no ha creado su CFDI de pago");
            }
            if (!cobrosPorEmitido.containsKey(c.getEmitidoId())) {
                IngresoDto foundCfdi = getCatalogoDao().findIngreso(FilterBuilders.byId(c.getEmitidoId()));
                emitidos.add(foundCfdi);
                cobrosPorEmitido.put(c.getEmitidoId(), new ArrayList<>());
            }
            cobrosPorEmitido.get(c.getEmitidoId()).add(c);
        }
        TextAreaDialog progressDialog = new TextAreaDialog(getWindow());
        progressDialog.setTitle("Timbrado");
        progressDialog.setFormTitle("Timbrado");
        progressDialog.setFormDescription("Timbrado de comprobantes");
        // Stamping runs on its own thread, started before the dialog is shown, so it is already
        // running while the progress dialog is open. The task receives the dialog and the cobros
        // grouped per CFDI.
        Thread thread = new Thread(new StampInvoicesTask(this, progressDialog, emitidos, cobrosPorEmitido));
        thread.setName("TimbrarThread");
        thread.start();
        progressDialog.resetAndShow();
    }

    final void showCfdiXml(boolean debug, boolean edit) {
        CobroRealizadoDto cobroRealizado = getSelectedDto();
        if (debug && edit) {
            // The result is the index of the chosen button: 0 (YES_OPTION) shows the XML, 1
            // (NO_OPTION) mails it, and Cancel or closing does nothing.
            int r = JOptionPane.showOptionDialog(getWindow(), "Generar XML para Depuración, ¿Qué desea realizar?", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] { "Mostrarlo", "Enviarlo por Correo", "Cancelar" }, "Mostrarlo");
            if (r == JOptionPane.YES_OPTION) {
                // With account 0 the call returns the debug XML as text; with a real mail account
                // id, chosen below, it is used to send it by mail.
                String xml = getCatalogoDao().formatearCadenaPorIndices(0, cobroRealizado.getEmitidoId());
                try {
                    File tempFile = File.createTempFile("debug", ".xml");
                    // The temp file is removed when the JVM exits, not when the viewer closes.
                    tempFile.deleteOnExit();
                    FileUtils.write(tempFile, xml, "UTF-8");
                    GuiUtils.openFile(tempFile);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            } else if (r == JOptionPane.NO_OPTION) {
                // -1 means no mail account was chosen, so nothing is sent.
                int id = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getWindow());
                if (id == -1) {
                    return;
                }
                getCatalogoDao().formatearCadenaPorIndices(id, cobroRealizado.getEmitidoId());
                JOptionPane.showMessageDialog(getWindow(), "XML de depuración enviado exitosamente", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // An emitidoXmlId of 0 means the CFDI has not been stamped, so there is no XML file to
            // open.
            if (cobroRealizado.getEmitidoXmlId() == 0) {
                throw new RuntimeException("El comprobante no ha sido timbrado");
            }
            // The file is named from the CFDI UUID.
            GuiUtils.openFile(ReportCache.cachedXmlFile(getCatalogoDao(), cobroRealizado.getEmitidoXmlId(), cobroRealizado.getEmitidoUuid()));
        }
    }

    final void openCfdiPdf() {
        CobroRealizadoDto cobroRealizado = getSelectedDto();
        File pdfFile;
        // Without a stamped XML the PDF bytes are fetched by CFDI id and written to a temp file
        // removed at JVM exit.
        if (cobroRealizado.getEmitidoXmlId() == 0) {
            byte[] pdf = getCatalogoDao().findBytesPorIndice(cobroRealizado.getEmitidoId());
            try {
                pdfFile = File.createTempFile("cofac", ".pdf");
                pdfFile.deleteOnExit();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                FileUtils.writeByteArrayToFile(pdfFile, pdf);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // A stamped CFDI uses the stored PDF, looked up by company, CFDI id and UUID.
            pdfFile = ReportCache.cachedPdf(getCatalogoDao(), getSessionContext().getEmpresaId(), cobroRealizado.getEmitidoId(), cobroRealizado.getEmitidoUuid());
        }
        GuiUtils.openFile(pdfFile);
    }

    final void printCfdi() {
        // The preset is A4, one copy, one-sided and stapled; the user can change it in the print
        // dialog.
        final PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(MediaSizeName.ISO_A4);
        attributes.add(new Copies(1));
        attributes.add(Sides.ONE_SIDED);
        attributes.add(Finishings.STAPLE);
        final PrintService printService = ServiceUI.printDialog(null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null), PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, attributes);
        // A null service means the print dialog was cancelled.
        if (printService == null) {
            return;
        }
        try {
            for (CobroRealizadoDto c : getSelectedDtos()) {
                // An unstamped CFDI makes Assert throw, which the outer catch wraps in a
                // RuntimeException; CFDIs earlier in the loop have already been printed.
                Assert.isTrue(c.getEmitidoXmlId() > 0, "Algún CFDI no ha sido timbrado");
                PDDocument document = null;
                try {
                    document = PDDocument.load(ReportCache.cachedPdf(getCatalogoDao(), getSessionContext().getEmpresaId(), c.getEmitidoId(), c.getEmitidoUuid()));
                    PrinterJob jInput = PrinterJob.getPrinterJob();
                    jInput.setPrintService(printService);
                    // silentPrint sends the document to the chosen service without another dialog
                    // per CFDI.
                    document.silentPrint(jInput);
                }
                finally {
                    if (document != null) {
                        try {
                            document.close();
                        }
                        catch (IOException ioe) {}
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final void deleteCfdiPdf() {
        CobroRealizadoDto cobroRealizado = getSelectedDto();
        // The locally cached copy, keyed by UUID, is removed, so the next open takes the PDF again.
        ReportCache.deleteCachedPdf(getSessionContext().getEmpresaId(), cobroRealizado.getEmitidoUuid());
        JOptionPane.showMessageDialog(getWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    final void sendCfdiByEmail() {
        List<CobroRealizadoDto> selectedCobros = getSelectedDtos();
        List<IngresoDto> emitidos = new ArrayList<>();
        Map<Integer, List<CobroRealizadoDto>> cobroDetalles = new HashMap<>();
        // Cobros are grouped by payment CFDI id as in stampSelected, and each CFDI is loaded once.
        for (CobroRealizadoDto cro : selectedCobros) {
            if (cro.getEmitidoId() == 0)
                throw new RuntimeException("Algun cobro no ha creado su CFDI de pago");
            if (!cobroDetalles.containsKey(cro.getEmitidoId())) {
                IngresoDto emitido = getCatalogoDao().findIngreso(FilterBuilders.byId(cro.getEmitidoId()));
                emitidos.add(emitido);
                cobroDetalles.put(cro.getEmitidoId(), new ArrayList<>());
            }
            cobroDetalles.get(cro.getEmitidoId()).add(cro);
        }

        String sentEmails;

        // Only a single CFDI that already has XML gets the interactive email dialog. Several
        // CFDIs, or a single unstamped one, go to the batch EnvioComprobantesTask path.
        if (emitidos.size() == 1 && emitidos.get(0).getXmlId() > 0) {
            IngresoDto e = emitidos.get(0);
            // The variable named currency holds the mail account id returned by the selector.
            int currency = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getWindow());
            // -1 means the account selection was cancelled; nothing is sent.
            if (currency == -1)
                return;

            String clienteEmail = null;

            // The recipient is the payment email of the fiscal address when the CFDI has one,
            // otherwise the client's payment email; blank values count as missing, and no address
            // at all throws.
            if (e.getDomicilioId() > 0)
                clienteEmail = StringUtils.trimToNull(getCatalogoDao().findDomicilioFiscal(
                    CollectionUtils.toList(FilterFactory.eq("e.id", e.getDomicilioId()))).getCorreoPagos());
            if (clienteEmail == null)
                clienteEmail = StringUtils.trimToNull(getCatalogoDao().findPersona(FilterBuilders.byId(e.getPersonaId())).getClienteCorreoPagos());

            if (clienteEmail == null)
                throw new RuntimeException("El cliente no posee un correo para notificación de pagos");

            // The CFDI's parameters fill the placeholders in the subject and message templates
            // read from the catalog by fixed keys.
            Map<String, Object> params = CfdiReportUtils.ingresoParams(e, false);

            String afxSubject = getCatalogoDao().nombrePorClave("__061__");
            String afxMessage = getCatalogoDao().nombrePorClave("__278__");

            String afxSubjectN = FormUtils.replacePlaceholders(afxSubject, params);
            String afxMessageN = FormUtils.replacePlaceholders(afxMessage, params);


            ContactDialog emailDialog = new ContactDialog(getWindow(), true, true);
            // The title says resend when the CFDI already has a sent date.
            emailDialog.setTitle((e.getEnviado() == null ? "Envío" : "Reenvío") + " de CFDI por Correo Electrónico");
            emailDialog.setFormTitle("Cliente: " + e.getPersonaNombre());
            emailDialog.setFormDescription("Rellene la información requerida");
            emailDialog.buildLayout();
            emailDialog.setSize(900, 650);

            // load returns false when the user cancels the email dialog, and nothing is sent.
            if (!emailDialog.load(clienteEmail, afxSubjectN, afxMessageN))
                return;


            TextAreaDialog dialog = new TextAreaDialog(getWindow());

            dialog.setTitle("Envio de Correo");
            dialog.setFormTitle("Envio de Correo");
            dialog.setFormDescription("Envio de comprobantes al correo electrónico");

            sentEmails = emailDialog.getEmail();
            String subject = emailDialog.getSubject();
            String message = emailDialog.getContactData();

            // Sending runs off the UI thread, and the TextAreaDialog is handed to the task.
            Thread thread = new Thread(new SendInvoiceTask(this, dialog, e, cobroDetalles, sentEmails, currency, subject, message));
            thread.setName("SendFilesThread");
            thread.start();
            dialog.resetAndShow();
        } else {
            // Counts the CFDIs that already have a sent date and asks for confirmation before
            // resending them.
            int existen = 0;
            for (IngresoDto e : emitidos) {
                if (e.getEnviado() != null)
                    existen++;
            }
            if (existen > 0) {
                if (JOptionPane.showConfirmDialog(getWindow(), "Existen " + existen + " comprobantes que ya fueron enviados', ¿Desea reenviarlos?", "Reenviar Comprobantes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
                    return;
            }

            int currency = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getWindow());
            if (currency == -1)
                return;

            TextAreaDialog dialog = new TextAreaDialog(getWindow());

            dialog.setTitle("Envio de Correo");
            dialog.setFormTitle("Envio de Correo");
            dialog.setFormDescription("Envio de comprobantes al correo electrónico");

            Thread thread = new Thread(new EnvioComprobantesTask(this, emitidos, dialog, cobroDetalles, currency));
            thread.setName("SendFilesThread");
            thread.start();
            dialog.resetAndShow();
        }
    }

    /**
     * Cancels the CFDI of the single selected cobro on a background thread, after a permission
     * check and the motive dialog.
     */
    final void cancelCfdi() {

        // The user must hold the special cancel role; a failed check returns without cancelling.
        PermissionDialog dialog = new PermissionDialog(getWindow(), getCompanyService(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
        dialog.setFormTitle("Permiso para Cancelar CFDIs Emitidos");
        if (!dialog.checkLicense())
            return;


        final CobroRealizadoDto cobro = getSelectedDto();

        final CancelReasonDialog2 ccd = new CancelReasonDialog2(getWindow(), getCatalogoDao(), cobro);
        // Cancelling the reason dialog ends here, before any thread starts.
        if (!ccd.isAccepted())
            return;

        // The row index and the reason code are handed to the task, which runs the cancellation
        // and reports to the progress dialog.
        final int  selectedRow = getTable().getSelectedRow();

        final String motive = ccd.getReasonCode();

        TextAreaDialog progressDialog = new TextAreaDialog(getWindow());
        progressDialog.setTitle("Cancelación");
        progressDialog.setFormTitle("Cancelación");
        progressDialog.setFormDescription("Cancelación de timbrado");
        Thread thread = new Thread(new CancelarCobroTask(this, progressDialog, motive, cobro, selectedRow));
        thread.setName("CancelTimbresThread");
        thread.start();
        progressDialog.resetAndShow();
    }

    final void showDetails() {
        List<CobroRealizadoDto> selectedCobros = getSelectedDtos();
        // Obtenemos el listado de partidas para mostrarlo al usuario
        List<? extends CfdiPartidaDto> partidas = getPartidas(selectedCobros);
        // The type of the first line decides the dialog: issued-invoice lines open the
        // emitted-lines view and anything else the partidas dialog; getPartidas never returns both
        // kinds together.
        if (partidas.isEmpty()) {
            throw new RuntimeException("Los cobros seleccionados no tienen partidas para mostrar");
        }
        if (partidas.get(0) instanceof PartidaIngresoDto) {
            EmittedLinesDialog d = new EmittedLinesDialog(getWindow());
            d.loadLines(selectedCobros.size(), (List) partidas);
        } else {
            PartidasDialog d = new PartidasDialog(getWindow());
            d.setSelectedItems(selectedCobros.size(), (List) partidas);
        }
    }

    final void exportReceiptsReport() {

        // The bank balances dialog opens with no account preselected.
        SaldosCuentaBancariaDialog d = new SaldosCuentaBancariaDialog(getWindow(), getCatalogoDao(), getRecordService());
        d.seleccionarCuenta(null);

    }

    private List<? extends CfdiPartidaDto> getPartidas(List<CobroRealizadoDto> cobros) {

        // Clasificamos los cobros por el tipo de cfdi con el que se relacionaron
        List<Integer> ingresos = new ArrayList<>();
        List<Integer> egresos = new ArrayList<>();

        // Received CFDIs contribute egreso ids and issued ones ingreso ids; every other type
        // contributes the invoice ids of its receivable movements, each added once.
        for (CobroRealizadoDto cobro : cobros) {
            if ("CfdiRecibido".equals(cobro.getTipoDocumento())) {
                egresos.add(cobro.getEgresoId());
            } else if ("CfdiEmitido".equals(cobro.getTipoDocumento())) {
                ingresos.add(cobro.getIngresoId());
            } else {
                List<CuentaPorCobrarMovimientoDto> movimientos = getCatalogoDao().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()), null, -1, -1);
                for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
                    if (!ingresos.contains(movimiento.getCuentaIngresoId())) {
                        ingresos.add(movimiento.getCuentaIngresoId());
                    }
                }
            }
        }

        // With nothing to show an empty list is returned, and showDetails turns that into an error
        // message.
        if (ingresos.size() == 0 && egresos.size() == 0)
            return Collections.emptyList();

        // Issued and received lines come from different tables, so a mixed selection is refused.
        if (ingresos.size() > 0 && egresos.size() > 0)
            throw new RuntimeException("Selección cobros para cfdis emitidos o recibidos, por favor seleccione de un solo tipo");

        // Lines are ordered by client name, issue date and description.
        if (ingresos.size() > 0) {
            List<Filter> filters = CollectionUtils.toList(FilterFactory.in("e.ingreso_id", ingresos));
            List<Order> orders = CollectionUtils.toList(Order.asc("p.nombre"), Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion"));
            return getCatalogoDao().findPartidasIngresoPaginadas(filters, orders, -1, -1);
        } else {
            List<Filter> filters = CollectionUtils.toList(FilterFactory.in("e.egreso_id", egresos));
            List<Order> orders = CollectionUtils.toList(Order.asc("p.nombre"), Order.asc("egr.fechaExpedicion"), Order.asc("e.descripcion"));
            return  getCatalogoDao().findPartidasEgresoPaginadas(filters, orders, -1, -1);
        }
    }

    final void generateReport() {
        // An id of -1 is the all-years entry, which the report does not support.
        int year = ((NamedObject)yearCombo.getSelectedItem()).getId();
        if (year == -1)
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        Date[] dates = FormUtils.selectedDates(yearCombo, periodCombo);

        NamedObject month = (NamedObject) periodCombo.getSelectedItem();

        String afxName = null;

        // With more than one accounting item the user picks one; each option's id is its hashCode
        // and only its name is used. With one or none, afxName stays null.
        if (getAccountingItems().size() > 1) {
            if (dataHelper == null) {

                dataHelper = new NamedObjectSelectorDialog(getWindow(), getAccountingItems().stream()
                    .map(n -> new NamedObject(n.hashCode(), n)).collect(Collectors.toList()));

                dataHelper.setTitle("Selector...");
                dataHelper.setFormTitle("Seleccionar Aplica Para");
                dataHelper.setFormDescription("Indique una opción");
            }
            if (!dataHelper.showDialog()) {
                return;
            }
            afxName = dataHelper.getSelected().getName();
        }

        // The report JSON holds the company name and RFC plus a "cobros" array with one entry per
        // output row.
        final JSONObject report = getReportService().getJsonMovimientos(afxName, dates[0], dates[1], false);

        File tmp = null;
        try {
            tmp = File.createTempFile("cofac", ".xlsx");
            tmp.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


        final Workbook wb = ExcelHelper.createWorkbookForFile(tmp);
        Font font10 = ExcelHelper.createFont(wb,null, 10, false, false);
        Font fontB10 = ExcelHelper.createFont(wb,null, 10, true, false);


        CellStyle style = wb.createCellStyle();
        style.setFont(font10);

        CellStyle styleC = wb.createCellStyle();
        styleC.setFont(font10);
        styleC.setAlignment(HorizontalAlignment.CENTER);

        CellStyle styleB = wb.createCellStyle();
        styleB.setFont(fontB10);

        CellStyle styleBC = wb.createCellStyle();
        styleBC.setFont(fontB10);
        styleBC.setAlignment(HorizontalAlignment.CENTER);

        // Built-in formats: 14 date, 1 integer, 4 "#,##0.00"
        CellStyle styleD = wb.createCellStyle();
        styleD.setFont(font10);
        styleD.setDataFormat((short) 14);

        CellStyle styleN = wb.createCellStyle();
        styleN.setFont(font10);
        styleN.setDataFormat((short) 1);

        CellStyle styleM = wb.createCellStyle();
        styleM.setFont(font10);
        styleM.setDataFormat((short) 4);

        CellStyle styleBM = wb.createCellStyle();
        styleBM.setFont(fontB10);
        styleBM.setDataFormat((short) 4);


        // Hoja
        Sheet sheet = ExcelHelper.createSheet(wb, "Hoja 1");

        // Encabezados
        EmpresaDto beneficiario = new EmpresaDto();

        beneficiario.setNombre(report.getString("empresa"));
        beneficiario.setRfc(report.getString("rfc"));

        // The header block fills the rows above row 6, where the column titles start.
        ExcelHelper.writeReportHeader(wb, sheet, beneficiario, "Revisión de Cobros", "Periodo " + month + " del " + year);

        // Tabla de Cobros
        int rowIdx = 6;
        int c = 0;
        Row row = ExcelHelper.getOrCreateRow(sheet, rowIdx++);
        ExcelHelper.setCellStringStyled(row, c++, "Fecha", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "Cliente", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "Concepto", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "Acumulable", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "CFDI", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "Base ISR (Acumulable)", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "Base ISR (No Aplica)", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "IVA 16", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "IVA 8", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "RET ISR", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "RET IVA", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "IEPS", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "ISH", styleBC);
        ExcelHelper.setCellStringStyled(row, c++, "Otros Impuestos", styleBC);
        JSONArray cobros = report.getJSONArray("cobros");

        int last = 0;
        for (int i = 0; i < cobros.length(); i++) {
            JSONObject cobro = cobros.getJSONObject(i);
            // Consecutive entries with the same "i" belong to one cobro. For example, i values 5,
            // 5 and 8 print date, client, concept and acumulable on the first and third rows only.
            int x = cobro.getInt("i");

            row = ExcelHelper.getOrCreateRow(sheet, rowIdx++);

            c = 0;
            // Only the first row of each cobro shows its date, client, concept and acumulable
            if (x != last) {
                ExcelHelper.setCellDateStyled(row, c++, FormatUtils.parse(FormatUtils.FullDateTimeFormat, cobro.getString("f")), styleD);
                ExcelHelper.setCellStringStyled(row, c++, cobro.optString("b"), style);
                ExcelHelper.setCellStringStyled(row, c++, cobro.optString("c"), style);
                ExcelHelper.setCellStringStyled(row, c++, cobro.optString("d"), style);
                last = x;
            } else {
                c += 4;
            }
            ExcelHelper.setCellStringStyled(row, c++, cobro.optString("cfdi"), style);


            // The ISR base goes to column 5 when the row is "Acumulable" and to column 6
            // otherwise, leaving the other cell empty.
            if ("Acumulable".equals(cobro.optString("d"))) {
                ExcelHelper.setCellDecimalStyled(row, c++, cobro.getBigDecimal("isr"), styleM);
                c++;
            } else {
                c++;
                ExcelHelper.setCellDecimalStyled(row, c++, cobro.getBigDecimal("isr"), styleM);
            }
            // Missing optional taxes leave the cell empty, but c still advances so every value
            // stays under its header.
            if (cobro.has("iva16"))
                ExcelHelper.setCellDecimalStyled(row, c, cobro.getBigDecimal("iva16"), styleM);
            c++;
            if (cobro.has("iva8"))
                ExcelHelper.setCellDecimalStyled(row, c, cobro.getBigDecimal("iva8"), styleM);
            c++;
            if (cobro.has("retisr"))
                ExcelHelper.setCellDecimalStyled(row, c, cobro.getBigDecimal("retisr"), styleM);
            c++;
            if (cobro.has("retiva"))
                ExcelHelper.setCellDecimalStyled(row, c, cobro.getBigDecimal("retiva"), styleM);
            c++;
            if (cobro.has("ieps"))
                ExcelHelper.setCellDecimalStyled(row, c, cobro.getBigDecimal("ieps"), styleM);
            c++;
            if (cobro.has("ish"))
                ExcelHelper.setCellDecimalStyled(row, c, cobro.getBigDecimal("ish"), styleM);
            c++;
            if (cobro.has("otros"))
                ExcelHelper.setCellDecimalStyled(row, c, cobro.getBigDecimal("otros"), styleM);
        }

        // Totales
        row = ExcelHelper.getOrCreateRow(sheet, rowIdx + 1);
        // Totals go two rows below the last data row and sum columns 5 to 13 over the data rows.
        // For example, titles at row 6 and three cobros at rows 7 to 9 leave rowIdx at 10, so the
        // sums cover rows 7 to 9 and sit in row 11.
        ExcelHelper.setCellFormulaStyled(row, 5, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 5, rowIdx - 1, 5) + ")", styleBM);
        ExcelHelper.setCellFormulaStyled(row, 6, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 6, rowIdx - 1, 6) + ")", styleBM);
        ExcelHelper.setCellFormulaStyled(row, 7, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 7, rowIdx - 1, 7) + ")", styleBM);
        ExcelHelper.setCellFormulaStyled(row, 8, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 8, rowIdx - 1, 8) + ")", styleBM);
        ExcelHelper.setCellFormulaStyled(row, 9, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 9, rowIdx - 1, 9) + ")", styleBM);
        ExcelHelper.setCellFormulaStyled(row, 10, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 10, rowIdx - 1, 10) + ")", styleBM);
        ExcelHelper.setCellFormulaStyled(row, 11, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 11, rowIdx - 1, 11) + ")", styleBM);
        ExcelHelper.setCellFormulaStyled(row, 12, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 12, rowIdx - 1, 12) + ")", styleBM);
        ExcelHelper.setCellFormulaStyled(row, 13, "SUM(" + ExcelHelper.toRangeAddress(rowIdx - cobros.length(), 13, rowIdx - 1, 13) + ")", styleBM);

        // The workbook is written to the temp file and opened with the system's default
        // application.
        GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(wb, tmp));
    }
}
