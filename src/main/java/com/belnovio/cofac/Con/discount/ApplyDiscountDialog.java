/*
 * Builds a modal form for spreading the remaining balance of one discount payable account across
 * other payable accounts, then submits each row's share to the record service on confirm.
 * createContent loads the accounts tied to the CFDIs related to the discount's expense and adds
 * placeholder rows for related CFDIs with no loaded account. It fills the table and header fields,
 * and pre-assigns the full balance when exactly one real account is found. editSelectedPayment,
 * addAccounts and removeSelected change the rows, and each one ends in recalculateTotal so the
 * Descuento field always holds the sum of every row's pagado. onConfirm reads those pagado values,
 * keyed by account id.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.CfdiReportUtils;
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Header fields are created in createContent, so they are null until the dialog content has been
 * built.
 */
public class ApplyDiscountDialog extends FormDialog {
    
    /**
     * Used for every lookup: related CFDIs, expenses and payable accounts.
     */
    CatalogoDao service;
    /**
     * Receives the final per-account amounts in onConfirm.
     */
    RecordService discountService;
    /**
     * The discount account being distributed; its saldo is the amount available to spread.
     */
    CuentaPorPagarDto cuenta;
    BigDecimalTextField totalField;
    JTextField monedaField;
    BigDecimalTextField tipoCambioField;
    BigDecimalTextField descontadoField;
    /**
     * Shows the discount's saldo and is the ceiling that editSelectedPayment checks against.
     */
    BigDecimalTextField porDescontarField;
    /**
     * Running sum of the pagado column, kept current by recalculateTotal.
     */
    BigDecimalTextField descuentoField;
    /**
     * Rows are CuentaPorPagarDto objects, and each row's pagado field holds the amount assigned to
     * it.
     */
    PojoTable table;
    
    
    public ApplyDiscountDialog(Window window, 
                                 CatalogoDao service,
                                 RecordService discountService,
                                 CuentaPorPagarDto cuenta) {
        super(window);
        this.service=service;
        this.discountService=discountService;
        this.cuenta=cuenta;
        
        // Titles are set in the constructor and read the beneficiary and concept, so cuenta must
        // not be null.
        setTitle("Aplicar Descuento para: "+cuenta.getBeneficiarioNombre());
        setFormTitle("Aplicar Descuento de la Cuenta: "+cuenta.getConcepto());
        setFormDescription("Distribuya el monto entre las diferentes cuentas asociadas al CFDI de descuento");
    }

