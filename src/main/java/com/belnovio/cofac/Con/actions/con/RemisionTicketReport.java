/*
 * Shows remision sales in a paged table, filtered either by a single day or by a year and month
 * period, on top of the user's column filters. The date picker, the two radio buttons and the two
 * combos all report to this panel, and each change goes through onFilterChanged to reset. reset
 * reloads the page through getFilters, countPojos and loadPojos, and getFilters reads those same
 * controls each time, so the controls are the state shared between the toolbar and the query. The
 * final package-level methods act on the selected row or rows. Afterwards they either fetch the
 * changed sale back into the table model or edit the DTO in memory and reapply the selection.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.filter.swing.DecimalFilterProperty;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.mail.con.content.SaleMailContent;
import com.belnovio.cofac.ventas.dialogs.CreditTicketDialog;
import com.belnovio.cofac.ventas.dialogs.EditPaymentMethodDialog;
import com.belnovio.cofac.Con.discount.AccountReceivableDialog;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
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

import org.jdesktop.swingx.JXDatePicker;

/**
 * The panel implements all three listener interfaces itself, so every filter control reports to
 * this one object, and each handler ends in onFilterChanged.
 */
public class RemisionTicketReport extends PojoPagedPanel<VentaDto> implements ActionListener, ItemListener, PropertyChangeListener {
    /**
     * Keeps the two radios mutually exclusive, so getFilters can test dayRadio alone and treat any
     * other state as period mode.
     */
    ButtonGroup periodGroup;
    JRadioButton dayRadio;
    /**
     * Read only in day mode. getFilters puts today's date back into it when it is empty.
     */
    JXDatePicker datePicker;
    JRadioButton periodRadio;
    /**
     * Filled by FormUtils.fillYears. Choosing index 0 here disables the month combo in
     * itemStateChanged.
     */
    JComboBox startCombo;
    /**
     * Filled by FormUtils.fillMonthPeriods and passed with startCombo to FormUtils.buildFilter to
     * build the period filter.
     */
    JComboBox endCombo;

