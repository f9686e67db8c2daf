/*
 * Drives a Swing screen that looks up a point-of-sale sale by series and number in the branch of
 * the till assigned to this workstation, ties it to a customer, and then sends, prints or cancels
 * its CFDI invoice. The till is chosen in asignarTerminal, saved as caja_id in the per-company
 * user configuration and restored in reload, together with the branch's series configuration. The
 * fields caja, venta, ingreso and cliente hold the shared state. buscarVenta fills venta, plus
 * ingreso and cliente when the sale already has an invoice record, while buscarCliente and the
 * client editors fill cliente and its addresses. After each change the ACTUALIZAR_ACTION panel
 * event is fired so that propertyChange can re-enable inputs from those fields. Sending, printing
 * and cancelling run on worker threads through FacturarVentaTask and CancelarTimbresTask while a
 * ProgressDialog is shown.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.UsoCfdi;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.SelectionDialog;
import com.belnovio.cofac.dialogs.StamperSelectionDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.ClientEditorDialog;
import com.belnovio.cofac.empresa.ui.comprobantes.cancelacion.CancelacionCfdiDialog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.empresa.ui.support.PermissionDialog;
import com.belnovio.cofac.empresa.ui.support.ProgressDialog;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Pantalla para la facturación de ventas importadas de los puntos de venta
 */
public class ImportedSalesInvoicePanel extends ReportPanelBase implements PropertyChangeListener {

    /**
     * Panel event fired after every change to the caja, venta, ingreso or cliente state.
     * buildPanel registers this panel for it, and propertyChange then recomputes which inputs are
     * enabled.
     */
    private static final String ACTUALIZAR_ACTION = "actualizar";

    // Informacion de la caja
    CajaDto caja;
    /**
     * Series settings for the branch of the assigned till, looked up by sucursal id in the parsed
     * configuration map. It stays null when that branch has no entry, and enviarOImprimir refuses
     * to run in that case.
     */
    SerieConfig serieConfig;
    MonedaDto moneda;
    /**
     * Set in reload from a company configuration value, trimmed, falling back to "Carta" when that
     * value is blank or absent. It is left null when the session lacks the role.
     */
    String formato;
    JTextField sucursalField;
    JTextField cajaField;
    // Informacion de la venta
    VentaDto venta;
    /**
     * Invoice record linked to the current sale, or null while the sale has none. A non-null value
     * disables the billing inputs, and its xmlId decides whether the status shows VENTA FACTURADA.
     */
    IngresoDto ingreso;
    /**
     * Customer the invoice is issued to. buscarVenta fills it from the invoice's persona, and
     * buscarCliente, nuevoCliente and modificarCliente fill it from a lookup.
     */
    PersonaDto cliente;
    JTextField serieField;
    JTextField numeroField;
    JTextField fechaField;
    BigDecimalTextField totalField;
    JLabel statusLabel;
    JTextField rfcField;
    JTextField clienteNombreField;
    /**
     * Holds NamedObject items whose object is a DomicilioFiscalDto. enviarOImprimir hands the
     * selected item to the invoicing task and rejects an empty selection.
     */
    JComboBox domicilioCombo;
    /**
     * Holds ConceptRegistry keys. The list depends on the customer's RFC length and is rebuilt on
     * every customer lookup.
     */
    JComboBox usoCfdiCombo;
    JComboBox formaPagoCombo;
    JTextField serieFolioField;
    JTextField uuidField;
    JTextField correoField;
    JButton buscarButton;
    JButton buscarRfcButton;

    @Override
    public String getTitle() {
        return "Punto de Venta" + " \u00bb " + "Facturar Ventas Importadas";
    }

    @Override
    public String getDescription() {
        return "Pantalla para la facturaci\u00f3n de ventas importadas";
    }

