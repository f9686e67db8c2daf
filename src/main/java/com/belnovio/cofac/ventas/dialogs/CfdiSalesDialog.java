/*
 * Builds and runs a modal form that turns one or more sales into a CFDI income document (ingreso),
 * then registers it through the services. The constructor keeps only the taxes that some sale
 * actually uses. createContent asks VentaCfdiHelper for the ingreso, its line items and related
 * CFDIs, then picks the series and the place of issue. It then builds the header, line-item and
 * totals panels, in an order that matters, and fills them from the ingreso. onConfirm checks the
 * selections, copies them into the ingreso, registers it, and reloads the saved record into
 * resultado. ticketMode chooses between an invoice for the given tickets and a global invoice.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs2.TextCaptureDialog;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.partidas.table.JsonMapColumn;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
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
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Dialogo utilizado para la creación del CFDI a partir de una o mas ventas
 */
public class CfdiSalesDialog extends FormDialog {
    /* Servicios y/o dependencias */
    CatalogoDao cfdiService;
    /**
     * Used only in onConfirm, both to cancel a remission's return sale and to register the
     * finished CFDI.
     */
    RecordService invoiceService;

    /* Estado interno modificable */

    /**
     * Indica que documento se esta emitiendo contra las ventas (Ticket)
     */
    boolean ticketMode;

    /**
     * Indica que no se realizará el desglose de impuestos
     */
    boolean sinImpuestos;

    /**
     * Regímenes fiscales disponibles
     */
    List<String> regimenes;

    /**
     * Impuestos disponibles para desglosar en el documento
     */
    List<ImpuestoDto> impuestos;

    /**
     * Las ventas que se desean utilizar para generar el CFDI
     */
    List<VentaDto> ventas;

    /**
     * El listado de posibles clientes
     */
    List<PersonaDto> clientes;

    /**
     * Configuración para el uso de series en CFDI
     */
    SerieConfig serieConfig;

    /**
     * La moneda utilizada por el documento emitido
     */
    MonedaDto moneda;

    /**
     * Client preselected when the form opens; its id goes into ingreso in createContent, and
     * onConfirm later overwrites it with whatever client is selected at that moment.
     */
    PersonaDto persona;
    /**
     * When false, createContent throws if the built ingreso carries a positive discount; when
     * true, a Descuento totals row appears, and for a single ticket a discount column does too.
     */
    boolean conDescuentos;
    /**
     * Passed negated to the FormDialog constructor, and it makes getAcceptAction return
     * AcceptAction2 instead of the inherited action.
     */
    boolean soloLectura;
    /**
     * Shown in the form description and stored under "pdv"."t" in the ingreso extra JSON.
     */
    String ticketInfo;

    /**
     * Set in createContent before any panel is built; createHeaderPanel reads its payment method,
     * so it must not be null by then.
     */
    IngresoDto ingreso;
    /**
     * Related CFDIs from VentaCfdiHelper, passed through unchanged to registerIngresoCfdi.
     */
    List<CfdiRelacionadoDto> relacionados;

    /* Elementos de UI */

    JComboBox regimenCombo;
    JTextField sucursalField;
    AutoCompletePanel<PersonaDto> clienteSelector;
    JComboBox domicilioCombo;
    JComboBox usoCombo;
    JTextField serieField;
    DateField fechaField;
    JComboBox formaPagoCombo;
    JTextField condicionesField;
    JTextField metodoPagoField;
    JTextField lugarField;
    JTextArea comentariosArea;

    BigDecimalTextField subtotalField;
    BigDecimalTextField descuentoField;
    /**
     * Keyed by each tax's nombreUnico and filled by createTotalsPanel; createContent uses the same
     * keys to put in amounts and to chain Enter navigation.
     */
    Map<String, BigDecimalTextField> impuestoFields;
    BigDecimalTextField totalField;
    JTextField totalLetraField;
    JTextField monedaField;

