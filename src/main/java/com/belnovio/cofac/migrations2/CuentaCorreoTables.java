/*
 * Moves each company's email accounts toward shared tables. The global step drops
 * public.remotocorreo and creates three linked tables: public.cuentacorreo, cuentacorreoempresa
 * and cuentacorreoempresausuario. The company step reads the schema's cuentacorreo rows, passes
 * each one to the system service's saveCuentaCorreo and then drops the old table. It also adds
 * aplicapara to ingreso and egreso, makes acumulable and deducible nullable with 'Pendiente'
 * turned into null, and deletes seven configuracion entries.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.service.rowmapper.CuentaCorreoMapper;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.util.List;

import org.springframework.context.ApplicationContext;

public class CuentaCorreoTables extends DatabaseUpdate {

  public CuentaCorreoTables(ApplicationContext context) {
    super(NumericUtils.newBg(2.35), context);
  }

  @Override
  protected void applyGlobalChanges() {
    executeSql("alter table public.remotocorreo drop constraint remotocorreo_remotoempresa_id_fk");
    executeSql("drop table public.remotocorreo");
    {
      StringBuilder builder = new StringBuilder();
      // The twelve columns, including the nullable accesstoken, refreshtoken and params, match in
      // name and order the twelve properties projected in applyCompanyChanges.
      builder.append("create table public.cuentacorreo(");
      builder.append("  id integer primary key,");
      builder.append("  tipo varchar(32) not null,");
      builder.append("  cuenta varchar(64) not null,");
      builder.append("  servidor varchar(64) not null,");
      builder.append("  puerto integer not null,");
      builder.append("  usuario varchar(64) not null,");
      builder.append("  clave varchar(32) not null,");
      builder.append("  autentificacion boolean not null,");
      builder.append("  tls boolean not null,");
      builder.append("  accesstoken varchar(255) null,");
      builder.append("  refreshtoken varchar(255) null,");
      builder.append("  params varchar(255) null)");
      executeSql(builder.toString());
    }
    {
      StringBuilder sql = new StringBuilder();
      // Links one account to one company, with an accion of up to nine characters and a permitida
      // flag. Nothing here stops the same pair from appearing twice.
      sql.append("create table public.cuentacorreoempresa(");
      sql.append("  id integer primary key,");
      sql.append("  cuentacorreo_id integer not null,");
      sql.append("  empresa_id integer not null,");
      sql.append("  accion varchar(9) not null,");
      sql.append("  permitida boolean not null)");
      executeSql(sql.toString());
    }
    {
      StringBuilder sql = new StringBuilder();
      // Holds a per-user permitido flag under one account-company link, with the user named in up
      // to 32 characters.
      sql.append("create table public.cuentacorreoempresausuario(");
      sql.append("  id integer primary key,");
      sql.append("  cuentacorreoempresa_id integer not null,");
      sql.append("  usuario varchar(32) not null,");
      sql.append("  permitido boolean not null)");
      executeSql(sql.toString());
    }
    // The foreign keys are added only after all three tables exist, because each one references a
    // table created above or the existing empresa table.
    executeSql(
        "alter table public.cuentacorreoempresa add constraint cuentacorreoempresa_cuentacorreo_id_fk foreign key (cuentacorreo_id) references cuentacorreo(id)");
    executeSql(
        "alter table public.cuentacorreoempresa add constraint cuentacorreoempresa_empresa_id_fk foreign key (empresa_id) references empresa(id)");
    executeSql(
        "alter table public.cuentacorreoempresausuario add constraint cuentacorreoempresausuario_cuentacorreoempresa_id_fk foreign key (cuentacorreoempresa_id) references cuentacorreoempresa(id)");
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto companyInfo, String schema) {
    // Reads every row of the company's cuentacorreo table, aliased as e, and maps each row through
    // CuentaCorreoMapper.
    List<CuentaCorreoDto> data = queryList(
        Query.select(companyInfo.getId(), "cuentacorreo as e")
            .setProjection(
                Projections.createList().add(Projections.property("e.id"))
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
                    .add(Projections.property("e.params"))),
        new CuentaCorreoMapper());
    // Every account is saved before the table is dropped below. If saveCuentaCorreo throws, the
    // method stops and the drop never runs.
    for (CuentaCorreoDto cuentaCorreo : data) {
      getSystemService().saveCuentaCorreo(cuentaCorreo);
    }
    executeSql("drop table " + schema + ".cuentacorreo");
    executeSql("alter table "+schema+".ingreso add column aplicapara varchar(64) null");
    // acumulable is made nullable first, so the update that follows can set its 'Pendiente' rows
    // to null. The egreso lines repeat this for deducible.
    executeSql("alter table "+schema+".ingreso alter column acumulable drop not null");
    executeSql("update "+schema+".ingreso set acumulable = null where acumulable = 'Pendiente'");

    executeSql("alter table "+schema+".egreso add column aplicapara varchar(64) null");
    executeSql("alter table "+schema+".egreso alter column deducible drop not null");
    executeSql("update "+schema+".egreso set deducible = null where deducible = 'Pendiente'");

    // Deletes seven named configuracion rows from the company schema. A name that is absent
    // affects no rows.
    executeSql("delete from "+schema+".configuracion where nombre = '__330__'");
    executeSql("delete from "+schema+".configuracion where nombre = '__331__'");
    executeSql("delete from "+schema+".configuracion where nombre = '__340__'");
    executeSql("delete from "+schema+".configuracion where nombre = '__341__'");
    executeSql("delete from "+schema+".configuracion where nombre = '__342__'");
    executeSql("delete from "+schema+".configuracion where nombre = '__343__'");
    executeSql("delete from "+schema+".configuracion where nombre = '__344__'");
  }

}
