/*
 * Schema update that hands its version value to the base DatabaseUpdate: applyGlobalChanges sets
 * the '__512__' flag to false through the system service, and applyCompanyChanges rebuilds the
 * sales tables inside one company schema. The company step first drops leftover sales tables and
 * sequences, adds a stock column to producto, then creates the cash box, cash cut, movement,
 * pre-cut, sale, sold product and customer credit tables. Tables are created so that each one
 * exists before any foreign key that points at it, and every key and index is added right after
 * its own table.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * <p>Actualización a versión 2.85.</p>
 *
 * <ul>
 *     <li> Esquema de ventas                                         </li>
 * </ul>
 */
public class SalesSchemaUpgrade extends DatabaseUpdate {

    /** ================================================================ *
     * Constructor de instancia.                                        *
     * @param context Contexto Spring                                   *
     * ================================================================ */
    public SalesSchemaUpgrade(ApplicationContext context) {
        // The base class receives this value as the update's version, as in the other upgrade
        // classes.
        super(NumericUtils.newBg(2.85), context);
    }

    /** ================================================================ *
     * {@inheritDoc}                                                    *
     * ================================================================ */
    @Override
    protected void applyGlobalChanges() {
        // Desactiva el indicador '__512__'
        getSystemService().setFlag("__512__", false);
    }