    /**
     * Its rows are the PartidaIngresoDto objects that getPartidas hands to registration, so edits
     * made through editDescripcion reach the saved CFDI.
     */
    PojoTable partidasTable;

    /* Resultados */
    IngresoDto resultado;

    /**
     * Construye el diálogo de creación de CFDI para las ventas indicadas
     */
    public CfdiSalesDialog(final Window window,
                           final CatalogoDao cfdiService,
                           final RecordService invoiceService,
                           final List<String> regimenes,
                           final List<ImpuestoDto> impuestoList,
                           final List<VentaDto> ventas,
                           final List<PersonaDto> clienteList,
                           final SerieConfig serieConfig,
                           final MonedaDto moneda,
                           final PersonaDto persona,
                           final boolean conDescuentos,
                           final boolean soloLectura,
                           final String ticketInfo) {
        super(window, !soloLectura, true);
        this.cfdiService = cfdiService;
        this.invoiceService = invoiceService;
        // Every instance starts in ticket mode; only disableTicketMode switches it to the global
        // invoice flow.
        this.ticketMode = true;
        this.regimenes = regimenes;
        this.ventas = ventas;
        this.clientes = clienteList;
        this.serieConfig = serieConfig;
        this.moneda = moneda;
        this.persona = persona;
        this.conDescuentos = conDescuentos;
        this.soloLectura = soloLectura;
        this.ticketInfo = ticketInfo;

        this.setTitle("Creación de CFDI");
        this.setFormTitle("Timbrar CFDI de Ventas");

        // Keeps the taxes from impuestoList whose nombreUnico is a key in at least one sale's tax
        // JSON, in impuestoList order; for example, sale keys {A} and {C} with list [A, B, C] give
        // [A, C].
        impuestos = new ArrayList<>();
        Set<String> impuestosUsados = new HashSet<>();
        for (VentaDto venta : ventas) {
            // Sales with null or blank tax JSON add no keys and are not parsed.
            if (StringUtils.trimToNull(venta.getImpuestosJson()) == null) continue;
            JSONObject json = new JSONObject(venta.getImpuestosJson());
            for (String impuestoId : json.keySet()) {
                impuestosUsados.add(impuestoId);
            }
        }
        for (ImpuestoDto impuesto : impuestoList) {
            if (impuestosUsados.contains(impuesto.getNombreUnico())) {
                impuestos.add(impuesto);
            }
        }
    }

    /**
     * Must be called before createContent runs, because that method and every panel builder branch
     * on ticketMode.
     */
    public void disableTicketMode() {
        this.ticketMode = false;
    }

