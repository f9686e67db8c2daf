/*
 * Creates two shared bracket tables. public.isrprovisiones has rows that carry aplicapara,
 * periodicidad and anio, and public.isranual has rows that carry only anio. The step also deletes
 * three configuracion rows in public and gives each company schema its own calculoimpuestos table.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class IsrTables extends DatabaseUpdate {

  public IsrTables(ApplicationContext context) {
    super(NumericUtils.newBg(2.36), context);
  }

  @Override
  protected void applyGlobalChanges() {
    /*
      Agregar la base de la table ISRPROVISIONES. y ISRANUAL.
     */
    {
      // limiteinferior, limitesuperior, cuotafija and porcentajeexcedente are decimal(16,6). That
      // allows up to ten digits before the point and six after it.
      StringBuilder builder = new StringBuilder();
      builder.append("create table public.isrprovisiones(");
      builder.append("  id integer primary key,");
      builder.append("  aplicapara varchar(64) not null,");
      builder.append("  periodicidad varchar(32) not null,");
      builder.append("  anio integer not null,");
      builder.append("  limiteinferior decimal(16,6) not null,");
      builder.append("  limitesuperior decimal(16,6) not null,");
      builder.append("  cuotafija decimal(16,6) not null,");
      builder.append("  porcentajeexcedente decimal(16,6) not null)");
      executeSql(builder.toString());
    }

    {
      // Has the same bracket columns as isrprovisiones but lacks aplicapara and periodicidad, so
      // its rows differ only by anio.
      StringBuilder builder = new StringBuilder();
      builder.append("create table public.isranual(");
      builder.append("  id integer primary key,");
      builder.append("  anio integer not null,");
      builder.append("  limiteinferior decimal(16,6) not null,");
      builder.append("  limitesuperior decimal(16,6) not null,");
      builder.append("  cuotafija decimal(16,6) not null,");
      builder.append("  porcentajeexcedente decimal(16,6) not null)");
      executeSql(builder.toString());
    }

    {
      // Each block concatenates a fixed name into a delete against public.configuracion. If the
      // row is missing, nothing is deleted.
      String id = "__220__";
      executeSql("delete from public.configuracion where nombre = '" + id + "'");
    }

    {
      String id = "__221__";
      executeSql("delete from public.configuracion where nombre = '" + id + "'");
    }

    {
      String id = "__222__";
      executeSql("delete from public.configuracion where nombre = '" + id + "'");
    }
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    // Each company's calculoimpuestos keeps a one-character tipo plus aplicapara, anio and
    // periodicidad, and stores its figures as free text in valores.
    StringBuilder sqlCreateProvisiones = new StringBuilder();
    sqlCreateProvisiones.append("create table " + schema + ".calculoimpuestos(");
    sqlCreateProvisiones.append("  id integer primary key,");
    sqlCreateProvisiones.append("  tipo varchar(1) not null,");
    sqlCreateProvisiones.append("  aplicapara varchar(64) not null,");
    sqlCreateProvisiones.append("  anio integer not null,");
    sqlCreateProvisiones.append("  periodicidad varchar(32) not null,");
    sqlCreateProvisiones.append("  valores text not null)");
    executeSql(sqlCreateProvisiones.toString());
  }

}