    public RemisionTicketReport() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Punto de Venta » Tickets de Remisiones";
    }

    @Override
    public String getDescription() {
        return "Muestra todas las remisiones realizadas";
    }

    @Override
    protected boolean hasDoubleClickAction() {
        return false;
    }

    @Override
    protected JPanel createButtonPanel(JPanel panel) {
        // The filter controls are created here rather than in the constructor, so
        // updateFilterControls, getFilters and the listener methods all need this method to have
        // run first.
        this.periodGroup = new ButtonGroup();
        this.dayRadio = GuiUtils.createRadioButton("Filtrar por Día");
        this.datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        this.periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
        this.startCombo = GuiUtils.createComboBox();
        this.endCombo = GuiUtils.createComboBox();
        FormUtils.fillYears(this.startCombo, true);
        FormUtils.fillMonthPeriods(this.endCombo, true);
        // Column constraints give a default-width first column for the day radio and date picker,
        // a 5-pixel gap, a fixed 60-pixel year column, a 2-pixel gap and a fixed 150-pixel month
        // column. Row one holds the day radio, plus the period radio spanning the last two
        // columns. Row two holds the picker and both combos.
        JPanel periodPanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[150!]"));
        periodPanel.add(this.dayRadio);
        periodPanel.add(this.periodRadio, "span 2, wrap");
        periodPanel.add(this.datePicker, "growx");
        periodPanel.add(this.startCombo, "growx");
        periodPanel.add(this.endCombo, "growx");
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(periodPanel);
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditSaleMenuAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReprintTicketAction2(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CreditAccountAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConvertRemisionAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelSaleAction2(this))));
        // The toggle gets the content component cast to JSplitPane along with the table and search
        // panels. "push, align right" moves it to the far right of the toolbar.
        buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane)this.getContentComponent(), this.getTablePanel(), this.getSearchPanel()))), "push, align right");
        this.periodGroup.add(this.dayRadio);
        this.periodGroup.add(this.periodRadio);
        // The period filter is the default. updateFilterControls then enables the combos and disables
        // the date picker to match.
        this.periodRadio.setSelected(true);
        this.updateFilterControls();
        // Listeners are attached only after the initial selection and updateFilterControls, so
        // building the panel fires no reload of its own.
        this.datePicker.addPropertyChangeListener("date", this);
        this.dayRadio.addActionListener(this);
        this.periodRadio.addActionListener(this);
        this.startCombo.addItemListener(this);
        this.endCombo.addItemListener(this);
        return buttonPanel;
    }

    @Override
    protected JPanel createPagingPanel(JPanel panel) {
        // The incoming panel is replaced by a new one holding only the products button, and the
        // superclass then adds its paging controls to that panel.
        panel = new JPanel(new MigLayout("insets 0"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowProductsAction(this))));
        return super.createPagingPanel(panel);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Registered only for the picker's "date" property, so each new date reloads the table.
        this.onFilterChanged();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Reached from the two radio buttons. The controls are enabled or disabled first, so they
        // already match the chosen mode when the reload reads them.
        this.updateFilterControls();
        this.onFilterChanged();
    }

    /**
     * In period mode both combos are enabled, whatever index the year combo holds.
     */
    private void updateFilterControls() {
        if (this.dayRadio.isSelected()) {
            this.datePicker.setEnabled(true);
            this.startCombo.setEnabled(false);
            this.endCombo.setEnabled(false);
        } else {
            this.datePicker.setEnabled(false);
            this.startCombo.setEnabled(true);
            this.endCombo.setEnabled(true);
        }

    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // Deselection events are ignored, so one combo change reloads
        // once rather than twice.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            if (event.getSource() == this.startCombo) {
                if (this.startCombo.getSelectedIndex() == 0) {
                    // The end combo's listener is removed while it is forced back to index 0, so
                    // that change does not trigger its own reload; the single onFilterChanged
                    // below covers both combos.
                    this.endCombo.removeItemListener(this);
                    this.endCombo.setSelectedIndex(0);
                    this.endCombo.setEnabled(false);
                    this.endCombo.addItemListener(this);
                } else if (!this.endCombo.isEnabled()) {
                    this.endCombo.setEnabled(true);
                }
            }

            // Runs for a selection in either combo, and at most once per change because
            // deselection events were filtered out above.
            this.onFilterChanged();
        }

    }

    /**
     * Failures while reloading are printed and shown in an error dialog rather than rethrown, so a
     * failing query does not escape the Swing listener that triggered it.
     */
    private void onFilterChanged() {
        try {
            this.reset();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this.getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    @Override
    protected PojoTable createTable() {
        // The key is checked once, when the table is built, so a change to it shows or hides the
        // delivery column only when the table is created again.
        boolean showDeliveryDate = this.getQueryService().existePorClave("__733__");
        List columns = new ArrayList();
        // Columns from joined data carry export field names with the same aliases that
        // createFilters uses (s, t, c, p), and the sale's own fields use alias e.
        columns.add(new ColumnBuilder(false, "sucursalAlias", "Sucursal", "Sucursal donde se realizó la venta").setExportFields("s.alias"));
        columns.add(new DefaultPojoColumn("folio", "Folio", "Folio de Ticket"));
        columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha de Creación", CellRendererFactory.of(FormatUtils.FullDateTimeFormat)));
        columns.add((new ColumnBuilder("terminalNombre", "Terminal", "Terminal donde fué realizada la preventa")).setExportFields("t.nombre"));
        columns.add((new ColumnBuilder("cajaNombre", "Caja", "Caja donde fué realizado el cobro")).setExportFields("c.nombre"));
        columns.add(new DefaultPojoColumn("cajero", "Vendedor", "Persona que realizo la venta"));
        columns.add(new DefaultPojoColumn("tipo", "Tipo", "Indica si es una venta regular o una devolución"));
        columns.add(new DefaultPojoColumn("metodoPago", "Método", "Indica el método de pago de la venta"));
        columns.add(new DefaultPojoColumn(false, "documento", "Doc 1", "Número de cheque o últimos 4 dígitos de la tarjeta"));
        columns.add(new DefaultPojoColumn(false, "documentoDos", "Doc 2", "Nombre del emisor del cheque o no. de autorización del pago con tarjeta"));
        columns.add(new DefaultPojoColumn(false, "documentoTres", "Doc 3", "Banco emisor del cheque"));
        columns.add((new ColumnBuilder("clienteNombre", "Cliente", "Nombre del cliente con el que fué asociada la venta")).setExportFields("p.nombre"));
        if (showDeliveryDate) {
            // The pattern shows day of month, then hours and minutes. A delivery on the 7th at
            // 14:05 renders as "07/14:05", with no month or year.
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
        columns.add(new DefaultPojoColumn("observaciones", "Obs", "Observaciones"));
        columns.add(new DefaultPojoColumn("statusBanco", "Crédito", "Status del crédito que representa esta venta"));
        PojoTable table = new PojoTable(VentaDto.class, (PojoColumn[])columns.toArray(new PojoColumn[columns.size()]), true, true);
        // Index 1 is the folio column because sucursalAlias is added first, so rows start sorted
        // by folio, descending.
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
        // Color(int) reads each value as packed RGB. The four colors go to SaleRowColorer in the
        // order light green, green, light red, light yellow.
        Color lightRed = new Color(16751001);
        Color lightYellow = new Color(16777113);
        Color lightGreen = new Color(13434828);
        Color green = new Color(6750054);
        table.setCellColorer(new SaleRowColorer(this, table, lightGreen, green, lightRed, lightYellow));
        // The header label starts at "0" and is handed to the selection listener attached just
        // below.
        LabelWithValueHeaderLabel selectedLabel = new LabelWithValueHeaderLabel("Seleccionado:", "0");
        table.addHeaderLabel(selectedLabel);
        table.getSelectionModel().addListSelectionListener(new SaleTotalSelectionListener2(this, selectedLabel));
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        // Each property path uses the same table aliases as the column export fields: e for the
        // sale, c for caja, s for sucursal, p for the client.
        List filters = new ArrayList();
        filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("e.folio", this)));
        filters.add(new FilterPropertyWrapper("Tipo", new TextFilterProperty("e.tipo", this)));
        filters.add(new FilterPropertyWrapper("Caja", new TextFilterProperty("c.nombre", this)));
        filters.add(new FilterPropertyWrapper("Sucursal", new TextFilterProperty("s.alias", this)));
        filters.add(new FilterPropertyWrapper("Vendedor", new TextFilterProperty("e.cajero", this)));
        filters.add(new FilterPropertyWrapper("Método de Pago", new TextFilterProperty("e.metodopago", this)));
        filters.add(new FilterPropertyWrapper("Cliente", new TextFilterProperty("p.nombre", this)));
        filters.add(new FilterPropertyWrapper("Total", new DecimalFilterProperty("e.total", this)));
        filters.add(new FilterPropertyWrapper("Observaciones", new TextFilterProperty("e.observaciones", this)));
        return filters;
    }

    @Override
    public List<Filter> getFilters() {
        // The superclass may return null. The list is then started empty so the fixed filters
        // below can still be added.
        List filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList();
        }

        // Added on every call, whatever the user filters are, so the table lists only rows whose
        // e.remision is true.
        filters.add(FilterFactory.eq("e.remision", Boolean.TRUE));
        if (this.dayRadio.isSelected()) {
            Date date = this.datePicker.getDate();
            // An empty picker is filled with today's date. Its listener is removed around setDate
            // so writing the date back does not fire propertyChange and start a second reload from
            // inside this one.
            if (date == null) {
                date = new Date();
                this.datePicker.removePropertyChangeListener("date", this);
                this.datePicker.setDate(date);
                this.datePicker.addPropertyChangeListener("date", this);
            }

            // trimDate and dateEndDay bound the whole day. A picked time of 14:30 still matches
            // sales from the start of that day through its end.
            filters.add(FilterFactory.bw("e.fecha", DateUtils.trimDate(date), DateUtils.dateEndDay(date)));
        } else {
            // When buildFilter yields null nothing is added, so the list then has no date limit
            // beyond the user filters.
            CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(this.startCombo, this.endCombo, "e.fecha"));
        }

        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Counts with the same filter list as loadPojos, so the paging totals match the rows
        // loaded.
        return this.getQueryService().countVentas(filters);
    }

    @Override
    protected List<VentaDto> loadPojos(List<Filter> filters, List<Order> orders, int first, int second) {
        return this.getQueryService().findVentas(filters, orders, second, first);
    }

    final void changeCliente() {
        VentaDto venta = this.getSelectedDto();
        // A placeholder persona with id 0 goes at the top of the list so the user can clear the
        // client. Ids above zero are treated as real clients everywhere in this method.
        PersonaDto noClient = new PersonaDto();
        noClient.setId(0);
        noClient.setNombre("Sin Cliente");
        noClient.setRfc("");
        noClient.setCliente(true);
        // Only personas flagged as clients are offered, ordered by name.
        List clients = this.getQueryService().findPersonas(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.cliente", Boolean.TRUE)}), CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
        clients.add(0, noClient);
        PersonaSelectDialog dialog = new PersonaSelectDialog(this.getWindow(), this.getCompanyService(), this.getQueryService(), this.getCommandService(), clients, false);
        dialog.setTitle("Seleccionar Cliente");
        // A sale whose client id is zero or less shows "<Sin Cliente>" in the form title.
        dialog.setFormTitle("Cliente: " + (venta.getClienteId() > 0 ? venta.getClienteNombre() : "<Sin Cliente>"));
        dialog.setFormDescription("Seleccione el nuevo cliente para la venta");
        dialog.setSize(500, 190);
        if (dialog.showDialog()) {
            PersonaDto selected = dialog.getSelectedPersona();
            // The local DTO is changed only after the service call returns. Picking the
            // placeholder stores id 0 and sets the name and RFC to null, which the title logic
            // above reads as no client.
            this.getCommandService().setVentaVendedor(venta.getId(), selected.getId());
            venta.setClienteId(selected.getId());
            venta.setClienteNombre(selected.getId() > 0 ? selected.getNombre() : null);
            venta.setClienteRfc(selected.getId() > 0 ? selected.getRfc() : null);
            // No reload is made. The edited DTO stays in the model and the current selection is
            // applied again.
            SwingHelper.reselectSelectedRows((JTable)this.getTable());
        }

    }

    final void editPaymentMethod() {
        VentaDto venta = this.getSelectedDto();
        EditPaymentMethodDialog dialog = new EditPaymentMethodDialog(this.getWindow(), this.getCommandService(), venta);
        // The row's payment method is replaced with the dialog's choice only when the dialog
        // reports it was confirmed.
        if (dialog.isConfirmed()) {
            venta.setMetodoPago(dialog.getSelectedPaymentMethod());
            SwingHelper.reselectSelectedRows((JTable)this.getTable());
        }

    }

    void showTicket(boolean flag) {
        VentaDto venta = this.getSelectedDto();
        CobroRealizadoDto cobro = null;
        List cobroMovimientos = null;
        // Only a method equal to "Crédito" can print a payment receipt. Any other sale, or a
        // credit sale with no receivable account or no movements, prints the ordinary sale ticket.
        if ("Crédito".equals(venta.getMetodoPago())) {
            CuentaPorCobrarDto cuenta = this.getQueryService().findCuentaPorCobrar(FilterBuilders.eq("e.venta_id", venta.getId()));
            if (cuenta != null) {
                // The account's movements are listed by parcialidad, ascending, and the user picks
                // from them in CreditTicketDialog.
                List movimientos = this.getQueryService().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cuenta_id", cuenta.getId()), CollectionUtils.toList(new Order[]{Order.asc("e.parcialidad")}), -1, -1);
                if (movimientos.size() > 0) {
                    CreditTicketDialog dialog = new CreditTicketDialog(this.getWindow(), venta, movimientos);
                    // Closing the dialog without confirming cancels printing entirely, so nothing
                    // is rendered.
                    if (!dialog.showDialog()) {
                        return;
                    }

                    if (dialog.getSelectedPayment() != null) {
                        CuentaPorCobrarMovimientoDto payment = dialog.getSelectedPayment();
                        // The chosen movement leads to its cobro. Every movement linked to that
                        // cobro is then loaded, ordered by id, so the receipt covers the whole
                        // payment.
                        cobro = this.getQueryService().findCobroRealizado(FilterBuilders.byId(payment.getCobroRealizadoId()));
                        cobroMovimientos = this.getQueryService().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()), CollectionUtils.toList(new Order[]{Order.asc("e.id")}), -1, -1);
                    }
                }
            }
        }

        EmpresaDto empresa = this.getCompanyService().findEmpresa(this.getSession().getEmpresaId());
        String ticket;
        // A null cobro means no payment was chosen, so the sale ticket is rendered. Otherwise the
        // payment receipt is rendered instead.
        if (cobro == null) {
            ticket = VentaCfdiHelper.renderSaleTicket(empresa, this.getQueryService(), venta);
        } else {
            ticket = VentaCfdiHelper.renderPaymentReceipt(empresa, this.getQueryService(), cobro, cobroMovimientos);
        }

        // Both kinds of text go through the same printer call, and the mail content is built from
        // the sale in either case.
        VentaCfdiHelper.createPrinterFromContext(this.getWindow(), this.getApplicationContext(), new SaleMailContent(venta), ticket);
    }

    final void createReceivable() {
        // Exactly one selected row opens the editable receivable dialog. Any other count, zero
        // included, takes the bulk branch below.
        if (this.getTable().getSelectedRowCount() == 1) {
            VentaDto venta = this.getSelectedDto();
            CuentaPorCobrarDto cuenta = new CuentaPorCobrarDto();
            cuenta.setVentaId(venta.getId());
            // The draft is in MXN with no exchange rate, so total and totalMxn are both the sale
            // total.
            cuenta.setMoneda("MXN");
            cuenta.setTipoCambio(null);
            cuenta.setTotal(venta.getTotal());
            // A tipo of exactly "Venta" with folio 120 gives "Ticket 120". Any other tipo gives
            // "Devolución de Ticket 120".
            cuenta.setConcepto(("Venta".equals(venta.getTipo()) ? "Ticket " : "Devolución de Ticket ") + venta.getFolio());
            cuenta.setFecha(venta.getFecha());
            cuenta.setTotalMxn(venta.getTotal());
            AccountReceivableDialog dialog = new AccountReceivableDialog(this.getWindow(), this.getCommandService());
            dialog.setFormTitle("Crear Cuenta por Cobrar");
            // Only when the dialog saves is the sale read back from the query service and swapped
            // into the model, so the row shows its new credit status.
            if (dialog.load(cuenta)) {
                VentaDto updated = this.getQueryService().findVenta(FilterBuilders.byId(venta.getId()));
                this.getTable().getPojoModel().updatePojo(updated);
            }
        } else {
            List selected = this.getSelectedDtos();
            // Cancelling the confirmation leaves every selected row untouched.
            if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea enviar a cuentas por cobrar todas las remisiones seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }

            // Rows are processed one at a time on the calling thread. An exception from one call
            // ends the loop, and rows earlier in the list have already been sent and refreshed.
            for (VentaDto venta : (List<VentaDto>) selected) {
                this.getCommandService().updateMovimientoFecha(venta.getId(), venta.getFecha(), "Ticket " + venta.getFolio(), "");
                VentaDto updated = this.getQueryService().findVenta(FilterBuilders.byId(venta.getId()));
                this.getTable().getPojoModel().updatePojo(updated);
            }
        }

    }

    final void convertToSales() {
        List selected = this.getSelectedDtos();
        // The count shown in the question is the number of selected rows.
        if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea convertir a ventas las " + Integer.toString(selected.size()) + " remisiones seleccionadas?", "Confirmar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        TextAreaDialog dialog = new TextAreaDialog(this.getWindow());
        dialog.setTitle("Convertir Remisiones");
        dialog.setFormTitle("Convertir Remisiones");
        dialog.setFormDescription("Proceso de conversión de remisiones a ventas");
        // the conversion runs in the background and reports its progress to the dialog
        Thread thread = new Thread(new RemisionConversionTask(this, dialog, selected));
        thread.setName("ConvertirRemisionesThread");
        // The worker starts before resetAndShow, so it is already running when the progress dialog
        // opens.
        thread.start();
        dialog.resetAndShow();
    }

    final void cancelSale() {
        VentaDto venta = this.getSelectedDto();
        // Nothing happens unless the user confirms and then passes the permission check for the
        // cancel role.
        if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea cancelar la remisión '" + venta.getFolio() + "'?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        PermissionDialog dialog = new PermissionDialog(this.getWindow(), this.getCompanyService(), "ROL_PDV_ESPECIAL_CANCELAR_VENTAS");
        dialog.setFormTitle("Permiso para Cancelar Ventas");
        if (!dialog.checkLicense()) {
            return;
        }

        // After the service call the sale is read back by id and replaced in the model, so the row
        // reflects its new state without reloading the page.
        this.getCommandService().closeDevolucion(venta.getId());
        VentaDto updated = this.getQueryService().findVenta(FilterBuilders.byId(venta.getId()));
        this.getTable().getPojoModel().updatePojo(updated);
    }

    final void showProducts() {
        VentaDto venta = this.getSelectedDto();
        // The selected sale's product lines are loaded, ordered by id, before the dialog is built,
        // and are handed to it in showWithItems.
        List productos = this.getQueryService().findProductosVenta(FilterBuilders.eq("e.venta_id", venta.getId()), CollectionUtils.toList(new Order[]{Order.asc("e.id")}), -1, -1);
        PojoTable table = new PojoTable(ProductoVentaDto.class, new PojoColumn[]{new DefaultPojoColumn("productoCodigoSat", "Código SAT", "Código del SAT"), new DefaultPojoColumn("productoUnidadSat", "Unidad SAT", "Unidad del SAT"), new DefaultPojoColumn("productoCodigo", "Código", "Código de identificación o código de barras"), new DefaultPojoColumn("productoCodigoInterno", "Interno", "Código interno de identificación"), new DefaultPojoColumn("productoUnidad", "Unidad", "Unidad de medida"), new DefaultPojoColumn("descripcion", "Descripción"), new DefaultPojoColumn("entidadDescripcion", "Atributos"), new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("precio", "Precio", "Precio unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("impuestos", "Impuestos", "Suma de todos los impuestos trasladados en el producto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), new DefaultPojoColumn("total", "Total", "Total cobrado en el producto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))}, false, true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The small preferred viewport has little effect on the visible size here, since the
        // dialog is later set to 800 by 400 pixels.
        table.setPreferredScrollableViewportSize(new Dimension(50, 120));
        // Header sorting is turned off and the model sorts internally, so the lines stay in the
        // order they were loaded.
        table.setSortingType(PojoTable.SORTING_DISABLED);
        table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
        SingleTableDialog dialog = new SingleTableDialog(this.getWindow(), table);
        dialog.setTitle("Productos");
        dialog.setFormTitle("Venta: " + venta.getFolio());
        dialog.setFormDescription("Listado de Productos");
        dialog.buildLayout();
        dialog.setSize(800, 400);
        dialog.showWithItems(productos);
    }
}
