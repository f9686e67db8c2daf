/*
 * Builds the storage for price lists and fixed assets. Globally it adds a shared public.inpc
 * table. Per company schema it adds a text column to polizamovimiento, then the tables
 * listaprecio, listaprecioproducto, activofijo and activofijodepreciacion, along with their
 * foreign keys. Each table and each constraint is guarded by its own existence check, so the
 * update can run again over a schema that was partly upgraded. Within each pair the parent table
 * is created before the child constraint that references it.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CatalogSchemaUpgrade extends DatabaseUpdate {

  public CatalogSchemaUpgrade(final ApplicationContext applicationContext) {
    super(NumericUtils.newBg(2.9959), applicationContext);
  }

  @Override
  protected void applyGlobalChanges() {
    // Created in the public schema, so it is created once and shared by every company rather than
    // built per schema.
    if (!tableExists("public", "inpc")) {
      var sb = new StringBuilder();
      sb.append("create table public.inpc(");
      sb.append("  id int primary key,");
      sb.append("  desde timestamp not null,");
      sb.append("  hasta timestamp not null,");
      sb.append("  fechapublicaciondof timestamp not null,");
      // decimal(16, 6) stores up to ten integer digits and six decimals, for example
      // 1234567890.123456. The other tables below use the same numeric type for amounts.
      sb.append("  inpc decimal(16, 6) not null)");
      executeSql(sb.toString());
    }
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
	  // This runs before any table is created and does not depend on the tables below.
	  addColumnIfMissing(schema, "polizamovimiento", "contabilidad", "text");
    // listaprecio must be created before the listaprecioproducto foreign key below, because that
    // constraint references listaprecio(id).
    if (!tableExists(schema, "listaprecio")) {
      var sb = new StringBuilder();
      sb.append("create table " + schema + ".listaprecio(");
      sb.append("  id int primary key,");
      sb.append("  nombre text not null,");
      sb.append("  forzarcaptura boolean not null,");
      sb.append("  habilitada boolean not null)");
      executeSql(sb.toString());
    }
    if (!tableExists(schema, "listaprecioproducto")) {
      var sb = new StringBuilder();
      sb.append("create table " + schema + ".listaprecioproducto(");
      sb.append("  id int primary key,");
      sb.append("  listaprecio_id integer not null,");
      sb.append("  producto_id integer not null,");
      sb.append("  costoventa decimal(16, 6) not null,");
      sb.append("  cantidaddos decimal(16, 6) not null,");
      sb.append("  costoventados decimal(16, 6) not null,");
      sb.append("  cantidadtres decimal(16, 6) not null,");
      sb.append("  costoventatres decimal(16, 6) not null,");
      sb.append("  costoventadivision decimal(16, 6) not null)");
      executeSql(sb.toString());
    }
    // Constraints are checked by name, separately from the table guards. A rerun therefore never
    // adds a constraint twice, and a table that already existed without the constraint still
    // receives it.
    if (!constraintExists(schema, "listaprecioproducto",
                          "listaprecioproducto_listaprecio_id_fk")) {
      executeSql("alter table " + schema
                 + ".listaprecioproducto add constraint listaprecioproducto_listaprecio_id_fk foreign key (listaprecio_id) references "
                 + schema + ".listaprecio(id)");
    }
    if (!constraintExists(schema, "listaprecioproducto",
                          "listaprecioproducto_producto_id_fk")) {
      // This references producto(id), which this update does not create, so the company schema
      // must already contain a producto table with an id column.
      executeSql("alter table " + schema
                 + ".listaprecioproducto add constraint listaprecioproducto_producto_id_fk foreign key (producto_id) references "
                 + schema + ".producto(id)");
    }
    if (!tableExists(schema, "activofijo")) {
      var sb = new StringBuilder();
      sb.append("create table " + schema + ".activofijo(");
      sb.append("  id int primary key,");
      sb.append("  alias text null,");
      sb.append("  folio text not null,");
      sb.append("  descripcion text not null,");
      sb.append("  marca text not null,");
      sb.append("  modelo text not null,");
      sb.append("  serie text not null,");
      sb.append("  observaciones text not null,");
      sb.append("  status text not null,");
      sb.append("  tipocalculofiscal text not null,");
      // decimal(6, 4) leaves two integer digits and four decimals, so the largest value it can
      // hold is 99.9999.
      sb.append("  porcentajededuccion decimal(6, 4) not null,");
      sb.append("  fechaadquisicion timestamp not null,");
      // inpcadquisicion, fechabaja and motivobaja are the only nullable columns besides alias;
      // every other asset column must be filled on insert.
      sb.append("  inpcadquisicion decimal(16, 6) null,");
      sb.append("  iniciodepreciacion timestamp not null,");
      sb.append("  terminodepreciacion timestamp not null,");
      sb.append("  moi decimal(16, 6) not null,");
      sb.append("  valorfiscal decimal(16, 6) not null,");
      sb.append("  depreciacionanualcontable decimal(16, 6) not null,");
      sb.append("  depreciacionanualfiscal decimal(16, 6) not null,");
      sb.append("  depreciacionmensualcontable decimal(16, 6) not null,");
      sb.append("  depreciacionmensualfiscal decimal(16, 6) not null,");
      sb.append("  fechabaja timestamp null,");
      sb.append("  motivobaja text null)");
      executeSql(sb.toString());
    }
    if (!tableExists(schema, "activofijodepreciacion")) {
      var sb = new StringBuilder();
      sb.append("create table " + schema + ".activofijodepreciacion(");
      sb.append("  id int primary key,");
      sb.append("  activofijo_id integer not null,");
      sb.append("  fecha timestamp not null,");
      sb.append("  inpcultimomesprimeramitad decimal(16, 6) not null,");
      sb.append("  depreciacioncontable decimal(16, 6) not null,");
      sb.append("  depreciacionfiscal decimal(16, 6) not null,");
      // poliza_id is nullable, and a foreign key accepts null, so a depreciation row can exist
      // without a linked poliza.
      sb.append("  poliza_id integer null)");
      executeSql(sb.toString());
    }
    if (!constraintExists(schema, "activofijodepreciacion",
                          "activofijodepreciacion_activofijo_id_fk")) {
      executeSql("alter table " + schema
                 + ".activofijodepreciacion add constraint activofijodepreciacion_activofijo_id_fk foreign key (activofijo_id) references "
                 + schema + ".activofijo(id)");
    }
    // Like producto above, poliza is not created here and must already exist in the company
    // schema.
    if (!constraintExists(schema, "activofijodepreciacion",
                          "activofijodepreciacion_poliza_id_fk")) {
      executeSql("alter table " + schema
                 + ".activofijodepreciacion add constraint activofijodepreciacion_poliza_id_fk foreign key (poliza_id) references "
                 + schema + ".poliza(id)");
    }
  }

}
