/*
 * Adds nodecimales and variacion columns to the shared public.moneda table, fills them and makes
 * them required, then inserts a row coded XXX. Company schemas are left unchanged.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class MonedaSchemaUpgrade extends DatabaseUpdate {

    public MonedaSchemaUpgrade(ApplicationContext context) {
        super(NumericUtils.newBg(2.9914), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // The fill and NOT NULL run only when addColumnIfMissing returns true, and every row gets
        // 2 first. Setting NOT NULL on a column still holding NULLs would fail.
        if (addColumnIfMissing("public", "moneda",
                "nodecimales", "integer null")) {
            executeSql("update public.moneda set nodecimales = 2");
            executeSql("alter table public.moneda alter column nodecimales set not null");
        }

        if (addColumnIfMissing("public", "moneda",
                "variacion", "decimal(16,6) null")) {
            // All rows get 35 first, then EUR is overwritten to 40, so these two updates must stay
            // in this order.
            executeSql("update public.moneda set variacion = 35");
            executeSql("update public.moneda set variacion = 40 where codigo = 'EUR'");
            executeSql("alter table public.moneda alter column variacion set not null");
        }

        executeSql("insert into public.moneda (codigo, enteros, decimales, alias, nodecimales, variacion) " +
                "values ('XXX','','', '', 0, 0)");
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    }
}
