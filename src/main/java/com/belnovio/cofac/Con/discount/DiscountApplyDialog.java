/*
 * Builds a dialog that spreads a discount receivable's pending balance over other receivables and
 * sends the chosen amounts to discountService. createContent loads the candidate rows in one of
 * two ways. If the account has a sale, it uses the receivable of the original sale. If not, it
 * uses the receivables of the CFDIs related to the account's income, plus placeholder rows for
 * related UUIDs that have no receivable. The dialog resets every row's pagado to zero before
 * display. The user then changes rows through editSelected, addAccounts and removeSelected, and
 * each of these ends with updateTotal, which writes the sum of all rows into discountField.
 * onConfirm reads that total and the table rows. createContent must run before any other method,
 * because it creates accountTable and the summary fields that those methods use.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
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

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;

/**
 * Lets the user split the pending balance of a discount receivable across related receivables.
 * Each row's "pagado" holds the amount to discount, in the discount account's currency. On
 * confirm, the id-to-amount map goes to discountService.
 */
public class DiscountApplyDialog extends FormDialog {
    /**
     * Query source for sales, receivables, incomes and related CFDIs, used when the table is built
     * and again when accounts are added.
     */
    CatalogoDao service;
    /**
     * Receives the final id-to-amount map in onConfirm.
     */
    RecordService discountService;
    /**
     * Discount receivable whose saldo is being distributed; its moneda and tipoCambio are used to
     * convert every row's amount to MXN.
     */
    CuentaPorCobrarDto account;
    
    BigDecimalTextField totalField;
    JTextField currencyField;
    BigDecimalTextField exchangeRateField;
    /**
     * Shows the discount account's own pagado; it is set once and never recomputed.
     */
    BigDecimalTextField appliedField;
    /**
     * Shows the account's saldo, which editSelected treats as the ceiling for the sum of all row
     * amounts.
     */
    BigDecimalTextField pendingField;
    /**
     * Holds the running sum of row pagado written by updateTotal; onConfirm rejects a zero value
     * here, and editSelected subtracts it to find the remaining room.
     */
    BigDecimalTextField discountField;
    PojoTable accountTable;

    /**
     * Only stores the collaborators and sets the titles; the account must be non-null because its
     * client name and concepto are read at once.
     */
    public DiscountApplyDialog(Window owner, CatalogoDao service, 
            RecordService discountService, CuentaPorCobrarDto account) {
        super(owner);
        this.service = service;
        this.discountService = discountService;
        this.account = account;
        setTitle("Aplicar Descuento para: " + account.getClienteNombre());
        setFormTitle("Aplicar Descuento de la Cuenta: " + account.getConcepto());
        setFormDescription("Distribuya el monto entre las diferentes cuentas "
                + "asociadas al CFDI de descuento");
    }
    
