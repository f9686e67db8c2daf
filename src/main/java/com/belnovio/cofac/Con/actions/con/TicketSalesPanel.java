/*
 * Lists point-of-sale tickets in a paged table and offers toolbar actions on the selected rows:
 * changing the client or payment method, reprinting, receivables, cancelling, importing, stamping
 * single or global CFDIs, opening XML or PDF files and emailing. The date, period and unstamped
 * controls all call onFilterChanged, which calls the superclass reset; that reload asks getFilters
 * for the query and then countPojos and loadPojos for the rows. reloadData first caches
 * configuration: taxes, tax regimes, series per branch, the stamping product and the
 * general-public criterion. The invoice methods read that cache, so they depend on a reload having
 * run with an active session. Import, stamping and email each run on a named background thread
 * that reports to one shared TextAreaDialog console.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.discount.AccountReceivableDialog;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.mail.con.content.CfdiMailContent;
import com.belnovio.cofac.Con.mail.con.content.SaleMailContent;
import com.belnovio.cofac.ventas.dialogs.CreditTicketDialog;
import com.belnovio.cofac.ventas.dialogs.EditPaymentMethodDialog;
import com.belnovio.cofac.ventas.dialogs.GlobalCfdiConfirmDialog;
import com.belnovio.cofac.ventas.dialogs.GlobalInvoiceDialog;
import com.belnovio.cofac.ventas.dialogs.NuevaFacturaDialog;
import com.belnovio.cofac.ventas.dialogs.PeriodoCfdiGlobalDialog;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.filter.swing.DecimalFilterProperty;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;
import com.belnovio.swing.table.model.PojoTableModel.SORT_TYPE;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class TicketSalesPanel extends PojoPagedPanel<VentaDto> implements ActionListener, ItemListener, PropertyChangeListener {
   ButtonGroup buttonGroup;
   JRadioButton dayRadio;
   JXDatePicker dayPicker;
   JRadioButton periodRadio;
   JComboBox periodCombo;
   JComboBox periodValueCombo;
   JCheckBox sinTimbrarCheck;
   /**
    * Trimmed configuration value loaded in reloadData; while it is null, generateGlobalInvoice
    * refuses to start.
    */
   String publicCriterion;
   /**
    * Set to an empty list on each reload and filled with the "Factura" taxes only when the session
    * is active.
    */
   List<ImpuestoDto> impuestos;
   /**
    * Client picker built lazily by stampSales and reused across calls; reloadData clears it so the
    * next stamping reads a fresh client list.
    */
   PersonaSelectDialog personaDialog;
   /**
    * One console shared by import, stamping, retry and email; it is created on first use and
    * retitled before each task.
    */
   TextAreaDialog progressDialog;
   /**
    * Regime values read from a configuration JSON object; stampSales and generateGlobalInvoice
    * reject an empty list.
    */
   List<String> regimenes;
   /**
    * Looked up by code "MXN" on first use; reloadData does not clear it, so it survives reloads.
    */
   MonedaDto moneda;
   /**
    * Series and folio settings keyed by branch id; a branch with no entry cannot be stamped.
    */
   Map<Integer, SerieConfig> seriesConfigs;
   /**
    * Product found by the configured code; it is passed to the invoice dialog only when stamping
    * with usarProducto set.
    */
   ProductoDto producto;

   public TicketSalesPanel() {
      super(false, true);
   }

   @Override
   public String getTitle() {
      return "Punto de Venta » Tickets de Ventas";
   }

   @Override
   public String getDescription() {
      return "Muestra todas las ventas realizadas";
   }

   @Override
   protected boolean hasDoubleClickAction() {
      return false;
   }

   /**
    * Builds the toolbar: reset, the filter controls, then one button per action, each bound to
    * this panel. Listeners are attached only at the end, so filling the combos and selecting the
    * period radio here do not start a reload.
    */
   @Override
   protected JPanel createButtonPanel(JPanel superPanel) {
      this.buttonGroup = new ButtonGroup();
      this.dayRadio = GuiUtils.createRadioButton("Filtrar por Día");
      this.dayPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
      this.periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
      this.periodCombo = GuiUtils.createComboBox();
      this.periodValueCombo = GuiUtils.createComboBox();
      this.sinTimbrarCheck = GuiUtils.createCheckBox("Sin Timbrar");
      // Fills both combos before any item listener exists, so these selections fire no reload.
      FormUtils.fillYears(this.periodCombo, true);
      FormUtils.fillMonthPeriods(this.periodValueCombo, true);
      // Column spec: the first column sizes freely, then fixed widths of 60, 60 and 88 px. Row one
      // holds the day radio, the period radio across two columns and the checkbox. Row two holds
      // the day picker, the year combo and the month combo, which spans the rest.
      JPanel filterPanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[60!]2[88!]"));
      filterPanel.add(this.dayRadio);
      filterPanel.add(this.periodRadio, "span 2");
      filterPanel.add(this.sinTimbrarCheck, "wrap");
      filterPanel.add(this.dayPicker, "growx");
      filterPanel.add(this.periodCombo, "growx");
      filterPanel.add(this.periodValueCombo, "span, growx");
      JPanel barra = new JPanel(new MigLayout("insets 0"));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
      barra.add(new JSeparator(SwingConstants.VERTICAL), "growy");
      barra.add(filterPanel);
      barra.add(new JSeparator(SwingConstants.VERTICAL), "growy");
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifySaleAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReprintTicketMenuAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new CreateReceivableAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelSaleAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportSalesAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new GlobalCfdiAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new CfdiToClientAction(this))));
      barra.add(new JSeparator(SwingConstants.VERTICAL), "growy");
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteImportedSaleAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new StampSaleAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowPdfMenuAction(this))));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailAction2(this))));
      // The toggle is pushed to the right edge and shows or hides the navigator filter inside the
      // content split pane.
      barra.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane)this.getContentComponent(), this.getTablePanel(), this.getSearchPanel()))), "push, r");
      // The group makes the day and period radios exclusive, so updateFilterControls and
      // getFilters only need to test dayRadio.
      this.buttonGroup.add(this.dayRadio);
      this.buttonGroup.add(this.periodRadio);
      // Period filtering is the starting mode; updateFilterControls then disables the day picker
      // to match.
      this.periodRadio.setSelected(true);
      this.updateFilterControls();
      this.dayPicker.addPropertyChangeListener("date", this);
      this.dayRadio.addActionListener(this);
      this.periodRadio.addActionListener(this);
      this.periodCombo.addItemListener(this);
      this.periodValueCombo.addItemListener(this);
      this.sinTimbrarCheck.addActionListener(this);
      return barra;
   }

   /**
    * The Products button is put into its own bar, which the superclass paging panel then wraps.
    */
   @Override
   protected JPanel createPagingPanel(JPanel superPanel) {
      JPanel barra = new JPanel(new MigLayout("insets 0"));
      barra.add(GuiUtils.reporteForm(GuiUtils.createButton(new ProductsAction(this))));
      return super.createPagingPanel(barra);
   }

   /**
    * Registered only for the day picker's "date" property, so choosing a day reloads the table.
    */
   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      this.onFilterChanged();
   }

   /**
    * Radio clicks also need the enabled state of the date controls updated. The unstamped checkbox
    * only changes the query, so it skips that step. Every source ends in a reload.
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() != this.sinTimbrarCheck) {
         this.updateFilterControls();
      }

      this.onFilterChanged();
   }

   /**
    * Enables only the controls of the active mode: the picker for day mode, both combos for period
    * mode.
    */
   private void updateFilterControls() {
      if (this.dayRadio.isSelected()) {
         this.dayPicker.setEnabled(true);
         this.periodCombo.setEnabled(false);
         this.periodValueCombo.setEnabled(false);
      } else {
         this.dayPicker.setEnabled(false);
         this.periodCombo.setEnabled(true);
         this.periodValueCombo.setEnabled(true);
      }
   }

   /**
    * A combo fires DESELECTED for the old item and SELECTED for the new one; acting only on
    * SELECTED gives one reload per change.
    */
   @Override
   public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
         if (e.getSource() == this.periodCombo) {
            // On the first year entry the month combo is set to its first entry and disabled. Its
            // listener is removed around setSelectedIndex so that reset does not start a second
            // reload before the one below.
            if (this.periodCombo.getSelectedIndex() == 0) {
               this.periodValueCombo.removeItemListener(this);
               this.periodValueCombo.setSelectedIndex(0);
               this.periodValueCombo.setEnabled(false);
               this.periodValueCombo.addItemListener(this);
            } else {
               // Any other year re-enables the month combo if the first entry had disabled it.
               if (!this.periodValueCombo.isEnabled()) {
                  this.periodValueCombo.setEnabled(true);
               }
            }
         }

         this.onFilterChanged();
      }
   }

   /**
    * Listeners have no caller to throw to, so a failed reload is printed and shown in an error
    * dialog, and the panel stays usable.
    */
   private void onFilterChanged() {
      try {
         this.reset();
      } catch (Exception e) {
         e.printStackTrace();
         JOptionPane.showMessageDialog(this.getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
      }

   }

   /**
    * Builds the ticket columns. The delivery column appears only when the configuration key
    * checked by existePorClave exists. ColumnBuilder columns also carry the query field names
    * given through setExportFields.
    */
   @Override
   protected PojoTable createTable() {
      boolean showEntrega = this.getDataService().existePorClave("__733__");
      List<PojoColumn> columns = new ArrayList<>();
      columns.add(new ColumnBuilder(false, "sucursalAlias", "Sucursal", "Sucursal donde se realizó la venta").setExportFields("s.alias"));
      columns.add(new DefaultPojoColumn("folio", "Ticket", "Folio de Ticket"));
      columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha de Creación", CellRendererFactory.of(FormatUtils.FullDateTimeFormat)));
      columns.add(new ColumnBuilder("terminalNombre", "Terminal", "Terminal donde fué realizada la preventa").setExportFields("t.nombre"));
      columns.add(new ColumnBuilder("cajaNombre", "Caja", "Caja donde fué realizado el cobro").setExportFields("c.nombre"));
      columns.add(new DefaultPojoColumn("cajero", "Vendedor", "Persona que realizo la venta"));
      columns.add(new DefaultPojoColumn("tipo", "Tipo", "Indica si es una venta regular o una devolución"));
      columns.add(new DefaultPojoColumn("metodoPago", "Método", "Indica el método de pago de la venta"));
      columns.add(new DefaultPojoColumn(false, "documento", "Doc 1", "Número de cheque o últimos 4 dígitos de la tarjeta"));
      columns.add(new DefaultPojoColumn(false, "documentoDos", "Doc 2", "Nombre del emisor del cheque o no. de autorización del pago con tarjeta"));
      columns.add(new DefaultPojoColumn(false, "documentoTres", "Doc 3", "Banco emisor del cheque"));
      columns.add(new ColumnBuilder("clienteNombre", "Cliente", "Nombre del cliente con el que fué asociada la venta").setExportFields("p.nombre"));
      if (showEntrega) {
         // Shows delivery as day of month and time, for example 05/14:30, without month or year.
         columns.add(new DefaultPojoColumn("fechaEntrega", "Entrega", "Fecha de entrega cuando la venta es un servicio", CellRendererFactory.of(new SimpleDateFormat("dd/HH:mm"))));
      }

      columns.add(new DefaultPojoColumn("subtotal", "Subtotal", "Subtotal de la venta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      columns.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado a la venta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      columns.add(new DefaultPojoColumn("impuestos", "Impuestos", "Impuestos aplicados a la venta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      columns.add(new DefaultPojoColumn("total", "Total", "Total de la venta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      columns.add(new DefaultPojoColumn("pago", "Pago", "Importe que pagó el cliente", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      columns.add(new DefaultPojoColumn("cambio", "Cambio", "Importe que se le devolvió al cliente", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      columns.add(new DefaultPojoColumn("moneda", "Moneda"));
      columns.add(new DefaultPojoColumn(false, "montoUsd", "Monto USD", "Indica la cantidad de dolares pagados", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      columns.add(new ColumnBuilder("ingresoSerieFolio", "Serie/Folio", "Serie y folio del CFDI").setExportFields("i.serie", "i.folio"));
      columns.add(new ColumnBuilder("ingresoUuid", "UUID", "UUID del CFDI").setExportFields("i.uuid"));
      columns.add(new DefaultPojoColumn("observaciones", "Obs", "Observaciones"));
      columns.add(new DefaultPojoColumn("statusBanco", "Crédito", "Status del crédito que representa esta venta"));
      // The column array follows the list order, so the optional delivery column shifts every
      // later index by one.
      PojoTable table = new PojoTable(VentaDto.class, columns.toArray(new PojoColumn[columns.size()]), true, true);
      // Index 1 is the folio ("Ticket") column, so the newest tickets come first.
      table.getPojoModel().addSort(1, SORT_DIR.DESC);
      // Three colors are handed to SaleStatusRowColorer, which gets the panel and table to pick a
      // row color from each sale's state.
      Color alert = new Color(16751001);
      Color lightGreen = new Color(13434828);
      Color green = new Color(6750054);
      table.setCellColorer(new SaleStatusRowColorer(this, table, alert, lightGreen, green));
      // Header label that starts at "0"; SaleTotalSelectionListener updates it on every selection
      // change in the main table.
      LabelWithValueHeaderLabel seleccionado = new LabelWithValueHeaderLabel("Seleccionado:", "0");
      table.addHeaderLabel(seleccionado);
      table.getSelectionModel().addListSelectionListener(new SaleTotalSelectionListener(this, seleccionado));
      return table;
   }

   /**
    * Clears every cached setting first, so with an inactive session the panel keeps empty or null
    * settings rather than those of an earlier session.
    */
   @Override
   protected void reloadData() {
      this.impuestos = Collections.EMPTY_LIST;
      this.personaDialog = null;
      this.regimenes = null;
      this.seriesConfigs = null;
      this.producto = null;
      this.publicCriterion = null;
      // Loads the configuration only when the session is active; each lookup uses its own
      // configuration key.
      if (this.getSession().isActive()) {
         this.impuestos = this.getDataService().listImpuestosPorClave("Factura");
         this.regimenes = CfdiReportUtils.jsonKeyValues(this.getDataService().jsonObjetoPorClave("__002__"));
         // Series settings are parsed into a map keyed by branch id, which stampSales and
         // generateGlobalInvoice use.
         this.seriesConfigs = VentaJsonUtils.parseSerieConfigMap(this.getDataService().jsonObjetoPorClave("__717__"));
         String codigoProducto = this.getDataService().nombrePorClave("__727__");
         // trimToNull turns a blank value into null, so a blank setting counts as not configured.
         this.publicCriterion = StringUtils.trimToNull(this.getDataService().nombrePorClave("__753__"));
         // The product lookup runs only for a non-blank code; otherwise producto stays null and
         // hasProductoFilter returns false.
         if (StringUtils.isNotBlank(codigoProducto)) {
            this.producto = this.getDataService().findProducto(FilterBuilders.eq("e.codigo", codigoProducto));
         }
      }

      // Runs after the cache is refreshed, so the superclass reload sees the new settings.
      super.reloadData();
   }

   // True when a product was configured for use when stamping sales
   final boolean hasProductoFilter() {
      return this.producto != null;
   }

   /**
    * Each search field maps a label to one query column. The panel is passed to each property, and
    * DecimalFilterProperty handles the numeric total.
    */
   @Override
   protected List<FilterPropertyWrapper> createFilters() {
      List<FilterPropertyWrapper> props = new ArrayList<>();
      props.add(new FilterPropertyWrapper("Ticket", new TextFilterProperty("e.folio", this)));
      props.add(new FilterPropertyWrapper("Tipo", new TextFilterProperty("e.tipo", this)));
      props.add(new FilterPropertyWrapper("Caja", new TextFilterProperty("c.nombre", this)));
      props.add(new FilterPropertyWrapper("Sucursal", new TextFilterProperty("s.alias", this)));
      props.add(new FilterPropertyWrapper("Vendedor", new TextFilterProperty("e.cajero", this)));
      props.add(new FilterPropertyWrapper("Método de Pago", new TextFilterProperty("e.metodopago", this)));
      props.add(new FilterPropertyWrapper("Cliente", new TextFilterProperty("p.nombre", this)));
      DecimalFilterProperty totalProp = new DecimalFilterProperty("e.total", this);
      props.add(new FilterPropertyWrapper("Total", totalProp));
      props.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("i.serie", this)));
      props.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("i.folio", this)));
      props.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("i.uuid", this)));
      props.add(new FilterPropertyWrapper("Observaciones", new TextFilterProperty("e.observaciones", this)));
      return props;
   }

   @Override
   public List<Filter> getFilters() {
      // The superclass may return null when no search field is set, so a new list is created to
      // receive the fixed filters.
      List<Filter> filtros = super.getFilters();
      if (filtros == null) {
         filtros = new ArrayList<>();
      }

      // Rows with remision true are always left out of this list.
      filtros.add(FilterFactory.eq("e.remision", Boolean.FALSE));
      if (this.dayRadio.isSelected()) {
         Date fecha = this.dayPicker.getDate();
         // An empty picker means today. The "date" listener is removed around setDate so the
         // change does not start a reload from inside getFilters.
         if (fecha == null) {
            fecha = new Date();
            this.dayPicker.removePropertyChangeListener("date", this);
            this.dayPicker.setDate(fecha);
            this.dayPicker.addPropertyChangeListener("date", this);
         }

         // Covers the whole selected day, from the trimmed start of day to the end of the day.
         filtros.add(FilterFactory.bw("e.fecha", DateUtils.trimDate(fecha), DateUtils.dateEndDay(fecha)));
      } else {
         // buildFilter can return null for the chosen year and month entries; addIfNotNull then
         // adds no date filter at all.
         Filter fechaFiltro = FormUtils.buildFilter(this.periodCombo, this.periodValueCombo, "e.fecha");
         CfdiReportUtils.addIfNotNull(filtros, fechaFiltro);
      }

      // Unstamped mode keeps only "Vigente" sales with no CFDI XML linked.
      if (this.sinTimbrarCheck.isSelected()) {
         filtros.add(FilterFactory.eq("e.status", "Vigente"));
         filtros.add(FilterFactory.isNull("i.xml_id"));
      }

      return filtros;
   }

   @Override
   protected int countPojos(List<Filter> filtros) {
      return this.getDataService().countVentas(filtros);
   }

   @Override
   protected List<VentaDto> loadPojos(List<Filter> filtros, List<Order> order, int offset, int limit) {
      // findVentas receives limit before offset, the reverse of this method's own parameters.
      return this.getDataService().findVentas(filtros, order, limit, offset);
   }

   /**
    * Offers every client sorted by name, with a synthetic "Sin Cliente" entry of id 0 in first
    * place. Picking that entry unlinks the sale.
    */
   final void changeCliente() {
      VentaDto venta = this.getSelectedDto();
      PersonaDto sinCliente = new PersonaDto();
      sinCliente.setId(0);
      sinCliente.setNombre("Sin Cliente");
      sinCliente.setRfc("");
      sinCliente.setCliente(true);
      List<PersonaDto> opciones = this.getDataService().findPersonas(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.cliente", true)}), CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
      opciones.add(0, sinCliente);
      PersonaSelectDialog dialog = new PersonaSelectDialog(this.getWindow(), this.getCompanyService(), this.getDataService(), this.getVentaService(), opciones, false);
      dialog.setTitle("Seleccionar Cliente");
      // A clienteId of 0 or less means the sale has no client, so "<Sin Cliente>" is shown.
      dialog.setFormTitle("Cliente: " + (venta.getClienteId() > 0 ? venta.getClienteNombre() : "<Sin Cliente>"));
      dialog.setFormDescription("Seleccione el nuevo cliente para la venta");
      dialog.setSize(500, 190);
      if (dialog.showDialog()) {
         PersonaDto clienteSeleccionado = dialog.getSelectedPersona();
         // The service is called with the sale id and the chosen persona id.
         this.getVentaService().setVentaVendedor(venta.getId(), clienteSeleccionado.getId());
         // The row's DTO is updated in place instead of reloaded; with id 0 the name and RFC
         // become null, so the client column shows blank.
         venta.setClienteId(clienteSeleccionado.getId());
         venta.setClienteNombre(clienteSeleccionado.getId() > 0 ? clienteSeleccionado.getNombre() : null);
         venta.setClienteRfc(clienteSeleccionado.getId() > 0 ? clienteSeleccionado.getRfc() : null);
         // Reselecting the rows makes the table repaint the changed DTO and notify the selection
         // listeners.
         SwingHelper.reselectSelectedRows((JTable)this.getTable());
      }

   }

   /**
    * The dialog receives the sale and the sale service. On confirmation only the in-memory payment
    * method is replaced, and the row is refreshed by reselection.
    */
   final void editPaymentMethod() {
      VentaDto venta = this.getSelectedDto();
      EditPaymentMethodDialog dialog = new EditPaymentMethodDialog(this.getWindow(), this.getVentaService(), venta);
      if (dialog.isConfirmed()) {
         venta.setMetodoPago(dialog.getSelectedPaymentMethod());
         SwingHelper.reselectSelectedRows((JTable)this.getTable());
      }

   }

   /**
    * Non-credit sales print the sale ticket. For a credit sale the user may pick one installment
    * of its receivable, and then the receipt of the payment that settled it is printed instead.
    */
   final void printTicket() {
      VentaDto venta = this.getSelectedDto();
      CobroRealizadoDto cobro = null;
      List<CuentaPorCobrarMovimientoDto> movimientosCobro = null;
      if ("Crédito".equals(venta.getMetodoPago())) {
         CuentaPorCobrarDto cuenta = this.getDataService().findCuentaPorCobrar(FilterBuilders.eq("e.venta_id", venta.getId()));
         if (cuenta != null) {
            // Installments are ordered by parcialidad so the dialog lists them in payment order.
            List<CuentaPorCobrarMovimientoDto> movimientos = this.getDataService().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cuenta_id", cuenta.getId()), CollectionUtils.toList(new Order[]{Order.asc("e.parcialidad")}), -1, -1);
            if (movimientos.size() > 0) {
               CreditTicketDialog creditoDialog = new CreditTicketDialog(this.getWindow(), venta, movimientos);
               if (!creditoDialog.showDialog()) {
               }

               // The receipt path is taken whenever the dialog reports a selected payment.
               if (creditoDialog.getSelectedPayment() != null) {
                  CuentaPorCobrarMovimientoDto movimiento = creditoDialog.getSelectedPayment();
                  cobro = this.getDataService().findCobroRealizado(FilterBuilders.byId(movimiento.getCobroRealizadoId()));
                  // Every movement of that payment is loaded, ordered by id, because one payment
                  // can cover several installments.
                  movimientosCobro = this.getDataService().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()), CollectionUtils.toList(new Order[]{Order.asc("e.id")}), -1, -1);
               }
            }
         }
      }

      EmpresaDto empresa = this.getCompanyService().findEmpresa(this.getSession().getEmpresaId());
      String rawTicket;
      // Without a chosen payment (cash sale, no receivable, no movements or nothing picked) the
      // plain sale ticket is rendered.
      if (cobro == null) {
         rawTicket = VentaCfdiHelper.renderSaleTicket(empresa, this.getDataService(), venta);
      } else {
         rawTicket = VentaCfdiHelper.renderPaymentReceipt(empresa, this.getDataService(), cobro, movimientosCobro);
      }

      // The printer is always built with SaleMailContent for the sale, whichever text was
      // rendered.
      VentaCfdiHelper.createPrinterFromContext(this.getWindow(), this.getApplicationContext(), new SaleMailContent(venta), rawTicket);
   }

   final void printCfdi() {
      VentaDto venta = this.getSelectedDto();
      // An ingresoXmlId of 0 means no stamped CFDI exists, so there is nothing to print.
      if (venta.getIngresoXmlId() == 0) {
         throw new RuntimeException("La venta no ha generado su CFDI");
      } else {
         // The text to print comes from getCorteCajaTexto, keyed by the sale's ingreso id.
         String invoiceXml = this.getReportService().getCorteCajaTexto(venta.getIngresoId());
         VentaCfdiHelper.createPrinterFromContext(this.getWindow(), this.getApplicationContext(), new CfdiMailContent(venta), invoiceXml);
      }
   }

   /**
    * With exactly one row selected, a receivable is prefilled from the sale. With any other count,
    * including zero, the selected rows go through updateMovimientoFecha after one confirmation.
    */
   final void createReceivable() {
      VentaDto venta;
      if (this.getTable().getSelectedRowCount() == 1) {
         venta = this.getSelectedDto();
         CuentaPorCobrarDto dto = new CuentaPorCobrarDto();
         dto.setVentaId(venta.getId());
         // The receivable is always in MXN with no exchange rate, so totalMxn equals total.
         dto.setMoneda("MXN");
         dto.setTipoCambio(null);
         dto.setTotal(venta.getTotal());
         // Any tipo other than "Venta" gets the return wording; folio 120 gives "Ticket 120" or
         // "Devolución de Ticket 120".
         dto.setConcepto(("Venta".equals(venta.getTipo()) ? "Ticket " : "Devolución de Ticket ") + venta.getFolio());
         dto.setFecha(venta.getFecha());
         dto.setTotalMxn(venta.getTotal());
         AccountReceivableDialog dialog = new AccountReceivableDialog(this.getWindow(), this.getVentaService());
         dialog.setFormTitle("Crear Cuenta por Cobrar");
         // On save the sale is read again so the row shows server-side changes, such as its credit
         // status.
         if (dialog.load(dto)) {
            venta = this.getDataService().findVenta(FilterBuilders.byId(venta.getId()));
            this.getTable().getPojoModel().updatePojo(venta);
         }

      } else {
         List<VentaDto> selected = this.getSelectedDtos();
         // With zero rows selected, confirming loops over an empty list and changes nothing.
         if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea enviar a cuentas por cobrar todas las remisiones seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            for (VentaDto remision : selected) {
               // Each row uses its own date and a "Ticket <folio>" concept with an empty last
               // argument, then is reloaded individually.
               this.getVentaService().updateMovimientoFecha(remision.getId(), remision.getFecha(), "Ticket " + remision.getFolio(), "");
               VentaDto actualizada = this.getDataService().findVenta(FilterBuilders.byId(remision.getId()));
               this.getTable().getPojoModel().updatePojo(actualizada);
            }

         }
      }
   }

   /**
    * Requires the user's confirmation and then a permission check for the
    * ROL_PDV_ESPECIAL_CANCELAR_VENTAS role. Either refusal returns before the service call.
    */
   final void cancelSale() {
      VentaDto venta = this.getSelectedDto();
      if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea cancelar la venta '" + venta.getFolio() + "'?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
         return;
      }

      PermissionDialog permission = new PermissionDialog(this.getWindow(), this.getCompanyService(), "ROL_PDV_ESPECIAL_CANCELAR_VENTAS");
      permission.setFormTitle("Permiso para Cancelar Ventas");
      if (!permission.checkLicense()) {
         return;
      }

      // The sale is cancelled through closeDevolucion, then re-read so the row shows the new
      // status.
      this.getVentaService().closeDevolucion(venta.getId());
      venta = this.getDataService().findVenta(FilterBuilders.byId(venta.getId()));
      this.getTable().getPojoModel().updatePojo(venta);
   }

   /**
    * Checks the configured import mode, start date and connections in turn, throwing a message at
    * the first missing one. Then the user picks stores, and SalesImportTask runs on its own
    * thread.
    */
   final void importSales() {
      String tipoImportacion = StringUtils.trimToNull(this.getDataService().nombrePorClave("__750__"));
      if (tipoImportacion != null && !"No habilitado".equals(tipoImportacion)) {
         Date fechaInicial = this.getDataService().fechaPorClave("__752__");
         if (fechaInicial == null) {
            throw new RuntimeException("No ha especificado la fecha de inicio para la importación de ventas");
         } else {
            Date hoy = new Date();
            // The start date must be strictly before now; a date equal to now also fails.
            if (DateUtils.gte(fechaInicial, hoy)) {
               throw new RuntimeException("La fecha de inicio [" + FormatUtils.FullDateTimeFormat.format(fechaInicial) + "] es posterior a hoy[" + FormatUtils.FullDateTimeFormat.format(hoy) + "]");
            } else {
               JSONObject json = this.getDataService().jsonObjetoPorClave("__751__");
               List<VentaConexionSupport> conexiones = new ArrayList<>();

               // Each key of the connection JSON must be an integer store id, or parseInt throws.
               // Each entry must hold every field read below, because JSONObject getters throw
               // when one is missing.
               for (String key : json.keySet()) {
                  JSONObject item = json.getJSONObject(key);
                  VentaConexionSupport tienda = new VentaConexionSupport();
                  tienda.setId(Integer.parseInt(key));
                  tienda.setTienda(item.getString("tienda"));
                  tienda.setServidor(item.getString("servidor"));
                  tienda.setInstancia(item.getString("instancia"));
                  tienda.setPuerto(item.getInt("puerto"));
                  tienda.setBase(item.getString("base"));
                  tienda.setUsuario(item.getString("usuari"));
                  tienda.setClave(item.getString("clave"));
                  conexiones.add(tienda);
               }

               if (conexiones.size() == 0) {
                  throw new RuntimeException("No tiene ninguna conexión configurada para la importación de ventas");
               } else {
                  FilterableTableDialog<VentaConexionSupport> selectorDialog = new FilterableTableDialog<>(this.getWindow(), conexiones, VentaConexionSupport.class, new PojoColumn[]{new DefaultPojoColumn("tienda", "Tienda o Sucursal"), new DefaultPojoColumn("servidor", "Servidor"), new DefaultPojoColumn("base", "Base de Datos")}, true);
                  selectorDialog.setTitle("Tiendas o Sucursales");
                  selectorDialog.setFormTitle("Tiendas o Sucursales");
                  selectorDialog.setFormDescription("Seleccione una o varias tiendas");
                  selectorDialog.buildLayout();
                  selectorDialog.setSize(700, 400);
                  // A cancelled selection returns without starting any import.
                  if (!selectorDialog.showWithoutData()) {
                  } else {
                     List<VentaConexionSupport> selected = selectorDialog.getSelectedPojos();
                     // The shared console is created on first use and retitled for this task; the
                     // task writes its progress into it.
                     if (this.progressDialog == null) {
                        this.progressDialog = new TextAreaDialog(this.getWindow());
                     }

                     this.progressDialog.setTitle("Importación");
                     this.progressDialog.setFormTitle("Importación");
                     this.progressDialog.setFormDescription("Importación de ventas");
                     TextAreaDialog console = this.progressDialog;
                     // The thread starts before the console is shown; the task gets the selected
                     // stores and the configured start date.
                     Thread hilo = new Thread(new SalesImportTask(this, selected, console, fechaInicial));
                     hilo.setName("ImportarVentasThread");
                     hilo.start();
                     console.resetAndShow();
                  }
               }
            }
         }
      } else {
         throw new RuntimeException("No tiene configurada la opción para importar ventas");
      }
   }

   /**
    * Builds one global CFDI from a branch's unstamped cash sales for a period. With sinTimbrar set
    * it only links the sales to the new ingreso; otherwise it starts stamping.
    */
   void generateGlobalInvoice(boolean sinTimbrar) {
      if (this.publicCriterion == null) {
         throw new RuntimeException("No se ha configurado el criterio de creación al público");
      } else {
         PeriodoCfdiGlobalDialog gdc = new PeriodoCfdiGlobalDialog(this.getWindow(), this.getDataService());
         // Cancelling the period dialog ends the method.
         if (!gdc.openMonthMode()) {
         } else {
            NamedObject sucursal = gdc.getSelectedSucursal();
            Date[] periodo = gdc.getRangoFechas();
            String descripcionPeriodo = gdc.describePeriodo();
            int sucursalId = sucursal.getId();
            // Matches sales in the period, for the chosen branch or, when the branch id is 0 or
            // less, sales with no branch. They must be regular, not remisiones, "Vigente", not on
            // credit and not stamped yet.
            List<Filter> filtros = CollectionUtils.toList(new Filter[]{FilterFactory.bw("e.fecha", periodo[0], periodo[1]), sucursal.getId() > 0 ? FilterFactory.eq("e.sucursal_id", sucursal.getId()) : FilterFactory.isNull("e.sucursal_id"), FilterFactory.eq("e.tipo", "Venta"), FilterFactory.eq("e.remision", Boolean.FALSE), FilterFactory.eq("e.status", "Vigente"), FilterFactory.notEq("e.metodopago", "Crédito"), FilterFactory.isNull("i.xml_id")});
            List<VentaDto> records = this.getDataService().findVentas(filtros, CollectionUtils.toList(new Order[]{Order.asc("e.fecha")}), -1, -1);
            if (records.size() == 0) {
               throw new RuntimeException("No se encontraron ventas para: " + sucursal.getName() + " en el periodo de tiempo indicado");
            } else {
               // The confirmation dialog gets the configured taxes and returns the subset of sales
               // to include; a false result ends the method.
               GlobalCfdiConfirmDialog gcd = new GlobalCfdiConfirmDialog(this.getWindow(), records, this.impuestos);
               if (!gcd.validateSelection()) {
               } else {
                  List<VentaDto> filterRecords = gcd.getFilteredSales();
                  // generic RFC for the general public
                  List<PersonaDto> clientes = this.getDataService().findPersonas(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.cliente", true), FilterFactory.eq("e.rfc", "XAXX010101000")}), CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
                  PersonaDto cliente = null;
                  // Exactly one match is used without asking; none or several open a picker
                  // limited to those matches, and cancelling it ends the method.
                  if (clientes.size() == 1) {
                     cliente = clientes.get(0);
                  }

                  if (cliente == null) {
                     PersonaSelectDialog personaDialog = new PersonaSelectDialog(this.getWindow(), this.getCompanyService(), this.getDataService(), this.getVentaService(), clientes, false);
                     personaDialog.setTitle("Seleccionar Cliente");
                     personaDialog.setFormTitle("Seleccionar Cliente");
                     personaDialog.setFormDescription("Seleccione el cliente para generar el nuevo CFDI");
                     if (!personaDialog.showDialog()) {
                        return;
                     }

                     cliente = personaDialog.getSelectedPersona();
                  }

                  if (this.moneda == null) {
                     this.moneda = this.getCompanyService().findMonedaByCode("MXN");
                  }

                  if (this.regimenes.size() == 0) {
                     throw new RuntimeException("No se ha configurado ningún régimen fiscal en Datos Fiscales");
                  } else {
                     // Series settings are looked up with the same branch id used in the query, so
                     // a branch needs its own entry.
                     SerieConfig serieFolio = this.seriesConfigs.get(sucursalId);
                     if (serieFolio == null) {
                        throw new RuntimeException("No se ha definido la configuración de series para ésta sucursal");
                     } else {
                        IngresoDto ingreso = null;
                        // The dialog flag is true when the configuration key checked by
                        // existePorClave exists.
                        boolean integerFlag = this.getDataService().existePorClave("__709__");
                        GlobalInvoiceDialog gid = new GlobalInvoiceDialog(this.getWindow(), this.getDataService(), this.getVentaService(), integerFlag, this.regimenes, this.impuestos, filterRecords, clientes, serieFolio, this.moneda, cliente, descripcionPeriodo, gdc.toJson());
                        if (gid.openDialog()) {
                           ingreso = gid.getIngreso();
                        }

                        if (ingreso != null) {
                           // override true marks the stamping as coming from a global invoice.
                           if (!sinTimbrar) {
                              this.startStampThread(filterRecords, ingreso, true);
                           } else {
                              // Without stamping, the rows are only linked in memory: ingreso id
                              // plus serie and folio joined with no separator, so "A" and "15"
                              // give "A15".
                              for (VentaDto dto : filterRecords) {
                                 dto.setIngresoId(ingreso.getId());
                                 dto.setIngresoSerieFolio(ingreso.getSerie() + ingreso.getFolio());
                                 this.getTable().getPojoModel().updatePojo(dto);
                              }

                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Stamps the selected sales into one CFDI, in date order. At least one row must be selected,
    * because the branch is read from the first record.
    */
   void stampSales(boolean usarProducto) {
      List<VentaDto> records = (List)this.getSelectedDtos().stream().sorted((o1, o2) -> {
         return o1.getFecha().compareTo(o2.getFecha());
      }).collect(Collectors.toList());
      int sucursalId = records.get(0).getSucursalId();
      boolean aplicarDescuento = false;

      // Every sale must be "Vigente" and from the same branch. The discount flag turns true when
      // any sale has a discount above zero.
      for (VentaDto dto : records) {
         if (!"Vigente".equals(dto.getStatus())) {
            throw new RuntimeException("La venta " + dto.getFolio() + " está cancelada");
         }

         if (dto.getSucursalId() != sucursalId) {
            throw new RuntimeException("Todas las ventas deben pertenecer a la misma sucursal");
         }

         aplicarDescuento |= NumericUtils.gtZero(dto.getDescuento());
      }

      // Credit sales and returns can only be stamped alone, so they are rejected only when more
      // than one sale is selected.
      if (records.size() > 1) {
         for (VentaDto dto : records) {
            if ("Crédito".equals(dto.getMetodoPago())) {
               throw new RuntimeException("La venta " + dto.getFolio() + " fué a crédito, se debe timbrar individualmente");
            }

            if ("Devolución".equals(dto.getTipo())) {
               throw new RuntimeException("La venta " + dto.getFolio() + " es de tipo devolución, se debe timbrar individualmente");
            }
         }
      }

      // The picker is built once with every client and reused until reloadData clears it.
      if (this.personaDialog == null) {
         List<PersonaDto> clients = this.getDataService().findPersonas(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.cliente", true)}), CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
         this.personaDialog = new PersonaSelectDialog(this.getWindow(), this.getCompanyService(), this.getDataService(), this.getVentaService(), clients, true);
         this.personaDialog.setTitle("Seleccionar Cliente");
         this.personaDialog.setFormTitle("Seleccionar Cliente");
         this.personaDialog.setFormDescription("Seleccione el cliente para generar el nuevo CFDI");
      }

      List<PersonaDto> personas = this.personaDialog.getAllPersonas();
      PersonaDto cliente = null;
      // A single sale with a linked client uses that client if the picker's list has it; if not,
      // or for several sales, the user must choose, and cancelling ends the method.
      if (records.size() == 1 && records.get(0).getClienteId() > 0) {
         cliente = personas.stream().filter((x) -> {
            return x.getId() == records.get(0).getClienteId();
         }).findAny().orElse(null);
      }

      if (cliente == null) {
         if (!this.personaDialog.showDialog()) {
            return;
         }

         cliente = this.personaDialog.getSelectedPersona();
      }

      if (this.regimenes.size() == 0) {
         throw new RuntimeException("No se ha configurado ningún régimen fiscal en Datos Fiscales");
      } else {
         if (this.moneda == null) {
            this.moneda = this.getCompanyService().findMonedaByCode("MXN");
         }

         // Series settings come from the shared branch of the selected sales.
         SerieConfig serieFolio = this.seriesConfigs.get(records.get(0).getSucursalId());
         if (serieFolio == null) {
            throw new RuntimeException("No se ha definido la configuración de series para ésta sucursal");
         } else {
            // The folios are joined for the dialog, for example "101, 102, 105".
            String folios = records.stream().map(VentaDto::getFolio).collect(Collectors.joining(", "));
            IngresoDto ingreso = null;
            // The configured product is passed only when usarProducto is set; otherwise null.
            NuevaFacturaDialog dialog = new NuevaFacturaDialog(this.getWindow(), this.getDataService(), this.getVentaService(), this.regimenes, this.impuestos, records, personas, serieFolio, this.moneda, cliente, aplicarDescuento, false, folios, usarProducto ? this.producto : null);
            // Stamping starts only when the dialog's form is valid and returns an ingreso.
            if (dialog.isFormValid()) {
               ingreso = dialog.getIngreso();
            }

            if (ingreso != null) {
               this.startStampThread(records, ingreso, false);
            }

         }
      }
   }

   /**
    * Links every record to the new ingreso in memory before the thread starts, so the rows already
    * show serie and folio while stamping runs.
    */
   private void startStampThread(List<VentaDto> records, IngresoDto ingreso, boolean override) {
      for (VentaDto dto : records) {
         dto.setIngresoId(ingreso.getId());
         dto.setIngresoSerieFolio(ingreso.getSerie() + ingreso.getFolio());
      }

      if (this.progressDialog == null) {
         this.progressDialog = new TextAreaDialog(this.getWindow());
      }

      this.progressDialog.setTitle("Timbrado");
      this.progressDialog.setFormTitle("Timbrado");
      this.progressDialog.setFormDescription("Timbrado de comprobantes");
      TextAreaDialog console = this.progressDialog;
      // InvoiceStampTask gets the panel, the console, the ingreso and the records.
      Thread hilo = new Thread(new InvoiceStampTask(this, console, ingreso, records));
      hilo.setName("TimbrarVentaThread");
      hilo.start();
      console.resetAndShow();
   }

   /**
    * Cancels the sale's charge through cancelCobro and removes the row from the model without
    * reloading the page.
    */
   @Override
   public void deleteSelected() {
      VentaDto venta = this.getSelectedDto();
      if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea eliminar la venta seleccionada?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
         return;
      }

      this.getVentaService().cancelCobro(venta.getId());
      this.getTable().getPojoModel().deletePojo(venta);
   }

   /**
    * Retries stamping the ingreso already linked to the selected sale; no new ingreso is created,
    * and SaleStampTask handles only that one sale.
    */
   final void retryStamp() {
      VentaDto venta = this.getSelectedDto();
      IngresoDto ingreso = this.getDataService().findIngreso(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", venta.getIngresoId())}));
      if (this.progressDialog == null) {
         this.progressDialog = new TextAreaDialog(this.getWindow());
      }

      this.progressDialog.setTitle("Timbrado");
      this.progressDialog.setFormTitle("Timbrado");
      this.progressDialog.setFormDescription("Timbrado de comprobantes");
      TextAreaDialog console = this.progressDialog;
      Thread hilo = new Thread(new SaleStampTask(this, console, ingreso, venta));
      hilo.setName("TimbrarVentaThread");
      hilo.start();
      console.resetAndShow();
   }

   final void openXml() {
      VentaDto venta = this.getSelectedDto();
      // The XML file is taken from the report cache by XML id and UUID, then opened.
      File xmlFile = ReportCache.cachedXmlFile(this.getDataService(), venta.getIngresoXmlId(), venta.getIngresoUuid());
      GuiUtils.openFile(xmlFile);
   }

   final void openPdf() {
      VentaDto venta = this.getSelectedDto();
      File customPdf;
      // With no XML yet there is no stamped PDF, so stored preview bytes for the ingreso are
      // written to a temp file that is deleted when the JVM exits.
      if (venta.getIngresoXmlId() == 0) {
         byte[] data = this.getDataService().findBytesPorIndice(venta.getIngresoId());

         try {
            customPdf = File.createTempFile("cfdi_previo", ".pdf");
            customPdf.deleteOnExit();
            FileUtils.writeByteArrayToFile(customPdf, data);
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      } else {
         // A stamped sale uses the cached PDF for the company, ingreso and UUID.
         customPdf = ReportCache.cachedPdf(this.getDataService(), this.getSession().getEmpresaId(), venta.getIngresoId(), venta.getIngresoUuid());
      }

      GuiUtils.openFile(customPdf);
   }

   /**
    * Asks for a printer with A4, one copy, one side and staple preset. The dialog has no parent,
    * sits at 200,200 and lists only services that accept an auto-sensed input stream.
    */
   final void printPdf() {
      VentaDto venta = this.getSelectedDto();
      PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
      attr.add(MediaSizeName.ISO_A4);
      attr.add(new Copies(1));
      attr.add(Sides.ONE_SIDED);
      attr.add(Finishings.STAPLE);
      PrintService impresora = ServiceUI.printDialog(null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null), PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, attr);
      // A null service means the dialog was cancelled, so nothing prints.
      if (impresora == null) {
      } else {
         try {
            PDDocument documento = null;

            try {
               File pdfFile = ReportCache.cachedPdf(this.getDataService(), this.getSession().getEmpresaId(), venta.getIngresoId(), venta.getIngresoUuid());
               // PDFBox loads the cached PDF, and silentPrint sends it to the chosen service
               // without a second dialog.
               documento = PDDocument.load(pdfFile);
               PrinterJob printerJob = PrinterJob.getPrinterJob();
               printerJob.setPrintService(impresora);
               documento.silentPrint(printerJob);
            } finally {
               // The document is closed in finally, and close errors are ignored. Other failures
               // are rethrown unchecked so the caller's error handling reports them.
               if (documento != null) {
                  try {
                     documento.close();
                  } catch (IOException ignored) {
                  }
               }

            }

         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * Removes the sale's cached PDF by company and UUID, then confirms to the user.
    */
   final void deletePdfCache() {
      VentaDto venta = this.getSelectedDto();
      ReportCache.deleteCachedPdf(this.getSession().getEmpresaId(), venta.getIngresoUuid());
      JOptionPane.showMessageDialog(this.getWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * Emails the sale's CFDI. The user picks a sending account and edits the recipient, subject and
    * body, then SendInvoiceEmailTask sends from a background thread.
    */
   final void sendCfdiByEmail() {
      VentaDto venta = this.getSelectedDto();
      IngresoDto ingreso = this.getDataService().findIngreso(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", venta.getIngresoId())}));
      int correoAccountId = CfdiReportUtils.selectCorreoAccountId(this.getCompanyService(), this.getSession(), this.getWindow());
      // -1 means no account was chosen, so the method ends.
      if (correoAccountId == -1) {
      } else {
         String cliEmail = null;
         // The fiscal address email is preferred when the ingreso has one; a blank or missing one
         // falls back to the client's sales email, and with neither an error is thrown.
         if (ingreso.getDomicilioId() > 0) {
            cliEmail = StringUtils.trimToNull(this.getDataService().findDomicilioFiscal(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", ingreso.getDomicilioId())})).getCorreoElectronico());
         }

         if (cliEmail == null) {
            cliEmail = StringUtils.trimToNull(this.getDataService().findPersona(FilterBuilders.byId(ingreso.getPersonaId())).getClienteCorreoVentas());
         }

         if (cliEmail == null) {
            throw new RuntimeException("El cliente no posee un correo para notificación de pagos");
         } else {
            // The subject and body templates come from configuration, and their placeholders are
            // filled from the ingreso's parameters.
            Map context = CfdiReportUtils.ingresoParams(ingreso, false);
            String subject = this.getDataService().nombrePorClave("__061__");
            String message = this.getDataService().nombrePorClave("__278__");
            String subjectProcesado = FormUtils.replacePlaceholders(subject, context);
            String messageProcesado = FormUtils.replacePlaceholders(message, context);
            ContactDialog contactDialog = new ContactDialog(this.getWindow(), true, true);
            // The title reads "Reenvío" once the ingreso has a sent mark, otherwise "Envío".
            contactDialog.setTitle((ingreso.getEnviado() == null ? "Envío" : "Reenvío") + " de CFDI por Correo Electrónico");
            contactDialog.setFormTitle("Cliente: " + ingreso.getPersonaNombre());
            contactDialog.setFormDescription("Rellene la información requerida");
            contactDialog.buildLayout();
            contactDialog.setSize(900, 650);
            // Cancelling the contact dialog sends nothing; otherwise the edited values, not the
            // templates, go to the task.
            if (!contactDialog.load(cliEmail, subjectProcesado, messageProcesado)) {
            } else {
               if (this.progressDialog == null) {
                  this.progressDialog = new TextAreaDialog(this.getWindow());
               }

               this.progressDialog.setTitle("Envio de Correo");
               this.progressDialog.setFormTitle("Envio de Correo");
               this.progressDialog.setFormDescription("Envio de comprobantes al correo electrónico");
               String email = contactDialog.getEmail();
               String correoAsunto = contactDialog.getSubject();
               String correoMensaje = contactDialog.getContactData();
               TextAreaDialog console = this.progressDialog;
               Thread hilo = new Thread(new SendInvoiceEmailTask(this, console, ingreso, email, correoAccountId, correoAsunto, correoMensaje));
               hilo.setName("SendFilesThread");
               hilo.start();
               console.resetAndShow();
            }
         }
      }
   }

   /**
    * Shows the sale's line items, ordered by id, in a read-only dialog. Sorting is turned off in
    * the table and set to internal in the model.
    */
   final void showProducts() {
      VentaDto venta = this.getSelectedDto();
      List<ProductoVentaDto> productosVenta = this.getDataService().findProductosVenta(FilterBuilders.eq("e.venta_id", venta.getId()), CollectionUtils.toList(new Order[]{Order.asc("e.id")}), -1, -1);
      PojoTable table = new PojoTable(ProductoVentaDto.class, new PojoColumn[]{new DefaultPojoColumn("productoCodigoSat", "Código SAT", "Código del SAT"), new DefaultPojoColumn("productoUnidadSat", "Unidad SAT", "Unidad del SAT"), new DefaultPojoColumn("productoCodigo", "Código", "Código de identificación o código de barras"), new DefaultPojoColumn("productoCodigoInterno", "Interno", "Código interno de identificación"), new DefaultPojoColumn("productoUnidad", "Unidad", "Unidad de medida"), new DefaultPojoColumn("descripcion", "Descripción"), new DefaultPojoColumn("entidadDescripcion", "Atributos"), new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("precio", "Precio", "Precio unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("impuestos", "Impuestos", "Suma de todos los impuestos trasladados en el producto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("total", "Total", "Total cobrado en el producto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))}, false, true);
      table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      table.setPreferredScrollableViewportSize(new Dimension(50, 120));
      table.setSortingType(PojoTable.SORTING_DISABLED);
      table.getPojoModel().setSortType(SORT_TYPE.INTERNAL);
      SingleTableDialog productoDialog = new SingleTableDialog(this.getWindow(), table);
      productoDialog.setTitle("Productos");
      productoDialog.setFormTitle("Venta: " + venta.getFolio());
      productoDialog.setFormDescription("Listado de Productos");
      productoDialog.buildLayout();
      productoDialog.setSize(800, 400);
      productoDialog.showWithItems(productosVenta);
   }
}
