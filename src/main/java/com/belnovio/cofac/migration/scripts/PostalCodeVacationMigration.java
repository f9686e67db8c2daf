/*
 * Makes one-time global changes and then reshapes each company's vacation payments. Globally, it
 * creates the codigopostal table, widens the remoto columns to text, sets one permiso for every
 * remoto row, reports a message and calls addPayrollFormulaUpdate. Per schema, it turns a single
 * pagovacaciones date into a start and end pair.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PostalCodeVacationMigration extends DatabaseUpdate {

    public PostalCodeVacationMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.86), context);
    }

    @Override
    protected void applyGlobalChanges() {
        StringBuilder sql = new StringBuilder();
        sql.append("create table codigopostal(");
        // The varchar(5) primary key holds five-character postal codes such as '06000', at most
        // one row per code.
        sql.append("  codigo varchar(5) primary key,");
        sql.append("  claveestado text not null,");
        sql.append("  clavemunicipio text not null,");
        sql.append("  clavelocalidad text not null)");
        executeSql(sql.toString());

        executeSql("alter table remoto alter column usuario type text");
        executeSql("alter table remoto alter column clave type text");
        executeSql("alter table remoto alter column permiso type text");
        // There is no where clause, so every remoto row gets 'ROL_TODO'. This runs after permiso
        // has become text.
        executeSql("update remoto set permiso = 'ROL_TODO'");

        // The listener message is sent before the formula download starts.
        getListener().onMessage("Descargando fórmula para la nómina...");
        addPayrollFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // The existing dates become the start date. The new end column is added without a
        // constraint so that the updates below can fill it before not null is applied.
        executeSql("alter table " + schema + ".pagovacaciones rename column fechapago to fechainicio");
        executeSql("alter table " + schema + ".pagovacaciones add column fechatermino timestamp");
        // For 'Trabajadas' rows, the end date equals the start date.
        executeSql("update " + schema + ".pagovacaciones set fechatermino = fechainicio where tipopago = 'Trabajadas'");
        // diaspago-1 joined with ' days' builds text such as '4 days', cast to an interval. A
        // start on 1 March with diaspago 5 ends on 5 March, counting both ends.
        executeSql("update " + schema + ".pagovacaciones set fechatermino = fechainicio + (diaspago-1 || ' days')::interval where tipopago = 'Disfrutadas'");
        // This fails if any row's end date is still null, for example a tipopago other than the
        // two handled above, or a null diaspago.
        executeSql("alter table " + schema + ".pagovacaciones alter column fechatermino set not null");
    }
}
