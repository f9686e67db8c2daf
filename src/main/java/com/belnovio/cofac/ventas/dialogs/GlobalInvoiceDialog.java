/*
 * Builds a modal form that turns a list of sales into one global income CFDI 4.0 record and saves
 * it. The constructor stores its inputs and, for a new invoice, keeps only the taxes that appear
 * in the sales' tax JSON. That `impuestos` list then decides the tax columns of the item table,
 * the tax total fields and the Enter-key chain. `createContent` gets the income header, line items
 * and related CFDIs from `VentaCfdiHelper`, builds the three panels, fills every field and links
 * the fields for Enter navigation. `onConfirm` validates the user's choices, writes them into the
 * header and its extra JSON, registers the invoice through `RecordService` and reloads the stored
 * record, which `getIngreso` then returns.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.MesesSat;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PeriodicidadSat;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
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
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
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

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

public class GlobalInvoiceDialog extends FormDialog  {
    /**
     * Catalog lookups: fiscal data by key, branches, fiscal addresses, sales and stored income
     * records.
     */
    CatalogoDao buildContent;
    RecordService facturaService;
    boolean modoEdicion;
    List<String> regimenesPropios;
    /**
     * Taxes shown as table columns and total fields, keyed by `getNombreUnico`. In edit mode the
     * constructor leaves it empty, so no tax columns or tax fields are built.
     */
    List<ImpuestoDto> impuestos;
    List<VentaDto> ventas;
    List<PersonaDto> personas;
    SerieConfig serieConfig;
    MonedaDto moneda;
    PersonaDto empresa;
    String puntoVenta;
    /**
     * Must hold string entries "periodicidad" and "meses" and an int "anio": `createContent` reads
     * them with `getString`/`getInt`, which throw `JSONException` when a key is absent. It is also
     * stored whole under "global" in the extra JSON.
     */
    JSONObject datosGlobales;

    /**
     * Invoice header built in `createContent` and completed in `onConfirm`. `onConfirm` relies on
     * `createContent` having run first.
     */
    IngresoDto ingreso;
    List<CfdiRelacionadoDto> cfdiRelacionados;

    JComboBox regimenPropioCombo;
    JTextField sucursalField;
    AutoCompletePanel<PersonaDto> clienteSelector;
    JComboBox domicilioCombo;
    JComboBox usoCfdiCombo;
    JComboBox regimenClienteCombo;
    JTextField serieField;
    DateField fechaField;
    JComboBox formaPagoCombo;
    JTextField condicionesField;
    JTextField metodoPagoField;
    JTextField lugarExpedicionField;
    JTextArea comentariosArea;

    JComboBox periodicidadCombo;
    JComboBox mesesCombo;
    JTextField anioField;

    BigDecimalTextField subtotalField;
    BigDecimalTextField descuentoField;
    /**
     * Read-only tax total fields keyed by tax unique name. `createContent` fills them from the
     * header's tax JSON, and the Enter chain walks them in `impuestos` order.
     */
    Map<String, BigDecimalTextField> impuestoFields;
    BigDecimalTextField totalField;
    JTextField totalLetraField;
    JTextField monedaField;
    JTextField exportacionField;

    PojoTable partidasTable;

    /**
     * Stays null until `onConfirm` has registered the invoice and read it back.
     */
    IngresoDto resultado;

    public GlobalInvoiceDialog(Window owner,
                               CatalogoDao buildContent,
                               RecordService facturaService,
                               boolean modoEdicion,
                               List<String> regimenesPropios,
                               List<ImpuestoDto> impuestosDisponibles,
                               List<VentaDto> ventas,
                               List<PersonaDto> personas,
                               SerieConfig serieConfig,
                               MonedaDto moneda,
                               PersonaDto empresa,
                               String puntoVenta,
                               JSONObject datosGlobales) {
        super(owner);
        this.buildContent = buildContent;
        this.facturaService = facturaService;
        this.modoEdicion = modoEdicion;
        this.regimenesPropios = regimenesPropios;
        this.ventas = ventas;
        this.personas = personas;
        this.serieConfig = serieConfig;
        this.moneda = moneda;
        this.empresa = empresa;
        this.puntoVenta = puntoVenta;
        this.datosGlobales = datosGlobales;
        setTitle("Agregar Factura Global 4.0");
        setFormTitle("Comprobante Emitido v4.0");
        setFormDescription("Rellene la información requerida");
        this.impuestos = new ArrayList<>();
        // Tax filtering only happens for a new invoice. In edit mode `impuestos` stays empty.
        if (!modoEdicion) {
            // Union of the top-level keys of every sale's tax JSON; sales with blank JSON are
            // skipped. Example: sale A has {"X":…} and sale B has {"X":…,"Y":…}, giving {"X","Y"}.
            Set<String> nombresImpuestos =
                    ventas.stream().filter(e -> StringUtils.trimToNull(e.getImpuestosJson()) != null)
                            .map(e -> VentaJsonUtils.parseJsonOrEmpty(e.getImpuestosJson()).keySet())
                            .flatMap(e -> e.stream()).collect(Collectors.toSet());
            // The kept taxes follow the order of `impuestosDisponibles`, not the JSON. That order
            // fixes the column order and the Enter chain order.
            for (ImpuestoDto i : impuestosDisponibles) {
                if (nombresImpuestos.contains(i.getNombreUnico())) {
                    impuestos.add(i);
                }
            }
        }
    }

    @Override
    protected JComponent createContent() {
        // `Assert.isTrue` throws `IllegalArgumentException` with the given message unless this
        // JSON object has exactly one entry. Its value is read below under the key "1".
        JSONObject datosFiscales = buildContent.jsonObjetoPorClave("__002__");
        Assert.isTrue(datosFiscales.length() == 1,
                "Existe más de 1 régimen fiscal en datos fiscales, por favor deje solo 1");
        // The helper returns a positional array: [0] the `IngresoDto`, [1] the item list, [2] the
        // related CFDIs. The unchecked casts depend on that layout.
        Object[] resultado = VentaCfdiHelper.buildGlobalInvoice(ventas, moneda, modoEdicion);
        this.ingreso = (IngresoDto) resultado[0];
        List<PartidaIngresoDto> partidas = (List<PartidaIngresoDto>) resultado[1];
        this.cfdiRelacionados = (List<CfdiRelacionadoDto>) resultado[2];
        // Starts with the issuing company as the person; `onConfirm` replaces it with the chosen
        // client.
        this.ingreso.setPersonaId(empresa.getId());
        // Series depends on the payment method. A method whose text starts with the single-payment
        // catalog name gets the public cash series; any other gets the client credit series.
        if (this.ingreso.getMetodoPago().startsWith(PaymentCatalog.SINGLE_PAYMENT.getName())) {
            this.ingreso.setSerie(serieConfig.getSeriePublicoContado());
        } else {
            this.ingreso.setSerie(serieConfig.getSerieClientesCredito());
        }
        // Only the first sale's branch is used. An id of zero or less means no branch, and the
        // place of issue then falls back to the catalog value under "__016__".
        SucursalDto sucursal = ventas.get(0).getSucursalId() > 0 ?
                buildContent
                        .findSucursal(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", ventas.get(0).getSucursalId())})) :
                null;
        // With a branch, the place of issue is that branch's postal code.
        String lugarExpedicion =
                sucursal != null ? sucursal.getCodigoPostal() : buildContent.nombrePorClave("__016__");
        this.ingreso.setLugarExpedicion(lugarExpedicion);
        // Any positive discount on the built header aborts the dialog before the panels are
        // created.
        if (NumericUtils.gtZero(NumericUtils.safeBg(this.ingreso.getDescuento()))) {
            throw new RuntimeException(
                    "Algunas ventas poseen descuentos directos pero la configuración no está habilitada");
        }
        // Initial extra JSON. "rf" takes entry "1" of the fiscal data (`getString` throws if it is
        // missing), "rf_rec" is fixed to the no-obligations regimen key, the point of sale sits
        // under "pdv"."t" and the global-period data under "global". `onConfirm` later overwrites
        // "rf" and "rf_rec".
        JSONObject jsonExtra = new JSONObject().put("rf",
                        datosFiscales.getString("1"))
                .put("rf_rec", DescriptionCatalog.toKey(TaxRegimeCatalog.noObligations))
                .put("pdv", new JSONObject().put("t", puntoVenta))
                .put("global", datosGlobales);
        this.ingreso.setExtra(jsonExtra.toString());
        // Four rows, and only the second grows, so extra height goes to the items table.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[grow]", "[][grow][][]"));
        // The create* methods assign the form's component fields, so all of them must run before
        // the field-filling steps that follow.
        panel.add(createClientePanel(), "wrap");
        panel.add(createConceptosPanel(), "grow, wrap");
        panel.add(createTotalesPanel(), "wrap 15");
        panel.add(createAcceptCancelPanel(), "span, center");
        this.regimenPropioCombo.setSelectedItem(jsonExtra.optString("rf", null));
        this.sucursalField.setText(sucursal == null ? "Matriz" : sucursal.getAlias());
        // Selects the company as the initial client. `reloadClienteData` is then called directly
        // so the regimen and address combos match that selection.
        this.clienteSelector.select(empresa);
        reloadClienteData();
        this.serieField.setText(this.ingreso.getSerie());
        this.fechaField.setDate(this.ingreso.getFechaExpedicion());
        this.formaPagoCombo.setSelectedItem(this.ingreso.getFormaPago());
        this.metodoPagoField.setText(this.ingreso.getMetodoPago());
        this.condicionesField.setText(this.ingreso.getCondicionesPago());
        this.lugarExpedicionField.setText(this.ingreso.getLugarExpedicion());
        this.periodicidadCombo.setSelectedItem(this.datosGlobales.getString("periodicidad"));
        this.mesesCombo.setSelectedItem(this.datosGlobales.getString("meses"));
        this.anioField.setText(Integer.toString(this.datosGlobales.getInt("anio")));
        this.subtotalField.setValue(this.ingreso.getSubtotal());
        this.descuentoField.setValue(this.ingreso.getDescuento());
        this.totalField.setValue(this.ingreso.getTotal());
        this.totalLetraField.setText(this.ingreso.getTotalLetra());
        this.monedaField.setText(this.ingreso.getMoneda());
        this.exportacionField.setText(this.ingreso.getExportacion());
        // Binds the helper's item list to the table; `getPartidas` reads the rows back from this
        // model at confirm time.
        this.partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));

        // Each key of the tax JSON maps to an object whose "v" is the amount, defaulting to zero.
        // Keys with no matching field, such as every key in edit mode, are ignored.
        if (StringUtils.isNotBlank(this.ingreso.getImpuestos())) {
            JSONObject jsonImpuestos = new JSONObject(this.ingreso.getImpuestos());
            for (String key : jsonImpuestos.keySet()) {
                BigDecimal value = jsonImpuestos.getJSONObject(key)
                        .optBigDecimal("v", NumericUtils.ZERO);
                BigDecimalTextField tf = this.impuestoFields.get(key);
                if (tf != null) {
                    tf.setValue(value);
                }
            }
        }

        // Enter moves focus in a fixed order: own regimen, branch, client, client regimen,
        // address, use, series, date, payment form, conditions, method, subtotal, discount, taxes,
        // total, accept. For editable combos the binding goes on the editor component, which is
        // what actually receives the key.
        bindEnterNavigation(
                (JComponent) regimenPropioCombo.getEditor().getEditorComponent(),
                sucursalField
        );
        bindEnterNavigation(
                sucursalField,
                clienteSelector.getSearchField()
        );
        bindEnterNavigation(
                clienteSelector.getSearchField(),
                regimenClienteCombo
        );
        bindEnterNavigation(
                (JComponent) regimenClienteCombo.getEditor().getEditorComponent(),
                domicilioCombo
        );
        bindEnterNavigation(
                (JComponent) domicilioCombo.getEditor().getEditorComponent(),
                usoCfdiCombo
        );
        bindEnterNavigation(
                usoCfdiCombo,
                serieField
        );
        bindEnterNavigation(
                serieField,
                fechaField
        );
        bindEnterNavigation(
                fechaField,
                formaPagoCombo
        );
        bindEnterNavigation(
                formaPagoCombo,
                condicionesField
        );
        bindEnterNavigation(
                condicionesField,
                metodoPagoField
        );
        bindEnterNavigation(
                metodoPagoField,
                subtotalField
        );
        bindEnterNavigation(
                subtotalField,
                descuentoField
        );
        // With no taxes, Enter on the discount field skips straight to the total.
        bindEnterNavigation(
                descuentoField,
                impuestos.size() > 0 ? impuestoFields.get(impuestos.get(0).getNombreUnico()) : totalField
        );
        // Each tax field forwards to the next tax in `impuestos` order; the last one forwards to
        // the total.
        for (int i = 0; i < impuestos.size(); i++) {
            ImpuestoDto ii = impuestos.get(i);
            BigDecimalTextField tf = impuestoFields.get(ii.getNombreUnico());
            JComponent nextField = null;
            if(i+1 < impuestos.size()) {
                nextField = impuestoFields.get(impuestos.get(i+1).getNombreUnico());
            } else {
                nextField = totalField;
            }
            bindEnterNavigation(
                    tf,
                    nextField
            );
        }
        // Ends the chain on the accept button, so Enter from the total reaches confirmation.
        bindEnterNavigation(
                totalField,
                getAcceptButton()
        );

        return panel;
    }

    protected JPanel createClientePanel() {
        // Own-regimen choices come straight from the constructor list. `createContent` preselects
        // the "rf" value from the extra JSON.
        this.regimenPropioCombo = GuiUtils.createComboBox(regimenesPropios);
        this.sucursalField = GuiUtils.createTextField();

        // Columns shown in the client autocomplete popup, bound to the `rfc` and `nombre`
        // properties of `PersonaDto`.
        PojoColumn[] cols =
                new PojoColumn[]{
                        new DefaultPojoColumn("rfc", "RFC")
                                .setSize("120"),
                        new DefaultPojoColumn("nombre", "Nombre")
                                .setSize("500"),};
        this.clienteSelector = new AutoCompletePanel<>(PersonaDto.class,
                this.personas, cols, new PersonaTextConverter(this));

        this.domicilioCombo = GuiUtils.createAutocompletionComboBox();

        this.usoCfdiCombo = GuiUtils.createAutocompletionComboBox();
        this.regimenClienteCombo = GuiUtils.createAutocompletionComboBox();
        this.serieField = GuiUtils.createTextField();

        this.fechaField = GuiUtils.createDateField("dd/MM/yyyy HH:mm:ss");

        this.formaPagoCombo = GuiUtils.createAutocompletionComboBox();
        this.condicionesField = GuiUtils.createTextField();
        this.metodoPagoField = GuiUtils.createTextField();
        this.lugarExpedicionField = GuiUtils.createTextField();
        this.comentariosArea = GuiUtils.createTextArea();

        this.periodicidadCombo = GuiUtils.createComboBox();
        this.mesesCombo = GuiUtils.createComboBox();
        this.anioField = GuiUtils.createTextField();

        // Only one CFDI use is offered, and it is preselected, so `onConfirm`'s null check passes
        // unless the selection is cleared.
        usoCfdiCombo.addItem(DescriptionCatalog.toKey(ExpenseTypeCatalog.NO_FISCAL_EFFECT));
        usoCfdiCombo.setSelectedIndex(0);

        // Payment forms are offered as catalog keys. `createContent` then selects the header's own
        // payment form among them.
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
        formaPagoCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
        // Periodicity and month options come from the SAT catalogs. `createContent` selects the
        // values from `datosGlobales`.
        PeriodicidadSat.catalog.getEntries().forEach(e -> periodicidadCombo.addItem(DescriptionCatalog.toKey(e)));
        MesesSat.catalog.getEntries().forEach(e -> mesesCombo.addItem(DescriptionCatalog.toKey(e)));

        new ComboBoxAutoCompletion(regimenPropioCombo);
        new ComboBoxAutoCompletion(periodicidadCombo);
        new ComboBoxAutoCompletion(mesesCombo);

        // Column 0 holds right-aligned labels; the fixed-width columns after it let rows pair two
        // label/field groups or span a field across several columns.
        JPanel p = new JPanel(
                new MigLayout("insets 0",
                        "[]5[100!]0[150!] 20 []5[120!]0[130!][100!]"));
        p.add(GuiUtils.createBoldLabel("Régimen Fiscal Propio (*)"), "right");
        p.add(this.regimenPropioCombo, "span 3, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Sucursal"), "right");
        p.add(GuiUtils.setReadOnly(sucursalField), "span 3, growx, wrap");
        p.add(GuiUtils.createBoldLabel("Cliente"), "right");
        p.add(this.clienteSelector, "span 5, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Régimen Fiscal Cliente (*)"), "right");
        p.add(this.regimenClienteCombo, "span 3, growx, wrap");
        p.add(GuiUtils.createBoldLabel("Domicilio"), "right");
        p.add(this.domicilioCombo, "span 5, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Uso para el Cliente"), "right");
        p.add(this.usoCfdiCombo, "span 5, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Serie"), "right");
        p.add(GuiUtils.setReadOnly(serieField), "w 100!");
        p.add(GuiUtils.createSimpleLabel("Fecha de Expedición"), "skip 1, right");
        p.add(GuiUtils.setReadOnly(fechaField), "growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
        p.add(this.formaPagoCombo, "growx, span 2");
        p.add(GuiUtils.createSimpleLabel("Condiciones de Pago"), "right");
        p.add(GuiUtils.setReadOnly(condicionesField), "span 2, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Método de Pago"), "right");
        p.add(GuiUtils.setReadOnly(metodoPagoField), "growx, span 2");
        p.add(GuiUtils.createSimpleLabel("Lugar de Expedición"), "right");
        p.add(GuiUtils.setReadOnly(lugarExpedicionField), "span 2, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        p.add(new JScrollPane(this.comentariosArea), "growx, span 5, h 52!, wrap");

        // Sub-panel that puts periodicity, month and year on the single "Periodicidad" row.
        JPanel panelPAM =
                new JPanel(new MigLayout("insets 0", "[120!] 15 []5[150!] 15 []5[80!]"));
        panelPAM.add(this.periodicidadCombo, "growx");
        panelPAM.add(GuiUtils.createSimpleLabel("Meses"));
        panelPAM.add(this.mesesCombo, "growx");
        panelPAM.add(GuiUtils.createSimpleLabel("Año"));
        panelPAM.add(this.anioField, "growx");

        p.add(GuiUtils.createSimpleLabel("Periodicidad"), "right");
        p.add(panelPAM, "span, growx, wrap");

        // Listens for changes to the client selector's "elemento" property through a listener
        // given this dialog.
        this.clienteSelector.addPropertyChangeListener("elemento", new ReloadOnChangeListener(this));
        // Period, month and year are display-only; their values come from `datosGlobales` and are
        // not read back in `onConfirm`.
        this.periodicidadCombo.setEnabled(false);
        this.mesesCombo.setEnabled(false);
        this.anioField.setEditable(false);
        return p;
    }

    protected JPanel createConceptosPanel() {
        List<PojoColumn> cols = new ArrayList<>();
        // Column ids are property names of `PartidaIngresoDto`, which the table's pojo class
        // resolves per row.
        cols.add(new DefaultPojoColumn("codigoSat", "Clave SAT", "Clave del producto o servicio del catálogo del SAT"));
        cols.add(new DefaultPojoColumn("unidadSat", "Unidad SAT", "Clave para la unidad de medida del catálogo del SAT"));
        cols.add(new DefaultPojoColumn("codigo", "Ticket"));
        cols.add(new DefaultPojoColumn("cantidad",
                "Cantidad",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        cols.add(
                new DefaultPojoColumn(
                        "costoUnitario",
                        "Costo",
                        "Costo Unitario",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        cols.add(new DefaultPojoColumn("importe",
                "Importe",
                "Importe",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));

        // One column per kept tax. Each reads the row's `impuestosMap` entry under the tax unique
        // name and is titled with the tax description.
        for (ImpuestoDto imp : impuestos) {
            cols.add(
                    new MapValueColumn("impuestosMap", BigDecimal.class,
                            imp.getNombreUnico(),
                            imp.getDescripcion(),
                            CellRendererFactory.of(FormatUtils.MillionFormat),
                            imp.getNombreUnico()));
        }
        cols.add(new DefaultPojoColumn("objetoImpuesto", "Obj. Imp.", "Objeto Impuesto"));
        this.partidasTable =
                new PojoTable(
                        PartidaIngresoDto.class,
                        cols.toArray(new PojoColumn[0]),
                        false,
                        false);
        this.partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Small preferred size so the layout row "[150,grow]" decides the height: at least 150,
        // growing with the dialog.
        this.partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        this.partidasTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scrollPane = new JScrollPane(this.partidasTable);
        // `getParent` is only the viewport once the `JScrollPane` above has been built around the
        // table, so this line must stay after it. It paints the area below the rows white.
        partidasTable.getParent().setBackground(Color.white);
        JPanel p = new JPanel(
                new MigLayout("insets 0", "[grow]", "[150,grow]"));
        p.add(scrollPane, "grow");
        return p;
    }

    protected JPanel createTotalesPanel() {
        // Subtotal, discount and total are shown right-aligned and read-only; `createContent` sets
        // their values from the header.
        this.subtotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.descuentoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.totalLetraField = GuiUtils.createTextField();
        this.monedaField = GuiUtils.createTextField();
        this.exportacionField = GuiUtils.createTextField();

        subtotalField.setHorizontalAlignment(JTextField.RIGHT);
        descuentoField.setHorizontalAlignment(JTextField.RIGHT);
        totalField.setHorizontalAlignment(JTextField.RIGHT);

        JPanel panelImpuestos =
                new JPanel(
                        new MigLayout("insets 0", "[100!]5[100!]"));

        // Recreated on each call. Inside the loop `subtotalField` is a local variable that shadows
        // the field, so the subtotal field built above is not replaced.
        impuestoFields = new HashMap<>();
        for (int index = 0; index < impuestos.size(); index++) {
            ImpuestoDto imp = impuestos.get(index);
            BigDecimalTextField subtotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
            subtotalField.setHorizontalAlignment(JTextField.RIGHT);
            this.impuestoFields.put(imp.getNombreUnico(), subtotalField);
            panelImpuestos.add(GuiUtils.createSimpleLabel(imp.getNombreUnico()), "right");
            panelImpuestos.add(GuiUtils.setReadOnly(subtotalField), "growx, wrap");
        }
        // The wide first column holds the total-in-words label and field. "skip 1" leaves it empty
        // on the subtotal and discount rows so their labels line up with the tax labels.
        JPanel panelTotales = new JPanel(
                new MigLayout("insets 0", "[400!]0[100!]5[100!]"));
        panelTotales.add(GuiUtils.createSimpleLabel("Subtotal"), "skip 1, right");
        panelTotales.add(GuiUtils.setReadOnly(subtotalField), "growx, wrap");
        panelTotales.add(GuiUtils.createSimpleLabel("Descuento"), "skip 1, right");
        panelTotales.add(GuiUtils.setReadOnly(descuentoField), "growx, wrap");
        panelTotales.add(GuiUtils.createSimpleLabel("Total con Letra"), "left bottom");
        // The tax sub-panel spans the two right columns, listing one labelled field per tax above
        // the total row.
        panelTotales.add(panelImpuestos, "grow, span 2, wrap");
        panelTotales.add(GuiUtils.setReadOnly(totalLetraField), "growx");
        panelTotales.add(GuiUtils.createSimpleLabel("Total"), "right");
        panelTotales.add(GuiUtils.setReadOnly(totalField), "growx, wrap");

        return panelTotales;
    }

    protected void reloadClienteData() {
        // Both combos are rebuilt from scratch. The address combo always starts with a placeholder
        // whose id is 0, which `onConfirm` treats as no address chosen.
        this.regimenClienteCombo.removeAllItems();
        this.domicilioCombo.removeAllItems();
        this.domicilioCombo.addItem(new NamedObject(0, ""));
        int pos = 0;
        if (this.clienteSelector.getValue() != null) {
            // Regimens come from a pipe-separated list. One regimen is auto-selected; with several
            // (e.g. "A|B") or none the selection is null, and `onConfirm` rejects a null regimen.
            List<String> regimenes = FormUtils.splitPipeList(this.clienteSelector.getValue().getRegimenesFiscales());
            regimenes.forEach(e -> this.regimenClienteCombo.addItem(e));
            this.regimenClienteCombo.setSelectedItem(regimenes.size() == 1 ? regimenes.get(0) : null);
            // Addresses of the selected person, ordered by street, exterior number and
            // neighborhood, each passed through `stripPathPrefixes` before display.
            List<DomicilioFiscalDto> domicilios = this.buildContent.findDomiciliosFiscales(
                    CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.persona_id", this.clienteSelector.getValue().getId())}),
                    CollectionUtils.toList(new Order[]{Order.asc("e.calle"), Order.asc("e.exterior"), Order.asc("e.colonia")})
            ).stream().peek(e -> CfdiReportUtils.stripPathPrefixes(e))
                    .collect(Collectors.toList());
            // `pos` is index+1 because of the placeholder at combo index 0. A default address at
            // list index 2 selects combo index 3. With none the placeholder stays selected, and
            // with several the last default wins.
            for (int index = 0; index < domicilios.size(); index++) {
                DomicilioFiscalDto domicilio = domicilios.get(index);
                this.domicilioCombo.addItem(NamedObjectFactory.domicilioNamedObject(domicilio));
                if (domicilio.isPredeterminado()) {
                    pos = index + 1;
                }
            }
        }
        this.domicilioCombo.setSelectedIndex(pos);
    }

    public boolean openDialog() {
        // Returns `showDialog`'s result; the saved record is then available from `getIngreso`.
        return showDialog();
    }

    @SuppressWarnings("unchecked")
    private List<PartidaIngresoDto> getPartidas() {
        List<PartidaIngresoDto> partidas = new ArrayList<>();
        // Sorting is disabled on this table, so walking rows 0..n-1 returns items in the order of
        // the helper's list.
        for (int r = 0; r < partidasTable.getRowCount(); r++) {
            partidas.add((PartidaIngresoDto) partidasTable.getPojoModel().getPojo(r));
        }
        return partidas;
    }

    /**
     * Null unless `onConfirm` finished registering the invoice.
     */
    public IngresoDto getIngreso() {
        return resultado;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onConfirm() {
        // Each required choice is checked in turn; a missing one throws `RuntimeException` with
        // its message before anything is written.
        String rfp = (String) this.regimenPropioCombo.getSelectedItem();
        if (rfp == null) {
            throw new RuntimeException("Requiere asignar el régimen fiscal propio");
        }
        if (this.clienteSelector.getValue() == null) {
            throw new RuntimeException("El cliente es inválido");
        }
        PersonaDto cliente = this.clienteSelector.getValue();

        String regimenCliente = (String) this.regimenClienteCombo.getSelectedItem();
        if (regimenCliente == null) {
            throw new RuntimeException("Requiere asignar el régimen fiscal del cliente");
        }

        NamedObject domicilio = (NamedObject) this.domicilioCombo.getSelectedItem();
        if (domicilio == null) {
            throw new RuntimeException("El domicilio es inválido");
        }

        String usoCliente = (String) this.usoCfdiCombo.getSelectedItem();
        if (usoCliente == null) {
            throw new RuntimeException("El uso del CFDI para el cliente es requerido");
        }
        // Id 0 is the placeholder address. Declining the warning keeps the dialog open and returns
        // before any change to the header.
        if (domicilio.getId() == 0) {
            if (JOptionPane.showConfirmDialog(this,
                    "No se seleccionó ningún domicilio, ¿Continuar?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                setKeepOpen(true);
                return;
            }
        }
        // Person, address, use, payment form, method and conditions are copied from the form into
        // the header; conditions are trimmed to an empty string rather than null.
        this.ingreso.setPersonaId(cliente.getId());
        this.ingreso.setDomicilioId(domicilio.getId());
        this.ingreso.setUso(usoCliente);
        this.ingreso.setFormaPago((String) this.formaPagoCombo.getSelectedItem());
        this.ingreso.setMetodoPago(this.metodoPagoField.getText());
        this.ingreso.setCondicionesPago(StringUtils.trimToEmpty(this.condicionesField.getText()));
        // extra
        JSONObject jsonExtra = VentaJsonUtils.parseJsonOrEmpty(this.ingreso.getExtra());
        jsonExtra.put("rf", rfp);
        jsonExtra.put("rf_rec", regimenCliente);
        jsonExtra.remove("com");
        if (this.comentariosArea.getText().trim().length() > 0) {
            jsonExtra.put("com", this.comentariosArea.getText().trim());
        }
        this.ingreso.setExtra(jsonExtra.toString());

        // A single sale flagged as remision is first passed to `cancelVentaDevolucion`. The sale
        // loaded from the returned id replaces `ventas`, so that sale's id is the one registered
        // below.
        if (this.ventas.size() == 1 && this.ventas.get(0).isRemision()) {
            int facId = this.facturaService.cancelVentaDevolucion(this.ventas.get(0).getId());
            VentaDto venta = this.buildContent.findVenta(FilterBuilders.byId(facId));
            this.ventas = CollectionUtils.toList(new VentaDto[]{venta});
        }

        List<PartidaIngresoDto> partidas = getPartidas();
        // Registration receives the sale ids, the completed header, the table's items and the
        // related CFDIs, and returns the new income id. The stored record is then read back by
        // that id into `resultado`.
        int ingresoId = this.facturaService.registerIngresoCfdi(CollectionUtils.getIds(ventas), this.ingreso, partidas, this.cfdiRelacionados);
        this.resultado = this.buildContent.findIngreso(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", ingresoId)}));
    }
}
