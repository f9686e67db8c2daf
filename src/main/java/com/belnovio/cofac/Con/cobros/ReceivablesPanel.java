/*
 * Lists receivable accounts (CxC) in a paged table and runs the accounting, payment and stamping
 * work on the selected rows. Rows come from the catalog DAO through loadPojos, filtered by the
 * search filters of createFilters plus the year, period and status combos that getFilters reads,
 * so createButtonPanel must build those combos before any load. Selected rows feed journal-entry
 * builders (per account, unified and reversal) that hand movements to PolizaFormPanel, and payment
 * builders that hand a CobroRealizadoDto to capture dialogs and can then stamp a payment CFDI on a
 * background thread. After each successful change the affected rows are reread by id and replaced
 * in the table model instead of reloading the page. catalogCache is created in onInit, cleared on
 * every reloadData, and shared by the payment dialogs and the CFDI builders.
 */
package com.belnovio.cofac.Con.cobros;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.isNull;
import static com.belnovio.common.querier.FilterFactory.or;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.swing.table.helper.CellRendererFactory.of;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.CobroRealizadoExcel;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PagoCfdiBuilder;
import com.belnovio.cofac.util2.PolizaPrinter;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.discount.BulkPaymentCaptureDialog;
import com.belnovio.cofac.Con.discount.CobroFactorajeDialog;
import com.belnovio.cofac.Con.discount.AccountReceivableDialog;
import com.belnovio.cofac.Con.discount.DiscountApplyDialog;
import com.belnovio.cofac.Con.discount.DiscountDetailDialog2;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog4;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dialogs.EmittedLinesDialog;
import com.belnovio.cofac.ingreso.ui.PaymentComplementPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaDetailPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesIva;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;

import java.awt.Color;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Panel que muestra las CxC existentes
 *
 */