    @Override
    protected JComponent createContent() {
        // The ticket number(s) or the global-invoice text both come from ticketInfo.
        if (ticketMode) {
            this.setFormDescription("Ticket/s: " + ticketInfo);
        } else {
            this.setFormDescription("Al Público en General, " + ticketInfo);
        }

        // En la factura global, la clave '__709__' indica que no se desglosan impuestos
        if (!ticketMode) {
            // Emptying the list here, before the panels are built, means no tax columns, tax total
            // fields or tax Enter bindings are created.
            sinImpuestos = cfdiService.existePorClave("__709__");
            if (sinImpuestos) {
                impuestos = Collections.emptyList();
            }

        }

        List<PartidaIngresoDto> partidas;

        // The JSON must hold exactly one entry, and it is later read with the key "1", so any
        // other single key fails at getString.
        JSONObject regimenObj = cfdiService.jsonObjetoPorClave("__002__");
        Assert.isTrue(regimenObj.length() == 1, "Existe más de 1 régimen fiscal en datos fiscales, por favor deje solo 1");

        String emitidoEn = null;
        Object[] datos;
        // Global mode builds from the sales with the sinImpuestos flag and collects no comments;
        // ticket mode also gathers each sale's observations into emitidoEn.
        if (!ticketMode) {
            datos = VentaCfdiHelper.buildGlobalInvoice(this.ventas, this.moneda, this.sinImpuestos);
        } else {
            datos = VentaCfdiHelper.buildInvoiceFromSales(cfdiService, ventas, this.moneda, null);

            StringBuilder sb = new StringBuilder();
            for (VentaDto venta : ventas) {
                if (StringUtils.isNotBlank(venta.getObservaciones())) {
                    String observaciones = null;
                    // A sale that was converted (convertidaId not 0) takes the text from the
                    // earlier sale instead, cut before the "Se convirtió en la Venta:" marker, and
                    // adds nothing unless that marker is found past the second character.
                    if (venta.getConvertidaId() == 0) {
                        observaciones = venta.getObservaciones();
                    } else {
                        VentaDto anterior = cfdiService.findVenta(FilterBuilders.byId(venta.getConvertidaId()));
                        int pos = StringUtils.indexOf(anterior.getObservaciones(), "Se convirtió en la Venta:");
                        if (pos > 1) {
                            observaciones = StringUtils.substring(anterior.getObservaciones(), 0, pos);
                        }
                    }
                    if (observaciones != null) {
                        // Observations are joined with the platform line separator, so two sales
                        // with notes give two lines in Comentarios.
                        if (sb.length() > 0) {
                            sb.append(System.getProperty("line.separator"));
                        }
                        sb.append(observaciones);
                    }
                }
            }
            // In ticket mode this is never null, so the comments area is always overwritten,
            // possibly with an empty string.
            emitidoEn = sb.toString();
        }

        // The helper returns a positional array: ingreso, its line items, then related CFDIs.
        ingreso = (IngresoDto) datos[0];
        partidas = (List<PartidaIngresoDto>) datos[1];
        relacionados = (List<CfdiRelacionadoDto>) datos[2];

        ingreso.setPersonaId(persona.getId());

        // Que serie se usa (Público en General, mostrador o a crédito)
        if (ingreso.getMetodoPago().startsWith(PaymentCatalog.SINGLE_PAYMENT.getName())) {
            // For example, a single-payment method in ticket mode uses the clients-cash series, in
            // global mode the public-cash series, and any other method uses the clients-credit
            // series.
            ingreso.setSerie(ticketMode ? serieConfig.getSerieClientesContado() : serieConfig.getSeriePublicoContado());
        } else {
            ingreso.setSerie(serieConfig.getSerieClientesCredito());
        }

        // Lugar de expedición: código postal de la sucursal o, sin sucursal, la clave '__016__'
        SucursalDto sucursal = ventas.get(0).getSucursalId() > 0 ? cfdiService.findSucursal(CollectionUtils.toList(FilterFactory.eq("e.id", ventas.get(0).getSucursalId()))) : null;
        // Only the first sale's branch is looked up; a branch id of 0 or below falls back to the
        // catalog value for the place of issue.
        String lugarExpedicion = sucursal != null ? sucursal.getCodigoPostal() : cfdiService.nombrePorClave("__016__");
        ingreso.setLugarExpedicion(lugarExpedicion);

        // safeBg turns a null discount into a value that is not above zero, so a null discount
        // never triggers this exception.
        if (NumericUtils.gtZero(NumericUtils.safeBg(ingreso.getDescuento())) && !conDescuentos) {
            throw new RuntimeException("Algunas ventas poseen descuentos directos pero la configuración no está habilitada");
        }

        // Starts the extra JSON with the own fiscal regime under "rf" and the ticket info under
        // "pdv"; onConfirm later rewrites "rf" and may add "com".
        JSONObject jsonObj = new JSONObject()
                .put("rf", regimenObj.getString("1"))
                .put("pdv", new JSONObject().put("t", ticketInfo));
        ingreso.setExtra(jsonObj.toString());

        // The panels must be built before any field below is filled, and createTotalsPanel creates
        // impuestoFields, which is read further down.
        JPanel main = new JPanel(new MigLayout("insets 10", "[grow]", "[][grow][][]"));
        main.add(this.createHeaderPanel(), "wrap");
        main.add(this.createPartidasPanel(), "grow, wrap");
        main.add(this.createTotalsPanel(), "wrap 15");
        main.add(this.createAcceptCancelPanel(), "span, center");

        // Reads back the regime just stored in jsonObj, so the combo starts on the single regime
        // from the catalog.
        regimenCombo.setSelectedItem(jsonObj.optString("rf", null));
        sucursalField.setText(sucursal == null ? "Matriz" : sucursal.getAlias());
        clienteSelector.select(persona);
        // Runs after the client is selected, so the address and usage combos are filled for that
        // client.
        refreshDomicilios();

        serieField.setText(ingreso.getSerie());
        fechaField.setDate(ingreso.getFechaExpedicion());
        formaPagoCombo.setSelectedItem(ingreso.getFormaPago());
        metodoPagoField.setText(ingreso.getMetodoPago());
        condicionesField.setText(ingreso.getCondicionesPago());
        lugarField.setText(ingreso.getLugarExpedicion());
        if (emitidoEn != null) {
            comentariosArea.setText(emitidoEn);
        }

        subtotalField.setValue(ingreso.getSubtotal());
        descuentoField.setValue(ingreso.getDescuento());
        totalField.setValue(ingreso.getTotal());
        totalLetraField.setText(ingreso.getTotalLetra());
        monedaField.setText(ingreso.getMoneda());

        // The helper's item list becomes the table's backing list, so getPartidas returns those
        // same objects.
        partidasTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(partidas));

