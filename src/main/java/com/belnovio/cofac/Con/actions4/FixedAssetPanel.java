/*
 * Swing panel that shows a paged, filterable table of fixed assets (ActivoFijoDto) and drives each
 * stage of an asset's life from its buttons: adding and editing, starting or cancelling
 * depreciation, the immediate-deduction expense and its inflation update, and disposal. Table
 * pages come from CatalogoDao through countPojos and loadPojos, while state changes go through the
 * RecordService returned by getDepreciacionService. Many operations act on the single selected
 * row, ask for confirmation, call the service, then re-read the asset from CatalogoDao and replace
 * it in the table model, often reselecting it afterwards. The list of accounting items is cached
 * in accountCodes for the add and edit dialogs and dropped whenever the data is reloaded.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.Polizas.actions.ActivoFijoDepreciacionDialog;
import com.belnovio.cofac.Con.Polizas.actions.ActivoFijoDialog;
import com.belnovio.cofac.Con.Polizas.actions.BajaActivoFijoDialog;
import com.belnovio.cofac.Con.Polizas.actions.DepreciationType;
import com.belnovio.cofac.Con.Polizas.actions.ExpenseDialog;
import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class FixedAssetPanel extends PojoPagedPanel<ActivoFijoDto> {
   /**
    * Lazily filled cache of accounting items shared by the add and edit dialogs; null means "not
    * loaded yet", and reloadData resets it to null so the next dialog fetches a fresh list.
    */
   List<String> accountCodes;
   JComboBox typeCombo;
   JComboBox monthCombo;

   public FixedAssetPanel() {
      super(false, true);
   }

   /**
    * Every depreciation, expense and disposal call in this panel goes through this same
    * RecordService, so changing what it returns changes all of them at once.
    */
   RecordService getDepreciacionService() {
      return this.getRecordService();
   }

   @Override
   public String getTitle() {
      return "Contabilidad \u00bb Depreciación de Activos Fijos";
   }

   @Override
   public String getDescription() {
      return "Administra el catálogo de activos fijos junto con sus depreciaciones y la contabilización de éstas";
   }

   @Override
   protected String getAddDescription() {
      return "Agregar nuevo Activo Fijo";
   }

   @Override
   public String getEditDescription() {
      return "Modificar información del Activo Fijo seleccionado";
   }

   @Override
   public String getDeleteDescription() {
      return "Eliminar el Activo Fijo seleccionado";
   }

   @Override
   protected JPanel createButtonPanel(JPanel rightPanel) {
      // Groups the two immediate-deduction buttons under a bold heading so they sit together as
      // one unit in the main button row.
      JPanel deduccionInmediataPanel = new JPanel(new MigLayout("insets 0"));
      deduccionInmediataPanel.add(GuiUtils.createBoldLabel("Deducción Inmediata"), "span, wrap");
      deduccionInmediataPanel.add(GuiUtils.createButton(new DeductionMenuAction(this)));
      deduccionInmediataPanel.add(GuiUtils.createButton(new UpdateDropDownAction(this)));
      JPanel leftPanel = new JPanel(new MigLayout("insets 0"));
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
      // In the Swing constructor, 1 is SwingConstants.VERTICAL; the MigLayout constraint "growy"
      // stretches the separator to the full row height.
      leftPanel.add(new JSeparator(1), "growy");
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(this))));
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
      leftPanel.add(new JSeparator(1), "growy");
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActivateDepreciationAction(this))));
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeactivateAssetAction(this))));
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DepreciationAction(this))));
      leftPanel.add(new JSeparator(1), "growy");
      leftPanel.add(deduccionInmediataPanel);
      leftPanel.add(new JSeparator(1), "growy");
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RetirementMenuAction(this))));
      leftPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new WriteOffMenuAction(this))));
      // The empty label takes all spare width, which pushes the navigator toggle that follows to
      // the right edge of the row.
      leftPanel.add(new JLabel(), "width 100%");
      // The toggle needs the content component to be a JSplitPane, because it is cast here; any
      // other content component would fail with a ClassCastException when the button panel is
      // built.
      leftPanel.add(
         GuiUtils.reporteForm(
            new JToggleButton(
               new NavigatorFilterAction(
                  this, (JSplitPane)this.getContentComponent(), this.getTablePanel(), this.getSearchPanel()
               )
            )
         )
      );
      return leftPanel;
   }

   @Override
   protected PojoTable createTable() {
      // Each DefaultPojoColumn binds an ActivoFijoDto property to a header and an optional tooltip
      // and renderer; dates use the simple date format and amounts, percentages and INPC use
      // six-digit formatting. The póliza-of-disposal column exports as three fields: ejercicio,
      // periodo and numero.
      PojoTable pojoTable = new PojoTable(
         ActivoFijoDto.class,
         new PojoColumn[]{
            new DefaultPojoColumn("folio", "Folio"),
            new DefaultPojoColumn("alias", "Alias"),
            new DefaultPojoColumn("descripcion", "Descripcion"),
            new DefaultPojoColumn("marca", "Marca"),
            new DefaultPojoColumn("modelo", "Modelo"),
            new DefaultPojoColumn("serie", "Serie"),
            new DefaultPojoColumn("tipoBien", "Tipo", "Tipo de bien según la LISR"),
            new DefaultPojoColumn("aplicaPara", "Aplica Para", "Régimen fiscal al que aplica éste activo fijo"),
            new DefaultPojoColumn("deducible", "Deducible", "Indica la deducibilidad del activo fijo"),
            new DefaultPojoColumn("observaciones", "Observaciones"),
            new DefaultPojoColumn(
               "fechaAdquisicion", "Adquisición", "Fecha de adquisición", CellRendererFactory.of(FormatUtils.SimpleDateFormat)
            ),
            new DefaultPojoColumn(
               "inpcAdquisicion", "INPC", "INPC de adquisición", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)
            ),
            new DefaultPojoColumn(
               "inicioDepreciacion", "Inicio", "Inicio de depreciación", CellRendererFactory.of(FormatUtils.SimpleDateFormat)
            ),
            new DefaultPojoColumn(
               "porcentajeDepreciacion",
               "% Dep",
               "Porcentaje de depreciación anual",
               CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)
            ),
            new DefaultPojoColumn(
               "finDepreciacion", "Término", "Fecha de término para la depreciación", CellRendererFactory.of(FormatUtils.SimpleDateFormat)
            ),
            new DefaultPojoColumn("moi", "MOI", "Monto original de la inversión", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("topeFiscal", "Tope", "Tope fiscal en caso de que exista", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn(
               "deduccionInmediata",
               "% Inm",
               "Porcentaje de deducción inmediata",
               CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)
            ),
            new DefaultPojoColumn(
               "pagoMonto", "Egr Inm", "Monto del egreso fiscal por deducción inmediata", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)
            ),
            new DefaultPojoColumn(
               "inflacionMonto", "Act Inm", "Actualización por deducción inmediata", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)
            ),
            new DefaultPojoColumn("fechaBaja", "Baja", "Fecha de baja del activo"),
            new DefaultPojoColumn("motivoBaja", "Motivo", "Motivo de la baja"),
            new ColumnBuilder("polizaBaja", "Pol Baja", "Póliza donde se dió de baja el activo fijo en la contabilidad")
               .setExportFields(new String[]{"pb.ejercicio", "pb.periodo", "pb.numero"})
         },
         true,
         true
      );
      // The three colors are passed to StatusRowColorer in the order green, red, amber, and that
      // order must be kept if the constructor arguments change.
      Color amber = new Color(16764006);
      Color green = new Color(10092441);
      Color red = new Color(16737894);
      pojoTable.setCellColorer(new StatusRowColorer(this, pojoTable, green, red, amber));
      return pojoTable;
   }

   @Override
   protected List<FilterPropertyWrapper> createFilters() {
      // Every filter is a free-text match on an "e."-qualified column, which is the same alias
      // used by the queries elsewhere in this panel, such as e.activofijo_id and e.fecha.
      List<FilterPropertyWrapper> filters = new ArrayList<>();
      filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("e.folio", this)));
      filters.add(new FilterPropertyWrapper("Alias", new TextFilterProperty("e.alias", this)));
      filters.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
      filters.add(new FilterPropertyWrapper("Observaciones", new TextFilterProperty("e.observaciones", this)));
      return filters;
   }

   @Override
   protected void reloadData() {
      // The cache is cleared before the parent reload, so accounts added since the last load show
      // up in the next add or edit dialog.
      this.accountCodes = null;
      super.reloadData();
   }

   /**
    * Loads the accounting items only on the first call after a reload; later calls reuse the
    * cached list.
    */
   private void loadAccountCodes() {
      if (this.accountCodes == null) {
         this.accountCodes = this.getAccountingItems();
      }
   }

   @Override
   protected void onAdd() {
      // The account list must be loaded before the dialog is built, because the dialog receives
      // the field value as it is at this moment.
      this.loadAccountCodes();
      ActivoFijoDialog dlg = new ActivoFijoDialog(
         this.getWindow(), this.getCompanyService(), this.getCatalogoDao(), this.getDepreciacionService(), this.accountCodes
      );
      dlg.setFormDescription("Agregar Activo Fijo");
      // populate(null) opens the dialog in create mode and returns true only when the asset was
      // saved; on cancel the table is left unchanged.
      if (dlg.populate(null)) {
         int fixedAssetId = dlg.getFixedAssetId();
         // The saved asset is re-read by its new id so that columns computed when saving appear in
         // the inserted row instead of what the dialog holds.
         ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(fixedAssetId));
         this.getTable().getPojoModel().insertPojo(ret);
         // After the new row is inserted, refresh makes the table redraw it.
         this.refresh();
      }
   }

   @Override
   protected void onDoubleClick() {
      ActivoFijoDto selectedDto = this.getSelectedDto();
      this.loadAccountCodes();
      ActivoFijoDialog dlg = new ActivoFijoDialog(
         this.getWindow(), this.getCompanyService(), this.getCatalogoDao(), this.getDepreciacionService(), this.accountCodes
      );
      dlg.setFormDescription("Modificar Activo Fijo");
      // populate with the selected row opens edit mode; when it succeeds the stored record
      // replaces the old row object in the model, and the selection is left as it is.
      if (dlg.populate(selectedDto)) {
         ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(selectedDto.getId()));
         this.getTable().getPojoModel().updatePojo(ret);
      }
   }

   @Override
   protected void deleteSelected() {
      ActivoFijoDto selectedDto = this.getSelectedDto();
      // Any answer other than OK, including closing the window, aborts without touching the
      // service or the table.
      if (JOptionPane.showConfirmDialog(this.getWindow(), "Desea eliminar el Activo Fijo seleccionado", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
         return;
      }
      // The service call comes first; the row is removed from the model and the data refreshed
      // only after it returns, so an exception leaves the row on screen.
      this.getDepreciacionService().cancelActivoFijo(selectedDto.getId());
      this.getTable().getPojoModel().deletePojo(selectedDto);
      this.refreshData();
   }

   @Override
   protected int countPojos(List<Filter> filters) {
      // Count and load share the same filter list, so the total pages match the rows that
      // loadPojos returns.
      return this.getCatalogoDao().countActivosFijosAlternos(filters);
   }

   @Override
   protected List<ActivoFijoDto> loadPojos(List<Filter> filters, List<Order> orders, int index, int size) {
      // The DAO takes size before index, which is the reverse of this method's parameter order;
      // swapping them would request the wrong page.
      return this.getCatalogoDao().findActivosFijos(filters, orders, size, index);
   }

   /**
    * Starts depreciation after confirmation and refreshes the row. It
    * then opens the depreciation dialog through showDepreciation, which reads the reselected row.
    */
   final void startDepreciation() {
      // The row is captured before the confirmation dialog, so its id is the one that was selected
      // when the action was started.
      ActivoFijoDto dto = this.getSelectedDto();
      if (JOptionPane.showConfirmDialog(this.getBusinessContext(), "¿Desea comenzar el proceso de depreciación?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
         return;
      }
      // After the service call, the asset is re-read and put back into the model before
      // showDepreciation runs, so the dialog works on the updated state rather than on the stale
      // dto.
      this.getDepreciacionService().closeActivoFijo(dto.getId());
      ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(dto.getId()));
      this.getTable().getPojoModel().updatePojo(ret);
      SwingHelper.reselectSelectedRows((JTable)this.getTable());
      this.showDepreciation();
   }

   /**
    * Cancels depreciation for the selected asset after confirmation, then refreshes the row from
    * CatalogoDao.
    */
   final void cancelDepreciation() {
      ActivoFijoDto dto = this.getSelectedDto();
      if (JOptionPane.showConfirmDialog(this.getBusinessContext(), "¿Desea cancelar la depreciación?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
         return;
      }
      this.getDepreciacionService().cancelDepreciacion(dto.getId());
      ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(dto.getId()));
      this.getTable().getPojoModel().updatePojo(ret);
      // Unlike the other state changes here, which reselect the row, this one leaves no row
      // selected afterwards.
      this.getTable().clearSelection();
   }

   /**
    * Builds the depreciation dialog for the selected row; it fetches the accounting items directly
    * instead of going through the accountCodes cache, so it always gets the current list.
    */
   final void showDepreciation() {
      ActivoFijoDto dto = this.getSelectedDto();
      new ActivoFijoDepreciacionDialog(
            this.getWindow(),
            this.getCompanyService(),
            this.getCatalogoDao(),
            this.getDepreciacionService(),
            this.getSessionContext(),
            dto,
            this.getAccountingItems()
         )
         .showDialog();
   }

   /**
    * Prepares an immediate-deduction expense for the selected asset and opens it in ExpenseDialog;
    * the row is refreshed only when the dialog reports that the expense was saved.
    */
   final void addImmediateDeductionExpense() {
      ActivoFijoDto dto = this.getSelectedDto();
      // The tax base is the fiscal cap when one is set and the original investment (MOI)
      // otherwise; the deduction percentage is then applied to that base.
      BigDecimal baseImponible = dto.getTopeFiscal() != null ? dto.getTopeFiscal() : dto.getMoi();
      BigDecimal monto = NumericUtils.bgAmountOfPercent(baseImponible, dto.getDeduccionInmediata());
      // The same rounded amount goes into both monto and montoMxn, because the expense currency is
      // fixed to MXN below.
      BigDecimal pagoImpuesto = CfdiReportUtils.round2(monto);
      PagoRealizadoDto pago = new PagoRealizadoDto();
      pago.setConcepto("Deducción Inmediata del Activo " + dto.getFolio() + " (" + dto.getDescripcion() + ")");
      pago.setAplicaPara(dto.getAplicaPara());
      pago.setDeducible(dto.getDeducible());
      // The expense is dated at the start of depreciation, whereas the inflation-update expense is
      // dated on the first of December of that year.
      pago.setFechaPago(dto.getInicioDepreciacion());
      pago.setMoneda("MXN");
      // The payment form starts as the catalog's "to be defined" key, so the user picks the real
      // form in the dialog.
      pago.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
      pago.setMonto(pagoImpuesto);
      pago.setMontoMxn(pagoImpuesto);
      ExpenseDialog pagoDlg = new ExpenseDialog(this.getWindow(), this.getDepreciacionService(), CollectionUtils.toList(new String[]{dto.getAplicaPara()}));
      // The expense is tied to this asset through its id and the DeduccionInmediata type; the only
      // account offered is the asset's own aplicaPara regime.
      if (pagoDlg.loadPago(DepreciationType.DeduccionInmediata, dto.getId(), pago)) {
         ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(dto.getId()));
         this.getTable().getPojoModel().updatePojo(ret);
         SwingHelper.reselectSelectedRows((JTable)this.getTable());
      }
   }

   /**
    * Reopens the stored immediate-deduction expense, looked up by the asset's pagoId, so the user
    * can edit it; the row is re-read only if the dialog saves.
    */
   final void editImmediateDeductionExpense() {
      ActivoFijoDto dto = this.getSelectedDto();
      PagoRealizadoDto pagoPagoImpuesto = this.getCatalogoDao().findPagoRealizado(FilterBuilders.byId(dto.getPagoId()));
      ExpenseDialog dlg = new ExpenseDialog(this.getWindow(), this.getDepreciacionService(), CollectionUtils.toList(new String[]{dto.getAplicaPara()}));
      if (dlg.loadPago(DepreciationType.DeduccionInmediata, dto.getId(), pagoPagoImpuesto)) {
         ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(dto.getId()));
         this.getTable().getPojoModel().updatePojo(ret);
      }
   }

   /**
    * Deletes the immediate-deduction expense through closePagoRealizado after confirmation.
    */
   final void deleteImmediateDeductionExpense() {
      ActivoFijoDto dto = this.getSelectedDto();
      if (JOptionPane.showConfirmDialog(this.getBusinessContext(), "¿Desea eliminar el egreso por deducción inmediata?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
         != JOptionPane.OK_OPTION) {
         return;
      }
      this.getDepreciacionService().closePagoRealizado(dto.getPagoId());
      // Instead of querying again, the row is updated locally: pagoId 0 and a null pagoMonto mark
      // that the asset no longer has an expense.
      dto.setPagoId(0);
      dto.setPagoMonto(null);
      this.getTable().getPojoModel().updatePojo(dto);
      SwingHelper.reselectSelectedRows((JTable)this.getTable());
   }

   /**
    * Computes the inflation update on the immediate deduction and offers it as a separate expense
    * of type DeduccionInmediataActualizacion.
    */
   final void addInflationUpdateExpense() {
      ActivoFijoDto dto = this.getSelectedDto();
      // The acquisition INPC is the divisor of the update factor below, so when it is missing it
      // is filled from calculateDepreciacion and pushed into the row before use.
      if (dto.getInpcAdquisicion() == null) {
         dto.setInpcAdquisicion(this.getDepreciacionService().calculateDepreciacion(dto.getId()));
         this.getTable().getPojoModel().updatePojo(dto);
      }

      // Move to the last month of the first half of the period from the start of depreciation to December
      LocalDate termino = LocalDateUtils.toLocalDate(dto.getInicioDepreciacion());
      LocalDate fin = LocalDate.of(termino.getYear(), Month.DECEMBER, 1);
      // MONTHS.between counts only whole months up to the first of December, plus one. A start on
      // the 1st of January gives 11 + 1 = 12, and the date moves 12 / 2 - 1 = 5 months, to June; a
      // start on the 1st of March gives 10 and moves 4, to July; a start on the 15th of January
      // gives 10 + 1 = 11 and moves 4, to the 15th of May.
      long MMParcial = ChronoUnit.MONTHS.between(termino, fin) + 1L;
      // With three or fewer months (for example a start on the 1st of October gives 3), the start
      // month itself is used.
      if (MMParcial > 3L) {
         termino = termino.plusMonths(MMParcial / 2L - 1L);
      }

      // monthNameByIndex is zero-based while getMonthValue runs from 1 to 12, hence the minus one.
      String tmods = CatalogConstants.monthNameByIndex(termino.getMonthValue() - 1);
      InpcDto inpc = this.getCompanyService().findInpcByMonth(YearMonth.from(termino));
      // Without a captured INPC for that month the update cannot be computed, so the whole
      // operation stops with a message naming the month before any expense is built.
      if (inpc == null) {
         throw new RuntimeException("El INPC del ultimo mes de la primera mitad (" + tmods + ") no ha sido capturado");
      } else {
         BigDecimal baseImponible = dto.getTopeFiscal() != null ? dto.getTopeFiscal() : dto.getMoi();
         BigDecimal monto = NumericUtils.bgAmountOfPercent(baseImponible, dto.getDeduccionInmediata());
         BigDecimal pagoImpuesto = CfdiReportUtils.round2(monto);
         // The update factor is INPC(chosen month) / INPC(acquisition), rounded to six decimals
         // before it is multiplied. For example, with a deduction of 1000.00 and a factor of 1.025
         // the product is 1025.00.
         BigDecimal factor = NumericUtils.bgDivide(inpc.getInpc(), dto.getInpcAdquisicion());
         BigDecimal multipliedMonto = NumericUtils.bgMuliply(pagoImpuesto, NumericUtils.bgRound(factor, 6));
         // Only the excess over the original deduction is the expense: 1025.00 - 1000.00 gives an
         // update of 25.00, rounded to two decimals.
         BigDecimal actualizacion = NumericUtils.bgRound(CfdiReportUtils.subtractAmounts(multipliedMonto, new BigDecimal[]{pagoImpuesto}), 2);
         PagoRealizadoDto pago = new PagoRealizadoDto();
         pago.setConcepto(
            "Deducción Inmediata por Actualiación del Activo " + dto.getFolio() + " (" + dto.getDescripcion() + ")"
         );
         pago.setAplicaPara(dto.getAplicaPara());
         pago.setDeducible(dto.getDeducible());
         // Dated on the first of December of the year depreciation started, using the same fin
         // that bounded the month count.
         pago.setFechaPago(LocalDateUtils.fromLocalDate(fin));
         pago.setMoneda("MXN");
         pago.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
         pago.setMonto(actualizacion);
         pago.setMontoMxn(actualizacion);
         // The comment records the month and INPC used, so the stored expense shows how its amount
         // was derived.
         pago.setComentarios("Último mes primera mitad: " + tmods + ", INPC: " + FormatUtils.MillionFormatSixDigits.format(inpc.getInpc()));
         ExpenseDialog dlg = new ExpenseDialog(this.getWindow(), this.getDepreciacionService(), CollectionUtils.toList(new String[]{dto.getAplicaPara()}));
         if (dlg.loadPago(DepreciationType.DeduccionInmediataActualizacion, dto.getId(), pago)) {
            ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(dto.getId()));
            this.getTable().getPojoModel().updatePojo(ret);
            SwingHelper.reselectSelectedRows((JTable)this.getTable());
         }
      }
   }

   /**
    * Reopens the stored inflation-update expense, looked up by inflacionId, and refreshes the row
    * from CatalogoDao after a successful save.
    */
   final void reapplyInflationDeduction() {
      ActivoFijoDto dto = this.getSelectedDto();
      PagoRealizadoDto payment = this.getCatalogoDao().findPagoRealizado(FilterBuilders.byId(dto.getInflacionId()));
      ExpenseDialog dlg = new ExpenseDialog(this.getWindow(), this.getDepreciacionService(), CollectionUtils.toList(new String[]{dto.getAplicaPara()}));
      if (dlg.loadPago(DepreciationType.DeduccionInmediataActualizacion, dto.getId(), payment)) {
         ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(dto.getId()));
         this.getTable().getPojoModel().updatePojo(ret);
      }
   }

   /**
    * Deletes the inflation-update expense after confirmation; as with the immediate deduction, the
    * row is then cleared locally by setting inflacionId to 0 and inflacionMonto to null instead of
    * being re-read.
    */
   final void deleteInflationPayment() {
      ActivoFijoDto dto = this.getSelectedDto();
      if (JOptionPane.showConfirmDialog(
            this.getBusinessContext(), "¿Desea eliminar el egreso por actualización sobre deducción inmediata?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE
         )
         != JOptionPane.OK_OPTION) {
         return;
      }
      this.getDepreciacionService().closePagoRealizado(dto.getInflacionId());
      dto.setInflacionId(0);
      dto.setInflacionMonto(null);
      this.getTable().getPojoModel().updatePojo(dto);
      SwingHelper.reselectSelectedRows((JTable)this.getTable());
   }

   /**
    * Registers the disposal of the selected asset; the earliest allowed disposal date comes from
    * its latest depreciation record.
    */
   final void registerSimpleDisposal() {
      ActivoFijoDto dto = this.getSelectedDto();
      if (JOptionPane.showConfirmDialog(this.getBusinessContext(), "¿Desea realizar la baja el activo fijo?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
         return;
      }
      // Asks for one record, newest first by e.fecha, so element 0 is the latest depreciation; at
      // least one record must exist, or get(0) throws.
      List<ActivoFijoDepreciacionDto> list = this.getCatalogoDao()
         .findActivosFijosDepreciacion(FilterBuilders.eq("e.activofijo_id", dto.getId()), CollectionUtils.toList(new Order[]{Order.desc("e.fecha")}), 1, 0);
      // Disposal is allowed from the month after the latest depreciation
      Calendar maxDate = DateUtils.getCalendar();
      maxDate.setTime(list.get(0).getFecha());
      // Field 2 is Calendar.MONTH, so a latest depreciation in March gives April, and one in
      // December rolls over into January of the next year.
      maxDate.add(2, 1);
      BajaActivoFijoDialog dlg2 = new BajaActivoFijoDialog(this.getBusinessContext(), this.getDepreciacionService(), dto);
      // confirmDate returns true only when the disposal was saved; only then is the row re-read
      // and reselected.
      if (dlg2.confirmDate(maxDate.getTime())) {
         ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(dto.getId()));
         this.getTable().getPojoModel().updatePojo(ret);
         SwingHelper.reselectSelectedRows((JTable)this.getTable());
      }
   }

   final void cancelDisposal() {
      ActivoFijoDto dto = this.getSelectedDto();
      if (JOptionPane.showConfirmDialog(this.getBusinessContext(), "¿Desea cancelar la baja el activo fijo?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
         return;
      }
      // The disposal is cancelled by asset id through cancelEjercicioPago, and the row is then
      // re-read so the disposal columns reflect what was stored.
      this.getDepreciacionService().cancelEjercicioPago(dto.getId());
      ActivoFijoDto ret = this.getCatalogoDao().findActivoFijo(FilterBuilders.byId(dto.getId()));
      this.getTable().getPojoModel().updatePojo(ret);
      SwingHelper.reselectSelectedRows((JTable)this.getTable());
   }

   final void notImplemented() {
      throw new RuntimeException("Por Implementar");
   }

   final void doNothingA() {
   }

   final void doNothingB() {
   }

   final void doNothingC() {
   }
}