    /**
     * Every statement prefixes the table with the schema passed in, so the same DDL lands in
     * whichever schema is given; the statement order matters because each foreign key needs both
     * of its tables to exist already.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String esquema) {
        // Elimina el esquema de ventas si fue creado anteriormente
        executeSql("drop table if exists " + esquema + ".impuestoventa");
        // The tables named after venta and productoventa go first, so any foreign key they hold
        // into those tables disappears with them before venta itself is dropped. 'if exists' lets
        // each drop pass on schemas where the object was never made, and clearing venta and
        // productoventa is what lets their create statements further down succeed.
        executeSql("drop table if exists " + esquema + ".impuestoproductoventa");
        executeSql("drop table if exists " + esquema + ".productoventa");
        executeSql("drop table if exists " + esquema + ".venta");
        executeSql("drop sequence if exists " + esquema + ".venta_sequence");
        executeSql("drop sequence if exists " + esquema + ".productoventa_sequence");

        // Agrega campo existencia a producto
        executeSql("alter table " + esquema + ".producto add column existencia decimal(16,6)");
        // Every existing product gets 0 first, because set not null fails while any row still
        // holds the null the new column started with.
        executeSql("update " + esquema + ".producto set existencia = 0");
        executeSql("alter table " + esquema + ".producto alter column existencia set not null");

        // Almacenes de productos
        StringBuilder buffer = new StringBuilder();
        // Created first because productomovimiento's foreign key on almacen_id points here. As in
        // every table in this method, id is a plain integer with no default, so each insert must
        // supply it.
        buffer.append("create table " + esquema + ".almacenproducto(");
        buffer.append("  id integer primary key,");
        buffer.append("  clave text not null,");
        buffer.append("  descripcion text not null,");
        buffer.append("  consignacion boolean not null)");
        executeSql(buffer.toString());

        // Cajas
        buffer = new StringBuilder();
        // sucursal_id is nullable, so a cash box can be stored without a branch; the foreign key
        // added next checks only values that are present.
        buffer.append("create table " + esquema + ".caja(");
        buffer.append("  id integer primary key,");
        buffer.append("  sucursal_id integer null,");
        buffer.append("  nombre text not null,");
        buffer.append("  deshabilitada boolean not null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".caja add constraint caja_sucursal_id_fk " +
                "foreign key (sucursal_id) references " + esquema + ".sucursal(id)");

        // Corte de caja
        buffer = new StringBuilder();
        // Depends on caja through caja_id and must exist before ventamovimiento,
        // productomovimiento, precorte and venta, which all point at it. Amounts use
        // decimal(16,6): 16 digits with 6 after the point, so the largest value is
        // 9999999999.999999.
        buffer.append("create table " + esquema + ".ventacaja(");
        buffer.append("  id integer primary key,");
        buffer.append("  tipo integer not null,");
        buffer.append("  fecha timestamp not null,");
        buffer.append("  numero integer not null,");
        buffer.append("  caja_id integer not null,");
        buffer.append("  apertura timestamp not null,");
        buffer.append("  abrio text not null,");
        buffer.append("  precortes integer not null,");
        // cierre and cerro are nullable while apertura and abrio are not, so a row can be stored
        // with only the opening data filled in.
        buffer.append("  cierre timestamp null,");
        buffer.append("  cerro text null,");
        buffer.append("  fondofijo decimal(16,6) not null,");
        buffer.append("  tipocambiousd decimal(16,6) not null,");
        buffer.append("  totalefectivo decimal(16,6) not null,");
        buffer.append("  totalentradas decimal(16,6) not null,");
        buffer.append("  totalsalidas decimal(16,6) not null,");
        buffer.append("  totalsistema decimal(16,6) not null,");
        buffer.append("  totalcaja decimal(16,6) not null,");
        buffer.append("  diferencia decimal(16,6) not null,");
        buffer.append("  desgloce text null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".ventacaja add constraint ventacaja_caja_id_fk " +
                "foreign key (caja_id) references " + esquema + ".caja(id)");

        // Movimiento de entradas y salidas del corte de caja
        buffer = new StringBuilder();
        // ventacaja_id must name an existing ventacaja row. cliente_id may stay null, but when set
        // it must match a persona id.
        buffer.append("create table " + esquema + ".ventamovimiento(");
        buffer.append("  id integer primary key,");
        buffer.append("  ventacaja_id integer not null,");
        buffer.append("  tipo text not null,");
        buffer.append("  hora timestamp not null,");
        buffer.append("  cajero text not null,");
        buffer.append("  cliente_id integer null,");
        buffer.append("  importe decimal(16,6) not null,");
        buffer.append("  status text not null,");
        buffer.append("  observaciones text null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".ventamovimiento add constraint ventamovimiento_ventacaja_id_fk " +
                "foreign key (ventacaja_id) references " + esquema + ".ventacaja(id)");
        executeSql("alter table " + esquema + ".ventamovimiento add constraint ventamovimiento_cliente_id_fk " +
                "foreign key (cliente_id) references " + esquema + ".persona(id)");
        // In PostgreSQL, whose syntax these statements use, a foreign key does not index its
        // referencing column, so these indexes are created explicitly. Index names carry no schema
        // prefix because an index is always created in its table's schema, so the same names do
        // not clash across company schemas.
        executeSql("create index ventamovimiento_ventacaja_id_idx on " + esquema + ".ventamovimiento (ventacaja_id)");
        executeSql("create index ventamovimiento_cliente_id_idx on " + esquema + ".ventamovimiento (cliente_id)");

        // Entradas y salidas del almacén de productos
        buffer = new StringBuilder();
        // Its three keys need almacenproducto, producto and ventacaja to exist. ventacaja_id is
        // the only nullable one, so a movement can be stored without a cash cut.
        buffer.append("create table " + esquema + ".productomovimiento(");
        buffer.append("  id integer primary key,");
        buffer.append("  almacen_id integer not null,");
        buffer.append("  producto_id integer not null,");
        buffer.append("  ventacaja_id integer null,");
        buffer.append("  persona text not null,");
        buffer.append("  fecha timestamp not null,");
        buffer.append("  tipo text not null,");
        buffer.append("  ubicacion text not null,");
        buffer.append("  caducidad timestamp null,");
        buffer.append("  costo decimal(16,6) null,");
        buffer.append("  cantidad decimal(16,6) not null,");
        buffer.append("  observaciones text null,");
        buffer.append("  consumido decimal(16,6) not null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".productomovimiento add constraint productomovimiento_almacen_id_fk " +
                "foreign key (almacen_id) references " + esquema + ".almacenproducto(id)");
        executeSql("alter table " + esquema + ".productomovimiento add constraint productomovimiento_producto_id_fk " +
                "foreign key (producto_id) references " + esquema + ".producto(id)");
        executeSql("alter table " + esquema + ".productomovimiento add constraint productomovimiento_ventacaja_id_fk " +
                "foreign key (ventacaja_id) references " + esquema + ".ventacaja(id)");
        executeSql("create index productomovimiento_producto_id_idx on " + esquema + ".productomovimiento (producto_id)");
        executeSql("create index productomovimiento_ventacaja_id_idx on " + esquema + ".productomovimiento (ventacaja_id)");
        // tipo carries no foreign key but gets its own index, unlike the other columns indexed on
        // this table.
        executeSql("create index productomovimiento_tipo_idx on " + esquema + ".productomovimiento (tipo)");

        // Consumo o entrada de movimiento de producto
        buffer = new StringBuilder();
        // entrada_id and salida_id are both not null keys into productomovimiento, so each row
        // links two existing movements; for example, entrada_id 5 with salida_id 9 is accepted
        // only if movements 5 and 9 exist. For the same reason this table can only be created
        // after productomovimiento.
        buffer.append("create table " + esquema + ".productomovimientoconsumo(");
        buffer.append("  id integer primary key,");
        buffer.append("  entrada_id integer not null,");
        buffer.append("  salida_id integer not null,");
        buffer.append("  caducidad timestamp null,");
        buffer.append("  costo decimal(16,6) not null,");
        buffer.append("  cantidad decimal(16,6) not null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".productomovimientoconsumo add constraint productomovimientoconsumo_entrada_id_fk " +
                "foreign key (entrada_id) references " + esquema + ".productomovimiento(id)");
        executeSql("alter table " + esquema + ".productomovimientoconsumo add constraint productomovimientoconsumo_salida_id_fk " +
                "foreign key (salida_id) references " + esquema + ".productomovimiento(id)");
        executeSql("create index productomovimientoconsumo_entrada_id_idx on " + esquema + ".productomovimientoconsumo (entrada_id)");
        executeSql("create index productomovimientoconsumo_salida_id_idx on " + esquema + ".productomovimientoconsumo (salida_id)");

        // Precortes de caja
        buffer = new StringBuilder();
        // Points at ventacaja just as ventamovimiento does. Here desgloce is not null, unlike the
        // ventacaja column of the same name, so every pre-cut row must carry it.
        buffer.append("create table " + esquema + ".precorte(");
        buffer.append("  id integer primary key,");
        buffer.append("  ventacaja_id integer not null,");
        buffer.append("  numero integer not null,");
        buffer.append("  hora timestamp not null,");
        buffer.append("  cajero text not null,");
        buffer.append("  totalefectivo decimal(16,6) not null,");
        buffer.append("  totalentradas decimal(16,6) not null,");
        buffer.append("  totalsalidas decimal(16,6) not null,");
        buffer.append("  totalsistema decimal(16,6) not null,");
        buffer.append("  totalcaja decimal(16,6) not null,");
        buffer.append("  diferencia decimal(16,6) not null,");
        buffer.append("  desgloce text not null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".precorte add constraint precorte_ventacaja_id_fk " +
                "foreign key (ventacaja_id) references " + esquema + ".ventacaja(id)");
        executeSql("create index precorte_ventacaja_id_idx on " + esquema + ".precorte (ventacaja_id)");

        // Tabla de ventas
        buffer = new StringBuilder();
        // Its keys point at ventacaja, sucursal, persona, ingreso and venta itself, so all of them
        // must already exist. All five key columns are nullable, so a sale needs none of them set.
        buffer.append("create table " + esquema + ".venta(");
        buffer.append("  id integer primary key,");
        buffer.append("  tipo text not null,");
        buffer.append("  fecha timestamp not null,");
        buffer.append("  ventacaja_id integer null,");
        buffer.append("  sucursal_id integer null,");
        buffer.append("  folio text not null,");
        buffer.append("  folioi integer not null,");
        buffer.append("  cajero text not null,");
        buffer.append("  subtotal decimal(16,6) not null,");
        buffer.append("  descuento decimal(16,6) not null,");
        buffer.append("  total decimal(16,6) not null,");
        buffer.append("  pago decimal(16,6) not null,");
        buffer.append("  cambio decimal(16,6) not null,");
        buffer.append("  moneda text not null,");
        buffer.append("  montousd decimal(16,6) not null,");
        buffer.append("  metodopago text not null,");
        buffer.append("  documento text null,");
        buffer.append("  documentodos text null,");
        buffer.append("  documentotres text null,");
        buffer.append("  cliente_id integer null,");
        buffer.append("  ingreso_id integer null,");
        buffer.append("  status text not null,");
        buffer.append("  productos integer not null,");
        buffer.append("  mpdetalle text null,");
        buffer.append("  impuestos text not null,");
        buffer.append("  afectada_id integer null,");
        buffer.append("  observaciones text null,");
        buffer.append("  impresiones smallint not null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".venta add constraint venta_ventacaja_id_fk " +
                "foreign key (ventacaja_id) references " + esquema + ".ventacaja(id)");
        executeSql("alter table " + esquema + ".venta add constraint venta_sucursal_id_fk " +
                "foreign key (sucursal_id) references " + esquema + ".sucursal(id)");
        executeSql("alter table " + esquema + ".venta add constraint venta_cliente_id_fk " +
                "foreign key (cliente_id) references " + esquema + ".persona(id)");
        executeSql("alter table " + esquema + ".venta add constraint venta_ingreso_id_fk " +
                "foreign key (ingreso_id) references " + esquema + ".ingreso(id)");
        // afectada_id points back into venta, so a sale with afectada_id 3 is accepted only if
        // venta row 3 already exists. This key can be added right after the table because it
        // refers to the table itself.
        executeSql("alter table " + esquema + ".venta add constraint venta_afectada_id_fk " +
                "foreign key (afectada_id) references " + esquema + ".venta(id)");
        // Serves lookups by branch together with folio. It is not unique, so a folio repeated
        // within one branch is still accepted.
        executeSql("create index venta_sucursal_folio_idx on " + esquema + ".venta (sucursal_id, folio)");
        executeSql("create index venta_ventacaja_id_idx on " + esquema + ".venta (ventacaja_id)");
        executeSql("create index venta_sucursal_id_idx on " + esquema + ".venta (sucursal_id)");
        executeSql("create index venta_cliente_id_idx on " + esquema + ".venta (cliente_id)");
        executeSql("create index venta_afectada_id_idx on " + esquema + ".venta (afectada_id)");

        // Tabla de productos vendidos
        buffer = new StringBuilder();
        // Comes after the other sale tables because its keys need venta, producto and
        // productomovimiento; movimiento_id is its only nullable key.
        buffer.append("create table " + esquema + ".productoventa(");
        buffer.append("  id integer primary key,");
        buffer.append("  venta_id integer not null,");
        buffer.append("  producto_id integer not null,");
        buffer.append("  cantidad decimal(16,6) not null,");
        buffer.append("  precio decimal(16,6) not null,");
        buffer.append("  importe decimal(16,6) not null,");
        buffer.append("  descuento decimal(16,6) not null,");
        buffer.append("  impuestos text not null,");
        buffer.append("  movimiento_id integer null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".productoventa add constraint productoventa_venta_id_fk " +
                "foreign key (venta_id) references " + esquema + ".venta(id)");
        executeSql("alter table " + esquema + ".productoventa add constraint productoventa_producto_id_fk " +
                "foreign key (producto_id) references " + esquema + ".producto(id)");
        executeSql("alter table " + esquema + ".productoventa add constraint productoventa_movimiento_id_fk " +
                "foreign key (movimiento_id) references " + esquema + ".productomovimiento(id)");
        executeSql("create index productoventa_venta_id_idx on " + esquema + ".productoventa (venta_id)");
        executeSql("create index productoventa_producto_id_idx on " + esquema + ".productoventa (producto_id)");
        executeSql("create index productoventa_movimiento_id_idx on " + esquema + ".productoventa (movimiento_id)");

        // Crédito de clientes
        buffer = new StringBuilder();
        // persona_id is not null, so each credit row must name an existing persona. observaciones
        // is also not null here, unlike the observaciones columns of the other tables in this
        // method.
        buffer.append("create table " + esquema + ".clientecredito(");
        buffer.append("  id integer primary key,");
        buffer.append("  persona_id integer not null,");
        buffer.append("  limite decimal(16,6) not null,");
        buffer.append("  observaciones text not null,");
        buffer.append("  deshabilitado boolean not null)");
        executeSql(buffer.toString());
        executeSql("alter table " + esquema + ".clientecredito add constraint clientecredito_persona_id_fk " +
                "foreign key (persona_id) references " + esquema + ".persona(id)");
    }
}
