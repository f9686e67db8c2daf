/*
 * Builds a dialog that turns one or more sales into an income invoice record with its line items,
 * and saves it through the record service on confirm. The constructor keeps only the taxes that
 * the sales actually carry. createContent asks VentaCfdiHelper for the invoice, items and related
 * CFDIs, fills in the series, place of issue and extra JSON, and only then builds the header,
 * items and totals panels, because those panels read that state. onConfirm checks the header
 * choices and writes them back into the same IngresoDto. It then registers the invoice and reloads
 * the stored record, which getIngreso returns.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs2.TextCaptureDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Diálogo para generar una factura (CFDI 4.0) a partir de ventas.
 */
public class NuevaFacturaDialog extends FormDialog {

    CatalogoDao catalogo;
    RecordService recordService;
    List<String> regimenes;
    /**
     * Taxes from the passed catalog whose unique name appears as a key in at least one sale's tax
     * JSON, kept in catalog order. They drive the tax columns, the tax total fields and the Enter
     * navigation chain.
     */
    List<ImpuestoDto> impuestosVenta;
    List<VentaDto> ventas;
    List<PersonaDto> clientes;
    SerieConfig serieConfig;
    MonedaDto moneda;
    PersonaDto persona;
    boolean descuentosHabilitados;
    boolean modoEdicion;
    String textoPdv;
    ProductoDto producto;
    /**
     * Invoice header built from the sales in createContent and updated again in onConfirm before
     * it is registered.
     */
    IngresoDto ingreso;
    /**
     * Related CFDIs produced with the invoice by VentaCfdiHelper, passed unchanged to
     * registerIngresoCfdi.
     */
    List<CfdiRelacionadoDto> cfdiRelacionados;
    JComboBox regimenFiscalCombo;
    JTextField sucursalField;
    AutoCompletePanel<PersonaDto> clienteSelector;
    JComboBox domicilioCombo;
    JComboBox usoCombo;
    JComboBox regimenClienteCombo;
    JTextField serieField;
    DateField fechaField;
    JComboBox formaPagoCombo;
    JTextField condicionesField;
    JTextField metodoPagoField;
    JTextField lugarExpedicionField;
    JTextArea comentariosArea;
    BigDecimalTextField subtotalField;
    BigDecimalTextField descuentoField;
    /**
     * Tax total fields keyed by tax unique name. Filled only in createTotalsPanel, so any lookup
     * before that panel is built finds nothing.
     */
    Map<String,BigDecimalTextField> impuestoFields;
    BigDecimalTextField totalField;
    JTextField totalLetraField;
    JTextField monedaField;
    JTextField exportacionField;
    PojoTable partidasTable;
    /**
     * Stored invoice reloaded after a successful confirm. It stays null if the dialog is closed
     * without saving.
     */
    IngresoDto resultado;

    public NuevaFacturaDialog(Window parent
            , CatalogoDao catalogo
            , RecordService recordService
            , List<String> regimenes
            , List<ImpuestoDto> impuestos
            , List<VentaDto> ventas
            , List<PersonaDto> clientes
            , SerieConfig serieConfig
            , MonedaDto moneda
            , PersonaDto persona
            , boolean descuentosHabilitados
            , boolean modoEdicion
            , String textoPdv
            , ProductoDto producto) {
        // The edit flag is passed negated as the second FormDialog argument, and it also picks the
        // accept action in getAcceptAction.
        super(parent, !modoEdicion, true);
        this.catalogo = catalogo;
        this.recordService = recordService;
        this.regimenes = regimenes;
        this.ventas = ventas;
        this.clientes = clientes;
        this.serieConfig = serieConfig;
        this.moneda = moneda;
        this.persona = persona;
        this.descuentosHabilitados = descuentosHabilitados;
        this.modoEdicion = modoEdicion;
        this.textoPdv = textoPdv;
        this.producto = producto;
        setTitle("Agregar Factura 4.0");
        setFormTitle("Comprobante Emitido v4.0");
        setFormDescription("Rellene la información requerida");

        // Collects the union of tax keys over all sales with a non-blank tax JSON. For example,
        // sales with keys {IVA} and {IVA, IEPS} and a catalog [ISR, IVA, IEPS] give impuestosVenta
        // = [IVA, IEPS].
        impuestosVenta = new ArrayList<>();
        Set<String> claves = ventas.stream()
                .filter(v -> StringUtils.trimToNull(v.getImpuestosJson()) != null)
                .map(v -> VentaJsonUtils.parseJsonOrEmpty(v.getImpuestosJson()).keySet())
                .flatMap(k -> k.stream())
                .collect(Collectors.toSet());
        for (ImpuestoDto i : impuestos) {
            if (claves.contains(i.getNombreUnico())) {
                impuestosVenta.add(i);
            }
        }
    }

