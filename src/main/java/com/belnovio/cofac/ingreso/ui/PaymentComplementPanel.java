/*
 * Shows a payment-complement income record read-only and computes its payment totals. The record
 * and its extras, including the "pagos" list, come in through the superclass constructor.
 * fillFormFromIngreso loads the payments table from extras and sums their parsed taxes into eleven
 * totals fields. Selecting exactly one payment fills the documents and payment-tax tables, and
 * selecting exactly one document fills the document-tax table; any other selection clears them.
 * onConfirm copies the form into the record and saves it with the payments.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import com.belnovio.cfdi.pagos20.PagoImpuestoTrasladoP;
import com.belnovio.cfdi.pagos20.PagoRetencion20;
import com.belnovio.aux.catalog.TaxFactor;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.Con.Transporte.CatalogCache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Replaces the superclass's content with three tabs: comprobante, related CFDIs and a third tab
 * listing the received payments, their related documents, the taxes of each and the consolidated
 * totals.
 */
public class PaymentComplementPanel extends IngresoPanel {

    // Pagos
    PojoTable<PagoIngresoDto> pagosTable;
    
    // IDoctos
    PojoTable<MovimientoPagoIngresoDto> documentosTable;
    
    // Impuestos
    PojoTable<CfdiImpuestoDto> impuestosDocumentoTable;
    /**
     * The two tax tables share the same five columns but are fed separately, one from the selected
     * related document and one from the selected payment.
     */
    PojoTable<CfdiImpuestoDto> impuestosPagoTable;
    
    // Totales
    BigDecimalTextField retencionIsr;
    /**
     * Each totals field is created in createContent, made read-only when added to the layout, and
     * written only by fillFormFromIngreso; a null value leaves the field empty.
     */
    BigDecimalTextField retencionIva;
    BigDecimalTextField retencionIeps;
    BigDecimalTextField baseIva16;
    BigDecimalTextField montoIva16;
    BigDecimalTextField baseIva8;
    BigDecimalTextField montoIva8;
    BigDecimalTextField baseIva0;
    BigDecimalTextField montoIva0;
    BigDecimalTextField baseIvaExento;
    BigDecimalTextField montoTotalPagado;

    int selectedIndex = -1;

    /**
     * Takes fewer arguments than IngresoPanel, so the superclass slots this panel has no data for
     * are filled with nulls and empty lists.
     */
    public PaymentComplementPanel(Window parent,
                                  CatalogCache cache,
                                  IngresoDto ingreso,
                                  List<PartidaIngresoDto> partidasIniciales,
                                  Map<String, Object> extras,
                                  List<SucursalDto> sucursales,
                                  List<PersonaDto> personas,
                                  List<String> usosCfdis)
    {
        // Collections.EMPTY_LIST is the raw, untyped constant, so it fits any List parameter
        // without a cast but produces an unchecked-conversion warning.
        super(parent, cache, ingreso, partidasIniciales, extras, sucursales, personas,
                null, null, Collections.EMPTY_LIST , usosCfdis, Collections.EMPTY_LIST);
    }