    /**
     * Builds the form once and wires keyboard shortcuts, listeners and the panel event. The fields
     * created here are used by every other method, so this must run before reload or any action.
     */
    @Override
    protected JComponent buildPanel() {
        moneda = getGlobalService().getMoneda("MXN");
        JPanel ventaFormPanel;
        JPanel agregarClienteObligatorioPanel;
        JPanel actForm;
        sucursalField = GuiUtils.createTextField();
        cajaField = GuiUtils.createTextField();
        serieField = GuiUtils.createTextField();
        numeroField = GuiUtils.createTextField();
        fechaField = GuiUtils.createTextField();
        totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        statusLabel = GuiUtils.createSimpleLabel();
        rfcField = GuiUtils.createTextField();
        clienteNombreField = GuiUtils.createTextField();
        domicilioCombo = GuiUtils.createComboBox();
        usoCfdiCombo = GuiUtils.createComboBox();
        formaPagoCombo = GuiUtils.createComboBox();
        serieFolioField = GuiUtils.createTextField();
        uuidField = GuiUtils.createTextField();
        correoField = GuiUtils.createTextField();
        // Agregamos los Catalogos de la forma de pago
        formaPagoCombo.addItem(ConceptRegistry.keyOf(CatalogConstants.EFECTIVO));
        formaPagoCombo.addItem(ConceptRegistry.keyOf(CatalogConstants.CHEQUE_NOMINATIVO));
        formaPagoCombo.addItem(ConceptRegistry.keyOf(CatalogConstants.TRANSFERENCIA));
        formaPagoCombo.addItem(ConceptRegistry.keyOf(CatalogConstants.TARJETA_CREDITO));
        // The five payment keys are added in this fixed order. buscarVenta later selects the
        // stored forma de pago by value against these keys.
        formaPagoCombo.addItem(ConceptRegistry.keyOf(CatalogConstants.TARJETA_DEBITO));

        BuscarVentaAction buscarVentaAction = new BuscarVentaAction(this);
        // The first column is a fixed 120 pixels, matching the label column of actForm so that the
        // Ticket caption lines up with the labels below. The remaining columns hold serie, a dash,
        // numero and the two buttons.
        ventaFormPanel = new JPanel(new MigLayout("insets 0", "[120!]5 [70]2[6]2[70] 5[]5[]"));
        ventaFormPanel.add(GuiUtils.createSimpleLabel("Serie"), "skip 1, al c");
        ventaFormPanel.add(GuiUtils.createSimpleLabel("N\u00famero"), "skip 1, al c, wrap");
        ventaFormPanel.add(GuiUtils.createBoldSizedLabel("Ticket", 14), "al r");
        ventaFormPanel.add(serieField, "growx");
        ventaFormPanel.add(GuiUtils.createSimpleLabel("-"), "al c");
        ventaFormPanel.add(numeroField, "growx");
        // The same BuscarVentaAction instance is bound to Enter on the serie and numero fields
        // further down.
        ventaFormPanel.add(buscarButton = GuiUtils.createButton(buscarVentaAction));
        ventaFormPanel.add(GuiUtils.createButton(new LimpiarVentaAction(this)));

        // Informacion del cliente
        agregarClienteObligatorioPanel = new JPanel(new MigLayout("insets 0", "[]5[]"));
        agregarClienteObligatorioPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarClienteAction(this))));
        agregarClienteObligatorioPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModificarClienteAction(this))));

        // Seven fixed-width columns of 120, 48, 98, 48, 78, 98 and 160 pixels. Every span count
        // used below refers to these columns, so changing their number shifts each row.
        actForm = new JPanel(new MigLayout("insets 20 100 0 0", "[" + 120 + "!] 5 [" + 48 + "!]2[" + 98 + "!]5["
                + 48 + "!]5[" + 78 + "!]5[" + 98 + "!]5[" + 160 + "!]"));

        actForm.add(GuiUtils.createBoldSizedLabel("Sucursal", 14), "al r");
        actForm.add(GuiUtils.setReadOnly(sucursalField), "span 5, growx");
        // The till-assignment button spans the Sucursal and Caja rows.
        actForm.add(GuiUtils.reporteForm(GuiUtils.createButton(new AsignarTerminalAction(this))), "spany 2, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Caja", 14), "al r");
        actForm.add(GuiUtils.setReadOnly(cajaField), "span 5, growx, wrap 20");

        // Venta
        actForm.add(GuiUtils.createBoldSizedLabel("Informaci\u00f3n de la Venta", 16), "gapleft 15, span, wrap");
        actForm.add(ventaFormPanel, "span, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Fecha", 14), "skip 1, al r");
        actForm.add(GuiUtils.setReadOnly(fechaField), "growx");
        actForm.add(GuiUtils.createBoldSizedLabel("Total", 14), "al r");
        actForm.add(GuiUtils.setReadOnly(totalField), "growx, wrap 20");

        // Datos de Facturacion
        actForm.add(GuiUtils.createBoldSizedLabel("Datos de Facturaci\u00f3n", 16), "gapleft 15, span, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Status", 14), "al r");
        actForm.add(statusLabel, "span 5, growx, wrap");
        BuscarClienteAction buscarClienteAction = new BuscarClienteAction(this);
        actForm.add(GuiUtils.createBoldSizedLabel("RFC", 14), "al r");
        actForm.add(rfcField, "span 4, growx");
        actForm.add(buscarRfcButton = GuiUtils.createButton(buscarClienteAction));
        // The add and modify client buttons span the RFC and Cliente rows.
        actForm.add(agregarClienteObligatorioPanel, "spany 2, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Cliente", 14), "al r");
        actForm.add(GuiUtils.setReadOnly(clienteNombreField), "span 5, growx, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Domicilio", 14), "al r");
        actForm.add(domicilioCombo, "span, growx, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Uso del CFDI", 14), "al r");
        actForm.add(usoCfdiCombo, "span, growx, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Forma de Pago", 14), "al r");
        actForm.add(formaPagoCombo, "span 4, growx, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Serie/Folio", 14), "al r");
        actForm.add(GuiUtils.setReadOnly(serieFolioField), "span 4, growx, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("UUID", 14), "al r");
        actForm.add(GuiUtils.setReadOnly(uuidField), "span 4, growx");

        // Acciones sobre el CFDI
        JPanel sendPrintPanel = new JPanel(new MigLayout("insets 0", "[]10[]10[]"));
        sendPrintPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EnviarVentaAction(this))));
        sendPrintPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelarCfdiAction(this))));
        sendPrintPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImprimirCfdiAction(this))));
        // The send, cancel and print buttons take two columns over two rows, beside the UUID and
        // Correo rows.
        actForm.add(sendPrintPanel, "span 2 2, wrap");
        actForm.add(GuiUtils.createBoldSizedLabel("Correo", 14), "al r");
        actForm.add(correoField, "span 4, growx");
        // Enter in serie or numero runs the sale search, and Enter in RFC runs the customer
        // search. These bindings apply only while the field has focus.
        KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ENTER");
        serieField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "buscar");
        numeroField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "buscar");
        serieField.getActionMap().put("buscar", buscarVentaAction);
        numeroField.getActionMap().put("buscar", buscarVentaAction);
        numeroField.addKeyListener(new SoloNumerosKeyListener());
        rfcField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "buscar");
        rfcField.getActionMap().put("buscar", buscarClienteAction);
        // Selection changes on the address combo are handled by DomicilioItemListener, which
        // receives this panel.
        domicilioCombo.addItemListener(new DomicilioItemListener(this));
        // Ties ACTUALIZAR_ACTION to propertyChange. Without it, firePanelChange calls would leave
        // the enabled state of the inputs stale.
        addPanelListener(ACTUALIZAR_ACTION, this);
        return actForm;
    }

    /**
     * Resets the screen. When the session has the role, it also restores the till saved for this
     * company and that till's branch series configuration.
     */
    @Override
    protected void reload() {
        formato = null;
        // This first enabling depends only on the role. limpiarCampos below fires
        // ACTUALIZAR_ACTION, so propertyChange then narrows it using caja, venta and ingreso.
        serieField.setEnabled(getSesion().hasRol());
        numeroField.setEnabled(getSesion().hasRol());
        statusLabel.setEnabled(getSesion().hasRol());
        rfcField.setEnabled(getSesion().hasRol());
        domicilioCombo.setEnabled(getSesion().hasRol());
        formaPagoCombo.setEnabled(getSesion().hasRol());
        correoField.setEnabled(getSesion().hasRol());

        sucursalField.setText(null);
        cajaField.setText(null);
        // Passing false clears the sale fields as well as the client and invoice parts.
        limpiarCampos(false);
        caja = null;
        serieConfig = null;
        if (getSesion().hasRol()) {
            formato = StringUtils.trimToNull(getEmpresaService().getConfiguracion("__716__"));
            if (formato == null) {
                formato = "Carta";
            }
            // caja_id is the key asignarTerminal writes under this company's section of the user
            // configuration.
            JSONObject userConfig = SalesDocumentUtils.loadConfigSection(getSesion().getEmpresaId());
            if (userConfig.has("caja_id")) {
                int cajaId = userConfig.getInt("caja_id");
                // If no till matches the saved id, caja stays null, the branch fields stay empty
                // and the ticket inputs remain disabled.
                caja = getEmpresaService().getCaja(FilterFactory.toList(FilterFactory.eq("e.id", cajaId)));
            }
            if (caja != null) {
                sucursalField.setText(caja.getSucursalAlias());
                cajaField.setText(caja.getNombre());
                // The map is keyed by sucursal id, so a branch without an entry leaves serieConfig
                // null.
                serieConfig = (SerieConfig) ExtraJsonParser.parseSerieConfigs(
                        getEmpresaService().getConfiguracionJson("__717__")).get(caja.getSucursalId());
                firePanelChange(ACTUALIZAR_ACTION, false, true);
            }
        }
    }

    /**
     * Bandera para indicar que ya se asigno una caja a la terminal
     */
    final boolean hasCaja() {
        return caja != null;
    }

    /**
     * Retorna la venta actualmente seleccionada
     */
    final VentaDto getVenta() {
        return venta;
    }

    /**
     * Retorna el ingreso actualmente seleccionado
     */
    final IngresoDto getIngreso() {
        return ingreso;
    }

    /**
     * Retorna el cliente seleccionado
     */
    final PersonaDto getCliente() {
        return cliente;
    }

    /**
     * Example: role present, till assigned, no sale gives an editable ticket. After a sale without
     * an invoice is found, the ticket locks and RFC, address, uso and forma de pago open. Once
     * ingreso exists those lock too, and only the email stays editable.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        boolean hasRol = getSesion().hasRol();
        boolean hasCaja = hasCaja();
        boolean hasVenta = getVenta() != null;
        boolean hasIngreso = getIngreso() != null;
        serieField.setEnabled(hasRol && hasCaja && !hasVenta);
        numeroField.setEnabled(hasRol && hasCaja && !hasVenta);
        rfcField.setEnabled(hasVenta && !hasIngreso);
        domicilioCombo.setEnabled(hasVenta && !hasIngreso);
        usoCfdiCombo.setEnabled(hasVenta && !hasIngreso);
        formaPagoCombo.setEnabled(hasVenta && !hasIngreso);
        correoField.setEnabled(hasVenta);
    }

    /**
     * Asigna la caja a la terminal, para que todas las operaciones se hagan para
     * la misma
     */
    final void asignarTerminal() {
        // ROL_TODO must be granted through PermissionDialog. Cancelling it leaves the current till
        // and screen untouched.
        PermissionDialog permiso = new PermissionDialog(getFrame(), getGlobalService(), "ROL_TODO");
        permiso.setEncabezado("Permiso para Asignar Terminal");
        if (!permiso.mostrar()) {
            return;
        }
        // Only tills whose deshabilitada flag is false are listed, sorted by name.
        List<CajaDto> cajas = getEmpresaService().getCajas(
                FilterFactory.toList(FilterFactory.eq("e.deshabilitada", false)),
                Order.toList(Order.asc("e.nombre")),
                -1, -1);
        PojoTable table = new PojoTable(CajaDto.class, new PojoColumn[] {
                new DefaultPojoColumn("sucursalAlias", "Tienda"),
                new DefaultPojoColumn("nombre", "Caja")
        }, false, true);
        table.setSortingType(PojoTable.SORTING_DISABLED);
        table.getPojoModel().setDataSource(new LocalListPojoDataSource(cajas));
        SelectionDialog selector = new SelectionDialog<>(getFrame(), table);
        selector.setTitle("Selector de Caja");
        selector.setEncabezado("Indique la tienda y caja para \u00e9sta terminal");
        selector.setDescripcion("Seleccione la tienda");
        selector.construir();
        selector.setSize(300, 400);
        // The rest of this block runs only when a till was confirmed in the selector.
        if (selector.mostrarModal()) {
            caja = (CajaDto) selector.getSeleccion();

            // Dropping venta and ingreso makes propertyChange reopen the ticket inputs for a new
            // search in the new branch.
            venta = null;
            ingreso = null;

            sucursalField.setText(caja.getSucursalAlias());
            cajaField.setText(caja.getNombre());

            serieField.setText(null);
            numeroField.setText(null);
            fechaField.setText(null);
            totalField.setValue(null);
            statusLabel.setText(null);
            rfcField.setText(null);
            clienteNombreField.setText(null);
            domicilioCombo.removeAllItems();
            usoCfdiCombo.removeAllItems();
            // Index -1 only deselects the payment combo. Its five fixed items are kept, while the
            // address and uso combos are emptied.
            formaPagoCombo.setSelectedIndex(-1);
            serieFolioField.setText(null);
            uuidField.setText(null);
            correoField.setText(null);
            // The till id is stored under the company id as a key, and the company section is
            // created when missing. reload reads it back through
            // SalesDocumentUtils.loadConfigSection with the same company id.
            JSONObject userConfig = SalesDocumentUtils.loadUserConfig();
            JSONObject localConfig =
                    userConfig.optJSONObject(Integer.toString(getSesion().getEmpresaId()));
            if (localConfig == null) {
                userConfig.put(Integer.toString(getSesion().getEmpresaId()),
                        localConfig = new JSONObject());
            }
            localConfig.put("caja_id", caja.getId());
            SalesDocumentUtils.saveUserConfig(userConfig);
            // The series configuration is reloaded for the new till's branch and may become null.
            serieConfig = (SerieConfig) ExtraJsonParser.parseSerieConfigs(
                    getEmpresaService().getConfiguracionJson("__717__")).get(caja.getSucursalId());
            firePanelChange(ACTUALIZAR_ACTION, false, true);
        }
    }

    /**
     * Seleccion de domicilio: toma el correo del domicilio seleccionado
     */
    final void onDomicilioSelected() {
        // Copies the email of the chosen address. A cleared selection yields null and leaves
        // correoField as it was.
        NamedObject item = (NamedObject) domicilioCombo.getSelectedItem();
        if (item != null) {
            DomicilioFiscalDto domicilio = (DomicilioFiscalDto) item.getObject();
            correoField.setText(domicilio.getCorreoElectronico());
        }
    }

    /**
     * Buscar venta por serie y numero en la sucursal de la caja.
     */
    final void buscarVenta() {
        // The first Enter in the serie field only moves focus to numero. The search runs when the
        // action fires while serie does not have focus.
        if (serieField.hasFocus()) {
            numeroField.requestFocus();
            return;
        }

        // Missing serie or numero stops the search with a RuntimeException before any service
        // call.
        String serie = StringUtils.trimToNull(serieField.getText());
        if (serie == null) {
            throw new RuntimeException("La serie es requerida");
        }

        String numero = StringUtils.trimToNull(numeroField.getText());
        if (numero == null) {
            throw new RuntimeException("El n\u00famero es requerida");
        }

        // Integer.parseInt throws NumberFormatException for text that is not a plain int,
        // including values beyond the int range.
        int folio = Integer.parseInt(numero);

        // The search is scoped to the branch of the assigned till, which is why the ticket inputs
        // are enabled only while caja is set.
        venta = getVentasService().buscarVenta(caja.getSucursalId(), serie, folio);
        // Invoice and customer state from any earlier sale are reset before being reloaded below.
        ingreso = null;
        cliente = null;

        // Consulta de los datos de facturacion
        DomicilioFiscalDto domicilio = null;
        // A positive ingresoId means the sale already has an invoice record. Its customer, and its
        // address when domicilioId is positive, are fetched from it.
        if (venta.getIngresoId() > 0) {
            ingreso = getEmpresaService().getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", venta.getIngresoId())));
            cliente = getEmpresaService().getPersona(FilterBuilder.filterById(ingreso.getPersonaId()));
            domicilio =
                    ingreso.getDomicilioId() > 0 ? getEmpresaService().getDomicilioFiscal(FilterFactory.toList(FilterFactory.eq("e.id", ingreso.getDomicilioId())))
                            : null;
            CurrencyUtils.prepararDomicilio(domicilio);
        }

        fechaField.setText(FormatUtils.FullDateTimeFormat.format(venta.getFecha()));
        totalField.setValue(venta.getTotal());

        // Three states: no invoice shows red pending invoicing, an invoice without an XML shows
        // blue pending stamping, and an invoice with xmlId above zero shows black VENTA FACTURADA
        // with UUID and email.
        if (ingreso == null) {
            statusLabel.setForeground(Color.red);
            statusLabel.setText("Pendiente de ser facturado");
        } else {
            statusLabel.setForeground(Color.blue);
            statusLabel.setText("Pendiente de ser timbrado");
            rfcField.setText(cliente.getRfc());
            clienteNombreField.setText(cliente.getNombre());
            StringBuilder sb = new StringBuilder();
            // A blank DomicilioFiscalDto stands in when the invoice has no address, so the label
            // is built from empty parts.
            if (domicilio == null) {
                domicilio = new DomicilioFiscalDto();
            }
            // Builds the combo label with trimmed values. For example, calle A, exterior 1,
            // colonia B, municipio C, estado D and postal code 12345 with no interior or localidad
            // give "A No. 1 Col. B, C D, C.P. 12345".
            sb.append(StringUtils.trimToEmpty(domicilio.getCalle()));
            sb.append(" No. ");
            sb.append(StringUtils.trimToEmpty(domicilio.getExterior()));
            if (StringUtils.trimToNull(domicilio.getInterior()) != null) {
                sb.append(" Int ");
                sb.append(domicilio.getInterior());
            }
            sb.append(" Col. ");
            sb.append(StringUtils.trimToEmpty(domicilio.getColonia()));
            if (StringUtils.trimToNull(domicilio.getLocalidad()) != null) {
                sb.append(" Loc. ");
                sb.append(domicilio.getLocalidad());
            }
            sb.append(", ");
            sb.append(StringUtils.trimToEmpty(domicilio.getMunicipio()));
            sb.append(" ");
            sb.append(StringUtils.trimToEmpty(domicilio.getEstado()));
            sb.append(", C.P. ");
            sb.append(StringUtils.trimToEmpty(domicilio.getCodigoPostal()));
            NamedObject item = new NamedObject();
            item.setId(domicilio.getId());
            item.setName(sb.toString());
            item.setObject(domicilio);
            domicilioCombo.removeAllItems();
            domicilioCombo.addItem(item);
            domicilioCombo.setSelectedIndex(0);
            // A 12-character RFC belongs to a persona moral under the SAT RFC format and gets that
            // list of uses. Any other length gets the persona física list.
            if (cliente.getRfc().length() == 12) {
                UsoCfdi.usosPersonaMoral().forEach(description -> usoCfdiCombo.addItem(ConceptRegistry.keyOf(description)));
            } else {
                UsoCfdi.usosPersonaFisica().forEach(description -> usoCfdiCombo.addItem(ConceptRegistry.keyOf(description)));
            }
            // The stored uso and forma de pago are selected by value among the combo items.
            usoCfdiCombo.setSelectedItem(ingreso.getUso());
            formaPagoCombo.setSelectedItem(ingreso.getFormaPago());
            serieFolioField.setText(
                    StringUtils.trimToEmpty(ingreso.getSerie()) + "/" + StringUtils.trimToEmpty(ingreso.getFolio()));
            if (ingreso.getXmlId() > 0) {
                statusLabel.setForeground(Color.black);
                statusLabel.setText("VENTA FACTURADA");
                uuidField.setText(ingreso.getUuid());
                correoField.setText(ingreso.getEnviado());
            }
        }
        // Focus moves to the RFC field, which propertyChange enables when the sale has no invoice
        // yet.
        rfcField.requestFocus();
        firePanelChange(ACTUALIZAR_ACTION, false, true);
    }

    /**
     * With clearInputs false, the sale and its ticket, date and total fields are dropped too. With
     * true, the sale and its fields stay, and only the customer and invoice parts are cleared, as
     * cancelarCfdi does after deleting an unstamped invoice.
     */
    private void limpiarCampos(boolean clearInputs) {
        if (!clearInputs) {
            venta = null;
            serieField.setText(null);
            numeroField.setText(null);
            fechaField.setText(null);
            totalField.setValue(null);
        }
        cliente = null;
        ingreso = null;
        statusLabel.setText(null);
        rfcField.setText(null);
        clienteNombreField.setText(null);
        // The address combo is only deselected and keeps its items, while the uso combo is
        // emptied.
        domicilioCombo.setSelectedIndex(-1);
        usoCfdiCombo.removeAllItems();
        serieFolioField.setText(null);
        uuidField.setText(null);
        correoField.setText(null);
        serieField.requestFocus();
        // Fired last so that propertyChange sees the cleared venta, ingreso and cliente.
        firePanelChange(ACTUALIZAR_ACTION, false, true);
    }

    /**
     * Buscar el cliente por RFC; si no existe, se busca por nombre entre los
     * clientes
     */
    final void buscarCliente() {
        // Rejects an empty RFC field before any lookup.
        String rfc = StringUtils.trimToNull(rfcField.getText());
        if (rfc == null) {
            throw new RuntimeException("El rfc es inv\u00e1lido");
        }

        clienteNombreField.setText(null);
        usoCfdiCombo.removeAllItems();

        // An exact RFC match wins. Otherwise the same text is matched as a con filter on the name,
        // restricted to records flagged as clients.
        cliente = getEmpresaService().getPersona(FilterFactory.toList(FilterFactory.eq("e.rfc", rfc)));
        if (cliente == null) {
            List<PersonaDto> clientes = getEmpresaService().getPersonas(FilterFactory.toList(FilterFactory.con("e.nombre", rfc),
                    FilterFactory.eq("e.cliente", Boolean.TRUE)), Order.toList(Order.asc("e.nombre")), -1, -1);
            // Zero matches throw, one match is taken directly, and several open a selector sorted
            // by name.
            if (clientes.size() == 0) {
                throw new RuntimeException("No existen clientes con el RFC o con el nombre especificado");
            } else if (clientes.size() == 1) {
                cliente = clientes.get(0);
            } else {
                PojoColumn[] columns =
                        new PojoColumn[]{new DefaultPojoColumn("nombre", "Nombre"),
                                new DefaultPojoColumn("rfc", "RFC"),
                                new DefaultPojoColumn("numeroCliente", "No. Cliente")};

                AccountSelectorDialog2 selector =
                        new AccountSelectorDialog2<>(getFrame(),
                                clientes,
                                PersonaDto.class, columns);
                selector.setTitle("Selector de Clientes");
                selector.setEncabezado("Selector de Cliente");
                selector.setDescripcion("Seleccione un cliente obligatorio");
                selector.construir();
                selector.setSize(600, 500);
                // Cancelling the selector returns with cliente null and the name and uso fields
                // already emptied.
                if (!selector.mostrar()) {
                    return;
                }
                cliente = (PersonaDto) selector.getSeleccionado();
            }
            // The field is overwritten with the chosen customer's real RFC, so a later Enter finds
            // it by exact match.
            rfcField.setText(cliente.getRfc());
        }
        clienteNombreField.setText(cliente.getNombre());
        cargarDomicilios();
        if (cliente.getRfc().length() == 12) {
            UsoCfdi.usosPersonaMoral().forEach(description -> usoCfdiCombo.addItem(ConceptRegistry.keyOf(description)));
        } else {
            UsoCfdi.usosPersonaFisica().forEach(description -> usoCfdiCombo.addItem(ConceptRegistry.keyOf(description)));
        }
        // Preselects the third use in the list, so both use lists must hold at least three entries
        // or JComboBox throws IllegalArgumentException.
        usoCfdiCombo.setSelectedIndex(2);
        firePanelChange(ACTUALIZAR_ACTION, false, true);
    }

    /**
     * Cargar los domicilios del cliente
     */
    private void cargarDomicilios() {
        // Domicilios fiscales del cliente ordenados por calle
        List<DomicilioFiscalDto> domicilios = getEmpresaService()
                .getDomiciliosFiscales(FilterFactory.toList(FilterFactory.eq("e.persona_id", cliente.getId())),
                        Order.toList(Order.asc("e.calle"))).stream()
                .peek(CurrencyUtils::prepararDomicilio)
                .collect(Collectors.toList());
        // The combo is rebuilt from scratch for the current cliente. Each item carries the address
        // id, a readable label and the DTO itself.
        domicilioCombo.removeAllItems();
        int index = -1;
        String correoElectronico = null;
        for (int i = 0; i < domicilios.size(); i++) {
            DomicilioFiscalDto domicilio = domicilios.get(i);
            StringBuilder sb = new StringBuilder();
            // Unlike buscarVenta, these parts are appended as returned, without trimming.
            sb.append(domicilio.getCalle());
            sb.append(" No. ");
            sb.append(domicilio.getExterior());
            if (StringUtils.trimToNull(domicilio.getInterior()) != null) {
                sb.append(" Int ");
                sb.append(domicilio.getInterior());
            }
            sb.append(" Col. ");
            sb.append(domicilio.getColonia());
            if (StringUtils.trimToNull(domicilio.getLocalidad()) != null) {
                sb.append(" Loc. ");
                sb.append(domicilio.getLocalidad());
            }
            sb.append(", ");
            sb.append(domicilio.getMunicipio());
            sb.append(" ");
            sb.append(domicilio.getEstado());
            sb.append(", C.P. ");
            sb.append(domicilio.getCodigoPostal());

            NamedObject item = new NamedObject();
            item.setId(domicilio.getId());
            item.setName(sb.toString());
            item.setObject(domicilio);
            domicilioCombo.addItem(item);
            // When several addresses are marked predeterminado, the last one wins. With none,
            // index stays -1, nothing is selected and the email field is cleared.
            if (domicilio.isPredeterminado()) {
                index = i;
                correoElectronico = domicilio.getCorreoElectronico();
            }
        }
        domicilioCombo.setSelectedIndex(index);
        correoField.setText(correoElectronico);
    }

    /**
     * Agregar el cliente.
     */
    final void nuevoCliente() {
        // Creamos el objeto del formulario
        PersonaDto model = new PersonaDto();
        // Starts from a blank record flagged as client only, with no customer or supplier numbers.
        model.setNombre("");
        model.setRfc("");
        model.setCurp("");
        model.setCliente(true);
        model.setNumeroCliente(null);
        model.setProveedor(false);
        model.setNumeroProveedor(null);
        model.setTipoProveedor(null);
        model.setTipoServicio(null);

        // Creamos el formulario para editar el cliente
        ClientEditorDialog editor = new ClientEditorDialog(getFrame(), getGlobalService(), getEmpresaService(), getVentasService());
        editor.setTitle("Cliente");
        editor.setDescripcion("Rellene la informaci\u00f3n correspondiente");
        editor.construir();
        editor.setEncabezado("Agregar Cliente");
        // Only a saved edit continues. The stored record is then re-read by the id the dialog
        // reports.
        if (editor.editar(model)) {
            int id = editor.getPersonaId();
            cliente = getEmpresaService().getPersona(FilterFactory.toList(FilterFactory.eq("e.id", id)));
            rfcField.setText(cliente.getRfc());
            // buscarCliente runs on the saved RFC to load addresses and uses. A record saved with
            // an empty RFC makes it throw.
            buscarCliente();
            firePanelChange(ACTUALIZAR_ACTION, false, true);
        }
    }

    /**
     * Modificar al cliente
     */
    final void modificarCliente() {
        // Creamos el formulario para editar el cliente
        ClientEditorDialog editor = new ClientEditorDialog(getFrame(), getGlobalService(), getEmpresaService(), getVentasService());
        editor.setTitle("Cliente");
        editor.setDescripcion("Rellene la informaci\u00f3n correspondiente");
        editor.construir();
        editor.setEncabezado("Modificar Cliente");
        // The editor receives PaymentMapper.copiar(cliente) rather than the field itself. After
        // saving, the customer is re-read and reloaded through buscarCliente exactly as in
        // nuevoCliente.
        if (editor.editar(PaymentMapper.copiar(cliente))) {
            int id = editor.getPersonaId();
            cliente = getEmpresaService().getPersona(FilterFactory.toList(FilterFactory.eq("e.id", id)));
            rfcField.setText(cliente.getRfc());
            buscarCliente();
            firePanelChange(ACTUALIZAR_ACTION, false, true);
        }
    }

    /**
     * Enviar el CFDI
     */
    final void enviarCfdi() {
        // Sending never forces printing.
        enviarOImprimir(true, false);
    }

    /**
     * Imprimir el CFDI
     */
    private void imprimirCfdi(boolean forzarImpresion) {
        // Printing asks for no stamper type, because enviarOImprimir passes 0 when enviar is
        // false.
        enviarOImprimir(false, forzarImpresion);
    }

    /**
     * Envia o imprime el CFDI en un hilo aparte.
     *
     * @param enviar true si se hara el envio, false si es impresi\u00f3n
     */
    private void enviarOImprimir(boolean enviar, boolean forzarImpresion) {
        // Every check below throws before any dialog or thread. The series configuration, an
        // address, a use, a payment form and a non-blank email are all required, even for
        // printing.
        if (serieConfig == null) {
            throw new RuntimeException("No se ha definido la configuraci\u00f3n de la serie para \u00e9sta sucursal");
        }

        NamedObject domItem = (NamedObject) domicilioCombo.getSelectedItem();
        if (domItem == null) {
            throw new RuntimeException("El domicilio fiscal del cliente es inv\u00e1lido");
        }
        String uso = (String) usoCfdiCombo.getSelectedItem();
        if (uso == null) {
            throw new RuntimeException("El uso del CFDI es inv\u00e1lido");
        }
        String formaPago = (String) formaPagoCombo.getSelectedItem();
        if (formaPago == null) {
            throw new RuntimeException("La forma de pago es inv\u00e1lido");
        }
        String correo = StringUtils.trimToNull(correoField.getText());
        if (correo == null) {
            throw new RuntimeException("El correo es inv\u00e1lido");
        }

        // The grouped payment form defaults to 1 and is asked for only while the sale has no
        // invoice XML. A result of -1 means the prompt was dismissed, and the operation stops.
        int formaPagoAgrupada = 1;
        if (venta.getIngresoXmlId() == 0) {
            formaPagoAgrupada = CurrencyUtils.solicitarFormaPagoAgrupada(getEmpresaService(), getFrame(), "Factura");
            if (formaPagoAgrupada == -1) {
                return;
            }
        }
        int formaPagoAgrupadaF = formaPagoAgrupada;
        // The stamper type is asked for only when sending. For printing the task receives 0.
        int stamperType = enviar ? CurrencyUtils.solicitarTipoTimbrado(getGlobalService(), getSesion(), getFrame()) : 0;
        ProgressDialog progress = new ProgressDialog(getFrame());
        Thread thread =
                new Thread(new FacturarVentaTask(this, progress, domItem, uso, formaPago, formaPagoAgrupadaF, enviar,
                        stamperType, correo));
        // A daemon thread, so an unfinished task does not keep the JVM alive. It is started before
        // the progress dialog is shown, and the task receives that same dialog.
        thread.setName("EnviarVentaThread");
        thread.setDaemon(true);
        thread.start();
        progress.mostrarProgreso("Ejecutando...", (enviar ? "Envio" : "Impresi\u00f3n") + " de CFDI");
    }

    /**
     * Cancelar el CFDI
     */
    final void cancelarCfdi() {
        // Verificar si el CFDI de la venta ya esta cancelado
        if ("Cancelado".equals(getIngreso().getStatus())) {
            throw new RuntimeException("El CFDI de la venta ya fu\u00e9 cancelado");
        }

        // Cancelling needs the special CFDI cancellation role. Denial ends the operation without
        // changes.
        PermissionDialog permiso = new PermissionDialog(getFrame(), getGlobalService(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
        permiso.setEncabezado("Permiso para Cancelar CFDIs Emitidos");
        if (!permiso.mostrar()) {
            return;
        }

        // Verificar si el CFDI no ha sido timbrado
        if (getIngreso().getXmlId() == 0) {
            // An invoice without XML is not cancelled with the tax authority. After confirmation
            // its record is deleted instead.
            if (JOptionPane.showConfirmDialog(getFrame(), "\u00bfEl CFDI de la venta no ha sido timbrado, desea eliminar el CFDI?",
                    "Cancelaci\u00f3n", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            getVentasService().eliminarIngreso(getIngreso().getId());
            // Keeps the sale fields, then re-reads the sale so that it reflects the deleted
            // invoice before the status is reset to pending invoicing.
            limpiarCampos(true);
            venta = getEmpresaService().getVenta(FilterBuilder.filterById(venta.getId()));
            statusLabel.setForeground(Color.red);
            statusLabel.setText("Pendiente de ser facturado");

            rfcField.requestFocus();
            return;
        }

        // The dialog collects the cancellation reason and an optional replacement folio. Declining
        // it stops before any stamper prompt.
        final CancelacionCfdiDialog dialog = new CancelacionCfdiDialog(getFrame(), getEmpresaService(), getIngreso());
        dialog.setEncabezado("Cancelaci\u00f3n para CFDI: " + CurrencyUtils.describirComprobante(getIngreso()));

        dialog.setDescripcion("Cliente: " + getIngreso().getPersonaNombre());

        if (!dialog.confirmar()) {
            return;
        }
        String reason = dialog.getMotivo();
        String replace = dialog.getFolioSustitucion();

        // Seleccionar la cuenta si todavia no se tiene asignada
        int stamperType = selectStamperType();
        // Zero means no stamper type was configured or chosen, so the cancellation is not started.
        if (stamperType == 0) {
            return;
        }

        ProgressDialog progress = new ProgressDialog(getFrame());
        // Unlike the send thread, this worker is not marked as a daemon.
        Thread thread = new Thread(new CancelarTimbresTask(this, stamperType, progress, reason, replace));
        thread.setName("CancelTimbresThread");
        thread.start();

        progress.mostrarProgreso("Cancelando...", "Venta " + getVenta().getFolio());
    }

    private int selectStamperType() {
        // Uses the stamper type configured for invoices. Only when it is zero is the user asked,
        // and dismissing that dialog returns 0, which callers treat as abort.
        int stamperType = getEmpresaService().getTipoTimbrado(CurrencyUtils.tipoComprobante("Factura"));
        if (stamperType == 0) {
            StamperSelectionDialog dialog = new StamperSelectionDialog(getFrame());
            if (!dialog.mostrarModal()) {
                return 0;
            }
            stamperType = dialog.getStamperType();
        }
        return stamperType;
    }
}
