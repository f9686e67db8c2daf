package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.assetdisposal.dialog.DepreciationType;
import com.belnovio.cofac.assetdisposal.dialog.PagoDialog;
import com.belnovio.cofac.cobro.ui.ConfirmacionActualizacion;
import com.belnovio.cofac.cobro.ui.MultiCfdiPaymentDialog;
import com.belnovio.cofac.cobro.ui.PaymentCaptureDialog;
import com.belnovio.cofac.cobro.ui.PaymentCaptureDialog2;
import com.belnovio.cofac.cobro.ui.PaymentCaptureDialog3;
import com.belnovio.cofac.ui.empresa.bancos.dialogs.PaymentNominaDialog;
import com.belnovio.cofac.cobro.ui.PaymentScope;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JOptionPane;

import org.apache.commons.collections.map.HashedMap;
import org.json.JSONObject;

/**
 * Report panel listing payments made, with edit, batch update and delete actions dispatched by
 * document type.
 */
public class PagoPolizaPanel extends BaseReportPanel<PagoRealizadoDto> implements PropertyChangeListener{

    /**
     * Filled by ensureApplicableRegimes before any dialog that needs it is built.
     */
    List<String> applicableRegimes;
    /**
     * Lazily loaded catalog of currencies, kept for the panel's lifetime.
     */
    List<MonedaDto> currencies;


