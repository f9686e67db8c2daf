/*
 * Global migration: it refreshes the payroll, final-settlement and asimilables formulas,
 * announcing each through the listener. It then creates the public.leyendafiscal table if it does
 * not exist. Company schemas are left unchanged.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class LeyendaFiscalUpgrade extends DatabaseUpdate {

    public LeyendaFiscalUpgrade(ApplicationContext ctx) {
        super(NumericUtils.newBg(2.9979), ctx);
    }

    @Override
    protected void applyGlobalChanges() {
        // Formula updates are best effort; a failure must not stop the migration
        try {
            // Each message is sent before its update, so the listener shows which step ran even
            // when the update throws and the exception is discarded.
            getListener().onMessage("Actualizando fórmula para el cálculo de nomina...");
            addPayrollFormulaUpdate();
        } catch(Exception ex) { }
        try {
            getListener().onMessage("Actualizando fórmula para el cálculo de finiquito...");
            addFinalSettlementFormulaUpdate();
        } catch(Exception ex) {}
        try {
            getListener().onMessage("Actualizando fórmula para el cálculo de asimilables...");
            addAsimilablesFormulaUpdate();
        } catch(Exception ex) {}
        // Without this check a rerun would fail, since create table errors when the table already
        // exists.
        if (!tableExists("public", "leyendafiscal")) {
            StringBuilder builder = new StringBuilder();
            builder.append("create table public.leyendafiscal(");
            // id has no default or sequence, so every insert must supply it.
            builder.append("  id integer primary key,");
            builder.append("  disposicionfiscal text not null,");
            builder.append("  norma text not null,");
            builder.append("  textoleyenda text not null)");
            executeSql(builder.toString());
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto d, String s) { }
}