public class ReceivablesPanel extends PojoPagedPanel<CuentaPorCobrarDto>
    implements PropertyChangeListener {
  /**
   * Catalog cache created in onInit and emptied on every reloadData. It supplies the currency list
   * to the payment dialogs and is passed to PagoCfdiBuilder and PaymentComplementPanel during
   * stamping. It stays null until onInit runs.
   */
  CatalogCache catalogCache;
  /**
   * Year selector built in createButtonPanel. getFilters combines it with periodCombo through
   * FormUtils.buildFilter into a date filter on e.fecha, and adds nothing when that call returns
   * null.
   */
  JComboBox yearCombo;
  JComboBox periodCombo;
  /**
   * Status selector holding NamedObject ids 0 to 5. getFilters turns each id into filters on
   * e.status, and id 5 also into a filter on e.polizapasivo_id, so the ids here and that mapping
   * must change together.
   */
  JComboBox statusCombo;

  public ReceivablesPanel() {
    // Passes two fixed flags to PojoPagedPanel; that base class defines their meaning.
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Bancos » Cuentas por Cobrar";
  }

  @Override
  public String getDescription() {
    return "Muestra y administra las cuentas por cobrar, pendientes y terminadas";
  }

  /**
   * Builds the toolbar: reset, the year/period/status selectors, row actions, the accounting and
   * collection menus, and the filter toggle. Buttons that need the accounting license are added
   * only when getContext reports it, so the set of buttons differs by license.
   */
  @Override
  protected JPanel createButtonPanel(JPanel buttonPanel) {
    // Create year and month combos
    yearCombo = GuiUtils.createAutocompletionComboBox();
    periodCombo = GuiUtils.createAutocompletionComboBox();
    statusCombo = GuiUtils.createAutocompletionComboBox();
    FormUtils.fillYears(yearCombo, true);
    // The first year entry is selected before the listener is attached further down, so this
    // initial selection does not reach that listener.
    yearCombo.setSelectedIndex(0);
    FormUtils.fillMonthPeriods(periodCombo, true);
    statusCombo.addItem(new NamedObject(0, "Todas"));
    statusCombo.addItem(new NamedObject(1, "Vigentes"));
    statusCombo.addItem(new NamedObject(2, "Pendientes"));
    statusCombo.addItem(new NamedObject(3, "Cobradas"));
    statusCombo.addItem(new NamedObject(4, "Canceladas"));
    statusCombo.addItem(new NamedObject(5, "Por Contabilizar"));
    // Index 2 is "Pendientes", so the panel opens showing only accounts with status Por Cobrar,
    // Abonada or Por Descontar, as getFilters maps that id.
    statusCombo.setSelectedIndex(2);

    // Create vertical panel with the combos in order to place them on the
    // same panel than the other
    // buttons
    JPanel dateStatusPanel = new JPanel(new MigLayout("insets 0"));
    // The three labels fill the first row and the "wrap" after Status moves the combos to a second
    // row, so each combo sits under its label.
    dateStatusPanel.add(GuiUtils.createBoldLabel("Año"));
    dateStatusPanel.add(GuiUtils.createBoldLabel("Periodo"));
    dateStatusPanel.add(GuiUtils.createBoldLabel("Status"), "wrap");
    dateStatusPanel.add(yearCombo);
    dateStatusPanel.add(periodCombo);
    dateStatusPanel.add(statusCombo);

    // Create button panel
    JPanel buttons = new JPanel(new MigLayout("insets 0"));
    // Each action receives this panel as its target and is passed through reporteForm before being
    // added.
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    buttons.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttons.add(dateStatusPanel);
    buttons.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
    // The accounting menu appears only under the contabilidad license; the journal-entry methods
    // further down are reached through it.
    if (getContext().getLicense().isContabilidad()) {
      buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReceivableAccountingMenuAction(this))));
    }
    buttons.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new DescontarCobrarAction(this))));
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new VerDescuentosAction(this))));
    buttons.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new CollectionMenuAction(this))));
    if (getContext().getLicense().isContabilidad()) {
      buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new FactorajeAction(this))));
    }
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new VerCobrosAction(this))));
    // An empty label stretched to full width pushes the filter toggle to the right edge of the
    // toolbar.
    buttons.add(new JLabel(), "width 100%");
    // La variable splitPanel se inicializa en super, por eso se usa el
    // método getSplitComponent
    buttons.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this,
        (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));

    // Add listeners to the combos
    ResetItemListener lpt = new ResetItemListener(this);
    // One listener instance is shared by the three combos. It is attached only after their initial
    // selections, so only later user changes reach it.
    yearCombo.addItemListener(lpt);
    periodCombo.addItemListener(lpt);
    statusCombo.addItemListener(lpt);

    return buttons;
  }

  @Override
  protected JPanel createPagingPanel(JPanel comboPanel) {
    // The items button goes into its own panel, which is handed to the base implementation that
    // returns the final paging panel.
    JPanel panel = new JPanel(new MigLayout("insets 0"));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowItemsAction(this))));
    return super.createPagingPanel(panel);
  }

  /**
   * Declares the table columns. Each builder sets the DTO property shown and, through
   * setExportFields, the query field names tied to that column. Columns guarded by license checks
   * exist only when the license allows, so column positions after the first conditional column
   * differ between installations.
   */
  @Override
  protected PojoTable createTable() {
    // Kept as a raw list because it holds ColumnBuilder instances that the toArray call below
    // casts to a PojoColumn array.
    List columnList = new ArrayList<>();
    // @formatter:off
    columnList.add(
        new ColumnBuilder("clienteNombre", "Cliente", "Nombre del cliente")
            .setExportFields("cli.nombre"));
    columnList.add(
        new ColumnBuilder("clienteRfc", "RFC", "RFC del cliente")
            .setExportFields("cli.rfc"));
    columnList.add(
        new ColumnBuilder("fecha",
            "Fecha", "Fecha de la cuenta por cobrar",
                of(FormatUtils.SimpleDateFormat))
            .setExportFields("e.fecha"));
    columnList.add(
        new ColumnBuilder("concepto",
            "Concepto", "Descripción del concepto de la cuenta por cobrar")
            .setExportFields("e.concepto"));
    columnList.add(
        new ColumnBuilder("total",
            "Total", "Importe total indicado en el cfdi que ampara ésta cuenta",
                of(FormatUtils.MillionFormatSixDigits))
            .setExportFields("e.total"));
    columnList.add(
        new ColumnBuilder("pagado",
            "Cob/Desc", "Importe total cobrado o descontado",
                of(FormatUtils.MillionFormatSixDigits))
            .setExportFields("e.pagado"));
    columnList.add(
        new ColumnBuilder("saldo",
            "Saldo", "Saldo actual de la CxC",
                of(FormatUtils.MillionFormatSixDigits))
            .setExportFields("#saldo"));
    columnList.add(
        new ColumnBuilder("moneda", "Moneda", "Moneda de la cuenta")
            .setExportFields("ing.moneda"));
    columnList.add(
        new ColumnBuilder("tipoCambio",
            "T.C.", "Tipo de cambio de la cuenta",
                of(FormatUtils.MillionFormatSixDigits))
            .setExportFields("ing.tipocambio"));
    columnList.add(
        new ColumnBuilder("status",
            "Status", "Status de la cuenta por cobrar")
            .setExportFields("e.status"));
    columnList.add(
        new ColumnBuilder("totalMxn",
            "Total MXN", "Total de la cuenta en pesos mexicanos",
                of(FormatUtils.MillionFormatSixDigits))
            .setExportFields("e.totalmxn"));
    columnList.add(
        new ColumnBuilder("pagadoMxn",
            "Cob/Desc MXN", "Total cobrado o descontado de la cuenta en pesos mexicanos",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        .setExportFields("e.pagadomxn"));
    columnList.add(
        new ColumnBuilder("ingresoTipoComprobante",
            "Tipo", "Tipo de comprobante del CFDI que ampara la cuenta")
            .setExportFields("ing.tipocomprobante"));
    columnList.add(
        new ColumnBuilder("ingresoMetodoPago",
            "Tipo", "Método de pago del CFDI que ampara la cuenta")
            .setExportFields("ing.metodopago"));
    columnList.add(
        new ColumnBuilder("ingresoUuid",
            "UUID", "Folio fiscal indicado en el CFDI que ampara ésta cuenta")
        .setExportFields("ing.uuid"));
    columnList.add(
        new ColumnBuilder("ingresoSerieFolio",
            "Folio", "Folio indicado en el CFDI que ampara ésta cuenta")
        .setExportFields("ing.folio"));
    // The Ticket column exists only under the PDV license. It comes after the fixed columns, so
    // earlier indexes such as the sort column stay the same.
    if (getContext().getLicense().isPdv()) {
      columnList.add(
          new ColumnBuilder("ventaFolio",
              "Ticket", "Número de ticket o folio")
              .setExportFields("v.folio"));
    }
    columnList.add(
        new ColumnBuilder("comentarios", "Comentarios")
            .setExportFields("e.comentarios"));
    // Both journal-entry columns are appended last and only with the accounting license.
    if (getContext().getLicense().isContabilidad()) {
      columnList.add(
          new ColumnBuilder("polizaPasivo",
              "Pasivo", "Indica la póliza de pasivo para esta cuenta")
          .setExportFields("ppa.ejercicio", "ppa.periodo", "ppa.numero"));
      columnList.add(
          new ColumnBuilder("polizaCancelacion",
              "Cancelación", "Indica la póliza de inversión del pasivo para ésta cuenta")
          .setExportFields("pcp.ejercicio", "pcp.periodo", "pcp.numero"));
    }
    // @formatter:on

    PojoTable pojoTable =
        new PojoTable(CuentaPorCobrarDto.class,
            (PojoColumn[]) columnList.toArray(new PojoColumn[columnList.size()]), false, true);

    // Add initial sorts
    pojoTable.getPojoModel().addSort(2, SORT_DIR.DESC);

    // Create custom auxiliary properties for this table
    LabelWithValueHeaderLabel total =
        new LabelWithValueHeaderLabel("Total Seleccionado:", "0");
    // The sort just registered uses column index 2, which is "fecha" (0 client name, 1 RFC, 2
    // fecha), newest first; inserting a column before fecha would move the sort to another column.
    // The header label starts at "0" and the selection listener registered next receives both this
    // panel and the label.
    pojoTable.addHeaderLabel(total);

    // Add selection listener to update total in auxiliary label
    pojoTable.getSelectionModel().addListSelectionListener(new ReceivableTotalListener(this, total));

    // Create colorer row objects
    Color nuevo = new Color(0xf5da81);
    // The five colors are passed to EstatusColorer by position after the table, so their order
    // here must match its constructor parameters.
    Color bajarProveedor = new Color(0xffff99);
    Color bajarCliente = new Color(0xff9999);
    Color hoy = new Color(0xccffcc);
    Color hoyBold = new Color(0x66ff66);

    // Set table colorer
    pojoTable.setCellColorer(
        new EstatusColorer(this, pojoTable, nuevo, bajarProveedor, bajarCliente, hoy, hoyBold));

    return pojoTable;
  }

  /**
   * The cache is created before super.onInit because reloadData dereferences catalogCache and
   * would throw NullPointerException if the base initialization triggered a load first.
   */
  @Override
  public void onInit() {
    // Create Catalog cache to get items efficiently
    catalogCache = new CatalogCache(getCompanyService(), getCatalogoDao(),
            getRecordService(), getGenericQuerier(), getObjectMapper());
    super.onInit();
  }

  @Override
  protected void reloadData() {
    // Clear cache catalog so that the items are reloaded if modified and
    // always have an
    // updated element
    catalogCache.clearCache();
    super.reloadData();
  }

  /**
   * Builds the search-panel filters. Every property receives this panel as its listener, so
   * editing any of them calls propertyChange and resets the panel. Field names use the same query
   * aliases as the column export fields (cli, e, ing, ppa, pcp). The Ticket filter exists only
   * with the PDV license and the two journal-number filters only with the accounting license.
   */
  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    List<FilterPropertyWrapper> wrapperList = new ArrayList<>();
    wrapperList.add(
        new FilterPropertyWrapper("Cliente",
            new TextFilterProperty("cli.nombre", this)));
    wrapperList.add(
        new FilterPropertyWrapper("RFC", new TextFilterProperty("cli.rfc", this)));
    wrapperList.add(
        new FilterPropertyWrapper("Concepto",
            new TextFilterProperty("e.concepto", this)));
    wrapperList.add(
        new FilterPropertyWrapper("Fecha",
            new RangeDateFilterProperty("e.fecha", this, 1)));
    wrapperList.add(
        new FilterPropertyWrapper("Tipo de Comprobante",
            new ComboFilterProperty("ing.tipocomprobante", this,
                new Object[] {"ingreso", "egreso", "traslado"})));
    wrapperList.add(
        new FilterPropertyWrapper("Serie", new TextFilterProperty("ing.serie", this)));
    wrapperList.add(
        new FilterPropertyWrapper("Folio", new TextFilterProperty("ing.folio", this)));
    wrapperList.add(
        new FilterPropertyWrapper("UUID", new TextFilterProperty("ing.uuid", this)));
    if (getContext().getLicense().isPdv()) {
      wrapperList.add(
          new FilterPropertyWrapper("Ticket",
              new TextFilterProperty("ven.folio", this)));
    }
    if (getContext().getLicense().isContabilidad()) {
      wrapperList.add(
          new FilterPropertyWrapper("No. Póliza Pasivo",
              new IntegerFilterProperty("ppa.numero", this)));
      wrapperList.add(
          new FilterPropertyWrapper("No. Póliza Pasivo Can.",
              new IntegerFilterProperty("pcp.numero", this)));
    }
    return wrapperList;
  }

  /**
   * Any property event resets the panel whatever its name or value, so the filter properties don't
   * need to describe what changed.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Reset panel
    reset();
  }

  /**
   * Builds the full filter list in three steps: the base search filters, the year/period date
   * filter, then the status filter. The base may return null, and then a fresh list is used, so
   * the result is never null.
   */
  @Override
  protected List<Filter> getFilters() {
    // Check parent filters
    List<Filter> filters = super.getFilters();
    if (filters == null) {
      filters = new ArrayList<>();
    }
    // Get filters for year and period
    CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(yearCombo, periodCombo, "e.fecha"));
    // Check status

    NamedObject item = (NamedObject)statusCombo.getSelectedItem();
    // Id 0 ("Todas") adds no status filter, and ids outside 1 to 5 add nothing either. The cast
    // assumes the combo always has a NamedObject selected; a null selection would throw at getId.
    if (item.getId() > 0) {
      if (item.getId() == 1) {
        // "Vigentes" keeps every status except Cancelada, Cobrada included.
        filters.add(FilterFactory.notEq("e.status", "Cancelada"));
      } else if (item.getId() == 2) {
        // "Pendientes" puts three statuses in one IN filter, so an Abonada account (partly paid)
        // still counts as pending.
        filters.add(
            FilterFactory.in("e.status", new Object[] {"Por Cobrar", "Abonada", "Por Descontar"}));
      } else if (item.getId() == 3) {
        filters.add(FilterFactory.eq("e.status", "Cobrada"));
      } else if (item.getId() == 4) {
        filters.add(FilterFactory.eq("e.status", "Cancelada"));
      } else if (item.getId() == 5) {
        // Filtro para cuentas no canceladas y que no tengan una póliza
        // de pasivo
        filters.add(FilterFactory.notEq("e.status", "Cancelada"));
        // Id 5 ("Por Contabilizar") needs both filters: the account is not cancelled and has no
        // liability journal entry linked yet.
        filters.add(FilterFactory.isNull("e.polizapasivo_id"));
      }
    }
    // Return filters
    return filters;
  }

  @Override
  protected int countPojos(List<Filter> filterList) {
    return getCatalogoDao().countRetencionesRecibidasAlternas(filterList);
  }

  @Override
  protected List<CuentaPorCobrarDto> loadPojos(List<Filter> filterList, List<Order> orders,
      int startIndex, int rows) {
    // findCuentasPorCobrar takes the page size before the start index, the reverse of this
    // method's parameter order. Swapping them here would request the wrong page.
    return getCatalogoDao().findCuentasPorCobrar(filterList, orders, rows,
            startIndex);
  }

  /**
   * Opens the edit dialog on the selected account. When load returns true the account is reread by
   * id and only that row is replaced, so the page, the sort and the other rows stay as they are.
   */
  @Override
  protected void onDoubleClick() {
    // Get selected item
    CuentaPorCobrarDto cuentaPorCobrarDto = getSelectedDto();
    // Show dialog
    AccountReceivableDialog m1 =
        new AccountReceivableDialog(getWindow(), getRecordService());
    m1.setFormTitle("Modificar Cuenta por Cobrar");
    if (m1.load(cuentaPorCobrarDto)) {
      // Reload pojo and update in table
      CuentaPorCobrarDto updatedDto =
          getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cuentaPorCobrarDto.getId()));
      // Replace pojo in table to update data
      getTable().getPojoModel().updatePojo(updatedDto);
    }
  }

  /**
   * Asks once for all selected rows. showConfirmDialog returns 0 only for OK, so Cancel or closing
   * the dialog (-1) stops before anything changes. Each account id is then passed to
   * cancelMovimiento and its row removed from the model. If a call throws part way, the accounts
   * handled before it stay cancelled and removed, and the rest stay as they were.
   */
  @Override
  protected void deleteSelected() {
    // Validate user wishes to delete item
    if (JOptionPane.showConfirmDialog(getWindow(),
        "¿Desea eliminar las cuentas seleccionadas?", "Confirmación",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
      return;
    }
    // Get selected pojos
    for (CuentaPorCobrarDto cuentaPorCobrarDto : getSelectedDtos()) {
      // Delete pojo
      getRecordService().cancelMovimiento(cuentaPorCobrarDto.getId());
      // Replace pojo in table to update data
      getTable().getPojoModel().deletePojo(cuentaPorCobrarDto);
    }
  }

  /**
   * Creates liability journal entries for the selected accounts, earliest date first; the list
   * from getSelectedDtos is sorted in place. With silent true the work runs on a background thread
   * under a progress dialog and needs the Cuenta Por Cobrar template. Otherwise each account opens
   * its own form through createPolizaFor, and the loop stops at the first form that returns false.
   */
  final void createPolizas(boolean silent) {
    // Get number string type
    String tipoConsecutivo = PolizaUtils.getPeriodo(getCatalogoDao(), getRecordService());
    // Get selected items
    List<CuentaPorCobrarDto> cuentas = getSelectedDtos();
    // Sort items by date
    cuentas.sort((o1, o2) -> o1.getFecha().compareTo(o2.getFecha()));
    // Two flags read by key. registrarRetenciones decides whether withholding taxes get their own
    // movements. totalEnPesos decides whether a foreign-currency client total is converted to
    // pesos instead of keeping a separate difference line. Both go unchanged to every
    // createPolizaFor call.
    boolean registrarRetenciones = getCatalogoDao().existePorClave("__038__");
    boolean totalEnPesos = getCatalogoDao().existePorClave("__140__");
    // The template configuration comes from a JSON entry, and PolizaTemplates picks its "Cuenta
    // Por Cobrar" part for the entry concept and the movement texts.
    JSONObject configurationData = getCompanyService().findJsonObjectByName("__157__");
    PolizaTemplates templates = new PolizaTemplates(configurationData, "Cuenta Por Cobrar");

    if (silent) {
      // Only the silent path checks for a template, since it shows no form where the user could
      // type the concept.
      if (!templates.hasPolizaTemplate()) {
        throw new RuntimeException("Configure el concepto para pólizas de Cuentas por Cobrar en Global -> Configuraciones Globales -> Contabilidad");
      }

      // Create progress dialog and its thread
      ProgressDialog dialog = new ProgressDialog(getWindow());
      // The task receives the dialog, the sorted accounts and every setting computed above, so it
      // doesn't need to read them from the panel again.
      Thread thread = new Thread(
          new CrearPolizasTask2(this, dialog, cuentas, tipoConsecutivo, registrarRetenciones,
              totalEnPesos, templates));
      thread.setName("CreacionPolizasCxpMasivasThread");
      thread.start();

      // Show progress dialog
      dialog.updateTitleAndMessages("Creación de Pólizas Masivamente",
          "Creación de Pólizas de Cuentas por Pagar");
    } else {
      // Create objects one by one
      for (int i = 0; i < cuentas.size(); i++) {
        // counter is i + 1 so the form titles read "Cuenta 1 de 3" instead of starting at 0.
        // vista3 is always false on this interactive path.
        if (!createPolizaFor(getWindow(), cuentas.get(i), i + 1, cuentas.size(), tipoConsecutivo,
            registrarRetenciones, totalEnPesos, templates, false)) {
          break;
        }
      }
    }

    // Update table to reflect changes
    SwingHelper.reselectSelectedRows(getTable());
  }

  /**
   * Builds one journal-entry proposal for an account and opens it in PolizaFormPanel. It reads the
   * source document (sale ticket or invoice), splits subtotal and discount into IVA bases,
   * converts foreign amounts to pesos, and turns each positive base, discount, tax and the client
   * total into a movement whose account comes from contaMap. Returns false when the form is not
   * accepted, which stops the loop in createPolizas; on acceptance only this row is refreshed.
   */
  final boolean createPolizaFor(Window window, CuentaPorCobrarDto cuentaPorCobrarDto, int counter,
                          int totalCuentas, String tipoConsecutivo, boolean registrarRetenciones,
                          boolean totalEnPesos, PolizaTemplates templates, boolean vista3) {
    // Get list of accounting items
    List accountingItems = getCatalogoDao().listClavesPoliza();
    // Sort items by natural order
    Collections.sort(accountingItems, new NaturalOrderComparator());
    // Get list of accounts
    List contabilidad = getCatalogoDao()
        .findCuentasContables(toList(eq("e.inactiva", Boolean.FALSE)),
            toList(Order.asc("e.cuenta")), -1, -1);

    // Create auxiliary map for search and replace
    Map contaMap =
        PolizaUtils.indexRelaciones(getCatalogoDao()
            .findRelacionesPolizaSimple(toList(
                    or(eq("e.persona_id", cuentaPorCobrarDto.getClienteId()),
                        isNull("e.persona_id")), eq("e.tipopoliza", 3),
                    eq("e.agrupacion", "cxc")),
                null, -1, -1));

    // Create movement list
    List<PolizaMovimientoDto> polizaMovements = new ArrayList<>();
    // isPesoAmount looks at both the currency and the exchange rate, so peso handling depends on
    // that helper and not only on the currency code.
    boolean pesos = CfdiReportUtils.isPesoAmount(cuentaPorCobrarDto.getMoneda(), cuentaPorCobrarDto.getTipoCambio());
    // Determine if operation is egreso or ingreso
    boolean ingreso = true;
    // Get identifier string
    String identificador = cuentaPorCobrarDto.getIngresoSerieFolio();
    // Falls back to the UUID when serie/folio is blank. The ticket branch later replaces the
    // identifier with "Ticket <folio>".
    if (StringUtils.trimToNull(identificador) == null) {
      identificador = cuentaPorCobrarDto.getIngresoUuid();
    }
    // Create total element
    BigDecimal total = cuentaPorCobrarDto.getDocSubtotal();
    // total (the document subtotal) and totalDescuento go to computeIvaBases. totalCfdi, the
    // document total, becomes the client movement after the adjustments below.
    BigDecimal totalDescuento = cuentaPorCobrarDto.getDocDescuento();
    BigDecimal totalCfdi = cuentaPorCobrarDto.getDocTotal();
    // Expedition postal code. getEstimuloCodigoPostal turns it into the value that computeIvaBases
    // uses when splitting the bases.
    String lugarExpedicion;
    // Get tax list from invoice
    List<CfdiImpuestoDto> items;
    List<PartidaIngresoDto> cfdiImpuestoDtos;
    // Determine list of impuestos from CFDI
    if (cuentaPorCobrarDto.getVentaId() > 0) {
      // Get ticket of cfdi
      VentaDto ventaDto = getCatalogoDao()
          .findVenta(FilterBuilders.byId(cuentaPorCobrarDto.getVentaId()));
      List<ProductoVentaDto> productos = getCatalogoDao().findProductosVenta(
          FilterBuilders.eq("e.venta_id", cuentaPorCobrarDto.getVentaId()),
          null, -1, -1);
      // A sale with sucursal id 0 has no branch, so the expedition postal code comes from a string
      // config entry instead of a branch record. This postal code feeds getEstimuloCodigoPostal(...), which changes
      // how calcularBasesIva splits the bases.
      if (ventaDto.getSucursalId() == 0) {
        lugarExpedicion = getCatalogoDao().nombrePorClave("__016__");
      } else {
        lugarExpedicion = getCatalogoDao()
            .findSucursal(Filters.on().eq("e.id", ventaDto.getSucursalId()).get()).getCodigoPostal();
      }
      // Get identifier string
      identificador = "Ticket " + ventaDto.getFolio();
      // Get tax list from ticket
      items = TaxUtils.getVentaTaxes(ventaDto);
      // Ticket products are converted to PartidaIngresoDto so both branches give computeIvaBases
      // and the form the same line type.
      cfdiImpuestoDtos = CfdiReportUtils.toPartidas(productos);
    } else {
      // Any comprobante type other than "egreso", a blank one included, counts as ingreso.
      ingreso = !"egreso".equals(cuentaPorCobrarDto.getIngresoTipoComprobante());
      // Get invoice
      IngresoDto ingresoDto = getCatalogoDao()
          .findIngreso(FilterBuilders.byId(cuentaPorCobrarDto.getIngresoId()));
      lugarExpedicion = ingresoDto.getLugarExpedicion();
      // Get tax list
      items = TaxUtils.parseTaxListJson(ingresoDto.getImpuestos());
      // Invoice lines are fetched by invoice id with no ordering (null order).
      cfdiImpuestoDtos = getCatalogoDao().findPartidasIngresoLista(
          FilterBuilders.eq("e.ingreso_id", cuentaPorCobrarDto.getIngresoId()), null, -1, -1);
    }
    // Calculate totals
    BasesIva basesIva = TaxUtils.computeIvaBases(total, totalDescuento, items, cfdiImpuestoDtos,
        getEstimuloCodigoPostal(lugarExpedicion), isRedondearImportes());
    List<CfdiImpuestoDto> traslados = new ArrayList<>();
    // Without separate retentions, each Retension value is added back into totalCfdi, and the tax
    // loop below skips retentions. Example: base 1000, transferred IVA 160, Retension 100 and a
    // document total of 1060 give a client line of 1160, matching the 1000 + 160 on the other
    // side.
    if (!registrarRetenciones) {
      for (CfdiImpuestoDto dto : items) {
        if ("Traslado".equals(dto.getTipo())) {
          traslados.add(dto);
          continue;
        }
        if ("Retension".equals(dto.getTipo())) {
          totalCfdi = NumericUtils.bgAdd(totalCfdi, dto.getValor());
        }
      }
    }

    // If currency is needed for the calculations
    if (!pesos) {
      // Multiply to get values in pesos
      basesIva.actosIvaGral = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaGral,
          cuentaPorCobrarDto.getTipoCambio()));
      // Each base and discount is multiplied by the exchange rate and rounded to two decimals on
      // its own; for example 100.00 at 17.1234 becomes 1712.34. Rounding each part separately can
      // leave the converted parts a few cents away from the converted total.
      basesIva.actosIvaZfn = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaZfn,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.actosIvaZfs = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaZfs,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.actosIvaCero = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaCero,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.actosIvaExento = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaExento,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.actosNoObjeto = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosNoObjeto,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.descIvaGral = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaGral,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.descIvaZfn = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaZfn,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.descIvaZfs = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaZfs,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.descIvaCero = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaCero,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.descIvaExento = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaExento,
          cuentaPorCobrarDto.getTipoCambio()));
      basesIva.descNoObjeto = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descNoObjeto,
          cuentaPorCobrarDto.getTipoCambio()));
      // The client total is converted only when totalEnPesos is set. Otherwise it stays in the
      // account currency and the difference movement added further down bridges it to pesos.
      if (totalEnPesos) {
        totalCfdi = CfdiReportUtils.round2(NumericUtils.bgMuliply(totalCfdi, cuentaPorCobrarDto.getTipoCambio()));
      }
      // Tax values are converted in place on the items list, so every later use of items in this
      // method sees pesos.
      for (CfdiImpuestoDto dto : items) {
        dto.setValor(CfdiReportUtils.round2(NumericUtils.bgMuliply(dto.getValor(),
            cuentaPorCobrarDto.getTipoCambio())));
      }
    }

    // Check if entry is egreso or ingreso
    if (ingreso) {
      // For an ingreso each positive base goes through cxcMovimientoAbono and each positive
      // discount through cxcMovimiento; the egreso branch swaps the two helpers. Zero or negative
      // amounts create no movement. The movement number is the current list size plus one, so
      // numbers follow insertion order.
      if (NumericUtils.gtZero(basesIva.actosIvaGral)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__", polizaMovements.size() + 1, identificador,
                basesIva.actosIvaGral, "Doble clic para asignar cuenta de ingresos a la tasa general"));
      }
      if (NumericUtils.gtZero(basesIva.actosIvaZfn)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__Zfn", polizaMovements.size() + 1, identificador,
                basesIva.actosIvaZfn, "Doble clic para asignar cuenta de ingresos en la zona fronteriza norte"));
      }
      if (NumericUtils.gtZero(basesIva.actosIvaZfs)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__Zfs", polizaMovements.size() + 1, identificador,
                basesIva.actosIvaZfs, "Doble clic para asignar cuenta de ingresos en la zona fronteriza sur"));
      }
      if (NumericUtils.gtZero(basesIva.actosIvaCero)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__Cero", polizaMovements.size() + 1, identificador,
                basesIva.actosIvaCero, "Doble clic para asignar cuenta de ingresos a la tasa cero"));
      }
      if (NumericUtils.gtZero(basesIva.actosIvaExento)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__Exento", polizaMovements.size() + 1, identificador,
                basesIva.actosIvaExento, "Doble clic para asignar cuenta de ingresos exentos"));
      }
      if (NumericUtils.gtZero(basesIva.actosNoObjeto)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__NoObjeto", polizaMovements.size() + 1, identificador,
                basesIva.actosNoObjeto, "Doble clic para asignar cuenta de ingresos no objeto de IVA"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaGral)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__", polizaMovements.size() + 1,
            identificador, basesIva.descIvaGral, "Doble clic para asignar cuenta de descuentos a la tasa general"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaZfn)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__Zfn", polizaMovements.size() + 1,
            identificador, basesIva.descIvaZfn, "Doble clic para asignar cuenta de descuentos en la zona fronteriza norte"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaZfs)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__Zfs", polizaMovements.size() + 1,
            identificador, basesIva.descIvaZfs, "Doble clic para asignar cuenta de descuentos en la zona fronteriza sur"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaCero)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__Cero", polizaMovements.size() + 1,
            identificador, basesIva.descIvaCero, "Doble clic para asignar cuenta de descuentos a la tasa cero"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaExento)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__Exento", polizaMovements.size() + 1,
            identificador, basesIva.descIvaExento, "Doble clic para asignar cuenta de descuentos exentos"));
      }
      if (NumericUtils.gtZero(basesIva.descNoObjeto)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__NoObjeto", polizaMovements.size() + 1,
            identificador, basesIva.descNoObjeto, "Doble clic para asignar cuenta de descuentos no objeto de IVA"));
      }
    } else {
      // It is a credit note
      if (NumericUtils.gtZero(basesIva.actosIvaGral)) {
        // A credit note mirrors the ingreso branch: bases go through cxcMovimiento and discounts
        // through cxcMovimientoAbono. The key strings are the same, so the same mapped accounts
        // are used on the opposite side.
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__", polizaMovements.size() + 1,
            identificador, basesIva.actosIvaGral, "Doble clic para asignar cuenta de descuentos a la tasa general"));
      }
      if (NumericUtils.gtZero(basesIva.actosIvaZfn)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__Zfn", polizaMovements.size() + 1,
            identificador, basesIva.actosIvaZfn, "Doble clic para asignar cuenta de descuentos en la zona fronteriza norte"));
      }
      if (NumericUtils.gtZero(basesIva.actosIvaZfs)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__Zfs", polizaMovements.size() + 1,
            identificador, basesIva.actosIvaZfs, "Doble clic para asignar cuenta de descuentos en la zona fronteriza sur"));
      }
      if (NumericUtils.gtZero(basesIva.actosIvaCero)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__Cero", polizaMovements.size() + 1,
            identificador, basesIva.actosIvaCero, "Doble clic para asignar cuenta de descuentos a la tasa cero"));
      }
      if (NumericUtils.gtZero(basesIva.actosIvaExento)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__Exento", polizaMovements.size() + 1,
            identificador, basesIva.actosIvaExento, "Doble clic para asignar cuenta de descuentos exentos"));
      }
      if (NumericUtils.gtZero(basesIva.actosNoObjeto)) {
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), "__Descuento__NoObjeto", polizaMovements.size() + 1,
            identificador, basesIva.actosNoObjeto, "Doble clic para asignar cuenta de descuentos no objeto de IVA"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaGral)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__", polizaMovements.size() + 1, identificador,
                basesIva.descIvaGral, "Doble clic para asignar cuenta de ingresos a la tasa general"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaZfn)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__Zfn", polizaMovements.size() + 1, identificador,
                basesIva.descIvaZfn, "Doble clic para asignar cuenta de ingresos en la zona fronteriza norte"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaZfs)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__Zfs", polizaMovements.size() + 1, identificador,
                basesIva.descIvaZfs, "Doble clic para asignar cuenta de ingresos en la zona fronteriza sur"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaCero)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__Cero", polizaMovements.size() + 1, identificador,
                basesIva.descIvaCero, "Doble clic para asignar cuenta de ingresos a la tasa cero"));
      }
      if (NumericUtils.gtZero(basesIva.descIvaExento)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__Exento", polizaMovements.size() + 1, identificador,
                basesIva.descIvaExento, "Doble clic para asignar cuenta de ingresos exentos"));
      }
      if (NumericUtils.gtZero(basesIva.descNoObjeto)) {
        polizaMovements.add(
            PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(),
                "__Subtotal__No Objeto", polizaMovements.size() + 1, identificador,
                basesIva.descNoObjeto, "Doble clic para asignar cuenta de ingresos no objeto de IVA"));
      }
    }
    // Add tax items
    for (CfdiImpuestoDto dto : items) {
      // Only positive tax amounts create movements, and tax movements pass 0 as the client id
      // instead of the account's client.
      if (NumericUtils.gtZero(dto.getValor())) {
        String nombreImp = PolizaUtils.impuestoLabel(dto.getSiglas(), dto.getTipo());
        // Transferred taxes go on the same side as the bases: the abono helper for an ingreso, the
        // plain helper for an egreso.
        if ("Traslado".equals(dto.getTipo())) {
          if (ingreso) {
            polizaMovements.add(
                PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(), 0,
                    nombreImp, polizaMovements.size() + 1, identificador, dto.getValor(),
                    "Doble clic para asignar cuenta de " + nombreImp + " por cobrar"));
          } else {
            polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
                0, nombreImp, polizaMovements.size() + 1, identificador, dto.getValor(),
                "Doble clic para asignar cuenta de " + nombreImp + " por cobrar"));
          }
        } else if (registrarRetenciones && "Retension".equals(dto.getTipo())) {
          // Withholdings get a movement only when registrarRetenciones is set, on the side
          // opposite to transferred taxes. Any other tax type is skipped.
          if (ingreso) {
            polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap,
                cuentaPorCobrarDto.getId(), 0, nombreImp, polizaMovements.size() + 1, identificador,
                dto.getValor(), "Doble clic para asignar cuenta de " + nombreImp));
          } else {
            // Add with reverse
            polizaMovements.add(PolizaUtils.cxcMovimientoAbono(contaMap,
                cuentaPorCobrarDto.getId(), 0, nombreImp, polizaMovements.size() + 1, identificador,
                dto.getValor(), "Doble clic para asignar cuenta de " + nombreImp));
          }
        }
      }
    }

    // Set client total
    String codigoMoneda = "__Total__";
    // Pesos, or a foreign total already converted because totalEnPesos is set, use the plain
    // "__Total__" key. Otherwise the key and the hint carry the currency code, for example
    // "__Total__USD".
    String descMoneda = "Doble clic para asignar cuenta del cliente";
    if (!pesos && !totalEnPesos) {
      codigoMoneda = "__Total__" + cuentaPorCobrarDto.getMoneda();
      descMoneda = "Doble clic para asignar cuenta del cliente en moneda "
          + cuentaPorCobrarDto.getMoneda();
    }
    // The client total sits opposite the bases: the plain helper for an ingreso, the abono helper
    // for an egreso.
    if (ingreso) {
      polizaMovements
          .add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), codigoMoneda,
              polizaMovements.size() + 1, identificador, totalCfdi, descMoneda));
    } else {
      polizaMovements.add(PolizaUtils.cxcMovimientoAbono(contaMap,
          cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
          codigoMoneda, polizaMovements.size() + 1, identificador, totalCfdi, descMoneda));
    }
    // Add currency hedge
    if (!pesos && !totalEnPesos) {
      // For foreign totals kept in their currency, this adds the gap between totalCfdi at the
      // exchange rate and totalCfdi itself. Example for an ingreso: base 100, IVA 16, total 116
      // USD at 17.1234 gives abono lines of 1712.34 and 273.97 and a client line of 116.
      // totalForTipoCambio is 1986.31, so a cxcMovimiento difference of 1870.31 brings that side
      // to 1986.31 as well. Equal amounts add no line.
      String codigoMonedaDiff = "__Diferencia__" + cuentaPorCobrarDto.getMoneda();
      // Get value with tipocambio
      BigDecimal totalForTipoCambio = CfdiReportUtils.round2(NumericUtils.bgMuliply(totalCfdi,
          cuentaPorCobrarDto.getTipoCambio()));
      if (ingreso) {
        // Check if real is gt or lt amount
        if (NumericUtils.gt(totalForTipoCambio, totalCfdi)) {
          // Get diff
          BigDecimal diffResult = NumericUtils.bgDel(totalForTipoCambio, totalCfdi);
          polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), codigoMonedaDiff, polizaMovements.size() + 1,
              identificador, diffResult,
              "Doble clic para asignar cuenta complementaria en moneda "
                  + cuentaPorCobrarDto.getMoneda()));
        } else if (NumericUtils.lt(totalForTipoCambio, totalCfdi)) {
          // Get diff
          BigDecimal diffResult = NumericUtils.bgDel(totalCfdi, totalForTipoCambio);
          polizaMovements.add(PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), codigoMonedaDiff, polizaMovements.size() + 1,
              identificador, diffResult,
              "Doble clic para asignar cuenta complementaria en moneda "
                  + cuentaPorCobrarDto.getMoneda()));
        }
      } else if (NumericUtils.gt(totalForTipoCambio, totalCfdi)) {
        // Get diff
        BigDecimal diffResult = NumericUtils.bgDel(totalForTipoCambio, totalCfdi);
        // For an egreso every side is mirrored: a larger converted total goes through the abono
        // helper and a smaller one through the plain helper.
        polizaMovements.add(PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), codigoMonedaDiff, polizaMovements.size() + 1,
            identificador, diffResult,
            "Doble clic para asignar cuenta complementaria en moneda "
                + cuentaPorCobrarDto.getMoneda()));
      } else if (NumericUtils.lt(totalForTipoCambio, totalCfdi)) {
        // Get diff
        BigDecimal diffResult = NumericUtils.bgDel(totalCfdi, totalForTipoCambio);
        polizaMovements.add(PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
            cuentaPorCobrarDto.getClienteId(), codigoMonedaDiff, polizaMovements.size() + 1,
            identificador, diffResult,
            "Doble clic para asignar cuenta complementaria en moneda "
                + cuentaPorCobrarDto.getMoneda()));
      }
    }

    // Get local date for txt replacements
    LocalDate ld = LocalDateUtils.toLocalDate(cuentaPorCobrarDto.getFecha());
    // Placeholders for the templates. ${AÑO} stays an Integer while month and day are two-digit
    // strings, and ${COMENTARIOS} is trimmed to empty so a null comment renders blank.
    Map<String, Object> replaceMap = new HashMap<>();
    // Replace in concepto
    replaceMap.put("${CONT_RFC}", cuentaPorCobrarDto.getClienteRfc());
    replaceMap.put("${CONT_NOMBRE}", cuentaPorCobrarDto.getClienteNombre());
    replaceMap.put("${AÑO}", ld.getYear());
    replaceMap.put("${MES}", FormatUtils.TwoDigitsFormat.format(ld.getMonthValue()));
    replaceMap.put("${MES_LETRA}", StringUtils.upperCase(ld.format(LocalDateUtils.StringMonthFormat)));
    replaceMap.put("${DIA}", FormatUtils.TwoDigitsFormat.format(ld.getDayOfMonth()));
    replaceMap.put("${CONCEPTO}", cuentaPorCobrarDto.getConcepto());
    replaceMap.put("${FOLIO}", cuentaPorCobrarDto.getIngresoSerieFolio());
    replaceMap.put("${UUID}", cuentaPorCobrarDto.getIngresoUuid());
    replaceMap.put("${TIPO_COMP}", cuentaPorCobrarDto.getIngresoTipoComprobante());
    replaceMap.put("${COMENTARIOS}", trimToEmpty(cuentaPorCobrarDto.getComentarios()));
    // Runs only after all movements exist, with the same templates and placeholder map used for
    // the concept below.
    PolizaUtils.numberMovimientos(polizaMovements, templates, replaceMap);

    // Create dialog with default values
    PolizaDto polizaDto = new PolizaDto();
    // The proposal takes the account's date. Ejercicio, periodo and numero start at 0 and both
    // totals at zero. Tipo 3 "Diario" matches the tipopoliza 3 used to load contaMap.
    polizaDto.setFecha(cuentaPorCobrarDto.getFecha());
    polizaDto.setEjercicio(0);
    polizaDto.setPeriodo(0);
    polizaDto.setTipo(3);
    polizaDto.setTipoString("Diario");
    polizaDto.setNumero(0);
    polizaDto.setConcepto(templates.renderPolizaTemplate(replaceMap));
    polizaDto.setTotalCargo(NumericUtils.ZERO);
    polizaDto.setTotalAbono(NumericUtils.ZERO);
    polizaDto.setClaveMetodo(null);
    polizaDto.setDescripcionMetodo(null);
    polizaDto.setCodigoMoneda(null);
    polizaDto.setDescripcionMoneda(null);
    polizaDto.setTipoCambio(null);

    // Create form dialog
    PolizaFormPanel panel =
        new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(),
            getAppContext(), tipoConsecutivo, accountingItems, contabilidad, getAccountingItems(),
            cfdiImpuestoDtos);
    // Ingreso forms are titled "Póliza de Pasivo" and egreso forms "Descuento de Deuda". Non-peso
    // accounts add the currency and the rate with six decimals to the form title.
    if (ingreso) {
      panel.setTitle("Creación de Póliza de Pasivo para " + cuentaPorCobrarDto.getConcepto());
      if (pesos) {
        panel.setFormTitle(
            "Cuenta " + Integer.toString(counter) + " de " + Integer.toString(totalCuentas)
                + ". Cliente: " + cuentaPorCobrarDto.getClienteNombre());
      } else {
        panel
            .setFormTitle("Cuenta " + Integer.toString(counter) + " de "
                + Integer.toString(totalCuentas) + ". Cliente: "
                + cuentaPorCobrarDto.getClienteNombre() + " (Moneda: "
                + cuentaPorCobrarDto.getMoneda() + ", TC: "
                + FormatUtils.MillionFormatSixDigits.format(cuentaPorCobrarDto.getTipoCambio()) + ")");
      }
    } else {
      panel.setTitle(
          "Creación de Póliza de Descuento de Deuda para " + cuentaPorCobrarDto.getConcepto());
      if (pesos) {
        panel.setFormTitle(
            "Cuenta " + Integer.toString(counter) + " de " + Integer.toString(totalCuentas)
                + ". Cliente: " + cuentaPorCobrarDto.getClienteNombre());
      } else {
        panel
            .setFormTitle("Cuenta " + Integer.toString(counter) + " de "
                + Integer.toString(totalCuentas) + ". Cliente: "
                + cuentaPorCobrarDto.getClienteNombre() + " (Moneda: "
                + cuentaPorCobrarDto.getMoneda() + ", TC: "
                + FormatUtils.MillionFormatSixDigits.format(cuentaPorCobrarDto.getTipoCambio()) + ")");
      }
    }

    // A false result returns without touching the table and tells createPolizas to stop its loop.
    // On true only this row is reread and replaced.
    if (!panel.loadPoliza(TipoPoliza.CxC, cuentaPorCobrarDto.getId(), polizaDto, polizaMovements, vista3)) {
      return false;
    }
    // Reload pojo and update in table
    CuentaPorCobrarDto updatedDto =
        getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cuentaPorCobrarDto.getId()));
    // Replace pojo in table to update data
    getTable().getPojoModel().updatePojo(updatedDto);
    return true;
  }

  /**
   * Builds one journal entry covering all selected accounts. Each movement is keyed in
   * movimientosMap (prefixes "Venta-", "Impuestos-", "Clientes-", "+Clientes-", "-Clientes-"): the
   * first account with a key creates the movement, and later accounts add to it through
   * addCxcAbono or addCxcCargo. Three lists fix the final order: subtotal and discount lines, then
   * taxes, then client totals and differences. Every account is posted on the ingreso sides, with
   * no egreso mirroring.
   */
  final void createPolizaUnificada() {
    // Get number string type
    String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
    // The consecutive type must be "Ejercicio" or "Periodo", otherwise Spring's Assert.isTrue
    // throws IllegalArgumentException. A null setting throws at equals before that.
    Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"),
        "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

    // Get selected entries
    List<CuentaPorCobrarDto> cuentas = getSelectedDtos();
    // The currency comes from the first account, so an empty selection fails here with
    // IndexOutOfBoundsException. Every account must share this currency, or a RuntimeException
    // stops the method before any further query.
    String moneda = cuentas.get(0).getMoneda();
    // mxn compares the code with "MXN" directly, unlike createPolizaFor, which uses isPesoAmount.
    boolean mxn = "MXN".equals(moneda);
    for (CuentaPorCobrarDto cpd : cuentas) {
      if (!moneda.equals(cpd.getMoneda())) {
        throw new RuntimeException(
            "La moneda debe ser la misma en todas las cuentas seleccionadas");
      }
    }

    // Sort list asc
    cuentas.sort((s1, s2) -> s1.getFecha().compareTo(s2.getFecha()));
    // totalEnPesos is not read here, so a foreign total always keeps its currency key and a
    // difference line.
    boolean registrarRetenciones = getCatalogoDao().existePorClave("__038__");
    JSONObject configurationData = getCompanyService().findJsonObjectByName("__157__");
    PolizaTemplates templates = new PolizaTemplates(configurationData, "Cuenta Por Cobrar");

    // Get accounting items
    List contabilidadStrings = getCatalogoDao().listClavesPoliza();
    // Sort by natural order
    Collections.sort(contabilidadStrings, new NaturalOrderComparator());
    // List of accounting items
    List contabilidad = getCatalogoDao()
        .findCuentasContables(toList(eq("e.inactiva", Boolean.FALSE)),
            toList(Order.asc("e.cuenta")), -1, -1);

    // Create auxiliary map for search and replace
    Map contaMap =
        PolizaUtils.indexRelaciones(getCatalogoDao()
            .findRelacionesPolizaSimple(toList(
                    or(eq("e.persona_id", cuentas.get(0).getClienteId()),
                        isNull("e.persona_id")), eq("e.tipopoliza", 3),
                    eq("e.agrupacion", "cxc")),
                null, -1, -1));

    // Lines of all the accounts
    List<PartidaIngresoDto> allPartidas = new ArrayList<>();
    // Movements grouped by index
    Map<String, PolizaMovimientoDto> movimientosMap = new HashMap<>();
    // List of auxiliary items
    List<PolizaMovimientoDto> basicMovements = new ArrayList<>();
    // movimientosMap only finds a movement that already exists; these lists decide where each new
    // movement appears in the final entry.
    List<PolizaMovimientoDto> taxMovements = new ArrayList<>();
    List<PolizaMovimientoDto> totalMovements = new ArrayList<>();

    // numero stays 0 for every movement created in the loop, unlike the running count in
    // createPolizaFor. contaMap was loaded for the first account's client only, so relations
    // specific to other clients are not consulted.
    int numero = 0;

    // Group data by subtotal, taxes and totals
    for (int i = 0; i < cuentas.size(); i++) {
      // Get CxC by index
      CuentaPorCobrarDto cuentaPorCobrarDto = cuentas.get(i);
      // Get identifier string
      String identificador = cuentaPorCobrarDto.getIngresoSerieFolio();
      // Create total element
      BigDecimal total = cuentaPorCobrarDto.getDocSubtotal();
      // The per-account identifier is serie/folio with no UUID fallback, and it is passed to every
      // create or add call for this account.
      BigDecimal totalDescuento = cuentaPorCobrarDto.getDocDescuento();
      BigDecimal totalCfdi = cuentaPorCobrarDto.getDocTotal();
      String lugarExpedicion;
      List<CfdiImpuestoDto> items;
      List<PartidaIngresoDto> partidas;
      // Determine list of impuestos from CFDI
      if (cuentaPorCobrarDto.getVentaId() > 0) {
        // Get ticket of cfdi
        VentaDto ventaDto = getCatalogoDao()
            .findVenta(FilterBuilders.byId(cuentaPorCobrarDto.getVentaId()));
        List<ProductoVentaDto> productos = getCatalogoDao().findProductosVenta(
            FilterBuilders.eq("e.venta_id", cuentaPorCobrarDto.getVentaId()), null, -1, -1);
        // If there is no sucursal data load issuer postal code
        if (ventaDto.getSucursalId() == 0) {
          lugarExpedicion = getCatalogoDao().nombrePorClave("__016__");
        } else {
          lugarExpedicion = getCatalogoDao()
              .findSucursal(Filters.on().eq("e.id", ventaDto.getSucursalId()).get()).getCodigoPostal();
        }

        // Get identifier string
        identificador = "Ticket " + ventaDto.getFolio();

        // Get tax list from ticket
        items = TaxUtils.getVentaTaxes(ventaDto);
        partidas = CfdiReportUtils.toPartidas(productos);
      } else {
        // Get invoice
        IngresoDto ingresoDto = getCatalogoDao()
            .findIngreso(FilterBuilders.byId(cuentaPorCobrarDto.getIngresoId()));
        lugarExpedicion = ingresoDto.getLugarExpedicion();
        // Get tax list from invoice
        items = TaxUtils.parseTaxListJson(ingresoDto.getImpuestos());
        partidas = getCatalogoDao()
            .findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", cuentaPorCobrarDto.getIngresoId()),
                null, -1, -1);
      }
      // Lines from every account are gathered so the form receives all of them at once.
      allPartidas.addAll(partidas);
      // Calculate totals
      BasesIva basesIva = TaxUtils.computeIvaBases(total, totalDescuento, items, partidas,
          getEstimuloCodigoPostal(lugarExpedicion), isRedondearImportes());
      List<CfdiImpuestoDto> traslados = new ArrayList<>();
      // Without separate retentions, every item whose type is not Traslado is added back to
      // totalCfdi, not only Retension items as in createPolizaFor. Only the Traslado items are
      // kept for the tax merge below.
      if (!registrarRetenciones) {
        for (CfdiImpuestoDto dto : items) {
          if ("Traslado".equals(dto.getTipo())) {
            traslados.add(dto);
            continue;
          }
          totalCfdi = NumericUtils.bgAdd(totalCfdi, dto.getValor());
        }
      }

      // If currency is needed for the calculations
      if (!mxn) {
        // Multiply to get values in pesos
        basesIva.actosIvaGral = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaGral,
            cuentaPorCobrarDto.getTipoCambio()));
        // Same per-field conversion and two-decimal rounding as createPolizaFor, using each
        // account's own rate, so every account is converted before its amounts are merged.
        basesIva.actosIvaZfn = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaZfn,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.actosIvaZfs = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaZfs,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.actosIvaCero = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaCero,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.actosIvaExento = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosIvaExento,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.actosNoObjeto = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.actosNoObjeto,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.descIvaGral = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaGral,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.descIvaZfn = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaZfn,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.descIvaZfs = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaZfs,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.descIvaCero = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaCero,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.descIvaExento = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descIvaExento,
            cuentaPorCobrarDto.getTipoCambio()));
        basesIva.descNoObjeto = CfdiReportUtils.round2(NumericUtils.bgMuliply(basesIva.descNoObjeto,
            cuentaPorCobrarDto.getTipoCambio()));
        // Tax values on this account's list are converted in place before they are merged.
        for (CfdiImpuestoDto dto : items) {
          dto.setValor(CfdiReportUtils.round2(NumericUtils.bgMuliply(dto.getValor(),
              cuentaPorCobrarDto.getTipoCambio())));
        }
      }

      // Add subtotals as whole movements
      if (NumericUtils.gtZero(basesIva.actosIvaGral)) {
        // The key is "Venta-" plus the subtotal key. The first account with a positive value
        // creates and registers the movement, and later ones add to it with addCxcAbono; for
        // example general bases of 1000 and 500 from two accounts end in a single movement that
        // also receives the 500.
        String index = "Venta-__Subtotal__";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__", numero,
              identificador, basesIva.actosIvaGral,
              "Doble clic para asignar cuenta de ingresos a la tasa general");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcAbono(m, contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__", identificador,
              basesIva.actosIvaGral);
        }
      }
      if (NumericUtils.gtZero(basesIva.actosIvaZfn)) {
        String index = "Venta-__Subtotal__Zfn";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__Zfn",
              numero, identificador, basesIva.actosIvaZfn,
              "Doble clic para asignar cuenta de ingresos en la zona fronteriza norte");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcAbono(m, contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__Zfn", identificador,
              basesIva.actosIvaZfn);
        }
      }
      if (NumericUtils.gtZero(basesIva.actosIvaZfs)) {
        String index = "Venta-__Subtotal__Zfs";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__Zfs",
              numero, identificador, basesIva.actosIvaZfs,
              "Doble clic para asignar cuenta de ingresos en la zona fronteriza sur");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcAbono(m, contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__Zfs", identificador,
              basesIva.actosIvaZfs);
        }
      }
      if (NumericUtils.gtZero(basesIva.actosIvaCero)) {
        String index = "Venta-__Subtotal__Cero";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__Cero",
              numero, identificador, basesIva.actosIvaCero,
              "Doble clic para asignar cuenta de ingresos a la tasa cero");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcAbono(m, contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__Cero", identificador,
              basesIva.actosIvaCero);
        }
      }
      if (NumericUtils.gtZero(basesIva.actosIvaExento)) {
        String index = "Venta-__Subtotal__Exento";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__Exento",
              numero, identificador, basesIva.actosIvaExento,
              "Doble clic para asignar cuenta de ingresos exentos");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcAbono(m, contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__Exento", identificador,
              basesIva.actosIvaExento);
        }
      }
      if (NumericUtils.gtZero(basesIva.actosNoObjeto)) {
        String index = "Venta-__Subtotal__NoObjeto";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__NoObjeto",
              numero, identificador, basesIva.actosNoObjeto,
              "Doble clic para asignar cuenta de ingresos no objeto de IVA");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcAbono(m, contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Subtotal__NoObjeto", identificador,
              basesIva.actosNoObjeto);
        }
      }
      if (NumericUtils.gtZero(basesIva.descIvaGral)) {
        // Discount keys follow the same pattern: created through cxcMovimiento and added with
        // addCxcCargo.
        String index = "Venta-__Descuento__";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Descuento__", numero,
              identificador, basesIva.descIvaGral,
              "Doble clic para asignar cuenta de descuentos a la tasa general");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcCargo(m, contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Descuento__", identificador,
              basesIva.descIvaGral);
        }
      }
      if (NumericUtils.gtZero(basesIva.descIvaZfn)) {
        String index = "Venta-__Descuento__Zfn";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
              cuentaPorCobrarDto.getClienteId(), "__Descuento__Zfn",
              numero, identificador, basesIva.descIvaZfn,
              "Doble clic para asignar cuenta de descuentos en la zona fronteriza norte");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcCargo(m, contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__Zfn", identificador, basesIva.descIvaZfn);
        }
      }
      if (NumericUtils.gtZero(basesIva.descIvaZfs)) {
        String index = "Venta-__Descuento__Zfs";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__Zfs", numero, identificador,
              basesIva.descIvaZfs,
              "Doble clic para asignar cuenta de descuentos en la zona fronteriza sur");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcCargo(m, contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__Zfs", identificador, basesIva.descIvaZfs);
        }
      }
      if (NumericUtils.gtZero(basesIva.descIvaCero)) {
        String index = "Venta-__Descuento__Cero";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__Cero", numero, identificador,
              basesIva.descIvaCero,
              "Doble clic para asignar cuenta de descuentos a la tasa cero");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcCargo(m, contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__Cero", identificador, basesIva.descIvaCero);
        }
      }
      if (NumericUtils.gtZero(basesIva.descIvaExento)) {
        String index = "Venta-__Descuento__Exento";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__Exento", numero, identificador,
              basesIva.descIvaExento,
              "Doble clic para asignar cuenta de descuentos exentos");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcCargo(m, contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__Exento", identificador, basesIva.descIvaExento);
        }
      }
      if (NumericUtils.gtZero(basesIva.descNoObjeto)) {
        String index = "Venta-__Descuento__NoObjeto";
        PolizaMovimientoDto m = movimientosMap.get(index);
        if (m == null) {
          m = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__NoObjeto", numero, identificador, basesIva.descNoObjeto,
              "Doble clic para asignar cuenta de descuentos no objeto de IVA");
          basicMovements.add(m);
          // Add map index
          movimientosMap.put(index, m);
        } else {
          PolizaUtils.addCxcCargo(m, contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
              "__Descuento__NoObjeto", identificador, basesIva.descNoObjeto);
        }
      }
      // Add tax items
      if (registrarRetenciones) {
        // With separate retentions every positive tax is merged under "Impuestos-" plus its label:
        // Traslado items through the abono helpers, and any other type through the plain helpers.
        // The continue statements end each item once it has been created or merged.
        for (CfdiImpuestoDto dto : items) {
          if (NumericUtils.gtZero(dto.getValor())) {
            String nombreImp = PolizaUtils.impuestoLabel(dto.getSiglas(), dto.getTipo());
            String index = "Impuestos-" + nombreImp;
            PolizaMovimientoDto m = movimientosMap.get(index);
            if ("Traslado".equals(dto.getTipo())) {
              if (m == null) {
                m = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(), 0,
                    nombreImp, numero, identificador, dto.getValor(),
                    "Doble clic para asignar cuenta de " + nombreImp + " por cobrar");
                taxMovements.add(m);
                // Add map index
                movimientosMap.put(index, m);
                continue;
              }
              PolizaUtils.addCxcAbono(m, contaMap, cuentaPorCobrarDto.getId(), 0, nombreImp,
                  identificador, dto.getValor());
              continue;
            }
            // Is retension
            if (m == null) {
              m = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(), 0,
                  nombreImp, numero, identificador, dto.getValor(),
                  "Doble clic para asignar cuenta de " + nombreImp);
              taxMovements.add(m);
              // Add map index
              movimientosMap.put(index, m);
              continue;
            }
            PolizaUtils.addCxcCargo(m, contaMap, cuentaPorCobrarDto.getId(), 0, nombreImp,
                identificador, dto.getValor());
          }
        }
      } else {
        // Without separate retentions only the Traslado items collected above are merged, so
        // withholdings appear only inside the client total.
        for (CfdiImpuestoDto dto : traslados) {
          if (NumericUtils.gtZero(dto.getValor())) {
            String nombreImp = PolizaUtils.impuestoLabel(dto.getSiglas(), dto.getTipo());
            String index = "Impuestos-" + nombreImp;
            PolizaMovimientoDto m = movimientosMap.get(index);
            if (m == null) {
              m = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(), 0,
                  nombreImp, numero, identificador, dto.getValor(),
                  "Doble clic para asignar cuenta de " + nombreImp + " por cobrar");
              taxMovements.add(m);
              // Add map index
              movimientosMap.put(index, m);
              continue;
            }
            PolizaUtils.addCxcAbono(m, contaMap, cuentaPorCobrarDto.getId(), 0, nombreImp,
                identificador, dto.getValor());
          }
        }
      }

      // Set client total
      String codigoMoneda = "__Total__";
      String descMoneda = "Doble clic para asignar cuenta del cliente";
      // The client-total key depends on the currency. Since every account shares one currency, all
      // of them merge into the same "Clientes-" movement.
      if (!"MXN".equals(cuentaPorCobrarDto.getMoneda())) {
        codigoMoneda = "__Total__" + cuentaPorCobrarDto.getMoneda();
        descMoneda = "Doble clic para asignar cuenta del cliente en moneda "
            + cuentaPorCobrarDto.getMoneda();
      }
      // Add client total
      String index = "Clientes-" + codigoMoneda;
      PolizaMovimientoDto m = movimientosMap.get(index);
      if (m == null) {
        m = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
            codigoMoneda, numero, identificador, totalCfdi, descMoneda);
        totalMovements.add(m);
        // Add map index
        movimientosMap.put(index, m);
      } else {
        PolizaUtils.addCxcCargo(m, contaMap, cuentaPorCobrarDto.getId(), cuentaPorCobrarDto.getClienteId(),
            codigoMoneda, identificador, totalCfdi);
      }
      // Add currency hedge
      if (!mxn) {
        // Get value multiplied by tipocambio
        BigDecimal totalForTipoCambio = CfdiReportUtils.round2(NumericUtils.bgMuliply(totalCfdi,
            cuentaPorCobrarDto.getTipoCambio()));
        // Get info of diff
        String codigoMonedaDiff = "__Diferencia__" + cuentaPorCobrarDto.getMoneda();
        // Check if real is gt or lt amount
        if (NumericUtils.gt(cuentaPorCobrarDto.getTipoCambio(), NumericUtils.ONE)) {
          // Get diff
          BigDecimal diffResult = NumericUtils.bgDel(totalForTipoCambio, totalCfdi);
          // This money must be added with index '+Clientes-'
          String indexDiff = "+Clientes-" + codigoMonedaDiff;
          // The side of the difference is chosen from the exchange rate, not by comparing amounts.
          // Above 1 the converted total is larger, so totalForTipoCambio minus totalCfdi is merged
          // under "+Clientes-" with the plain helpers; for example 116 at 17.1234 adds 1870.31.
          PolizaMovimientoDto m2 = movimientosMap.get(indexDiff);
          if (m2 == null) {
            m2 = PolizaUtils.cxcMovimiento(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(), codigoMonedaDiff, numero,
                identificador, diffResult,
                "Doble clic para asignar cuenta complementaria en moneda "
                    + cuentaPorCobrarDto.getMoneda());
            totalMovements.add(m2);
            // Add map index
            movimientosMap.put(indexDiff, m2);
          } else {
            PolizaUtils.addCxcCargo(m2, contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(), codigoMonedaDiff, identificador, diffResult);
          }
        } else {
          // Get diff
          BigDecimal diffResult = NumericUtils.bgDel(totalCfdi, totalForTipoCambio);
          // This money must be added with index '-Clientes-'
          String indexDiff = "-Clientes-" + codigoMonedaDiff;
          // Rates of 1 or less land here: totalCfdi minus the converted total is merged under
          // "-Clientes-" with the abono helpers; for example 116 at 0.5 gives 58.
          PolizaMovimientoDto m2 = movimientosMap.get(indexDiff);
          if (m2 == null) {
            m2 = PolizaUtils.cxcMovimientoAbono(contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(), codigoMonedaDiff, numero,
                identificador, diffResult,
                "Doble clic para asignar cuenta complementaria en moneda "
                    + cuentaPorCobrarDto.getMoneda());
            totalMovements.add(m2);
            // Add map index
            movimientosMap.put(indexDiff, m2);
          } else {
            PolizaUtils.addCxcAbono(m2, contaMap, cuentaPorCobrarDto.getId(),
                cuentaPorCobrarDto.getClienteId(), codigoMonedaDiff, identificador, diffResult);
          }
        }
      }
    }

    // Get local date for txt replacements
    LocalDate ld = LocalDateUtils.toLocalDate(cuentas.get(0).getFecha());
    // Add keys for replacement to templates
    Map<String, Object> replaceMap = new HashMap<>();
    // Replace in concepto
    replaceMap.put("${CONT_RFC}", cuentas.get(0).getClienteRfc());
    // Name, RFC, date, concept, type and comments come from the first account, which after the
    // sort is the earliest. Folio and UUID are blank because the entry covers several documents.
    replaceMap.put("${CONT_NOMBRE}", cuentas.get(0).getClienteNombre());
    replaceMap.put("${AÑO}", ld.getYear());
    replaceMap.put("${MES}", FormatUtils.TwoDigitsFormat.format(ld.getMonthValue()));
    replaceMap.put("${MES_LETRA}", StringUtils.upperCase(ld.format(LocalDateUtils.StringMonthFormat)));
    replaceMap.put("${DIA}", FormatUtils.TwoDigitsFormat.format(ld.getDayOfMonth()));
    replaceMap.put("${CONCEPTO}", cuentas.get(0).getConcepto());
    replaceMap.put("${FOLIO}", "");
    replaceMap.put("${UUID}", "");
    replaceMap.put("${TIPO_COMP}", cuentas.get(0).getIngresoTipoComprobante());
    replaceMap.put("${COMENTARIOS}", trimToEmpty(cuentas.get(0).getComentarios()));

    // Create dialog with default values
    PolizaDto polizaDto = new PolizaDto();
    // The entry date is the earliest account's date.
    polizaDto.setFecha(cuentas.get(0).getFecha());
    polizaDto.setEjercicio(0);
    polizaDto.setPeriodo(0);
    polizaDto.setTipo(3);
    polizaDto.setTipoString("Diario");
    polizaDto.setNumero(0);
    polizaDto.setConcepto(templates.renderPolizaTemplate(replaceMap));
    polizaDto.setTotalCargo(NumericUtils.ZERO);
    polizaDto.setTotalAbono(NumericUtils.ZERO);
    polizaDto.setClaveMetodo(null);
    polizaDto.setDescripcionMetodo(null);
    polizaDto.setCodigoMoneda(null);
    polizaDto.setDescripcionMoneda(null);
    polizaDto.setTipoCambio(null);

    // Create form dialog
    PolizaFormPanel panel =
        new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(),
            getAppContext(), tipoConsecutivo, contabilidadStrings, contabilidad,
            getAccountingItems(), allPartidas);
    // Create journal entry for PPD
    panel.setTitle("Creación de Póliza de Pasivo Unificada");
    // The form title shows how many accounts the entry covers and, for foreign currency, the
    // shared currency.
    if (mxn) {
      panel.setFormTitle(
          "Nueva Póliza Unificada para " + Integer.toString(cuentas.size()) + " Cuentas por Cobrar");
    } else {
      panel.setFormTitle("Nueva Póliza Unificada para " + Integer.toString(cuentas.size())
          + " Cuentas por Cobrar (Moneda: " + moneda + ")");
    }

    // Add all components to final list
    List<PolizaMovimientoDto> polizaMovements = new ArrayList<>();
    // The order of these three additions sets the movement order: bases and discounts, then taxes,
    // then client totals and differences.
    polizaMovements.addAll(basicMovements);
    polizaMovements.addAll(taxMovements);
    polizaMovements.addAll(totalMovements);
    PolizaUtils.numberMovimientos(polizaMovements, templates, replaceMap);
    // The form receives every account id. On acceptance each account is reread and replaced, then
    // the selection is applied again.
    if (panel.loadPoliza(TipoPoliza.CxC, CollectionUtils.getIds(cuentas), polizaDto, polizaMovements)) {
      for (CuentaPorCobrarDto cuentaPorCobrarDto : cuentas) {
        // Reload pojo and update in table
        CuentaPorCobrarDto updatedDto =
            getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cuentaPorCobrarDto.getId()));
        // Replace pojo in table to update data
        getTable().getPojoModel().updatePojo(updatedDto);
      }
      SwingHelper.reselectSelectedRows(getTable());
    }
  }

  /**
   * Builds the reversal of an account's liability entry. Every movement of that entry is copied
   * with cargo and abono swapped, and the result goes to the form as CxC_Cancelacion for all
   * accounts that share the entry. Accounts whose invoice is an egreso are rejected before any
   * query.
   */
  final void createPolizaCancelacion() {
    // Get selected object
    CuentaPorCobrarDto cuentaPorCobrarDto = getSelectedDto();
    // Check if account is 'de egreso'
    if (cuentaPorCobrarDto.getIngresoId() > 0
        && "egreso".equals(cuentaPorCobrarDto.getIngresoTipoComprobante())) {
      throw new RuntimeException(
          "No se puede crear la inversión de pasivo de un CFDI de egreso");
    }

    // Get accounts sharing the liability journal entry
    List<CuentaPorCobrarDto> cuentasPoliza = getCatalogoDao()
        .findCuentasPorCobrar(FilterBuilders.eq("e.polizapasivo_id", cuentaPorCobrarDto.getPolizaPasivoId()),
            toList(Order.asc("e.fecha")), -1, -1);

    // Get number string type
    String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
    // Get accounting items
    List contabilidadStrings = getCatalogoDao().listClavesPoliza();
    // Sort by natural order
    Collections.sort(contabilidadStrings, new NaturalOrderComparator());
    // List of accounting items
    List contabilidad = getCatalogoDao()
        .findCuentasContables(toList(eq("e.inactiva", Boolean.FALSE)),
            toList(Order.asc("e.cuenta")), -1, -1);

    // Movements of the liability journal entry
    List<PolizaMovimientoDto> movimientosPasivo =
        getCatalogoDao().listMovimientosPoliza(cuentaPorCobrarDto.getPolizaPasivoId());
    // Lines of the accounts
    List<PartidaIngresoDto> partidas = collectPartidas(cuentasPoliza);

    // Get invoice date
    Date fecha;
    // The entry date is the sale's date for ticket accounts, otherwise the invoice's cancellation
    // date.
    if (cuentaPorCobrarDto.getVentaId() > 0) {
      fecha = getCatalogoDao().findVenta(FilterBuilders.byId(cuentaPorCobrarDto.getVentaId())).getFecha();
    } else {
      fecha = getCatalogoDao().findIngreso(FilterBuilders.byId(cuentaPorCobrarDto.getIngresoId()))
          .getFechaCancelacion();
    }

    // Create form dialog
    PolizaFormPanel panel =
        new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(),
            getAppContext(), tipoConsecutivo, contabilidadStrings, contabilidad,
            getAccountingItems(), partidas);
    panel.setTitle("Creación de Póliza de Cancelación de Pasivo para " + cuentaPorCobrarDto.getConcepto());
    if ("MXN".equals(cuentaPorCobrarDto.getMoneda())) {
      panel.setFormTitle("Cliente: " + cuentaPorCobrarDto.getClienteNombre());
    } else {
      panel.setFormTitle("Cliente: " + cuentaPorCobrarDto.getClienteNombre() + " (Moneda: "
          + cuentaPorCobrarDto.getMoneda() + ", TC: "
          + FormatUtils.MillionFormatSixDigits.format(cuentaPorCobrarDto.getTipoCambio()) + ")");
    }

    // Create empty journal
    PolizaDto polizaDto = new PolizaDto();
    polizaDto.setFecha(fecha);
    polizaDto.setEjercicio(0);
    polizaDto.setPeriodo(0);
    polizaDto.setTipo(3);
    polizaDto.setTipoString("Diario");
    polizaDto.setNumero(0);
    // The concept starts empty, since no template is applied to reversals.
    polizaDto.setConcepto("");
    polizaDto.setTotalCargo(NumericUtils.ZERO);
    polizaDto.setTotalAbono(NumericUtils.ZERO);
    polizaDto.setClaveMetodo(null);
    polizaDto.setDescripcionMetodo(null);
    polizaDto.setCodigoMoneda(null);
    polizaDto.setDescripcionMoneda(null);
    polizaDto.setTipoCambio(null);

    // Create new movement items in an inversed way
    List<PolizaMovimientoDto> nuevoList = new ArrayList<>();
    for (PolizaMovimientoDto m : movimientosPasivo) {
      // Create mov
      PolizaMovimientoDto mov = new PolizaMovimientoDto();
      // Copies are numbered 1 to n in the order the DAO returned the liability movements.
      mov.setNumero(nuevoList.size() + 1);
      mov.setCuentaContableId(m.getCuentaContableId());
      mov.setCuentaContable(m.getCuentaContable());
      mov.setCuentaContableNombre(m.getCuentaContableNombre());
      mov.setCuentaContableNaturaleza(m.getCuentaContableNaturaleza());
      // Reverse charges
      mov.setCargo(m.getAbono());
      // Swapping the amounts mirrors the entry: a movement with cargo 1160 and abono 0 becomes
      // cargo 0 and abono 1160, so the reversal's totals equal the original's with the sides
      // exchanged.
      mov.setAbono(m.getCargo());
      // Set ref and desc
      mov.setReferencia(m.getReferencia());
      mov.setConcepto(m.getConcepto());
      // Account id, code, name and nature are copied, while contabilidad is left null on each
      // copy.
      mov.setContabilidad(null);

      // Add to list
      nuevoList.add(mov);
    }

    // Create form
    if (panel.loadPoliza(TipoPoliza.CxC_Cancelacion, CollectionUtils.getIds(cuentasPoliza), polizaDto,
        nuevoList)) {
      // Every account that shares the liability entry is refreshed, not only the selected one,
      // because loadPoliza received all their ids.
      for (CuentaPorCobrarDto cxc : cuentasPoliza) {
        // Reload pojo and update in table
        CuentaPorCobrarDto updatedDto =
            getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cxc.getId()));
        // Replace pojo in table to update data
        getTable().getPojoModel().updatePojo(updatedDto);
      }

      SwingHelper.reselectSelectedRows(getTable());
    }

  }

  /**
   * Opens the stored liability entry for editing, or the reversal when one exists and the user
   * picks it. The form gets the lines of every account that shares the liability entry, even when
   * the reversal is edited. Only the selected account's id goes to loadPoliza, and only its row is
   * refreshed.
   */
  final void editPoliza() {
    // Get selected object
    CuentaPorCobrarDto cuentaPorCobrarDto = getSelectedDto();
    // Get the id to set
    int polizaId = cuentaPorCobrarDto.getPolizaPasivoId();
    boolean ppd = true;
    // If has been cancelled ask to user in which journal entry is interested
    if (cuentaPorCobrarDto.getPolizaCancelacionId() > 0) {
      // Ask user which journal entry is wanted
      int option = JOptionPane.showOptionDialog(getWindow(),
          "Indique la póliza que desea modificar", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE, null,
          new Object[] {"Póliza de Pasivo", "Inversión de Pasivo", "Cancelar"}, "Póliza de Pasivo");
      // Option 0 is the liability entry and option 2 cancels. Closing the dialog returns -1, which
      // like option 0 keeps the liability entry.
      if (option == 1) {
        polizaId = cuentaPorCobrarDto.getPolizaCancelacionId();
        ppd = false;
      } else if (option == 2) {
        return;
      }
    }
    // Get number string type
    String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
    // Get journal entry
    PolizaDto polizaDto = getCatalogoDao().findPoliza(FilterBuilders.byId(polizaId));
    // Get journal entry movements
    List<PolizaMovimientoDto> movimientos = getCatalogoDao().listMovimientosPoliza(polizaId);
    // Get accounting items
    List contabilidadStrings = getCatalogoDao().listClavesPoliza();
    // Sort by natural order
    Collections.sort(contabilidadStrings, new NaturalOrderComparator());
    // List of accounting items
    List contabilidad = getCatalogoDao()
        .findCuentasContables(toList(eq("e.inactiva", Boolean.FALSE)),
            toList(Order.asc("e.cuenta")), -1, -1);

    // Load lines of the accounts sharing the journal entry
    List<PartidaIngresoDto> partidas = collectPartidas(getCatalogoDao().findCuentasPorCobrar(
        FilterBuilders.eq("e.polizapasivo_id", cuentaPorCobrarDto.getPolizaPasivoId()),
        null, -1, -1));

    // Create form dialog
    PolizaFormPanel panel =
        new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(),
            getAppContext(), tipoConsecutivo, contabilidadStrings, contabilidad,
            getAccountingItems(), partidas);
    // Update form
    TipoPoliza id;
    // ppd true selects TipoPoliza.CxC and false the cancellation type, matching the id chosen
    // above.
    if (ppd) {
      id = TipoPoliza.CxC;
      panel.setTitle("Edición de Póliza de Pasivo para " + cuentaPorCobrarDto.getConcepto());
    } else {
      id = TipoPoliza.CxC_Cancelacion;
      panel.setTitle(
          "Edición de Póliza de Inversión de Pasivo para " + cuentaPorCobrarDto.getConcepto());
    }
    if ("MXN".equals(cuentaPorCobrarDto.getMoneda())) {
      panel.setFormTitle("Cliente: " + cuentaPorCobrarDto.getClienteNombre());
    } else {
      panel.setFormTitle("Cliente: " + cuentaPorCobrarDto.getClienteNombre() + " (Moneda: "
          + cuentaPorCobrarDto.getMoneda() + ", TC: "
          + FormatUtils.MillionFormatSixDigits.format(cuentaPorCobrarDto.getTipoCambio()) + ")");
    }
    // Update
    if (panel.loadPoliza(id, cuentaPorCobrarDto.getId(), polizaDto, movimientos)) {
      // Reload pojo and update in table
      CuentaPorCobrarDto updatedDto =
          getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cuentaPorCobrarDto.getId()));
      // Replace pojo in table to update data
      getTable().getPojoModel().updatePojo(updatedDto);

      SwingHelper.reselectSelectedRows(getTable());
    }
  }

  /**
   * Offers the same choice as editPoliza but shows the entry read-only in a non-modal dialog, so
   * the panel stays usable while it is open.
   */
  final void showPoliza() {
    // Get selected object
    CuentaPorCobrarDto cuentaPorCobrarDto = getSelectedDto();
    // Get the id to set
    int polizaId = cuentaPorCobrarDto.getPolizaPasivoId();
    // If has been cancelled ask to user in which journal entry is interested
    if (cuentaPorCobrarDto.getPolizaCancelacionId() > 0) {
      // Ask user which journal entry is wanted
      int option = JOptionPane.showOptionDialog(getWindow(), "Indique la póliza que desea visualizar",
          "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
          new Object[] {"Póliza de Pasivo", "Inversión de Pasivo", "Cancelar"}, "Póliza de Pasivo");
      if (option == 1) {
        polizaId = cuentaPorCobrarDto.getPolizaCancelacionId();
      } else if (option == 2) {
        return;
      }
    }

    // Get journal entry
    PolizaDto polizaDto =
        getCatalogoDao().findPoliza(toList(eq("e.id", polizaId)));
    // Get lines of the accounts sharing the journal entry
    List<PartidaIngresoDto> partidas = collectPartidas(getCatalogoDao().findCuentasPorCobrar(
        FilterBuilders.eq("e.polizapasivo_id", cuentaPorCobrarDto.getPolizaPasivoId()),
        null, -1, -1));

    // Show journal entry dialog
    PolizaDetailPanel dialog =
        new PolizaDetailPanel(getWindow(), getCatalogoDao(), getRecordService(), partidas);
    dialog.setModal(false);
    dialog.setTitle("Ver Póliza");
    dialog.setFormTitle("Ver Póliza Contable");
    dialog.setHeaderDescription("Póliza del periodo");
    dialog.loadPoliza(polizaDto);

  }

  /**
   * Cancels the journal entries of the selected accounts. Accounts without a liability entry are
   * dropped, and if none remain it throws. Every payment of every remaining account is checked
   * before anything is cancelled, so one posted payment stops the whole operation with no partial
   * changes.
   */
  final void deletePolizas() {
    // Get selected cxc and filter by those that have journal entries
    List<CuentaPorCobrarDto> rec = getSelectedDtos().stream()
        .filter(p -> p.getPolizaPasivoId() > 0).collect(Collectors.toList());

    // Check if there are any item
    if (rec.size() == 0) {
      throw new RuntimeException("Ninguna cuenta ha sido contabilizada");
    }

    // Validate user wishes to delete item
    if (JOptionPane.showConfirmDialog(getWindow(),
        "¿Desea continuar con el proceso de borrado de pólizas?",
        "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
      return;
    }

    // Check payments have no journal entries
    for (CuentaPorCobrarDto cxc : rec) {
      // Get cobros list
      List<CuentaPorCobrarMovimientoDto> invoices = getCatalogoDao().findCuentasPorCobrarMovimiento(
          FilterBuilders.eq("e.cuenta_id", cxc.getId()),
          toList(Order.asc("cob.fechapago")), -1, -1);
      for (CuentaPorCobrarMovimientoDto m : invoices) {
        // A payment counts as posted when its cobro has a poliza id above 0.
        if (m.getCobroRealizadoPolizaId() > 0) {
          throw new RuntimeException(
              "La cuenta '" + cxc.getConcepto() + "' ya tiene cobros que han sido contabilizados");
        }
      }
    }

    // No error, so continue to delete journal entries
    for (CuentaPorCobrarDto cxc : rec) {
      // Check if CFDI has been cancelled
      if (cxc.getPolizaCancelacionId() > 0) {
        // The reversal is cancelled before the liability entry it mirrors.
        getRecordService().cancelPoliza(cxc.getPolizaCancelacionId());
      }
      // Cancel journal entry
      getRecordService().cancelPoliza(cxc.getPolizaPasivoId());
      // Reload pojo and update in table
      CuentaPorCobrarDto updatedDto = getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cxc.getId()));
      // Replace pojo in table to update data
      getTable().getPojoModel().updatePojo(updatedDto);
    }

    // Update table
    SwingHelper.reselectSelectedRows(getTable());
  }

  /**
   * Prints the journal entries of the selected accounts: the liability entry ids of all of them,
   * followed by the reversal ids of those that have one. With pdf true it prints through
   * PolizaPrinter; otherwise it sends the parameter map to the report service.
   */
  final void printPolizas(boolean pdf) {
    // Get selected cuentas
    List<CuentaPorCobrarDto> cuentas =  getSelectedDtos();
    // Convert to list of ID's
    List<Integer> ids = cuentas.stream().map(p -> p.getPolizaPasivoId()).collect(Collectors.toList());

    // Add cancellation journal entries if there are any
    cuentas.stream().filter(p -> p.getPolizaCancelacionId() > 0)
        .forEach(p -> ids.add(p.getPolizaCancelacionId()));

    if (pdf) {
      PolizaPrinter.printPolizas(getWindow(), getBean(JasperReportService.class), ids, false);
    } else {
      // Create params map
      Map<String, Object> xlsParams = new HashMap<>();
      // Parameters for showAwt with ComprobanteReportData; ids is the same list used on the PDF
      // path and conFirmas is fixed to FALSE.
      xlsParams.put("opcion", Integer.valueOf(1));
      xlsParams.put("ids", ids);
      xlsParams.put("conFirmas", Boolean.FALSE);
      // Generate excel report
      getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, xlsParams);
    }
  }

  /**
   * Opción para aplicar un descuento a la cuenta seleccionada o lo que es lo mismo, realizar un descuento del saldo.
   */
  final void applyDiscount() {
    // Get payment info
    CuentaPorCobrarDto cuentaPorCobrarDto = getSelectedDto();

    // Create wizard with data
    if (new DiscountApplyDialog(getWindow(), getCatalogoDao(), getRecordService(), cuentaPorCobrarDto)
        .showDialog()) {
      // Reset panel
      reset();
    }
  }

  /**
   * Opción para mostrar el detalle de los descuentos de la cuenta seleccionada.
   */
  final void showDiscounts() {
    // Get payment info
    CuentaPorCobrarDto cuentaPorCobrarDto = getSelectedDto();

    // Create wizard with data
    DiscountDetailDialog2 wizard =
        new DiscountDetailDialog2(getWindow(), getCatalogoDao(), getRecordService(), cuentaPorCobrarDto);
    // The dialog is shown first and isChanged is read only after it closes, so the panel resets
    // only when something was modified.
    wizard.showDialog();

    // Reset if something was modified
    if (wizard.isChanged()) {
      // Reset panel
      reset();
    }
  }

  /**
   * Captures one payment per selected account, each in its own dialog titled "i de n". A dialog
   * that is not saved ends the loop and leaves the remaining accounts untouched. After each saved
   * payment the row is refreshed and stamping is offered, unless the account has no invoice or its
   * invoice sets the single-payment flag.
   */
  final void captureCobrosIndividuales() {
    // Get selected invoices
    List<CuentaPorCobrarDto> existentes = getSelectedDtos();

    // Create dialog for each element
    for (int i = 0; i < existentes.size(); i++) {
      CuentaPorCobrarDto cuentaPorCobrarDto = existentes.get(i);
      // buildCobro receives a one-element list, so its defaults (amount, and for a single-payment
      // invoice its date, form and currency) are worked out per account.
      Object[] datos = buildCobro(toList(cuentaPorCobrarDto));
      // Get data
      CobroRealizadoDto dto = (CobroRealizadoDto)datos[0];
      // These positions must match the array built at the end of buildCobro: 0 payment, 1
      // movements, 2 accounts, 3 taxes, 4 lines, 6 and 7 the flags.
      List<CuentaPorCobrarMovimientoDto> invoices = (List<CuentaPorCobrarMovimientoDto>)datos[1];
      Map<Integer, CuentaPorCobrarDto> cuentasMap = (Map<Integer, CuentaPorCobrarDto>)datos[2];
      Map<Integer, List<CfdiImpuestoDto>> impuestosMap = (Map<Integer, List<CfdiImpuestoDto>>)datos[3];
      Map<Integer, List<PartidaIngresoDto>> partidasMap =
          (Map<Integer, List<PartidaIngresoDto>>)datos[4];
      boolean hayFormaDePagoDiferente = (Boolean)datos[6];
      boolean hayCancelada = (Boolean)datos[7];
      // The rounding flag from isRedondearImportes goes to the dialog together with
      // getEstimuloCodigoPostal as a function.
      boolean pdvFlag = isRedondearImportes();

      // Create dialog with the account info
      PaymentCaptureDialog4 dialog =
          new PaymentCaptureDialog4(getWindow(), getCompanyService(), getCatalogoDao(),
              getRecordService(), getRfcEmpresa(), getAccountingItems(),
              cuentasMap, catalogCache.getMonedas(), impuestosMap, partidasMap, this::getEstimuloCodigoPostal, pdvFlag);
      dialog.setFormTitle(Integer.toString(i + 1) + " de " + Integer.toString(existentes.size())
          + ". Nuevo cobro para: " + cuentaPorCobrarDto.getClienteNombre());
      // False means the payment was not saved, and the loop ends there.
      if (!dialog.loadCobro(dto, invoices)) {
        break;
      }
      // Reload pojo and update in table
      CuentaPorCobrarDto updatedDto =
          getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cuentaPorCobrarDto.getId()));
      // Replace pojo in table to update data
      getTable().getPojoModel().updatePojo(updatedDto);
      // Warning log
      if (hayCancelada) {
        // The no-invoice message takes precedence over the single-payment one when both flags are
        // set.
        JOptionPane.showMessageDialog(getWindow(),
            "Alguna CxC no tiene CFDI emitido o éste no ha sido timbrado, no se puede crear el CFDI de Pago",
            "Información", JOptionPane.INFORMATION_MESSAGE);
      } else if (hayFormaDePagoDiferente) {
        JOptionPane.showMessageDialog(getWindow(),
            "Alguna CxC es de un CFDI con método PUE, no se puede crear el CFDI de Pago",
            "Información", JOptionPane.INFORMATION_MESSAGE);
      } else {
        // Ask to stamp
        String[] options = {"Solo Timbrar", "Timbrar y Enviar por Correo", "Dejar solo el Cobro"};
        // The default button is options[1], stamp and email. Option 0 stamps only and option 1
        // stamps and emails; option 2 or closing the dialog (-1) leaves the payment unstamped.
        int n = JOptionPane.showOptionDialog(getWindow(),
            "El Cobro ha sido realizado, ¿Desea Timbrarlo?",
            "Timbrar Pago del Cliente", JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        boolean timbrar = false;
        boolean correo = false;
        if (n == 0) {
          timbrar = true;
        } else if (n == 1) {
          timbrar = true;
          correo = true;
        }
        if (timbrar) {
          // The builder receives the freshly loaded cobro wrapped in a one-element list.
          timbrarCobro(dialog.getCobroId(), correo,
              pojo -> PagoCfdiBuilder.buildPagoCfdi40(catalogCache, getAppContext(), Arrays.asList(pojo)));
        }
      }
    }

    // Update table to reflect changes
    SwingHelper.reselectSelectedRows(getTable());
  }

  /**
   * Prepares the default payment for the given accounts and returns an Object array that callers
   * read by position: 0 CobroRealizadoDto, 1 one movement per account, 2 accounts by id, 3 taxes
   * by id, 4 lines by id, 5 the input list sorted by date in place, 6 single-payment flag, 7
   * no-invoice flag. Every account must share the first account's client, and an empty list throws
   * at get(0).
   */
  private Object[] buildCobro(List<CuentaPorCobrarDto> selectedInvoices) {
    // Check that all items have the same client id
    int clienteId = selectedInvoices.get(0).getClienteId();
    // Check if there is an invoice with single payment method
    boolean hayFormaDePagoDiferente = false;
    // Check if there is an account without invoice
    boolean hayCancelada = false;
    // Holds the last invoice loaded by the flag check. It is used at the end only when the flag is
    // set and there is exactly one account.
    IngresoDto ppdIngresoDto = null;
    for (CuentaPorCobrarDto item : selectedInvoices) {
      if (item.getClienteId() != clienteId) {
        throw new RuntimeException(
            "Todas las cuentas deben pertenecer al mismo cliente");
      }
      // Load ingreso data if any
      if (!hayFormaDePagoDiferente && item.getIngresoId() > 0
          && !"CFD".equals(item.getIngresoModalidad())
          && !"CFDI".equals(item.getIngresoModalidad())) {
        // Load ingreso data
        ppdIngresoDto =
            getCatalogoDao().findIngreso(FilterBuilders.byId(item.getIngresoId()));
        // Invoices are loaded only while the flag is unset and only for accounts with an invoice
        // whose modalidad is neither "CFD" nor "CFDI". A metodoPago that starts with the
        // single-payment name sets the flag, and no later invoice is loaded.
        if (ppdIngresoDto.getMetodoPago().startsWith(PaymentCatalog.SINGLE_PAYMENT.getName())) {
          hayFormaDePagoDiferente = true;
        }
      }
      // Check if flags are ok
      if (!hayCancelada && item.getIngresoId() == 0) {
        // Any account with ingresoId 0 sets this flag, and callers then skip payment CFDI
        // stamping.
        hayCancelada = true;
      }
    }
    // Sort by date
    selectedInvoices.sort((s1, s2) -> s1.getFecha().compareTo(s2.getFecha()));
    // Accounts by id
    Map<Integer, CuentaPorCobrarDto> cuentasMap = new HashedMap();
    // Taxes and lines by account id
    Map<Integer, List<CfdiImpuestoDto>> impuestosMap = new HashedMap();
    // Raw commons-collections HashedMap instances, keyed by account id.
    Map<Integer, List<PartidaIngresoDto>> partidasMap = new HashedMap();

    List<CuentaPorCobrarMovimientoDto> invoices = new ArrayList<>();
    // To display concepto
    StringBuilder conceptos = new StringBuilder();

    // Ticket folios and invoice references are collected separately so the payment concept can
    // label each group.
    StringBuilder tickets = new StringBuilder();
    // Sum totals in mxn
    BigDecimal total = NumericUtils.ZERO;
    // For each account: record it, gather its taxes and lines from the ticket or the invoice,
    // build a movement that pays the whole remaining balance, and add its peso amount to total.
    for (CuentaPorCobrarDto item : selectedInvoices) {
      cuentasMap.put(item.getId(), item);
      BigDecimal total2 = item.getDocSubtotal();
      BigDecimal totalDescuento = item.getDocDescuento();
      String lugarExpedicion;
      List<CfdiImpuestoDto> items;
      List<PartidaIngresoDto> partidas;
      if (item.getVentaId() > 0) {
        VentaDto ventaDto =
            getCatalogoDao().findVenta(FilterBuilders.byId(item.getVentaId()));
        List<ProductoVentaDto> productos = getCatalogoDao()
            .findProductosVenta(FilterBuilders.eq("e.venta_id", item.getVentaId()), null, -1, -1);
        // If there is no sucursal data load issuer postal code
        if (ventaDto.getSucursalId() == 0) {
          lugarExpedicion = getCatalogoDao().nombrePorClave("__016__");
        } else {
          lugarExpedicion = getCatalogoDao()
              .findSucursal(Filters.on().eq("e.id", ventaDto.getSucursalId()).get()).getCodigoPostal();
        }
        // Get tax list from ticket
        items = TaxUtils.getVentaTaxes(ventaDto);
        partidas = CfdiReportUtils.toPartidas(productos);
        // Add ticket number
        if (tickets.length() > 0) {
          tickets.append(", ");
        }
        tickets.append(ventaDto.getFolio());
      } else {
        // Get data of cfdi
        IngresoDto ingresoDto = getCatalogoDao().findIngreso(FilterBuilders.byId(item.getIngresoId()));
        lugarExpedicion = ingresoDto.getLugarExpedicion();
        // Get tax list from invoice
        items = TaxUtils.parseTaxListJson(ingresoDto.getImpuestos());
        // Invoice lines here are ordered by id, unlike in the journal-entry builders.
        partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", item.getIngresoId()),
            toList(Order.asc("e.id")), -1, -1);
        if (conceptos.length() > 0) {
          conceptos.append(", ");
        }
        // firstNonBlank prefers serie/folio and falls back to the UUID.
        conceptos.append(CfdiReportUtils.firstNonBlank(item.getIngresoSerieFolio(), item.getIngresoUuid()));
      }
      impuestosMap.put(item.getId(), items);
      partidasMap.put(item.getId(), partidas);
      // Get previous payments of the account
      List<CuentaPorCobrarMovimientoDto> invoices2 = getCatalogoDao().findCuentasPorCobrarMovimiento(
          FilterBuilders.eq("e.cuenta_id", item.getId()),
          toList(Order.desc("e.parcialidad")), -1, -1);

      // Get values in mxn
      boolean pesos = "MXN".equals(item.getMoneda());
      // Create movement and get length of payments to calculate parcialidad number
      CuentaPorCobrarMovimientoDto m = new CuentaPorCobrarMovimientoDto();
      // Earlier payments were fetched by parcialidad descending, so element 0 further down is the
      // latest one.
      m.setCuentaId(item.getId());
      m.setCuentaConcepto(item.getConcepto());
      m.setCuentaIngresoLugarExpedicion(lugarExpedicion);
      m.setMoneda(item.getMoneda());
      // Non-peso movements store the inverse of the account rate rounded to six decimals; a rate
      // of 20 gives 0.05. Peso movements store no rate.
      m.setTipoCambio(pesos ? null
          : NumericUtils.bgRound(
              NumericUtils.bgDivide(NumericUtils.ONE, item.getTipoCambio()), 6));
      // Defaults for a first payment: parcialidad 1, the full current balance paid, and 0 left
      // outstanding.
      m.setParcialidad(1);
      m.setSaldoAnterior(item.getSaldo());
      m.setImportePagado(item.getSaldo());
      m.setSaldoInsoluto(NumericUtils.ZERO);
      m.setImpuestosJson(new JSONObject());
      // Determine length of payments
      if (invoices2.size() > 0) {
        // Use the last one
        CuentaPorCobrarMovimientoDto last = invoices2.get(0);
        // With earlier payments the number follows the latest one, and that payment's
        // saldoInsoluto becomes both the previous balance and the amount paid. For example a
        // latest parcialidad 2 with 400 outstanding gives parcialidad 3 paying 400 and leaving 0.
        m.setParcialidad(last.getParcialidad() + 1);
        m.setSaldoAnterior(last.getSaldoInsoluto());
        m.setImportePagado(last.getSaldoInsoluto());
        m.setSaldoInsoluto(NumericUtils.ZERO);
      }
      // The peso amount is unchanged for MXN; otherwise it is importePagado times the account's
      // rate rounded to two decimals, so 400 at 17.1234 gives 6849.36. total adds up these values,
      // so the payment amount is always in pesos.
      m.setImportePagadoMxn(
          pesos ? m.getImportePagado() : CfdiReportUtils
              .round2(NumericUtils.bgMuliply(m.getImportePagado(), item.getTipoCambio())));
      // Update total pesos
      total = NumericUtils.bgAdd(total, m.getImportePagadoMxn());
      invoices.add(m);

      // Taxes are prorated into the movement's JSON for importePagado, using the document subtotal
      // and discount, the account currency and the inverted rate set above.
      TaxUtils.fillTaxesJsonProrated(m.getImpuestosJson(), total2, totalDescuento,
          "MXN", null, item.getMoneda(), m.getTipoCambio(),
          items, partidas, m.getImportePagado(), getEstimuloCodigoPostal(lugarExpedicion), isRedondearImportes());
    }

    // Get concepto and identificador
    StringBuilder cb = new StringBuilder();
    // The concept reads "CFDI A1, B2" for invoices and "Tickets 15, 16" for tickets. With both,
    // they are joined by a comma without a space, as in "CFDI A1,Tickets 15".
    if (conceptos.length() > 0) {
      cb.append("CFDI ").append(conceptos);
    }
    if (tickets.length() > 0) {
      if (cb.length() > 0) {
        cb.append(",");
      }
      cb.append("Tickets ").append(tickets);
    }

    // Create payment item
    CobroRealizadoDto dto = new CobroRealizadoDto();
    dto.setConcepto(cb.toString());
    // Classification and acumulable defaults are set only when exactly one accounting item exists;
    // otherwise both stay null.
    dto.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
    dto.setAcumulable(getAccountingItems().size() == 1 ? "Acumulable" : null);
    dto.setFechaPago(new Date());
    // Defaults: today's date, the cash form from PaymentFormCatalog, pesos with no rate, and the
    // peso total as the amount.
    dto.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
    dto.setMoneda("MXN");
    dto.setTipoCambio(null);
    dto.setNumeroOperacion(null);
    dto.setMonto(total);

    // Use the invoice payment data for a single payment invoice
    if (hayFormaDePagoDiferente && selectedInvoices.size() == 1) {
      // For a single account whose invoice set the flag, the date (trimmed), form and currency
      // come from that invoice, plus its rate when the currency is not MXN. The amount stays the
      // peso total computed above.
      dto.setFechaPago(DateUtils.trimDate(ppdIngresoDto.getFechaExpedicion()));
      dto.setFormaPago(ppdIngresoDto.getFormaPago());
      dto.setMoneda(ppdIngresoDto.getMoneda());
      // Set tipo de cambio if is not PESOS
      if (!"MXN".equals(dto.getMoneda())) {
        dto.setTipoCambio(ppdIngresoDto.getTipoCambio());
      }
    }

    // Return objects
    return new Object[] {dto, invoices, cuentasMap, impuestosMap, partidasMap, selectedInvoices,
        hayFormaDePagoDiferente, hayCancelada};
  }

  /**
   * Opción para capturar cobros masivamente en pesos mexicanos
   */
  final void captureCobrosMasivos() {
    // Get selected invoices
    List<CuentaPorCobrarDto> existentes = getSelectedDtos();
    // Any non-MXN account stops the method before the wizard opens, so the arithmetic below never
    // converts currencies.
    for (CuentaPorCobrarDto cxc : existentes) {
      if (!"MXN".equals(cxc.getMoneda())) {
        throw new RuntimeException("Solo las cuentas en pesos pueden ser cobradas masivamente");
      }
    }
    // Show wizard
    RecordService ogc =  getRecordService();
    // Local shorthands for the DAO and the record service; the loop uses them and getCatalogoDao
    // interchangeably.
    CatalogoDao ouc = getCatalogoDao();
    BulkPaymentCaptureDialog wizard =
        new BulkPaymentCaptureDialog(getWindow(), getCompanyService(),
            getCatalogoDao(), ogc, getRfcEmpresa(), getAccountingItems(), existentes);
    // The wizard is preset with the accounting item when exactly one exists. False from
    // showForConcepto ends the method without changes.
    if (wizard.showForConcepto(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null)) {
      boolean aplicarUuid = wizard.isConceptoPredeterminado();
      String concepto = wizard.getConcepto();
      String clasificacion = wizard.getAplicaPara();
      String acumulable = wizard.getAcumulablePor();
      boolean fechaCfdi = wizard.isFechaCuenta();
      Date fecha = wizard.getFechaPago();
      boolean formaCfdi = wizard.isUsarFormaPagoCfdi();
      String forma = wizard.getFormaPago();
      int cuentaId = wizard.getCuentaContribuyenteId();
      String comentarios = wizard.getComentarios();
      // Each account gets its own payment with one movement, saved immediately. A failure part way
      // leaves the earlier payments saved and their rows refreshed. No stamping is offered here.
      for (CuentaPorCobrarDto dto : existentes) {
        // Starts as the wizard's form and becomes the invoice's own form when its metodoPago
        // equals the single-payment name. It is used only when the wizard asks for the CFDI form.
        String formaCuenta = forma;
        String lugarExpedicion;
        List<CfdiImpuestoDto> items;
        List<PartidaIngresoDto> partidas;
        if (dto.getVentaId() > 0) {
          VentaDto ventaDto =
              ouc.findVenta(FilterBuilders.byId(dto.getVentaId()));
          List<ProductoVentaDto> productos = ouc.findProductosVenta(
              FilterBuilders.eq("e.venta_id", dto.getVentaId()), null, -1, -1);
          // If there is no sucursal data load issuer postal code
          if (ventaDto.getSucursalId() == 0) {
            lugarExpedicion = getCatalogoDao().nombrePorClave("__016__");
          } else {
            lugarExpedicion = getCatalogoDao()
                .findSucursal(Filters.on().eq("e.id", ventaDto.getSucursalId()).get()).getCodigoPostal();
          }
          // Get tax list from ticket
          items = TaxUtils.getVentaTaxes(ventaDto);
          partidas = CfdiReportUtils.toPartidas(productos);
        } else {
          // Get data of cfdi
          IngresoDto ingresoDto = ouc.findIngreso(FilterBuilders.byId(dto.getIngresoId()));
          lugarExpedicion = ingresoDto.getLugarExpedicion();
          // Get tax list from invoice
          items = TaxUtils.parseTaxListJson(ingresoDto.getImpuestos());
          partidas = ouc.findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", dto.getIngresoId()),
              toList(Order.asc("e.id")), -1, -1);
          // If payment method is single payment use its forma de pago
          if (PaymentCatalog.SINGLE_PAYMENT.getName().equals(ingresoDto.getMetodoPago())) {
            formaCuenta = ingresoDto.getFormaPago();
          }
        }
        // Get previous payments of the account
        List<CuentaPorCobrarMovimientoDto> invoices = getCatalogoDao().findCuentasPorCobrarMovimiento(
            FilterBuilders.eq("e.cuenta_id", dto.getId()),
            toList(Order.desc("e.parcialidad")), -1, -1);

        // Create movement and get length of payments to calculate parcialidad number
        CuentaPorCobrarMovimientoDto m2 = new CuentaPorCobrarMovimientoDto();
        m2.setCuentaId(dto.getId());
        m2.setCuentaConcepto(dto.getConcepto());
        m2.setCuentaIngresoLugarExpedicion(lugarExpedicion);
        m2.setMoneda(dto.getMoneda());
        // Pesos only, so no rate, and importePagadoMxn just copies importePagado further down.
        m2.setTipoCambio(null);
        m2.setParcialidad(1);
        m2.setSaldoAnterior(dto.getSaldo());
        m2.setImportePagado(dto.getSaldo());
        m2.setSaldoInsoluto(NumericUtils.ZERO);
        m2.setImpuestosJson(new JSONObject());
        // Determine length of payments
        if (invoices.size() > 0) {
          // Use the last one
          CuentaPorCobrarMovimientoDto last = invoices.get(0);
          // Same parcialidad rule as buildCobro: the latest payment's number plus one, paying its
          // outstanding balance in full.
          m2.setParcialidad(last.getParcialidad() + 1);
          m2.setSaldoAnterior(last.getSaldoInsoluto());
          m2.setImportePagado(last.getSaldoInsoluto());
          m2.setSaldoInsoluto(NumericUtils.ZERO);
        }
        m2.setImportePagadoMxn(m2.getImportePagado());

        TaxUtils.fillTaxesJsonProrated(m2.getImpuestosJson(), dto.getDocSubtotal(), dto.getDocDescuento(), "MXN",
            null, dto.getMoneda(), m2.getTipoCambio(), items, partidas, m2.getImportePagado(),
            getEstimuloCodigoPostal(lugarExpedicion), isRedondearImportes());

        // Create payment item
        CobroRealizadoDto cobro = new CobroRealizadoDto();
        cobro.setClienteId(dto.getClienteId());
        // For each account the concept is either its own concept or the wizard's shared one, and
        // the date either the account's date or the wizard's date.
        cobro.setConcepto(aplicarUuid ? dto.getConcepto() : concepto);
        cobro.setAplicaPara(clasificacion);
        cobro.setAcumulable(acumulable);
        cobro.setFechaPago(fechaCfdi ? dto.getFecha() : fecha);
        cobro.setFormaPago(formaCfdi ? formaCuenta : forma);
        cobro.setMoneda("MXN");
        cobro.setTipoCambio(null);
        cobro.setNumeroOperacion(null);
        cobro.setMonto(m2.getImportePagado());
        cobro.setMontoMxn(m2.getImportePagadoMxn());
        cobro.setNumeroOperacion(null);
        cobro.setCuentaEmisorId(0);
        // No issuer account (0) is set; the receiving account is the one chosen in the wizard.
        cobro.setCuentaReceptorId(cuentaId);
        cobro.setComentarios(comentarios);

        // Create payment movements
        ogc.saveCobro(cobro, toList(m2));

        // Create dto for table
        CuentaPorCobrarDto updatedDto =
            ouc.findCuentaPorCobrar(FilterBuilders.byId(dto.getId()));
        // Replace pojo in table to update data
        getTable().getPojoModel().updatePojo(updatedDto);
      }
    }
  }

  /**
   * Opción de menú para capturar un cobro
   */
  final void captureCobro() {
    // Get payment info
    Object[] datos = buildCobro(getSelectedDtos());
    // Get data
    CobroRealizadoDto dto = (CobroRealizadoDto)datos[0];
    List<CuentaPorCobrarMovimientoDto> invoices = (List<CuentaPorCobrarMovimientoDto>)datos[1];
    Map<Integer, CuentaPorCobrarDto> cuentasMap = (Map<Integer, CuentaPorCobrarDto>)datos[2];
    Map<Integer, List<CfdiImpuestoDto>> impuestosMap = (Map<Integer, List<CfdiImpuestoDto>>)datos[3];
    Map<Integer, List<PartidaIngresoDto>> partidasMap =
        (Map<Integer, List<PartidaIngresoDto>>)datos[4];
    List<CuentaPorCobrarDto> existentesAfectadas = (List<CuentaPorCobrarDto>)datos[5];
    boolean hayFormaDePagoDiferente = (Boolean)datos[6];
    boolean hayCancelada = (Boolean)datos[7];
    boolean pdvFlag = isRedondearImportes();

    // Create dialog with the account info
    PaymentCaptureDialog4 dialog =
        new PaymentCaptureDialog4(getWindow(), getCompanyService(), getCatalogoDao(),  getRecordService(),
            getRfcEmpresa(), getAccountingItems(), cuentasMap, catalogCache.getMonedas(), impuestosMap,
            partidasMap, this::getEstimuloCodigoPostal, pdvFlag);
    // One payment covers every selected account, which must all belong to one client. On save each
    // account in buildCobro's sorted list is reread and replaced before the stamping prompt.
    if (dialog.loadCobro(dto, invoices)) {
      // Replace pojo in table to update data
      for (CuentaPorCobrarDto cxc : existentesAfectadas) {
        // Reload pojo and update in table
        CuentaPorCobrarDto updatedDto = getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cxc.getId()));
        // Replace pojo in table to update data
        getTable().getPojoModel().updatePojo(updatedDto);
      }
      // The selection is cleared only after the rows have been replaced.
      getTable().clearSelection();
      // Warning log
      if (hayCancelada) {
        JOptionPane.showMessageDialog(getWindow(),
            "Alguna CxC no tiene CFDI emitido o éste no ha sido timbrado, no se puede crear el CFDI de Pago",
            "Información", JOptionPane.INFORMATION_MESSAGE);
      } else if (hayFormaDePagoDiferente) {
        JOptionPane.showMessageDialog(getWindow(),
            "Alguna CxC es de un CFDI con método PUE, no se puede crear el CFDI de Pago",
            "Información", JOptionPane.INFORMATION_MESSAGE);
      } else {
        // Ask to stamp
        String[] options = {"Solo Timbrar", "Timbrar y Enviar por Correo", "Cancelar"};
        // Same choices as individual capture, except the third button reads "Cancelar"; only
        // options 0 and 1 stamp.
        int n =
            JOptionPane.showOptionDialog(getWindow(), "El Cobro ha sido realizado, ¿Desea Timbrarlo?",
                "Timbrar Pago del Cliente", JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        boolean timbrar = false;
        boolean correo = false;
        if (n == 0) {
          timbrar = true;
        } else if (n == 1) {
          timbrar = true;
          correo = true;
        }
        if (timbrar) {
          timbrarCobro(dialog.getCobroId(), correo,
              pojo -> PagoCfdiBuilder.buildPagoCfdi40(catalogCache, getAppContext(), Arrays.asList(pojo)));
        }
      }
    }
  }

  /**
   * Opción de menú para importar un factoraje desde excel
   */
  final void importFactoraje() {
    // Get payment info
    CuentaPorCobrarDto cxc = getSelectedDto();
    // Accounts with nothing outstanding (zero or negative saldo) and sale-ticket accounts are
    // rejected before any file is requested.
    if (NumericUtils.lteZero(cxc.getSaldo())) {
      throw new RuntimeException("No existe saldo pendiente de la cuenta");
    }
    if (cxc.getVentaId() > 0) {
      throw new RuntimeException(
          "Ésta opción no esta disponible para CxC provenientes de ventas a crédito desde el PDV");
    }
    // The peso check is passed to the importer together with the account's total, paid amount,
    // currency and concept.
    boolean pesos = CfdiReportUtils.isPesoAmount(cxc.getMoneda(), cxc.getTipoCambio());

    // Search for excel file
    List forms = CobroRealizadoExcel.importCobros(getWindow(),
        getCatalogoDao(), getAccountingItems(), cxc.getTotal(), cxc.getPagado(),
        cxc.getMoneda(), null, cxc.getConcepto(), pesos, true);
    // A null result ends quietly, while an empty list throws below. Imported payments are saved
    // for this one account through updateCobros, and only its row is refreshed.
    if (forms == null) {
      return;
    }

    // Validate file has at least one item
    if (forms.size() == 0) {
      throw new RuntimeException("El archivo de excel no contiene ningún cobro");
    }

    // No error, so continue
    getRecordService().updateCobros(cxc.getId(), forms);

    // Reload pojo and update in table
    CuentaPorCobrarDto updatedDto = getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cxc.getId()));
    // Replace pojo in table to update data
    getTable().getPojoModel().updatePojo(updatedDto);

    // Update table to reflect changes
    SwingHelper.reselectSelectedRows(getTable());
  }

  /**
   * Passes true, the same value importFactoraje gives as the last argument of importCobros.
   */
  final void downloadExcelTemplate() {
    CobroRealizadoExcel.createTemplate(true);
  }

  /**
   * Opción de menú para capturar un factoraje
   */
  final void captureFactoraje() {
    // Get payment info
    Object[] datos = buildCobro(getSelectedDtos());
    // Get data
    CobroRealizadoDto dto = (CobroRealizadoDto)datos[0];
    // Same payment preparation and array positions as captureCobro.
    List<CuentaPorCobrarMovimientoDto> invoices = (List<CuentaPorCobrarMovimientoDto>)datos[1];
    Map<Integer, CuentaPorCobrarDto> cuentasMap = (Map<Integer, CuentaPorCobrarDto>)datos[2];
    Map<Integer, List<CfdiImpuestoDto>> impuestosMap = (Map<Integer, List<CfdiImpuestoDto>>)datos[3];
    Map<Integer, List<PartidaIngresoDto>> partidasMap =
        (Map<Integer, List<PartidaIngresoDto>>)datos[4];
    List<CuentaPorCobrarDto> existentesAfectadas = (List<CuentaPorCobrarDto>)datos[5];
    boolean hayFormaDePagoDiferente = (Boolean)datos[6];
    boolean hayCancelada = (Boolean)datos[7];

    // Update pagos for the factorage
    for (CuentaPorCobrarMovimientoDto m : invoices) {
      // Each movement starts with the factor-paid amount equal to the amount paid and with zero
      // commissions; the factoraje dialog receives these starting values.
      m.setImportePagadoFactor(m.getImportePagado());
      m.setImporteComisionesFactor(NumericUtils.ZERO);
    }

    // Create dialog with the account info
    boolean pdvFlag = isRedondearImportes();
    CobroFactorajeDialog dialog =
        new CobroFactorajeDialog(getWindow(), getCompanyService(), getCatalogoDao(),  getRecordService(),
            getRfcEmpresa(), getAccountingItems(), cuentasMap, catalogCache.getMonedas(), impuestosMap,
            partidasMap, this::getEstimuloCodigoPostal,
            pdvFlag);
    // This dialog's loadCobro takes a third argument, passed as null.
    if (dialog.loadCobro(dto, invoices, null)) {
      // Replace pojo in table to update data
      for (CuentaPorCobrarDto cxc : existentesAfectadas) {
        // Reload pojo and update in table
        CuentaPorCobrarDto updatedDto = getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cxc.getId()));
        // Replace pojo in table to update data
        getTable().getPojoModel().updatePojo(updatedDto);
      }
      getTable().clearSelection();
      // Warning log
      if (hayCancelada) {
        JOptionPane.showMessageDialog(getWindow(),
            "Alguna CxC no tiene CFDI emitido o éste no ha sido timbrado, no se puede crear el CFDI de Pago",
            "Información", JOptionPane.INFORMATION_MESSAGE);
      } else if (hayFormaDePagoDiferente) {
        JOptionPane.showMessageDialog(getWindow(),
            "Alguna CxC es de un CFDI con método PUE, no se puede crear el CFDI de Pago",
            "Información", JOptionPane.INFORMATION_MESSAGE);
      } else {
        // Ask to stamp
        String[] options = {"Solo Timbrar", "Timbrar y Enviar por Correo", "Cancelar"};
        int n =
            JOptionPane.showOptionDialog(getWindow(), "El Cobro ha sido realizado, ¿Desea Timbrarlo?",
                "Timbrar Pago del Factor", JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        boolean timbrar = false;
        boolean correo = false;
        if (n == 0) {
          timbrar = true;
        } else if (n == 1) {
          timbrar = true;
          correo = true;
        }
        if (timbrar) {
          // Stamping uses the factoraje builder, which receives the single cobro instead of a
          // list.
          timbrarCobro(dialog.getCobroId(), correo,
              pojo -> PagoCfdiBuilder.buildFactorajePagoCfdi(catalogCache, getAppContext(), pojo));
        }
      }
    }
  }

  /**
   * Stamps a saved payment as a payment CFDI. The provider builds the data map from the reloaded
   * cobro, and the complement panel is initialized with its entries. Only if that succeeds is the
   * invoice reread and a StampAndMailTask started with the correo flag. The thread starts before
   * the text dialog is shown, and that dialog is passed to the task.
   */
  private void timbrarCobro(int id, boolean correo,
      Function<CobroRealizadoDto, Map<String, Object>> pojoDataProvider) {
    // Get the payment complement data
    Map<String, Object> data = pojoDataProvider.apply(getCatalogoDao()
        .findCobroRealizado(FilterBuilders.byId(id)));
    // The provider's map must contain the keys "ingreso", "partidas", "otros", "sucursales",
    // "series" and "clientes"; a missing key gives null here.
    IngresoDto af = (IngresoDto)data.get("ingreso");
    List cs = (List)data.get("partidas");
    Map map = (Map)data.get("otros");
    List sucursales = (List)data.get("sucursales");
    List series = (List)data.get("series");
    List clientes = (List)data.get("clientes");
    // No error so continue, stamp ingreso
    PaymentComplementPanel dialog =
        new PaymentComplementPanel(getWindow(), catalogCache, af, cs, map,
            sucursales, clientes, series);
    dialog.setTitle("Comprobante Emitido");
    dialog.setFormTitle("Agregar Pago 4.0");
    dialog.setHeaderDescription("Rellene la información requerida");
    // Check if added
    if (!dialog.initialize()) {
      // False from initialize ends the method without stamping.
      return;
    }

    // Load invoice data
    IngresoDto ingresoDto =
        getCatalogoDao().findIngreso(toList(eq("e.id", af.getId())));

    // Create progress dialog and its thread
    TextAreaDialog dialog2 = new TextAreaDialog(getWindow());
    // The invoice handed to the task was reread by the id of the map's ingreso after the panel
    // initialized, not taken from the map itself.
    dialog2.setTitle("Timbrado");
    dialog2.setFormTitle("Timbrado");
    dialog2.setHeaderDescription("Timbrado de comprobantes");
    Thread thread = new Thread(new StampAndMailTask(this, dialog2, ingresoDto, correo));
    thread.setName("TimbrarThread");
    thread.start();

    // Show progress dialog
    dialog2.showDialog();
  }

  /**
   * Shows the payments and discounts of the selected account in one table. Payments are ordered by
   * payment date, and discounts, ordered by their own date, are appended after them rather than
   * interleaved.
   */
  final void showCobros() {
    // Get selected account
    CuentaPorCobrarDto cuentaPorCobrarDto = getSelectedDto();

    // Load payments of the account
    List<CuentaPorCobrarMovimientoDto> invoices = getCatalogoDao().findCuentasPorCobrarMovimiento(
        FilterBuilders.eq("e.cuenta_id", cuentaPorCobrarDto.getId()),
        toList(Order.asc("cob.fechapago")), -1, -1);

    // Load applied discounts
    List<CuentaPorCobrarCreditoDto> descuentos = getCatalogoDao()
        .findCuentasPorCobrarCredito(FilterBuilders.eq("e.cuentadebito_id", cuentaPorCobrarDto.getId()),
            toList(Order.asc("cud.fecha")), -1, -1);

    // Add discounts to payment list
    for (CuentaPorCobrarCreditoDto p : descuentos) {
      CuentaPorCobrarMovimientoDto dto = new CuentaPorCobrarMovimientoDto();
      dto.setCobroRealizadoFecha(p.getCuentaCreditoFecha());
      dto.setCobroRealizadoForma("Descuento");
      dto.setCobroRealizadoNumeroOperacion(p.getCuentaCreditoConcepto());
      // Discount amounts are negated, so a 250 discount shows as -250. The Forma column reads
      // "Descuento" and No. Operación shows the concept of the crediting account.
      dto.setCobroRealizadoMonto(p.getImporte().negate());
      dto.setCobroRealizadoMoneda(p.getCuentaCreditoMoneda());
      // Add to list
      invoices.add(dto);
    }

    // Show table with them
    PojoTable pojoTable = new PojoTable(CuentaPorCobrarMovimientoDto.class,
        new PojoColumn[] {
            new DefaultPojoColumn("cobroRealizadoConcepto", "Concepto"),
            new DefaultPojoColumn("cobroRealizadoFecha", "Fecha", "Fecha del cobro",
                of(FormatUtils.SimpleDateFormat)),
            new DefaultPojoColumn("cobroRealizadoForma", "Forma", "Forma de pago"),
            new DefaultPojoColumn("cobroRealizadoNumeroOperacion", "No. Operación",
                "Indica el número de operacion en el cobro o el concepto de cuenta de descuento"),
            new DefaultPojoColumn("cobroRealizadoMonto", "Monto", "Monto del cobro",
                of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("cobroRealizadoMoneda", "Moneda", "Moneda"),
            new DefaultPojoColumn("cobroRealizadoTipoCambio", "T.C.",
                "Tipo de cambio cuando la moneda no es pesos mexicanos"),
            new DefaultPojoColumn("cobroRealizadoPoliza", "Póliza",
                "Indica la póliza de ingreso para este cobro"),
            new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de cobro o parcialidad"),
            new DefaultPojoColumn("saldoAnterior", "SaldoAnt",
                "Saldo de la cuenta anterior al pago en su moneda",
                of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("importePagado", "ImpPag",
                "Importe pagado de la cuenta en su moneda",
                of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("saldoInsoluto", "SaldoIns",
                "Saldo insoluto de la cuenta en su moneda",
                of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("cobroRealizadoEmitidoSerieFolio", "REP Serie/Folio",
                "Serie y folio del CFDI de Pago generado por este cobro"),
            new DefaultPojoColumn("cobroRealizadoEmitidoUuid", "REP UUID",
                "UUID del CFDI de Pago generado por este cobro"),

        },
        false, true);

    // Create dialog
    SingleTableDialog dialog =
        new SingleTableDialog(getWindow(), pojoTable);
    dialog.setTitle("Cobros y Descuentos");
    dialog.setFormTitle("Cuenta: " + cuentaPorCobrarDto.getConcepto());
    dialog.setHeaderDescription("Listado de cobros y descuentos aplicados");
    dialog.buildLayout();
    dialog.setSize(900, 400);

    // Add payments to table
    dialog.showWithItems(invoices);
  }

  final void showPartidas() {
    // Get selected
    List<CuentaPorCobrarDto> cuentas = getSelectedDtos();
    // Lines are collected for every selected account, and the dialog also receives how many
    // accounts they came from.
    List<PartidaIngresoDto> partidas = collectPartidas(cuentas);

    // Show dialog
    new EmittedLinesDialog(getWindow()).loadLines(cuentas.size(), partidas);
  }

  /**
   * Carga la lista de partidas de ingreso de las cuentas por cobrar
   * @param cuentas       Listado de cuentas por cobrar
   * @return              Listado de partidas
   */
  private List<PartidaIngresoDto> collectPartidas(List<CuentaPorCobrarDto> cuentas) {
    // Splits accounts by source: those with a sale are handled by sale id, the rest by invoice id.
    List<Integer> ingresoIds = new ArrayList<>();
    List<Integer> ventaIds = new ArrayList<>();
    Map<Integer, CuentaPorCobrarDto> cxcMap = new HashMap<>();
    for (CuentaPorCobrarDto cuentaPorCobrarDto : cuentas) {
      // cxcMap is keyed by sale id so each ticket group below can find its account; if two
      // accounts share a sale id, the later one wins.
      if (cuentaPorCobrarDto.getVentaId() > 0) {
        // Add to list
        ventaIds.add(cuentaPorCobrarDto.getVentaId());
        // Create map for search
        cxcMap.put(cuentaPorCobrarDto.getVentaId(), cuentaPorCobrarDto);
      } else {
        ingresoIds.add(cuentaPorCobrarDto.getIngresoId());
      }
    }

    // Get list of emitted items
    List<PartidaIngresoDto> partidas = new ArrayList<>();
    // All invoice lines come from one query ordered by person name, expedition date and
    // description. An empty id list skips the query.
    if (ingresoIds.size() > 0) {
      List<Filter> filtros = toList(FilterFactory.in("e.ingreso_id", ingresoIds));
      List<Order> orders =
          toList(Order.asc("p.nombre"), Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion"));
      partidas.addAll(getCatalogoDao().findPartidasIngresoPaginadas(filtros, orders, -1, -1));
    }
    // Sale products come from one query and are grouped by sale id.
    if (ventaIds.size() > 0) {
      // Get ticket lines of the accounts
      List<ProductoVentaDto> list =
          getCatalogoDao().findProductosVenta(FilterBuilders.in("e.venta_id", ventaIds), null, -1, -1);
      // Group by key
      Map<Integer, List<ProductoVentaDto>> salesMap =
          list.stream().collect(Collectors.groupingBy(p -> p.getVentaId(),
              Collectors.toList()));
      // Foreach element in map to calculate
      for (Integer key : salesMap.keySet()) {
        // Groups are visited in the map's iteration order, which is not sorted, and appended after
        // all invoice lines.
        List<PartidaIngresoDto> partidaIngresoDtos = CfdiReportUtils.toPartidas(salesMap.get(key));
        // Set client data of account manually
        CuentaPorCobrarDto cuentaPorCobrarDto = cxcMap.get(key);
        // Each converted line receives the client name and RFC of the account for that sale.
        partidaIngresoDtos.stream().forEach(p -> {
          p.setPersonaNombre(cuentaPorCobrarDto.getClienteNombre());
          p.setPersonaRfc(cuentaPorCobrarDto.getClienteRfc());
        });
        // Add to list
        partidas.addAll(partidaIngresoDtos);
      }
    }
    // Empty input returns an empty list without running any query.
    return partidas;
  }

}
