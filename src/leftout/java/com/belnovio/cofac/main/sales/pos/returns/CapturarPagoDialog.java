/*
 * Runs the payment-capture dialog for a point-of-sale sale: it shows the sale total, gathers one
 * to five payment methods, works out the change and saves the sale through CrudFacade. createPanel
 * builds every widget, including the five MetodoPagoPanel tabs. cargarVenta then loads a sale's
 * products and resets the widgets, and either shows the dialog or, for pending and cancelled
 * sales, finishes without it. While the user types, recalcularCambio keeps the payment and change
 * up to date. guardarPago validates the captured methods, turns products, subproducts and comments
 * into ProductoVentaDto rows plus a tax-total JSON, and picks one of four CrudFacade save calls,
 * storing the resulting id for getVentaId.
 */
package com.belnovio.cofac.main.sales.pos.returns;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.dialogs.ClientPickerDialog;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.util.FilterUtils;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;
import com.belnovio.common.util.NumericUtils;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CapturarPagoDialog extends BaseDialog implements ItemListener
{
    /**
     * Text of the unselected entry in a method combo; guardarPago compares methods 2 to 5 against
     * it to tell whether a single payment method or several were used.
     */
    static final String SELECCIONAR = "Seleccionar";

    ConfigService configService;
    DataService dataService;
    CrudFacade crudFacade;

    CajaDto caja;

    /**
     * Id of the VentaCajaDto passed to cargarVenta, or 0 when none was passed; it is copied into
     * the VentaDto and into saveFacturaDetalle.
     */
    int ventaCajaId;
    /**
     * Only when this is greater than zero does the currency combo offer USD and the dialog listen
     * for currency changes; recalcularCambio multiplies a USD payment by it to get the MXN amount.
     */
    BigDecimal exchangeRate;
    /**
     * Passed on to method 1's panel; when true, cargarVenta opens the client picker before the
     * dialog is shown and leaves tabs 2 to 5 as they are.
     */
    boolean showClientPicker;

    JTextField clienteField;
    JButton clienteButton;

    BigDecimalTextField totalField;
    JComboBox monedaCombo;
    BigDecimalTextField pagoField;
    JCheckBox ticketCheck;
    JComboBox vendedorCombo;
    JFormattedTextField fechaEntregaField;
    JTextField observacionesField;

    JLabel cambioLabel;

    JideTabbedPane metodosTabs;

    /**
     * The five payment-method panels, built by the createMetodoNPanel methods; metodo1 is the
     * primary method and is the only one used for USD, credit, pending and cancelled sales.
     */
    MetodoPagoPanel metodo1, metodo2, metodo3, metodo4, metodo5;

    PersonaDto cliente;
    /**
     * Sums of the products' subtotal, discount and tax, rebuilt in cargarVenta and copied
     * unchanged into the VentaDto.
     */
    BigDecimal subtotalTotal;
    BigDecimal descuentoTotal;
    BigDecimal impuestosTotal;
    /**
     * Only the top-level products that have no subproduct JSON and are not comments; guardarPago
     * walks this list to build the saved product rows.
     */
    List<ProductoVentaInfoSupportDto> productos;
    TicketTemporalDto ticket;
    /**
     * Set by cargarVenta; when true, the dialog is not shown and guardarPago records the method as
     * "Pendiente".
     */
    boolean pendiente;
    /**
     * Non-null marks a cancellation: the payment and change are forced to zero, the method is
     * saved as "Cancelado" and this text is stored as the observations.
     */
    String motivoCancelacion;
    /**
     * Chooses the save path in guardarPago: a positive ventaId saves products into that sale, a
     * non-zero ventaExistenteId updates an existing sale, and both zero create a new one.
     */
    int ventaId;
    int ventaExistenteId;

    /**
     * Id produced by the last save in guardarPago and returned by getVentaId; it stays unchanged
     * when validation throws before the save.
     */
    int ventaGuardadaId;

    /**
     * Only stores the collaborators and the titles; the widgets do not exist until createPanel
     * runs, and cargarVenta depends on them.
     */
    public CapturarPagoDialog(Window parent, ConfigService configService, DataService dataService, CrudFacade crudFacade,
                              CajaDto caja, BigDecimal exchangeRate, boolean showClientPicker)
    {
        super(parent);

        this.configService = configService;
        this.dataService = dataService;
        this.crudFacade = crudFacade;
        this.caja = caja;
        this.exchangeRate = exchangeRate;
        this.showClientPicker = showClientPicker;

        setTitle("Capturar Pago");
        setSubtitle("Capturar Pago");
        setDescription("Indique el monto y el método de pago");
    }

    @Override
    protected JComponent createPanel()
    {
        // Four optional rows depend on these values: the ticket checkbox only for a "Remisiones"
        // cash register, and the salesperson, delivery-date and observations rows each only when
        // the data service reports its flag.
        boolean remision = "Remisiones".equals(caja.getTipo());
        boolean vendedor = dataService.hasFlag("__730__");
        boolean fechaEntrega = dataService.hasFlag("__733__");
        boolean observaciones = dataService.hasFlag("__734__");

        clienteField = GuiUtils.createTextField();

        totalField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);

        monedaCombo = GuiUtils.createComboBox();

        pagoField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);

        if (remision)
        {
            ticketCheck = GuiUtils.createCheckBox("Crear Ticket de Venta en lugar de Remisión");
            ticketCheck.setFont(new Font(null, Font.BOLD, 16));
        }

        if (vendedor)
        {
            // A fixed "Administrador" entry goes at the top, ahead of the users sorted by name;
            // the combo holds only the names, and cargarVenta later selects the current user's
            // name.
            RemotoDto usuario = new RemotoDto();
            usuario.setNombre("Administrador");

            List<RemotoDto> usuarios = configService.findUsuarios(null, Order.toList(Order.asc("e.nombre")), -1, -1);
            usuarios.add(0, usuario);

            vendedorCombo = GuiUtils.createComboBox(usuarios.stream().map(RemotoDto::getNombre).collect(Collectors.toList()));
            vendedorCombo.setFont(new Font(null, Font.BOLD, 16));

            GuiUtils.makeAutocompletionComboBox(vendedorCombo);
        }

        if (fechaEntrega)
        {
            fechaEntregaField = new JFormattedTextField();

            try
            {
                // Both the day and time slots must be filled; '_' marks the empty places.
                // cargarVenta fills the field with FullDateTimeFormat of the current time, and
                // guardarPago parses the text back with the same format.
                MaskFormatter dateMask = new MaskFormatter("##/##/#### ##:##");

                dateMask.setPlaceholderCharacter('_');

                fechaEntregaField.setFormatterFactory(new DefaultFormatterFactory(dateMask));
                fechaEntregaField.setFont(new Font(null, Font.BOLD, 16));
            }
            catch (ParseException ex)
            {
                // The mask is a fixed literal, so ParseException is wrapped in an unchecked
                // exception rather than declared.
                throw new RuntimeException(ex);
            }
        }

        if (observaciones)
        {
            observacionesField = GuiUtils.createTextField();
            observacionesField.setFont(new Font(null, Font.BOLD, 16));
        }

        cambioLabel = GuiUtils.createColoredBoldSizedLabel("", Color.blue, 32);

        monedaCombo.addItem("MXN");
        // Without a positive exchange rate the combo holds only MXN, so the USD branches in
        // actualizarMoneda and recalcularCambio cannot be reached.
        if (NumericUtils.gtZero(exchangeRate)) monedaCombo.addItem("USD");

        GuiUtils.makeAutocompletionComboBox(monedaCombo);

        clienteField.setFont(new Font(null, Font.BOLD, 16));
        totalField.setFont(new Font(null, Font.BOLD, 16));
        monedaCombo.setFont(new Font(null, Font.BOLD, 16));
        pagoField.setFont(new Font(null, Font.BOLD, 16));

        totalField.setHorizontalAlignment(BigDecimalTextField.RIGHT);
        pagoField.setHorizontalAlignment(BigDecimalTextField.RIGHT);
        cambioLabel.setHorizontalTextPosition(JLabel.RIGHT);
        // The label text is both what the user sees and the source that guardarPago parses the
        // change from, so it must always hold a value in MillionFormatSixDigits format.
        cambioLabel.setText(FormatUtils.MillionFormatSixDigits.format(NumericUtils.ZERO));

        // Tab index i holds method i+1; setMetodosEnabled and selectTab rely on that order, and
        // the F1 to F5 bindings below use indexes 0 to 4.
        metodosTabs = new JideTabbedPane();
        metodosTabs.setTabShape(1);
        metodosTabs.addTab("F1 - Método de Pago 1", createMetodo1Panel());
        metodosTabs.addTab("F2 - Método de Pago 2", createMetodo2Panel());
        metodosTabs.addTab("F3 - Método de Pago 3", createMetodo3Panel());
        metodosTabs.addTab("F4 - Método de Pago 4", createMetodo4Panel());
        metodosTabs.addTab("F5 - Método de Pago 5", createMetodo5Panel());

        JPanel clienteSelectorPanel = new JPanel(new MigLayout("insets 0", "[fill,grow]1[]"));

        clienteSelectorPanel.add(GuiUtils.setReadOnly(clienteField), "growx");
        clienteSelectorPanel.add(clienteButton = GuiUtils.createButton(new OpenClienteAction(this)));

        // The second and third columns have fixed widths (110 and 180) so that the currency combo
        // and the payment field stay lined up with the total above them.
        JPanel panel = new JPanel(new MigLayout("insets 10 20 10 20", "[]10[110!]5[180!]0[]"));

        panel.add(GuiUtils.createBoldSizedLabel("Cliente", 16), "al r");
        panel.add(clienteSelectorPanel, "span, growx, wrap");

        panel.add(GuiUtils.createBoldSizedLabel("Total", 16), "al r");
        panel.add(GuiUtils.setReadOnly(totalField), "span 2, growx, wrap");

        panel.add(GuiUtils.createBoldSizedLabel("Pago", 16), "al r");
        panel.add(monedaCombo, "growx");
        // A 20-pixel gap is added after the payment row only when no ticket checkbox row follows
        // it.
        panel.add(GuiUtils.setReadOnly(pagoField), "growx, wrap" + (remision ? "" : " 20"));

        if (remision)
        {
            panel.add(ticketCheck, "skip 1, span, wrap");
        }

        if (vendedor)
        {
            panel.add(GuiUtils.createBoldSizedLabel("Vendedor", 16), "al r");
            panel.add(vendedorCombo, "span 2, growx, wrap");
        }

        if (fechaEntrega)
        {
            panel.add(GuiUtils.createBoldSizedLabel("Fecha de Entrega", 16), "al r");
            panel.add(fechaEntregaField, "span 2, w 150!, wrap");
        }

        if (observaciones)
        {
            panel.add(GuiUtils.createBoldSizedLabel("Observaciones", 16), "al r");
            panel.add(observacionesField, "span, growx, wrap");
        }

        panel.add(metodosTabs, "span, grow, wrap");

        panel.add(GuiUtils.createBoldSizedLabel("Cambio", 16), "al r");
        // A 20-pixel gap is added under the change row only when none of the four optional rows
        // was added.
        panel.add(cambioLabel, "span 2, al r, wrap" + (remision || vendedor || fechaEntrega || observaciones ? "" : " 20"));

        panel.add(createButtonsPanel(), "span, al c");

        // The pairs passed to chainFocus run from the total field to the currency editor, then
        // through whichever optional fields exist, to method 1's combo; each branch below handles
        // one combination of the optional rows.
        chainFocus(totalField, monedaCombo);

        // With no optional row the currency editor links directly to method 1's combo.
        if (!remision && !vendedor && !fechaEntrega && !observaciones)
            chainFocus((JComponent) monedaCombo.getEditor().getEditorComponent(), metodo1.metodoCombo);

        // When the checkbox exists, it follows the currency editor and then links to the first
        // optional field that is present.
        if (remision)
        {
            chainFocus((JComponent) monedaCombo.getEditor().getEditorComponent(), ticketCheck);

            if (!vendedor && !fechaEntrega)
                chainFocus(ticketCheck, metodo1.metodoCombo);
            else
            {
                if (vendedor)
                {
                    chainFocus(ticketCheck, vendedorCombo);
                }
                else if (fechaEntrega)
                {
                    chainFocus(ticketCheck, fechaEntregaField);
                }
                else
                {
                    chainFocus(ticketCheck, observacionesField);
                }
            }
        }

        // The salesperson combo follows the currency editor only when there is no checkbox before
        // it; its editor then links to the delivery date or to method 1.
        if (vendedor)
        {
            if (!remision)
            {
                chainFocus((JComponent) monedaCombo.getEditor().getEditorComponent(), vendedorCombo);
            }

            if (!fechaEntrega)
            {
                chainFocus((JComponent) vendedorCombo.getEditor().getEditorComponent(), metodo1.metodoCombo);
            }
            else
            {
                if (fechaEntrega)
                {
                    chainFocus((JComponent) vendedorCombo.getEditor().getEditorComponent(), fechaEntregaField);
                }
                else
                {
                    chainFocus((JComponent) vendedorCombo.getEditor().getEditorComponent(), observacionesField);
                }
            }
        }

        // The delivery date follows the currency editor only when neither earlier optional row
        // exists, and it links on to observations when that field is present.
        if (fechaEntrega)
        {
            if (!remision && !vendedor)
            {
                chainFocus((JComponent) monedaCombo.getEditor().getEditorComponent(), fechaEntregaField);
            }

            if (!observaciones)
            {
                chainFocus(fechaEntregaField, metodo1.metodoCombo);
            }
            else
            {
                chainFocus(fechaEntregaField, observacionesField);
            }
        }

        // Observations is the last optional field, so it always links to method 1's combo.
        if (observaciones)
        {
            if (!remision && !vendedor && !fechaEntrega)
            {
                chainFocus((JComponent) monedaCombo.getEditor().getEditorComponent(), observacionesField);
            }

            chainFocus(observacionesField, metodo1.metodoCombo);
        }

        // Within each method tab the chain is combo editor, reference, issuer, bank input,
        // subpayment, and then the default button, so every tab can be filled and confirmed from
        // the keyboard alone.
        chainFocus((JComponent) metodo1.metodoCombo.getEditor().getEditorComponent(), metodo1.referenciaField);
        chainFocus(metodo1.referenciaField, metodo1.emisorField);
        chainFocus(metodo1.emisorField, metodo1.bancoPicker.getInputComponent());
        chainFocus(metodo1.bancoPicker.getInputComponent(), metodo1.subpagoField);
        chainFocus(metodo1.subpagoField, getDefaultButton());

        chainFocus((JComponent) metodo2.metodoCombo.getEditor().getEditorComponent(), metodo2.referenciaField);
        chainFocus(metodo2.referenciaField, metodo2.emisorField);
        chainFocus(metodo2.emisorField, metodo2.bancoPicker.getInputComponent());
        chainFocus(metodo2.bancoPicker.getInputComponent(), metodo2.subpagoField);
        chainFocus(metodo2.subpagoField, getDefaultButton());

        chainFocus((JComponent) metodo3.metodoCombo.getEditor().getEditorComponent(), metodo3.referenciaField);
        chainFocus(metodo3.referenciaField, metodo3.emisorField);
        chainFocus(metodo3.emisorField, metodo3.bancoPicker.getInputComponent());
        chainFocus(metodo3.bancoPicker.getInputComponent(), metodo3.subpagoField);
        chainFocus(metodo3.subpagoField, getDefaultButton());

        chainFocus((JComponent) metodo4.metodoCombo.getEditor().getEditorComponent(), metodo4.referenciaField);
        chainFocus(metodo4.referenciaField, metodo4.emisorField);
        chainFocus(metodo4.emisorField, metodo4.bancoPicker.getInputComponent());
        chainFocus(metodo4.bancoPicker.getInputComponent(), metodo4.subpagoField);
        chainFocus(metodo4.subpagoField, getDefaultButton());

        chainFocus((JComponent) metodo5.metodoCombo.getEditor().getEditorComponent(), metodo5.referenciaField);
        chainFocus(metodo5.referenciaField, metodo5.emisorField);
        chainFocus(metodo5.emisorField, metodo5.bancoPicker.getInputComponent());
        chainFocus(metodo5.bancoPicker.getInputComponent(), metodo5.subpagoField);
        chainFocus(metodo5.subpagoField, getDefaultButton());

        // The listener is added only when USD can be chosen; cargarVenta removes it and adds it
        // again around its own programmatic selection.
        if (NumericUtils.gtZero(exchangeRate)) monedaCombo.addItemListener(this);

        KeyStroke f1 = KeyStroke.getKeyStroke("pressed F1");
        KeyStroke f2 = KeyStroke.getKeyStroke("pressed F2");
        KeyStroke f3 = KeyStroke.getKeyStroke("pressed F3");
        KeyStroke f4 = KeyStroke.getKeyStroke("pressed F4");
        KeyStroke f5 = KeyStroke.getKeyStroke("pressed F5");

        // WHEN_IN_FOCUSED_WINDOW makes F1 to F5 work whichever child component has focus, not only
        // when the panel itself does.
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f1, "switch0");
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f2, "switch1");
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f3, "switch2");
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f4, "switch3");
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f5, "switch4");

        panel.getActionMap().put("switch0", new SwitchTabAction(this, 0));
        panel.getActionMap().put("switch1", new SwitchTabAction(this, 1));
        panel.getActionMap().put("switch2", new SwitchTabAction(this, 2));
        panel.getActionMap().put("switch3", new SwitchTabAction(this, 3));
        panel.getActionMap().put("switch4", new SwitchTabAction(this, 4));

        // For a pre-sale-only register, tabs 2 to 5 start disabled, and neither cargarVenta nor
        // actualizarMoneda enables them again.
        if (caja.isSoloPreventa()) setMetodosEnabled(false);

        return panel;
    }

    /**
     * Lets the user pick a client from every persona flagged as a client, sorted by name, with a
     * "Clientes Varios" entry at the top. If the picker is cancelled, the current client and the
     * text field are left unchanged. If "Clientes Varios" is picked, that new PersonaDto becomes
     * the client, and guardarPago reads its id.
     */
    final void seleccionarCliente()
    {
        PersonaDto clienteVarios = new PersonaDto();
        clienteVarios.setNombre("Clientes Varios");

        List<PersonaDto> clientes = dataService.findPersonas(FilterUtils.filterEq("e.cliente", Boolean.TRUE), Order.toList(Order.asc("e.nombre")), -1, -1);
        clientes.add(0, clienteVarios);

        ClientPickerDialog dialog = new ClientPickerDialog(this, configService, dataService, crudFacade, clientes);

        dialog.setTitle("Seleccionar Cliente");
        dialog.setSubtitle("Seleccionar Cliente");
        dialog.setDescription("Seleccione el cliente para generar el nuevo CFDI");

        if (!dialog.showDialog()) return;

        cliente = dialog.getSelectedPersona();
        clienteField.setText(cliente.getNombre());
    }

    /**
     * Ignores a request for a disabled tab, so while only method 1 is allowed the other tabs
     * cannot be selected through this method.
     */
    private void selectTab(int tabIndex)
    {
        if (!metodosTabs.isEnabledAt(tabIndex)) return;

        if (metodosTabs.getSelectedIndex() != tabIndex) metodosTabs.setSelectedIndex(tabIndex);
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // A combo selection fires a DESELECTED and a SELECTED event; reacting only to SELECTED
        // makes actualizarMoneda run once per change.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            actualizarMoneda();
        }
    }

    /**
     * Method 1's panel has a third column for the subpayment currency combo, which
     * actualizarMoneda shows only for USD.
     */
    private JComponent createMetodo1Panel()
    {
        metodo1 = new MetodoPagoPanel(this, 1, false,
                showClientPicker, caja.isSoloPreventa(), exchangeRate);

        JPanel panel = new JPanel(new MigLayout("insets 5", "[]10[230!]5[345!]"));

        panel.add(GuiUtils.createBoldSizedLabel("Método", 16), "al r");
        panel.add(metodo1.metodoCombo, "growx, wrap");

        panel.add(metodo1.referenciaField, "skip 1, growx");
        panel.add(metodo1.referenciaLabel, "growx, wrap");

        panel.add(metodo1.emisorField, "skip 1, growx");
        panel.add(metodo1.emisorLabel, "growx, wrap");

        panel.add(metodo1.bancoPicker, "skip 1, growx");
        panel.add(metodo1.bancoLabel, "growx, wrap");

        panel.add(GuiUtils.createBoldSizedLabel("Subpago", 16), "al r");
        panel.add(metodo1.subpagoField, "growx");
        panel.add(metodo1.subpagoMonedaCombo, "span, wrap");

        return panel;
    }

    private JComponent createMetodo2Panel()
    {
        // Methods 2 to 5 are built with the same flags and a null exchange rate, and share the
        // two-column layout from createMetodoPanel.
        metodo2 = new MetodoPagoPanel(this, 2, true, false, false, null);

        return createMetodoPanel(metodo2);
    }

    private JComponent createMetodo3Panel()
    {
        metodo3 = new MetodoPagoPanel(this, 3, true, false, false, null);

        return createMetodoPanel(metodo3);
    }

    private JComponent createMetodo4Panel()
    {
        metodo4 = new MetodoPagoPanel(this, 4, true, false, false, null);

        return createMetodoPanel(metodo4);
    }

    private JComponent createMetodo5Panel()
    {
        metodo5 = new MetodoPagoPanel(this, 5, true, false, false, null);

        return createMetodoPanel(metodo5);
    }

    /**
     * Same rows as method 1's panel but without the currency column, so these methods only ever
     * take MXN subpayments.
     */
    private JComponent createMetodoPanel(MetodoPagoPanel metodoPago)
    {
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]10[230!]"));

        panel.add(GuiUtils.createBoldSizedLabel("Método", 16), "al r");
        panel.add(metodoPago.metodoCombo, "growx, wrap");

        panel.add(metodoPago.referenciaField, "skip 1, growx");
        panel.add(metodoPago.referenciaLabel, "growx, wrap");

        panel.add(metodoPago.emisorField, "skip 1, growx");
        panel.add(metodoPago.emisorLabel, "growx, wrap");

        panel.add(metodoPago.bancoPicker, "skip 1, growx");
        panel.add(metodoPago.bancoLabel, "growx, wrap");

        panel.add(GuiUtils.createBoldSizedLabel("Subpago", 16), "al r");
        panel.add(metodoPago.subpagoField, "growx");

        return panel;
    }

    /**
     * Loads one sale into the dialog and resets every widget before showing it. The client comes
     * from the argument, or else from the ticket's client id and name. The totals add up every
     * product whose quantity is not null; for example, two lines with totals 100 and 50 plus a
     * comment with no quantity give 150. Returns true at once for pending or cancelled sales;
     * otherwise it returns the result of showDialog.
     */
    public boolean cargarVenta(boolean pendiente, VentaCajaDto ventaCaja, PersonaDto cliente, List<ProductoVentaInfoSupportDto> productos, TicketTemporalDto ticket, int ventaId, int ventaExistenteId, String motivoCancelacion)
    {
        resetCampos();

        this.pendiente = pendiente;
        this.motivoCancelacion = motivoCancelacion;

        ventaCajaId = ventaCaja != null? ventaCaja.getId(): 0;

        this.ticket = ticket;
        this.ventaId = ventaId;
        this.ventaExistenteId = ventaExistenteId;

        // This client is rebuilt only from the ticket's id and name, and only when the ticket's
        // client id is positive.
        if (cliente == null && ticket != null && ticket.getClienteId() > 0)
        {
            cliente = new PersonaDto();
            cliente.setId(ticket.getClienteId());
            cliente.setNombre(ticket.getCliente());
        }

        this.cliente = cliente;

        // A known client locks the client button so the sale stays with that client; when there is
        // none, the field shows "Clientes Varios" and the button stays active.
        if (cliente != null)
        {
            clienteField.setText(cliente.getNombre());
            clienteButton.setEnabled(false);
        }
        else
        {
            clienteField.setText("Clientes Varios");
            clienteButton.setEnabled(true);
        }

        if (ticketCheck != null) ticketCheck.setSelected(false);
        if (vendedorCombo != null) vendedorCombo.setSelectedItem(Roles.getCurrentUserName());
        if (fechaEntregaField != null) fechaEntregaField.setValue(FormatUtils.FullDateTimeFormat.format(new Date()));
        if (observacionesField != null) observacionesField.setText(null);

        this.productos = new ArrayList<>();

        subtotalTotal = NumericUtils.ZERO;
        descuentoTotal = NumericUtils.ZERO;
        impuestosTotal = NumericUtils.ZERO;

        BigDecimal total = NumericUtils.ZERO;

        // Totals and the list kept for saving are filtered separately: products with a null
        // quantity add nothing to the totals but can still be kept, and products with subproduct
        // JSON or marked as comments are counted but not kept.
        for (ProductoVentaInfoSupportDto producto: productos)
        {
            if (producto.getCantidad() != null)
            {
                subtotalTotal = NumericUtils.bgAdd(subtotalTotal, producto.getSubtotal());
                descuentoTotal = NumericUtils.bgAdd(descuentoTotal, producto.getDescuento());
                impuestosTotal = NumericUtils.bgAdd(impuestosTotal, producto.getImpuestos());
                total = NumericUtils.bgAdd(total, producto.getTotal());
            }

            if (producto.getSubproductoJson() == null && !producto.isComentario())
            {
                this.productos.add(producto);
            }
        }

        totalField.setValue(total);

        // Detaching the listener stops the reset to MXN from firing itemStateChanged;
        // actualizarMoneda is then called explicitly, so it runs exactly once.
        monedaCombo.removeItemListener(this);
        monedaCombo.setSelectedIndex(0);
        monedaCombo.addItemListener(this);

        actualizarMoneda();

        // Method 1's own listener is detached in the same way while its combo returns to the first
        // entry, and is attached again afterwards.
        metodo1.metodoCombo.removeItemListener(metodo1);
        metodo1.metodoCombo.setSelectedIndex(0);
        metodo1.metodoCombo.setEnabled(true);
        metodo1.metodoCombo.addItemListener(metodo1);

        metodo1.reset();

        // Only when there is no client picker and the register is not pre-sale-only are tabs 2 to
        // 5 enabled again here; otherwise they keep their earlier state.
        if (!showClientPicker && !caja.isSoloPreventa()) setMetodosEnabled(true);

        metodo2.clear();
        metodo3.clear();
        metodo4.clear();
        metodo5.clear();

        if (metodosTabs.getSelectedIndex() != 0) metodosTabs.setSelectedIndex(0);

        metodo1.subpagoField.setValue(NumericUtils.ZERO);
        metodo1.subpagoField.requestFocus();

        // The dialog is centred before the picker opens so the picker has a placed parent; the
        // picker runs before the pending and cancellation check.
        if (showClientPicker)
        {
            LocationUtils.centerToParent(this);
            seleccionarCliente();
        }

        // Pending and cancelled sales skip the dialog: finalizarCarga is called and true is
        // returned without waiting for any input from the user.
        if (this.pendiente || this.motivoCancelacion != null)
        {
            finalizarCarga();

            return true;
        }

        return showDialog();
    }

    /**
     * Switches the form between MXN and USD payment. In MXN, method 1 can be edited and tabs 2 to
     * 5 return unless the register is pre-sale-only. In USD, method 1 is reset to its first entry
     * and locked, its currency combo is shown, and the other tabs are disabled, so the whole
     * payment comes from a single USD subpayment. Either way the change is recomputed.
     */
    private void actualizarMoneda()
    {
        if ("MXN".equals(monedaCombo.getSelectedItem()))
        {
            metodo1.metodoCombo.setEnabled(true);
            metodo1.subpagoMonedaCombo.setVisible(false);
            if (!caja.isSoloPreventa()) setMetodosEnabled(true);
        }
        else
        {
            // The listener is removed around the reset so that setting the index does not start
            // method 1's own change handling.
            metodo1.metodoCombo.removeItemListener(metodo1);
            metodo1.metodoCombo.setSelectedIndex(0);
            metodo1.metodoCombo.setEnabled(false);
            metodo1.metodoCombo.addItemListener(metodo1);

            metodo1.subpagoMonedaCombo.setVisible(true);
            setMetodosEnabled(false);
            metodo1.subpagoField.requestFocus();
        }

        recalcularCambio();
    }

    /**
     * Indexes 1 to 4 are methods 2 to 5; tab 0 is never disabled, so method 1 is always available.
     */
    private void setMetodosEnabled(boolean enabled)
    {
        metodosTabs.setEnabledAt(1, enabled);
        metodosTabs.setEnabledAt(2, enabled);
        metodosTabs.setEnabledAt(3, enabled);
        metodosTabs.setEnabledAt(4, enabled);

        // On disabling, the view goes back to tab 0 and panels 2 to 5 are cleared, so a disabled
        // tab cannot stay selected or keep entries that the MXN sum in recalcularCambio would
        // read.
        if (!enabled)
        {
            if (metodosTabs.getSelectedIndex() != 0) metodosTabs.setSelectedIndex(0);

            metodo2.clear();
            metodo3.clear();
            metodo4.clear();
            metodo5.clear();
        }
    }

    /**
     * Updates the payment field and the change label from the current entries. Credit, pending and
     * cancelled sales show zero for both. USD converts method 1's subpayment with the exchange
     * rate. MXN adds the five subpayments; for example, 300 and 250 against a total of 500 gives a
     * payment of 550, and the change label shows bgDel(550, 500). A negative change is drawn in
     * red.
     */
    final void recalcularCambio()
    {
        Object metodoPago = metodo1.metodoCombo.getSelectedItem();

        BigDecimal cambio;

        if ("Crédito".equals(metodoPago) || "Pendiente".equals(metodoPago) || motivoCancelacion != null)
        {
            pagoField.setValue(NumericUtils.ZERO);
            cambio = NumericUtils.ZERO;
        }
        else
        {
            if ("USD".equals(monedaCombo.getSelectedItem()))
            {
                // Only method 1 is read in USD, since the other tabs are disabled; the MXN amount
                // is also written into method 1's montoMxnField.
                BigDecimal total = (BigDecimal) totalField.getValue();
                BigDecimal pagoUsd = NumericUtils.safeBg((BigDecimal) metodo1.subpagoField.getValue());
                BigDecimal pagoMxn = NumericUtils.bgMuliply(pagoUsd, exchangeRate);

                metodo1.montoMxnField.setValue(pagoMxn);
                pagoField.setValue(pagoMxn);
                cambio = NumericUtils.bgDel(pagoMxn, total);
            }
            else
            {
                BigDecimal total = (BigDecimal) totalField.getValue();
                BigDecimal subpago1 = NumericUtils.safeBg((BigDecimal) metodo1.subpagoField.getValue());
                BigDecimal subpago2 = NumericUtils.safeBg((BigDecimal) metodo2.subpagoField.getValue());
                BigDecimal subpago3 = NumericUtils.safeBg((BigDecimal) metodo3.subpagoField.getValue());
                BigDecimal subpago4 = NumericUtils.safeBg((BigDecimal) metodo4.subpagoField.getValue());
                BigDecimal subpago5 = NumericUtils.safeBg((BigDecimal) metodo5.subpagoField.getValue());

                BigDecimal pago = NumericUtils.bgAdd(subpago1, subpago2, subpago3, subpago4, subpago5);

                pagoField.setValue(pago);
                cambio = NumericUtils.bgDel(pago, total);
            }
        }

        cambioLabel.setText(FormatUtils.MillionFormatSixDigits.format(cambio));
        cambioLabel.setForeground(NumericUtils.ltZero(cambio)? Color.red: Color.blue);
    }

    public int getVentaId()
    {
        return ventaGuardadaId;
    }

    /**
     * Validates the captured payment and saves the sale; any rule that fails throws a
     * RuntimeException with the message to show, and focus is moved to the offending field where
     * there is one. The validation runs first, then the VentaDto is built, then the products are
     * converted, and finally one of four CrudFacade calls runs. The stored sale id changes only on
     * the last step.
     */
    @Override
    public void guardarPago()
    {
        int clienteId = cliente != null? cliente.getId(): 0;
        BigDecimal total = (BigDecimal) totalField.getValue();
        String moneda = (String) monedaCombo.getSelectedItem();
        // The pending flag wins over a cancellation reason, and both win over whatever method 1's
        // combo shows.
        String metodoPago = pendiente? "Pendiente": (motivoCancelacion != null? "Cancelado": (String) metodo1.metodoCombo.getSelectedItem());
        String documento = StringUtils.trimToEmpty(metodo1.referenciaField.getText());
        String documentoDos = StringUtils.trimToEmpty(metodo1.emisorField.getText());
        String documentoTres = metodo1.bancoPicker.getSelectedBanco() != null? metodo1.bancoPicker.getSelectedBanco().getDescription(): "";
        BigDecimal pago = NumericUtils.safeBg((BigDecimal) pagoField.getValue());
        // The change is read back from the label text, so it is the value from the most recent
        // recalcularCambio and not a new calculation.
        BigDecimal cambio = FormatUtils.parse(FormatUtils.MillionFormatSixDigits, cambioLabel.getText());

        BigDecimal montoUsd = NumericUtils.ZERO;
        JSONObject multiplesMetodos = null;

        BigDecimal chequeTarjeta = NumericUtils.ZERO;

        // This local variable hides the field of the same name and is broader: it is true for
        // credit, pending and cancelled sales, and those sales skip the payment checks below.
        boolean pendiente = "Crédito".equals(metodoPago) || "Pendiente".equals(metodoPago) || "Cancelado".equals(metodoPago);

        // For example, a total of 500 with a payment of 450 is rejected, while a payment of 500 or
        // more goes through.
        if (!pendiente && NumericUtils.lt(pago, total)) throw new RuntimeException("El pago no completa la cuenta");

        if (vendedorCombo != null)
        {
            if (vendedorCombo.getSelectedItem() == null) throw new RuntimeException("Seleccione un vendedor válido");
        }

        Date fechaEntrega = null;

        if (fechaEntregaField != null)
        {
            // A date that cannot be parsed, such as a mask still holding '_' placeholders, returns
            // null here and is rejected.
            fechaEntrega = FormatUtils.parse(FormatUtils.FullDateTimeFormat, (String) fechaEntregaField.getValue());

            if (fechaEntrega == null) throw new RuntimeException("La fecha de entrega es inválida");
        }

        // In USD the dollar amount is taken only from method 1's subpayment; the multi-method
        // checks and the cheque and card rules do not run.
        if ("USD".equals(moneda))
        {
            montoUsd = NumericUtils.safeBg((BigDecimal) metodo1.subpagoField.getValue());
        }
        else //MXN
        {
            if (!pendiente)
            {
                String metodo2 = (String) this.metodo2.metodoCombo.getSelectedItem();
                String metodo3 = (String) this.metodo3.metodoCombo.getSelectedItem();
                String metodo4 = (String) this.metodo4.metodoCombo.getSelectedItem();
                String metodo5 = (String) this.metodo5.metodoCombo.getSelectedItem();

                // All four extra combos left on "Seleccionar" means a single payment method, which
                // is validated from method 1's fields alone.
                if (SELECCIONAR.equals(metodo2) && SELECCIONAR.equals(metodo3) && SELECCIONAR.equals(metodo4) && SELECCIONAR.equals(metodo5))
                {
                    if (CatalogConstants.Cheque.getDescription().equals(metodoPago))
                    {
                        // A cheque needs a number longer than 3 characters, an issuer name longer
                        // than 5, and a bank. For example, "123" fails and "1234" passes.
                        if (documento.length() <= 3)
                        {
                            metodo1.referenciaField.requestFocus();
                            throw new RuntimeException("El no. de cheque es requerido en el método de pago 1");
                        }

                        if (documentoDos.length() <= 5)
                        {
                            metodo1.emisorField.requestFocus();
                            throw new RuntimeException("El nombre emisor del cheque es requerido en el método de pago 1");
                        }

                        if (documentoTres.length() == 0)
                        {
                            metodo1.bancoPicker.getInputComponent().requestFocus();
                            throw new RuntimeException("El banco emisor del cheque es requerido en el método de pago 1");
                        }

                        // With one method, the entire payment counts toward the cheque or card
                        // amount that is checked against the total below.
                        chequeTarjeta = pago;
                    }
                    else if (CatalogConstants.TarjetaCredito.getDescription().equals(metodoPago) || CatalogConstants.TarjetaDebito.getDescription().equals(metodoPago))
                    {
                        // A card needs exactly 4 characters of reference, for example "4821", and
                        // an issuer value of at least 3 characters.
                        if (documento.length() != 4)
                        {
                            metodo1.referenciaField.requestFocus();
                            throw new RuntimeException("Los últimos 4 dígitos de la tarjeta son requeridos en el método de pago 1");
                        }

                        if (documentoDos.length() < 3)
                        {
                            metodo1.emisorField.requestFocus();
                            throw new RuntimeException("El número de autorización es requerido en el método de pago 1");
                        }

                        chequeTarjeta = pago;
                    }
                }
                else
                {
                    // Several methods: each subpayment must be positive, and methods must be used
                    // in order with none skipped. For example, subpayments 100, 0, 50 fail with
                    // "El método de pago 2 no se debe brincar", because method 3 has an amount
                    // while method 2 has none.
                    BigDecimal subpago1 = NumericUtils.safeBg((BigDecimal) metodo1.subpagoField.getValue());
                    BigDecimal subpago2 = NumericUtils.safeBg((BigDecimal) this.metodo2.subpagoField.getValue());
                    BigDecimal subpago3 = NumericUtils.safeBg((BigDecimal) this.metodo3.subpagoField.getValue());
                    BigDecimal subpago4 = NumericUtils.safeBg((BigDecimal) this.metodo4.subpagoField.getValue());
                    BigDecimal subpago5 = NumericUtils.safeBg((BigDecimal) this.metodo5.subpagoField.getValue());

                    if (NumericUtils.lteZero(subpago1))
                    {
                        throw new RuntimeException("El método de pago 1 no puede ser omitido");
                    }
                    // A method whose combo was changed from "Seleccionar" must also carry an
                    // amount greater than zero.
                    if (!SELECCIONAR.equals(metodo2) && NumericUtils.lteZero(subpago2))
                    {
                        throw new RuntimeException("El método de pago 2 no tiene subpago especificado");
                    }
                    if (NumericUtils.lteZero(subpago2) && (NumericUtils.gtZero(subpago3) || NumericUtils.gtZero(subpago4) || NumericUtils.gtZero(subpago5)))
                    {
                        throw new RuntimeException("El método de pago 2 no se debe brincar");
                    }
                    if (!SELECCIONAR.equals(metodo3) && NumericUtils.lteZero(subpago3))
                    {
                        throw new RuntimeException("El método de pago 3 no tiene subpago especificado");
                    }
                    if (NumericUtils.lteZero(subpago3) && (NumericUtils.gtZero(subpago4) || NumericUtils.gtZero(subpago5)))
                    {
                        throw new RuntimeException("El método de pago 3 no se debe brincar");
                    }
                    if (!SELECCIONAR.equals(metodo4) && NumericUtils.lteZero(subpago4))
                    {
                        throw new RuntimeException("El método de pago 4 no tiene subpago especificado");
                    }
                    if (NumericUtils.lteZero(subpago4) && NumericUtils.gtZero(subpago5))
                    {
                        throw new RuntimeException("El método de pago 4 no se debe brincar");
                    }
                    if (!SELECCIONAR.equals(metodo5) && NumericUtils.lteZero(subpago5))
                    {
                        throw new RuntimeException("El método de pago 5 no tiene subpago especificado");
                    }

                    // Method 1 always goes into the list; for methods 2 to 5
                    // CurrencyUtils.addMetodo gets whether the subpayment is positive together
                    // with the panel. The resulting list drives both the cash count and the JSON
                    // built below.
                    List<MetodoPagoPanel> metodos = new ArrayList<>();
                    metodos.add(metodo1);
                    CurrencyUtils.addMetodo(metodos, NumericUtils.gtZero(subpago2), this.metodo2);
                    CurrencyUtils.addMetodo(metodos, NumericUtils.gtZero(subpago3), this.metodo3);
                    CurrencyUtils.addMetodo(metodos, NumericUtils.gtZero(subpago4), this.metodo4);
                    CurrencyUtils.addMetodo(metodos, NumericUtils.gtZero(subpago5), this.metodo5);

                    int efectivoCount = 0;

                    for (MetodoPagoPanel panelMetodo: metodos)
                    {
                        if (CatalogConstants.Efectivo.getDescription().equals(panelMetodo.metodoCombo.getSelectedItem()))
                        {
                            efectivoCount++;
                        }
                    }

                    // Cash may appear only once among the listed methods, for example cash in both
                    // method 1 and method 3 is rejected.
                    if (efectivoCount > 1)
                    {
                        throw new RuntimeException("El método de pago 'Efectivo' solo puede ser utilizado una vez");
                    }

                    /* pago con múltiples métodos */
                    metodoPago = "Varios";

                    // Each listed method is stored under its position as a key, from "1" to the
                    // list size, with "m" for the method, "d", "d2" and "d3" for reference, issuer
                    // and bank, and "p" for the subpayment. The whole object is saved as the
                    // sale's mpDetalle text.
                    multiplesMetodos = new JSONObject();

                    for (int i = 1; i <= metodos.size(); i++)
                    {
                        MetodoPagoPanel metodoPagoPanel = metodos.get(i - 1);

                        String metodoI = (String) metodoPagoPanel.metodoCombo.getSelectedItem();
                        String referenciaI = StringUtils.trimToEmpty(metodoPagoPanel.referenciaField.getText());
                        String emisorI = StringUtils.trimToEmpty(metodoPagoPanel.emisorField.getText());
                        String bancoI = metodoPagoPanel.bancoPicker.getSelectedBanco() != null? metodoPagoPanel.bancoPicker.getSelectedBanco().getDescription(): "";
                        BigDecimal pagoI = (BigDecimal) metodoPagoPanel.subpagoField.getValue();

                        // The same cheque and card rules as for a single method apply to every
                        // listed method, and their amounts are added up for the total check; error
                        // messages use the panel's numeroMetodo.
                        if (CatalogConstants.Cheque.getDescription().equals(metodoI))
                        {
                            if (referenciaI.length() <= 3)
                            {
                                metodoPagoPanel.referenciaField.requestFocus();
                                throw new RuntimeException("El no. de cheque es requerido en el método de pago " + metodoPagoPanel.numeroMetodo);
                            }

                            if (emisorI.length() <= 5)
                            {
                                metodoPagoPanel.emisorField.requestFocus();
                                throw new RuntimeException("El nombre emisor del cheque es requerido en el método de pago " + metodoPagoPanel.numeroMetodo);
                            }

                            if (bancoI.length() == 0)
                            {
                                metodoPagoPanel.bancoPicker.getInputComponent().requestFocus();
                                throw new RuntimeException("El banco emisor del cheque es requerido en el método de pago " + metodoPagoPanel.numeroMetodo);
                            }

                            chequeTarjeta = NumericUtils.bgAdd(chequeTarjeta, pagoI);
                        }
                        else if (CatalogConstants.TarjetaCredito.getDescription().equals(metodoI) || CatalogConstants.TarjetaDebito.getDescription().equals(metodoI))
                        {
                            if (referenciaI.length() != 4)
                            {
                                metodoPagoPanel.referenciaField.requestFocus();
                                throw new RuntimeException("Los últimos 4 dígitos de la tarjeta son requeridos en el método de pago " + metodoPagoPanel.numeroMetodo);
                            }

                            if (emisorI.length() < 3)
                            {
                                metodoPagoPanel.emisorField.requestFocus();
                                throw new RuntimeException("El número de autorización es requerido en el método de pago " + metodoPagoPanel.numeroMetodo);
                            }

                            chequeTarjeta = NumericUtils.bgAdd(chequeTarjeta, pagoI);
                        }

                        JSONObject multiplesMetodosI = new JSONObject();
                        multiplesMetodosI.put("m", metodoI);
                        multiplesMetodosI.put("d", referenciaI);
                        multiplesMetodosI.put("d2", emisorI);
                        multiplesMetodosI.put("d3", bancoI);
                        multiplesMetodosI.put("p", pagoI);

                        multiplesMetodos.put(Integer.toString(i), multiplesMetodosI);
                    }

                    // With several methods, the sale-level document fields are saved as null, so
                    // the per-method references exist only inside the mpDetalle JSON.
                    documento = null;
                    documentoDos = null;
                    documentoTres = null;
                }
            }
        }

        // For example, a total of 500 with 600 on a card is rejected, even though the overall
        // payment covers the total.
        if (NumericUtils.gt(chequeTarjeta, total))
        {
            throw new RuntimeException("Los métodos de pago de cheque y tarjeta no deben sobre pasar el total");
        }

        VentaDto ventaDto = new VentaDto();
        ventaDto.setVentaCajaId(ventaCajaId);
        ventaDto.setTerminalId(caja.getId());
        // A sale is marked as a remission only when the checkbox exists, which happens only for a
        // "Remisiones" register, and the user left it unchecked.
        ventaDto.setRemision(ticketCheck != null && !ticketCheck.isSelected());
        // The salesperson combo has already been checked for a null selection above, so toString
        // is called on a non-null item.
        ventaDto.setCajero(vendedorCombo != null? vendedorCombo.getSelectedItem().toString(): null);
        ventaDto.setFecha(null);
        ventaDto.setSubtotal(subtotalTotal);
        ventaDto.setDescuento(descuentoTotal);
        ventaDto.setImpuestos(impuestosTotal);
        ventaDto.setTotal(total);
        ventaDto.setPago(pago);
        ventaDto.setCambio(cambio);
        ventaDto.setMontoUsd(montoUsd);
        ventaDto.setMoneda(moneda);
        ventaDto.setMetodoPago(metodoPago);
        ventaDto.setDocumento(documento);
        ventaDto.setDocumentoDos(documentoDos);
        ventaDto.setDocumentoTres(documentoTres);
        ventaDto.setClienteId(clienteId);
        ventaDto.setMpDetalle(multiplesMetodos != null? multiplesMetodos.toString(): null);
        ventaDto.setFechaEntrega(fechaEntrega);
        // A cancelled sale stores the cancellation reason in place of the typed observations.
        ventaDto.setObservaciones("Cancelado".equals(metodoPago)? motivoCancelacion: (observacionesField != null? StringUtils.trimToNull(observacionesField.getText()): null));

        if (ticket != null)
        {
            // The ticket's delivery address is kept only while the sale's client is still the
            // ticket's client; choosing another client sets it to 0.
            ventaDto.setDomicilioId(clienteId == ticket.getClienteId()? ticket.getDomicilioId(): 0);
            ventaDto.setMesero(ticket.getMesero());
            ventaDto.setMesaId(ticket.getMesaId());
            ventaDto.setNumero(ticket.getNumero());
            ventaDto.setPersonas(ticket.getPersonas());
            ventaDto.setParaLlevar(ticket.isParaLlevar());
            ventaDto.setEntregaDomicilio(ticket.isEntregaDomicilio());
        }

        // Builds one product row and, as a side effect, adds to the shared tax-total JSON. Only
        // the tax entries that have a "b" key are kept, both in the row and in the totals, and
        // each entry's "v" amount (zero when missing) is added under its tax id. For example, two
        // rows that each carry tax id "2" with a v of 16 leave impuestos at {"2": 32}.
        BiFunction<ProductoVentaInfoSupportDto, JSONObject, ProductoVentaDto> convert = (productoInfo, impuestos) ->
        {
            JSONObject impuestosII = new JSONObject();

            for (String impuID: productoInfo.getImpuestosJson().keySet())
            {
                JSONObject impuestoII = productoInfo.getImpuestosJson().getJSONObject(impuID);

                if (impuestoII.has("b")) impuestosII.put(impuID, impuestoII);
            }

            ProductoVentaDto productoDto = new ProductoVentaDto();
            productoDto.setProductoId(productoInfo.getId());
            productoDto.setDescripcion(StringUtils.trimToNull(productoInfo.getCustomDescripcion()));
            productoDto.setCantidad(productoInfo.getCantidad());
            productoDto.setPrecio(productoInfo.getPrecio());
            productoDto.setImporte(productoInfo.getSubtotal());
            productoDto.setDescuento(productoInfo.getDescuento());
            productoDto.setImpuestos(productoInfo.getImpuestos());
            productoDto.setTotal(productoInfo.getTotal());
            productoDto.setImpuestosJson(impuestosII.toString());
            productoDto.setEntidadId(productoInfo.getEntidadId());

            for (String impuestoId: impuestosII.keySet())
            {
                JSONObject impuestoXJSON = impuestosII.getJSONObject(impuestoId);
                BigDecimal impuestoXMonto = impuestoXJSON.optBigDecimal("v", NumericUtils.ZERO);

                BigDecimal totalImpuesto = impuestos.optBigDecimal(impuestoId, NumericUtils.ZERO);

                totalImpuesto = NumericUtils.bgAdd(totalImpuesto, impuestoXMonto);
                impuestos.put(impuestoId, totalImpuesto);
            }

            return productoDto;
        };

        JSONObject impuestos = new JSONObject();
        List<ProductoVentaDto> productosVenta = new ArrayList<>();
        List<Integer> ventaAnterioresIds = new ArrayList<>();
        boolean directFacturaDetalle = false;

        // Rows are appended in this order: the product, its priced subproducts, each subproduct's
        // priced comments, and finally the product's own priced comments.
        for (ProductoVentaInfoSupportDto productoInfo: productos)
        {
            ProductoVentaDto productoVenta = convert.apply(productoInfo, impuestos);
            productosVenta.add(productoVenta);

            // Tracks the distinct earlier sales that products come from; directFacturaDetalle
            // becomes true as soon as any product has no earlier sale.
            if (productoInfo.getOtraVentaId() > 0 && !ventaAnterioresIds.contains(productoInfo.getOtraVentaId())) ventaAnterioresIds.add(productoInfo.getOtraVentaId());
            directFacturaDetalle |= productoInfo.getOtraVentaId() == 0;

            JSONObject extra = new JSONObject();

            // Every subproduct goes into the product's "extra" JSON under its index, but only
            // those with a quantity also become sale rows. Those rows keep the parent's product id
            // and the subproduct's own description, and have a padreId of 1.
            if (productoInfo.getSubproductos() != null)
            {
                JSONObject subproductosJSON = new JSONObject();

                for (int i = 0; i < productoInfo.getSubproductos().size(); i++)
                {
                    ProductoVentaInfoSupportDto subproducto = productoInfo.getSubproductos().get(i);

                    JSONObject inner = new JSONObject();
                    inner.put("pid", subproducto.getId());
                    inner.put("can_inv", subproducto.getCantidadInventario());
                    inner.put("descr", subproducto.getDescripcion());

                    if (subproducto.getCantidad() != null)
                    {
                        inner.put("can", subproducto.getCantidad());
                        inner.put("pre", subproducto.getPrecio());
                        inner.put("sub", subproducto.getSubtotal());
                        inner.put("des", subproducto.getDescuento());
                        inner.put("imp", subproducto.getImpuestos());
                        inner.put("tot", subproducto.getTotal());
                        inner.put("impjson", subproducto.getImpuestosJson());

                        ProductoVentaDto convertSub = convert.apply(subproducto, impuestos);
                        convertSub.setProductoId(productoInfo.getId());
                        convertSub.setDescripcion(subproducto.getDescripcion());
                        convertSub.setPadreId(1);

                        productosVenta.add(convertSub);
                    }

                    if (subproducto.getComentarios() != null)
                    {
                        JSONObject comentariosSub = new JSONObject();

                        for (int j = 0; j < subproducto.getComentarios().size(); j++)
                        {
                            ProductoVentaInfoSupportDto comentario = subproducto.getComentarios().get(j);

                            JSONObject inner2 = new JSONObject();
                            inner2.put("pid", comentario.getId());
                            inner2.put("descr", comentario.getDescripcion());

                            if (comentario.getCantidad() != null)
                            {
                                inner2.put("can", comentario.getCantidad());
                                inner2.put("pre", comentario.getPrecio());
                                inner2.put("sub", comentario.getSubtotal());
                                inner2.put("des", comentario.getDescuento());
                                inner2.put("imp", comentario.getImpuestos());
                                inner2.put("tot", comentario.getTotal());
                                inner2.put("impjson", comentario.getImpuestosJson());

                                ProductoVentaDto convertSub2 = convert.apply(comentario, impuestos);
                                convertSub2.setProductoId(productoInfo.getId());
                                convertSub2.setDescripcion(comentario.getDescripcion());
                                convertSub2.setPadreId(1);

                                productosVenta.add(convertSub2);
                            }

                            comentariosSub.put(Integer.toString(j), inner2);
                        }

                        inner.put("comentarios", comentariosSub).toString();
                    }

                    subproductosJSON.put(Integer.toString(i), inner);
                }

                extra.put("subproductos", subproductosJSON).toString();
            }

            // The product's comments follow the same rule: each goes into "extra", and only those
            // with a quantity also become priced rows under the parent's product id.
            if (productoInfo.getComentarios() != null)
            {
                JSONObject comentariosJSON = new JSONObject();

                for (int i = 0; i < productoInfo.getComentarios().size(); i++)
                {
                    ProductoVentaInfoSupportDto comentario = productoInfo.getComentarios().get(i);

                    JSONObject inner = new JSONObject();
                    inner.put("pid", comentario.getId());
                    inner.put("descr", comentario.getDescripcion());

                    if (comentario.getCantidad() != null)
                    {
                        inner.put("can", comentario.getCantidad());
                        inner.put("pre", comentario.getPrecio());
                        inner.put("sub", comentario.getSubtotal());
                        inner.put("des", comentario.getDescuento());
                        inner.put("imp", comentario.getImpuestos());
                        inner.put("tot", comentario.getTotal());
                        inner.put("impjson", comentario.getImpuestosJson());

                        ProductoVentaDto convertSub = convert.apply(comentario, impuestos);
                        convertSub.setProductoId(productoInfo.getId());
                        convertSub.setDescripcion(comentario.getDescripcion());
                        convertSub.setPadreId(1);

                        productosVenta.add(convertSub);
                    }

                    comentariosJSON.put(Integer.toString(i), inner);
                }

                extra.put("comentarios", comentariosJSON).toString();
            }

            // Products with no subproducts and no comments save a null extra rather than an empty
            // JSON object.
            productoVenta.setExtra(extra.length() > 0? extra.toString(): null);
        }

        ventaDto.setImpuestosJson(impuestos.toString());

        // For a new sale whose products all come from a single earlier sale, only payment details
        // are written to that sale through saveFacturaDetalle, and its id is reused. For example,
        // products from sale 12 only go to saveFacturaDetalle(12, …), while products from sale 12
        // plus one new product go to saveVentaWithProductos with the list [12].
        if (ventaId == 0 && ventaExistenteId == 0)
        {
            if (ventaAnterioresIds.size() == 1 && !directFacturaDetalle)
            {
                crudFacade.saveFacturaDetalle(ventaAnterioresIds.get(0), ventaCajaId, pago, cambio, moneda, montoUsd, metodoPago, documento, documentoDos, documentoTres, multiplesMetodos != null? multiplesMetodos.toString(): null);

                ventaGuardadaId = ventaAnterioresIds.get(0);
            }
            else
            {
                // An empty list of earlier sales is passed as null, and a missing ticket as id 0.
                ventaGuardadaId = crudFacade.saveVentaWithProductos(ventaDto, productosVenta, ventaAnterioresIds.size() == 0? null: ventaAnterioresIds, ticket != null? ticket.getId(): 0);
            }
        }
        else if (ventaId > 0)
        {
            // Any other case with a positive ventaId adds the rows to that sale, and the remaining
            // case updates the sale given by ventaExistenteId.
            ventaGuardadaId = crudFacade.saveVentaProductos(ventaId, ventaDto, productosVenta);
        }
        else
        {
            ventaGuardadaId = crudFacade.updateVentaProductos(ventaExistenteId, ventaDto, productosVenta);
        }
    }
}