        // Each tax entry's "v" amount, or zero if it is missing, goes into the field of the same
        // name; a tax with no field, such as one dropped by sinImpuestos, is skipped.
        if (StringUtils.isNotBlank(ingreso.getImpuestos())) {
            JSONObject impuestosObj = new JSONObject(ingreso.getImpuestos());
            for (String nombre : impuestosObj.keySet()) {
                BigDecimal valor = impuestosObj.getJSONObject(nombre).optBigDecimal("v", NumericUtils.ZERO);
                BigDecimalTextField textField = impuestoFields.get(nombre);
                if (textField != null) {
                    textField.setValue(valor);
                }
            }
        }

        // Enter moves focus along the header fields in display order and then through the totals;
        // editable combos bind their editor component, not the combo.
        bindEnterNavigation((JComponent) regimenCombo.getEditor().getEditorComponent(), sucursalField);
        bindEnterNavigation(sucursalField, clienteSelector.getSearchField());
        bindEnterNavigation(clienteSelector.getSearchField(), domicilioCombo);
        bindEnterNavigation((JComponent) domicilioCombo.getEditor().getEditorComponent(), usoCombo);
        bindEnterNavigation(usoCombo, serieField);
        bindEnterNavigation(serieField, fechaField);
        bindEnterNavigation(fechaField, formaPagoCombo);
        bindEnterNavigation(formaPagoCombo, condicionesField);
        bindEnterNavigation(condicionesField, metodoPagoField);
        bindEnterNavigation(metodoPagoField, subtotalField);
        bindEnterNavigation(subtotalField, descuentoField);
        // With no taxes, the discount field jumps straight to the total.
        bindEnterNavigation(descuentoField, impuestos.size() > 0 ? impuestoFields.get(impuestos.get(0).getNombreUnico()) : totalField);

        // Chains the tax fields in list order, and the last one leads to the total; for taxes [A,
        // B], A goes to B and B goes to Total.
        for (int i = 0; i < impuestos.size(); i++) {
            ImpuestoDto actual = impuestos.get(i);
            BigDecimalTextField currentImporteImpuesto = impuestoFields.get(actual.getNombreUnico());
            JComponent nextImporteField = null;
            if ((i + 1) < impuestos.size()) {
                ImpuestoDto next = impuestos.get(i + 1);
                nextImporteField = impuestoFields.get(next.getNombreUnico());
            } else {
                nextImporteField = totalField;
            }
            bindEnterNavigation(currentImporteImpuesto, nextImporteField);
        }
        // Enter on the total lands on the accept button, ending the chain.
        bindEnterNavigation(totalField, getAcceptButton());