    @Override
    protected JComponent createContent() {
        List<CuentaPorCobrarDto> receivables = new ArrayList<>();
        // A positive sale id means the discount comes from a sale return, so the target is the
        // single receivable of the original sale.
        if (account.getVentaId() > 0) {
            VentaDto sale = service.findVenta(FilterBuilders.byId(account.getVentaId()));
            VentaDto originalSale;
            // A positive devueltaId on the returned sale points straight at the original sale.
            if (sale.getDevueltaId() > 0) {
                originalSale = service.findVenta(FilterBuilders.byId(sale.getDevueltaId()));
            } else {
                // the return was made on a remission: follow it back to the ticket it was converted to
                VentaDto originalRemission = service.findVenta(FilterBuilders.byId(sale.getConvertidaId()));
                // Takes the sale reached through convertidaId and follows its devueltaId to the
                // original remission sale.
                originalSale = service.findVenta(FilterBuilders.byId(originalRemission.getDevueltaId()));
                // The chain cannot reach a ticket without a conversion, so a zero convertidaId
                // aborts building the content with an exception.
                if (originalSale.getConvertidaId() == 0) {
                    throw new RuntimeException("La devolución ocurrió sobre una "
                            + "remisión, pero la venta original de la remisión no se "
                            + "ha convertido a un ticket de venta");
                }
                // The last hop follows the conversion to the final sale, whose receivable is then
                // looked up.
                originalSale = service.findVenta(FilterBuilders.byId(originalSale.getConvertidaId()));
            }            
            // The receivable is matched by its venta_id column; if none matches, an exception is
            // thrown rather than showing an empty table.
            CuentaPorCobrarDto originalReceivable = service
                    .findCuentaPorCobrar(FilterBuilders.eq("e.venta_id", originalSale.getId()));
            if (originalReceivable == null) {
                throw new RuntimeException("La venta original no se encuentra "
                        + "en cuentas por cobrar");
            }
            receivables.add(originalReceivable);
        } else {
            // Without a sale, candidates come from the CFDIs related to this account's income;
            // with no relations, the list stays empty and the table opens with no rows.
            List<CfdiRelacionadoDto> relations = service.findCfdisRelacionados(account.getIngresoId());
            if (relations.size() > 0) {
                // Each destination UUID is upper-cased, and the list doubles as a to-do list:
                // UUIDs that have a receivable are removed below, and whatever remains becomes a
                // placeholder row.
                List<String> uuids = relations.stream()
                        .map(relation -> StringUtils.upperCase(relation.getDestinoUuid()))
                        .collect(Collectors.toList());
                // Loads every income whose uuid is in the list; if none are found, all UUIDs fall
                // through to placeholders.
                List<IngresoDto> incomes = service.findIngresos(FilterBuilders.eq("e.uuid", uuids),
                        null, -1, -1);
                if (incomes.size() > 0) {
                    // Receivables belonging to the found incomes, oldest date first; this result
                    // replaces the empty list created earlier.
                    receivables = service.findCuentasPorCobrar(CollectionUtils.toList(FilterFactory.in(
                            "e.ingreso_id", incomes.stream().map(IngresoDto::getId)
                                    .collect(Collectors.toList())
                    )), CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
                    for (CuentaPorCobrarDto receivable : receivables) {
                        // List.remove(Object) removes only the first equal entry, so a UUID
                        // repeated in the relations still leaves one copy behind.
                        uuids.remove(receivable.getIngresoUuid());
                    }
                }
                // related CFDIs without a loaded income get placeholder rows with negative ids
                int index = -1;
                for (String uuid: uuids) {
                    // Creates a fresh list if findCuentasPorCobrar returned null, so the
                    // placeholders still have somewhere to go.
                    if (receivables == null) {
                        receivables = new ArrayList<>();
                    }
                    CuentaPorCobrarDto newCuenta = new CuentaPorCobrarDto();
                    // Placeholder ids run -1, -2, -3 and so on; the single-row auto-fill later in
                    // this method requires an id above zero, so it never fills a placeholder.
                    newCuenta.setId(index--);
                    newCuenta.setConcepto("El CFDI no ha sido cargado");
                    // The status column carries the UUID that has no loaded CFDI, so the user can
                    // see which one is missing.
                    newCuenta.setStatus(uuid);
                    // All amounts are set to zero so that summing pagado in updateTotal counts
                    // placeholders as zero.
                    newCuenta.setTotal(NumericUtils.ZERO);
                    newCuenta.setPagado(NumericUtils.ZERO);
                    newCuenta.setSaldo(NumericUtils.ZERO);
                    newCuenta.setTotalMxn(NumericUtils.ZERO);
                    newCuenta.setPagadoMxn(NumericUtils.ZERO);
                    newCuenta.setSaldoMxn(NumericUtils.ZERO);
                    receivables.add(newCuenta);
                }
            }            
        }
        
        totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        currencyField = GuiUtils.createTextField();
        exchangeRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        appliedField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        pendingField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // The pagado fields are reused to hold the amount to discount, so any paid amounts loaded
        // with the receivables are overwritten with zero on these objects.
        for (CuentaPorCobrarDto receivable: receivables) {
            receivable.setPagado(NumericUtils.ZERO);
            receivable.setPagadoMxn(NumericUtils.ZERO);
        }
        accountTable = new PojoTable(CuentaPorCobrarDto.class, new PojoColumn[] {
            new DefaultPojoColumn("concepto", "Concepto"),
            new DefaultPojoColumn("fecha", "Fecha", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
            new DefaultPojoColumn("moneda", "Moneda", "Moneda indicada en la cuenta"),
            new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio indicado en la cuenta",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("total", "Total", "Importe total de la cuenta en la moneda original",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("saldo", "Saldo", "Saldo de la cuenta en la moneda indicada en el CFDI",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("pagado", "Por Descontar", "Monto que se va a descontar "
                    + "de la cuenta en la moneda de la cuenta",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("status", "Status"),
            new DefaultPojoColumn("totalMxn", "Total MXN", "Total de la cuenta en pesos mexicanos",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("saldoMxn", "Saldo MXN", "Saldo de la cuenta en pesos mexicanos",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("pagadoMxn", "Por Descontar MXN", "Monto que se va a descontar "
                    + "de la cuenta en pesos mexicanos",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
        }, false, false);
        // Multiple selection lets removeSelected delete several rows in one action.
        accountTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With sorting disabled, rows stay in the order they were loaded or inserted.
        accountTable.setSortingType(PojoTable.SORTING_DISABLED);
        // The table works on the receivables list itself; later edits go through getPojoModel
        // insert, update and delete calls.
        accountTable.getPojoModel().setDataSource(new LocalListPojoDataSource(receivables));
        
        JScrollPane scpTable = new JScrollPane(accountTable);
        // JScrollPane places the table inside a viewport, so getParent returns that viewport;
        // painting it white fills the area below the last row.
        accountTable.getParent().setBackground(Color.white);
        
        // The first row holds the total, currency and rate, then the pending field; the second row
        // holds the applied field, skips two cells and places the discount total under the pending
        // column.
        JPanel panel = new JPanel(new MigLayout("insets 10", 
                "[]3[100!]2[60!]2[80!] 5 []2[100!] 0[300,fill,grow]", 
                "[]2[]15[]2[250,fill,grow]15[]"));
        panel.add(GuiUtils.createSimpleLabel("Total en el CFDI"), "al r");
        panel.add(GuiUtils.setReadOnly(totalField), "growx");
        panel.add(GuiUtils.setReadOnly(currencyField), "growx");
        panel.add(GuiUtils.setReadOnly(exchangeRateField), "growx");
        panel.add(GuiUtils.createSimpleLabel("Por Descontar"), "al r");
        panel.add(GuiUtils.setReadOnly(pendingField), "growx, wrap");
        
        panel.add(GuiUtils.createSimpleLabel("Descontado Total"), "al r");
        panel.add(GuiUtils.setReadOnly(appliedField), "growx");
        panel.add(GuiUtils.createBoldLabel("Descuento por Aplicar"), "skip 2, al r");
        panel.add(GuiUtils.setReadOnly(discountField), "growx, wrap 15");
        
        JPanel toolkitPanel = new JPanel(new MigLayout("insets 0"));
        toolkitPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AssignDiscountAmountAction(this))));
        toolkitPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolkitPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddDiscountCxcAction(this))));
        toolkitPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemoveReceivableAction(this))));
        panel.add(toolkitPanel, "span, al l, wrap");
        
        panel.add(scpTable, "span, grow, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, center");

        // Summary fields come from the discount account; discountField starts at zero until
        // updateTotal runs.
        totalField.setValue(account.getTotal());
        currencyField.setText(account.getMoneda());
        exchangeRateField.setValue(account.getTipoCambio());
        appliedField.setValue(account.getPagado());
        pendingField.setValue(account.getSaldo());
        discountField.setValue(NumericUtils.ZERO);        
        
        Color clrModifiedRow = new Color(0xFF9999);
        Color clrDiscountedRow = new Color(0xCCFFCC);
        Color clrPaidRow = new Color(0xF5DA81);
        
        // The colorer gets the dialog together with the discounted, paid and modified colours used
        // to paint rows.
        accountTable.setCellColorer(new ReceivableRowColorer(this, 
                clrDiscountedRow, clrPaidRow, clrModifiedRow));
        accountTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new PanelRefreshListener(this));
        // a single related account receives the whole pending balance
        if (receivables.size() == 1 && receivables.get(0).getId() > 0) {
            receivables.get(0).setPagado(account.getSaldo());
            // MXN amount: the balance itself when isPesoAmount holds, otherwise the balance times
            // the exchange rate, rounded to 2 places. For example, 100.00 at rate 17.5 gives
            // 1750.00.
            receivables.get(0).setPagadoMxn(CfdiReportUtils.isPesoAmount(account.getMoneda(), 
                    account.getTipoCambio()) ? account.getSaldo() 
                    : CfdiReportUtils.round2(NumericUtils.bgMuliply(account.getSaldo(), 
                            account.getTipoCambio())));
            // Recomputes the total so discountField shows the auto-filled balance instead of zero.
            updateTotal();
        }        
        return panel;
    }
    
    /**
     * Walks every model row and adds up its pagado, so added, edited and removed rows are all
     * reflected; with no rows the result is zero.
     */
    private void updateTotal() {
        BigDecimal total = NumericUtils.ZERO;
        for (int row = 0; row < accountTable.getRowCount(); row++) {
            CuentaPorCobrarDto receivable = (CuentaPorCobrarDto) accountTable.getPojoModel().getPojo(row);
            total = NumericUtils.bgAdd(total, receivable.getPagado());
        }
        discountField.setValue(total);
    }
    
    /**
     * Delegates to showDialog and passes its result through unchanged.
     */
    public boolean canApply() {
        return showDialog();
    }

    @Override
    public void onConfirm() {
        // A zero total means nothing was assigned, so the confirm is refused with an exception.
        if (NumericUtils.eqZero(discountField.getValue())) {
            throw new RuntimeException("No se ha indicado descuento para ninguna cuenta pendiente");
        }
        // Only rows with a positive amount go into the map, so zero rows and placeholder rows are
        // never sent; the keys are receivable ids.
        Map<Integer, BigDecimal> montos = new HashMap<>();
        for (int row = 0; row < accountTable.getRowCount(); row++) {
            CuentaPorCobrarDto receivable = (CuentaPorCobrarDto) accountTable.getPojoModel().getPojo(row);
            if (NumericUtils.gtZero(receivable.getPagado())) {
                montos.put(receivable.getId(), receivable.getPagado());
            }
        }
        // The whole distribution is sent in one call, keyed by the discount account's id.
        discountService.updateMontosPorId(account.getId(), montos);
    }
    
    /**
     * Reopens the selected row's amount; the local account is the row, while this.account is still
     * the discount account that supplies currency and rate, and a row must be selected.
     */
    final void editSelected() {
        CuentaPorCobrarDto account = (CuentaPorCobrarDto) accountTable.getSelectedPojo();
        // The room available to this row is pending minus the current total plus the row's own
        // amount. For example, pending 100 with a total of 70, of which this row holds 30, gives
        // 100 - 70 + 30 = 60.
        BigDecimal availableDiscount = NumericUtils.bgAdd(NumericUtils.bgDel(
                pendingField.getValue(), discountField.getValue()), account.getPagado());
        DiscountAmountDialog dialog = new DiscountAmountDialog(this);
        dialog.setFormTitle("CxC: " + account.getConcepto());
        // Passes the row's saldo, the room computed above, the current amount, and the discount
        // account's currency and rate; nothing changes unless loadDiscount returns true.
        if (dialog.loadDiscount(account.getSaldo(), availableDiscount, account.getPagado(), 
                this.account.getMoneda(), this.account.getTipoCambio())) {
            
            BigDecimal discount = dialog.getDescuento();
            account.setPagado(discount);
            // Converts to MXN the same way as the auto-filled single row: the amount as is when
            // isPesoAmount holds, otherwise the amount times the rate rounded to 2 places.
            account.setPagadoMxn(CfdiReportUtils.isPesoAmount(this.account.getMoneda(), 
                    this.account.getTipoCambio()) ? discount 
                    : CfdiReportUtils.round2(NumericUtils.bgMuliply(discount, this.account.getTipoCambio())));
            // Updating the pojo in the model refreshes the row, and the total is recomputed from
            // all rows afterwards.
            accountTable.getPojoModel().updatePojo(account);
            updateTotal();
            accountTable.clearSelection();
        }
    }

    final void addAccounts() {
        // Offers the client's receivables with status Por Cobrar or Abonada, excluding egreso
        // vouchers, newest first.
        List<CuentaPorCobrarDto> receivables = service.findCuentasPorCobrar(CollectionUtils.toList(
                FilterFactory.in("e.status", new String[] {"Por Cobrar", "Abonada"}),
                FilterFactory.eq("ing.persona_id", account.getClienteId()),
                FilterFactory.notEq("ing.tipocomprobante", "egreso")
        ), CollectionUtils.toList(Order.desc("e.fecha")), -1, -1);
        
        PojoColumn[] columns = new PojoColumn[] {
            new DefaultPojoColumn("concepto", "Concepto"),
            new DefaultPojoColumn("fecha", "Fecha", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
            new DefaultPojoColumn("moneda", "Moneda", "Moneda indicada en la cuenta"),
            new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio indicado en la cuenta",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("total", "Total", "Importe total de la cuenta en la moneda original",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("saldo", "Saldo", "Saldo de la cuenta en la moneda indicada en el CFDI",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("status", "Status"),
            new DefaultPojoColumn("totalMxn", "Total MXN", "Total de la cuenta en pesos mexicanos",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("saldoMxn", "Saldo MXN", "Saldo de la cuenta en pesos mexicanos",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        };
        FilterableTableDialog<CuentaPorCobrarDto> dialog = new FilterableTableDialog<>(this, 
                receivables, CuentaPorCobrarDto.class, columns, true);
        dialog.setTitle("Selector de Cuenta por Cobrar");
        dialog.setFormTitle("Selector de Cuenta por Cobrar");
        dialog.setFormDescription("Seleccione una o varias cuentas para agregarles un descuento");
        dialog.buildLayout();
        dialog.setSize(600, 400);
        // A cancelled selector leaves the table untouched.
        if (!dialog.showWithoutData()) {
            return;
        }
        List<CuentaPorCobrarDto> selectedReceivables = dialog.getSelectedPojos();
        // Collects the ids of the rows already in the table, so the same receivable is never
        // inserted twice.
        List<Integer> selectedIds = new ArrayList<>();
        for (int row = 0; row < accountTable.getRowCount(); row++) {
            selectedIds.add(((CuentaPorCobrarDto) accountTable.getPojoModel().getPojo(row)).getId());
        }
        boolean updated = false;
        for (CuentaPorCobrarDto cuenta: selectedReceivables) {
            if (selectedIds.contains(cuenta.getId())) {
                continue;
            }
            // New rows start with nothing to discount; the user assigns an amount afterwards
            // through editSelected.
            cuenta.setPagado(NumericUtils.ZERO);
            cuenta.setPagadoMxn(NumericUtils.ZERO);
            accountTable.getPojoModel().insertPojo(cuenta);
            updated = true;
        }
        // The total and the selection are refreshed only when at least one row was actually
        // inserted.
        if (updated) {
            updateTotal();
            accountTable.clearSelection();
        }
    }
    
    /**
     * Deletes each selected row from the model and then recomputes the total so the removed
     * amounts leave discountField; with nothing selected, only the recompute runs.
     */
    final void removeSelected() {
        List<CuentaPorCobrarDto> selectedReceivables = (List<CuentaPorCobrarDto>) accountTable.getSelectedPojos();
        for (CuentaPorCobrarDto receivable: selectedReceivables) {
            accountTable.getPojoModel().deletePojo(receivable);
        }
        updateTotal();
    }
}
