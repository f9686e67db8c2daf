/*
 * Brings each company schema's venta, caja, product movement and cotizacion tables to a new
 * layout, after a global phase that refreshes payroll formulas and imports 2019 catalogs through
 * CofacCatalogSync. Most company steps are guarded by addColumnIfMissing, renameColumnIfExists,
 * tableExists, constraintExists or indexExists, so a rerun skips what is already in place.
 * Backfills tied to a guard run only when it returns true, while the closing costo backfill runs
 * on every pass. A new required column is added as nullable, filled on every row, then set not
 * null. Tables and columns are created before the foreign keys and indexes that refer to them.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SalesSchemaUpdate extends DatabaseUpdate {
  public SalesSchemaUpdate(ApplicationContext context) {
    super(NumericUtils.newBg(2.9962), context);
  }

  /**
   * Posts a listener message before each step, then updates two formulas and imports six 2019
   * catalogs; all imports share the one service from getFormulaService, along with the system
   * service and the listener.
   */
  @Override
  protected void applyGlobalChanges() {
    final AppService service = getFormulaService();
    getListener().onMessage("Actualizando fórmula para nómina...");
    addPayrollFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para aguinaldo...");
    addSeveranceFormulaUpdate();
    getListener().onMessage("Actualizando tablas de subsidio para el empleo 2019");
    CofacCatalogSync.importSubsidioEmpleo(getSystemService(), service, 2019, getListener());
    getListener().onMessage("Actualizando salario mínimo del 2019");
    CofacCatalogSync.importSalarioMinimo(getSystemService(), service, 2019, getListener());
    getListener().onMessage("Actualizando tablas de ISR Anuales del 2019");
    CofacCatalogSync.importIsrAnual(getSystemService(), service, 2019, getListener());
    getListener().onMessage("Actualizando tablas de ISR para Provisiones del 2019");
    CofacCatalogSync.importIsrProvisiones(getSystemService(), service, 2019, getListener());
    getListener().onMessage("Actualizando tablas de ISR para Retenciones del 2019");
    CofacCatalogSync.importIsrRetenciones(getSystemService(), service, 2019, getListener());
    getListener().onMessage("Actualizando días festivos para el 2019");
    CofacCatalogSync.importDiasFestivos(getSystemService(), service, 2019, getListener());
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto dto, String schema) {
    // Cambiar nombre del campo de impuestos de la venta
    renameColumnIfExists(schema, "venta", "impuestos", "impuestosjson");
    // Agregando campo de impuestos la venta
    if (addColumnIfMissing(schema, "venta", "impuestos", "decimal(16,6) null")) {
      // Sums the 'v' member of every value in the row's impuestosjson object. json_each_text
      // splits the object into key/value text pairs, each value is parsed again as JSON with its
      // 'v' read as decimal, and the self-join on id keeps one sum per row. For example
      // {"a":{"v":1.6},"b":{"v":0.4}} gives 2.0.
      executeSql("update " + schema + ".venta set impuestos = (select sum((value::json->>'v')::decimal) from " + schema + ".venta v, json_each_text(v.impuestosjson::json) where v.id = venta.id)");
      // An empty object yields no pairs, and a sum over no rows is null, so such rows get 0 here;
      // without this the next statement would fail on them.
      executeSql("update " + schema + ".venta set impuestos = 0 where impuestos is null");
      executeSql("alter table " + schema + ".venta alter column impuestos set not null");
    }
    if (addColumnIfMissing(schema, "venta", "terminal_id", "integer null")) {
      // Copies caja_id from the ventacaja each sale points to; sales without a ventacaja keep a
      // null terminal_id, which the nullable column and the foreign key both accept.
      executeSql("update " + schema + ".venta set terminal_id = (select e.caja_id from " + schema + ".ventacaja as e where e.id = " + schema + ".venta.ventacaja_id) where ventacaja_id is not null");
      // Added after the backfill, so the copied values are checked against caja when the
      // constraint is created.
      executeSql("alter table " + schema + ".venta add constraint venta_terminal_id_fk foreign key (terminal_id) references " + schema + ".caja(id)");
    }
    if (addColumnIfMissing(schema, "venta", "remision", "boolean null")) {
      // Every existing venta is marked as not remision before the column becomes required.
      executeSql("update " + schema + ".venta set remision = false");
      executeSql("alter table " + schema + ".venta alter column remision set not null");
    }
    // Cambiar nombre del campo de impuestos de la partida de venta
    if (renameColumnIfExists(schema, "productoventa", "impuestos", "impuestosjson")) {
      // Runs only when this pass renamed the JSON column, so the rewrite happens once. It moves
      // the 'p', 'd' and 'i' members into precio, descuento and importe. It then rebuilds
      // impuestosjson from the other members, quoting each key with to_json and joining key:value
      // pairs inside braces. A row left with no members makes array_agg null, which coalesce turns
      // into '{}'. For example {"p":10,"d":1,"i":10,"t":{"v":1.6}} sets precio 10, descuento 1,
      // importe 10 and impuestosjson {"t":{"v":1.6}}. Every expression reads the JSON as it stood
      // before this statement.
      executeSql("update " + schema + ".productoventa set precio = (impuestosjson::json->>'p')::decimal, descuento = (impuestosjson::json->>'d')::decimal, importe = (impuestosjson::json->>'i')::decimal, impuestosjson = coalesce((select '{' || array_to_string(array_agg(to_json(l.key) || ':' || l.value), ',') || '}' from "+schema+".productoventa as pv, lateral (select * from json_each(pv.impuestosjson::json) WHERE \"key\" <> 'p' and \"key\" <> 'd' and \"key\" <> 'i') AS l where pv.id = productoventa.id), '{}')");
    }
    // Agregando campo de impuestos de la partida de venta
    if (addColumnIfMissing(schema, "productoventa", "impuestos", "decimal(16,6) null")) {
      // The same per-row sum as for venta. It runs after the rewrite above, so when that rewrite
      // ran in this pass the 'p', 'd' and 'i' members are already gone.
      executeSql("update " + schema + ".productoventa set impuestos = (select sum((value::json->>'v')::decimal) from " + schema + ".productoventa pv, json_each_text(pv.impuestosjson::json) where pv.id = productoventa.id)");
      // Rows whose JSON has no members get 0, as for venta.
      executeSql("update " + schema + ".productoventa set impuestos = 0 where impuestos is null");
      executeSql("alter table " + schema + ".productoventa alter column impuestos set not null");
    }
    // Agregando campo de total de la partida de venta
    if (addColumnIfMissing(schema, "productoventa", "total", "decimal(16,6) null")) {
      // Derived from columns already filled: importe 100, descuento 10 and impuestos 14.4 give a
      // total of 104.4. A row with a null importe or descuento would leave total null and make the
      // next statement fail.
      executeSql("update " + schema + ".productoventa set total = importe-descuento+impuestos");
      executeSql("alter table " + schema + ".productoventa alter column total set not null");
    }
    // Campo tipo para caja
    if (addColumnIfMissing(schema, "caja", "tipo", "text null")) {
      // Every existing caja becomes of type 'Ventas'.
      executeSql("update " + schema + ".caja set tipo = 'Ventas'");
      executeSql("alter table " + schema + ".caja alter column tipo set not null");
    }
    if (addColumnIfMissing(schema, "caja", "solopreventa", "boolean null")) {
      executeSql("update " + schema + ".caja set solopreventa = false");
      executeSql("alter table " + schema + ".caja alter column solopreventa set not null");
    }

    // Bandera _710_ movida a columna de modificarprecio de la caja
    if (addColumnIfMissing(schema, "caja", "modificarprecio", "boolean null")) {
      executeSql("update " + schema + ".caja set modificarprecio = false");
      executeSql("alter table " + schema + ".caja alter column modificarprecio set not null");
      // The configuracion row is deleted without its value being copied, so every caja starts with
      // false. The delete runs only when the column was added, so later passes leave configuracion
      // untouched.
      executeSql("delete from " + schema + ".configuracion where nombre = '__710__'");
    }

    // Bandera _703_ movida a columna de permitirdescuentos de la caja
    if (addColumnIfMissing(schema, "caja", "permitirdescuentos", "boolean null")) {
      executeSql("update " + schema + ".caja set permitirdescuentos = false");
      executeSql("alter table " + schema + ".caja alter column permitirdescuentos set not null");
      // Same pattern for '__703__': every caja starts with false and the configuracion row is
      // removed.
      executeSql("delete from " + schema + ".configuracion where nombre = '__703__'");
    }

    // Bandera _706_ movida a columna de variosvendedores de la caja
    if (addColumnIfMissing(schema, "caja", "variosvendedores", "boolean null")) {
      executeSql("update " + schema + ".caja set variosvendedores = false");
      executeSql("alter table " + schema + ".caja alter column variosvendedores set not null");
      // Same pattern again for '__706__'.
      executeSql("delete from " + schema + ".configuracion where nombre = '__706__'");
    }

    // FK de partida ingreso para movimiento
    if (!constraintExists(schema, "partidaingreso", "partidaingreso_movimiento_id_fk")) {
      // Guarded by name so reruns skip it; creation fails while any non-null
      // partidaingreso.movimiento_id has no matching productomovimiento.
      executeSql("alter table " + schema + ".partidaingreso add constraint partidaingreso_movimiento_id_fk foreign key (movimiento_id) references " + schema + ".productomovimiento (id)");
    }
    // FK de partida egreso para movimiento
    if (!constraintExists(schema, "partidaegreso", "partidaegreso_movimiento_id_fk")) {
      executeSql("alter table " + schema + ".partidaegreso add constraint partidaegreso_movimiento_id_fk foreign key (movimiento_id) references " + schema + ".productomovimiento (id)");
    }

    // Cambios en la base de datos para eliminar productomovimientoconsumo y crear productomovimientovirtualconsumo
    if (constraintExists(schema, "productomovimientoconsumo", "productomovimientoconsumo_entrada_id_fk")) {
      // The old table's constraints and indexes are each removed only while present, ahead of
      // dropping the table itself.
      executeSql("alter table " + schema + ".productomovimientoconsumo drop constraint productomovimientoconsumo_entrada_id_fk");
    }
    if (constraintExists(schema, "productomovimientoconsumo", "productomovimientoconsumo_salida_id_fk")) {
      executeSql("alter table " + schema + ".productomovimientoconsumo drop constraint productomovimientoconsumo_salida_id_fk");
    }
    if (indexExists(schema, "productomovimientoconsumo", "productomovimientoconsumo_entrada_id_idx")) {
      executeSql("drop index if exists " + schema + ".productomovimientoconsumo_entrada_id_idx");
    }
    if (indexExists(schema, "productomovimientoconsumo", "productomovimientoconsumo_salida_id_idx")) {
      executeSql("drop index if exists " + schema + ".productomovimientoconsumo_salida_id_idx");
    }
    // Se elimina la tabla productomovimientoconsumo y la columna consumido de productomovimiento
    if (tableExists(schema, "productomovimientoconsumo")) {
      executeSql("drop table " + schema + ".productomovimientoconsumo");
    }
    // consumido leaves productomovimiento here; a consumido amount lives on
    // productomovimientovirtual, created next.
    dropColumnIfExists(schema, "productomovimiento", "consumido");

    // ventacaja_id is nullable, so a virtual movement need not come from a ventacaja.
    if (!tableExists(schema, "productomovimientovirtual")) {
      StringBuilder sql = new StringBuilder();
      sql.append("create table ").append(schema).append(".productomovimientovirtual(");
      sql.append("  id integer primary key,");
      sql.append("  producto_id integer not null,");
      sql.append("  ventacaja_id integer null,");
      sql.append("  persona text not null,");
      sql.append("  fecha timestamp not null,");
      sql.append("  costo decimal(16,6) not null,");
      sql.append("  cantidad decimal(16,6) not null,");
      sql.append("  consumido decimal(16,6) not null,");
      sql.append("  observaciones text null)");
      executeSql(sql.toString());
    }
    // The table and each foreign key are guarded separately, so a schema that already has the
    // table but lacks a constraint still gets it.
    if (!constraintExists(schema, "productomovimientovirtual", "productomovimientovirtual_producto_id_fk")) {
      executeSql("alter table " + schema + ".productomovimientovirtual add constraint productomovimientovirtual_producto_id_fk foreign key (producto_id) references " + schema + ".producto (id)");
    }
    if (!constraintExists(schema, "productomovimientovirtual", "productomovimientovirtual_ventacaja_id_fk")) {
      executeSql("alter table " + schema + ".productomovimientovirtual add constraint productomovimientovirtual_ventacaja_id_fk foreign key (ventacaja_id) references " + schema + ".ventacaja (id)");
    }

    // Created after productomovimientovirtual because virtual_id references it; entrada_id and
    // salida_id both reference productomovimiento.
    if (!tableExists(schema, "productomovimientovirtualconsumo")) {
      StringBuilder sql = new StringBuilder();
      sql.append("create table ").append(schema).append(".productomovimientovirtualconsumo(");
      sql.append("  id integer primary key,");
      sql.append("  entrada_id integer not null,");
      sql.append("  salida_id integer not null,");
      sql.append("  virtual_id integer not null,");
      sql.append("  consumo decimal(16,6) not null)");
      executeSql(sql.toString());
    }
    if (!constraintExists(schema, "productomovimientovirtualconsumo", "productomovimientovirtualconsumo_entrada_id_fk")) {
      executeSql("alter table " + schema + ".productomovimientovirtualconsumo add constraint productomovimientovirtualconsumo_entrada_id_fk foreign key (entrada_id) references " + schema + ".productomovimiento (id)");
    }
    if (!constraintExists(schema, "productomovimientovirtualconsumo", "productomovimientovirtualconsumo_salida_id_fk")) {
      executeSql("alter table " + schema + ".productomovimientovirtualconsumo add constraint productomovimientovirtualconsumo_salida_id_fk foreign key (salida_id) references " + schema + ".productomovimiento (id)");
    }
    if (!constraintExists(schema, "productomovimientovirtualconsumo", "productomovimientovirtualconsumo_virtual_id_fk")) {
      executeSql("alter table " + schema + ".productomovimientovirtualconsumo add constraint productomovimientovirtualconsumo_virtual_id_fk foreign key (virtual_id) references " + schema + ".productomovimientovirtual (id)");
    }

    // The boolean result is ignored here: the foreign key and index below are checked on their
    // own, so they are added even when the column already existed.
    addColumnIfMissing(schema, "productoventa", "virtual_id", "integer");
    if (!constraintExists(schema, "productoventa", "productoventa_virtual_id_fk")) {
      executeSql("alter table " + schema + ".productoventa add constraint productoventa_virtual_id_fk foreign key (virtual_id) references " + schema + ".productomovimientovirtual (id)");
    }
    if (!indexExists(schema, "productoventa", "productoventa_virtual_id_idx")) {
      // PostgreSQL places an index in its table's schema, so the unqualified index name still
      // lands in this schema, where indexExists looks for it.
      executeSql("create index productoventa_virtual_id_idx on " + schema + ".productoventa (virtual_id)");
    }
    // partidaingreso gets the same nullable virtual_id link, without an index.
    addColumnIfMissing(schema, "partidaingreso", "virtual_id", "integer");
    if (!constraintExists(schema, "partidaingreso", "partidaingreso_virtual_id_fk")) {
      executeSql("alter table " + schema + ".partidaingreso add constraint partidaingreso_virtual_id_fk foreign key (virtual_id) references " + schema + ".productomovimientovirtual (id)");
    }

    {
      // Creation order follows the foreign keys: cotizador comes before cotizacion, which
      // references it, and cotizacion comes before partidacotizacion. firma_id points at an
      // archivo row and may be null.
      if (!tableExists(schema, "cotizador")) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(schema).append(".cotizador(");
        sql.append("  id integer primary key,");
        sql.append("  nombre text not null,");
        sql.append("  correo text not null,");
        sql.append("  telefono text not null,");
        sql.append("  deshabilitado boolean not null,");
        sql.append("  firma_id integer null)");
        executeSql(sql.toString());
      }
      if (!constraintExists(schema, "cotizador", "cotizador_firma_id_fk")) {
        executeSql("alter table " + schema + ".cotizador add constraint cotizador_firma_id_fk foreign key (firma_id) references " + schema + ".archivo (id)");
      }

      // Among the links only cotizador_id is required; sucursal, cliente and domicilio are
      // nullable, and posiblecliente is plain text.
      if (!tableExists(schema, "cotizacion")) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(schema).append(".cotizacion(");
        sql.append("  id integer primary key,");
        sql.append("  sucursal_id integer null,");
        sql.append("  cliente_id integer null,");
        sql.append("  posiblecliente text null,");
        sql.append("  domicilio_id integer null,");
        sql.append("  cotizador_id integer not null,");
        sql.append("  contacto text not null,");
        sql.append("  correo text not null,");
        sql.append("  status text not null,");
        sql.append("  motivo text not null,");
        sql.append("  fecha timestamp not null,");
        sql.append("  vigencia timestamp not null,");
        sql.append("  serie text not null,");
        sql.append("  folio integer not null,");
        sql.append("  subtotal decimal(16,6) not null,");
        sql.append("  descuento decimal(16,6) not null,");
        sql.append("  total decimal(16,6) not null,");
        sql.append("  moneda text not null,");
        sql.append("  impuestosjson text not null,");
        sql.append("  enviado text null,");
        sql.append("  extra text null)");
        executeSql(sql.toString());
      }
      if (!constraintExists(schema, "cotizacion", "cotizacion_sucursal_id_fk")) {
        executeSql("alter table " + schema + ".cotizacion add constraint cotizacion_sucursal_id_fk foreign key (sucursal_id) references " + schema + ".sucursal (id)");
      }
      if (!constraintExists(schema, "cotizacion", "cotizacion_cliente_id_fk")) {
        executeSql("alter table " + schema + ".cotizacion add constraint cotizacion_cliente_id_fk foreign key (cliente_id) references " + schema + ".persona (id)");
      }
      if (!constraintExists(schema, "cotizacion", "cotizacion_domicilio_id_fk")) {
        executeSql("alter table " + schema + ".cotizacion add constraint cotizacion_domicilio_id_fk foreign key (domicilio_id) references " + schema + ".domiciliofiscal (id)");
      }
      if (!constraintExists(schema, "cotizacion", "cotizacion_cotizador_id_fk")) {
        executeSql("alter table " + schema + ".cotizacion add constraint cotizacion_cotizador_id_fk foreign key (cotizador_id) references " + schema + ".cotizador (id)");
      }

      // Each line belongs to one cotizacion through a required cotizacion_id.
      if (!tableExists(schema, "partidacotizacion")) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(schema).append(".partidacotizacion(");
        sql.append("  id integer primary key,");
        sql.append("  cotizacion_id integer not null,");
        sql.append("  codigo text not null,");
        sql.append("  unidad text not null,");
        sql.append("  descripcion text not null,");
        sql.append("  cantidad decimal(16,6) not null,");
        sql.append("  precio decimal(16,6) not null,");
        sql.append("  importe decimal(16,6) not null,");
        sql.append("  descuento decimal(16,6) not null,");
        sql.append("  total decimal(16,6) not null,");
        sql.append("  impuestosjson text not null,");
        sql.append("  comentarios text not null)");
        executeSql(sql.toString());
      }
      if (!constraintExists(schema, "partidacotizacion", "partidacotizacion_cotizacion_id_fk")) {
        executeSql("alter table " + schema + ".partidacotizacion add constraint partidacotizacion_cotizacion_id_fk foreign key (cotizacion_id) references " + schema + ".cotizacion (id)");
      }
    }

    // Fills a null costo from the precio of the productoventa that references the movement. The
    // scalar subquery needs at most one such productoventa per movement, or PostgreSQL rejects the
    // statement. The any() filter limits the update to referenced movements.
    executeSql("update " + schema + ".productomovimiento set costo = (select x.precio from " + schema + ".productoventa x where x.movimiento_id = productomovimiento.id)where costo is null and id = any (select y.movimiento_id from " + schema + ".productoventa y where y.movimiento_id is not null)");
    // Runs second, so where both a sale and a partidaingreso reference a movement the sale's
    // precio is kept, and only costs that are still null take costounitario.
    executeSql("update " + schema + ".productomovimiento set costo = (select x.costounitario from " + schema + ".partidaingreso x where x.movimiento_id = productomovimiento.id)where costo is null and id = any (select y.movimiento_id from " + schema + ".partidaingreso y where y.movimiento_id is not null)");
    // Whatever is still null, including movements with no reference or a null source value,
    // becomes 0 so that the not-null constraint can be applied.
    executeSql("update " + schema + ".productomovimiento set costo = 0 where costo is null");
    executeSql("alter table " + schema + ".productomovimiento alter column costo set not null");

    // Both tables are dropped only while present, so reruns skip them.
    if (tableExists(schema, "impuestofiltro")) {
      executeSql("drop table " + schema + ".impuestofiltro");
    }
    if (tableExists(schema, "impuestopersona")) {
      executeSql("drop table " + schema + ".impuestopersona");
    }
  }
}