    @Override
    protected JComponent createContent() {
        // The catalog entry must hold exactly one entry, because its value under key "1" becomes
        // the issuer's fiscal regime in the extra JSON further down.
        JSONObject json = catalogo.jsonObjetoPorClave("__002__");
        Assert.isTrue(json.length() == 1, "Existe más de 1 régimen fiscal en datos fiscales, por favor deje solo 1");
        Set<String> regimenesRecibidos = null;
        String regimenFiscalPropio = null;
        String regimenFiscalRecibido = null;

        // The first fiscal regime listed in the customer's pipe-separated list is stored as the
        // receiver regime. An empty list stops the dialog through the assertion.
        List<String> listaRegimenesCliente = FormUtils.splitPipeList(persona.getRegimenesFiscales());
        Assert.isTrue(listaRegimenesCliente.size() > 0, "El cliente no tiene registrado ningún regimen fiscal");
        regimenFiscalRecibido = listaRegimenesCliente.get(0);

        // The helper returns a positional array: index 0 is the IngresoDto, 1 is the item list and
        // 2 is the related CFDI list, as the casts below read them.
        Object[] informacion = VentaCfdiHelper.buildInvoiceFromSales(catalogo, ventas, moneda, producto);
        StringBuilder comentarios = new StringBuilder();
        // Gathers sale observations into one comment block, one sale per line. A sale that was
        // converted to another sale contributes only the text before the "Se convirtió en la
        // Venta:" marker in that other sale's observations. For example, "Entregar lunes Se
        // convirtió en la Venta: 55" yields "Entregar lunes ". If the marker is not found beyond
        // position 1, that sale adds nothing.
        for (VentaDto venta : ventas) {
            if (StringUtils.isNotBlank(venta.getObservaciones())) {
                String comentario = null;
                if (venta.getConvertidaId() == 0) {
                    comentario = venta.getObservaciones();
                } else {
                    VentaDto ventaFactura = catalogo.findVenta(FilterBuilders.byId(venta.getConvertidaId()));
                    int idx = StringUtils.indexOf(ventaFactura.getObservaciones(), "Se convirtió en la Venta:");
                    if (idx > 1) {
                        comentario = StringUtils.substring(ventaFactura.getObservaciones(), 0, idx);
                    }
                }
                if (comentario != null) {
                    if (comentarios.length() > 0) {
                        comentarios.append(System.getProperty("line.separator"));
                    }
                    comentarios.append(comentario);
                }
            }
        }

        ingreso = (IngresoDto)informacion[0];
        List<PartidaIngresoDto> partidas = (List<PartidaIngresoDto>)informacion[1];
        cfdiRelacionados = (List<CfdiRelacionadoDto>)informacion[2];

        // The customer passed in is set as the invoice owner. onConfirm overwrites it with
        // whatever customer is selected at that point.
        ingreso.setPersonaId(persona.getId());

        // El método de pago decide la serie
        if (ingreso.getMetodoPago().startsWith(PaymentCatalog.SINGLE_PAYMENT.getName())) {
            ingreso.setSerie(serieConfig.getSerieClientesContado());
        } else {
            ingreso.setSerie(serieConfig.getSerieClientesCredito());
        }

        // Only the first sale's branch is considered. A branch id of 0 or less means no branch,
        // and the place of issue then falls back to a catalog name lookup instead of the branch
        // postal code.
        SucursalDto sucursal = ventas.get(0).getSucursalId() > 0
                ? catalogo.findSucursal(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(ventas.get(0).getSucursalId()))}))
                : null;

        String lugar = sucursal != null ? sucursal.getCodigoPostal()
                : catalogo.nombrePorClave("__016__");
        ingreso.setLugarExpedicion(lugar);

        // A discount on the built invoice is rejected outright when discounts are disabled, before
        // any panel is created.
        if (NumericUtils.gtZero(NumericUtils.safeBg(ingreso.getDescuento())) && !descuentosHabilitados) {
            throw new RuntimeException("Algunas ventas poseen descuentos directos pero la configuración no está habilitada");
        }

        // Starts the extra JSON with the issuer regime, the receiver regime and the point-of-sale
        // text under "pdv"."t". onConfirm later overwrites "rf" and "rf_rec" and manages "com".
        JSONObject extraIngreso = new JSONObject()
                .put("rf", json.getString("1"))
                .put("rf_rec", regimenFiscalRecibido)
                .put("pdv", new JSONObject().put("t", textoPdv));
        ingreso.setExtra(extraIngreso.toString());

        // The panels must be built after ingreso is assigned: createHeaderPanel reads its payment
        // method, and the totals panel creates impuestoFields, which the tax loading below needs.
        JPanel content = new JPanel(new MigLayout("insets 10", "[grow]", "[][grow][][]"));
        content.add(createHeaderPanel(), "wrap");
        content.add(createItemsPanel(), "grow, wrap");
        content.add(createTotalsPanel(), "wrap 15");
        content.add(createAcceptCancelPanel(), "span, center");

        // inicialización
        regimenFiscalCombo.setSelectedItem(extraIngreso.optString("rf", null));
        sucursalField.setText(sucursal == null ? "Matriz" : sucursal.getAlias());

        // loadCustomerData is called explicitly so the regime, address and use combos are filled
        // for the initial customer.
        clienteSelector.select(persona);
        loadCustomerData();

        serieField.setText(ingreso.getSerie());
        fechaField.setDate(ingreso.getFechaExpedicion());
        formaPagoCombo.setSelectedItem(ingreso.getFormaPago());
        metodoPagoField.setText(ingreso.getMetodoPago());
        condicionesField.setText(ingreso.getCondicionesPago());
        lugarExpedicionField.setText(ingreso.getLugarExpedicion());
        if (comentarios != null) {
            comentariosArea.setText(comentarios.toString());
        }

        subtotalField.setValue(ingreso.getSubtotal());
        descuentoField.setValue(ingreso.getDescuento());
        totalField.setValue(ingreso.getTotal());
        totalLetraField.setText(ingreso.getTotalLetra());
        monedaField.setText(ingreso.getMoneda());
        exportacionField.setText(ingreso.getExportacion());

        // The table shows the helper's item objects directly. Edits made through editarDescripcion
        // change these same objects, which collectPartidas later reads back.
        partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));

        // Cargar valores de impuestos
        if (StringUtils.isNotBlank(ingreso.getImpuestos())) {
            JSONObject jsonImpuestos = new JSONObject(ingreso.getImpuestos());
            for (String k : jsonImpuestos.keySet()) {
                BigDecimal valor = jsonImpuestos.getJSONObject(k).optBigDecimal("v", NumericUtils.ZERO);
                BigDecimalTextField campo = impuestoFields.get(k);
                if (campo != null) {
                    campo.setValue(valor);
                }
            }
        }

        // Enlaces para seguir la navegación con Intro (Enter)
        JComponent campo = (JComponent) regimenFiscalCombo.getEditor().getEditorComponent();
        bindEnterNavigation(campo, sucursalField);
        bindEnterNavigation(sucursalField, clienteSelector.getSearchField());
        bindEnterNavigation(clienteSelector.getSearchField(), regimenClienteCombo);
        bindEnterNavigation((JComponent) regimenClienteCombo.getEditor().getEditorComponent(), domicilioCombo);
        bindEnterNavigation((JComponent) domicilioCombo.getEditor().getEditorComponent(), usoCombo);
        bindEnterNavigation(usoCombo, serieField);
        bindEnterNavigation(serieField, fechaField);
        bindEnterNavigation(fechaField, formaPagoCombo);
        bindEnterNavigation(formaPagoCombo, condicionesField);
        bindEnterNavigation(condicionesField, metodoPagoField);
        bindEnterNavigation(metodoPagoField, subtotalField);
        bindEnterNavigation(subtotalField, descuentoField);
        bindEnterNavigation(descuentoField, impuestosVenta.size() > 0 ? impuestoFields.get(impuestosVenta.get(0).getNombreUnico()) : totalField);
        for (int i = 0; i < impuestosVenta.size(); i++) {
            ImpuestoDto impuesto = impuestosVenta.get(i);
            BigDecimalTextField field = impuestoFields.get(impuesto.getNombreUnico());
            JComponent siguiente = null;
            if (i + 1 < impuestosVenta.size()) {
                siguiente = impuestoFields.get(impuestosVenta.get(i + 1).getNombreUnico());
            } else {
                siguiente = totalField;
            }
            bindEnterNavigation(field, siguiente);
        }
        bindEnterNavigation(totalField, getAcceptButton());


        // With a single sale the payment form stays as the built invoice set it and cannot be
        // changed.
        if (ventas.size() == 1) {
            formaPagoCombo.setEnabled(false);
        }

        return content;
    }

    @Override
    protected Action getAcceptAction() {
        // En modo de edición se usa una acción de aceptar propia
        return modoEdicion ? new AcceptAction(this) : super.getAcceptAction();
    }

    /**
     * Creates the header widgets and lays them out in a multi-column grid. It must run after
     * ingreso is set, because the payment form options depend on its payment method.
     */
    protected JPanel createHeaderPanel() {
        // encabezado
        regimenFiscalCombo = GuiUtils.createComboBox(regimenes);
        sucursalField = GuiUtils.createTextField();
        PojoColumn[] columnasBuscador = new PojoColumn[] {
                new DefaultPojoColumn("rfc", "RFC").setSize("120"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("500")};
        clienteSelector = new AutoCompletePanel<>(PersonaDto.class, clientes, columnasBuscador, new PersonaNameFormatter(this));
        domicilioCombo = GuiUtils.createAutocompletionComboBox();
        usoCombo = GuiUtils.createAutocompletionComboBox();
        regimenClienteCombo = GuiUtils.createAutocompletionComboBox();

        serieField = GuiUtils.createTextField();
        fechaField = GuiUtils.createDateField("dd/MM/yyyy HH:mm:ss");
        formaPagoCombo = GuiUtils.createAutocompletionComboBox();
        condicionesField = GuiUtils.createTextField();
        metodoPagoField = GuiUtils.createTextField();
        lugarExpedicionField = GuiUtils.createTextField();
        comentariosArea = GuiUtils.createTextArea();

        // Opciones de forma de pago según el método de pago
        if (ingreso.getMetodoPago().startsWith(PaymentCatalog.SINGLE_PAYMENT.getName())) {
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.nominativeCheck));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.electronicFundsTransfer));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.creditCard));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.creditCard));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.electronicMoney));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.mealVoucher));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.condonation));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.debitCard));
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.serviceCard));
        } else {
            formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
        }

        new ComboBoxAutoCompletion(regimenFiscalCombo);

        JPanel panelEncabezado = new JPanel(new MigLayout("insets 0", "[]5[100!]0[150!] 20 []5[120!]0[130!][100!]"));
        panelEncabezado.add(GuiUtils.createBoldLabel("Régimen Fiscal Propio (*)"), "right");
        panelEncabezado.add(regimenFiscalCombo, "span 3, growx, wrap");

        panelEncabezado.add(GuiUtils.createSimpleLabel("Sucursal"), "right");
        panelEncabezado.add(GuiUtils.setReadOnly(sucursalField), "span 3, growx, wrap");

        panelEncabezado.add(GuiUtils.createBoldLabel("Cliente"), "right");
        panelEncabezado.add(clienteSelector, "span 5, growx, wrap");

        panelEncabezado.add(GuiUtils.createSimpleLabel("Régimen Fiscal Cliente (*)"), "right");
        panelEncabezado.add(regimenClienteCombo, "span 3, growx, wrap");

        panelEncabezado.add(GuiUtils.createBoldLabel("Domicilio"), "right");
        panelEncabezado.add(domicilioCombo, "span 5, growx, wrap");

        panelEncabezado.add(GuiUtils.createSimpleLabel("Uso para el Cliente"), "right");
        panelEncabezado.add(usoCombo, "span 5, growx, wrap");

        panelEncabezado.add(GuiUtils.createSimpleLabel("Serie"), "right");
        panelEncabezado.add(GuiUtils.setReadOnly(serieField), "w 100!");
        panelEncabezado.add(GuiUtils.createSimpleLabel("Fecha de Expedición"), "skip 1, right");
        panelEncabezado.add(GuiUtils.setReadOnly(fechaField), "growx, wrap");

        panelEncabezado.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
        panelEncabezado.add(formaPagoCombo, "growx, span 2");
        panelEncabezado.add(GuiUtils.createSimpleLabel("Condiciones de Pago"), "right");
        panelEncabezado.add(GuiUtils.setReadOnly(condicionesField), "span 2, growx, wrap");

        panelEncabezado.add(GuiUtils.createSimpleLabel("Método de Pago"), "right");
        panelEncabezado.add(GuiUtils.setReadOnly(metodoPagoField), "growx, span 2");
        panelEncabezado.add(GuiUtils.createSimpleLabel("Lugar de Expedición"), "right");
        panelEncabezado.add(GuiUtils.setReadOnly(lugarExpedicionField), "span 2, growx, wrap");

        panelEncabezado.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        panelEncabezado.add(new JScrollPane(comentariosArea), "growx, span 5, h 52!, wrap");

        // eventos
        clienteSelector.addPropertyChangeListener("elemento", new ExistenciaListener(this));
        return panelEncabezado;
    }

    /**
     * Builds the item table and an edit-description button. A single sale shows code, unit,
     * description, quantity, cost and amount, plus a discount column only when discounts are
     * enabled. Several sales show only description, quantity, cost and amount. Each sale tax adds
     * a column that reads its value from the item's impuestosMap under the tax's unique name.
     */
    protected JPanel createItemsPanel() {
        List<PojoColumn> cols = new ArrayList<>();
        cols.add(new DefaultPojoColumn("codigoSat", "Clave SAT", "Clave del producto o servicio del catálogo del SAT"));
        cols.add(new DefaultPojoColumn("unidadSat", "Unidad SAT", "Clave para la unidad de medida del catálogo del SAT"));
        if (ventas.size() == 1) {
            cols.add(new DefaultPojoColumn("codigo", "Código"));
            cols.add(new DefaultPojoColumn("unidad", "Unidad"));
            cols.add(new DefaultPojoColumn("descripcion", "Descripción"));
            cols.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            cols.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            cols.add(new DefaultPojoColumn("importe", "Importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            if (descuentosHabilitados) {
                cols.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento sobre el importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            }
        } else {
            cols.add(new DefaultPojoColumn("descripcion", "Descripción"));
            cols.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            cols.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            cols.add(new DefaultPojoColumn("importe", "Importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        }

        for (ImpuestoDto impuesto : impuestosVenta) {
            cols.add(new MapValueColumn("impuestosMap", BigDecimal.class, impuesto.getNombreUnico(),
                    impuesto.getDescripcion(),
                    CellRendererFactory.of(FormatUtils.MillionFormat), impuesto.getNombreUnico()));
        }
        cols.add(new DefaultPojoColumn("objetoImpuesto", "Obj. Imp.", "Objeto Impuesto"));

        // Sorting is disabled, so row order in the table follows the data source order that
        // collectPartidas iterates by index.
        partidasTable = new PojoTable(PartidaIngresoDto.class, cols.toArray(new PojoColumn[cols.size()]), false, false);
        partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        partidasTable.setSortingType(PojoTable.SORTING_DISABLED);

        JScrollPane partidasScroll = new JScrollPane(partidasTable);
        // The scroll pane must exist first, because the table's parent is the viewport the pane
        // creates.
        partidasTable.getParent().setBackground(Color.white);

        // este botón es independiente a los botones acept/cancel
        JPanel panelPartidas = new JPanel(new MigLayout("insets 0", "[grow]", "[]2[150,grow]"));
        panelPartidas.add(GuiUtils.createButton(new EditDescriptionAction2(this)), "al l, wrap");
        panelPartidas.add(partidasScroll, "grow");
        return panelPartidas;
    }

    /**
     * Creates the subtotal, discount, tax and total fields, all read-only, with six-decimal
     * formatting. The discount row is shown only when discounts are enabled, but the discount
     * field is always created and filled, so createContent can set it either way.
     */
    protected JPanel createTotalsPanel() {
        subtotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descuentoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        totalLetraField = GuiUtils.createTextField();
        monedaField = GuiUtils.createTextField();
        exportacionField = GuiUtils.createTextField();
        subtotalField.setHorizontalAlignment(SwingConstants.RIGHT);
        descuentoField.setHorizontalAlignment(SwingConstants.RIGHT);
        totalField.setHorizontalAlignment(SwingConstants.RIGHT);

        JPanel panelImpuestos = new JPanel(new MigLayout("insets 0", "[100!]5[100!]"));
        impuestoFields = new HashMap<>();
        for (int i = 0; i < impuestosVenta.size(); i++) {
            ImpuestoDto impuesto = impuestosVenta.get(i);
            BigDecimalTextField impuestoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
            impuestoField.setHorizontalAlignment(SwingConstants.RIGHT);
            impuestoFields.put(impuesto.getNombreUnico(), impuestoField);
            panelImpuestos.add(GuiUtils.createSimpleLabel(impuesto.getNombreUnico()), "right");
            panelImpuestos.add(GuiUtils.setReadOnly(impuestoField), "growx, wrap");
        }

        JPanel panelTotales = new JPanel(new MigLayout("insets 0", "[400!]0[100!]5[100!]"));
        panelTotales.add(GuiUtils.createSimpleLabel("Subtotal"), "skip 1, right");
        panelTotales.add(GuiUtils.setReadOnly(subtotalField), "growx, wrap");
        if (descuentosHabilitados) {
            panelTotales.add(GuiUtils.createSimpleLabel("Descuento"), "skip 1, right");
            panelTotales.add(GuiUtils.setReadOnly(descuentoField), "growx, wrap");
        }
        panelTotales.add(GuiUtils.createSimpleLabel("Total con Letra"), "left bottom");
        panelTotales.add(panelImpuestos, "grow, span 2, wrap");
        panelTotales.add(GuiUtils.setReadOnly(totalLetraField), "growx");
        panelTotales.add(GuiUtils.createSimpleLabel("Total"), "right");
        panelTotales.add(GuiUtils.setReadOnly(totalField), "growx, wrap");

        return panelTotales;
    }

    /**
     * Rebuilds the regime, address and use combos for the selected customer. With no customer, the
     * combos end up empty except for the blank address entry at index 0.
     */
    protected void loadCustomerData() {
        regimenClienteCombo.removeAllItems();
        domicilioCombo.removeAllItems();
        // Placeholder with id 0 at index 0, so real addresses sit one position higher. onConfirm
        // treats id 0 as no address chosen and asks for confirmation.
        domicilioCombo.addItem(new NamedObject(0, ""));

        int indice = 0;
        usoCombo.removeAllItems();
        if (clienteSelector.getValue() != null) {
            List<String> regimenesFiscales = FormUtils.splitPipeList(clienteSelector.getValue().getRegimenesFiscales());
            regimenesFiscales.forEach(r -> regimenClienteCombo.addItem(r));
            // A regime is preselected only when the customer has exactly one. Otherwise nothing is
            // selected and onConfirm refuses to continue until one is picked.
            regimenClienteCombo.setSelectedItem(regimenesFiscales.size() == 1 ? regimenesFiscales.get(0) : null);

            // Addresses are filtered by customer id, sorted by street, exterior number and
            // neighborhood, and stripped by CfdiReportUtils before being turned into combo
            // entries.
            List<DomicilioFiscalDto> domicilios = catalogo.findDomiciliosFiscales(
                            CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.persona_id", Integer.valueOf(clienteSelector.getValue().getId()))}),
                            CollectionUtils.toList(new Order[]{Order.asc("e.calle"), Order.asc("e.exterior"), Order.asc("e.colonia")})
                    ).stream()
                    .peek(d -> CfdiReportUtils.stripPathPrefixes(d))
                    .collect(Collectors.toList());

            // The default address index is shifted by one because of the placeholder. For
            // addresses [A, B(default)] the combo holds [blank, A, B] and index 2 is selected. If
            // several addresses are flagged as default, the last one wins.
            for (int i = 0; i < domicilios.size(); i++) {
                DomicilioFiscalDto domicilio = domicilios.get(i);
                domicilioCombo.addItem(NamedObjectFactory.domicilioNamedObject(domicilio));
                if (domicilio.isPredeterminado()) {
                    indice = i + 1;
                }
            }

            // Uso del CFDI
            if (clienteSelector.getValue().getRfc().length() == 12) {
                ExpenseTypeCatalog.getNonFiscalCodes().forEach(c -> usoCombo.addItem(DescriptionCatalog.toKey(c)));
            } else {
                ExpenseTypeCatalog.getPayrollCodes().forEach(c -> usoCombo.addItem(DescriptionCatalog.toKey(c)));
            }
            usoCombo.setSelectedItem(clienteSelector.getValue().getUsoPredeterminado() != null
                            ? clienteSelector.getValue().getUsoPredeterminado()
                            : DescriptionCatalog.toKey(ExpenseTypeCatalog.GENERAL_EXPENSES)
                    );
        }

        domicilioCombo.setSelectedIndex(indice);
    }

    /**
     * Shows the dialog and returns whatever showDialog reports.
     */
    public boolean isFormValid() {
        return showDialog();
    }

    /**
     * Reads every row back from the table model in row order, so description edits are included in
     * what gets registered.
     */
    private List<PartidaIngresoDto> collectPartidas() {
        List<PartidaIngresoDto> partidas = new ArrayList<>();
        for (int c = 0; c < partidasTable.getRowCount(); c++) {
            partidas.add((PartidaIngresoDto)partidasTable.getPojoModel().getPojo(c));
        }
        return partidas;
    }

    /**
     * Returns null until onConfirm has registered and reloaded the invoice.
     */
    public IngresoDto getIngreso() {
        return resultado;
    }

    /**
     * Validates the selections in a fixed order and throws a RuntimeException with a message at
     * the first missing one. It then copies the header values into ingreso, registers it with its
     * items and related CFDIs, and reloads the stored record.
     */
    @Override
    protected void onConfirm() {
        String regimenPropio = (String)regimenFiscalCombo.getSelectedItem();
        if (regimenPropio == null) {
            throw new RuntimeException("Requiere asignar el régimen fiscal propio");
        }

        if (clienteSelector.getValue() == null) {
            throw new RuntimeException("El cliente es inválido");
        }
        PersonaDto cliente = clienteSelector.getValue();

        String regimenCliente = (String)regimenClienteCombo.getSelectedItem();
        if (regimenCliente == null) {
            throw new RuntimeException("Requiere asignar el régimen fiscal del cliente");
        }
        NamedObject domicilio = (NamedObject)domicilioCombo.getSelectedItem();
        if (domicilio == null) {
            throw new RuntimeException("El domicilio es inválido");
        }

        String uso = (String)usoCombo.getSelectedItem();
        if (uso == null) {
            throw new RuntimeException("El uso del CFDI para el cliente es requerido");
        }

        // Sin domicilio seleccionado se pide confirmación
        if (domicilio.getId() == 0) {
            int respuesta = JOptionPane.showConfirmDialog(this, "No se seleccionó ningún domicilio, ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (respuesta != JOptionPane.YES_OPTION) {
                setKeepOpen(true);
                return;
            }
        }

        ingreso.setPersonaId(cliente.getId());
        ingreso.setDomicilioId(domicilio.getId());
        ingreso.setUso(uso);
        ingreso.setFormaPago((String)formaPagoCombo.getSelectedItem());
        ingreso.setMetodoPago(metodoPagoField.getText());
        ingreso.setCondicionesPago(StringUtils.trimToEmpty(condicionesField.getText()));

        // "com" is removed first and added back only when the trimmed comment text is non-empty,
        // so clearing the comments area also drops any earlier comment.
        JSONObject jsonExtra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        jsonExtra.put("rf", regimenPropio);
        jsonExtra.put("rf_rec", regimenCliente);
        jsonExtra.remove("com");
        if (comentariosArea.getText().trim().length() > 0) {
            jsonExtra.put("com", comentariosArea.getText().trim());
        }
        ingreso.setExtra(jsonExtra.toString());

        // A single remission sale is first passed to cancelVentaDevolucion, which returns another
        // sale id. That sale is reloaded and replaces the list, so the invoice is registered
        // against it instead of the remission.
        if (ventas.size() == 1 && ventas.get(0).isRemision()) {
            int ventaFacturaId = recordService.cancelVentaDevolucion(ventas.get(0).getId());
            VentaDto ventaFactura = catalogo.findVenta(FilterBuilders.byId(ventaFacturaId));
            ventas = CollectionUtils.toList(new VentaDto[]{ventaFactura});
        }
        List<PartidaIngresoDto> partidas = collectPartidas();
        // Registration returns the new invoice id, which is used to reload the stored record into
        // resultado.
        int id = recordService.registerIngresoCfdi(CollectionUtils.getIds(ventas), ingreso, partidas, cfdiRelacionados);
        resultado = catalogo.findIngreso(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
    }

    /**
     * Lets the user replace the description of the selected item through a modal text dialog. The
     * item is changed only when that dialog is accepted, and updatePojo refreshes the table so
     * collectPartidas picks up the new text.
     */
    final void editarDescripcion() {
        PartidaIngresoDto partida = (PartidaIngresoDto) partidasTable.getSelectedPojo();
        TextCaptureDialog dialog = new TextCaptureDialog(this, true);
        dialog.setTitle("Modificar Descripción");
        dialog.setFormTitle("Modificar Descripción");
        dialog.setFormDescription("Indique la descripción para la partida seleccionada");
        dialog.buildLayout();
        dialog.setSize(800, 300);
        if (dialog.showWithText(partida.getDescripcion())) {
            partida.setDescripcion(dialog.getText());
            partidasTable.getPojoModel().updatePojo(partida);
        }
    }

}
