/*
 * Shows point-of-sale tickets in a filtered report table and lets the user act on the selected
 * rows: change the customer or payment method, cancel or delete a sale, send it to receivables,
 * build and stamp invoices for one sale, a group of sales or a whole period, and open, print, mail
 * or download the resulting documents. The date picker, radio buttons, checkbox and combos all
 * lead to refresh, which calls the base reset. buildFilters turns the current control state into
 * query filters, and countVentas and fetchVentas hand filter lists to the query service.
 * reloadData caches the invoicing settings that facturar and facturarPublico read later, and it
 * discards the lazily built customer dialog. Importing, stamping and mailing share one progress
 * dialog and run their task objects on new named threads.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.components.filter.FilterEntry;
import com.belnovio.cofac.components.filter.NumberFilterProperty;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.ClientPickerDialog;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.dialogs.StamperSelectionDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.ui.empresa.cobro.dialogs.CuentaPorCobrarDialog;
import com.belnovio.cofac.ui.empresa.permisos.PermissionDialog;
import com.belnovio.cofac.ui.mesas.correo.VentaEmailContent;
import com.belnovio.cofac.ui.empresa.ventas.returns.FacturaPublicoDialog;
import com.belnovio.cofac.ui.empresa.ventas.returns.FacturaVentaDialog;
import com.belnovio.cofac.ui.empresa.ventas.returns.MetodoPagoDialog;
import com.belnovio.cofac.ui.empresa.ventas.returns.ParcialidadSelectionDialog;
import com.belnovio.cofac.ui.empresa.ventas.returns.PeriodoPublicoDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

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
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

/**
 * The panel is its own listener for the filter controls: date changes arrive through
 * propertyChange, radio and checkbox clicks through actionPerformed, and combo selections through
 * itemStateChanged, and each of these ends in refresh.
 */
public class VentaTicketPanel extends BaseReportPanel<VentaDto> implements ActionListener, ItemListener, PropertyChangeListener {
    /**
     * Groups dayRadio and periodRadio so that exactly one filter mode is selected at a time, which
     * buildFilters relies on.
     */
    ButtonGroup buttonGroup;
    JRadioButton dayRadio;
    JXDatePicker datePicker;
    JRadioButton periodRadio;
    /**
     * Filled by CofacUtils.fillYearCombo. Its index 0 is handled specially in itemStateChanged,
     * where choosing it resets and locks toCombo.
     */
    JComboBox fromCombo;
    /**
     * Filled by CofacUtils.fillPeriodCombo and read together with fromCombo by
     * CofacUtils.buildFilter when the period mode is active.
     */
    JComboBox toCombo;
    /**
     * When checked, buildFilters keeps only sales with status Vigente whose joined i.xml_id is
     * null.
     */
    JCheckBox unstampedCheck;

    // para timbrado
    String publicCriteria;
    /**
     * Reset to an empty list on every reloadData and replaced with the "Factura" taxes only when
     * invoicing is enabled. It is passed unchanged to both invoice dialogs.
     */
    List<ImpuestoDto> taxes;
    /**
     * Built on the first facturar call and reused after that, so the customer list is queried once
     * per reload. reloadData sets it back to null so the next invoice sees current customers.
     */
    ClientPickerDialog customerDialog;
    /**
     * Created on first use by importarVentas, timbrarVentas, timbrarVentaExistente or enviarCorreo
     * and shared by all of them. Each caller sets its own titles before starting its thread.
     */
    TextDialog progressDialog;
    /**
     * Parsed from setting "__002__" and left null when invoicing is disabled. Both invoice paths
     * refuse to continue when it is empty.
     */
    List<String> fiscalRegimes;
    /**
     * Looked up once as "MXN" on the first invoice and kept for the life of the panel, because
     * reloadData does not clear it.
     */
    MonedaDto currency;
    /**
     * Series configuration keyed by branch id. facturar looks up the oldest selected sale's
     * branch, and facturarPublico looks up the branch chosen in the period dialog; a missing entry
     * aborts the invoice.
     */
    Map<Integer, SerieConfig> seriesConfigs;

