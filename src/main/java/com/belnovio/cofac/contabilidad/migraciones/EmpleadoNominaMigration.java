/*
 * Runs an inherited global formula update, then reshapes each company's empleadonomina table and
 * deletes four configuracion entries by name. Each new column is added, backfilled and only then
 * set not null, so existing rows meet the constraint.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class EmpleadoNominaMigration extends DatabaseUpdate {

    public EmpleadoNominaMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.47), context);
    }

    @Override
    protected void applyGlobalChanges() {
        addFinalSettlementFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresaDto, final String prefix) {
        executeSql("alter table " + prefix + ".empleadonomina rename column lugartrabajo to ciudadtrabajo");
        // The column is added nullable first; setting not null before the update would fail on any
        // existing row.
        executeSql("alter table " + prefix + ".empleadonomina add column estadotrabajo text");
        // Every existing row gets the same literal state name.
        executeSql("update " + prefix + ".empleadonomina set estadotrabajo = '" + "San Luis Potosí" + "'");
        executeSql("alter table " + prefix + ".empleadonomina alter column estadotrabajo set not null");
        executeSql("alter table " + prefix + ".empleadonomina add column calculoanual boolean");
        // All existing rows get true before the not-null constraint is added.
        executeSql("update " + prefix + ".empleadonomina set calculoanual = true");
        executeSql("alter table " + prefix + ".empleadonomina alter column calculoanual set not null");
        // Each delete matches the exact nombre, and a name with no row deletes nothing.
        executeSql("delete from " + prefix + ".configuracion where nombre = '__5010__'");
        executeSql("delete from " + prefix + ".configuracion where nombre = '__5011__'");
        executeSql("delete from " + prefix + ".configuracion where nombre = '__5012__'");
        executeSql("delete from " + prefix + ".configuracion where nombre = '__5013__'");
    }

}
