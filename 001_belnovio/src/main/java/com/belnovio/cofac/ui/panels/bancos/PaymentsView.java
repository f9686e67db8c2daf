package com.belnovio.cofac.ui.panels.bancos;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.Polizas.actions.DepreciationType;
import com.belnovio.cofac.Con.Polizas.actions.ExpenseDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.discount.BulkEditPaymentsDialog;
import com.belnovio.cofac.Con.discount.CapturarPagoDialog;
import com.belnovio.cofac.Con.discount.CompletionLevel;
import com.belnovio.cofac.Con.discount.PagoMultipleDialog;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog2;
import com.belnovio.cofac.Con.discount.PayrollPaymentDialog;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.commons.collections.map.HashedMap;
import org.json.JSONObject;

/**
 * Paged table of payments. A double click opens the edit dialog that matches the payment's
 * tipoDocumento.
 */
public class PaymentsView extends PojoPagedPanel<PagoRealizadoDto> implements PropertyChangeListener {

    List<MonedaDto> monedas;

    @Override
    protected void onDoubleClick() {
        PagoRealizadoDto selected = getSelectedDto();
        // Factoraje payments are refused before any dialog opens or any copy is made.
        if ("Factoraje".equals(selected.getTipoDocumento())) {
            throw new RuntimeException("Los egresos por Factoraje solo se pueden modificar desde el ingreso que lo generó");
        }
        int row = getTable().getSelectedRow();
        // the dialogs edit a copy of the selected payment
        PagoRealizadoDto pago = DtoCopier.copyPagoRealizado(selected);
        boolean modified = false;
        boolean nomina = false;
        // a CxP payment of a single payroll account is edited as a payroll payment
        if ("CxP".equals(pago.getTipoDocumento())) {
            // Only exactly one linked movement can mark the payment as payroll. With several
            // movements it stays a regular CxP payment.
            List<CuentaPorPagarMovimientoDto> movimientos = getBancosService().findMovimientos(FilterBuilders.eq("e.pagorealizado_id", pago.getId()), null, -1, -1);
            if (movimientos.size() == 1) {
                CuentaPorPagarDto cuenta = getBancosService().findCuentaPorPagar(FilterBuilders.byId(movimientos.get(0).getCuentaId()));
                if ("Nomina".equals(cuenta.getOrigen())) {
                    nomina = true;
                }
            }
        }
        if ("Ninguno".equals(pago.getTipoDocumento())) {
            PaymentCaptureDialog2 dialog = new PaymentCaptureDialog2(getWindow(), getCompanyService(), getBancosService(), getPagoService(), getCachedText(), getAccountingItems());
            dialog.setFormTitle("Modificar Pago Sin Documento de Soporte");
            if (dialog.loadPayment(pago)) {
                modified=true;
            }
        } else if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
            EgresoDto ingreso = getBancosService().findEgreso(FilterBuilders.byId(pago.getEgresoId()));
            List impuestos = TaxUtils.taxesByIngresoId(ingreso.getImpuestos());
            List partidas = getBancosService().findPartidasEgreso(pago.getEgresoId());
            BigDecimal subtotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();
            BigDecimal dirRet = NumericUtils.ZERO;
            CompletionLevel completionLevel = CompletionLevel.COMPLETO;
            // When this payment covers less than the egreso total, the other payments on the same
            // egreso (this one excluded by id) are summed into dirRet and the dialog opens as
            // PARCIAL. For example, with a total of 1000, this payment at 400 and others at 250
            // and 150, dirRet is 400. With no other payments the sum stays ZERO.
            if (NumericUtils.lt(pago.getMonto(), ingreso.getTotal())) {
                List<PagoRealizadoDto> pagos = getBancosService().findPagosRealizados(CollectionUtils.toList(FilterFactory.eq("e.egreso_id", pago.getEgresoId()), FilterFactory.notEq("e.id", pago.getId())), null, -1, -1);
                dirRet = pagos.stream().map(p -> p.getMonto()).reduce(NumericUtils.ZERO, (r, m) -> NumericUtils.bgAdd(r, m));
                completionLevel = CompletionLevel.PARCIAL;
            }
            int rounding = parseLugarExpedicion(ingreso.getLugarExpedicion());
            boolean exchange = isCachedFlag();
            PaymentCaptureDialog dialog = new PaymentCaptureDialog(getWindow(), getCompanyService(), getBancosService(), getPagoService(), refreshPageInfo(), getAccountingItems(), rounding, exchange, subtotal, descuento, total, dirRet, pago, impuestos, partidas, completionLevel);
            dialog.setFormTitle("Modificar Pago para: " + pago.getBeneficiarioNombre());
            if (dialog.loadPago()) {
                modified=true;
            }
        } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
            List<Integer> ingresoIds = getBancosService().findEgresoIdsByPago(pago.getId());
            // The egresos come in expedition-date order, so personaIds below keeps each persona
            // once in order of first appearance.
            List<EgresoDto> ingresos = getBancosService().findEgresos(FilterBuilders.eq("e.id", ingresoIds), CollectionUtils.toList(Order.asc("e.fechaexpedicion")), -1, -1);
            Map<Integer, List> taxesMap = new HashMap<>();
            for (EgresoDto ingreso : ingresos) {
                List impuestos = TaxUtils.taxesByIngresoId(ingreso.getImpuestos());
                taxesMap.put(ingreso.getId(), impuestos);
            }
            List<Integer> personaIds = new ArrayList<>();
            for (EgresoDto ingreso : ingresos) {
                if (!personaIds.contains(ingreso.getPersonaId())) {
                    personaIds.add(ingreso.getPersonaId());
                }
            }
            List personas = getBancosService().findPersonas(FilterBuilders.eq("e.id", personaIds), CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
            PagoMultipleDialog dialog = new PagoMultipleDialog(getWindow(), getCompanyService(), getBancosService(), getPagoService(), getCachedText(), getAccountingItems(), selected, personas, ingresos, taxesMap);
            if (dialog.loadPago()) {
                modified=true;
            }
        } else if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
            IngresoDto ingreso = getBancosService().findIngreso(FilterBuilders.byId(pago.getIngresoId()));
            List impuestos = TaxUtils.taxesByIngresoId(ingreso.getImpuestos());
            List partidas = getBancosService().findPartidasEgreso(pago.getEgresoId());
            BigDecimal subtotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();
            BigDecimal dirRet = NumericUtils.ZERO;
            CompletionLevel completionLevel = CompletionLevel.COMPLETO;
            int rounding = parseLugarExpedicion(ingreso.getLugarExpedicion());
            boolean flag = isCachedFlag();
            PaymentCaptureDialog dialog = new PaymentCaptureDialog(getWindow(), getCompanyService(), getBancosService(), getPagoService(), refreshPageInfo(), getAccountingItems(), rounding, flag, subtotal, descuento, total, dirRet, pago, impuestos, partidas, completionLevel);
            dialog.setAcumulable(true);
            dialog.setTitle("Modificar Devolución al Cliente");
            dialog.setFormTitle("Devolución para: " + pago.getBeneficiarioNombre());
            if (dialog.loadPago()) {
                modified=true;
            }
        } else if (!"Nomina".equals(pago.getTipoDocumento()) && !nomina) {
            if ("Depreciacion".equals(pago.getTipoDocumento())) {
                ExpenseDialog dialog = new ExpenseDialog(getWindow(), getPagoService(), getAccountingItems());
                dialog.setTitle("Capturar Egreso");
                dialog.setFormTitle("Modificar Egreso por Depreciación Fiscal");
                if (dialog.loadPago(DepreciationType.Depreciacion, 0, selected)) {
                    modified=true;
                }
            } else if ("DedInmediata".equals(pago.getTipoDocumento())) {
                ExpenseDialog dialog = new ExpenseDialog(getWindow(), getPagoService(), getAccountingItems());
                dialog.setTitle("Capturar Egreso");
                dialog.setFormTitle("Modificar Egreso por Deducción Inmediata");
                if (dialog.loadPago(DepreciationType.DeduccionInmediata, 0, selected)) {
                    modified=true;
                }
            } else if ("DedInmediataAct".equals(pago.getTipoDocumento())) {
                ExpenseDialog dialog = new ExpenseDialog(getWindow(), getPagoService(), getAccountingItems());
                dialog.setTitle("Capturar Egreso");
                dialog.setFormTitle("Modificar Egreso por Actualización");
                if (dialog.loadPago(DepreciationType.DeduccionInmediataActualizacion, 0, selected)) {
                    modified=true;
                }
            } else {
                // The currency list is fetched once and kept in the field for later double clicks.
                if (monedas == null) {
                    monedas = getCompanyService().getMonedas();
                }
                List<CuentaPorPagarMovimientoDto> movimientos = getBancosService().findMovimientos(FilterBuilders.eq("e.pagorealizado_id", pago.getId()),
                        CollectionUtils.toList(Order.asc("e.id")), -1, -1);
                JSONObject jsonImpuestos = new JSONObject(pago.getImpuestosMxn());
                List<Integer> cuentas = new ArrayList<>();
                List<Integer> cuentasEgreso = new ArrayList<>();
                // Every movement adds its cuenta id, so ids may repeat, but each egreso cuenta id
                // is added once. The MXN paid amount comes from "pag_mxn" in the tax JSON when
                // present, otherwise it equals importePagado. The key is removed before the JSON
                // is stored on the movement.
                for (CuentaPorPagarMovimientoDto movimiento : movimientos) {
                    cuentas.add(movimiento.getCuentaId());
                    CfdiReportUtils.addIfNotNullAndFlag(cuentasEgreso, !cuentasEgreso.contains(movimiento.getCuentaEgresoId()), movimiento.getCuentaEgresoId());
                    JSONObject json = TaxUtils.getCuentaEgresoJson(movimiento, jsonImpuestos);
                    if (json.has("pag_mxn")) {
                        movimiento.setImportePagadoMxn(json.getBigDecimal("pag_mxn"));
                        json.remove("pag_mxn");
                    } else {
                        movimiento.setImportePagadoMxn(movimiento.getImportePagado());
                    }
                    movimiento.setImpuestosJson(json);
                }
                List<EgresoDto> egresos = getBancosService().findEgresos(FilterBuilders.eq("e.id", cuentasEgreso), null, -1, -1);
                Map<Integer, List> taxesMap = new HashedMap();
                Map<Integer, List> partidasMap = new HashedMap();
                for (EgresoDto egreso : egresos) {
                    List impuestos = TaxUtils.taxesByIngresoId(egreso.getImpuestos());
                    taxesMap.put(egreso.getId(), impuestos);
                    List partidas = getBancosService().findPartidasEgreso(egreso.getId());
                    partidasMap.put(egreso.getId(), partidas);
                }
                List<CuentaPorPagarDto> cuentasPor = this.getBancosService().findCuentasPorPagar(FilterBuilders.eq("e.id", cuentas),
                        CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
                Map<Integer, CuentaPorPagarDto> cuentName = new HashMap<>();
                Map<Integer, List> taxesMap2 = new HashedMap();
                Map<Integer, List> partidasMap2 = new HashedMap();
                // Re-keys taxes and partidas from egreso id to cuenta id, the key the dialog maps
                // use. A cuenta whose egreso id has no loaded entry gets a null value, and cuentas
                // sharing one egreso share the same lists.
                for (CuentaPorPagarDto c : cuentasPor) {
                    cuentName.put(c.getId(), c);
                    taxesMap2.put(c.getId(), taxesMap.get(c.getEgresoId()));
                    partidasMap2.put(c.getId(), partidasMap.get(c.getEgresoId()));
                }
                CapturarPagoDialog dialog = new CapturarPagoDialog(getWindow(), getCompanyService(), getBancosService(), getPagoService(), getCachedText(), getAccountingItems(), cuentName, monedas, taxesMap2, partidasMap2, null, i -> parseLugarExpedicion(i), isCachedFlag());
                dialog.setTitle("Capturar Pago");
                dialog.setFormTitle("Modificar pago de: " + pago.getBeneficiarioNombre());
                if (dialog.loadPago(pago, movimientos)) {
                    modified=true;
                }
            }
        } else {
            List<Integer> ingresoIds = getBancosService().findNominaEgresoIdsByPago(pago.getId());
            List<EgresoDto> ingresos = getBancosService().findEgresosByFilter(CollectionUtils.toList(FilterFactory.anyEq("e.id", ingresoIds)), null, -1, -1);
            // The payroll balance is the sum of the totals of the egresos linked to this payment.
            // An empty list gives ZERO.
            BigDecimal saldo = ingresos.stream().map(i -> i.getTotal()).reduce(NumericUtils.ZERO, (a, b) -> CfdiReportUtils.sumAmounts(a, b));
            PayrollPaymentDialog dialog = new PayrollPaymentDialog(getWindow(), getCompanyService(), getBancosService(), getPagoService(), getCachedText(), getAccountingItems(), pago, null, null, saldo);
            dialog.setTitle("Modificar Pago");
            dialog.setFormTitle("Modificar Pago de Nómina");
            if (dialog.loadPayment()) {
                modified=true;
            }
        }
        // After a successful edit the row is reloaded from the service rather than taken from the
        // edited copy. The same row index is then reselected.
        if (modified) {
            PagoRealizadoDto r = getBancosService().findPago(FilterBuilders.byId(pago.getId()));
            getTable().getPojoModel().updatePojo(r);
            getTable().clearSelection();
            getTable().setRowSelectionInterval(row, row);
        }
    }

    /**
     * The whole batch is refused if any selected payment is Factoraje. On confirmation, each
     * selected payment is reloaded from the service to refresh its row.
     */
    final void goToFirstPage() {
        List<PagoRealizadoDto> payments = getSelectedDtos();
        for (PagoRealizadoDto pago : payments) {
            if ("Factoraje".equals(pago.getTipoDocumento())) {
                throw new RuntimeException("Los egresos por Factoraje solo se pueden modificar desde el ingreso que lo generó");
            }
        }
        BulkEditPaymentsDialog dialog = new BulkEditPaymentsDialog(getWindow(), getPagoService(), getBancosService(), null, payments, refreshPageInfo(), getAccountingItems());
        if (dialog.showDialog()) {
            for (PagoRealizadoDto p : payments) {
                PagoRealizadoDto r = getBancosService().findPago(FilterBuilders.byId(p.getId()));
                getTable().getPojoModel().updatePojo(r);
            }
        }
    }

    @Override
    protected void deleteSelected() {
        int seleccion = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar los pagos seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Any answer other than OK, including closing the dialog, cancels the delete.
        if (seleccion != 0) {
            return;
        }
        // Each payment is deleted on the service and then removed from the table, one at a time.
        // An exception from deletePago stops the loop with earlier payments already removed.
        for (PagoRealizadoDto pago : getSelectedDtos()) {
            getPagoService().deletePago(pago.getId());
            getTable().getPojoModel().deletePojo(pago);
        }
    }

    /**
     * Every selected payment is validated before anything is created, so one Factoraje or
     * Depreciacion payment rejects the whole selection.
     */
    private void createAccountingEntries(boolean multiple) {
        List<PagoRealizadoDto> payments = getSelectedDtos();
        for (PagoRealizadoDto pago : payments) {
            if ("Factoraje".equals(pago.getTipoDocumento())) {
                throw new RuntimeException("Los egresos por Factoraje se contabilizan desde el ingreso que lo generó");
            }
            if ("Depreciacion".equals(pago.getTipoDocumento())) {
                throw new RuntimeException("Los egresos fiscales por depreciación no generan póliza contable");
            }
        }
        // Polizas are created in payment-date order, oldest first. A payment with no fechaPago
        // makes this sort throw before any poliza is created.
        payments.sort((p1, p2) -> p1.getFechaPago().compareTo(p2.getFechaPago()));
        CuentaPorPagarBancosCrearPolizaXdata xd = getPolizaService().loadPolizaXdata();
        PolizaTemplates templates = new PolizaTemplates(VentaJsonUtils.parseJsonOrEmpty(xd.getReglasJson()), "Egreso");
        if (multiple) {
            // Bulk creation needs an "Egreso" poliza template, while single creation runs without
            // this check.
            if (!templates.hasPolizaTemplate()) {
                throw new RuntimeException("Configure el concepto para pólizas de Ingresos en Global -> Configuraciones Globales -> Contabilidad");
            }
            ProgressDialog dlg = new ProgressDialog(getWindow());
            Thread thread = new Thread(new CrearPolizasTask(this, dlg, payments, xd, templates));
            thread.setName("CreacionPolizasPagoMasivasThread");
            // The task runs on its own thread and reports through dlg. This method does not wait
            // for it, so the reselection below can run while polizas are still being created.
            thread.start();
            dlg.updateTitleAndMessages("Creación de Pólizas Masivamente", "Creación de Pólizas de Egresos");
        } else {
            // stops at the first payment whose poliza is not created
            for (int i = 0; i < payments.size(); i++) {
                // The position is passed 1-based with the total, for example 1 of 3.
                if (createPagoPoliza(getWindow(), payments.get(i), i + 1, payments.size(), xd, templates, false)) {
                } else {
                    break;
                }
            }
        }
        SwingHelper.reselectSelectedRows((JTable) getTable());
    }
}
