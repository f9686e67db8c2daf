/*
 * Records a cash movement of an amount and payment method against a sale. For tipo "Entrada" on a
 * sale of type 1, the dialog can also split that amount over a chosen client's open receivables.
 * createPanel always builds the amount, method and notes inputs, but it builds the credit controls
 * only in that case and leaves their fields null otherwise. Editing the amount spreads it again
 * over the client's accounts in table order, and a double-click or AsignarMontoAction lets the
 * user overwrite one account's share. guardarPago validates the input, saves through pagoService
 * and keeps the new id in pagoId.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.gui.modules.input.MontoCapturaDialog;
import com.belnovio.cofac.dialogs.ClientPickerDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDetalleDto;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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

public class IngresoCajaDialog extends BaseDialog {

    /**
     * Read side: supplies the client list and the chosen client's open receivables.
     */
    DataService cajaService;
    /**
     * Write side: guardarPago saves the payment and its per-sale details through it.
     */
    CrudFacade pagoService;
    VentaCajaDto venta;
    /**
     * Passed straight to the save call; only "Entrada" together with a type-1 sale enables the
     * credit controls.
     */
    String tipo;
    /**
     * When true, the credit controls open with the abono box checked and locked, so a client must
     * be chosen.
     */
    boolean seleccionarCliente;

    BigDecimalTextField importe;
    JComboBox formaPago;
    JTextField observaciones;
    /**
     * This field and the next three are created only when the dialog allows paying receivables.
     * They stay null otherwise, and guardarPago checks for that through abonoCheck.
     */
    JCheckBox abonoCheck;
    EntityChooserPanel<PersonaDto> clienteSelector;
    PojoTable cuentasTable;
    JLabel saldoTotalLabel;
    ClientPickerDialog dialogHelper;

    public IngresoCajaDialog(Window parent, DataService cajaService, CrudFacade pagoService, VentaCajaDto venta, String tipo, boolean seleccionarCliente) {
        super(parent);
        this.cajaService = cajaService;
        this.pagoService = pagoService;
        this.venta = venta;
        this.tipo = tipo;
        this.seleccionarCliente = seleccionarCliente;
        setTitle("title");
        setDisplayName("displayName");
        setInstructions("Los campos con astericos (*) son obligatorios");
    }

    @Override
    protected JComponent createPanel() {

        importe = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        formaPago = GuiUtils.createAutocompletionComboBox();
        observaciones = GuiUtils.createTextField();
        // The combo holds description strings, and guardarPago saves the selected string as it is.
        formaPago.addItem(CatalogConstants.Efectivo.getDescription());
        formaPago.addItem(CatalogConstants.Cheque.getDescription());
        formaPago.addItem(CatalogConstants.Transferencia.getDescription());
        formaPago.addItem(CatalogConstants.TarjetaCredito.getDescription());
        formaPago.addItem(CatalogConstants.TarjetaDebito.getDescription());

        boolean permiteAbono = false;
        // Credit payment is offered only for tipo "Entrada" on a sale whose type is 1.
        if (1 == venta.getTipo() && "Entrada".equals(tipo)) {
            permiteAbono = true;
            // Loads every person flagged as a client, sorted by name, for the chooser.
            List<PersonaDto> clientes = cajaService.listPersonas(FilterBuilder.filterEq("e.cliente", true),
                    Order.toList(Order.asc("e.nombre")),
                    -1, -1);
            abonoCheck = GuiUtils.createCheckBox("La entrada es por pago de abono del cliente");
            PojoColumn[] columns = {
                new DefaultPojoColumn("rfc", "RFC").setSize("120"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("500")
            };
            clienteSelector = new EntityChooserPanel<>(PersonaDto.class, clientes, columns, new PersonaTextProvider(this));

            PojoColumn[] cuentas = {
                new DefaultPojoColumn("concepto", "Concepto"),
                new DefaultPojoColumn("total", "Total", "Importe total de la cuenta", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("pagado", "Pagado", "Importe que se ha abonado a la cuenta", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("saldo", "Saldo", "Importe pendiente por saldar", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("saldoMxn", "Monto a Pagar", "Importe que se va a cubrir", FormatUtils.MillionFormatSixDigits)
            };
            // Sorting stays disabled because recalcularImportes spreads the amount in row order
            // and the colorer uses view rows as model indexes.
            cuentasTable = new PojoTable(CuentaPorCobrarDto.class, cuentas, false, false);
            cuentasTable.setSortingType(PojoTable.SORTING_DISABLED);
            cuentasTable.setCellColorer(new CuentaCellColorer(this));
            saldoTotalLabel = GuiUtils.createColoredBoldSizedLabel("0.00", Color.BLUE, 18);
        }

        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!]0[400!]"));
        panel.add(GuiUtils.createBoldLabel("Importe (*)"), "al r");
        panel.add(importe, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "al r");
        panel.add(formaPago, "span, wrap");
        panel.add(GuiUtils.createSimpleLabel("Observaciones"), "al r");
        panel.add(observaciones, "span, growx, wrap 15");
        if (permiteAbono) {
            panel.add(abonoCheck, "skip 1, wrap");
            panel.add(GuiUtils.createSimpleLabel("Cliente"), "al r");
            panel.add(clienteSelector, "span, growx, wrap");
            // Built only here, after cuentasTable exists, because the action reads the table's
            // selection.
            panel.add(GuiUtils.createButton(new AsignarMontoAction(this)), "skip 1, wrap");
            JScrollPane scrollCuentas = new JScrollPane(cuentasTable);
            // Must follow the JScrollPane constructor, which installs the table in its viewport;
            // before that, getParent() is null.
            cuentasTable.getParent().setBackground(Color.WHITE);
            panel.add(scrollCuentas, "span, h 150!, grow");
            JPanel totalPanel = new JPanel(new MigLayout("insets 0", "[430!]6[fill,grow]"));
            totalPanel.add(GuiUtils.createBoldSizedLabel("Saldo Total:", 18), "r");
            totalPanel.add(saldoTotalLabel, "growx");
            panel.add(totalPanel, "span, grow 15");
        }
        panel.add(createButtonPanel(), "span, al c");

        // Links each input to the next in entry order and ends at the accept button; the chain
        // passes through the client chooser only when it exists.
        bindInput(importe, formaPago);
        bindInput((JComponent) formaPago.getEditor().getEditorComponent(), observaciones);
        if (permiteAbono) {
            bindInput(observaciones, abonoCheck);
            bindInput(abonoCheck, clienteSelector.getSelectedValue());
            bindInput(clienteSelector.getSelectedValue(), getAcceptButton());
        } else {
            bindInput(observaciones, getAcceptButton());
        }

        if (permiteAbono) {
            // Every amount edit spreads the whole amount again, which replaces any share entered
            // by hand.
            importe.addUserInputListener(e -> recalcularImportes());
            abonoCheck.addActionListener(e -> actualizarClienteHabilitado());
            // The chooser reports a new client through its "elemento" property, which reloads that
            // client's accounts.
            clienteSelector.addPropertyChangeListener("elemento", e -> cargarCuentasCliente());
            // Starts disabled until the abono box is checked.
            clienteSelector.setEnabled(false);
            cuentasTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, e -> capturarMontoPagado());
            if(seleccionarCliente){
                abonoCheck.setEnabled(false);
                // setSelected fires no ActionEvent, so the enabling step is called directly.
                abonoCheck.setSelected(true);
                actualizarClienteHabilitado();
            }
        }

        setDefaultFocus(importe);
        return panel;
    }

    private void recalcularImportes() {
        //Reparte el importe entre las cuentas en el orden de la tabla
        BigDecimal payment = NumericUtils.safeBg((BigDecimal) importe.getValue());
        // A negative amount is spread as zero, so every account gets a share of zero.
        if (NumericUtils.ltZero(payment)) {
            payment = NumericUtils.ZERO;
        }
        // Example: an amount of 150 over saldos of 100, 80 and 30 gives shares of 100, 50 and 0.
        // An amount exactly equal to a saldo takes the else branch and leaves 0 for the rest.
        for (int i = 0; i < cuentasTable.getRowCount(); i++) {
            CuentaPorCobrarDto cuenta = (CuentaPorCobrarDto) cuentasTable.getPojoModel().getPojo(i);
            if (NumericUtils.gt(payment, cuenta.getSaldo())) {
                cuenta.setSaldoMxn(cuenta.getSaldo());
                payment = NumericUtils.bgDel(payment, cuenta.getSaldo());
            } else {
                cuenta.setSaldoMxn(payment);
                payment = NumericUtils.ZERO;
            }
            // Writing the changed DTO back through the model lets the table show the new share.
            cuentasTable.getPojoModel().replacePojo(cuenta, i);
        }
    }

    private void actualizarClienteHabilitado() {
        boolean enabled = abonoCheck.isSelected();
        // Clearing on uncheck means that checking the box again starts from no client and an empty
        // list.
        if (!enabled) {
            clienteSelector.select((PersonaDto) null);
            cuentasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
        clienteSelector.setEnabled(enabled);
    }

    private void cargarCuentasCliente() {
        if (clienteSelector.getSelected() != null) {
            PersonaDto cliente = clienteSelector.getSelected();
            // Keeps only this client's open receivables: not cancelled, tied to a sale and with
            // pagado below total. They come oldest first by fecha, which is the order the amount
            // is spread in.
            List<CuentaPorCobrarDto> cxc = cajaService.listCuentasPorCobrar(Arrays.asList(
                    FilterFactory.eq("e.cliente_id", cliente.getId()),
                    FilterFactory.not_eq("e.status", "Cancelada"),
                    FilterFactory.notNull("e.venta_id"),
                    FilterFactory.ltOp("e.pagado", "e.total")),
                    Order.toList(Order.asc("e.fecha")),
                    -1, -1);
            cuentasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(cxc));
            // Spreads the amount already typed over the newly loaded accounts.
            recalcularImportes();
            // The label shows the client's whole outstanding balance, the sum of saldo, not the
            // amount being paid; with no accounts it is zero.
            BigDecimal totalAdeuda = cxc.stream().map(e -> e.getSaldo()).reduce(NumericUtils.ZERO, (total, item) -> NumericUtils.bgAdd(total, item));
            saldoTotalLabel.setText(FormatUtils.MillionFormatSixDigits.format(totalAdeuda));
        } else {
            cuentasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
            saldoTotalLabel.setText("0.00");
        }
    }
    /**
     * Set from the save call's result; it stays 0 until guardarPago reaches the save.
     */
    int pagoId;

    public int getPagoId() {
        return pagoId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void guardarPago() {
        // Every check below throws a RuntimeException with a message before anything is saved.
        BigDecimal imp = NumericUtils.safeBg((BigDecimal) importe.getValue());
        if (NumericUtils.lteZero(imp)) {
            throw new RuntimeException("El importe debe ser mayor que cero");
        }
        String forma = (String) formaPago.getSelectedItem();
        if (forma == null) {
            throw new RuntimeException("La forma de pago es inválida");
        }
        // Without the abono box these stay 0 and null, so the payment is saved with no client and
        // no per-sale details.
        int clienteId = 0;
        List<VentaMovimientoDetalleDto> detalles = null;
        // abonoCheck is null when the credit controls were never built.
        if (abonoCheck != null && abonoCheck.isSelected()) {
            if (clienteSelector.getSelected() == null) {
                throw new RuntimeException("Debe seleccionar un cliente cuando el ingreso sea por pago al crédito");
            }
            //Determinar pagos de cuentas si se checó el abono y se seleccionó el cliente
            clienteId = clienteSelector.getSelected().getId();
            detalles = new ArrayList<>();
            BigDecimal totalPagado = NumericUtils.ZERO;
            for (int i = 0; i < cuentasTable.getRowCount(); i++) {
                CuentaPorCobrarDto cuenta = (CuentaPorCobrarDto) cuentasTable.getPojoModel().getPojo(i);
                // Only accounts with a positive share produce a detail row, so an account left at
                // zero is not paid.
                if (NumericUtils.gtZero(cuenta.getSaldoMxn())) {
                    VentaMovimientoDetalleDto detalle = new VentaMovimientoDetalleDto();
                    detalle.setVentaId(cuenta.getVentaId());
                    detalle.setImporte(cuenta.getSaldoMxn());
                    detalles.add(detalle);
                    totalPagado = NumericUtils.bgAdd(totalPagado, cuenta.getSaldoMxn());
                }
            }
            // Shares must add up exactly to the amount. For example, with an amount of 150 and
            // hand-entered shares of 100 and 30, the total of 130 differs and the save is refused.
            if (NumericUtils.ne(imp, totalPagado)) { 
                throw new RuntimeException("El importe pagado: " + CofacUtils.formatMillions(imp) + ", no es igual a la sumatoria de importes pagados en cada venta: " + CofacUtils.formatMillions(totalPagado));
            }
        }
        // Notes are trimmed before saving.
        pagoId = pagoService.saveVentaWithDetalles(venta.getId(), tipo, imp, forma, observaciones.getText().trim(), clienteId, detalles);
    }

    /**
     * Works on the selected row. It is reached from the double-click listener or from
     * AsignarMontoAction, which is enabled only when one row is selected.
     */
    final void capturarMontoPagado() {
        CuentaPorCobrarDto cuenta = (CuentaPorCobrarDto) cuentasTable.getSelectedPojo();
        MontoCapturaDialog modal = new MontoCapturaDialog(this, "Pagado", 9, 6, FormatUtils.MillionFormatSixDigits, false, true);
        modal.setTitle("Capturar Pagado");
        modal.setDisplayName("Capturar Pagado");
        modal.setInstructions("Indique el monto pagado");
        // The modal opens on the account's current share; if show returns false, the share is left
        // as it was.
        if (modal.show(cuenta.getSaldoMxn())) {
            // The value is stored as entered. CuentaCellColorer paints it red when it exceeds the
            // account's saldo, and the next amount edit replaces it.
            cuenta.setSaldoMxn(modal.getValue());
            // Clearing the selection also disables AsignarMontoAction through its selection
            // listener.
            cuentasTable.clearSelection();
        }
    }

}
