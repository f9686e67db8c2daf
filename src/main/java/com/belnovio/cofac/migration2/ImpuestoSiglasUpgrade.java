/*
 * Per-company data migration: it replaces tax codes 001, 002 and 003 with ISR, IVA and IEPS in
 * impuestoingreso, impuestoegreso and the matching polizapartida descriptions. It also fills zero
 * venta totals and derives each sale's metodopago. It makes no global changes.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ImpuestoSiglasUpgrade extends DatabaseUpdate {

    public ImpuestoSiglasUpgrade(ApplicationContext ctx) {
        super(NumericUtils.newBg(2.9600), ctx);
    }

    @Override
    protected void applyGlobalChanges() { }

    @Override
    protected void applyCompanyChanges(EmpresaDto d, String s) {
        // A sale whose total is 0 takes its subtotal as both total and pago.
        executeSql("update " + s + ".venta set total = subtotal, pago = subtotal where total = 0");
        executeSql("update " + s + ".impuestoingreso set siglas = 'ISR' where siglas = '001'");
        executeSql("update " + s + ".impuestoingreso set siglas = 'IVA' where siglas = '002'");
        executeSql("update " + s + ".impuestoingreso set siglas = 'IEPS' where siglas = '003'");
        executeSql("update " + s + ".impuestoegreso set siglas = 'ISR' where siglas = '001'");
        executeSql("update " + s + ".impuestoegreso set siglas = 'IVA' where siglas = '002'");
        executeSql("update " + s + ".impuestoegreso set siglas = 'IEPS' where siglas = '003'");
        executeSql("update " + s + ".polizapartida set descripcion = 'ISR Retenido' where descripcion = '001 Retenido'");
        executeSql("update " + s + ".polizapartida set descripcion = 'IVA Trasladado' where descripcion = '002 Trasladado'");
        executeSql("update " + s + ".polizapartida set descripcion = 'IEPS Trasladado' where descripcion = '003 Trasladado'");
        // formapago is copied from its fourth character on, so '01 Efectivo' becomes 'Efectivo';
        // sales with a null ingreso_id keep their metodopago.
        executeSql("update " + s + ".venta set metodopago = (select substring(formapago from 4) from " + s + ".ingreso where ingreso.id = venta.ingreso_id) where ingreso_id is not null");
        // This must follow the copy above, which would otherwise overwrite this replacement.
        executeSql("update " + s + ".venta set metodopago = 'Efectivo' where metodopago = 'Pago en una sola exhibición'");
    }
}
