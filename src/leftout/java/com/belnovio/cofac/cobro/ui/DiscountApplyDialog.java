/*
 * Builds a dialog that spreads a discount account's pending balance across receivable accounts
 * shown in an editable table. createContentPanel gathers the starting rows: either the receivable
 * of the original sale behind a returned sale, or the receivables of the CFDIs related to the
 * account's income, plus zero-value placeholder rows for related UUIDs with no receivable. Each
 * row's pagado and pagadoMxn fields are reused to hold the amount to discount, and updateTotal
 * sums pagado into discountField after every edit, insertion or removal. editSelected, addAccounts
 * and removeSelected change the rows, and applyDiscount sends the positive amounts, keyed by
 * account id, to the callback. createContentPanel must run before the other methods, because it
 * creates the table and fields they use.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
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

public class DiscountApplyDialog extends BaseDialog {

    /**
     * Source for sales, income records, related CFDIs and receivables, read when the panel is
     * built and when accounts are added.
     */
    com.belnovio.cofac.report.DataService service;
    
    /**
     * Receives the final allocations from applyDiscount.
     */
    com.belnovio.cofac.report.CrudFacade callback;

    /**
     * The discount account being applied; its total, currency, rate, pagado and saldo fill the
     * header fields and feed the conversions below.
     */
    CuentaPorCobrarDto account;
    
    BigDecimalTextField totalField;
    JTextField currencyField;
    BigDecimalTextField exchangeRateField;

    /**
     * discountedField shows the account's pagado, pendingField its saldo, and discountField the
     * running sum of the rows' pagado values.
     */
    BigDecimalTextField discountedField;
    BigDecimalTextField pendingField;
    BigDecimalTextField discountField;

    PojoTable accountsTable;
    
    /**
     * The account is dereferenced at once for the titles, so it must not be null.
     */
    public DiscountApplyDialog(final Window owner, final com.belnovio.cofac.report.DataService service, final com.belnovio.cofac.report.CrudFacade callback, final CuentaPorCobrarDto account){
        super(owner);
        this.service = service;
        this.callback = callback;
        this.account = account;
        setTitle("Aplicar Descuento para: " + account.getClienteNombre());
        setHeaderTitle("Aplicar Descuento de la Cuenta: " + account.getConcepto());
        setHeaderDescription("Distribuya el monto entre las diferentes cuentas asociadas al CFDI de descuento");
    }

    @Override
    protected JComponent createContentPanel() {
        /*
            POSIBLES ESCENARIOS:
            1. Que el descuento link a una venta de contado o remisión, que ya viene en el campo de la cuenta
            2. Que el descuento link a un ingreso con el uuid del CFDI de donde se obtendrá un ingreso de cuentas por cobrar
            3. Que se vaya a aplicar el descuento de forma manual por lo que no hay cuentas previas
        */
        List<CuentaPorCobrarDto> cuentas = new ArrayList<CuentaPorCobrarDto>();
        // Scenario 1: the discount comes from a sale, so the receivable to discount is the one of
        // the original sale behind it.
        if(account.getVentaId() > 0){
            VentaDto venta = service.getVenta(FilterBuilder.filterById(account.getVentaId()));
            VentaDto ventaOriginal;
            // A sale with a devueltaId points straight at the original sale.
            if(venta.getDevueltaId() > 0){
                ventaOriginal = service.getVenta(FilterBuilder.filterById(venta.getDevueltaId()));
            } else {
                // Otherwise the chain goes through a converted remission: venta.convertidaId gives
                // the converted sale, its devueltaId gives the returned sale, and that sale's
                // convertidaId gives the original.
                VentaDto ventaConvertida = service.getVenta(FilterBuilder.filterById(venta.getConvertidaId()));
                VentaDto ventaDevolucion = service.getVenta(FilterBuilder.filterById(ventaConvertida.getDevueltaId()));
                // A convertidaId of zero means the remission was never turned into a ticket, so
                // there is no original sale to look up.
                if(ventaDevolucion.getConvertidaId() == 0)
                    throw new RuntimeException("La devolución ocurrió sobre una remisión, pero la venta original de la remisión no se ha convertido a un ticket de venta");
                ventaOriginal = service.getVenta(FilterBuilder.filterById(ventaDevolucion.getConvertidaId()));
            }
            //Buscamos las cuentas por cobrar de la venta original
            CuentaPorCobrarDto cuenta = service.getCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", ventaOriginal.getId()));
            // With no receivable for the original sale there is nothing to discount, so building
            // the panel fails here.
            if(cuenta == null)
                throw new RuntimeException("La venta original no se encuentra en cuentas por cobrar");
            cuentas.add(cuenta);
        } else {
            // Scenarios 2 and 3: look for the CFDIs related to the account's income; with none,
            // the table starts empty for manual entry.
            List<CfdiRelacionadoDto> relacionados = service.getCfdiRelacionados(account.getIngresoId());
            if(relacionados.size() > 0){
                // UUIDs are upper-cased before the lookup, and this list is later trimmed to the
                // UUIDs that matched no receivable.
                List<String> uuids = relacionados.stream().map(rel -> StringUtils.upperCase(rel.getDestinoUuid())).collect(Collectors.toList());
                List<IngresoDto> ingresos = service.getIngresos(FilterBuilder.filterIn("e.uuid", uuids), null, -1, -1);
                if(ingresos.size() > 0){
                    // Replaces the empty list with the receivables of the matched income records,
                    // oldest first.
                    cuentas = service.getCuentasPorCobrar
						(FilterFactory.toList
							(FilterFactory.in
							("e.ingreso_id", ingresos.stream().map(IngresoDto::getId).collect(Collectors.toList()))
							)
						,Order.toList(Order.asc("e.fecha"))
						,-1
						,-1
						);
                    // Removes each UUID that has a receivable, so the ones left need placeholder
                    // rows.
                    for(CuentaPorCobrarDto cuenta: cuentas){
                        uuids.remove(cuenta.getIngresoUuid());
                    }
                }
                
                // CFDI relacionados sin ingreso cargado se muestran como filas de marcador con id negativo
                int i = -1;
                for(String uuid: uuids){
                    // The list may have been replaced by the service result, so it is checked for
                    // null before rows are added.
                    if(cuentas == null)
                        cuentas = new ArrayList<>();
                    CuentaPorCobrarDto nueva = new CuentaPorCobrarDto();
                    // Placeholder ids count down from -1 (two unloaded UUIDs get -1 and -2), which
                    // keeps them apart from real ids and lets the single-account check below skip
                    // them.
                    nueva.setId(i--);
                    nueva.setConcepto("El CFDI no ha sido cargado");
                    // The status column is used to show the UUID of the CFDI that has no
                    // receivable.
                    nueva.setStatus(uuid);
                    nueva.setTotal(NumericUtils.ZERO);
                    nueva.setPagado(NumericUtils.ZERO);
                    nueva.setSaldo(NumericUtils.ZERO);
                    nueva.setTotalMxn(NumericUtils.ZERO);
                    nueva.setPagadoMxn(NumericUtils.ZERO);
                    nueva.setSaldoMxn(NumericUtils.ZERO);
                    cuentas.add(nueva);
                }
            }
        }
        
        totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        currencyField = GuiUtils.createTextField();
        exchangeRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountedField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        pendingField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        // The pagado fields are cleared because the table uses them as the amount to discount;
        // left as loaded, they would count toward the total.
        for(CuentaPorCobrarDto cuenta: cuentas){
            cuenta.setPagado(NumericUtils.ZERO);
            cuenta.setPagadoMxn(NumericUtils.ZERO);
        }
        
        // The Por Descontar columns are bound to pagado and pagadoMxn, the amounts this dialog
        // assigns.
        accountsTable = new PojoTable(CuentaPorCobrarDto.class, new PojoColumn[]{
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
            new DefaultPojoColumn("pagadoMxn", "Por Descontar MXN", "Monto que se va a descontar de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits)
        }, false, false);
        accountsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        accountsTable.setSortingType(PojoTable.SORTING_DISABLED);
        // The table is backed by the same list built above.
        accountsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(cuentas));
        JScrollPane pane = new JScrollPane(accountsTable);
        // The scroll pane has already made its viewport the table's parent, so this sets the
        // viewport background.
        accountsTable.getParent().setBackground(Color.white);
        JPanel panel = new JPanel(new MigLayout("insets 10", 
                "[]3[100!]2[60!]2[80!] 5 []2[100!] 0[300,fill,grow]", 
                "[]2[]15[]2[250,fill,grow]15[]")
        );
        panel.add(GuiUtils.createSimpleLabel("Total en el CFDI"), "al r");
        panel.add(GuiUtils.setReadOnly(totalField), "growx");
        panel.add(GuiUtils.setReadOnly(currencyField),"growx");
        panel.add(GuiUtils.setReadOnly(exchangeRateField), "growx");
        panel.add(GuiUtils.createSimpleLabel("Por Descontar"), "al r");
        panel.add(GuiUtils.setReadOnly(pendingField),"growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Descontado Total"), "al r");
        panel.add(GuiUtils.setReadOnly(discountedField), "growx");
        panel.add(GuiUtils.createBoldLabel("Descuento por Aplicar"), "skip 2, al r");
        panel.add(GuiUtils.setReadOnly(discountField),"growx, wrap 15");
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ViewCalculationAction(this))));
        JSeparator s = new JSeparator(JSeparator.VERTICAL);
        buttonPanel.add(s, "growy");
        
        
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCxcAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemoveAction(this))));
        panel.add(buttonPanel, "span, al l, wrap");
        panel.add(pane,"span, grow, wrap 15");
        
        panel.add(createButtonPanel(), "span, center");
        
        // Header fields come from the discount account; only discountField changes later, through
        // updateTotal.
        totalField.setValue(account.getTotal());
        currencyField.setText(account.getMoneda());
        exchangeRateField.setValue(account.getTipoCambio());
        
        discountedField.setValue(account.getPagado());
        pendingField.setValue(account.getSaldo());
        discountField.setValue(NumericUtils.ZERO);
        
        Color colorFirst = new Color(0xFF9999);
        Color colorSecond = new Color(0xCCFFCC);
        Color colorThird = new Color(0xF5DA81);
        // The three colours are given to the row colorer in this order.
        accountsTable.setCellColorer(new RowColorer(this, colorSecond, colorThird, colorFirst));
        
        // Double clicks on the table are routed to a listener that holds this dialog.
        accountsTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new DoubleClickListener2(this));
        
        // When the only row is a real receivable (a positive id), the whole pending saldo is
        // assigned to it up front.
        if(cuentas.size() == 1 && cuentas.get(0).getId() > 0){
            cuentas.get(0).setPagado(account.getSaldo());
            // In a foreign currency the MXN amount is saldo times the rate, rounded; for example,
            // a saldo of 100 at a rate of 20 gives 2000. In local currency it equals the saldo.
            cuentas.get(0).setPagadoMxn((CurrencyUtils.isLocalCurrency(account.getMoneda(), account.getTipoCambio()) ? account.getSaldo() : CurrencyUtils.roundAmount(NumericUtils.bgMuliply(account.getSaldo(), account.getTipoCambio()))));
            // Refreshes discountField so it shows the pre-assigned amount.
            updateTotal();
        }
        
        return panel;
    }
    
    
    
    /**
     * Reads every row from the model and writes the sum of its pagado values into discountField.
     */
    private void updateTotal(){
        BigDecimal total = NumericUtils.ZERO;
        for(int i = 0; i < accountsTable.getRowCount(); i++){
            total = NumericUtils.bgAdd(total, ((CuentaPorCobrarDto) accountsTable.getPojoModel().getPojo(i)).getPagado());
        }
        discountField.setValue(total);
    }
    
    /**
     * Returns the result of showDialog.
     */
    public boolean display() {
        return showDialog();
    }

    @Override
    public void applyDiscount(){
        // Stops before calling the callback when no amount has been assigned to any row.
        if(NumericUtils.eqZero((BigDecimal) discountField.getValue()))
            throw new RuntimeException("No se ha indicado descuento para ninguna cuenta pendiente");
        // Only rows with a positive pagado are sent, keyed by account id; placeholder rows stay at
        // zero unless edited.
        Map<Integer, BigDecimal> allocations = new HashMap<Integer, BigDecimal>();
        for(int i = 0; i < accountsTable.getRowCount(); i++){
            CuentaPorCobrarDto pojo = (CuentaPorCobrarDto) accountsTable.getPojoModel().getPojo(i);
            if(NumericUtils.gtZero(pojo.getPagado())){
                allocations.put(pojo.getId(), pojo.getPagado());
            }
        }
        // Passes the discount account's id together with the allocation map.
        callback.deleteCobroAllocations(account.getId(), allocations);
    }
    
    final void editSelected(){
        //Recuperamos la cuenta seleccionada
        CuentaPorCobrarDto selectedPojo = (CuentaPorCobrarDto) accountsTable.getSelectedPojo();
        // The amount offered is the part of the pending balance not taken by other rows: for
        // example, pending 100 and total 70, with this row holding 30, gives 100 - 70 + 30 = 60.
        BigDecimal total = NumericUtils.bgAdd(NumericUtils.bgDel((BigDecimal)pendingField.getValue(), (BigDecimal)discountField.getValue()), selectedPojo.getPagado());
        AmountDialog amountDialog = new AmountDialog(this);
        amountDialog.setHeaderTitle("CxC: " + selectedPojo.getConcepto());
        if(amountDialog.capture(selectedPojo.getSaldo(), total, selectedPojo.getPagado(), account.getMoneda(), account.getTipoCambio())){
            BigDecimal nuevoPagado = amountDialog.getAmount();
            selectedPojo.setPagado(nuevoPagado);
            // Uses the same MXN conversion as the pre-assigned row in createContentPanel.
            selectedPojo.setPagadoMxn((CurrencyUtils.isLocalCurrency(account.getMoneda(), account.getTipoCambio()) ? nuevoPagado : CurrencyUtils.roundAmount(NumericUtils.bgMuliply(nuevoPagado, account.getTipoCambio()))));
            // The model is told about the change so the row redraws before the total is
            // recomputed.
            accountsTable.getPojoModel().updatePojo(selectedPojo);
            updateTotal();
            accountsTable.clearSelection();
        }
    }
    
    /**
     * Loads the customer's receivables with status Por Cobrar or Abonada, excluding egreso
     * vouchers, newest first.
     */
    final void addAccounts(){
        //Recuperamos las cuentas pendientes del cliente
        List<CuentaPorCobrarDto> cuentas = service.getCuentasPorCobrar
		(FilterFactory.toList
			(FilterFactory.in
			("e.status", new String[]{"Por Cobrar", "Abonada"})
			,FilterFactory.eq("ing.persona_id", account.getClienteId())
			,FilterFactory.not_eq("ing.tipocomprobante", "egreso")
			)
		,Order.toList(Order.desc("e.fecha"))
		,-1
		,-1);
        
        // Same columns as the main table minus the Por Descontar ones, since nothing is assigned
        // yet.
        PojoColumn[] columns = new PojoColumn[]{
            new DefaultPojoColumn("concepto", "Concepto"),
            new DefaultPojoColumn("fecha", "Fecha", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("moneda", "Moneda", "Moneda indicada en la cuenta"),
            new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio indicado en la cuenta", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("total", "Total", "Importe total de la cuenta en la moneda original", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("saldo", "Saldo", "Saldo de la cuenta en la moneda indicad en el CFDI", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("status", "Status"),
            new DefaultPojoColumn("totalMxn", "Total MXN", "Total de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("saldoMxn", "Saldo MXN", "Saldo de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits)
        };
        AccountSelectorDialog2<CuentaPorCobrarDto> selector = new AccountSelectorDialog2<>(this, cuentas, CuentaPorCobrarDto.class, columns, true);
        selector.setTitle("Selector de Cuenta por Cobrar");
        selector.setHeaderTitle("Selector de Cuenta por Cobrar");
        selector.setHeaderDescription("Seleccione una o varias cuentas para agregarles un descuento");
        selector.initialize();
        selector.setSize(600, 400);
        // A cancelled selector leaves the table untouched.
        if(!selector.showSelector())
            return;
        List<CuentaPorCobrarDto> seleccionadas = selector.getSelectedItems();
        
        //Observemos cuales cuentas ya se encuentran en la tabla
        List<Integer> ids = new ArrayList<>();
        // Ids already in the table, so a receivable is never added twice and its allocation is not
        // overwritten in applyDiscount.
        for(int i = 0; i < accountsTable.getRowCount(); i++){
            ids.add(((CuentaPorCobrarDto) accountsTable.getPojoModel().getPojo(i)).getId());
        }
        
        //Insertamos únicamente aquellas que no se encuentren ya en la tabla
        boolean u = false;
        for(CuentaPorCobrarDto cuenta: seleccionadas){
            if(ids.contains(cuenta.getId()))
                continue;
            // New rows start with nothing to discount, as in createContentPanel.
            cuenta.setPagado(NumericUtils.ZERO);
            cuenta.setPagadoMxn(NumericUtils.ZERO);
            accountsTable.getPojoModel().insertPojo(cuenta);
            u = true;
        }
        // The total and selection are refreshed only when at least one row was inserted.
        if(u){
            updateTotal();
            accountsTable.clearSelection();
        }
    }
    
    final void removeSelected(){
        // The raw cast turns the selection list into a typed list; each deleted row's amount then
        // drops out of the total recomputed below.
        for(CuentaPorCobrarDto cuenta: (List<CuentaPorCobrarDto>) (List) accountsTable.getSelectedPojos()){
            accountsTable.getPojoModel().deletePojo(cuenta);
        }
        updateTotal();
    }
}
