/*
 * Runs in PostgreSQL every company schema and makes three kinds of change there. It widens several
 * domiciliofiscal, calculoimpuestos and configuracionimpuestos columns to text. It creates
 * relacioningreso, with foreign keys to cuentacontable and poliza. It rewrites coded aplicapara
 * values into labels. The column type changes run before the updates that write label strings into
 * those columns. After the schema work, vacuumSchema runs VACUUM ANALYZE on the five tables whose
 * columns or rows changed here. isDone returns true with no condition.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import java.sql.Connection;

import org.springframework.context.ApplicationContext;

public class FiscalAddressMigration extends DatabaseUpdate {

    public FiscalAddressMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.82), context);
    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // Each statement changes one column's type. If the schema lacks the table or column, that
        // statement fails in the database.
        executeSql("alter table " + schema + ".domiciliofiscal alter column calle type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column exterior type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column interior type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column colonia type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column localidad type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column referencia type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column municipio type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column estado type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column pais type text");
        executeSql("alter table " + schema + ".domiciliofiscal alter column codigoPostal type text");

        // aplicapara becomes text here, before the updates below compare it with quoted codes and
        // write labels of up to 20 characters into it.
        executeSql("alter table " + schema + ".calculoimpuestos alter column tipo type text");
        executeSql("alter table " + schema + ".calculoimpuestos alter column aplicapara type text");
        executeSql("alter table " + schema + ".calculoimpuestos alter column periodicidad type text");
        executeSql("alter table " + schema + ".configuracionimpuestos alter column aplicapara type text");

        StringBuilder sql = new StringBuilder();
        // The new table starts empty, so it needs no data step. importe decimal(16,6) holds 10
        // integer and 6 fractional digits, for example 1234567890.123456.
        sql.append("create table " + schema + ".relacioningreso(");
        sql.append("  id integer primary key,");
        sql.append("  anio integer not null,");
        sql.append("  mes integer not null,");
        sql.append("  mayor_id integer not null,");
        sql.append("  subcuenta_id integer not null,");
        sql.append("  poliza_id integer not null,");
        sql.append("  importe decimal(16,6) not null,");
        sql.append("  motivo text null)");
        executeSql(sql.toString());
        // mayor_id and subcuenta_id both reference cuentacontable. cuentacontable and poliza must
        // already exist in the schema, or these constraints fail.
        executeSql("alter table " + schema + ".relacioningreso add constraint relacioningreso_mayor_id_fk foreign key (mayor_id) references " + schema + ".cuentacontable(id)");
        executeSql("alter table " + schema + ".relacioningreso add constraint relacioningreso_subcuenta_id_fk foreign key (subcuenta_id) references " + schema + ".cuentacontable(id)");
        executeSql("alter table " + schema + ".relacioningreso add constraint relacioningreso_poliza_id_fk foreign key (poliza_id) references " + schema + ".poliza(id)");

        // Each update touches only rows holding that exact code, for example '3' becomes
        // 'Incorporación Fiscal'. Codes outside this list are left as they are, and running the
        // statements again finds nothing left to change.
        executeSql("update " + schema + ".calculoimpuestos set aplicapara = 'Actividad Empresarial' where aplicapara = '1'");
        executeSql("update " + schema + ".calculoimpuestos set aplicapara = 'Arrendamiento' where aplicapara = '2'");
        executeSql("update " + schema + ".calculoimpuestos set aplicapara = 'Incorporación Fiscal' where aplicapara = '3'");
        executeSql("update " + schema + ".calculoimpuestos set aplicapara = 'Personas Morales' where aplicapara = '4'");

        // The same column also holds the codes '20' to '22', which become the tax names IVA, IEPS
        // and ISH.
        executeSql("update " + schema + ".calculoimpuestos set aplicapara = 'IVA' where aplicapara = '20'");
        executeSql("update " + schema + ".calculoimpuestos set aplicapara = 'IEPS' where aplicapara = '21'");
        executeSql("update " + schema + ".calculoimpuestos set aplicapara = 'ISH' where aplicapara = '22'");

        // The longer label is shortened to 'Actividad Empresarial' in ingreso, egreso and
        // configuracionimpuestos, matching the label written into calculoimpuestos above.
        executeSql("update " + schema + ".ingreso set aplicapara = 'Actividad Empresarial' where aplicapara = 'Actividad Empresarial y Profesional'");
        executeSql("update " + schema + ".egreso set aplicapara = 'Actividad Empresarial' where aplicapara = 'Actividad Empresarial y Profesional'");
        executeSql("update " + schema + ".configuracionimpuestos set aplicapara = 'Actividad Empresarial' where aplicapara = 'Actividad Empresarial y Profesional'");
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void vacuumSchema(Connection connection, String schema) {
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".domiciliofiscal");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".calculoimpuestos");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".configuracionimpuestos");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".ingreso");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".egreso");
    }
}
