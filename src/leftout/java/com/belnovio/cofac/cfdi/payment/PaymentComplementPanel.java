/*
 * Shows and saves a payment-receipt CFDI, built on the CfdiDialog base. One tab lists the payments
 * received, the documents each payment settles and the taxes of both, with read-only totals
 * beneath them. buildPaymentsPanel creates the tables and total fields. It wires selection so that
 * picking one payment fills the documents and payment-tax tables, and picking one document fills
 * the document-tax table. loadData needs those tables and fields, so it must run after
 * buildPaymentsPanel; it fills paymentsTable from the "pagos" entry of extraData and writes the
 * accumulated totals. savePayments reads the payments back from the table and then creates or
 * updates the record.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cfdi.catalogos.Impuesto;
import com.belnovio.cfdi.catalogos.TipoFactor;
import com.belnovio.cfdi.SatUtil;
import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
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
import com.belnovio.swing.table.model.PojoColumn;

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
 * Overrides the base dialog's payments tab, line-item panel, data loading and saving; the
 * Comprobante and related-CFDI tabs come from inherited builders.
 */
public class PaymentComplementPanel extends CfdiDialog {
    /**
     * The payments table is the master list; the movements table and the two tax tables are detail
     * views that are refilled on every selection change.
     */
    PojoTable paymentsTable, movementsTable, documentTaxesTable, paymentTaxesTable;
    /**
     * Read-only totals across all loaded payments; loadData sets each one to a rounded sum, or to
     * null when no payment added to it.
     */
    BigDecimalTextField retentionIsrField, retentionIvaField, retentionIepsField, baseIva16Field, taxIva16Field, baseIva8Field,
            taxIva8Field, baseIva0Field, taxIva0Field, baseExemptField, totalPaidField;
    int selectedIndex = -1;

    /**
     * Forwards the owner, catalog cache, ingreso, line items, extra-data map, people and
     * currencies to the base dialog, and fills its other slots with null or empty lists.
     */
    public PaymentComplementPanel(Window owner, CatalogoCache catalogoCache, IngresoDto ingreso, List<PartidaIngresoDto> partidas,
                                  Map<String, Object> map, List<PersonaDto> todos, List<String> currencies) {
        super(owner, catalogoCache, ingreso, partidas, map, null, todos, null, Collections.emptyList(), currencies, Collections.emptyList());
    }