        // With a single ticket, the payment form set by the helper cannot be changed.
        if (ticketMode && ventas.size() == 1) {
            formaPagoCombo.setEnabled(false);
        }
        return main;
    }

    @Override
    protected Action getAcceptAction() {
        // Read-only dialogs swap in AcceptAction2 for the inherited accept action.
        return soloLectura ? new AcceptAction2(this) : super.getAcceptAction();
    }

    protected JPanel createHeaderPanel() {
        // Reads ingreso, so it may only run from createContent after ingreso is assigned.
        regimenCombo = GuiUtils.createComboBox(regimenes);
        sucursalField = GuiUtils.createTextField();
        PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("rfc", "RFC").setSize("120"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("500")
        };

        // The client picker searches the given client list and shows RFC and name columns.
        clienteSelector = new AutoCompletePanel<PersonaDto>(PersonaDto.class, clientes, columns, new PersonNameText(this));
        domicilioCombo = GuiUtils.createAutocompletionComboBox();

        usoCombo = GuiUtils.createAutocompletionComboBox();

        serieField = GuiUtils.createTextField();
        fechaField = GuiUtils.createDateField("dd/MM/yyyy HH:mm:ss");
        formaPagoCombo = GuiUtils.createAutocompletionComboBox();
        condicionesField = GuiUtils.createTextField();
        metodoPagoField = GuiUtils.createTextField();
        lugarField = GuiUtils.createTextField();
        comentariosArea = GuiUtils.createTextArea();

        // Single-payment invoices offer concrete payment forms, while any other method offers only
        // the to-be-defined form.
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

        // Adds autocompletion to the regime combo, which was created as a plain combo box.
        new ComboBoxAutoCompletion(regimenCombo);

        JPanel panel = new JPanel(new MigLayout("insets 0", "[]5[100!]0[150!] 20 []5[120!]0[130!][100!]"));
        panel.add(GuiUtils.createBoldLabel("Régimen Fiscal Propio (*)"), "right");
        panel.add(regimenCombo, "span 3, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Sucursal"), "right");
        panel.add(GuiUtils.setReadOnly(sucursalField), "span 3, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Cliente"), "right");
        panel.add(clienteSelector, "span 5, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Domicilio"), "right");
        panel.add(domicilioCombo, "span 5, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Uso para el Cliente"), "right");
        panel.add(usoCombo, "span 5, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Serie"), "right");
        panel.add(GuiUtils.setReadOnly(serieField), "w 100!");
        panel.add(GuiUtils.createSimpleLabel("Fecha de Expedición"), "skip 1, right");
        panel.add(GuiUtils.setReadOnly(fechaField), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
        panel.add(formaPagoCombo, "growx, span 2");
        panel.add(GuiUtils.createSimpleLabel("Condiciones de Pago"), "right");
        panel.add(GuiUtils.setReadOnly(condicionesField), "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Método de Pago"), "right");
        panel.add(GuiUtils.setReadOnly(metodoPagoField), "growx, span 2");
        panel.add(GuiUtils.createSimpleLabel("Lugar de Expedición"), "right");
        panel.add(GuiUtils.setReadOnly(lugarField), "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        panel.add(new JScrollPane(comentariosArea), "growx, span 5, h 52!, wrap");

        clienteSelector.addPropertyChangeListener("elemento", new ForwardingPropertyListener(this));

        return panel;
    }

    protected JPanel createPartidasPanel() {
        List<PojoColumn> columns = new ArrayList<>();

        // Tax columns come first and read the nombreUnico key from each line item's "impuestos"
        // JSON map.
        for (ImpuestoDto impuesto : impuestos) {
            JsonMapColumn col = new JsonMapColumn("impuestos", impuesto.getNombreUnico(), impuesto.getDescripcion(), impuesto.getNombreUnico());
            columns.add(col);
        }

        // Global invoices show the ticket code in a "Ticket" column and have no description or
        // unit columns.
        if (!ticketMode) {
            columns.add(new DefaultPojoColumn("codigoSat", "Clave SAT", "Clave del producto o servicio del catálogo del SAT"));
            columns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT", "Clave para la unidad de medida del catálogo del SAT"));
            columns.add(new DefaultPojoColumn("codigo", "Ticket"));
            columns.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columns.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columns.add(new DefaultPojoColumn("importe", "Importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        } else if (this.ventas.size() == 1) {
            columns.add(new DefaultPojoColumn("codigoSat", "Clave SAT", "Clave del producto o servicio del catálogo del SAT"));
            columns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT", "Clave para la unidad de medida del catálogo del SAT"));
            columns.add(new DefaultPojoColumn("codigo", "Código"));
            columns.add(new DefaultPojoColumn("unidad", "Unidad"));
            columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
            columns.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columns.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columns.add(new DefaultPojoColumn("importe", "Importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            if (this.conDescuentos) {
                columns.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento sobre el importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            }
        } else {
            // Several tickets show the description but no product code.
            columns.add(new DefaultPojoColumn("codigoSat", "Clave SAT", "Clave del producto o servicio del catálogo del SAT"));
            columns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT", "Clave para la unidad de medida del catálogo del SAT"));
            columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
            columns.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columns.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columns.add(new DefaultPojoColumn("importe", "Importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        }
        partidasTable = new PojoTable(PartidaIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        partidasTable.setSelectionMode(2);
        partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        partidasTable.setSortingType(PojoTable.SORTING_DISABLED);

        JScrollPane sp = new JScrollPane(partidasTable);
        // A JScrollPane places its view inside a viewport, so this colors the viewport behind the
        // table white.
        partidasTable.getParent().setBackground(Color.white);

        JPanel wrapper = null;
        // Only ticket mode gets the button for editing a line's description above the table.
        if (ticketMode) {
            wrapper = new JPanel(new MigLayout("insets 0", "[grow]", "[]2[150,grow]"));
            wrapper.add(GuiUtils.createButton(new EditDescriptionAction(this)), "al l, wrap");
        } else {
            wrapper = new JPanel(new MigLayout("insets 0", "[grow]", "[150,grow]"));
        }
        wrapper.add(sp, "grow");
        return wrapper;
    }

    protected JPanel createTotalsPanel() {
        // Totals fields use 10 integer and 6 decimal digits with the six-decimal million format,
        // and all are read-only.
        subtotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descuentoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        totalLetraField = GuiUtils.createTextField();
        monedaField = GuiUtils.createTextField();

        subtotalField.setHorizontalAlignment(SwingConstants.RIGHT);
        descuentoField.setHorizontalAlignment(SwingConstants.RIGHT);
        totalField.setHorizontalAlignment(SwingConstants.RIGHT);

        JPanel imptPanel = new JPanel(new MigLayout("insets 0", "[100!]5[100!]"));

        // Recreated on every call, with one read-only field per tax labelled with its nombreUnico.
        impuestoFields = new HashMap<>();
        for (int i = 0; i < impuestos.size(); i++) {
            ImpuestoDto actual = impuestos.get(i);
            BigDecimalTextField importeImpuesto = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
            importeImpuesto.setHorizontalAlignment(SwingConstants.RIGHT);
            impuestoFields.put(actual.getNombreUnico(), importeImpuesto);

            imptPanel.add(GuiUtils.createSimpleLabel(actual.getNombreUnico()), "right");
            imptPanel.add(GuiUtils.setReadOnly(importeImpuesto), "growx, wrap");
        }

        JPanel totalsPanel = new JPanel(new MigLayout("insets 0", "[400!]0[100!]5[100!]"));
        totalsPanel.add(GuiUtils.createSimpleLabel("Subtotal"), "skip 1, right");
        totalsPanel.add(GuiUtils.setReadOnly(subtotalField), "growx, wrap");
        // The discount field is always created, so createContent can set it, but it is only added
        // to the layout when discounts are enabled.
        if (conDescuentos) {
            totalsPanel.add(GuiUtils.createSimpleLabel("Descuento"), "skip 1, right");
            totalsPanel.add(GuiUtils.setReadOnly(descuentoField), "growx, wrap");
        }
        totalsPanel.add(GuiUtils.createSimpleLabel("Total con Letra"), "left bottom");
        totalsPanel.add(imptPanel, "grow, span 2, wrap");
        totalsPanel.add(GuiUtils.setReadOnly(totalLetraField), "growx");
        totalsPanel.add(GuiUtils.createSimpleLabel("Total"), "right");
        totalsPanel.add(GuiUtils.setReadOnly(totalField), "growx, wrap");

        return totalsPanel;
    }

    /**
     * Rebuilds the address and CFDI-usage combos for the selected client; with no client, only a
     * blank address remains and the usage combo is empty.
     */
    protected void refreshDomicilios() {
        domicilioCombo.removeAllItems();
        // The blank entry with id 0 is always at index 0; onConfirm treats id 0 as "no address"
        // and asks the user before going on.
        domicilioCombo.addItem(new NamedObject(0, ""));
        int selectPos = 0;

        usoCombo.removeAllItems();

        if (clienteSelector.getValue() != null) {
            List<DomicilioFiscalDto> domicilios = cfdiService.findDomiciliosFiscales(
                            CollectionUtils.toList(FilterFactory.eq("e.persona_id", clienteSelector.getValue().getId())),
                            CollectionUtils.toList(Order.asc("e.calle"), Order.asc("e.exterior"), Order.asc("e.colonia")))
                    .stream()
                    .peek(CfdiReportUtils::stripPathPrefixes)
                    .collect(Collectors.toList());

            for (int i = 0; i < domicilios.size(); i++) {
                DomicilioFiscalDto actual = domicilios.get(i);
                domicilioCombo.addItem(NamedObjectFactory.domicilioNamedObject(actual));
                if (actual.isPredeterminado()) {
                    // Positions are shifted by one for the blank entry; for example, if the second
                    // address (i=1) is the default, index 2 is selected, and if several are
                    // defaults, the last one wins.
                    selectPos = i + 1;
                }
            }
            if (ticketMode) {
                // Clients whose RFC is exactly 12 characters get the basic deduction list, and any
                // other length gets the full list.
                if (clienteSelector.getValue().getRfc().length() == 12) {
                    ExpenseTypeCatalog.getBasicDeductions().forEach(deduction -> usoCombo.addItem(DescriptionCatalog.toKey(deduction)));
                } else {
                    ExpenseTypeCatalog.getAllDeductions().forEach(deduction -> usoCombo.addItem(DescriptionCatalog.toKey(deduction)));
                }
                // Falls back to the general-expenses key when the client has no default usage.
                usoCombo.setSelectedItem(clienteSelector.getValue().getUsoPredeterminado() != null ? clienteSelector.getValue().getUsoPredeterminado() : DescriptionCatalog.toKey(ExpenseTypeCatalog.GENERAL_EXPENSES));
            } else {
                // Global invoices allow only the to-be-defined usage, and it is preselected.
                usoCombo.addItem(DescriptionCatalog.toKey(ExpenseTypeCatalog.TO_BE_DEFINED));
                usoCombo.setSelectedIndex(0);
            }
        }
        domicilioCombo.setSelectedIndex(selectPos);
    }

    public boolean isConfirmed() {
        return showDialog();
    }

    /**
     * Reads the rows back through the table model in row order, so description edits are included.
     */
    private List<PartidaIngresoDto> getPartidas() {
        List<PartidaIngresoDto> regreso = new ArrayList<>();
        for (int i = 0; i < partidasTable.getRowCount(); i++) {
            regreso.add((PartidaIngresoDto) partidasTable.getPojoModel().getPojo(i));
        }
        return regreso;
    }

    public IngresoDto getResultado() {
        return resultado;
    }

    @Override
    protected void onConfirm() {
        // Each check throws before anything is written to ingreso, so a failed check leaves the
        // ingreso untouched.
        String regimen = (String) regimenCombo.getSelectedItem();
        if (regimen == null) {
            throw new RuntimeException("Requiere asignar el régimen fiscal propio");
        }

        PersonaDto persona = clienteSelector.getValue();
        if (clienteSelector.getValue() == null) {
            throw new RuntimeException("El cliente es inválido");
        }

        NamedObject domicilioNamedObject = (NamedObject) domicilioCombo.getSelectedItem();
        if (domicilioNamedObject == null) {
            throw new RuntimeException("El domicilio es inválido");
        }

        String uso = (String) usoCombo.getSelectedItem();
        if (uso == null) {
            throw new RuntimeException("El uso del CFDI para el cliente es requerido");
        }

        // If the user cancels this warning, setKeepOpen keeps the dialog open and nothing is
        // registered.
        if (domicilioNamedObject.getId() == 0) {
            int confirmed = JOptionPane.showConfirmDialog(this, "No se seleccionó ningún domicilio, ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirmed != JOptionPane.OK_OPTION) {
                setKeepOpen(true);
                return;
            }
        }

        // The client, address, usage, payment form, payment method and trimmed payment conditions
        // are copied from the form into the shared ingreso.
        ingreso.setPersonaId(persona.getId());
        ingreso.setDomicilioId(domicilioNamedObject.getId());
        ingreso.setUso(uso);
        ingreso.setFormaPago((String) formaPagoCombo.getSelectedItem());
        ingreso.setMetodoPago(metodoPagoField.getText());
        ingreso.setCondicionesPago(StringUtils.trimToEmpty(condicionesField.getText()));

        // "com" is removed and then written only when the trimmed comments are non-empty, so
        // clearing the area also drops an earlier comment.
        JSONObject jsonObj = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        jsonObj.put("rf", regimen);
        jsonObj.remove("com");
        if (comentariosArea.getText().trim().length() > 0) {
            jsonObj.put("com", comentariosArea.getText().trim());
        }
        ingreso.setExtra(jsonObj.toString());

        // Si la única venta es una remisión, se usa en su lugar la venta que regresa el servicio
        if (ventas.size() == 1 && ventas.get(0).isRemision()) {
            // This cancel runs only after every validation and the address prompt have passed, and
            // it replaces the ventas field, so a later confirm would use the replacement sale.
            int ventaId = invoiceService.cancelVentaDevolucion(ventas.get(0).getId());
            VentaDto ventaDevolucion = cfdiService.findVenta(FilterBuilders.byId(ventaId));
            ventas = CollectionUtils.toList(ventaDevolucion);
        }

        List<PartidaIngresoDto> partidas = getPartidas();
        // Registration uses the ids of the possibly replaced sales together with the current table
        // rows and the related CFDIs.
        int ingresoRegistradoId = invoiceService.registerIngresoCfdi(
                CollectionUtils.getIds(ventas),
                ingreso,
                partidas,
                relacionados);
        // resultado is assigned only here, so getResultado stays null unless a confirm reaches
        // this line.
        resultado = cfdiService.findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", ingresoRegistradoId)));
    }

    /**
     * Opens a text dialog with the selected line's description; on acceptance it changes that line
     * object and tells the table model to redraw it.
     */
    final void editDescripcion() {
        PartidaIngresoDto partidaSeleccionada = (PartidaIngresoDto) partidasTable.getSelectedPojo();
        TextCaptureDialog dialog = new TextCaptureDialog(this, true);
        dialog.setTitle("Modificar Descripción");
        dialog.setFormTitle("Modificar Descripción");
        dialog.setFormDescription("Indique la descripción para la partida seleccionada");
        dialog.buildLayout();
        dialog.setSize(800, 300);
        if (dialog.showWithText(partidaSeleccionada.getDescripcion())) {
            partidaSeleccionada.setDescripcion(dialog.getText());
            partidasTable.getPojoModel().updatePojo(partidaSeleccionada);
        }
    }
}
