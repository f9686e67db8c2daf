/*
 * Lets the user split the pending balance of a discount account among the payable accounts linked
 * to its CFDI. createContentPanel loads the related CFDIs and turns them into table rows: real
 * accounts, plus placeholder rows for CFDIs with no loaded account. It also fills the read-only
 * header from the discount account and lays out the form. Each row's pagado field is reused as the
 * amount to discount from that row, and updateDiscountTotal sums it into the Descuento field after
 * edits, additions and removals. applyDiscount sends each row id with a positive amount to the
 * CrudFacade as allocations for the discount account.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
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

/**
 * Dialogo para distribuir un descuento entre las cuentas por pagar asociadas
 * al CFDI de descuento.
 */
public class ApplyDiscountDialog extends BaseDialog {

    /**
     * Source of every lookup in this dialog: related CFDIs, egresos and payable accounts.
     */
    DataService service;
    /**
     * Receives the final id-to-amount allocations in applyDiscount.
     */
    CrudFacade discountApplier;
    /**
     * The discount account being distributed; its total, currency, rate, paid amount and saldo
     * fill the header, and its saldo bounds what can be allocated.
     */
    CuentaPorPagarDto account;

    BigDecimalTextField totalCfdiField;
    JTextField currencyField;
    BigDecimalTextField exchangeRateField;
    /**
     * Shows the discount account's pagado, i.e. what was already discounted before this dialog.
     */
    BigDecimalTextField discountedField;
    /**
     * Shows the discount account's saldo; editSelectedDiscount subtracts the current Descuento
     * from it to cap each row.
     */
    BigDecimalTextField pendingField;
    /**
     * Running sum of the rows' pagado, kept current by updateDiscountTotal; zero blocks
     * applyDiscount.
     */
    BigDecimalTextField discountField;

    PojoTable table;

    /**
     * The account must be non-null here because its beneficiary name and concept are read
     * immediately for the titles.
     */
    public ApplyDiscountDialog(Window owner, DataService service, CrudFacade EgresoService, CuentaPorPagarDto account) {
        super(owner);
        this.service = service;
        this.discountApplier = EgresoService;
        this.account = account;
        setTitle("Aplicar Descuento para: " + account.getBeneficiarioNombre());
        setHeaderTitle("Aplicar Descuento de la Cuenta: " + account.getConcepto());
        setHeaderDescription("Distribuya el monto entre las diferentes cuentas asociadas al CFDI de descuento");
    }

