/*
 * Adds two link tables to each company schema, one for ingreso rows and one for egreso rows. Each
 * link has a required origen_id, an optional destino_id, a required destinouuid and a
 * tiporelacion. The base class receives the value NumericUtils.newBg builds from 2.89, together
 * with the Spring context. applyGlobalChanges is empty, so all work happens per schema, and each
 * table is created before the constraints and indexes that name it.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CfdiRelacionadoMigration extends DatabaseUpdate {

    public CfdiRelacionadoMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.89), context);
    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        StringBuilder sql = new StringBuilder();
        // The schema name is concatenated into the DDL unquoted, so it must already be a valid
        // identifier for the database.
        sql.append("create table " + schema + ".cfdirelacionadoingreso(");
        sql.append("  id integer primary key,");
        sql.append("  tiporelacion text not null,");
        sql.append("  origen_id integer not null,");
        // destino_id allows null while destinouuid does not, so a row can carry a target uuid
        // without a target row id.
        sql.append("  destino_id integer null,");
        sql.append("  destinouuid text not null)");
        executeSql(sql.toString());

        // Both foreign keys point at the same schema's ingreso table, so that table must already
        // exist there. Under standard SQL, a null destino_id is not checked against it.
        executeSql("alter table " + schema + ".cfdirelacionadoingreso add constraint cfdirelacionadoingreso_origen_id_fk foreign key (origen_id) references " + schema + ".ingreso(id)");
        executeSql("alter table " + schema + ".cfdirelacionadoingreso add constraint cfdirelacionadoingreso_destino_id_fk foreign key (destino_id) references " + schema + ".ingreso(id)");

        // Only origen_id and destinouuid get indexes; destino_id has none.
        executeSql("create index cfdirelacionadoingreso_origen_id_idx on " + schema + ".cfdirelacionadoingreso (origen_id)");
        executeSql("create index cfdirelacionadoingreso_destinouuid_idx on " + schema + ".cfdirelacionadoingreso (destinouuid)");

        // Same column layout and constraint pattern as the ingreso table above, but its keys
        // reference egreso(id).
        StringBuilder sqlDos = new StringBuilder();
        sqlDos.append("create table " + schema + ".cfdirelacionadoegreso(");
        sqlDos.append("  id integer primary key,");
        sqlDos.append("  tiporelacion text not null,");
        sqlDos.append("  origen_id integer not null,");
        sqlDos.append("  destino_id integer null,");
        sqlDos.append("  destinouuid text not null)");
        executeSql(sqlDos.toString());

        executeSql("alter table " + schema + ".cfdirelacionadoegreso add constraint cfdirelacionadoegreso_origen_id_fk foreign key (origen_id) references " + schema + ".egreso(id)");
        executeSql("alter table " + schema + ".cfdirelacionadoegreso add constraint cfdirelacionadoegreso_destino_id_fk foreign key (destino_id) references " + schema + ".egreso(id)");

        executeSql("create index cfdirelacionadoegreso_origen_id_idx on " + schema + ".cfdirelacionadoegreso (origen_id)");
        executeSql("create index cfdirelacionadoegreso_destinouuid_idx on " + schema + ".cfdirelacionadoegreso (destinouuid)");
    }
}
