/*
 * Form dialog that records a cash entry or exit for one cash box: an amount, a payment form and
 * notes, saved through saveVentaMovimientos, with the new id kept for getResultId. When the box's
 * tipo is 1 and the movement is "Entrada", it adds a client-payment section with a checkbox, a
 * client autocomplete, a receivables table and a total balance label. Picking a client loads that
 * client's open receivables, oldest first, and the entered amount is spread over them in that
 * order. The user can then adjust any row by double click or with AsignarMontoAction. On confirm,
 * the per-row amounts must add up exactly to the total before anything is saved.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDetalleDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.Con.dialogs2.AmountCaptureDialog;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class IngresoCajaDialog extends FormDialog {

    CatalogoDao ventaCajaService;
    RecordService movimientoService;
    VentaCajaDto ventaCaja;
    String tipoMovimiento;
    /**
     * When true and the client section exists, the entry is forced to be a client payment and the
     * checkbox is locked.
     */
    boolean clienteRequerido;
    BigDecimalTextField importeField;
    JComboBox formaPagoCombo;
    JTextField observacionesField;
    /**
     * abonoCheck, clienteSelector, cuentasTable and saldoTotalLabel are created only when the
     * client section is built; otherwise they stay null.
     */
    JCheckBox abonoCheck;
    AutoCompletePanel<PersonaDto> clienteSelector;
    PojoTable cuentasTable;
    JLabel saldoTotalLabel;
    PersonaSelectDialog detalleCallback;

    /**
     * Holds the id returned by saveVentaMovimientos; it stays 0 until onConfirm saves
     * successfully.
     */
    int resultId;

    public IngresoCajaDialog(java.awt.Window parent, CatalogoDao ventaCajaService,
            RecordService movimientoService, VentaCajaDto ventaCaja,
            String tipoMovimiento, boolean clienteRequerido) {
        super(parent);
        this.ventaCajaService = ventaCajaService;
        this.movimientoService = movimientoService;
        this.ventaCaja = ventaCaja;
        this.tipoMovimiento = tipoMovimiento;
        this.clienteRequerido = clienteRequerido;
        setTitle("title");
        setFormTitle("displayName");
        setFormDescription("Los campos con asteriscos (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        importeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        formaPagoCombo = GuiUtils.createAutocompletionComboBox();
        observacionesField = GuiUtils.createTextField();
        // Five payment forms are offered in this order. onConfirm sends the selected description
        // text as the payment form.
        formaPagoCombo.addItem(PaymentFormCatalog.cash.getDescription());
        formaPagoCombo.addItem(PaymentFormCatalog.nominativeCheck.getDescription());
        formaPagoCombo.addItem(PaymentFormCatalog.electronicFundsTransfer.getDescription());
        formaPagoCombo.addItem(PaymentFormCatalog.creditCard.getDescription());
        formaPagoCombo.addItem(PaymentFormCatalog.debitCard.getDescription());
        boolean addCliente = false;
        // The client section is built only for box tipo 1 with the Entrada movement type, and
        // addCliente drives all later layout and wiring.
        if (1 == ventaCaja.getTipo() && "Entrada".equals(tipoMovimiento)) {
            addCliente = true;
            // Loads every person flagged as a client, sorted by name, for the autocomplete.
            List<PersonaDto> pojos = ventaCajaService.findPersonas(
                    FilterBuilders.eq("e.cliente", Boolean.TRUE),
                    CollectionUtils.toList(Order.asc("e.nombre")),
                    -1, -1
            );
            abonoCheck = GuiUtils.createCheckBox("La entrada es por pago de abono del cliente");

            PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("rfc", "RFC").setSize("120"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("500")
            };
            clienteSelector = new AutoCompletePanel<PersonaDto>(PersonaDto.class, pojos, columns, new PersonaTextProvider(this));

            // Column order matters: CuentaSaldoColorer tests column index 4, which is saldoMxn
            // (Monto a Pagar).
            cuentasTable = new PojoTable(CuentaPorCobrarDto.class, new PojoColumn[]{
                new DefaultPojoColumn("concepto", "Concepto"),
                new DefaultPojoColumn("total", "Total", "Importe total de la cuenta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("pagado", "Pagado", "Importe que se ha abonado a la cuenta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("saldo", "Saldo", "Importe pendiente por saldar", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("saldoMxn", "Monto a Pagar", "Importe que se va a cubrir", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            }, false, false);
            // Sorting is disabled so the rows stay in the loaded date order that distribuirImporte
            // walks through.
            cuentasTable.setSortingType(PojoTable.SORTING_DISABLED);
            cuentasTable.setCellColorer(new CuentaSaldoColorer(this));
            saldoTotalLabel = GuiUtils.createColoredBoldSizedLabel("0.00", java.awt.Color.blue, 18);
        }
        //create panel
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!]0[400!]"));
        panel.add(GuiUtils.createBoldLabel("Importe (*)"), "al r");
        panel.add(importeField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "al r");
        panel.add(formaPagoCombo, "span, wrap");
        panel.add(GuiUtils.createSimpleLabel("Observaciones"), "al r");
        panel.add(observacionesField, "span, growx, wrap 15");

        if (addCliente) {
            panel.add(this.abonoCheck, "skip 1, wrap");
            panel.add(GuiUtils.createSimpleLabel("Cliente"), "al r");
            panel.add(this.clienteSelector, "span, growx, wrap");
            panel.add(GuiUtils.createButton(new AsignarMontoAction(this)), "skip 1, wrap");
            JScrollPane p = new JScrollPane(cuentasTable);
            // The table's parent is the viewport only after the JScrollPane wraps it, so this line
            // must follow the scroll pane's creation.
            cuentasTable.getParent().setBackground(java.awt.Color.WHITE);
            panel.add(p, "span, h 150!, grow");
            JPanel p2 = new JPanel(new MigLayout("insets 0", "[430!]6[fill,grow]"));
            p2.add(GuiUtils.createBoldSizedLabel("Saldo Total:", 18), "r");
            p2.add(this.saldoTotalLabel, "growx");
            panel.add(p2, "span, grow 15");
        }
        panel.add(createAcceptCancelPanel(), "span, al c");
        //bind enter keys
        bindEnterNavigation(importeField, formaPagoCombo);
        bindEnterNavigation((JComponent) formaPagoCombo.getEditor().getEditorComponent(), observacionesField);
        if (addCliente) {
            bindEnterNavigation(observacionesField, abonoCheck);
            bindEnterNavigation(abonoCheck, clienteSelector.getSearchField());
            bindEnterNavigation(clienteSelector.getSearchField(), getAcceptButton());
        } else {
            bindEnterNavigation(observacionesField, getAcceptButton());
        }
        if (addCliente) {
            // Any change to the amount redistributes it over the loaded receivables, which
            // overwrites amounts the user captured by hand.
            importeField.addUserInputListener(c -> {
                distribuirImporte();
            });
            abonoCheck.addActionListener(e -> {
                toggleAbono();
            });
            clienteSelector.addPropertyChangeListener(
                    "elemento",
                    e -> {
                        cargarCuentas();
                    }
            );
            // The selector starts disabled; toggleAbono enables it when the checkbox is ticked.
            clienteSelector.setEnabled(false);
            cuentasTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, e -> {
                capturarPagado();
            });
            // A required client ticks and locks the checkbox, then calls toggleAbono directly
            // because setSelected does not fire the action listener.
            if (clienteRequerido) {
                abonoCheck.setEnabled(false);
                abonoCheck.setSelected(true);
                toggleAbono();
            }
        }
        addCloseListener(importeField);
        return panel;
    }

    /**
     * Spreads the entered amount greedily over the table rows in order, setting each row's
     * saldoMxn. A row gets its full saldo while the remainder exceeds it; otherwise it gets the
     * whole remainder, and later rows get zero. For example, 150 over saldos 100, 80 and 30 gives
     * 100, 50 and 0.
     */
    private void distribuirImporte() {
        BigDecimal restante = NumericUtils.safeBg(importeField.getValue());
        // A negative amount is treated as zero, which sets every row to zero.
        if (NumericUtils.ltZero(restante)) {
            restante = NumericUtils.ZERO;
        }
        for (int i = 0; i < this.cuentasTable.getRowCount(); i++) {
            CuentaPorCobrarDto c = (CuentaPorCobrarDto) cuentasTable.getPojoModel().getPojo(i);
            if (NumericUtils.gt(restante, c.getSaldo())) {
                c.setSaldoMxn(c.getSaldo());
                restante = NumericUtils.bgDel(restante, c.getSaldo());
            } else {
                c.setSaldoMxn(restante);
                restante = NumericUtils.ZERO;
            }
            // Writes the updated row back into the model at the same index.
            cuentasTable.getPojoModel().replacePojo(c, i);
        }
    }

    /**
     * Unticking clears the chosen client and empties the table. Ticking only enables the selector
     * so a client can be picked.
     */
    private void toggleAbono() {
        boolean v = this.abonoCheck.isSelected();
        if (!v) {
            this.clienteSelector.select(null);
            this.cuentasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
        }
        this.clienteSelector.setEnabled(v);
    }

    /**
     * Reloads the receivables for the selected client and refreshes the total balance label. With
     * no client, it empties the table and shows 0.00.
     */
    private void cargarCuentas() {
        if (this.clienteSelector.getValue() != null) {
            PersonaDto p = this.clienteSelector.getValue();
            // Only the client's accounts that are not Cancelada, are tied to a sale and still have
            // pagado below total, ordered by ascending fecha.
            List<CuentaPorCobrarDto> pojos = this.ventaCajaService.findCuentasPorCobrar(
                    CollectionUtils.toList(
                            FilterFactory.eq("e.cliente_id", p.getId()),
                            FilterFactory.notEq("e.status", "Cancelada"), FilterFactory.notNull("e.venta_id"),
                            FilterFactory.ltOp("e.pagado", "e.total")
                    ),
                    CollectionUtils.toList(Order.asc("e.fecha")),
                    -1,
                    -1
            );
            this.cuentasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(pojos));
            // Redistributing right after loading applies an amount that was typed before the
            // client was chosen.
            distribuirImporte();
            // The label sums every loaded saldo, not the amounts to pay; saldos 100 and 80 show
            // 180 whatever the entered amount.
            BigDecimal saldo = pojos.stream().map(c -> c.getSaldo()).reduce(NumericUtils.ZERO, (i, v) -> NumericUtils.bgAdd(i, v));
            this.saldoTotalLabel.setText(FormatUtils.MillionFormatSixDigits.format(saldo));
        } else {
            this.cuentasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
            this.saldoTotalLabel.setText("0.00");
        }
    }

    public int getResultId() {
        return resultId;
    }

    @Override
    public void onConfirm() {
        BigDecimal importe = NumericUtils.safeBg(importeField.getValue());
        // Zero and negative amounts are rejected.
        if (NumericUtils.lteZero(importe)) {
            throw new RuntimeException("El importe debe ser mayor que cero");
        }
        String formaPago = (String) formaPagoCombo.getSelectedItem();
        if (formaPago == null) {
            throw new RuntimeException("La forma de pago es inválida");
        }
        // These defaults are sent when the entry is not a client payment: client id 0 and no
        // detail list.
        int clienteId = 0;
        List<VentaMovimientoDetalleDto> detalles = null;
        // abonoCheck is null when the client section was never built, so plain entries and exits
        // skip this block.
        if (this.abonoCheck != null && this.abonoCheck.isSelected()) {
            if (this.clienteSelector.getValue() == null) {
                throw new RuntimeException("Debe seleccionar un cliente cuando el ingreso sea por pago al crédito");
            }
            clienteId = this.clienteSelector.getValue().getId();
            detalles = new ArrayList<>();
            BigDecimal pagado = NumericUtils.ZERO;
            for (int i = 0; i < this.cuentasTable.getRowCount(); i++) {
                CuentaPorCobrarDto cxc = (CuentaPorCobrarDto) this.cuentasTable.getPojoModel().getPojo(i);
                // Only rows with a positive amount to pay become details, each linking the sale id
                // to that amount.
                if (NumericUtils.gtZero(cxc.getSaldoMxn())) {
                    VentaMovimientoDetalleDto d = new VentaMovimientoDetalleDto();
                    d.setVentaId(cxc.getVentaId());
                    d.setImporte(cxc.getSaldoMxn());
                    detalles.add(d);
                    pagado = NumericUtils.bgAdd(pagado, cxc.getSaldoMxn());
                }
            }
            // The total must equal the sum of the details exactly. For example, amount 150 with
            // row amounts 100 and 40 sums to 140 and is rejected.
            if (NumericUtils.ne(importe, pagado)) {
                throw new RuntimeException("El importe pagado: " + FormUtils.formatAmount(importe)
                        + ", no es igual a la sumatoria de importes pagados en cada venta: "
                        + FormUtils.formatAmount(pagado)
                );
            }
        }
        // Notes are trimmed before saving, and resultId is set only when the save returns.
        this.resultId = this.movimientoService.saveVentaMovimientos(
                ventaCaja.getId(), tipoMovimiento, importe,
                formaPago, observacionesField.getText().trim(),
                clienteId, detalles
        );
    }

    /**
     * Opens an amount dialog prefilled with the selected account's current amount to pay. If the
     * user accepts, it stores the new amount on that row and clears the selection. It is reached
     * from the table's double click and from AsignarMontoAction. An amount above the balance is
     * accepted here and then shown in red by CuentaSaldoColorer.
     */
    final void capturarPagado() {
        CuentaPorCobrarDto sel = (CuentaPorCobrarDto) this.cuentasTable.getSelectedPojo();
        AmountCaptureDialog dlg = new AmountCaptureDialog(
                this, "Pagado",
                9,
                6,
                FormatUtils.MillionFormatSixDigits, false, true
        );
        dlg.setTitle("Capturar Pagado");
        dlg.setFormTitle("Capturar Pagado");
        dlg.setFormDescription("Indique el monto pagado");
        if (dlg.showWithAmount(sel.getSaldoMxn())) {
            sel.setSaldoMxn(dlg.getAmount());
            // Clearing the selection also disables AsignarMontoAction through its selection
            // listener.
            this.cuentasTable.clearSelection();
        }
    }
}