    @Override
    protected JComponent createContentPanel() {

        // retrieve the CFDIs related to the discount egreso
        List cuentas = service.findCfdisRelacionados(account.getEgresoId());

        List seleccionadas = null;
        if (cuentas.size() > 0) {
            // UUIDs are upper-cased so the egreso lookup and the later removal of matched UUIDs
            // work on one spelling.
            List uuids = (List) cuentas.stream().map((dto) -> StringUtils.upperCase(((CfdiRelacionadoDto) dto).getDestinoUuid())).collect(Collectors.toList());
            List egresos = service.findEgresos(FilterBuilder.filterIn("e.uuid", uuids), null, -1, -1);
            if (egresos.size() > 0) {
                // Matching egresos are turned into their payable accounts, oldest fecha first;
                // that order is kept because table sorting is disabled.
                seleccionadas = (List) service.findCuentasPorPagar(FilterFactory.toList(FilterFactory.in("e.egreso_id",
                        ((List<EgresoDto>) egresos).stream().map(EgresoDto::getId).collect(Collectors.toList()))),
                        Order.toList(Order.asc("e.fecha")), -1, -1);
                // Whatever UUIDs remain after this loop have no loaded account and become
                // placeholder rows below.
                for (CuentaPorPagarDto c : (List<CuentaPorPagarDto>) seleccionadas) {
                    uuids.remove(c.getCfdiUuid());
                }
            }
            // CFDIs without a loaded account get a placeholder row with a negative id
            int i = -1;
            for (String k : (List<String>) uuids) {
                // The list is created lazily because seleccionadas is still null when no egreso
                // matched.
                if (seleccionadas == null) {
                    seleccionadas = new ArrayList();
                }
                CuentaPorPagarDto d = new CuentaPorPagarDto();
                // Ids count down from -1 (-1, -2, ...) so placeholders never clash with stored
                // ids, and the single-account check further down, which needs a positive id, skips
                // them.
                d.setId(i--);
                d.setConcepto("El CFDI no ha sido cargado");
                // The unmatched UUID is shown in the Status column so the user can tell which CFDI
                // is missing.
                d.setStatus(k);
                d.setTotal(NumericUtils.ZERO);
                d.setSaldo(NumericUtils.ZERO);
                d.setPagado(NumericUtils.ZERO);
                d.setTotalMxn(NumericUtils.ZERO);
                d.setSaldoMxn(NumericUtils.ZERO);
                d.setPagadoMxn(NumericUtils.ZERO);
                seleccionadas.add(d);
            }
        } else {
            seleccionadas = new ArrayList();
        }

        totalCfdiField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        currencyField = GuiUtils.createTextField();
        exchangeRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountedField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        pendingField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // Loaded accounts come back with their real paid amounts; zeroing them makes the Por
        // Descontar columns start empty before any allocation.
        for (CuentaPorPagarDto data : (List<CuentaPorPagarDto>) seleccionadas) {
            data.setPagado(NumericUtils.ZERO);
            data.setPagadoMxn(NumericUtils.ZERO);
        }

        table = new PojoTable(CuentaPorPagarDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("concepto", "Concepto"),
                    new DefaultPojoColumn("fecha", "Fecha", FormatUtils.SimpleDateFormat),
                    new DefaultPojoColumn("moneda", "Moneda", "Moneda indicada en la cuenta"),
                    new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio indicado en la cuenta", FormatUtils.MillionFormatSixDigits),
                    new DefaultPojoColumn("total", "Total", "Importe total de la cuenta en la moneda original", FormatUtils.MillionFormatSixDigits),
                    new DefaultPojoColumn("saldo", "Saldo", "Saldo de la cuenta en la moneda indicad en el CFDI", FormatUtils.MillionFormatSixDigits),
                    new DefaultPojoColumn("pagado", "Por Descontar", "Monto que se va a descontar de la cuenta en la moneda de la cuenta", FormatUtils.MillionFormatSixDigits),
                    new DefaultPojoColumn("status", "Status"),
                    new DefaultPojoColumn("totalMxn", "Total MXN", "Total de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits),
                    new DefaultPojoColumn("saldoMxn", "Saldo MXN", "Saldo de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits),
                    new DefaultPojoColumn("pagadoMxn", "Por Descontar MXN", "Monto que se va a descontar de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits),
                },
                false, false);

        // configure the table
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setSortingType(PojoTable.SORTING_DISABLED); // we will leave it at its natural sorting order
        // The table works on this same list, so later setPagado calls on its elements are what the
        // table shows.
        table.getPojoModel().setDataSource(new LocalListPojoDataSource(seleccionadas));
        JScrollPane tableScroll = new JScrollPane(table);
        // After wrapping in the JScrollPane the table's parent is the viewport, so this paints the
        // empty area below the rows white; it must follow the scroll pane creation.
        table.getParent().setBackground(Color.white);

        // Create the form
        JPanel p = new JPanel(new MigLayout("insets 10",
                "[]3[100!]2[60!]2[80!] 5 []2[100!] 0[300,fill,grow]",
                "[]2[]15[]2[250,fill,grow]15[]"
        ));

        p.add(GuiUtils.createSimpleLabel("Total en el CFDI"), "al r");
        p.add(GuiUtils.setReadOnly(totalCfdiField), "growx");
        p.add(GuiUtils.setReadOnly(currencyField), "growx");
        p.add(GuiUtils.setReadOnly(exchangeRateField), "growx");
        p.add(GuiUtils.createSimpleLabel("Por Descontar"), "al r");
        p.add(GuiUtils.setReadOnly(pendingField), "growx, wrap");

        p.add(GuiUtils.createSimpleLabel("Descontado"), "al r");
        p.add(GuiUtils.setReadOnly(discountedField), "growx");
        // Skipping two cells puts Descuento under Por Descontar, since the first row fills
        // currency and rate where this row has nothing.
        p.add(GuiUtils.createBoldLabel("Descuento"), "skip 2, al r");
        p.add(GuiUtils.setReadOnly(discountField), "growx, wrap 15");

        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        // Each action and the listeners below receive this dialog instead of being inner classes,
        // which is why the edit, add and remove methods are package-visible.
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditDiscountAction(this))));
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAccountAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemoveAccountAction(this))));

        p.add(buttonPanel, "wrap");
        p.add(tableScroll, "span, grow, wrap 15");
        p.add(createButtonBar(), "span, center");

        totalCfdiField.setValue(account.getTotal());
        currencyField.setText(account.getMoneda());
        exchangeRateField.setValue(account.getTipoCambio());
        discountedField.setValue(account.getPagado());
        pendingField.setValue(account.getSaldo());
        discountField.setValue(NumericUtils.ZERO); // discount is zero while there is no filled discount

        // add listeners
        Color oddsRow = new Color(0xCCFFCC),
                evensRow = new Color(0xF5DA81),
                selectedRow = new Color(0xFF9999);
        table.setCellColorer(new RowColorer(this, oddsRow, evensRow, selectedRow));

        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new DoubleClickListener(this));

        // a single existing account receives the whole pending amount
        if (seleccionadas.size() == 1 && ((CuentaPorPagarDto) seleccionadas.get(0)).getId() > 0) {
            ((CuentaPorPagarDto) seleccionadas.get(0)).setPagado(account.getSaldo());
            ((CuentaPorPagarDto) seleccionadas.get(0)).setPagadoMxn(CurrencyUtils.isLocalCurrency(account.getMoneda(), account.getTipoCambio())
                    ? account.getSaldo() : CurrencyUtils.roundAmount(NumericUtils.bgMuliply(account.getSaldo(), account.getTipoCambio())));
            // Needs the table already bound to seleccionadas so the preset amount is counted into
            // Descuento.
            updateDiscountTotal();
        }

        return p;
    }

    /**
     * Reads rows through the table model rather than the original list, so rows added or deleted
     * later are included; the sum is in the discount account's currency, not MXN.
     */
    private void updateDiscountTotal() {
        BigDecimal total = NumericUtils.ZERO;
        for (int i = 0; i < table.getRowCount(); ++i) {
            total = NumericUtils.bgAdd(total,
                    ((CuentaPorPagarDto) table.getPojoModel().getPojo(i)).getPagado());
        }
        discountField.setValue(total);
    }

    public boolean isValidInput() {
        return validateInput();
    }

    /**
     * Fails with an exception instead of sending an empty allocation when the Descuento total is
     * zero.
     */
    @Override
    public void applyDiscount() {
        if (NumericUtils.eqZero((BigDecimal) discountField.getValue())) {
            throw new RuntimeException("No se ha indicado descuento para ninguna cuenta pendiente");
        }
        Map allocations = new HashMap();
        for (int i = 0; i < table.getRowCount(); ++i) {
            CuentaPorPagarDto pojo = (CuentaPorPagarDto) table.getPojoModel().getPojo(i);
            // Rows left at zero are omitted, so the map only carries ids that actually receive
            // part of the discount; a HashMap keeps no row order.
            if (NumericUtils.gtZero(pojo.getPagado())) {
                allocations.put(pojo.getId(), pojo.getPagado());
            }
        }
        discountApplier.updateCobroAllocations(account.getId(), allocations);
    }

    /**
     * Expects a selected row; the cap is saldo minus total discount plus this row's current
     * amount, e.g. saldo 1000, Descuento 600, row 200 gives a maximum of 600.
     */
    final void editSelectedDiscount() {
        CuentaPorPagarDto dto = (CuentaPorPagarDto) table.getSelectedPojo();
        BigDecimal max = NumericUtils.bgAdd(
                NumericUtils.bgDel(
                        (BigDecimal) pendingField.getValue(), (BigDecimal) discountField.getValue()),
                dto.getPagado());
        ApplyAmountDialog applyDiscountDialog = new ApplyAmountDialog(this);
        applyDiscountDialog.setHeaderTitle("CxP: " + dto.getConcepto());
        // edit returns false when the user cancels, in which case the row, total and selection
        // stay unchanged.
        if (applyDiscountDialog.edit(dto.getSaldo(), max, dto.getPagado(), account.getMoneda(), account.getTipoCambio())) {
            BigDecimal discount = applyDiscountDialog.getAmount();
            // update the dto data
            dto.setPagado(discount);
            // The MXN amount is the same figure for local currency, otherwise it is discount times
            // the account's rate, rounded by CurrencyUtils.roundAmount.
            dto.setPagadoMxn(CurrencyUtils.isLocalCurrency(account.getMoneda(), account.getTipoCambio()) ? discount
                    : CurrencyUtils.roundAmount(NumericUtils.bgMuliply(discount, account.getTipoCambio())));
            // update the table
            table.getPojoModel().updatePojo(dto);
            // update the discount total
            updateDiscountTotal();
            // clear the selection
            table.clearSelection();
        }
    }

    /**
     * Offers every open (Por Pagar or Abonada) account of the same beneficiary whose comprobante
     * type is not egreso, oldest first.
     */
    final void addAccounts() {
        List cuentasPorPagar = (List) service.findCuentasPorPagar(FilterFactory.toList(
                FilterFactory.in("e.status", new String[]{"Por Pagar", "Abonada"}),
                FilterFactory.eq("egr.persona_id", account.getBeneficiarioId()),
                FilterFactory.not_eq("egr.tipocomprobante", "egreso")),
                Order.toList(Order.asc("e.fecha")), -1, -1);
        PojoColumn[] columns = new PojoColumn[]{
            new DefaultPojoColumn("concepto", "Concepto"),
            new DefaultPojoColumn("fecha", "Fecha", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("moneda", "Moneda", "Moneda indicada en la cuenta"),
            new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio indicado en la cuenta", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("total", "Total", "Importe total de la cuenta en la moneda original", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("saldo", "Saldo", "Saldo de la cuenta en la moneda indicad en el CFDI", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("status", "Status"),
            new DefaultPojoColumn("totalMxn", "Total MXN", "Total de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("saldoMxn", "Saldo MXN", "Saldo de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits),
        };
        AccountSelectorDialog2<CuentaPorPagarDto> picker = new AccountSelectorDialog2<>(this, cuentasPorPagar, CuentaPorPagarDto.class, columns, true);
        picker.setTitle("Selector de Cuenta por Cobrar");
        picker.setHeaderTitle("Selector de Cuenta por Cobrar");
        picker.setHeaderDescription("Seleccione una o varias cuentas para agregarles un descuento");
        picker.initialize();
        picker.setSize(600, 400);
        // Cancelling the picker leaves the table untouched.
        if (!picker.showDialog()) {
            return;
        }
        List<CuentaPorPagarDto> selected = (List<CuentaPorPagarDto>) picker.getSelection();
        // to make things easier to check retrieve the ids 
        List ids = new ArrayList();
        for (int i = 0; i < table.getRowCount(); ++i) {
            ids.add(((CuentaPorPagarDto) table.getPojoModel().getPojo(i)).getId());
        }

        // add only the accounts that are not already in the table
        boolean modificado = false;
        for (CuentaPorPagarDto k : selected) {
            if (ids.contains(k.getId())) {
                continue;
            }
            // New rows start with nothing to discount, so the total does not change until the user
            // edits them.
            k.setPagado(NumericUtils.ZERO);
            k.setPagadoMxn(NumericUtils.ZERO);
            table.getPojoModel().insertPojo(k);
            modificado = true;
        }
        if (modificado) {
            updateDiscountTotal();
            table.clearSelection();
        }
    }

    /**
     * With no selection nothing is deleted, but the total is still recomputed from the remaining
     * rows.
     */
    final void removeSelectedAccounts() {
        for (CuentaPorPagarDto s : (List<CuentaPorPagarDto>) (List) table.getSelectedPojos()) {
            table.getPojoModel().deletePojo(s);
        }
        updateDiscountTotal();
    }
}