    /**
     * Builds the whole dialog content: the payments tab with its four tables and eleven total
     * fields, a tab bar that also holds the inherited Comprobante and related-CFDI panels, and the
     * button row beneath it.
     */
    @Override
    protected JComponent buildPaymentsPanel() {
        {
            List<PojoColumn> columns = new ArrayList<>();
            columns.add(new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", FormatUtils.TimestampSatFormat));
            columns.add(new DefaultPojoColumn("formaPago", "Forma", "Forma de pago"));
            columns.add(new DefaultPojoColumn("moneda", "Moneda"));
            columns.add(new DefaultPojoColumn("tipoCambio", "Cambio", "Tipo de cambio", FormatUtils.MillionFormatSixDigits));
            columns.add(new DefaultPojoColumn("monto", "Monto", "Monto pagado", FormatUtils.MillionFormatSixDigits));
            columns.add(new DefaultPojoColumn("numeroOperacion", "No. Operación"));
            columns.add(new DefaultPojoColumn("cuentaEmisorCuenta", "Cuenta Emisor"));
            columns.add(new DefaultPojoColumn("cuentaEmisorBancoNombre", "Banco Emisor"));
            columns.add(new DefaultPojoColumn("cuentaReceptorCuenta", "Cuenta Destino"));
            columns.add(new DefaultPojoColumn("cuentaReceptorBancoNombre", "Banco Destino"));

            // Multiple-interval selection is allowed, but the detail tables are filled only when
            // exactly one payment row is selected.
            paymentsTable = new PojoTable(PagoIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
            paymentsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            paymentsTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
            paymentsTable.setSortingType(PojoTable.SORTING_DISABLED);
        }
        JScrollPane paymentsScrollPane = new JScrollPane(paymentsTable);
        // JScrollPane puts the table inside a JViewport, so getParent() returns that viewport only
        // after the scroll pane exists; painting it white fills the area below the last row.
        paymentsTable.getParent().setBackground(Color.white);
        {
            // Rows are the payment's movements, one per related document, with its previous
            // balance, amount paid and remaining balance.
            movementsTable = new PojoTable(MovimientoPagoIngresoDto.class, new PojoColumn[]{
                    new DefaultPojoColumn("ingresoUuid", "UUID"),
                    new DefaultPojoColumn("ingresoSerie", "Serie"),
                    new DefaultPojoColumn("ingresoFolio", "Folio"),
                    new DefaultPojoColumn("ingresoMoneda", "MonedaDR"),
                    new DefaultPojoColumn("tipoCambio", "EquivalenciaDR", FormatUtils.PercentNineDecimalsFormat),
                    new DefaultPojoColumn("parcialidad", "Parcialidad"),
                    new DefaultPojoColumn("saldoAnterior", "Saldo Ant.", FormatUtils.MillionFormat),
                    new DefaultPojoColumn("importePagado", "Imp. Pagado", FormatUtils.MillionFormat),
                    new DefaultPojoColumn("saldoInsoluto", "Saldo Ins.", FormatUtils.MillionFormat),
                    new DefaultPojoColumn("objetoImpuesto", "Obj. Imp.")
            }, false, false);
            movementsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            movementsTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
            movementsTable.setSortingType(PojoTable.SORTING_DISABLED);
        }
        JScrollPane movementsScrollPane = new JScrollPane(movementsTable);
        movementsTable.getParent().setBackground(Color.white);
        {
            // Document taxes and payment taxes share the same five columns, because both tables
            // show CfdiImpuestoDto rows.
            documentTaxesTable = new PojoTable(CfdiImpuestoDto.class, new PojoColumn[]{
                    new DefaultPojoColumn("base", "Base", FormatUtils.MillionFormat),
                    new DefaultPojoColumn("siglas", "Impuesto"),
                    new DefaultPojoColumn("tipo", "Tipo"),
                    new DefaultPojoColumn("porcentaje", "Tasa/Cuota", FormatUtils.PercentNineDecimalsFormat),
                    new DefaultPojoColumn("valor", "Importe", FormatUtils.MillionFormat)
            }, false, false);
            documentTaxesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            documentTaxesTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
            documentTaxesTable.setSortingType(PojoTable.SORTING_DISABLED);
        }
        JScrollPane documentTaxesScrollPane = new JScrollPane(documentTaxesTable);
        documentTaxesTable.getParent().setBackground(Color.white);
        {
            paymentTaxesTable = new PojoTable(CfdiImpuestoDto.class, new PojoColumn[]{
                    new DefaultPojoColumn("base", "Base", FormatUtils.MillionFormat),
                    new DefaultPojoColumn("siglas", "Impuesto"),
                    new DefaultPojoColumn("tipo", "Tipo"),
                    new DefaultPojoColumn("porcentaje", "Tasa/Cuota", FormatUtils.PercentNineDecimalsFormat),
                    new DefaultPojoColumn("valor", "Importe", FormatUtils.MillionFormat)
            }, false, false);
            paymentTaxesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            paymentTaxesTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
            paymentTaxesTable.setSortingType(PojoTable.SORTING_DISABLED);
        }
        JScrollPane paymentTaxesScrollPane = new JScrollPane(paymentTaxesTable);
        paymentTaxesTable.getParent().setBackground(Color.white);
        {
            // All eleven fields are made the same way and are later added read-only, so only
            // loadData gives them a value.
            retentionIsrField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            retentionIvaField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            retentionIepsField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            baseIva16Field = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            taxIva16Field = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            baseIva8Field = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            taxIva8Field = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            baseIva0Field = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            taxIva0Field = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            baseExemptField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
            totalPaidField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        }
        // Two equal growing columns: the bold titles go in the first row and the two tax tables
        // fill the second, side by side.
        JPanel pnlImpuestosPartida = new JPanel(new MigLayout("insets 0", "[fill,grow]10[fill,grow]", "[]2[fill,grow]"));
        pnlImpuestosPartida.add(GuiUtils.createBoldLabel("Impuestos del Documento Relacionado Seleccionado"));
        pnlImpuestosPartida.add(GuiUtils.createBoldLabel("Impuestos del Pago Seleccionado"), "wrap");
        pnlImpuestosPartida.add(documentTaxesScrollPane, "grow");
        pnlImpuestosPartida.add(paymentTaxesScrollPane, "grow");
        // Four label/field pairs per row, each field fixed at 120 pixels, plus a trailing column
        // that takes the spare width; the table rows grow and the total rows keep their natural
        // height.
        JPanel pnlComprobante = new JPanel(new MigLayout("insets 10", "[]5[120!] 5 []5[120!] 5 []5[120!] 5 []5[120!]0[fill,grow]", "[]2[fill,grow] 5 []2[fill,grow] 5 [fill,grow] 10 []2[]2[]2[]2[]"));
        pnlComprobante.add(GuiUtils.createBoldLabel("Listado de Pagos Realizados"), "span, al l, wrap");
        pnlComprobante.add(paymentsScrollPane, "span, grow");
        pnlComprobante.add(GuiUtils.createBoldLabel("Documentos del Pago Seleccionado"), "span, al l, wrap");
        pnlComprobante.add(movementsScrollPane, "span, grow");
        pnlComprobante.add(pnlImpuestosPartida, "span, grow");
        pnlComprobante.add(GuiUtils.createBoldLabel("Totales"), "span, al l, wrap");
        // Totals grid, three rows: ISR retention with the IVA 16 base, IVA 16 amount and exempt
        // base; then IVA retention with the IVA 8 pair and the total paid; then IEPS retention
        // with the IVA 0 pair.
        pnlComprobante.add(GuiUtils.createSimpleLabel("Retención ISR"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(retentionIsrField), "growx");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Base IVA 16"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(baseIva16Field), "growx");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Monto IVA 16"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(taxIva16Field), "growx");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Base IVA Exento"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(baseExemptField), "growx, wrap");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Retención IVA"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(retentionIvaField), "growx");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Base IVA 8"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(baseIva8Field), "growx");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Monto IVA 8"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(taxIva8Field), "growx");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Monto Total Pagado"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(totalPaidField), "growx, wrap");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Retención IEPS"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(retentionIepsField), "growx");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Base IVA 0"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(baseIva0Field), "growx");
        pnlComprobante.add(GuiUtils.createSimpleLabel("Monto IVA 0"), "al r");
        pnlComprobante.add(GuiUtils.setReadOnly(taxIva0Field), "growx");
        // Assigns the inherited tabbedPane, so tab order is Comprobante, related CFDIs, then
        // received payments.
        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Comprobante", ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"), buildComprobantePanel(), "Capturar la información del comprobante");
        tabbedPane.addTab("CFDI's Relacionados", ResourceUtils.getImage("com/famfamfam/silk/transmit.png"), buildRelatedCfdisPanel(), "CFDI's relacionados al nuevo CFDI");
        tabbedPane.addTab("Pagos Recibidos", ResourceUtils.getImage("com/famfamfam/silk/money.png"), pnlComprobante, "Capturar los pagos recibidos");
        JPanel pnlContent = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]10[]"));
        pnlContent.add(tabbedPane, "wrap");
        pnlContent.add(buildButtonsPanel(), "grow 0, al center");

        // Listeners are added after all four tables exist, because the handlers touch the detail
        // tables; skipping adjusting events avoids reloading on every step of a drag selection.
        paymentsTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                onPaymentSelected();
            }
        });
        movementsTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                onMovementSelected();
            }
        });
        return pnlContent;
    }

    /**
     * With exactly one payment selected, shows its movements and its grouped taxes; with zero or
     * several selected, empties both tables so no stale detail stays visible.
     */
    private void onPaymentSelected() {
        if (paymentsTable.getSelectedRowCount() == 1) {
            PagoIngresoDto pojo = (PagoIngresoDto) paymentsTable.getSelectedPojo();
            movementsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(pojo.getMovs()));
            // Taxes are shown as returned by AppHelpers.CfdiTaxUtils.groupIngresoTaxesById, the
            // same grouping that loadData uses when summing totals.
            paymentTaxesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(AppHelpers.CfdiTaxUtils.groupIngresoTaxesById(pojo.getImpuestos())));
        } else {
            movementsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
            paymentTaxesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
        // Refreshes the document-tax table right after the movement list is replaced, instead of
        // waiting for a selection event from movementsTable.
        onMovementSelected();
    }

    /**
     * Shows the grouped taxes of the single selected movement; any other selection count leaves
     * the document-tax table empty.
     */
    private void onMovementSelected() {
        if (movementsTable.getSelectedRowCount() == 1) {
            MovimientoPagoIngresoDto pojo = (MovimientoPagoIngresoDto) movementsTable.getSelectedPojo();
            documentTaxesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(AppHelpers.CfdiTaxUtils.groupIngresoTaxesById(pojo.getImpuestos())));
        } else {
            documentTaxesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
    }

    /**
     * Line-item table for the inherited partidasTable field: SAT code and unit, description,
     * quantity, unit cost, amount and tax object, with no selection handling of its own.
     */
    @Override
    protected JPanel buildPartidasPanel() {
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        columns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columns.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo unitario", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("importe", "Importe", "Importe total", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("objetoImpuesto", "Objeto Impuesto"));

        partidasTable = new PojoTable(PartidaIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        partidasTable.setSortingType(PojoTable.SORTING_DISABLED);

        JScrollPane scrollPane = new JScrollPane(partidasTable);
        partidasTable.getParent().setBackground(Color.white);

        // The row asks for at least 150 pixels and then grows with the dialog.
        JPanel pnlContent = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[150,fill,grow]"));
        pnlContent.add(scrollPane, "grow");
        return pnlContent;
    }

    /**
     * Loads the base dialog's data, lists the payments and computes the totals. Every amount goes
     * into a map keyed by total name and is rounded only once, when it is written to a field.
     */
    @Override
    public void loadData() {
        super.loadData();
        // extraData must hold a list under "pagos"; if it is null, the for-each loop below throws
        // a NullPointerException.
        List<PagoIngresoDto> payments = (List<PagoIngresoDto>) extraData.get("pagos");
        paymentsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(payments));
        // Totales por tipo de impuesto
        Map<String, BigDecimal> taxes = new HashMap<>();
        // Adds an amount to the named total in national currency. When isNationalCurrency says the
        // payment is not national, the amount is first multiplied by the payment's exchange rate.
        // For example, a monto of 100 at tipoCambio 17.5 adds 1750, while the same monto in
        // national currency adds 100.
        BiConsumer<String, Pair<PagoIngresoDto, BigDecimal>> consumer = (taxName, pair) -> {
            if (AppHelpers.CurrencyUtils.isNationalCurrency(pair.getLeft().getMoneda(), pair.getLeft().getTipoCambio())) {
                taxes.put(taxName, AppHelpers.CurrencyUtils.sum(taxes.getOrDefault(taxName, NumericUtils.ZERO),
                        pair.getRight()));
            } else {
                taxes.put(taxName, AppHelpers.CurrencyUtils.sum(taxes.getOrDefault(taxName, NumericUtils.ZERO),
                        NumericUtils.bgMuliply(pair.getLeft().getTipoCambio(), pair.getRight())));
            }
        };
        // Each payment contributes its monto to the total paid, then each of its grouped taxes
        // adds to one retention or one IVA transfer bucket.
        for (PagoIngresoDto payment : payments) {
            consumer.accept("MontoTotalPagos", Pair.of(payment, payment.getMonto()));
            // Taxes are grouped with the same helper as the detail tables, so the totals match
            // what the payment-tax table shows.
            for (CfdiImpuestoDto tax : AppHelpers.CfdiTaxUtils.groupIngresoTaxesById(payment.getImpuestos())) {
                // A retention is turned into a Pagos20 Retencion, with each value passed through
                // the SatUtil conversion labelled with its field path. The converted Impuesto key
                // then picks the total.
                if (AppHelpers.CurrencyUtils.isRetencion(tax.getTipo())) {
                    com.belnovio.cfdi.complemento.pagos20.Pago.Impuestos.Retencion retTaxType =
                            new com.belnovio.cfdi.complemento.pagos20.Pago.Impuestos.Retencion();
                    retTaxType.setBase(SatUtil.toImporte(tax.getBase(), "Pagos20.Pago.Impuestos.Retenciones.Base"));
                    retTaxType.setImpuesto(SatUtil.toClave(Impuesto.CATALOGO, tax.getSiglas(), "Pagos20.Pago.Impuestos.Retenciones.Impuesto"));
                    if (AppHelpers.CurrencyUtils.isTasa(tax.getTipo())) {
                        retTaxType.setTipoFactor(TipoFactor.TASA.getName());
                        // For a rate, the stored percentage is divided by 100 before conversion,
                        // so a porcentaje of 16 becomes a TasaOCuota of 0.16; a cuota is used as
                        // stored.
                        retTaxType.setTasaOCuota(SatUtil.toTasaOCuota(NumericUtils.bgDivide(tax.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Pagos20.Pago.Impuestos.Retenciones.TasaOCuota"));
                    } else if (AppHelpers.CurrencyUtils.isCuota(tax.getTipo())) {
                        retTaxType.setTipoFactor(TipoFactor.CUOTA.getName());
                        retTaxType.setTasaOCuota(SatUtil.toTasaOCuota(tax.getPorcentaje(), "Pagos20.Pago.Impuestos.Retenciones.TasaOCuota"));
                    } else {
                        // A retention that is neither rate nor quota stops loadData here. The
                        // payments table is already filled, but no total field is updated, because
                        // the fields are set only after the loop.
                        throw new RuntimeException("Se expecificó un impuesto retenido exento");
                    }
                    retTaxType.setImporte(SatUtil.toImporte(tax.getValor(), "Pagos20.Pago.Impuestos.Retenciones.Importe"));
                    // ISR and IVA have their own retention totals; every other tax key is added to
                    // the IEPS retention total.
                    if (Impuesto.ISR.getName().equals(retTaxType.getImpuesto())) {
                        consumer.accept("TotalRetencionesIsr", Pair.of(payment, tax.getValor()));
                    } else if (Impuesto.IVA.getName().equals(retTaxType.getImpuesto())) {
                        consumer.accept("TotalRetencionesIva", Pair.of(payment, tax.getValor()));
                    } else {
                        consumer.accept("TotalRetencionesIeps", Pair.of(payment, tax.getValor()));
                    }
                } else {
                    // A transfer becomes a Pagos20 Traslado. Only rate and quota transfers get a
                    // TasaOCuota and Importe; anything else is marked exempt with just base and
                    // tax key.
                    com.belnovio.cfdi.complemento.pagos20.Pago.Impuestos.Traslado tsTaxType =
                            new com.belnovio.cfdi.complemento.pagos20.Pago.Impuestos.Traslado();
                    tsTaxType.setBase(SatUtil.toImporte(tax.getBase(), "Pagos20.Pago.Impuestos.Traslados.Base"));
                    tsTaxType.setImpuesto(SatUtil.toClave(Impuesto.CATALOGO, tax.getSiglas(), "Pagos20.Pago.Impuestos.Traslados.Impuesto"));
                    if (AppHelpers.CurrencyUtils.isTasa(tax.getTipo())) {
                        tsTaxType.setTipoFactor(TipoFactor.TASA.getName());
                        tsTaxType.setTasaOCuota(SatUtil.toTasaOCuota(NumericUtils.bgDivide(tax.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Pagos20.Pago.Impuestos.Traslados.TasaOCuota"));
                        tsTaxType.setImporte(SatUtil.toImporte(tax.getValor(), "Pagos20.Pago.Impuestos.Traslados.Importe"));
                    } else if (AppHelpers.CurrencyUtils.isCuota(tax.getTipo())) {
                        tsTaxType.setTipoFactor(TipoFactor.CUOTA.getName());
                        tsTaxType.setTasaOCuota(SatUtil.toTasaOCuota(tax.getPorcentaje(), "Pagos20.Pago.Impuestos.Traslados.TasaOCuota"));
                        tsTaxType.setImporte(SatUtil.toImporte(tax.getValor(), "Pagos20.Pago.Impuestos.Traslados.Importe"));
                    } else {
                        tsTaxType.setTipoFactor(TipoFactor.EXENTO.getName());
                    }
                    // Only IVA transfers are totaled; transfers of other taxes are converted above
                    // but add to no field.
                    if (Impuesto.IVA.getName().equals(tsTaxType.getImpuesto())) {
                        if (AppHelpers.CurrencyUtils.isTasa(tax.getTipo())) {
                            // IVA rate transfers are bucketed by comparing the stored percentage
                            // with AppHelpers.TaxRates.IVA_16 and IVA_8.
                            if (NumericUtils.eq(AppHelpers.TaxRates.IVA_16, tax.getPorcentaje())) {
                                consumer.accept("TotalTrasladosBaseIva16", Pair.of(payment, tax.getBase()));
                                consumer.accept("TotalTrasladosImpuestoIva16", Pair.of(payment, tax.getValor()));
                            } else if (NumericUtils.eq(AppHelpers.TaxRates.IVA_8, tax.getPorcentaje())) {
                                consumer.accept("TotalTrasladosBaseIva8", Pair.of(payment, tax.getBase()));
                                consumer.accept("TotalTrasladosImpuestoIva8", Pair.of(payment, tax.getValor()));
                            } else {
                                // Any other IVA rate, not only an exact zero, goes into the IVA 0
                                // base and amount.
                                consumer.accept("TotalTrasladosBaseIva0", Pair.of(payment, tax.getBase()));
                                consumer.accept("TotalTrasladosImpuestoIva0", Pair.of(payment, tax.getValor()));
                            }
                        } else {
                            // Every IVA transfer that is not a rate, quota as well as exempt, adds
                            // its base to the exempt total; no tax amount is summed for it.
                            consumer.accept("TotalTrasladosBaseIvaExento", Pair.of(payment, tax.getBase()));
                        }
                    }
                }
            }
        }
        // A missing key gives null, so a field stays blank rather than showing zero when no
        // payment had that kind of tax.
        Function<String, BigDecimal> getter = key -> taxes.containsKey(key) ? AppHelpers.CurrencyUtils.round(taxes.get(key)) : null;
        retentionIsrField.setValue(getter.apply("TotalRetencionesIsr"));
        retentionIvaField.setValue(getter.apply("TotalRetencionesIva"));
        retentionIepsField.setValue(getter.apply("TotalRetencionesIeps"));
        baseIva16Field.setValue(getter.apply("TotalTrasladosBaseIva16"));
        taxIva16Field.setValue(getter.apply("TotalTrasladosImpuestoIva16"));
        baseIva8Field.setValue(getter.apply("TotalTrasladosBaseIva8"));
        taxIva8Field.setValue(getter.apply("TotalTrasladosImpuestoIva8"));
        baseIva0Field.setValue(getter.apply("TotalTrasladosBaseIva0"));
        taxIva0Field.setValue(getter.apply("TotalTrasladosImpuestoIva0"));
        baseExemptField.setValue(getter.apply("TotalTrasladosBaseIvaExento"));
        totalPaidField.setValue(getter.apply("MontoTotalPagos"));
    }

    /**
     * Validates the Comprobante data and saves the payments in table row order, together with the
     * line items and the related CFDI UUIDs.
     */
    @Override
    protected void savePayments() {
        validateComprobante();
        // An empty payments table stops the save before any service call.
        if (paymentsTable.getRowCount() == 0) {
            throw new RuntimeException("Debe capturar al menos un pago");
        }
        List<PagoIngresoDto> pagos = new ArrayList<>();
        // Collects the table's rows in model order, so the payments saved are exactly those being
        // shown.
        for (int i = 0; i < paymentsTable.getRowCount(); i++) {
            pagos.add((PagoIngresoDto) paymentsTable.getPojoModel().getPojo(i));
        }
        List uuids = getRelatedCfdis();
        // An id of 0 marks a new record. Storing the id returned by createComplementoPago makes a
        // later save on the same ingreso go to updateComplementoPago instead of creating a second
        // record.
        if (ingreso.getId() == 0) {
            int ingresoId = context.getIngresoService().createComplementoPago(ingreso, partidas, uuids, pagos);
            ingreso.setId(ingresoId);
        } else {
            context.getIngresoService().updateComplementoPago(ingreso, partidas, uuids, pagos);
        }
    }
}
