/*
 * Adds an inmueble table to each company schema and links income lines to it, while expense lines
 * gain text columns for a code and a predial value. Global work delegates to onAfterStep2.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PropertyTableCreation extends DatabaseUpdate {

    public PropertyTableCreation(ApplicationContext context) {
        super(NumericUtils.newBg(2.48), context);
    }

    @Override
    protected void applyGlobalChanges() {
        onAfterStep2();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String dbName) {
        // inmueble must exist before the foreign key added below on partidaingreso, which
        // references inmueble(id).
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + dbName + ".inmueble(");
        sb.append("  id integer primary key,");
        sb.append("  domicilio text not null,");
        sb.append("  ciudad text not null,");
        sb.append("  estado text not null,");
        sb.append("  codigopostal text not null,");
        sb.append("  predial text not null,");
        sb.append("  renta decimal(16,6) not null,");
        sb.append("  deshabilitado boolean not null)");
        executeSql(sb.toString());
        // The new link and expense columns are nullable, so existing partidaingreso and
        // partidaegreso rows stay valid without a backfill.
        executeSql("alter table " + dbName + ".partidaingreso add column inmueble_id integer null");
        executeSql("alter table " + dbName + ".partidaegreso add column codigo text null");
        executeSql("alter table " + dbName + ".partidaegreso add column inmueblepredial text null");
        executeSql("alter table " + dbName + ".partidaingreso add constraint partidaingreso_inmueble_id_fk foreign key (inmueble_id) references " + dbName + ".inmueble(id)");
        // Each delete matches one exact nombre, and a missing entry deletes nothing.
        executeSql("delete from " + dbName + ".configuracion where nombre = '__053__'");
        executeSql("delete from " + dbName + ".configuracion where nombre = '__054__'");
    }
}
