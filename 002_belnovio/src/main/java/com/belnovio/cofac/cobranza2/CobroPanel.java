package com.belnovio.cofac.cobranza2;

import com.belnovio.payroll.catalog.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.AddAction2;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.cobro.ui.CobroFormDialog;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.gui.filters.FilterEntry;
import com.belnovio.cofac.helpers.CobroRealizadoMapper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Panel de Bancos para administrar los ingresos (cobros) realizados a clientes
 * y proveedores, con filtros por año, período y status.
 */
public class CobroPanel extends BaseReportPanel<CobroRealizadoDto> implements
		PropertyChangeListener {

	CatalogoCache											printer;
	protected JComboBox										yearCombo;
	protected JComboBox										comboBox;
	protected JComboBox										statusCombo;
	List<String>											accountNames;
	com.belnovio.cofac.dialogs2.OptionSelectorDialog	dataHelper;
	boolean													showAccumulable;

	public CobroPanel() {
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
	protected JPanel createToolbar(JPanel buttonMap) {
		yearCombo = GuiUtils.createAutocompletionComboBox();
		comboBox = GuiUtils.createAutocompletionComboBox();
		statusCombo = GuiUtils.createAutocompletionComboBox();

		CofacUtils.fillYearCombo(yearCombo, true);
		CofacUtils.fillPeriodCombo(comboBox, true);

		statusCombo.addItem(new NamedObject(0, "Todas"));
		statusCombo.addItem(new NamedObject(1, "Por Contabilizar"));
		// Index 0 ("Todas", id 0) is the default, so the first load applies no status filter.
		statusCombo.setSelectedIndex(0);

		JPanel filterPanel = new JPanel(new MigLayout("insets 0"));
		filterPanel.add(GuiUtils.createBoldLabel("A\u00f1o"));
		filterPanel.add(GuiUtils.createBoldLabel("Periodo"));
		filterPanel.add(GuiUtils.createBoldLabel("Status"), "wrap");
		filterPanel.add(yearCombo);
		filterPanel.add(comboBox);
		filterPanel.add(statusCombo);

		JPanel toolbarPanel = new JPanel(new MigLayout("insets 0"));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
		toolbarPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbarPanel.add(filterPanel);
		toolbarPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction2(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConfigView(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModificarAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarAction(this))));
		// ContabilizarAction is offered only when the company has accounting enabled, the same
		// condition that adds the póliza column.
		if (getSession().getCompanyConfig().isAccountingEnabled()) {
			toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ContabilizarAction(this))));
		}
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AssociateAction(this))));
		toolbarPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarCfdiAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarCfdiAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new TimbrarAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfMenuAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EnviarAction(this))));
		toolbarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImprimirAction(this))));
		// This empty label takes all spare width, which pushes the split-pane toggle to the right
		// edge of the toolbar.
		toolbarPanel.add(new JLabel(), "width 100%");
		toolbarPanel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(),
				getMasterPanel(), getDetailPanel()))));

		// The listeners are attached only after the combos are filled and the status is
		// preselected. If they were attached earlier, populating the combos would fire a reset for
		// every item added.
		ResetOnSelectListener resetOnSelect = new ResetOnSelectListener(this);
		yearCombo.addItemListener(resetOnSelect);
		comboBox.addItemListener(resetOnSelect);
		statusCombo.addItemListener(resetOnSelect);

		return toolbarPanel;
	}

	/**
	 * Crea la barra inferior con los botones contables y la delega a la clase base.
	 *
	 * @param secondaryPanel panel recibido de la clase base (no utilizado)
	 * @return panel inferior construido por la clase base
	 */
	@Override
	protected JPanel createBottomToolbar(JPanel secondaryPanel) {
		JPanel contabilizarPanel = new JPanel(new MigLayout("insets 0"));
		contabilizarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PartidasAction(this))));
		contabilizarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CapturarSaldosAction(this))));
		contabilizarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConciliarAction(this))));
		// The accounting buttons are handed to the base class in place of the received panel,
		// which is ignored.
		return super.createBottomToolbar(contabilizarPanel);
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
		List columns = new ArrayList<>();

		columns.add(new KeyedPojoColumn("tipoDocumento",
				"TD", "Tipo de documento que di\u00f3 origen al ingreso").withFields("e.tipodocumento"));
		columns.add(new KeyedPojoColumn("clienteNombre", "Cliente", "Nombre del cliente").withFields("cli.nombre"));
		columns.add(new KeyedPojoColumn("clienteRfc", "RFC", "RFC del cliente").withFields("cli.rfc"));
		columns.add(new KeyedPojoColumn("concepto", "Concepto", "Descripci\u00f3n del concepto de la cuenta por cobrar").withFields("e.concepto"));
		columns.add(new KeyedPojoColumn("aplicaPara",
				"Aplica Para", "Indica el r\u00e9gimen fiscal al que aplica el cobro para impuestos").withFields("e.aplicapara"));
		columns.add(new KeyedPojoColumn("acumulable",
				"Acumulable", "Indica si este cobro se acumula para impuestos").withFields("e.acumulable"));

		// This column must remain the seventh one added (index 6). createTable sets the default
		// descending sort by that position, so inserting or removing an earlier column silently
		// changes which column the table sorts by.
		columns.add(new KeyedPojoColumn("fechaPago", "Fecha Pago", "Fecha en que el cliente realiz\u00f3 el pago",
				FormatUtils.SimpleDateFormat).withFields("e.fechapago"));
		columns.add(new KeyedPojoColumn("cfdiFechaExpedicion", "Fecha Exp",
				"Fecha de expedici\u00f3n del CFDI que ampara el cobro o devoluci\u00f3n directo", FormatUtils.SimpleDateFormat).withFields(
				"ing.fechaexpedicion",
				"egr.fechaexpedicion"));
		columns.add(new KeyedPojoColumn("formaPago", "Forma Pago", "Forma en que el cliente realiz\u00f3 el pago").withFields("e.formapago"));
		columns.add(new KeyedPojoColumn("numeroOperacion",
				"No. Operaci\u00f3n").withFields("e.numerooperacion"));

		columns.add(new KeyedPojoColumn("monto", "Monto", "Monto total pagado",
				FormatUtils.MillionFormatSixDigits).withFields("e.monto"));
		columns.add(new KeyedPojoColumn("moneda", "Moneda", "Moneda en que el cliente realiz\u00f3 el pago").withFields("e.moneda"));
		columns.add(new KeyedPojoColumn("tipoCambio", "T.C.", "Tipo de cambio de la moneda si es extranjera",
				FormatUtils.MillionFormatSixDigits).withFields("e.tipocambio"));

		columns.add(new KeyedPojoColumn("cuentaEmisorCuenta", "Cuenta Emisor", "Cuenta bancaria del cliente").withFields("emi.cuenta"));
		columns.add(new KeyedPojoColumn("cuentaReceptorCuenta", "Cuenta Receptor", "Cuenta bancaria del contribuyente").withFields("rec.cuenta"));

		columns.add(new KeyedPojoColumn("emitidoSerieFolio", "CFDI Pago",
				"Indica la serie y folio del CFDI de pago").withFields("pa.serie", "pa.folio"));
		columns.add(new KeyedPojoColumn("timbrado", "Timbrado", "Indica si ya se gener\u00f3 y timbr\u00f3 el CFDI de \u00e9ste pago del cliente").withFields("e.emitido_id"));
		columns.add(new KeyedPojoColumn("comentarios", "Comentarios").withFields("e.comentarios"));

		if (getSession().getCompanyConfig().isAccountingEnabled()) {
			// The optional póliza column is appended last, so turning accounting on or off never
			// shifts the index used by the default sort.
			columns.add(new KeyedPojoColumn("poliza", "P\u00f3liza", "Indica la p\u00f3liza de ingreso para este cobro/devoluci\u00f3n").withFields("e.poliza_id"));
		}

		// Pojo Table
		PojoTable table = new PojoTable(CobroRealizadoDto.class,
				(PojoColumn[]) columns.toArray(new PojoColumn[columns.size()]), false, true);

		// Default sorting by fechaPago column
		table.getPojoModel().addSort(6, SORT_DIR.DESC);

		// Selected amount header label
		LabelWithValueHeaderLabel totalSelectedHeaderLabel = new LabelWithValueHeaderLabel("Monto Seleccionado:", "0");
		table.addHeaderLabel(totalSelectedHeaderLabel);

		// The listener keeps the "Monto Seleccionado" header in step with the current row
		// selection. It starts at "0" because nothing is selected yet.
		table.getSelectionModel().addListSelectionListener(new TotalesSelectionListener(this, totalSelectedHeaderLabel));

		// Setup cell colorer for rows
		Color selectedColor = new Color(0xFFFF99);
		Color foreground = UIManager.getColor("Table.foreground");
		Color background = UIManager.getColor("Table.background");
		// This is the alternate background for even rows. The selected color and the look-and-feel
		// defaults above are passed along with it to the cell colorer.
		Color evenRowsBackground = new Color(230, 230, 255);

		table.setCellColorer(new CobrosCellColorer(this, table, background, evenRowsBackground, selectedColor,
				foreground));

		return table;
	}

	final boolean getShowAccumulable() {
		return this.showAccumulable;
	}

	private void setShowAccumulable(boolean showAccumulable) {
		this.showAccumulable = showAccumulable;
	}

	/**
	 * Crea la caché de catálogos y delega la inicialización en la clase base.
	 */
	@Override
	public void initializeReport() {
		// clearCache dereferences printer, so the cache has to exist before super.initializeReport
		// runs and before any reset can reach clearCache.
		printer = new CatalogoCache(getCatalogService(), getBankService(), getCompanyService(), getReportService());
		super.initializeReport();
	}

	@Override
	protected void clearCache() {
		// Dropping the list makes the next add or duplicate reload the account names instead of
		// offering stale ones.
		accountNames = null;
		printer.clearCache();
		super.clearCache();

	}

	/**
	 * Define las propiedades de filtro disponibles para el usuario en la barra
	 * de búsqueda avanzada (tipo de documento, cliente, RFC, cuenta bancaria, etc.).
	 *
	 * @return lista de {@link FilterEntry} con las propiedades filtrables
	 */
	@Override
	protected List<FilterEntry> createFilterProperties() {
		List<FilterEntry> list = new ArrayList<>();
		// Property names must use the same query aliases as the columns' withFields (e., cli.,
		// rec., pa.), or the filter targets a field the query does not expose.
		list
				.add(new FilterEntry(
						"TD", new ComboFilterProperty("e.tipodocumento", this,
								new Object[] { "CxC", "CfdiEmitido", "CfdisEmitidos", "Factoraje", "CfdiRecibido",
										"Ninguno" })));
		list.add(new FilterEntry("Cliente", new TextFilterProperty("cli.nombre", this)));
		list.add(new FilterEntry("RFC", new TextFilterProperty("cli.rfc", this)));
		list.add(new FilterEntry("Concepto",
				new TextFilterProperty("e.concepto", this)));

		list.add(new FilterEntry("Aplica Para",
				new TextFilterProperty("e.aplicapara", this)));

		list.add(new FilterEntry("Acumulable",
				new TextFilterProperty("e.acumulable", this)));

		list.add(new FilterEntry("Froma de Pago",
				new TextFilterProperty("e.formapago", this)));

		list.add(new FilterEntry("Cuenta Receptor",
				new TextFilterProperty("rec.cuenta", this)));
		list.add(new FilterEntry("CFDI Pago Serie",
				new TextFilterProperty("pa.serie", this)));
		list.add(new FilterEntry("CFDI Pago Folio",
				new TextFilterProperty("pa.folio", this)));
		list.add(new FilterEntry("Comentarios",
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
		// The filter properties are created with this panel as their listener, so any change in
		// the search bar reloads the data from scratch.
		reset();
	}

	@Override
	protected List<Filter> buildFilters() {
		List<Filter> filters = super.buildFilters();
		// The base class may return null when no search filters are set. A fresh list lets the
		// year/period and status filters still be added.
		if (filters == null) {
			filters = new ArrayList<Filter>();
		}

		// Show only records of the selected year-period
		CurrencyUtils.addFilter(filters, CofacUtils.buildFilter(yearCombo, comboBox, "e.fechapago"));

		// "Por Contabilizar": only records without poliza
		NamedObject seleccion = (NamedObject) statusCombo.getSelectedItem();
		// Ids come from the items added in createToolbar. Id 0 ("Todas") adds no filter, and only
		// id 1 restricts the list to cobros without a póliza. A new status needs both a combo item
		// and a case here.
		if (seleccion.getId() > 0) {
			switch (seleccion.getId()) {
			case 1:
				filters.add(FilterFactory.isNul("e.poliza_id"));
				break;
			default:
				break;
			}
		}
		return filters;
	}

	@Override
	protected int countRecords(List<Filter> master) {

		return getBankService().countCobrosRealizados(master);
	}

	@Override
	protected List<CobroRealizadoDto> fetchRecords(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {

		return getBankService().findCobrosRealizados(filters, orders, pageNumber, pageSize);
	}

	private void initAccountNames() {
		if (accountNames == null) {
			accountNames = loadAccountNames();
		}
	}

	/**
	 * Crea un nuevo ingreso manual: abre CobroFormDialog con valores por defecto
	 * y, si el usuario guarda, recarga el registro desde la BD e inserta la fila
	 * en la tabla sin necesidad de refrescar todo.
	 */
	@Override
	protected void addNewRecord() {

		// accountNames must be loaded before the defaults below read its size. Without this call
		// the first add after a cache clear would hit a null list.
		initAccountNames();

		// Create new cobro and pass control to the form
		CobroFormDialog form = new CobroFormDialog(getOwnerFrame(), getCatalogService(), getBankService(), getCompanyService(), accountNames);

		CobroRealizadoDto envelop = new CobroRealizadoDto();
		envelop.setClienteId(0);
		envelop.setConcepto(null);
		// With exactly one account name the choice is unambiguous, so it is preselected and the
		// cobro defaults to "Acumulable". With zero or several names both stay null for the user
		// to pick.
		envelop.setAplicaPara(accountNames.size() == 1 ? accountNames.get(0) : null);
		envelop.setAcumulable(accountNames.size() == 1 ? "Acumulable" : null);
		envelop.setFechaPago(new Date());
		envelop.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.DEFAULT_FORMA_PAGO));
		envelop.setMoneda("MXN");
		envelop.setTipoCambio(null);
		envelop.setNumeroOperacion(null);
		envelop.setMonto(NumericUtils.ZERO);

		// loadCobro returns true only when the user saves. The row is then fetched again by the id
		// the form reports and inserted at the top, which avoids refreshing every page.
		if (form.loadCobro(envelop)) {
			// Reload pojo from db
			CobroRealizadoDto pojo = getBankService().findCobroRealizado(
					FilterBuilder.filterById(form.getCobroId()));
			getTable().getPojoModel().insertPojo(pojo, 0);
		}

	}

	/**
	 * Duplica el ingreso seleccionado: copia todos sus datos (excepto el ID),
	 * abre el formulario de cobro con esos datos para que el usuario los
	 * modifique y cree un nuevo registro.
	 */
	final void duplicateSelected() {
		final CobroRealizadoDto clonEnvelop = CobroRealizadoMapper.copy(getSelectedRecord());
		// The id is reset to 0 so the record handed to the form does not carry the selected row's
		// id.
		clonEnvelop.setId(0);

		initAccountNames();
		// Pass the copy to the form to create a new cobro
		CobroFormDialog form = new CobroFormDialog(getOwnerFrame(), getCatalogService(), getBankService(), getCompanyService(), accountNames);

		if (form.loadCobro(clonEnvelop)) {
			// Reload pojo from db
			CobroRealizadoDto pojo = getBankService().findCobroRealizado(
					FilterBuilder.filterById(form.getCobroId()));
			getTable().getPojoModel().insertPojo(pojo, 0);
			// Unlike a plain add, the duplicate is selected right away so the user sees which row
			// was created.
			getTable().setRowSelectionInterval(0, 0);
		}

	}

}