    public VentaTicketPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Punto de Venta \u00bb Tickets de Ventas";
    }

    @Override
    public String getDescription() {
        return "Muestra todas las ventas realizadas";
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    /**
     * Builds the toolbar: the add button, the day/period range controls with the unstamped
     * checkbox, the action buttons that each receive this panel, and the split-pane toggle.
     * Listeners are registered only at the end, so filling the combos and choosing the default
     * mode do not trigger refresh while the panel is still being assembled.
     */
    @Override
    protected JPanel buildFilterPanel(JPanel panel) {
        buttonGroup = new ButtonGroup();
        dayRadio = GuiUtils.createRadioButton("Filtrar por D\u00eda");
        datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
        fromCombo = GuiUtils.createComboBox();
        toCombo = GuiUtils.createComboBox();
        unstampedCheck = GuiUtils.createCheckBox("Sin Timbrar");

        // The combos are filled while no item listener is attached yet, so the item events fired
        // during filling do not reach itemStateChanged.
        CofacUtils.fillYearCombo(fromCombo, true);
        CofacUtils.fillPeriodCombo(toCombo, true);

        // The column constraints give a natural-width first column followed by fixed 60, 60 and 88
        // pixel columns with 5, 2 and 2 pixel gaps. Row one holds dayRadio, then periodRadio
        // across columns two and three, then the checkbox. Row two holds the picker, fromCombo at
        // 60 pixels, and toCombo spanning the rest (60 + 2 + 88 = 150 pixels).
        final JPanel rangePanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[60!]2[88!]"));
        rangePanel.add(dayRadio);
        rangePanel.add(periodRadio, "span 2");
        rangePanel.add(unstampedCheck, "wrap");
        rangePanel.add(datePicker, "growx");
        rangePanel.add(fromCombo, "growx");
        rangePanel.add(toCombo, "span, growx");

        final JPanel formPanel = new JPanel(new MigLayout("insets 0"));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        formPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        formPanel.add(rangePanel);
        formPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CambiarClienteAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReprintAction2(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CambiarMetodoPagoAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CuentaPorCobrarAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CfdiGlobalAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CfdiClientAction(this))));
        formPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new VerProductosAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new StampAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new VerPdfAction(this))));
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EnviarCorreoAction(this))));
        // The toggle button is pushed to the right edge of the toolbar. Its action receives the
        // split pane and both the table and detail panels so it can switch between them.
        formPanel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getTablePanel(), getDetailPanel()))), "push, r");

        // agregar el buttonGroup
        buttonGroup.add(dayRadio);
        // Period mode is the default. It is selected here, before any action listener exists, so
        // this initial choice does not refresh.
        buttonGroup.add(periodRadio);
        periodRadio.setSelected(true);

        // Applies the period-mode default to the controls: the picker is disabled and both combos
        // are enabled.
        updateFilterEnabled();
        // Registered for the "date" property only, so other property changes on the picker do not
        // reload the table.
        datePicker.addPropertyChangeListener("date", this);
        dayRadio.addActionListener(this);
        periodRadio.addActionListener(this);
        fromCombo.addItemListener(this);
        toCombo.addItemListener(this);
        unstampedCheck.addActionListener(this);

        return formPanel;
    }

    /**
     * Adds the import button to a fresh panel and lets the base implementation finish the button
     * panel from it.
     */
    @Override
    protected JPanel buildButtonPanel(JPanel panel) {
        final JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));

        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportarVentasAction(this))));

        return super.buildButtonPanel(buttonPanel);
    }

    /**
     * This listener is attached only to the picker's "date" property, so every date change reloads
     * the data.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        refresh();
    }

    /**
     * The radios change which controls are active, so they run updateFilterEnabled first. The
     * unstamped checkbox leaves the controls as they are and only refreshes.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() != unstampedCheck) {
            updateFilterEnabled();
        }
        refresh();
    }

    /**
     * Day mode enables only the picker, and period mode enables only the two combos. This matches
     * the branch that buildFilters takes.
     */
    private void updateFilterEnabled() {
        if (dayRadio.isSelected()) {
            datePicker.setEnabled(true);
            fromCombo.setEnabled(false);
            toCombo.setEnabled(false);
        } else {
            datePicker.setEnabled(false);
            fromCombo.setEnabled(true);
            toCombo.setEnabled(true);
        }
    }

    /**
     * A combo fires a DESELECTED event for the old item and a SELECTED event for the new one.
     * Reacting only to SELECTED keeps a single selection change to one refresh.
     */
    @Override
    public void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            if (event.getSource() == fromCombo) {
                // Choosing index 0 in fromCombo forces toCombo back to index 0 and disables it.
                // The listener is detached around setSelectedIndex so that change does not start a
                // second refresh before the one below.
                if (fromCombo.getSelectedIndex() == 0) {
                    toCombo.removeItemListener(this);
                    toCombo.setSelectedIndex(0);
                    toCombo.setEnabled(false);
                    toCombo.addItemListener(this);
                } else {
                    // Any other year re-enables toCombo if an earlier index 0 choice had locked
                    // it.
                    if (!toCombo.isEnabled()) {
                        toCombo.setEnabled(true);
                    }
                }
            }
            // Runs for a selection in either combo, after any toCombo adjustment above, so the
            // query sees the final state of both.
            refresh();
        }
    }

    /**
     * Wraps the base reset so a failure while querying is printed and shown in an error dialog
     * instead of propagating out of a Swing listener.
     */
    private void refresh() {
        try {
            reset();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getParentWindow(), MonthNames.describe(e), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds the ticket columns. The keyed columns map joined values to query expressions with the
     * same aliases used in createFilters (s, t, c, p, i). The table is sorted by folio descending,
     * its rows are colored by SalesRowColorer, and a header label receives a value for each
     * selection change.
     */
    @Override
    protected PojoTable createTable() {
        // Setting "__733__" is read each time the table is built and decides whether the delivery
        // column exists. The column is placed after the customer column, so the sort index used
        // below is not affected.
        final boolean mostrarColumnaEntrega = getQueryService().getBooleanSetting("__733__");
        final List<PojoColumn> columnList = new ArrayList<>();

        columnList.add(new KeyedPojoColumn(false, "sucursalAlias", "Sucursal", "Sucursal donde se realiz\u00f3 la venta").setKeys("s.alias"));
        columnList.add(new DefaultPojoColumn<>("folio", "Ticket", "Folio de Ticket"));
        columnList.add(new DefaultPojoColumn<>("fecha", "Fecha", "Fecha de Creaci\u00f3n", FormatUtils.FullDateTimeFormat));
        columnList.add(new KeyedPojoColumn<>("terminalNombre", "Terminal", "Terminal donde fu\u00e9 realizada la preventa").setKeys("t.nombre"));
        columnList.add(new KeyedPojoColumn<>("cajaNombre", "Caja", "Caja donde fu\u00e9 realizado el cobro").setKeys("c.nombre"));
        columnList.add(new DefaultPojoColumn<>("cajero", "Vendedor", "Persona que realizo la venta"));
        columnList.add(new DefaultPojoColumn<>("tipo", "Tipo", "Indica si es una venta regular o una devoluci\u00f3n"));
        columnList.add(new DefaultPojoColumn<>("metodoPago", "M\u00e9todo", "Indica el m\u00e9todo de pago de la venta"));
        columnList.add(new DefaultPojoColumn<>(false, "documento", "Doc 1", "N\u00famero de cheque o \u00faltimos 4 d\u00edgitos de la tarjeta"));
        columnList.add(new DefaultPojoColumn<>(false, "documentoDos", "Doc 2", "Nombre del emisor del cheque o no. de autorizaci\u00f3n del pago con tarjeta"));
        columnList.add(new DefaultPojoColumn<>(false, "documentoTres", "Doc 3", "Banco emisor del cheque"));
        columnList.add(new KeyedPojoColumn<>("clienteNombre", "Cliente", "Nombre del cliente con el que fu\u00e9 asociada la venta").setKeys("p.nombre"));
        if (mostrarColumnaEntrega) {
            // Only day and time are shown. For example, a delivery on the 5th at 14:30 is
            // displayed as "05/14:30".
            columnList.add(new DefaultPojoColumn<>("fechaEntrega", "Entrega", "Fecha de entrega cuando la venta es un servicio", new SimpleDateFormat("dd/HH:mm")));
        }
        columnList.add(new DefaultPojoColumn<>("subtotal", "Subtotal", "Subtotal de la venta", FormatUtils.MillionFormatSixDigits));
        columnList.add(new DefaultPojoColumn<>("descuento", "Descuento", "Descuento aplicado a la venta", FormatUtils.MillionFormatSixDigits));
        columnList.add(new DefaultPojoColumn<>("impuestos", "Impuestos", "Impuestos aplicados a la venta", FormatUtils.MillionFormatSixDigits));
        columnList.add(new DefaultPojoColumn<>("total", "Total", "Total de la venta", FormatUtils.MillionFormatSixDigits));
        columnList.add(new DefaultPojoColumn<>("pago", "Pago", "Importe que pag\u00f3 el cliente", FormatUtils.MillionFormatSixDigits));
        columnList.add(new DefaultPojoColumn<>("cambio", "Cambio", "Importe que se le devolvi\u00f3 al cliente", FormatUtils.MillionFormatSixDigits));
        columnList.add(new DefaultPojoColumn<>("moneda", "Moneda"));
        columnList.add(new DefaultPojoColumn<>(false, "montoUsd", "Monto USD", "Indica la cantidad de dolares pagados", FormatUtils.MillionFormatSixDigits));
        columnList.add(new KeyedPojoColumn<>("ingresoSerieFolio", "Serie/Folio", "Serie y folio del CFDI").setKeys("i.serie", "i.folio"));
        columnList.add(new KeyedPojoColumn<>("ingresoUuid", "UUID", "UUID del CFDI").setKeys("i.uuid"));
        columnList.add(new DefaultPojoColumn<>("observaciones", "Obs", "Observaciones"));
        columnList.add(new DefaultPojoColumn("statusBanco", "Cr\u00e9dito", "Status del cr\u00e9dito que representa esta venta"));

        final PojoTable table = new PojoTable(VentaDto.class, columnList.toArray(new PojoColumn[columnList.size()]), true, true);

        // Index 1 in columnList is the "folio" (Ticket) column, because the branch column sits at
        // index 0. The table therefore starts with the highest folio on top.
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);

        // The three colors are light red, light green and bright green. They are passed to
        // SalesRowColorer in this order, and the colorer decides which rows receive which color.
        Color cancelado = new Color(0xff9999);
        Color credito = new Color(0xccffcc);
        Color remision = new Color(0x66ff66);

        table.setCellColorer(new SalesRowColorer(this, table, cancelado, credito, remision));

        // The label starts at "0". It is handed to TotalUpdateListener, which is registered on the
        // selection model and therefore runs on every selection change.
        final LabelWithValueHeaderLabel total = new LabelWithValueHeaderLabel("Seleccionado:", "0");
        table.addHeaderLabel(total);
        table.getSelectionModel().addListSelectionListener(new TotalUpdateListener(this, total));

        return table;
    }

    /**
     * Clears every cached invoicing value before reloading. With invoicing disabled, the old data
     * does not survive: taxes stay empty and the other values stay null. The four settings are
     * read only when invoicing is enabled, and the base reload runs last.
     */
    @Override
    protected void reloadData() {
        this.taxes = Collections.EMPTY_LIST;
        this.customerDialog = null;
        this.fiscalRegimes = null;
        this.seriesConfigs = null;
        this.publicCriteria = null;
        if (getEmpresaContext().isFacturacionHabilitada()) {
            this.taxes = getQueryService().getImpuestos("Factura");
            this.fiscalRegimes = CurrencyUtils.parseRegimenes(getQueryService().getJsonSetting("__002__"));
            this.seriesConfigs = ExtraJsonParser.parseSeriesConfig(getQueryService().getJsonSetting("__717__"));
            // A blank "__753__" setting becomes null through trimToNull, and facturarPublico then
            // refuses to run.
            this.publicCriteria = StringUtils.trimToNull(getQueryService().getStringSetting("__753__"));
        }
        super.reloadData();
    }

    /**
     * Maps each filter label to a query expression on the joined aliases. Only Total uses a
     * numeric filter; every other field is matched as text.
     */
    @Override
    protected List<FilterEntry> createFilters() {
        final List<FilterEntry> entries = new ArrayList<>();
        entries.add(new FilterEntry("Ticket", new TextFilterProperty("e.folio", this)));
        entries.add(new FilterEntry("Tipo", new TextFilterProperty("e.tipo", this)));
        entries.add(new FilterEntry("Caja", new TextFilterProperty("c.nombre", this)));
        entries.add(new FilterEntry("Sucursal", new TextFilterProperty("s.alias", this)));
        entries.add(new FilterEntry("Vendedor", new TextFilterProperty("e.cajero", this)));
        entries.add(new FilterEntry("M\u00e9todo de Pago", new TextFilterProperty("e.metodopago", this)));
        entries.add(new FilterEntry("Cliente", new TextFilterProperty("p.nombre", this)));
        entries.add(new FilterEntry("Total", new NumberFilterProperty("e.total", this)));
        entries.add(new FilterEntry("Observaciones", new TextFilterProperty("e.observaciones", this)));
        return entries;
    }

    /**
     * Starts from the base filters, or from an empty list when the base returns null. It always
     * excludes remision sales, then adds either the day or the period date filter, and finally the
     * optional unstamped condition.
     */
    @Override
    public List<Filter> buildFilters() {
        List<Filter> filterList = super.buildFilters();
        if (filterList == null) {
            filterList = new ArrayList<>();
        }
        filterList.add(FilterFactory.eq("e.remision", Boolean.FALSE));

        if (dayRadio.isSelected()) {
            // filtrar por día
            Date date = datePicker.getDate();
            // A cleared picker falls back to today. The date listener is detached around setDate
            // because a "date" change would otherwise call refresh again from inside filter
            // building.
            if (date == null) {
                date = new Date();
                datePicker.removePropertyChangeListener("date", this);
                datePicker.setDate(date);
                datePicker.addPropertyChangeListener("date", this);
            }
            // From trimDate to dateEndDay spans the whole calendar day of the chosen date, so
            // every sale made that day falls inside the between filter.
            final Date date1 = DateUtils.trimDate(date);
            final Date date2 = DateUtils.dateEndDay(date);
            filterList.add(FilterFactory.between("e.fecha", date1, date2));
        } else {
            // filtrar por periodo
            final Filter filter = CofacUtils.buildFilter(fromCombo, toCombo, "e.fecha");
            // The period filter comes from the two combos and is added through
            // CurrencyUtils.addFilter rather than directly to the list.
            CurrencyUtils.addFilter(filterList, filter);
        }

        // Limits the list to current sales with no stamped XML, which are the candidates for the
        // stamp action.
        if (unstampedCheck.isSelected()) {
            filterList.add(FilterFactory.eq("e.status", "Vigente"));
            filterList.add(FilterFactory.isNul("i.xml_id"));
        }
        return filterList;
    }

    @Override
    protected int countVentas(List<Filter> filterList) {
        return getQueryService().countVentas(filterList);
    }

    @Override
    protected List<VentaDto> fetchVentas(List<Filter> filterList, List<Order> orderList, int first, int offset) {
        return getQueryService().findVentas(filterList, orderList, offset, first);
    }

    /**
     * Offers every customer sorted by name, plus a "Sin Cliente" entry with id 0 at the top. After
     * a confirmed choice it updates the server first, then copies the new customer into the row's
     * dto so the table shows the change without a reload.
     */
    final void changeCliente() {
        final VentaDto dto = getSelected();

        // Id 0 matches the rule used throughout the code that a clienteId greater than 0 means a
        // customer is assigned.
        final PersonaDto generic = new PersonaDto();
        generic.setId(0);
        generic.setNombre("Sin Cliente");
        generic.setRfc("");
        generic.setCliente(true);

        final Filter customerFilter = FilterFactory.eq("e.cliente", true);
        final Order order1 = Order.asc("e.nombre");

        final List<PersonaDto> personaList = getQueryService().findPersonas(FilterFactory.toList(customerFilter), Order.toList(order1), -1, -1);
        personaList.add(0, generic);

        final ClientPickerDialog dial = new ClientPickerDialog(getParentWindow(), getGlobalService(), getQueryService(), getUpdateService(), personaList);
        dial.setTitle("Seleccionar Cliente");
        // The header shows the current customer name, or "<Sin Cliente>" when the sale's clienteId
        // is not positive.
        dial.setHeaderTitle("Cliente: " + (dto.getClienteId() > 0 ? dto.getClienteNombre() : "<Sin Cliente>"));
        dial.setHeaderDescription("Seleccione el nuevo cliente para la venta");
        dial.setSize(500, 190);
        if (dial.showDialog()) {
            final PersonaDto selected = (PersonaDto) dial.getSelectedNamed().getObject();
            getUpdateService().updateVentaCliente(dto.getId(), selected.getId());
            dto.setClienteId(selected.getId());
            // Choosing the generic entry stores null name and RFC rather than "Sin Cliente" and
            // "", so the row really shows no customer.
            dto.setClienteNombre(selected.getId() > 0 ? selected.getNombre() : null);
            dto.setClienteRfc(selected.getId() > 0 ? selected.getRfc() : null);
            SwingTableUtils.normalizeSelection(getTable());
        }
    }

    /**
     * The dialog receives the update service and the dto. Here only the local metodoPago is
     * updated, and only after the dialog confirms.
     */
    final void changeMetodoPago() {
        final VentaDto dto = getSelected();
        final MetodoPagoDialog dialog = new MetodoPagoDialog(getParentWindow(), getUpdateService(), dto);

        if (dialog.confirm()) {
            dto.setMetodoPago(dialog.getMetodoPago());
            SwingTableUtils.normalizeSelection(this.getTable());
        }
    }

    /**
     * For a credit sale that has a receivable with installments, the user may choose one
     * installment. If the chosen installment has a linked payment, the payment receipt is printed;
     * otherwise, including when the dialog is cancelled, the plain sale ticket is printed.
     */
    private void printTicket(boolean reprint) {
        final VentaDto venta = getSelected();

        CobroRealizadoDto cobroRealizado = null;
        List<CuentaPorCobrarMovimientoDto> movs = null;
        if ("Cr\u00e9dito".equals(venta.getMetodoPago())) {
            // The receivable is found by sale id, and its movements are read in installment order
            // so the selection dialog lists them in sequence.
            final CuentaPorCobrarDto cuentaPorCobrarDto = getQueryService().findCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", venta.getId()));
            if (cuentaPorCobrarDto != null) {
                final List<CuentaPorCobrarMovimientoDto> movsCuenta = getQueryService().findCuentaPorCobrarMovimientos(FilterBuilder.filterEq("e.cuenta_id", cuentaPorCobrarDto.getId()), Order.toList(Order.asc("e.parcialidad")), -1, -1);
                if (movsCuenta.size() > 0) {
                    final ParcialidadSelectionDialog parcialidadDialog = new ParcialidadSelectionDialog(getParentWindow(), venta, movsCuenta);
                    if (parcialidadDialog.showDialog() && parcialidadDialog.getSelectedMovimiento() != null) {
                        final CuentaPorCobrarMovimientoDto movCuenta = parcialidadDialog.getSelectedMovimiento();
                        // obtener el cobro con los detalles
                        cobroRealizado = getQueryService().findCobroRealizado(FilterBuilder.filterById(movCuenta.getCobroRealizadoId()));
                        // Loads every movement that belongs to the chosen payment, which may be
                        // several installments. The receipt is rendered from the payment together
                        // with all of these movements.
                        movs = getQueryService().findCuentaPorCobrarMovimientos(FilterBuilder.filterEq("e.cobrorealizado_id", cobroRealizado.getId()), Order.toList(Order.asc("e.id")), -1, -1);
                    }
                }
            }
        }

        String ticket;
        if (cobroRealizado == null) {
            ticket = SalesDocumentUtils.renderVentaTicket(getQueryService(), venta);
        } else {
            ticket = SalesDocumentUtils.renderCobro(getQueryService(), cobroRealizado, movs);
        }
        // Both ticket kinds go to the same printer helper, which also receives the local settings
        // and an email content object built from the sale.
        SalesDocumentUtils.openTicketPrinter(getParentWindow(), getLocalSettings(), new VentaEmailContent(venta), ticket);
    }

    /**
     * Invoices the selected sales as one CFDI. It needs at least one selected row. It sorts the
     * rows by date, checks them, resolves the customer, checks the cached settings, and then marks
     * and stamps the sales once the invoice dialog returns an ingreso. Failed checks throw
     * RuntimeException with a user-facing message.
     */
    final void facturar() {
        // obtener las ventas seleccionadas
        final List<VentaDto> selected = getSelectedList().stream().sorted((o1, o2) -> o1.getFecha().compareTo(o2.getFecha())).collect(Collectors.toList());
        // validar que todas pertenezcan a la misma sucursal y validar el status de la venta
        int sucursalId = selected.get(0).getSucursalId();
        // Becomes true if any selected sale has a positive discount, and the OR-assignment keeps
        // it true once set. For example, discounts 0, 5 and 0 give true. The value is passed to
        // the invoice dialog.
        boolean globalDiscount = false;
        for (VentaDto venta : selected) {
            if (!"Vigente".equals(venta.getStatus())) {
                throw new RuntimeException("La venta " + venta.getFolio() + " est\u00e1 cancelada");
            }
            if (venta.getSucursalId() != sucursalId) {
                throw new RuntimeException("Todas las ventas deben pertenecer a la misma sucursal");
            }
            globalDiscount |= NumericUtils.gtZero(venta.getDescuento());
        }
        // Credit sales and returns may only be invoiced alone. A group of two or more is rejected
        // as soon as one of them is found.
        if (selected.size() > 1) {
            for (VentaDto venta : selected) {
                if ("Cr\u00e9dito".equals(venta.getMetodoPago())) {
                    throw new RuntimeException("La venta " + venta.getFolio() + " fu\u00e9 a cr\u00e9dito, se debe timbrar individualmente");
                }
                if ("Devoluci\u00f3n".equals(venta.getTipo())) {
                    throw new RuntimeException("La venta " + venta.getFolio() + " es de tipo devoluci\u00f3n, se debe timbrar individualmente");
                }
            }
        }

        //  revisar si ya se tiene el diálogo de clientes, si no crearlo al primer uso
        if (this.customerDialog == null) {
            // The dialog is created only on first use, with all customers sorted by name, and is
            // reused until reloadData clears it.
            final Filter customerFilter = FilterFactory.eq("e.cliente", true);
            final Order order1 = Order.asc("e.nombre");

            final List<PersonaDto> personaList = getQueryService().findPersonas(FilterFactory.toList(customerFilter), Order.toList(order1), -1, -1);

            this.customerDialog = new ClientPickerDialog(getParentWindow(), getGlobalService(), getQueryService(), getUpdateService(), personaList);
            this.customerDialog.setTitle("Seleccionar Cliente");
            this.customerDialog.setHeaderTitle("Seleccionar Cliente");
            this.customerDialog.setHeaderDescription("Seleccione el cliente para generar el nuevo CFDI");
        }

        // A single sale that already has a customer is invoiced to that customer without
        // prompting, provided the customer is in the dialog's list. Groups, sales without a
        // customer, or customers missing from the list open the picker, and cancelling the picker
        // ends the method without an invoice.
        final List<PersonaDto> personaList = this.customerDialog.getPersonas();
        PersonaDto personaDto = null;
        if (selected.size() == 1 && selected.get(0).getClienteId() > 0) {
            personaDto = personaList.stream().filter(e -> e.getId() == selected.get(0).getClienteId()).findAny().orElse(null);
        }
        if (personaDto == null) {
            // si no se encontró solicitar uno
            if (!this.customerDialog.showDialog()) {
                return;
            }
            personaDto = this.customerDialog.getSelectedPersona();
        }

        // The fiscal-regime and series checks run after the customer is chosen, so a missing
        // configuration is reported only at this point.
        if (this.fiscalRegimes.size() == 0) {
            throw new RuntimeException("No se ha configurado ning\u00fan r\u00e9gimen fiscal en Datos Fiscales");
        }
        if (currency == null) {
            currency = getGlobalService().getMoneda("MXN");
        }

        // The oldest sale's branch selects the series configuration. The earlier check guarantees
        // that every selected sale shares this branch.
        final SerieConfig cs = this.seriesConfigs.get(selected.get(0).getSucursalId());
        if (cs == null) {
            throw new RuntimeException("No se ha definido la configuraci\u00f3n de series para \u00e9sta sucursal");
        }

        // Lists the folios in date order for the dialog. For example, sales 101, 102 and 105 give
        // "101, 102, 105".
        final String folio = selected.stream().map(VentaDto::getFolio).collect(Collectors.joining(", "));

        IngresoDto ingresoDto = null;
        final FacturaVentaDialog dialog = new FacturaVentaDialog(getParentWindow(), getQueryService(), getUpdateService(), fiscalRegimes, this.taxes, selected, personaList, cs, currency, personaDto, globalDiscount, false, folio);
        if (dialog.confirm()) {
            ingresoDto = dialog.getIngreso();
        }
        // Sales are marked and stamped only when the dialog confirmed and produced an ingreso.
        // Passing false means the fixed stamper setting "__756__" is not tried.
        if (ingresoDto != null) {
            // marcar las ventas con el id del comprobante
            timbrarVentas(selected, ingresoDto, false);
        }
    }

    /**
     * Builds one public CFDI covering every eligible sale of a branch in a chosen period, using
     * the public criteria cached by reloadData. The sales are queried rather than taken from the
     * table selection.
     */
    final void facturarPublico() {

        if (this.publicCriteria == null) {
            throw new RuntimeException("No se ha configurado el criterio de creaci\u00f3n al p\u00fablico");
        }

        final PeriodoPublicoDialog periodoDialog = new PeriodoPublicoDialog(getParentWindow(), getQueryService());
        if (!periodoDialog.confirm()) {
            return;
        }

        final NamedObject branch = periodoDialog.getSucursal();
        // The period is a two-element array used as the inclusive bounds of the between filter on
        // e.fecha.
        final Date[] select = periodoDialog.getPeriodo();
        final String label = periodoDialog.getEtiqueta();

        int sucursalId = branch.getId();
        final Filter periodFilter = FilterFactory.between("e.fecha", select[0], select[1]);
        // A positive branch id restricts the query to that branch. Any other id selects the sales
        // that have no branch.
        final Filter branchFilter = branch.getId() > 0 ? FilterFactory.eq("e.sucursal_id", branch.getId()) : FilterFactory.isNul("e.sucursal_id");
        // Eligible sales are regular sales (not returns), not remisiones, status Vigente, not paid
        // on credit, and without stamped XML, ordered by date.
        final List<VentaDto> ventaDtos = getQueryService().findVentas(FilterFactory.toList(periodFilter, branchFilter, FilterFactory.eq("e.tipo", "Venta"), FilterFactory.eq("e.remision", false), FilterFactory.eq("e.status", "Vigente"), FilterFactory.not_eq("e.metodopago", "Cr\u00e9dito"), FilterFactory.isNul("i.xml_id")), Order.toList(Order.asc("e.fecha")), -1, -1);
        if (ventaDtos.size() == 0) {
            throw new RuntimeException("No se encontraron ventas para: " + branch.getName() + " en el periodo de tiempo indicado");
        }

        // A sale that already points to an ingreso but has no XML aborts the whole operation, so
        // it is not placed on a second invoice.
        for (VentaDto venta : ventaDtos) {
            if (venta.getIngresoId() > 0) {
                throw new RuntimeException("La venta " + venta.getFolio() + " ya se encuentra facturada pero no ha sido timbrada");
            }
        }

        // Customers with the fixed RFC compared here are fetched. Exactly one match is used
        // directly; none or several open the picker over that same, possibly empty, list.
        final List<PersonaDto> personas = getQueryService().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", true), FilterFactory.eq("e.rfc", "XAXX010101000")),
                Order.toList(Order.asc("e.nombre")), -1, -1);
        PersonaDto persona = personas.size() == 1 ? personas.get(0) : null;
        if (persona == null) {
            // en caso de que no exista o existan mas de uno, usar el diálogo
            final ClientPickerDialog dialog = new ClientPickerDialog(getParentWindow(), getGlobalService(), getQueryService(), getUpdateService(), personas);
            dialog.setTitle("Seleccionar Cliente");
            dialog.setHeaderTitle("Seleccionar Cliente");
            dialog.setHeaderDescription("Seleccione el cliente para generar el nuevo CFDI");
            if (!dialog.showDialog()) {
                return;
            }
            persona = dialog.getSelectedPersona();
        }

        if (currency == null) {
            currency = getGlobalService().getMoneda("MXN");
        }
        if (this.fiscalRegimes.size() == 0) {
            throw new RuntimeException("No se ha configurado ning\u00fan r\u00e9gimen fiscal en Datos Fiscales");
        }

        final SerieConfig cs = this.seriesConfigs.get(sucursalId);
        if (cs == null) {
            throw new RuntimeException("No se ha definido la configuraci\u00f3n de series para \u00e9sta sucursal");
        }

        IngresoDto ingresoDto = null;
        // The boolean setting "__709__" is passed unchanged to the public invoice dialog.
        final boolean usarSerieConfigurada = getQueryService().getBooleanSetting("__709__");
        final FacturaPublicoDialog dialog = new FacturaPublicoDialog(getParentWindow(), getQueryService(), getUpdateService(), usarSerieConfigurada, this.fiscalRegimes, this.taxes, ventaDtos, personas, cs, currency, persona, label, periodoDialog.getPeriodicidad());
        if (dialog.confirm()) {
            ingresoDto = dialog.getIngreso();
        }
        // Passing true makes timbrarVentas try the stamper from setting "__756__" before the
        // general invoice stamper.
        if (ingresoDto != null) {
            // marcar las ventas con el id del comprobante
            timbrarVentas(ventaDtos, ingresoDto, true);
        }
    }

    /**
     * A single selected row opens the receivable editor prefilled in MXN, with the sale total as
     * both total and totalMxn and a concept such as "Ticket 120" or "Devolución de Ticket 120".
     * Several rows are sent after one confirmation, always with the concept "Ticket " plus the
     * folio. Every affected row is then reloaded from the server.
     */
    final void enviarCuentasPorCobrar() {
        if (getTable().getSelectedRowCount() == 1) {
            final VentaDto dto = getSelected();
            final CuentaPorCobrarDto cuentaPorCobrarDto = new CuentaPorCobrarDto();
            cuentaPorCobrarDto.setVentaId(dto.getId());
            cuentaPorCobrarDto.setMoneda("MXN");
            cuentaPorCobrarDto.setTipoCambio(null);
            cuentaPorCobrarDto.setTotal(dto.getTotal());
            cuentaPorCobrarDto.setConcepto(("Venta".equals(dto.getTipo()) ? "Ticket " : "Devoluci\u00f3n de Ticket ") + dto.getFolio());
            cuentaPorCobrarDto.setFecha(dto.getFecha());
            cuentaPorCobrarDto.setTotalMxn(dto.getTotal());
            final CuentaPorCobrarDialog dial = new CuentaPorCobrarDialog(getParentWindow(), getUpdateService());
            dial.setHeaderTitle("Crear Cuenta por Cobrar");
            if (dial.edit(cuentaPorCobrarDto)) {
                final VentaDto combined = getQueryService().findVenta(FilterBuilder.filterById(dto.getId()));
                // The row is replaced by a fresh copy from the query service so every column shows
                // the server's current values, not the stale local dto.
                getTable().getPojoModel().updatePojo(combined);  // siempre se reemplaza
            }
        } else {
            final List<VentaDto> selected = getSelectedList();
            if (JOptionPane.showConfirmDialog(getParentWindow(), "\u00bfDesea enviar a cuentas por cobrar todas las remisiones seleccionadas?", "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            // Each sale is created and refreshed in turn. An exception part way through stops the
            // loop after the earlier sales have already been sent and their rows replaced.
            for (VentaDto ventaDto : selected) {
                getUpdateService().createCuentaPorCobrar(ventaDto.getId(), ventaDto.getFecha(), "Ticket " + ventaDto.getFolio(), "");

                // siempre se reemplaza
                final VentaDto combined = getQueryService().findVenta(FilterBuilder.filterById(ventaDto.getId()));
                getTable().getPojoModel().updatePojo(combined);
            }
        }
    }

    /**
     * The yes/no confirmation comes first, and the special cancel permission is checked only after
     * it. Backing out of either step leaves the sale untouched.
     */
    final void cancelarVenta() {
        final VentaDto dto = getSelected();
        if (JOptionPane.showConfirmDialog(getParentWindow(), "\u00bfDesea cancelar la venta '" + dto.getFolio() + "'?", "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        final PermissionDialog dial = new PermissionDialog(getParentWindow(), getGlobalService(), "ROL_PDV_ESPECIAL_CANCELAR_VENTAS");
        dial.setHeaderTitle("Permiso para Cancelar Ventas");
        if (!dial.confirm()) {
            return;
        }

        // siempre se reemplaza
        getUpdateService().cancelVenta(dto.getId());
        // The cancelled sale is re-read and replaces its row, so status and related columns
        // reflect the server.
        final VentaDto combined = getQueryService().findVenta(FilterBuilder.filterById(dto.getId()));
        getTable().getPojoModel().updatePojo(combined);
    }

    /**
     * Imports sales from external databases. It requires setting "__750__" to be set and not "No
     * habilitado", a start date in "__752__" strictly before now, and at least one connection in
     * "__751__". The user then picks one or more connections, and SalesImportTask runs them on a
     * background thread.
     */
    final void importarVentas() {
        final String importar = StringUtils.trimToNull(getQueryService().getStringSetting("__750__"));
        if (importar == null || "No habilitado".equals(importar)) {
            throw new RuntimeException("No tiene configurada la opci\u00f3n para importar ventas");
        }

        final Date fecha = getQueryService().getDateSetting("__752__");
        if (fecha == null) {
            throw new RuntimeException("No ha especificado la fecha de inicio para la importaci\u00f3n de ventas");
        }
        final Date now = new Date();
        // gte also rejects a start date equal to now, so the date must lie strictly in the past.
        if (DateUtils.gte(fecha, now)) {
            throw new RuntimeException("La fecha de inicio [" + FormatUtils.FullDateTimeFormat.format(fecha) + "] es posterior a hoy[" + FormatUtils.FullDateTimeFormat.format(now) + "]");
        }

        // leer las conexiones desde el JSON crudo
        final JSONObject jsonObject = getQueryService().getJsonSetting("__751__");
        // Each key of the JSON object is a connection id as text. For example, key "3" becomes id
        // 3. A non-numeric key makes parseInt throw, and a missing field makes the org.json
        // getters throw.
        final List<VentaConexionSupport> conexiones = new ArrayList<>();
        for (String clave : jsonObject.keySet()) {
            final JSONObject conexionObject = jsonObject.getJSONObject(clave);
            final VentaConexionSupport conexionSupport = new VentaConexionSupport();
            conexionSupport.setId(Integer.parseInt(clave));
            conexionSupport.setTienda(conexionObject.getString("tienda"));
            conexionSupport.setServidor(conexionObject.getString("servidor"));
            conexionSupport.setInstancia(conexionObject.getString("instancia"));
            conexionSupport.setPuerto(conexionObject.getInt("puerto"));
            conexionSupport.setBase(conexionObject.getString("base"));
            conexionSupport.setUsuario(conexionObject.getString("usuari"));
            conexionSupport.setClave(conexionObject.getString("clave"));
            conexiones.add(conexionSupport);
        }

        if (conexiones.size() == 0) {
            throw new RuntimeException("No tiene ninguna conexi\u00f3n configurada para la importaci\u00f3n de ventas");
        }

        // The selector lists store, server and database for each connection, and its final true
        // argument is passed with the column set. getSelectedItems is read only after confirm
        // succeeds.
        final AccountSelectorDialog2<VentaConexionSupport> dialog = new AccountSelectorDialog2<>(getParentWindow(), conexiones, VentaConexionSupport.class, new PojoColumn[]{
                new DefaultPojoColumn<>("tienda", "Tienda o Sucursal"),
                new DefaultPojoColumn<>("servidor", "Servidor"),
                new DefaultPojoColumn<>("base", "Base de Datos")}, true);
        dialog.setTitle("Tiendas o Sucursales");
        dialog.setHeaderTitle("Tiendas o Sucursales");
        dialog.setHeaderDescription("Seleccione una o varias tiendas");
        dialog.initComponents();
        dialog.setSize(700, 400);
        if (!dialog.confirm()) {
            return;
        }

        final List<VentaConexionSupport> selected = dialog.getSelectedItems();

        if (this.progressDialog == null) {
            this.progressDialog = new TextDialog(getParentWindow());
        }

        this.progressDialog.setTitle("Importaci\u00f3n");
        this.progressDialog.setHeaderTitle("Importaci\u00f3n");
        this.progressDialog.setHeaderDescription("Importaci\u00f3n de ventas");

        final TextDialog dial = this.progressDialog;
        final Thread thread = new Thread(new SalesImportTask(this, selected, dial, fecha));
        thread.setName("ImportarVentasThread");
        thread.start();
        dial.clear();
    }

    /**
     * Marks the sales locally with the new ingreso id and the concatenated serie and folio (serie
     * "A" with folio "120" gives "A120"), then picks a stamper and starts StampTask on a
     * background thread. Cancelling the stamper choice returns after the local marks are already
     * set.
     */
    private void timbrarVentas(List<VentaDto> ventas, IngresoDto ingresoDto, boolean usarSerieFija) {
        for (VentaDto ventaDto : ventas) {
            ventaDto.setIngresoId(ingresoDto.getId());
            ventaDto.setIngresoSerieFolio(ingresoDto.getSerie() + ingresoDto.getFolio());
        }

        int stamper = 0;
        // When setting "__830__" is true, no stamper is looked up or requested and 0 is passed to
        // the task. Otherwise the fixed setting is tried first when requested, then the stamper
        // configured for "Factura", and finally the user is asked.
        if (!getQueryService().getBooleanSetting("__830__")) {
            if (usarSerieFija) {
                stamper = getQueryService().getIntSetting("__756__");
            }
            if (stamper == 0) {
                stamper = getQueryService().getIntSetting(CurrencyUtils.getStamperSettingKey("Factura"));
                if (stamper == 0) {
                    final StamperSelectionDialog dialog = new StamperSelectionDialog(getParentWindow());
                    if (!dialog.showDialog()) {
                        // el usuario canceló
                        return;
                    }
                    stamper = dialog.getStamperType();
                }
            }
        }

        // finalmente mostrar el diálogo de progreso
        final int stamper2 = stamper;

        // The shared progress dialog is created if needed and retitled for stamping before the
        // task thread starts.
        if (this.progressDialog == null) {
            this.progressDialog = new TextDialog(getParentWindow());
        }

        this.progressDialog.setTitle("Timbrado");
        this.progressDialog.setHeaderTitle("Timbrado");
        this.progressDialog.setHeaderDescription("Timbrado de comprobantes");

        final TextDialog dial = this.progressDialog;
        // The task receives the panel, the progress dialog, the ingreso, the chosen stamper and
        // the same sales marked above.
        final Thread thread = new Thread(new StampTask(this, dial, ingresoDto, stamper2, ventas));
        thread.setName("TimbrarVentaThread");
        thread.start();
        dial.clear();
    }

    /**
     * Confirms, deletes the sale on the server, and only then removes the dto from the table
     * model, so a failed delete leaves the row in place.
     */
    @Override
    public void eliminarVenta() {
        final VentaDto dto = getSelected();
        if (JOptionPane.showConfirmDialog(getParentWindow(), "\u00bfDesea eliminar la venta seleccionada?", "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        getUpdateService().deleteVenta(dto.getId());

        getTable().getPojoModel().deletePojo(dto);
    }

    /**
     * Stamps the ingreso already linked to the selected sale. The fixed-stamper setting "__756__"
     * is tried only when the ingreso's RFC equals the fixed RFC checked here; the remaining
     * fallback to the "Factura" stamper and then to the user matches timbrarVentas.
     */
    final void timbrarVentaExistente() {
        final VentaDto venta = getSelected();
        final IngresoDto ingresoDto = getQueryService().findIngreso(FilterFactory.toList(FilterFactory.eq("e.id", venta.getIngresoId())));

        int stamper = 0;
        if (!getQueryService().getBooleanSetting("__830__")) {
            if ("XAXX010101000".equals(ingresoDto.getPersonaRfc())) {
                stamper = getQueryService().getIntSetting("__756__");
            }
            if (stamper == 0) {
                stamper = getQueryService().getIntSetting(CurrencyUtils.getStamperSettingKey("Factura"));
                if (stamper == 0) {
                    final StamperSelectionDialog dialog = new StamperSelectionDialog(getParentWindow());
                    if (!dialog.showDialog()) {
                        // el usuario canceló
                        return;
                    }
                    stamper = dialog.getStamperType();
                }
            }
        }

        // finalmente mostrar el diálogo de progreso
        final int stamper2 = stamper;

        if (this.progressDialog == null) {
            this.progressDialog = new TextDialog(getParentWindow());
        }
        this.progressDialog.setTitle("Timbrado");
        this.progressDialog.setHeaderTitle("Timbrado");
        this.progressDialog.setHeaderDescription("Timbrado de comprobantes");

        final TextDialog dial = this.progressDialog;
        // Uses StampingTask with the single sale, whereas timbrarVentas uses StampTask with a
        // list.
        final Thread thread = new Thread(new StampingTask(this, dial, ingresoDto, stamper2, venta));
        thread.setName("TimbrarVentaThread");
        thread.start();
        dial.clear();
    }

    /**
     * Resolves the company's XML file for the sale's XML id and opens a copy named from the CFDI
     * UUID with the "xml" extension.
     */
    final void descargarXml() {
        final VentaDto venta = getSelected();
        DocumentFileCache.openCopy(DocumentFileCache.getXmlFileForCompany(getEmpresaContext(), venta.getIngresoXmlId(), getQueryService()), DocumentFileCache.joinName(venta.getIngresoUuid(), "xml"));
    }

    /**
     * Without stored XML (xml id 0), the PDF bytes come from the server and are written to a
     * temporary file that is deleted when the JVM exits. With XML, the file comes from
     * DocumentFileCache. IOExceptions are rethrown unchecked.
     */
    final void verPdf() {
        final VentaDto venta = getSelected();
        final File file;
        if (venta.getIngresoXmlId() == 0) {
            final byte[] pdf = getQueryService().getIngresoPdf(venta.getIngresoId());
            try {
                file = File.createTempFile("cofac", ".pdf");
                file.deleteOnExit();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                FileUtils.writeByteArrayToFile(file, pdf);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            file = DocumentFileCache.loadPdf(getQueryService(), getEmpresaContext().getDirectorio(), venta.getIngresoId(), venta.getIngresoUuid());
        }

        GuiUtils.openFile(file);
    }

    /**
     * Shows the system print dialog at 200,200, with the default printer preselected, among
     * services that accept auto-detected input streams. The chosen service then receives the
     * loaded PDF through a silent print. A null service means the user cancelled.
     */
    final void imprimirPdf() {
        final VentaDto venta = getSelected();

        // seleccionar el formato del papel
        final PrintRequestAttributeSet printSet = new HashPrintRequestAttributeSet();
        // These attributes (A4, one copy, one-sided, stapled) seed the print dialog through
        // printSet.
        printSet.add(MediaSizeName.ISO_A4);
        printSet.add(new Copies(1));
        printSet.add(Sides.ONE_SIDED);
        printSet.add(Finishings.STAPLE);

        final DocFlavor desiredFlavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        final PrintService[] printServices = PrintServiceLookup.lookupPrintServices(desiredFlavor, null);
        final PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
        final PrintService service = ServiceUI.printDialog(null, 200, 200, printServices, defaultPrinter, desiredFlavor, printSet);

        if (service == null) {
            return;
        }

        try {
            PDDocument document = null;
            try {
                document = PDDocument.load(DocumentFileCache.loadPdf(getQueryService(), getEmpresaContext().getDirectorio(), venta.getIngresoId(), venta.getIngresoUuid()));
                final PrinterJob pjob = PrinterJob.getPrinterJob();
                pjob.setPrintService(service);
                document.silentPrint(pjob);
            } finally {
                // The document is closed even when loading or printing fails, and an IOException
                // during close is ignored so the original error is the one rethrown below.
                if (document != null) {
                    try {
                        document.close();
                    } catch (IOException e) {
                        // ignorar
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the stored PDF of the ingreso on the server, then calls
     * DocumentFileCache.writePdfByName with the company directory and UUID before confirming to
     * the user.
     */
    final void eliminarPdf() {
        final VentaDto venta = getSelected();
        getQueryService().deleteIngresoPdf(venta.getIngresoId());
        DocumentFileCache.writePdfByName(getEmpresaContext().getDirectorio(), venta.getIngresoUuid());
        JOptionPane.showMessageDialog(getParentWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Chooses the accounting (a result of -1 aborts), finds a recipient address, fills the subject
     * and body templates from settings "__061__" and "__278__" with the ingreso placeholders, and
     * lets the user edit them. SendEmailTask then sends on a background thread using the edited
     * values.
     */
    final void enviarCorreo() {
        final VentaDto dto = getSelected();
        final IngresoDto ingresoDto = getQueryService().findIngreso(FilterFactory.toList(FilterFactory.eq("e.id", dto.getIngresoId())));

        final int contabilidad = CurrencyUtils.selectContabilidad(getGlobalService(), getEmpresaContext(), getParentWindow());
        if (contabilidad == -1) {
            return;
        }

        // primero usar el correo del domicilio fiscal (si existe un id definido en el ingreso)
        String correo = null;
        // The fiscal address email is tried only when the ingreso has a positive domicilio id.
        // Blank addresses count as missing because of trimToNull.
        if (ingresoDto.getDomicilioId() > 0) {
            correo = StringUtils.trimToNull(getQueryService().findDomicilio(FilterFactory.toList(FilterFactory.eq("e.id", ingresoDto.getDomicilioId()))).getCorreoElectronico());
        }

        // si aun no se encuentra el correo usar el correo de ventas del cliente
        if (correo == null) {
            // The customer's sales email is the fallback. If it is also blank, the send is
            // refused.
            final PersonaDto cliente = getQueryService().findPersona(FilterBuilder.filterById(ingresoDto.getPersonaId()));
            correo = StringUtils.trimToNull(cliente.getClienteCorreoVentas());
        }

        if (correo == null) {
            throw new RuntimeException("El cliente no posee un correo para notificaci\u00f3n de pagos");
        }

        final Map<String, String> data = CurrencyUtils.buildPlaceholders(ingresoDto, false);
        final String ASUNTO = getQueryService().getStringSetting("__061__");
        final String BODY = getQueryService().getStringSetting("__278__");
        final String asunto = CofacUtils.replacePlaceholders(ASUNTO, data);
        final String body = CofacUtils.replacePlaceholders(BODY, data);

        final EmailDialog dialogo = new EmailDialog(getParentWindow(), true, true);
        // A null enviado date means the CFDI was never mailed, which makes the title read "Envío";
        // otherwise it reads "Reenvío".
        dialogo.setTitle((ingresoDto.getEnviado() == null ? "Env\u00edo" : "Reenv\u00edo") + " de CFDI por Correo Electr\u00f3nico");
        dialogo.setHeaderTitle("Cliente: " + ingresoDto.getPersonaNombre());
        dialogo.setHeaderDescription("Rellene la informaci\u00f3n requerida");
        dialogo.initComponents();
        dialogo.setSize(900, 650);
        if (!dialogo.prompt(correo, asunto, body)) {
            return;
        }

        if (this.progressDialog == null) {
            this.progressDialog = new TextDialog(getParentWindow());
        }
        this.progressDialog.setTitle("Envio de Correo");
        this.progressDialog.setHeaderTitle("Envio de Correo");
        this.progressDialog.setHeaderDescription("Envio de comprobantes al correo electr\u00f3nico");

        // Recipients, subject and body are read back from the dialog, so any changes the user
        // typed replace the defaults built above.
        final String destinatarios = dialogo.getDestinatarios();
        final String asuntoCorreo = dialogo.getAsunto();
        final String cuerpoCorreo = dialogo.getCuerpo();

        // enviar los archivos en segundo plano
        final TextDialog dia = this.progressDialog;
        final Thread thread = new Thread(new SendEmailTask(this, dia, ingresoDto, destinatarios, contabilidad, asuntoCorreo, cuerpoCorreo));
        thread.setName("SendFilesThread");
        thread.start();
        dia.clear();
    }

    /**
     * Lists the sale's products in id order in a read-only dialog. Sorting is disabled on the
     * table, and the model uses internal sort mode.
     */
    final void verProductos() {
        final VentaDto dto = getSelected();
        final List<ProductoVentaDto> list = getQueryService().findProductosVenta(FilterBuilder.filterEq("e.venta_id", dto.getId()), Order.toList(Order.asc("e.id")), -1, -1);
        final PojoTable table = new PojoTable(ProductoVentaDto.class, new PojoColumn[]{
                new DefaultPojoColumn<>("productoCodigoSat", "C\u00f3digo SAT", "C\u00f3digo del SAT"),
                new DefaultPojoColumn<>("productoUnidadSat", "Unidad SAT", "Unidad del SAT"),
                new DefaultPojoColumn<>("productoCodigo", "C\u00f3digo", "C\u00f3digo de identificaci\u00f3n o c\u00f3digo de barras"),
                new DefaultPojoColumn<>("productoCodigoInterno", "Interno", "C\u00f3digo interno de identificaci\u00f3n"),
                new DefaultPojoColumn<>("productoUnidad", "Unidad", "Unidad de medida"),
                new DefaultPojoColumn<>("descripcion", "Descripci\u00f3n"),
                new DefaultPojoColumn<>("entidadDescripcion", "Atributos"),
                new DefaultPojoColumn<>("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn<>("precio", "Precio", "Precio unitario", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn<>("importe", "Importe", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn<>("descuento", "Descuento", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn<>("impuestos", "Impuestos", "Suma de todos los impuestos trasladados en el producto", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn<>("total", "Total", "Total cobrado en el producto", FormatUtils.MillionFormatSixDigits)
        }, false, true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Only the preferred viewport height matters in practice, because the dialog itself is
        // sized to 800 by 400 below.
        table.setPreferredScrollableViewportSize(new Dimension(50, 120));
        table.setSortingType(PojoTable.SORTING_DISABLED);
        table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);

        final EmpresaTableDialog dialog = new EmpresaTableDialog(getParentWindow(), table);
        dialog.setTitle("Productos");
        dialog.setHeaderTitle("Venta: " + dto.getFolio());
        dialog.setHeaderDescription("Listado de Productos");
        dialog.initComponents();
        dialog.setSize(800, 400);
        dialog.showItems(list);
    }
}