    // <editor-fold defaultstate="collapsed" desc="logic">
    @Override
    protected void modificar() {
        // A row must be selected, since the type is read from it without a null check.
        PagoRealizadoDto sourcePayment = getSelectedPayment();
        // Factoring egresos are rejected before any data is fetched or any dialog opens.
        if("Factoraje".equals(sourcePayment.getTipoDocumento()))
            throw new RuntimeException("Los egresos por Factoraje solo se pueden modificar desde el ingreso que lo generó");
        
        // The view row is captured before any dialog opens so the edited row can be reselected
        // after the table refresh.
        int viewRow = getTable().getSelectedRow();

        // Work on a copy of the selected payment
        PagoRealizadoDto originalPagoRealizado = PaymentMapper.copy(sourcePayment);

        ensureApplicableRegimes();
        boolean updated = false;
        boolean esNomina = false;
       // A CxP payment counts as payroll only when it has exactly one movement and that account's
       // origin is "Nomina". With zero or several movements esNomina stays false, and the payment
       // falls through to the generic accounts-payable branch.
       if ("CxP".equals(originalPagoRealizado.getTipoDocumento())) {
            // Una sola cuenta por pagar para saber que es nomina
            List<CuentaPorPagarMovimientoDto> movs  = getPaymentService().findMovimientos(
                    FilterBuilder.filterEq( "e.pagorealizado_id", originalPagoRealizado.getId()), null, -1, -1);
            if(movs.size()==1){
                CuentaPorPagarDto cxp = getPaymentService().findCuenta(FilterBuilder.filterById(movs.get(0).getCuentaId()));
                esNomina = "Nomina".equals(cxp.getOrigen());
            }
        }
        // Branches are tried in this order. The payroll check comes after the CFDI types, so a CxP
        // payment reaches it only through esNomina.
        if("Ninguno".equals(originalPagoRealizado.getTipoDocumento())){
            PaymentCaptureDialog3 dlg = new PaymentCaptureDialog3(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes );            
            if(dlg.loadPayment(originalPagoRealizado))
                updated = true;
        }else if ("CfdiRecibido".equals(originalPagoRealizado.getTipoDocumento())) {
            // Necesitamos recuperar el egreso, impuestos del egreso y arreglar scope.
            EgresoDto egreso = getPaymentService().findEgreso(FilterBuilder.filterById(originalPagoRealizado.getEgresoId()));
            // Recuperamos los impuestos
            List ingresoImpuestosEgreso = CfdiTaxUtils.groupIngresoTaxesById(egreso.getImpuestos());
            List egresoImpuestos = getPaymentService().findEgresoImpuestos(originalPagoRealizado.getEgresoId());
            BigDecimal subtotal = egreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(egreso.getDescuento());
            BigDecimal total = egreso.getTotal();
            BigDecimal abonado = NumericUtils.ZERO;
            PaymentScope scope = PaymentScope.COMPLETO;
            // Si el pago es parcial se suman los demás pagos del mismo egreso
            if(NumericUtils.lt(originalPagoRealizado.getMonto(), egreso.getTotal())){
                // Necesitamos recuperar todos los pagos del egreso
                List<PagoRealizadoDto> previos = getPaymentService().findPagos(Arrays.asList(new Filter[]{
                        FilterFactory.eq("e.egreso_id", originalPagoRealizado.getEgresoId()),
                        FilterFactory.not_eq("e.id", originalPagoRealizado.getId())}), null, -1, -1);
                // The current payment is excluded by the not_eq filter so its own amount is not
                // counted twice. With no other payments the sum stays at ZERO.
                abonado = previos.stream().map(t -> t.getMonto()).reduce(NumericUtils.ZERO, (acc, val) -> NumericUtils.bgAdd(acc, (val)));
                scope = PaymentScope.PARCIAL;
            }
            PaymentCaptureDialog dlg = new PaymentCaptureDialog(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes,
                    subtotal, descuento, total, abonado, originalPagoRealizado, ingresoImpuestosEgreso, egresoImpuestos, scope);
            dlg.setSubtitle("Modificar Pago para: " + originalPagoRealizado.getBeneficiarioNombre());
            if (dlg.loadPayment())
                updated = true;
        } else if ("CfdisRecibidos".equals(originalPagoRealizado.getTipoDocumento())) {
            List<Integer> egresosIds = getPaymentService().findEgresoIdsByPago(originalPagoRealizado.getId());
            // Egresos are ordered by issue date and personas by name for the dialog.
            List<EgresoDto> egresosList = getPaymentService().findEgresos(FilterBuilder.filterIn("e.id", egresosIds), Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
            Map<Integer, List> ingresoImpuestos = new HashMap<>();
            for(EgresoDto egreso : egresosList){
                ingresoImpuestos.put(egreso.getId(),CfdiTaxUtils.groupIngresoTaxesById(egreso.getImpuestos()));
            }
            List<Integer> clientesIds = new ArrayList<>();
            // Each persona id is added once, keeping first-seen order, so the personas query gets
            // no repeats.
            for(EgresoDto egreso : egresosList){
                if(!clientesIds.contains(egreso.getPersonaId()))
                    clientesIds.add(egreso.getPersonaId());
            }
            List personasList = getPaymentService().findPersonas(FilterBuilder.filterIn("e.id",clientesIds),Order.toList(Order.asc("e.nombre")), -1, -1);
            MultiCfdiPaymentDialog dlg = new MultiCfdiPaymentDialog(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes,sourcePayment, personasList, egresosList, ingresoImpuestos);
            if(dlg.populate())
                updated = true;
        } else if ("CfdiEmitido".equals(originalPagoRealizado.getTipoDocumento())) {
            // Necesitamos recuperar el ingreso, impuestos del ingreso y arreglar scope.
            IngresoDto ingreso = getPaymentService().findIngreso(FilterBuilder.filterById(originalPagoRealizado.getIngresoId()));
            List ingresoImpuestosEgreso = CfdiTaxUtils.groupIngresoTaxesById(ingreso.getImpuestos());
            
            List egresoImpuestos = getPaymentService().findEgresoImpuestos(originalPagoRealizado.getEgresoId());
            
            BigDecimal subtotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();
            BigDecimal abonado = NumericUtils.ZERO;
            // Refunds of an issued CFDI are always edited as complete, and no other payments are
            // summed.
            PaymentScope scope = PaymentScope.COMPLETO;
       
            PaymentCaptureDialog dlg = new PaymentCaptureDialog(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes,
                    subtotal, descuento, total, abonado, originalPagoRealizado, ingresoImpuestosEgreso, egresoImpuestos, scope);
            dlg.setAccumulable(true);
            dlg.setTitle("Modificar Devolución al Cliente");
            dlg.setSubtitle("Devolución para: " + originalPagoRealizado.getBeneficiarioNombre());
            if (dlg.loadPayment())
                updated = true;
        }else if(esNomina || "Nomina".equals(originalPagoRealizado.getTipoDocumento())){
            // The payroll total is the sum of the totals of every egreso linked to this payment.
            // For example, egresos of 1500 and 2500 give 4000.
            List<Integer> ids = getPaymentService().findEgresoIds(originalPagoRealizado.getId());                
            BigDecimal total = getPaymentService().findEgresoRecords(Arrays.asList(FilterFactory.anyEq("e.id", ids)), null, -1, -1)
                    .stream().map(t -> t.getTotal()).reduce(NumericUtils.ZERO, (x, y)->(CurrencyUtils.sumAmounts(x, y)));
            PaymentNominaDialog dlg = new PaymentNominaDialog(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes, originalPagoRealizado, null, null, total);
            dlg.setTitle("Modificar Pago");
            dlg.setSubtitle("Modificar Pago de Nómina");            
            if(dlg.showDialog())
                updated = true;
        } else if ("Depreciacion".equals(originalPagoRealizado.getTipoDocumento())) {
            // ---------------------------------------------------------------------
            // Depreciación fiscal
            // ---------------------------------------------------------------------
            PagoDialog dlg = new PagoDialog(getOwnerFrame(), getAccountService(), applicableRegimes);
            dlg.setTitle("Capturar Egreso");
            dlg.setSubtitle("Modificar Egreso por Depreciación Fiscal");
            if(dlg.openFor(DepreciationType.Depreciacion, 0, sourcePayment))
                updated = true;
        } else if ("DedInmediata".equals(originalPagoRealizado.getTipoDocumento())) {
            // ---------------------------------------------------------------------
            // Deducción inmediata
            // ---------------------------------------------------------------------
            PagoDialog dlg = new PagoDialog(getOwnerFrame(), getAccountService(), applicableRegimes);
            dlg.setTitle("Capturar Egreso");
            dlg.setSubtitle("Modificar Egreso por Deducción Inmediata");        
            if(dlg.openFor(DepreciationType.DeduccionInmediata, 0, sourcePayment))
                updated = true;
        } else if ("DedInmediataAct".equals(originalPagoRealizado.getTipoDocumento())) {
            // ---------------------------------------------------------------------
            // Deducción inmediata actualización
            // ---------------------------------------------------------------------
            PagoDialog dlg = new PagoDialog(getOwnerFrame(), getAccountService(), applicableRegimes);
            dlg.setTitle("Capturar Egreso");
            dlg.setSubtitle("Modificar Egreso por Actualización");
            if(dlg.openFor(DepreciationType.DeduccionInmediataActualizacion, 0, sourcePayment))
                updated = true;
        }else{
            // Se trata de un movimiento de cuentas por pagar.
            if(this.currencies == null){
                currencies = getCatalogService().loadCurrencies();
            }
                
            // Obtener los movimientos del pago.
            List<CuentaPorPagarMovimientoDto> movs  = getPaymentService().findMovimientos(
                    FilterBuilder.filterEq( "e.pagorealizado_id", originalPagoRealizado.getId()), Order.toList(Order.asc("e.id")), -1, -1);
            // Los impuestos de cada cuenta están en el campo impuestos_mxn
            // pero divididos por cada cuenta por pagar, debe extraerse para el dialogo.
            JSONObject impuestos = new JSONObject(originalPagoRealizado.getImpuestosMxn());
            List<Integer> cuentaIds = new ArrayList<>();
            List<Integer>  cuentaEgresoIds = new ArrayList<>();
            for(CuentaPorPagarMovimientoDto mov : movs){
                cuentaIds.add(mov.getCuentaId());
                // Egreso ids are kept unique so each egreso's taxes are loaded once. cuentaIds is
                // not deduplicated.
                CurrencyUtils.addIfMissing(cuentaEgresoIds, !cuentaEgresoIds.contains(mov.getCuentaEgresoId()), mov.getCuentaEgresoId());
                JSONObject imp = CfdiTaxUtils.getCuentaPagarObject(mov, impuestos);
                // pag_mxn is taken out of the per-account object so impuestosJson holds only tax
                // entries. Without it, the MXN paid amount is assumed equal to the amount paid in
                // the account's own currency.
                if(imp.has("pag_mxn")){
                    mov.setImportePagadoMxn(imp.getBigDecimal("pag_mxn"));
                    imp.remove("pag_mxn");
                }else{
                    mov.setImportePagadoMxn(mov.getImportePagado());
                }
                mov.setImpuestosJson(imp);
            }
            // Los impuestos de las cuentas por pagar se obtienen de los egresos.
            List<EgresoDto> egrs = getPaymentService().findEgresos(FilterBuilder.filterIn("e.id", cuentaEgresoIds), null, -1, -1);
            Map<Integer, List> ingresoImpuestosPorEgreso = new HashedMap();
            Map<Integer, List> egresoImpuestosDtoPorEgreso = new HashedMap();
            for(EgresoDto egr : egrs){
                List ingresoImpuestosEgreso = CfdiTaxUtils.groupIngresoTaxesById(egr.getImpuestos());
                ingresoImpuestosPorEgreso.put(egr.getId(), ingresoImpuestosEgreso);
                List egrImps = getPaymentService().findEgresoImpuestos(egr.getId());
                egresoImpuestosDtoPorEgreso.put(egr.getId(), egrImps);
            }
            
            List<CuentaPorPagarDto> cuentas = getPaymentService().findCuentasPorPagar(FilterBuilder.filterIn("e.id", cuentaIds), Order.toList(Order.asc("e.fecha")), -1, -1);
            // Generar un diccionario
            Map<Integer, CuentaPorPagarDto> cuentasMap = new HashMap<>();
            Map<Integer, List> ingresoImpuestosCtaPorPagar = new HashedMap();
            Map<Integer, List> egresoImpuestosDtoPorCtaPorPagar = new HashedMap();
            for(CuentaPorPagarDto cuenta : cuentas){
                cuentasMap.put(cuenta.getId(), cuenta);
                // An account whose egreso was not returned by findEgresos gets null tax lists,
                // because Map.get yields null for a missing key.
                ingresoImpuestosCtaPorPagar.put(cuenta.getId(), ingresoImpuestosPorEgreso.get(cuenta.getEgresoId()));
                egresoImpuestosDtoPorCtaPorPagar.put(cuenta.getId(), egresoImpuestosDtoPorEgreso.get(cuenta.getEgresoId()));
            }
            
            PaymentCaptureDialog2 dlg = new PaymentCaptureDialog2(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes, cuentasMap, currencies,
                    ingresoImpuestosCtaPorPagar, egresoImpuestosDtoPorCtaPorPagar, null);
            dlg.setTitle("Capturar Pago");
            dlg.setSubtitle("Modificar pago de: " + originalPagoRealizado.getBeneficiarioNombre());
            if(dlg.loadPayment(originalPagoRealizado, movs))
                updated = true;

        }
        // The dialogs persist the changes themselves. The payment is fetched again so the table
        // row shows the stored values.
        if(updated){
            // Necesitamos recuperar el objeto para reposicionar la fila.
           PagoRealizadoDto result = getPaymentService().findPago(FilterBuilder.filterById(originalPagoRealizado.getId()));

            getTable().getPojoModel().updatePojo(result);
            getTable().clearSelection();
            // The same view index is reselected. If the refreshed row sorts elsewhere, the
            // selection lands on whichever record now occupies that index.
            getTable().setRowSelectionInterval(viewRow, viewRow);
        }
    }
    
    /**
     * Reapplies updates to every selected payment. The whole batch is rejected if any one of them
     * is a factoring egreso.
     */
    final void actualizarPagos(){
        List<PagoRealizadoDto> sel = getSelectedPayments();
        for(PagoRealizadoDto dto : sel){
            if("Factoraje".equals(dto.getTipoDocumento()))
                throw new RuntimeException("Los egresos por Factoraje solo se pueden modificar desde el ingreso que lo generó");
        }
        ensureApplicableRegimes();
        ConfirmacionActualizacion dlg = new ConfirmacionActualizacion(getOwnerFrame(), getAccountService(), getPaymentService(), null, sel, applicableRegimes);
        if(dlg.isConfirmed()){
            // Only after confirmation is each selected payment reloaded, so its row reflects the
            // stored state.
            for(PagoRealizadoDto dto : sel){
                PagoRealizadoDto result = getPaymentService().findPago(FilterBuilder.filterById(dto.getId()));
                getTable().getPojoModel().updatePojo(result);
            }
        }        
    }
    
    @Override
    protected void eliminar() {
        // Any answer other than OK, including closing the dialog, cancels the deletion.
        if(JOptionPane.showConfirmDialog(getOwnerFrame(), "¿Eesea eliminar los pagos seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)!= JOptionPane.OK_OPTION)
            return;
        List<PagoRealizadoDto> sel = getSelectedPayments();
        for(PagoRealizadoDto dto : sel){
            // Movements are removed one payment at a time. If a removal throws, the payments
            // already processed stay deleted from both the service and the table.
            getAccountService().removePagoMovimientos(dto.getId());
            getTable().getPojoModel().deletePojo(dto);
        }
    }

    // </editor-fold>

}
