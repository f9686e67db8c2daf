/*
 * Lists remisiones, which are sales flagged e.remision = true, in a paged report table and offers
 * actions on the selected rows. The toolbar's radio buttons pick either a single day from the date
 * picker or a year/period pair from two combos. Every change to these controls reloads the
 * records, and buildQueryFilters reads the same widgets to add the remision filter and the date
 * range to the base filters. The widgets are created in buildToolbar, so it must run before any
 * filters are built. The action methods send changes through the sale commands. Some then fetch
 * the sale again and replace the row with updatePojo, while others patch the local pojo in place
 * and only renormalize the selection.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.components.filter.FilterEntry;
import com.belnovio.cofac.components.filter.NumericFilterProperty;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dialogs.ClientPickerDialog;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.ui.empresa.cobro.dialogs.CrearCuentaDialog;
import com.belnovio.cofac.ui.empresa.permisos.PermissionDialog;
import com.belnovio.cofac.ui.mesas.correo.VentaEmailContent;
import com.belnovio.cofac.ui.empresa.ventas.returns.CuentaMovimientoDialog;
import com.belnovio.cofac.ui.empresa.ventas.returns.PaymentMethodDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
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

public class RemisionTicketsPanel extends BaseReportPanel<VentaDto>
        implements ActionListener, ItemListener, PropertyChangeListener {
    /**
     * The group makes dayRadio and periodRadio mutually exclusive. These filter fields stay null
     * until buildToolbar runs, yet updateFilterEnablement and buildQueryFilters dereference them.
     */
    ButtonGroup filterGroup;
    JRadioButton dayRadio;
    JXDatePicker datePicker;
    JRadioButton periodRadio;
    JComboBox periodCombo;
    JComboBox periodValueCombo;

    public RemisionTicketsPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Punto de Venta \u00bb Tickets de Remisiones";
    }

    @Override
    public String getDescription() {
        return "Muestra todas las remisiones realizadas";
    }

    @Override
    protected boolean hasSelectionColumn() {
        return false;
    }

    @Override
    protected JPanel buildToolbar(final JPanel panel) {
        // Controles para filtrar los registros
        this.filterGroup = new ButtonGroup();
        this.dayRadio = GuiUtils.createRadioButton("Filtrar por D\u00eda");
        // The picker starts on the current date, so switching to day mode filters on today until
        // the user picks another day.
        this.datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        this.periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
        this.periodCombo = GuiUtils.createComboBox();
        this.periodValueCombo = GuiUtils.createComboBox();
        CofacUtils.fillYearCombo(this.periodCombo, true);
        CofacUtils.fillPeriodCombo(this.periodValueCombo, true);

        // Generar panel de controles
        JPanel filterPanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[150!]"));
        filterPanel.add(this.dayRadio);
        // "span 2, wrap" places periodRadio over the two combo columns and ends the first row. The
        // picker then falls under dayRadio, and the combos fall under periodRadio.
        filterPanel.add(this.periodRadio, "span 2, wrap");
        filterPanel.add(this.datePicker, "growx");
        filterPanel.add(this.periodCombo, "growx");
        filterPanel.add(this.periodValueCombo, "growx");

        // Generar panel de botones
        JPanel toolbar = new JPanel(new MigLayout("insets 0",
                "[]5[]5[]5[]5[]5[]5[]5[]5[]push[]"));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        toolbar.add(filterPanel);
        toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyMenuAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReprintAction3(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CrearCxcAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConvertAction(this))));
        toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelRemisionAction(this))));

        // Botón para ocultar el panel lateral
        toolbar.add(GuiUtils.reporteForm(
                new JToggleButton(new SplitPaneToggleAction(this,
                        (JSplitPane) getSplitPane(), getMainPanel(), getSidePanel()))), "align right");

        // Habilitar botones de filtros
        this.filterGroup.add(this.dayRadio);
        this.filterGroup.add(this.periodRadio);
        // Period mode is the initial filter. The listeners are only registered below, after this
        // state and the enablement are set, so building the toolbar triggers no reload.
        this.periodRadio.setSelected(true);
        this.updateFilterEnablement();

        // Registrar todos los escuchas
        this.datePicker.addPropertyChangeListener("date", this);
        this.dayRadio.addActionListener(this);
        this.periodRadio.addActionListener(this);
        this.periodCombo.addItemListener(this);
        this.periodValueCombo.addItemListener(this);
        return toolbar;
    }

    @Override
    protected JPanel buildSidePanel(final JPanel toolbar) {
        JPanel tBar = new JPanel(new MigLayout("insets 0"));
        tBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ProductsAction2(this))));
        // The side panel gets its own small toolbar holding the products button, and the base
        // class builds the rest of the side panel around it.
        return super.buildSidePanel(tBar);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // This is reached only from the picker's "date" property, so any new date, including one
        // set programmatically while the listener is attached, reloads the table.
        this.reloadRecords();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Both radio buttons land here. The enablement is updated before the reload so the usable
        // controls match the mode that buildQueryFilters will read.
        this.updateFilterEnablement();
        this.reloadRecords();
    }

    /**
     * Period mode enables both combos whatever the year combo's current index is, so returning to
     * period mode re-enables the value combo even if the year combo sits at index 0.
     */
    private void updateFilterEnablement() {
        if (this.dayRadio.isSelected()) {
            this.datePicker.setEnabled(true);
            this.periodCombo.setEnabled(false);
            this.periodValueCombo.setEnabled(false);
        } else {
            this.datePicker.setEnabled(false);
            this.periodCombo.setEnabled(true);
            this.periodValueCombo.setEnabled(true);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // A JComboBox fires DESELECTED for the old item and SELECTED for the new one. Acting only
        // on SELECTED gives one reload per change instead of two.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            // Limpiar el combo de valores
            if (evt.getSource() == this.periodCombo) {
                // Index 0 of the year combo resets the value combo to its first item and disables
                // it. The listener is detached around setSelectedIndex so the reset fires no
                // second reload; the reload below covers both changes.
                if (this.periodCombo.getSelectedIndex() == 0) {
                    this.periodValueCombo.removeItemListener(this);
                    this.periodValueCombo.setSelectedIndex(0);
                    this.periodValueCombo.setEnabled(false);
                    this.periodValueCombo.addItemListener(this);
                } else if (!this.periodValueCombo.isEnabled()) {
                    this.periodValueCombo.setEnabled(true);
                }
            }
            this.reloadRecords();
        }
    }

    /**
     * Every filter control funnels through here. Any exception from reset is printed and shown in
     * an error dialog, so a failing query does not propagate out of the Swing listener that
     * triggered it.
     */
    private void reloadRecords() {
        try {
            this.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this.getOwnerWindow(), MonthNames.getErrorMessage(ex),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected PojoTable createTable() {
        // Verificar acceso a los campos opcionales
        boolean deliveryDate = this.getService().hasAccess("__733__");

        // Crear tabla
        List<PojoColumn> columns = new ArrayList<PojoColumn>();
        columns.add(new KeyedPojoColumn(false, "sucursalAlias", "Sucursal", "Sucursal donde se realiz\u00f3 la venta")
                .setKeys("s.alias"));
        columns.add(new DefaultPojoColumn("folio", "Folio", "Folio de Ticket"));
        columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha de Creaci\u00f3n", FormatUtils.FullDateTimeFormat));
        columns.add(new KeyedPojoColumn("terminalNombre", "Terminal", "Terminal donde fu\u00e9 realizada la preventa")
                .setKeys("t.nombre"));
        columns.add(new KeyedPojoColumn("cajaNombre", "Caja", "Caja donde fu\u00e9 realizado el cobro")
                .setKeys("c.nombre"));
        columns.add(new DefaultPojoColumn("cajero", "Vendedor", "Persona que realizo la venta"));
        columns.add(new DefaultPojoColumn("tipo", "Tipo", "Indica si es una venta regular o una devoluci\u00f3n"));
        columns.add(new DefaultPojoColumn("metodoPago", "M\u00e9todo", "Indica el m\u00e9todo de pago de la venta"));
        columns.add(new DefaultPojoColumn(false, "documento", "Doc 1", "N\u00famero de cheque o \u00faltimos 4 d\u00edgitos de la tarjeta"));
        columns.add(new DefaultPojoColumn(false, "documentoDos", "Doc 2", "Nombre del emisor del cheque o no. de autorizaci\u00f3n del pago con tarjeta"));
        columns.add(new DefaultPojoColumn(false, "documentoTres", "Doc 3", "Banco emisor del cheque"));
        columns.add(new KeyedPojoColumn("clienteNombre", "Cliente", "Nombre del cliente con el que fu\u00e9 asociada la venta")
                .setKeys("p.nombre"));
        if (deliveryDate) {
            // The pattern keeps only the day of the month and the time. A delivery on the 7th at
            // 14:30 renders as "07/14:30", and month and year are not shown.
            SimpleDateFormat format = new SimpleDateFormat("dd/HH:mm");
            columns.add(new DefaultPojoColumn("fechaEntrega", "Entrega", "Fecha de entrega cuando la venta es un servicio",
                    format));
        }
        columns.add(new DefaultPojoColumn("subtotal", "Subtotal", "Subtotal de la venta",
                FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado a la venta",
                FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("impuestos", "Impuestos", "Impuestos aplicados a la venta",
                FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("total", "Total", "Total de la venta",
                FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("pago", "Pago", "Importe que pag\u00f3 el cliente",
                FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("cambio", "Cambio", "Importe que se le devolvi\u00f3 al cliente",
                FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("moneda", "Moneda"));
        columns.add(new DefaultPojoColumn(false, "montoUsd", "Monto USD", "Indica la cantidad de dolares pagados",
                FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("observaciones", "Obs", "Observaciones"));
        columns.add(new DefaultPojoColumn("statusBanco", "Cr\u00e9dito", "Status del cr\u00e9dito que representa esta venta"));

        // Columnas completas
        PojoTable table = new PojoTable(VentaDto.class, columns.toArray(new PojoColumn[columns.size()]), true, true);
        // Sort index 1 is the "folio" column, because "sucursalAlias" is index 0, so the newest
        // folios appear first by default.
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);

        // Generar colores de la tabla
        final Color canceledColor = new Color(0xFF9999);
        final Color defaultColor = new Color(0xFFFF99);
        final Color evenRowColor = new Color(0xccffcc);
        final Color oddRowColor = new Color(0x66ff66);
        table.setCellColorer(new RemisionRowColorer(this, table, evenRowColor, oddRowColor, canceledColor, defaultColor));

        // Label de la selección
        LabelWithValueHeaderLabel selectionLabel = new LabelWithValueHeaderLabel("Seleccionado:", "0");
        table.addHeaderLabel(selectionLabel);
        table.getSelectionModel().addListSelectionListener(new SelectionTotalListener(this, selectionLabel));
        return table;
    }

    @Override
    protected List<FilterEntry> createFilterProperties() {
        // Each filter names a query field with the same alias prefixes used in the column keys (e,
        // c, s, p). These are query paths, not pojo property names, which is why "e.metodopago"
        // differs in case from the "metodoPago" column.
        List<FilterEntry> filters = new ArrayList<FilterEntry>();
        filters.add(new FilterEntry("Folio", new TextFilterProperty("e.folio", this)));
        filters.add(new FilterEntry("Tipo", new TextFilterProperty("e.tipo", this)));
        filters.add(new FilterEntry("Caja", new TextFilterProperty("c.nombre", this)));
        filters.add(new FilterEntry("Sucursal", new TextFilterProperty("s.alias", this)));
        filters.add(new FilterEntry("Vendedor", new TextFilterProperty("e.cajero", this)));
        filters.add(new FilterEntry("M\u00e9todo de Pago", new TextFilterProperty("e.metodopago", this)));
        filters.add(new FilterEntry("Cliente", new TextFilterProperty("p.nombre", this)));
        filters.add(new FilterEntry("Total", new NumericFilterProperty("e.total", this)));
        filters.add(new FilterEntry("Observaciones", new TextFilterProperty("e.observaciones", this)));
        return filters;
    }

    @Override
    public List<Filter> buildQueryFilters() {
        List<Filter> filters = super.buildQueryFilters();
        // The base class may return null when no user filters exist. A fresh list is created so
        // the mandatory filters below can still be added.
        if (filters == null) {
            filters = new ArrayList<Filter>();
        }

        // Agregar el filtro principal
        filters.add(FilterFactory.eq("e.remision", Boolean.TRUE));

        // Filtrar por fecha
        if (this.dayRadio.isSelected()) {
            Date date = this.datePicker.getDate();
            // A cleared picker falls back to today. The listener is detached while the date is
            // written back, so setDate does not fire propertyChange and start a nested reload
            // while the filters are still being built.
            if (date == null) {
                date = new Date();
                this.datePicker.removePropertyChangeListener("date", this);
                this.datePicker.setDate(date);
                this.datePicker.addPropertyChangeListener("date", this);
            }
            // Both bounds come from the same date, so the range covers only the chosen day.
            filters.add(FilterFactory.between("e.fecha", DateUtils.trimDate(date), DateUtils.dateEndDay(date)));
        } else {
            // Construir el filtro basado en los ítems de los combos
            CurrencyUtils.addFilters(filters, CofacUtils.buildFilter(this.periodCombo, this.periodValueCombo, "e.fecha"));
        }
        return filters;
    }

    @Override
    protected int countRecords(List<Filter> filters) {
        return this.getService().countVentas(filters);
    }

    @Override
    protected List<VentaDto> fetchRecords(List<Filter> filters, List<Order> orders, int start, int pageSize) {
        // findVentas takes the page size before the start offset, which is the reverse of this
        // method's parameter order.
        return this.getService().findVentas(filters, orders, pageSize, start);
    }

    /**
     * Changes the client of the selected sale on the server, then patches the local pojo instead
     * of fetching it again. Choosing the synthetic "Sin Cliente" entry, whose id is 0, sets
     * clienteId to 0 and clears the name and RFC to null.
     */
    final void changeClient() {
        // Obtener registro seleccionado
        final VentaDto venta = this.getSelectedVenta();

        // Pedir al usuario el nuevo cliente
        PersonaDto zeroCliente = new PersonaDto();
        // Id 0 is the "no client" marker; the subtitle and the post-selection code both treat any
        // id that is not greater than 0 as having no client.
        zeroCliente.setId(0);
        zeroCliente.setNombre("Sin Cliente");
        zeroCliente.setRfc("");
        zeroCliente.setCliente(true);
        // Cargar datos
        List<PersonaDto> personas = this.getService().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", Boolean.TRUE)),
                Order.toList(Order.asc("e.nombre")), -1, -1);
        // The synthetic entry is inserted first in the list, which requires findPersonas to return
        // a modifiable list.
        personas.add(0, zeroCliente);
        // Cargar dialogo
        ClientPickerDialog dialog = new ClientPickerDialog(this.getOwnerWindow(),
                this.getAppContext(), this.getService(), this.getVentaCommands(), personas);
        dialog.setTitle("Seleccionar Cliente");
        dialog.setSubtitle("Cliente: " + (venta.getClienteId() > 0 ? venta.getClienteNombre() : "<Sin Cliente>"));
        dialog.setInstructions("Seleccione el nuevo cliente para la venta");
        dialog.setSize(500, 190);
        if (dialog.showDialog()) {
            // Cambiar cliente
            PersonaDto cliente = (PersonaDto) dialog.getSelectedNamed().getObject();
            this.getVentaCommands().changeCliente(venta.getId(), cliente.getId());
            venta.setClienteId(cliente.getId());
            // Because the row is patched locally, only clienteId, clienteNombre and clienteRfc are
            // updated. Any other value the server derives from the client stays stale until the
            // next reload.
            venta.setClienteNombre(cliente.getId() > 0 ? cliente.getNombre() : null);
            venta.setClienteRfc(cliente.getId() > 0 ? cliente.getRfc() : null);
            // Normalizar selección
            SwingTableUtils.normalizeSelection((JTable) this.getTable());
        }
    }

    /**
     * The dialog receives the sale commands and the sale. Only after it confirms is the local
     * pojo's method set, and the row is then repainted through normalizeSelection.
     */
    final void changePaymentMethod() {
        // Obtener registro seleccionado
        final VentaDto venta = this.getSelectedVenta();

        // Pedir al usuario
        PaymentMethodDialog dialog = new PaymentMethodDialog(this.getOwnerWindow(), this.getVentaCommands(), venta);
        if (dialog.confirm()) {
            venta.setMetodoPago(dialog.getSelectedMethod());
            // Normalizar selección
            SwingTableUtils.normalizeSelection((JTable) this.getTable());
        }
    }

    /**
     * For a credit sale with a receivable that has movements, the user may pick one installment.
     * The receipt is then rendered for the payment that settled it, with all of that payment's
     * movements ordered by id. In every other case, including a cancelled dialog, cobro stays null
     * and the plain sale ticket is rendered.
     */
    private void showReceipt(final boolean print) {
        // Obtener registro seleccionado
        final VentaDto venta = this.getSelectedVenta();

        // Obtener los datos del cobro si existe
        CobroRealizadoDto cobro = null;
        List<CuentaPorCobrarMovimientoDto> detalles = null;
        // Only the exact method string "Crédito" looks for a receivable; any other payment method
        // goes straight to the sale ticket.
        if ("Cr\u00e9dito".equals(venta.getMetodoPago())) {
            CuentaPorCobrarDto cxc = this.getService().findCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", venta.getId()));
            if (cxc != null) {
                List<CuentaPorCobrarMovimientoDto> movimientos = this.getService()
                        .findCuentaPorCobrarMovimientos(FilterBuilder.filterEq("e.cuenta_id", cxc.getId()),
                                Order.toList(Order.asc("e.parcialidad")), -1, -1);
                if (movimientos.size() > 0) {
                    // Mostrar diálogo para que el usuario pueda elegir el abono
                    CuentaMovimientoDialog dialog = new CuentaMovimientoDialog(this.getOwnerWindow(), venta, movimientos);
                    if (dialog.showDialog() && dialog.getSelectedMovimiento() != null) {
                        final CuentaPorCobrarMovimientoDto movement = dialog.getSelectedMovimiento();
                        cobro = this.getService().findCobroRealizado(FilterBuilder.filterById(movement.getCobroRealizadoId()));
                        detalles = this.getService()
                                .findCuentaPorCobrarMovimientos(FilterBuilder.filterEq("e.cobrorealizado_id", cobro.getId()),
                                        Order.toList(Order.asc("e.id")), -1, -1);
                    }
                }
            }
        }

        // Generar el comprobante
        String receipt = null;
        // A cash sale renders its ticket. A credit sale where the user picks installment 2 renders
        // the receipt of the payment linked to that installment.
        if (cobro == null) {
            receipt = SalesDocumentUtils.renderVentaTicket(this.getService(), venta);
        } else {
            receipt = SalesDocumentUtils.renderCobro(this.getService(), cobro, detalles);
        }

        // Mostrar el comprobante
        SalesDocumentUtils.openTicketPrinter(this.getOwnerWindow(), this.getApplicationContext(),
                new VentaEmailContent(venta), receipt);
    }

    /**
     * Any selection count other than one, including zero, takes the bulk branch below.
     */
    final void sendToReceivables() {
        if (this.getTable().getSelectedRowCount() == 1) {
            // Convertir venta a CXC
            final VentaDto venta = this.getSelectedVenta();

            // Generar los datos de la CXC
            CuentaPorCobrarDto cuenta = new CuentaPorCobrarDto();
            cuenta.setVentaId(venta.getId());
            // The currency is fixed to MXN, so no exchange rate is set and totalMxn equals the
            // sale total.
            cuenta.setMoneda("MXN");
            cuenta.setTipoCambio(null);
            cuenta.setTotal(venta.getTotal());
            // With tipo "Venta" and folio 120 the concept is "Ticket 120"; any other tipo gives
            // "Devolución de Ticket 120".
            cuenta.setConcepto(("Venta".equals(venta.getTipo()) ? "Ticket " : "Devoluci\u00f3n de Ticket ")
                    + venta.getFolio());
            cuenta.setFecha(venta.getFecha());
            cuenta.setTotalMxn(venta.getTotal());

            // Mostrar diálogo para crear cuentas por cobrar
            CrearCuentaDialog dialog = new CrearCuentaDialog(this.getOwnerWindow(), this.getVentaCommands());
            dialog.setSubtitle("Crear Cuenta por Cobrar");
            if (dialog.saveCuenta(cuenta)) {
                // Obtener la venta y actualizar la tabla
                VentaDto dbVenta = this.getService().findVenta(FilterBuilder.filterById(venta.getId()));
                this.getTable().getPojoModel().updatePojo(dbVenta);
            }
        } else {
            // Convertir múltiples ventas a CXC
            List<VentaDto> ventas = this.getSelectedVentas();
            // The bulk path asks once for all selected sales and skips the per-sale dialog.
            if (JOptionPane.showConfirmDialog(this.getOwnerWindow(),
                    "\u00bfDesea enviar a cuentas por cobrar todas las remisiones seleccionadas?",
                    "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }

            // Recorrer todas las remisiones y enviarlas a CXC
            for (VentaDto venta : ventas) {
                // Each sale gets its own account with the concept "Ticket <folio>" whatever its
                // tipo, unlike the single-sale path. Each row is refreshed right after its own
                // account is created.
                this.getVentaCommands().createCuentaPorCobrar(venta.getId(), venta.getFecha(),
                        "Ticket " + venta.getFolio(), "");

                // Obtener la venta y actualizar la tabla
                final VentaDto dbVenta = this.getService().findVenta(FilterBuilder.filterById(venta.getId()));
                this.getTable().getPojoModel().updatePojo(dbVenta);
            }
        }
    }

    /**
     * Asks once, showing how many remisiones are selected, then hands the whole list and a shared
     * TextDialog to a RemisionConverter.
     */
    final void convertToSales() {
        // Obtener registros seleccionados
        final List<VentaDto> remisiones = this.getSelectedVentas();

        // Confirmación del usuario
        if (JOptionPane.showConfirmDialog(this.getOwnerWindow(),
                "\u00bfDesea convertir a ventas las " + Integer.toString(remisiones.size()) + " remisiones seleccionadas?",
                "Confirmar", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // Generar mensaje
        TextDialog dialog = new TextDialog(this.getOwnerWindow());
        dialog.setTitle("Convertir Remisiones");
        dialog.setSubtitle("Convertir Remisiones");
        dialog.setInstructions("Proceso de conversi\u00f3n de remisiones a ventas");
        final TextDialog dialog2 = dialog;

        // Iniciar proceso
        Thread thread = new Thread(new RemisionConverter(this, dialog2, remisiones));
        thread.setName("ConvertirRemisionesThread");
        thread.start();

        dialog2.clear();
    }

    /**
     * Cancelling needs two gates in order: the user's confirmation, then a PermissionDialog for
     * the cancel-sales role. Declining either one returns without any server call.
     */
    final void cancelRemision() {
        // Obtener registro seleccionado
        final VentaDto venta = this.getSelectedVenta();

        // Pedir confirmación al usuario
        if (JOptionPane.showConfirmDialog(this.getOwnerWindow(),
                "\u00bfDesea cancelar la remisi\u00f3n '" + venta.getFolio() + "'?",
                "Confirmaci\u00f3n",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // Determinar acceso del usuario a cancelar ventas
        PermissionDialog confirmDialog = new PermissionDialog(this.getOwnerWindow(),
                this.getAppContext(), "ROL_PDV_ESPECIAL_CANCELAR_VENTAS");
        confirmDialog.setSubtitle("Permiso para Cancelar Ventas");
        if (!confirmDialog.confirm()) {
            return;
        }

        // Cancelar venta
        this.getVentaCommands().cancelVenta(venta.getId());

        // Actualizar status de la tabla
        VentaDto dbVenta = this.getService().findVenta(FilterBuilder.filterById(venta.getId()));
        this.getTable().getPojoModel().updatePojo(dbVenta);
    }

    /**
     * Loads every product line of the selected sale, ordered by id, and shows them in a separate
     * table dialog.
     */
    final void showProducts() {
        // Obtener registro seleccionado
        final VentaDto venta = this.getSelectedVenta();

        // Recuperar todos los productos asociados a la venta
        List<ProductoVentaDto> pVentas = this.getService().findProductosVenta(FilterBuilder.filterEq("e.venta_id", venta.getId()),
                Order.toList(Order.asc("e.id")), -1, -1);

        // Generar la tabla
        ArrayList<PojoColumn> columns = new ArrayList<PojoColumn>();
        columns.add(new DefaultPojoColumn("productoCodigoSat", "C\u00f3digo SAT", "C\u00f3digo del SAT"));
        columns.add(new DefaultPojoColumn("productoUnidadSat", "Unidad SAT", "Unidad del SAT"));
        columns.add(new DefaultPojoColumn("productoCodigo", "C\u00f3digo", "C\u00f3digo de identificaci\u00f3n o c\u00f3digo de barras"));
        columns.add(new DefaultPojoColumn("productoCodigoInterno", "Interno", "C\u00f3digo interno de identificaci\u00f3n"));
        columns.add(new DefaultPojoColumn("productoUnidad", "Unidad", "Unidad de medida"));
        columns.add(new DefaultPojoColumn("descripcion", "Descripci\u00f3n"));
        columns.add(new DefaultPojoColumn("entidadDescripcion", "Atributos"));
        columns.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("precio", "Precio", "Precio unitario", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("importe", "Importe", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("descuento", "Descuento", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("impuestos", "Impuestos", "Suma de todos los impuestos trasladados en el producto",
                FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("total", "Total", "Total cobrado en el producto",
                FormatUtils.MillionFormatSixDigits));
        PojoTable table = new PojoTable(ProductoVentaDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(50, 120));
        // Header sorting is disabled and the model sorts internally, so the lines keep the id
        // order they were fetched in.
        table.setSortingType(PojoTable.SORTING_DISABLED);
        table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);

        // Mostrar ventana de items
        EmpresaTableDialog dialog = new EmpresaTableDialog(this.getOwnerWindow(), table);
        dialog.setTitle("Productos");
        dialog.setSubtitle("Venta: " + venta.getFolio());
        dialog.setInstructions("Listado de Productos");
        // The dialog is initialized before it is sized and filled, and the product lines are
        // loaded only after that.
        dialog.initialize();
        dialog.setSize(800, 400);
        // Cargar registros
        dialog.loadRecords(pVentas);
    }
}
