/*
 * Globally, it creates the shared public.auditoria table with a foreign key to public.empresa and
 * indexes on its two timestamp columns, adds an alias column to public.moneda, removes one
 * configuration row, and calls a fixed sequence of inherited step hooks. For each company schema,
 * it removes six configuration rows, adds two nullable timestamp columns to calculoimpuestos,
 * creates a sucursal table and links ingreso rows to it through a nullable foreign key. In the
 * company step the sucursal table must exist before the constraint that references it is added.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class AuditoriaMigration extends DatabaseUpdate {

    public AuditoriaMigration(ApplicationContext applicationContext) {
        // Passes 2.57, built through NumericUtils.newBg, and the Spring context to DatabaseUpdate.
        super(NumericUtils.newBg(2.57), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // The statement is built in pieces: each column piece ends with a comma except the last,
        // which closes the column list, so a new column must keep that pattern.
        StringBuilder builder = new StringBuilder();
        builder.append("create table public.auditoria(");
        builder.append("  id integer primary key,");
        builder.append("  empresa_id integer not null,");
        builder.append("  creacion timestamp not null,");
        builder.append("  usuario text not null,");
        builder.append("  modulo text not null,");
        builder.append("  accion text not null,");
        builder.append("  documento text not null,");
        builder.append("  fecha timestamp not null,");
        builder.append("  texto text not null)");
        executeSql(builder.toString());
        // Added after the create and needs public.empresa(id) to exist; from then on every
        // auditoria row must name an existing company.
        executeSql("alter table public.auditoria add constraint auditoria_empresa_id_fk foreign key (empresa_id) references public.empresa(id)");
        // Separate indexes on creacion and fecha, so each timestamp can be filtered or sorted on
        // its own.
        executeSql("create index auditoria_creacion on public.auditoria(creacion)");
        executeSql("create index auditoria_fecha on public.auditoria(fecha)");
        executeSql("alter table public.moneda add column alias text null");
        executeSql("delete from public.configuracion where nombre = '__071__'");
        // Inherited hooks from DatabaseUpdate, called in exactly this sequence after the schema
        // changes above.
        onAfterStep2();
        onAfterStep4();
        onAfterStep3();
        onAfterStep1();
        onBeforeStep2();
        onBeforeStep3();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__032__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__033__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__034__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__035__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__036__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__037__'");
        // Both new columns are nullable, so existing calculoimpuestos rows stay valid without a
        // value.
        executeSql("alter table " + empresaSchema + ".calculoimpuestos add column ultimocambio timestamp null");
        executeSql("alter table " + empresaSchema + ".calculoimpuestos add column ultimocalculo timestamp null");
        StringBuilder builder = new StringBuilder();
        builder.append("create table " + empresaSchema + ".sucursal(");
        builder.append("  id integer primary key,");
        builder.append("  calle varchar(255) not null,");
        builder.append("  exterior varchar(16) not null,");
        builder.append("  interior varchar(16) not null,");
        builder.append("  colonia varchar(255) not null,");
        builder.append("  localidad varchar(255) not null,");
        builder.append("  referencia varchar(255) not null,");
        builder.append("  municipio varchar(128) not null,");
        builder.append("  estado varchar(64) not null,");
        builder.append("  pais varchar(16) not null,");
        builder.append("  codigoPostal varchar(5) not null)");
        executeSql(builder.toString());
        // Nullable, so existing ingreso rows need no branch; the constraint after it needs the
        // sucursal table created just above.
        executeSql("alter table " + empresaSchema + ".ingreso add column sucursal_id integer null");
        executeSql("alter table " + empresaSchema + ".ingreso add constraint ingreso_sucursal_id_fk foreign key (sucursal_id) references " + empresaSchema + ".sucursal(id)");
    }

}