    @Override
    protected JComponent createContent() {
        
        // Related CFDIs of the discount's expense; their destination UUIDs point to the documents
        // the discount applies to.
        List<CfdiRelacionadoDto> cfdisRelacionados = service.findCfdisRelacionadosEgreso(cuenta.getEgresoId());
        
        List<CuentaPorPagarDto> cuentas = null;
        
        if( cfdisRelacionados.size()>0 ) {
            
            // UUIDs are upper-cased so the IN filter on e.uuid and the later removal compare one
            // consistent form.
            List<String> uuids = cfdisRelacionados.stream()
                    .map( cfdi -> StringUtils.upperCase(cfdi.getDestinoUuid()))
                    .collect(Collectors.toList());

            List<EgresoDto> egresos = this.service.findEgresos( FilterBuilders.in("e.uuid",uuids), null, -1, -1);


            // With no matching expenses, cuentas stays null here, and the placeholder loop below
            // creates the list, because uuids has at least one entry.
            if( egresos.size()>0 ) {
                
                // Accounts come back sorted by date ascending, and that order becomes the table
                // order because sorting is disabled.
                cuentas = this.service.findCuentasPorPagar(CollectionUtils.toList(
                        FilterFactory.in("e.egreso_id", egresos.stream().map( e -> e.getId() ).collect(Collectors.toList())))
                    ,CollectionUtils.toList(Order.asc("e.fecha"))
                    , -1, -1);

                //Si las cuentas existentes ya traen el uuid, no se debe presentar en la lista de sugeridos
                for( CuentaPorPagarDto cargada: cuentas ) {
                    // Whatever is left in uuids after this loop is a related CFDI that has no
                    // account in the system.
                    uuids.remove(cargada.getCfdiUuid());
                }

            } 
                        
            // Procesar los Cfdis aun sin capturar
            int idTemporal=-1;
            for( String uuid: uuids ) {
                if( cuentas==null ) {
                    cuentas = new ArrayList<>();
                }
                CuentaPorPagarDto nueva= new CuentaPorPagarDto();
                nueva.setId(idTemporal--);
                nueva.setConcepto("El CFDI no ha sido cargado");
                // The UUID is put into status so the Status column shows which CFDI is missing.
                nueva.setStatus(uuid);
                nueva.setTotal(NumericUtils.ZERO);
                nueva.setSaldo(NumericUtils.ZERO);
                nueva.setPagado(NumericUtils.ZERO);
                
                nueva.setTotalMxn(NumericUtils.ZERO);
                nueva.setSaldoMxn(NumericUtils.ZERO);
                nueva.setPagadoMxn(NumericUtils.ZERO);
                
                cuentas.add(nueva);
            }
            
        } else {
            cuentas = new ArrayList<>();
        }

            
        totalField=GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);
        monedaField=GuiUtils.createTextField();
        tipoCambioField=GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);
        
        descontadoField=GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);
        porDescontarField=GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);
        descuentoField=GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);
        
        
        // Rows start with nothing assigned, so earlier pagado values from the query are not
        // counted in the discount.
        for(CuentaPorPagarDto pendiente:cuentas) {
            pendiente.setPagado(NumericUtils.ZERO);
            pendiente.setPagadoMxn(NumericUtils.ZERO);
        }

        
        // The two false flags and the disabled sorting keep row indexes stable, which
        // recalculateTotal and onConfirm depend on when they walk rows by index.
        table = new PojoTable(CuentaPorPagarDto.class,
                new PojoColumn[] {
                    new DefaultPojoColumn("concepto","Concepto"),
                    new DefaultPojoColumn("fecha","Fecha",
                        CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
                    new DefaultPojoColumn("moneda","Moneda","Moneda indicada en la cuenta"),
                    new DefaultPojoColumn("tipoCambio","T.C.","Tipo de cambio indicado en la cuenta",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("total","Total","Importe total de la cuenta en la moneda original",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("saldo","Saldo","Saldo de la cuenta en la moneda indicada en el CFDI",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("pagado","Por Descontar","Monto que se va a descontar de la cuenta en la moneda de la cuenta",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("status","Status"),
                    new DefaultPojoColumn("totalMxn","Total MXN","Total de la cuenta en pesos mexicanos",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("saldoMxn","Saldo MXN","Saldo de la cuenta en pesos mexicanos",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("pagadoMxn","Por Descontar MXN","Monto que se va a descontar de la cuenta en pesos mexicanos",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
                }, false,false);  
        // Multiple selection lets removeSelected delete several rows at once.
        this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.table.setSortingType(PojoTable.SORTING_DISABLED);
        table.getPojoModel().setDataSource(new LocalListPojoDataSource(cuentas));
        
        JScrollPane scrollPane=new JScrollPane(table);
        // The parent is the scroll pane's viewport, so the empty area below the rows is painted
        // white to match the table.
        table.getParent().setBackground(Color.white);
        

        
        // Panel Principal
        JPanel formPanel=new JPanel(
                new MigLayout("insets 10", 
                "[]3[100!]2[60!]2[80!] 5 []2[100!] 0[300,fill,grow]", 
                "[]2[]15[]2[250,fill,grow]15[]"));
        
        //Primera Fila
        formPanel.add(GuiUtils.createSimpleLabel("Total en el CFDI"),"al r");
        // Every header field is read-only, so amounts change only through the row editing methods.
        formPanel.add(GuiUtils.setReadOnly(totalField),"growx");
        formPanel.add(GuiUtils.setReadOnly(monedaField),"growx");
        formPanel.add(GuiUtils.setReadOnly(tipoCambioField),"growx");
        formPanel.add(GuiUtils.createSimpleLabel("Por Descontar"),"al r");
        formPanel.add(GuiUtils.setReadOnly(porDescontarField),"growx,wrap");
        
        //Segunda Fila
        formPanel.add(GuiUtils.createSimpleLabel("Descontado"),"al r");
        formPanel.add(GuiUtils.setReadOnly(descontadoField),"growx");
        formPanel.add(GuiUtils.createBoldLabel("Descuento"),"skip 2,al r");
        formPanel.add(GuiUtils.setReadOnly(descuentoField),"growx, wrap 15");
        
        // Tercera Fila
        JPanel actionsPanel=new JPanel( new MigLayout("insets 0"));
        // Each action receives this dialog, which links the buttons to the package-private methods
        // below.
        actionsPanel.add( GuiUtils.reporteForm(GuiUtils.createButton(new DiscountAction(this))) ); 
        actionsPanel.add( new JSeparator(SwingConstants.VERTICAL),"growy" ); 
        actionsPanel.add( GuiUtils.reporteForm(GuiUtils.createButton(new AddDiscountCxcButtonAction(this)))); 
        actionsPanel.add( GuiUtils.reporteForm(GuiUtils.createButton(new RemoveDiscountTargetAction(this))) ); 
        formPanel.add(actionsPanel, "wrap");
            
        // Cuarta Fila
        formPanel.add(scrollPane, "span, grow, wrap 15");
        
        
        // The accept/cancel panel spans all columns and is centered on the last row.
        formPanel.add(createAcceptCancelPanel(),"span, center");

        
        totalField.setValue(cuenta.getTotal());
        monedaField.setText(cuenta.getMoneda());
        tipoCambioField.setValue(cuenta.getTipoCambio());
        
        // The discount's own pagado is shown as already discounted, and its saldo as what is still
        // to distribute.
        descontadoField.setValue(cuenta.getPagado());
        porDescontarField.setValue(cuenta.getSaldo());
        descuentoField.setValue(NumericUtils.ZERO);

        
        Color accent=new Color(0xff9999);
        Color cfdi=new Color(0xccffcc);
        Color sc=new Color(0xf5da81);
        
        
        // Criterio para colorear de acentuado las cxc de un CFDI
        table.setCellColorer(new PayableRowColorer(this,cfdi,sc,accent));


        
        // Si se hizo doble click en el renglon
        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK,
            new ChangeRefreshListener(this));


        
        // Exactly one real account (positive id) is assumed to be the target, so it receives the
        // whole saldo up front. Placeholders never qualify.
        if( cuentas.size()==1 && cuentas.get(0).getId()>0 ) {
            /*
             * Si existe UNA SOLA cuenta por pagar capturada, es evidente que esa es la cuenta buscada
             */
            cuentas.get(0).setPagado(cuenta.getSaldo());
            
            // MXN amount: the saldo unchanged for peso amounts, otherwise saldo × exchange rate
            // rounded to 2 decimals, e.g. 100 × 17.2534 gives 1725.34.
            cuentas.get(0).setPagadoMxn(  
                    CfdiReportUtils.isPesoAmount(cuenta.getMoneda(),cuenta.getTipoCambio())
                        ? cuenta.getSaldo() : CfdiReportUtils.round2( NumericUtils.bgMuliply(cuenta.getSaldo(), cuenta.getTipoCambio()))
            );
            
            recalculateTotal();
        }
        
        return formPanel;
        
    }
    
    /**
     * Recomputes the total by summing pagado over every table row. Each method that changes a row
     * calls it so descuentoField never goes stale; an empty table gives zero.
     */
    private void recalculateTotal() {
        
        BigDecimal total=NumericUtils.ZERO;
        
        for(int i=0; i< this.table.getRowCount(); i++) {
            
            CuentaPorPagarDto cp=(CuentaPorPagarDto)table.getPojoModel().getPojo(i);
            
            total = NumericUtils.bgAdd(total, cp.getPagado());
        }
                
        descuentoField.setValue(total);
    }
    
    
    /**
     * Returns the result of showDialog, which tells the caller whether the dialog was confirmed.
     */
    public boolean open() {
        return showDialog();
    }
    
    
    @Override
    public void onConfirm()  {
        
        // A zero total means nothing was assigned, so confirming is refused with an exception.
        if( NumericUtils.eqZero( descuentoField.getValue() )) {
            throw new RuntimeException("No se ha indicado descuento para ninguna cuenta pendiente");
        }
        
        // Only rows with a positive amount are sent; rows with zero, including untouched
        // placeholders, are left out.
        Map<Integer,BigDecimal> map=new HashMap<>();
        
        for(int i=0; i< this.table.getRowCount(); i++) {
            
            CuentaPorPagarDto cp=(CuentaPorPagarDto)table.getPojoModel().getPojo(i);
            
            if( NumericUtils.gtZero(cp.getPagado()) ) {
                map.put(cp.getId(), cp.getPagado());
            }
        }
        // Keys are account ids and values are amounts in the discount account's currency.
        discountService.applyMontosPorId(cuenta.getId(),map);
    }
    
    
    
    /**
     * Opens the amount editor for the selected row; a new value is applied only if that dialog is
     * accepted.
     */
    final void editSelectedPayment() {
        
        CuentaPorPagarDto seleccionada = (CuentaPorPagarDto)this.table.getSelectedPojo();
        
        // Available = porDescontar − current total + this row's own amount, so the row can be
        // raised into its own share. Example: porDescontar 1000, total 600 with 200 on this row,
        // gives 600.
        BigDecimal disponible = NumericUtils.bgAdd(NumericUtils.bgDel(this.porDescontarField.getValue(), 
                this.descuentoField.getValue()), seleccionada.getPagado());
        
        DiscountAmountDialog dlg=new DiscountAmountDialog(this);
        
        dlg.setFormTitle("CxP: "+seleccionada.getConcepto());
        
        // The currency and exchange rate passed in are the discount account's, not the selected
        // row's.
        if (dlg.loadDiscount(seleccionada.getSaldo(), 
                disponible, 
                seleccionada.getPagado(),
                cuenta.getMoneda(),
                cuenta.getTipoCambio())) {
            
            BigDecimal descuento=dlg.getDescuento();
            
            seleccionada.setPagado(descuento);
            
            // Conversion uses the same rule as the single-account case in createContent, with the
            // discount's rate.
            seleccionada.setPagadoMxn( CfdiReportUtils.isPesoAmount(cuenta.getMoneda(),cuenta.getTipoCambio()) 
                    ? descuento : CfdiReportUtils.round2( NumericUtils.bgMuliply(descuento, cuenta.getTipoCambio())));

            // The model is told about the change so the edited row repaints before the total is
            // recomputed.
            table.getPojoModel().updatePojo(seleccionada);
            recalculateTotal();            
            table.clearSelection();
        }
    }
    
    
    
    /**
     * Lets the user pick more of the beneficiary's accounts to receive part of the discount.
     */
    final void addAccounts() {
        
        // Candidates must have status "Por Pagar" or "Abonada", belong to the discount's
        // beneficiary, and not come from an "egreso" voucher type. They are sorted by date.
        List<CuentaPorPagarDto> cuentasPorPagar = service.findCuentasPorPagar(CollectionUtils.toList(
                FilterFactory.in("e.status",new String[] { "Por Pagar", "Abonada"}),
                FilterFactory.eq("egr.persona_id",cuenta.getBeneficiarioId()),
                FilterFactory.notEq("egr.tipocomprobante","egreso")
                
            ),CollectionUtils.toList(Order.asc("e.fecha")) ,-1, -1);
        
        // Same columns as the main table minus the two amount-to-discount columns, which mean
        // nothing before an account is added.
        PojoColumn[]  columns =  new PojoColumn[] {
            new DefaultPojoColumn("concepto","Concepto"),
            new DefaultPojoColumn("fecha","Fecha",
                CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
            new DefaultPojoColumn("moneda","Moneda","Moneda indicada en la cuenta"),
            new DefaultPojoColumn("tipoCambio","T.C.","Tipo de cambio indicado en la cuenta",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("total","Total","Importe total de la cuenta en la moneda original",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("saldo","Saldo","Saldo de la cuenta en la moneda indicada en el CFDI",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
  
            new DefaultPojoColumn("status","Status"),
            new DefaultPojoColumn("totalMxn","Total MXN","Total de la cuenta en pesos mexicanos",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("saldoMxn","Saldo MXN","Saldo de la cuenta en pesos mexicanos",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        };

        
        FilterableTableDialog<CuentaPorPagarDto> dialog =
    
        new FilterableTableDialog<>(this, 
                cuentasPorPagar, 
                CuentaPorPagarDto.class,
                columns, 
                true);
        
        dialog.setTitle("Selector de Cuenta por Cobrar");
        dialog.setFormTitle("Selector de Cuenta por Cobrar");
        dialog.setFormDescription("Seleccione una o varias cuentas para agregarles un descuento");
        dialog.buildLayout();
        dialog.setSize(600, 400);
        


        
        // If the selector is cancelled, the table and total are left untouched.
        if( dialog.showWithoutData()==false ) return;
        
        List<CuentaPorPagarDto> cuentasSeleccionadas = dialog.getSelectedPojos();
        
        // Ids of rows already in the table, used to skip duplicates. Placeholder ids are negative,
        // so they never match a stored account.
        List<Integer> idsActuales=new ArrayList<>();
        
        for(int i=0; i< this.table.getRowCount(); i++) {
            
            CuentaPorPagarDto cp=(CuentaPorPagarDto)table.getPojoModel().getPojo(i);
            
            idsActuales.add(cp.getId());
        }
         
        boolean agregado=false;
        
        for( CuentaPorPagarDto nueva : cuentasSeleccionadas) {
            
            if( idsActuales.contains(nueva.getId())) {
                // La cuenta ya habia sido agregada
                continue;
            }
            // New rows start at zero and get an amount only through editSelectedPayment.
            nueva.setPagado(NumericUtils.ZERO);
            nueva.setPagadoMxn(NumericUtils.ZERO);
            
            table.getPojoModel().insertPojo(nueva);
            agregado=true;
        }
        
        // The total and selection are refreshed only when a row was actually inserted; adding only
        // duplicates changes nothing.
        if( agregado ) {
            recalculateTotal();            
            table.clearSelection();
        }
    }


    /**
     * Deletes every selected row, placeholders included, and recomputes the total so the removed
     * amounts no longer count.
     */
    final void removeSelected() {
        // The unchecked cast relies on the table holding only CuentaPorPagarDto rows.
        for(CuentaPorPagarDto seleccionadas: (List<CuentaPorPagarDto>) table.getSelectedPojos() ) {
            this.table.getPojoModel().deletePojo(seleccionadas);
        }            
        recalculateTotal();
    }
    
    

}