    @Override
    protected JComponent createContent() {
        // The one columns list variable is reassigned four times, once per table; each table
        // copies it into an array before the next reassignment, so later additions never reach an
        // earlier table.
        List<PojoColumn> columns;
        
        columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", CellRendererFactory.of(FormatUtils.TimestampSatFormat)));
        columns.add(new DefaultPojoColumn("formaPago", "Forma", "Forma de pago"));
        columns.add(new DefaultPojoColumn("moneda", "Moneda"));
        columns.add(new DefaultPojoColumn("tipoCambio", "Cambio", "Tipo de cambio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("monto", "Monto", "Monto pagado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("numeroOperacion", "No. Operación"));
        columns.add(new DefaultPojoColumn("cuentaEmisorCuenta", "Cuenta Emisor"));
        columns.add(new DefaultPojoColumn("cuentaEmisorBancoNombre", "Banco Emisor"));
        columns.add(new DefaultPojoColumn("cuentaReceptorCuenta", "Cuenta Destino"));
        columns.add(new DefaultPojoColumn("cuentaReceptorBancoNombre", "Banco Destino"));
        // Sorting is disabled so the view row order matches the model order; onConfirm reads rows
        // by index through the model and relies on that.
        pagosTable = new PojoTable<>(PagoIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        pagosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        pagosTable.setPreferredScrollableViewportSize(new Dimension(120,20));
        pagosTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scrollPagos = new JScrollPane(pagosTable);
        // getParent() only works after the table has been put in the scroll pane, which makes the
        // viewport its parent; painting the viewport white covers the empty area below the last
        // row.
        pagosTable.getParent().setBackground(Color.white);

        columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("ingresoUuid", "UUID"));
        columns.add(new DefaultPojoColumn("ingresoSerie", "Serie"));
        columns.add(new DefaultPojoColumn("ingresoFolio", "Folio"));
        columns.add(new DefaultPojoColumn("ingresoMoneda", "MonedaDR"));
        // The document's tipoCambio property is shown under the EquivalenciaDR header with the
        // nine-decimal percent renderer, unlike the payment's tipoCambio column, which uses the
        // six-digit amount format.
        columns.add(new DefaultPojoColumn("tipoCambio", "EquivalenciaDR", CellRendererFactory.of(FormatUtils.PercentNineDecimalsFormat)));
        columns.add(new DefaultPojoColumn("parcialidad", "Parcialidad"));
        columns.add(new DefaultPojoColumn("saldoAnterior", "Saldo Ant.", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn("importePagado", "Imp. Pagado", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn("saldoInsoluto", "Saldo Ins.", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn("objetoImpuesto", "Obj. Imp."));
        documentosTable = new PojoTable<>(MovimientoPagoIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        documentosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        documentosTable.setPreferredScrollableViewportSize(new Dimension(120,20));
        documentosTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scrollDocumentos = new JScrollPane(documentosTable);
        documentosTable.getParent().setBackground(Color.white);

        columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("base", "Base", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn("siglas", "Impuesto"));
        columns.add(new DefaultPojoColumn("tipo", "Tipo"));
        columns.add(new DefaultPojoColumn("porcentaje", "Tasa/Cuota", CellRendererFactory.of(FormatUtils.PercentNineDecimalsFormat)));
        columns.add(new DefaultPojoColumn("valor", "Importe", CellRendererFactory.of(FormatUtils.MillionFormat)));
        impuestosDocumentoTable = new PojoTable<>(CfdiImpuestoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        impuestosDocumentoTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        impuestosDocumentoTable.setPreferredScrollableViewportSize(new Dimension(120,20));
        impuestosDocumentoTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scrollImpuestosDoc = new JScrollPane(impuestosDocumentoTable);
        impuestosDocumentoTable.getParent().setBackground(Color.white);

        columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("base", "Base", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn("siglas", "Impuesto"));
        columns.add(new DefaultPojoColumn("tipo", "Tipo"));
        columns.add(new DefaultPojoColumn("porcentaje", "Tasa/Cuota", CellRendererFactory.of(FormatUtils.PercentNineDecimalsFormat)));
        columns.add(new DefaultPojoColumn("valor", "Importe", CellRendererFactory.of(FormatUtils.MillionFormat)));
        impuestosPagoTable = new PojoTable<>(CfdiImpuestoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        impuestosPagoTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        impuestosPagoTable.setPreferredScrollableViewportSize(new Dimension(120,20));
        impuestosPagoTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scrollImpuestosPago = new JScrollPane(impuestosPagoTable);
        impuestosPagoTable.getParent().setBackground(Color.white);

        // Totales
        retencionIsr = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        // All eleven totals fields are built with the same arguments, so they share one display
        // format.
        retencionIva = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        retencionIeps = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        baseIva16 = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        montoIva16 = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        baseIva8 = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        montoIva8 = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        baseIva0 = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        montoIva0 = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        baseIvaExento = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        montoTotalPagado = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);

        // Two equal growing columns separated by 10 px; the first row holds the two headings and
        // the second the two tax tables, because the second heading ends with "wrap".
        JPanel panelImpuestos = new JPanel(new MigLayout(
            "insets 0", 
            "[fill,grow]10[fill,grow]",
            "[]2[fill,grow]"));
        panelImpuestos.add(GuiUtils.createBoldLabel("Impuestos del Documento Relacionado Seleccionado"));
        panelImpuestos.add(GuiUtils.createBoldLabel("Impuestos del Pago Seleccionado"), "wrap");
        panelImpuestos.add(scrollImpuestosDoc, "grow");
        panelImpuestos.add(scrollImpuestosPago, "grow");
        
        // Four label/field pairs per row, each field fixed at 120 px, plus a trailing growing
        // column that absorbs spare width; the first three growing rows hold the payments table,
        // the documents table and the tax panel, and the last rows hold the totals.
        JPanel panelPagos = new JPanel(new MigLayout(
            "insets 10", 
            "[]5[120!] 5 []5[120!] 5 []5[120!] 5 []5[120!]0[fill,grow]",
            "[]2[fill,grow] 5 []2[fill,grow] 5 [fill,grow] 10 []2[]2[]2[]2[]"));
        // Components with "span" take a whole row, so headings and tables stretch across all nine
        // columns and are not split into the label/field grid.
        panelPagos.add(GuiUtils.createBoldLabel("Listado de Pagos Realizados"), "span, al l, wrap");
        panelPagos.add(scrollPagos, "span, grow");
        panelPagos.add(GuiUtils.createBoldLabel("Documentos del Pago Seleccionado"), "span, al l, wrap");
        panelPagos.add(scrollDocumentos, "span, grow");
        panelPagos.add(panelImpuestos, "span, grow");
        panelPagos.add(GuiUtils.createBoldLabel("Totales"), "span, al l, wrap");
        // The totals grid has three rows. The first two hold four pairs each and end with "wrap";
        // the third holds only three pairs, leaving its last slot empty.
        panelPagos.add(GuiUtils.createSimpleLabel("Retención ISR"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(retencionIsr), "growx");
        panelPagos.add(GuiUtils.createSimpleLabel("Base IVA 16"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(baseIva16), "growx");
        panelPagos.add(GuiUtils.createSimpleLabel("Monto IVA 16"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(montoIva16), "growx");
        panelPagos.add(GuiUtils.createSimpleLabel("Base IVA Exento"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(baseIvaExento), "growx, wrap");
        panelPagos.add(GuiUtils.createSimpleLabel("Retención IVA"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(retencionIva), "growx");
        panelPagos.add(GuiUtils.createSimpleLabel("Base IVA 8"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(baseIva8), "growx");
        panelPagos.add(GuiUtils.createSimpleLabel("Monto IVA 8"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(montoIva8), "growx");
        panelPagos.add(GuiUtils.createSimpleLabel("Monto Total Pagado"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(montoTotalPagado), "growx, wrap");
        panelPagos.add(GuiUtils.createSimpleLabel("Retención IEPS"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(retencionIeps), "growx");
        panelPagos.add(GuiUtils.createSimpleLabel("Base IVA 0"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(baseIva0), "growx");
        panelPagos.add(GuiUtils.createSimpleLabel("Monto IVA 0"), "al r");
        panelPagos.add(GuiUtils.setReadOnly(montoIva0), "growx");

        // tabs is inherited from IngresoPanel; its first two tabs are built by superclass methods,
        // and this class adds only the payments tab.
        tabs = new JTabbedPane();
        tabs.addTab("Comprobante", ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"), buildComprobanteTab(), "Capturar la información del comprobante");
        tabs.addTab("CFDI's Relacionados", ResourceUtils.getImage("com/famfamfam/silk/transmit.png"), buildRelacionadosTab(), "CFDI's relacionados al nuevo CFDI");
        tabs.addTab("Pagos Recibidos", ResourceUtils.getImage("com/famfamfam/silk/money.png"), panelPagos, "Capturar los pagos recibidos");

        JPanel panelPrincipal = new JPanel(new MigLayout(
            "insets 10", 
            "[fill,grow]", 
            "[fill,grow]10[]"));
        panelPrincipal.add(tabs, "wrap");
        // "grow 0" keeps the accept/cancel panel at its preferred size, centred below the tabs,
        // instead of stretching across the growing column.
        panelPrincipal.add(createAcceptCancelPanel(), "grow 0, al center");

        // Refreshes only once the selection has settled, so a mouse drag over several rows does
        // not re-parse taxes and replace data sources on every intermediate change.
        pagosTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
                onIneToggled();
        });

        // Same filter for the documents table; a settled selection change refreshes the
        // document-tax table.
        documentosTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) 
                onIneProcesoChanged();
        });
        
        return panelPrincipal;
    }

    /**
     * Only a single selected payment is drilled into; with none, or with several selected, both
     * dependent tables are cleared rather than showing one of the rows.
     */
    private void onIneToggled() {
        if (pagosTable.getSelectedRowCount() == 1) {
            PagoIngresoDto selectedDto = pagosTable.getSelectedPojo();
            documentosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(selectedDto.getMovs()));
            // The payment's impuestos value is parsed into CfdiImpuestoDto rows on every selection
            // change; nothing here caches the parsed list.
            impuestosPagoTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(TaxUtils.parseTaxListJson(selectedDto.getImpuestos())));
        } else {
            documentosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(Collections.emptyList()));
            impuestosPagoTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(Collections.emptyList()));
        }
        // Called directly after the documents table gets a new data source, so the document-tax
        // table is recomputed from the documents table's current selection instead of waiting on a
        // selection event from the data-source swap.
        onIneProcesoChanged();
    }

    /**
     * Same single-row rule one level down: exactly one selected document shows its parsed taxes,
     * and anything else empties the table.
     */
    private void onIneProcesoChanged() {
        if (documentosTable.getSelectedRowCount() == 1) {
            MovimientoPagoIngresoDto selectedDto = documentosTable.getSelectedPojo();
            impuestosDocumentoTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(TaxUtils.parseTaxListJson(selectedDto.getImpuestos())));
        } else {
            impuestosDocumentoTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(Collections.emptyList()));
        }
    }

    /**
     * Overrides the superclass version with a read-only items table that has these seven columns,
     * fixed row order and multi-row selection.
     */
    @Override
    protected JPanel buildPartidasTab() {
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        columns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columns.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("importe", "Importe", "Importe total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("objetoImpuesto", "Objeto Impuesto"));
        partidasTable = new PojoTable<>(PartidaIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidasTable.setPreferredScrollableViewportSize(new Dimension(120,20));
        partidasTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane pane = new JScrollPane(partidasTable);
        partidasTable.getParent().setBackground(Color.white);
        // The single row starts at 150 px and grows with the available height.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[150,fill,grow]"));
        panel.add(pane, "grow");
        return panel;
    }

    /**
     * The superclass fills the common fields first; then the "pagos" entry of extras feeds both
     * the payments table and the totals. That entry must be a List of PagoIngresoDto, or the cast
     * or the loop below fails.
     */
    @Override
    public void fillFormFromIngreso() {
        super.fillFormFromIngreso();
        List<PagoIngresoDto> pagos = (List<PagoIngresoDto>)extras.get("pagos");
        pagosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(pagos));
        
        // Calculation of totals
        Map<String, BigDecimal> mapVal = new HashMap<>();
        // Amounts not taken as they are get multiplied by the payment's exchange rate
        BiConsumer<String, Pair<PagoIngresoDto, BigDecimal>> sum = (key, val) -> {
            // Each bucket starts at ZERO through getOrDefault. For example, a payment with
            // tipoCambio 17.5 and monto 100 adds 1750 to MontoTotalPagos when isPesoAmount is
            // false, and adds 100 when it is true.
            if (CfdiReportUtils.isPesoAmount(val.getLeft().getMoneda(), val.getLeft().getTipoCambio())) {
                mapVal.put(key, CfdiReportUtils.sumAmounts(mapVal.getOrDefault(key, NumericUtils.ZERO), val.getRight()));
            } else {
                mapVal.put(key, CfdiReportUtils.sumAmounts(mapVal.getOrDefault(key, NumericUtils.ZERO), NumericUtils.bgMuliply(val.getLeft().getTipoCambio(), val.getRight())));
            }
        };
        
        // Every payment adds its monto to MontoTotalPagos whether or not it carries any taxes.
        for (PagoIngresoDto pago : pagos) {
            sum.accept("MontoTotalPagos", Pair.of(pago, pago.getMonto()));
            // Each parsed tax takes one of two branches: taxes that isRetencionType accepts build
            // a PagoRetencion20, and all others build a PagoImpuestoTrasladoP.
            List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(pago.getImpuestos());
            for (CfdiImpuestoDto impuesto : impuestos) {
                if (CfdiReportUtils.isRetencionType(impuesto.getTipo())) {
                    PagoRetencion20 tt = new PagoRetencion20();
                    tt.setBase(ConstantsHolder.formatAmount(impuesto.getBase(), "Pagos20.Pago.Impuestos.Retenciones.Base"));
                    // The code that goes into tt, the value returned by validateCatalog for the
                    // tax's siglas, is what the ISR/IVA comparison below uses to pick the bucket.
                    tt.setImpuesto(ConstantsHolder.validateCatalog(TaxTypeCatalog.catalog, impuesto.getSiglas(), "Pagos20.Pago.Impuestos.Retenciones.Impuesto"));
                    if (CfdiReportUtils.isTrasladoOrRetension(impuesto.getTipo())) {
                        tt.setTipoFactor(TaxFactor.RATE.getName());
                        // Rate taxes store porcentaje as a percent, so it is divided by 100 before
                        // formatting, for example 16 becomes 0.16. Cuota taxes, below, pass
                        // porcentaje through unchanged.
                        tt.setTasaOCuota(ConstantsHolder.formatRate(NumericUtils.bgDivide(impuesto.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Pagos20.Pago.Impuestos.Retenciones.TasaOCuota"));
                    } else if (CfdiReportUtils.isCuotaTaxType(impuesto.getTipo())) {
                        tt.setTipoFactor(TaxFactor.FEE.getName());
                        tt.setTasaOCuota(ConstantsHolder.formatRate(impuesto.getPorcentaje(), "Pagos20.Pago.Impuestos.Retenciones.TasaOCuota"));
                    } else {
                        // A retention that is neither rate nor cuota throws, which aborts the
                        // whole fill, so no totals field is set for any payment.
                        throw new RuntimeException("Se expecificó un impuesto retenido exento");
                    }
                    tt.setImporte(ConstantsHolder.formatAmount(impuesto.getValor(), "Pagos20.Pago.Impuestos.Retenciones.Importe"));

                    // Retentions whose code is not ISR or IVA all land in the IEPS bucket.
                    if (TaxTypeCatalog.isr.getName().equals(tt.getImpuesto())) {
                        sum.accept("TotalRetencionesIsr", Pair.of(pago, impuesto.getValor()));
                    } else if (TaxTypeCatalog.iva.getName().equals(tt.getImpuesto())) {
                        sum.accept("TotalRetencionesIva", Pair.of(pago, impuesto.getValor()));
                    } else {
                        sum.accept("TotalRetencionesIeps", Pair.of(pago, impuesto.getValor()));
                    }
                } else {
                    // Transferred taxes mirror the retention branch, but an exempt tax is allowed
                    // here: it gets only the EXEMPT factor, with no rate or importe.
                    PagoImpuestoTrasladoP tt = new PagoImpuestoTrasladoP();
                    tt.setBaseP(ConstantsHolder.formatAmount(impuesto.getBase(), "Pagos20.Pago.Impuestos.Traslados.Base"));
                    tt.setImpuesto(ConstantsHolder.validateCatalog(TaxTypeCatalog.catalog, impuesto.getSiglas(), "Pagos20.Pago.Impuestos.Traslados.Impuesto"));
                    if (CfdiReportUtils.isTrasladoOrRetension(impuesto.getTipo())) {
                        tt.setTipoFactorP(TaxFactor.RATE.getName());
                        tt.setTasaOCuota(ConstantsHolder.formatRate(NumericUtils.bgDivide(impuesto.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Pagos20.Pago.Impuestos.Traslados.TasaOCuota"));
                        tt.setImporte(ConstantsHolder.formatAmount(impuesto.getValor(), "Pagos20.Pago.Impuestos.Traslados.Importe"));
                    } else if (CfdiReportUtils.isCuotaTaxType(impuesto.getTipo())) {
                        tt.setTipoFactorP(TaxFactor.FEE.getName());
                        tt.setTasaOCuota(ConstantsHolder.formatRate(impuesto.getPorcentaje(), "Pagos20.Pago.Impuestos.Traslados.TasaOCuota"));
                        tt.setImporte(ConstantsHolder.formatAmount(impuesto.getValor(), "Pagos20.Pago.Impuestos.Traslados.Importe"));
                    } else {
                        tt.setTipoFactorP(TaxFactor.EXEMPT.getName());
                    }
                    
                    // Only IVA transfers reach the totals; transferred taxes with any other code
                    // are formatted above but not added to any bucket.
                    if (TaxTypeCatalog.iva.getName().equals(tt.getImpuesto())) {
                        if (CfdiReportUtils.isTrasladoOrRetension(impuesto.getTipo())) {
                            // Rate IVA is split by porcentaje: 16 and 8 have their own base and
                            // amount buckets, and any other rate, including 0, is added to the 0
                            // buckets.
                            if (NumericUtils.eq(CatalogConstants.sixteen, impuesto.getPorcentaje())) {
                                sum.accept("TotalTrasladosBaseIva16", Pair.of(pago, impuesto.getBase()));
                                sum.accept("TotalTrasladosImpuestoIva16", Pair.of(pago, impuesto.getValor()));
                            } else if (NumericUtils.eq(CatalogConstants.eight, impuesto.getPorcentaje())) {
                                sum.accept("TotalTrasladosBaseIva8", Pair.of(pago, impuesto.getBase()));
                                sum.accept("TotalTrasladosImpuestoIva8", Pair.of(pago, impuesto.getValor()));
                            } else {
                                sum.accept("TotalTrasladosBaseIva0", Pair.of(pago, impuesto.getBase()));
                                sum.accept("TotalTrasladosImpuestoIva0", Pair.of(pago, impuesto.getValor()));
                            }
                        } else {
                            // IVA transfers that are not rate-based add only their base to the
                            // exempt bucket; their valor is not totaled anywhere.
                            sum.accept("TotalTrasladosBaseIvaExento", Pair.of(pago, impuesto.getBase()));
                        }
                    }
                }
            }
        }

        // A key that was never summed yields null, so its field stays blank rather than showing
        // 0.00; round2 is applied once per total, after all payments have been summed.
        Function<String, BigDecimal> get = key -> (mapVal.containsKey(key) ? CfdiReportUtils.round2(mapVal.get(key)) : null);
        retencionIsr.setValue(get.apply("TotalRetencionesIsr"));
        retencionIva.setValue(get.apply("TotalRetencionesIva"));
        retencionIeps.setValue(get.apply("TotalRetencionesIeps"));
        baseIva16.setValue(get.apply("TotalTrasladosBaseIva16"));
        montoIva16.setValue(get.apply("TotalTrasladosImpuestoIva16"));
        baseIva8.setValue(get.apply("TotalTrasladosBaseIva8"));
        montoIva8.setValue(get.apply("TotalTrasladosImpuestoIva8"));
        baseIva0.setValue(get.apply("TotalTrasladosBaseIva0"));
        montoIva0.setValue(get.apply("TotalTrasladosImpuestoIva0"));
        baseIvaExento.setValue(get.apply("TotalTrasladosBaseIvaExento"));
        montoTotalPagado.setValue(get.apply("MontoTotalPagos"));
    }

    /**
     * The form is copied into ingreso before the payments check, so when the check throws, ingreso
     * already holds the edited values but nothing has been saved.
     */
    @Override
    protected void onConfirm() {
        applyFormToIngreso();

        // At least one payment row is required; an empty payments table stops the save with this
        // message.
        if (pagosTable.getRowCount() == 0) {
            throw new RuntimeException("Debe capturar al menos un pago");
        }

        // Rows are gathered by model index, which matches the on-screen order because sorting is
        // disabled on this table.
        List<PagoIngresoDto> pagos = new ArrayList<>();
        for (int i = 0; i < pagosTable.getRowCount(); i++) {
            pagos.add(pagosTable.getPojoModel().getPojo(i));
        }
        
        // Kept as a raw List and passed through unchanged to both service calls.
        List relacionados = getRelacionadosDtos();
        
        // An id of 0 marks a record not yet stored. The id returned by the save is written back,
        // so a later confirm on the same record takes the update branch instead of inserting it
        // again.
        if (ingreso.getId() == 0) {
            int id = ingresoService.getLookupService().saveIngresoPagos(ingreso, partidasIniciales, relacionados, pagos);
            ingreso.setId(id);
        } else {
            ingresoService.getLookupService().updateIngresoPagos(ingreso, partidasIniciales, relacionados, pagos);
        }
    }
}
