/*
 * Moves e-mail account data out of each company schema into shared tables in the public schema.
 * The global phase drops public.remotocorreo and creates cuentacorreo, cuentacorreoempresa and
 * cuentacorreoempresausuario with their foreign keys. The per-company phase copies that company's
 * cuentacorreo rows through the nomina service and then drops the schema's own table. It also adds
 * aplicapara to ingreso and egreso, turns 'Pendiente' markers into null and deletes several
 * configuracion rows.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.dao.jdbc.mapper.CuentaCorreoRowMapper;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import org.springframework.context.ApplicationContext;

public class CuentaCorreoUpgrade extends CompanyUpdater {

    public CuentaCorreoUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(2.35d), ac);
    }


    @Override
    protected void applyGlobalUpdate() {
        // The foreign key is removed by name before the table is dropped; neither statement uses
        // "if exists", so both need the objects to be present.
        execute("alter table public.remotocorreo drop constraint remotocorreo_remotoempresa_id_fk");
        execute("drop table public.remotocorreo");
        // accesstoken, refreshtoken and params are the only nullable columns; every other column
        // is not null and id is the primary key.
        StringBuilder sql = new StringBuilder();
        sql.append("create table public.cuentacorreo(");
        sql.append("  id integer primary key,");
        sql.append("  tipo varchar(32) not null,");
        sql.append("  cuenta varchar(64) not null,");
        sql.append("  servidor varchar(64) not null,");
        sql.append("  puerto integer not null,");
        sql.append("  usuario varchar(64) not null,");
        sql.append("  clave varchar(32) not null,");
        sql.append("  autentificacion boolean not null,");
        sql.append("  tls boolean not null,");
        sql.append("  accesstoken varchar(255) null,");
        sql.append("  refreshtoken varchar(255) null,");
        sql.append("  params varchar(255) null)");
        execute(sql.toString());
        // Each row pairs one cuentacorreo with one empresa, and the foreign keys added at the end
        // enforce both links.
        StringBuilder sql2 = new StringBuilder();
        sql2.append("create table public.cuentacorreoempresa(");
        sql2.append("  id integer primary key,");
        sql2.append("  cuentacorreo_id integer not null,");
        sql2.append("  empresa_id integer not null,");
        sql2.append("  accion varchar(9) not null,");
        sql2.append("  permitida boolean not null)");
        execute(sql2.toString());
        // Per-user rows point to a single cuentacorreoempresa row through cuentacorreoempresa_id.
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table public.cuentacorreoempresausuario(");
        sql3.append("  id integer primary key,");
        sql3.append("  cuentacorreoempresa_id integer not null,");
        sql3.append("  usuario varchar(32) not null,");
        sql3.append("  permitido boolean not null)");
        execute(sql3.toString());
        // Foreign keys are added only after all three tables exist, because each one references a
        // table created above. cuentacorreo and empresa carry no schema prefix, so they resolve
        // through the database search path.
        execute("alter table public.cuentacorreoempresa add constraint cuentacorreoempresa_cuentacorreo_id_fk foreign key (cuentacorreo_id) references cuentacorreo(id)");
        execute("alter table public.cuentacorreoempresa add constraint cuentacorreoempresa_empresa_id_fk foreign key (empresa_id) references empresa(id)");
        execute("alter table public.cuentacorreoempresausuario add constraint cuentacorreoempresausuario_cuentacorreoempresa_id_fk foreign key (cuentacorreoempresa_id) references cuentacorreoempresa(id)");
    }


    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
        // Reads every row of the company's own cuentacorreo table with no restriction, in the
        // column order handed to CuentaCorreoRowMapper.
        Query q = Query.select(empresa.getId(), "cuentacorreo as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.cuenta"))
                        .add(Projections.property("e.servidor"))
                        .add(Projections.property("e.puerto"))
                        .add(Projections.property("e.usuario"))
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.autentificacion"))
                        .add(Projections.property("e.tls"))
                        .add(Projections.property("e.accesstoken"))
                        .add(Projections.property("e.refreshtoken"))
                        .add(Projections.property("e.params"))
                );

        var list = this.queryList(q, new CuentaCorreoRowMapper());

        // Each account is saved before the source table is dropped below; reversing the order
        // would lose the rows.
        for(CuentaCorreoDto c : list){
            this.getNominaService().saveCuentaCorreo(c);
        }

        execute("drop table " + schemaName + ".cuentacorreo");

        // The new aplicapara column is nullable, so existing rows start as null;
        // AplicaParaValuesUpgrade later rewrites values in this same column.
        execute("alter table " + schemaName + ".ingreso add column aplicapara varchar(64) null");
        // The not-null constraint must go first, because the update below writes null into
        // acumulable. Example: a row holding 'Pendiente' ends as null, and any other value stays
        // as it was.
        execute("alter table " + schemaName + ".ingreso alter column acumulable drop not null");

        execute("update " + schemaName + ".ingreso set acumulable = null where acumulable = 'Pendiente'");


        // egreso gets the same three steps, with deducible in place of acumulable.
        execute("alter table " + schemaName + ".egreso add column aplicapara varchar(64) null");
        execute("alter table " + schemaName + ".egreso alter column deducible drop not null");

        execute("update " + schemaName + ".egreso set deducible = null where deducible = 'Pendiente'");


        // Rows are removed by exact name; a name with no matching row deletes nothing, so these
        // statements succeed with no effect when run again.
        execute("delete from " + schemaName + ".configuracion where nombre = '__330__'");
        execute("delete from " + schemaName + ".configuracion where nombre = '__331__'");

        execute("delete from " + schemaName + ".configuracion where nombre = '__340__'");
        execute("delete from " + schemaName + ".configuracion where nombre = '__341__'");
        execute("delete from " + schemaName + ".configuracion where nombre = '__342__'");
        execute("delete from " + schemaName + ".configuracion where nombre = '__343__'");
        execute("delete from " + schemaName + ".configuracion where nombre = '__344__'");
    }
}
