/*
 * Brings a company database up to a new schema for point-of-sale and per-warehouse inventory, and
 * adds shared payroll data. applyGlobalChanges runs the payroll and final-settlement formula
 * updates and creates payroll concept 114 only when it is missing. applyCompanyChanges receives a
 * company and its schema name and runs a fixed sequence of guarded steps: create tables, add
 * columns and foreign keys, backfill data, add indexes, and drop an old table. Each per-company
 * step is skipped when its table, column or index is already in place, so a rerun does nothing
 * more. The step order matters because every foreign key needs its referenced table to exist
 * first.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Subclass of DatabaseUpdate that fills in its two hooks: one for global catalog data and one that
 * receives an EmpresaDto and the schema name to change.
 */
public class PosInventoryMigration extends DatabaseUpdate {
    public PosInventoryMigration(final ApplicationContext appCtx) {
        super(NumericUtils.newBg(2.9968), appCtx);
    }

    @Override
    protected void applyGlobalChanges() {
        // A progress message goes to the listener before each formula update, so the user can see
        // which step is running.
        getListener().onMessage("Actualizando fórmula para nómina...");
        this.addPayrollFormulaUpdate();
        getListener().onMessage("Actualizando fórmula para finiquito...");
        this.addFinalSettlementFormulaUpdate();

        // The concept counts as present only when both clave "114" and tipo "Percepcion" match; a
        // concept with the same key but a different type does not stop a new one from being saved.
        ConceptoNominaDto concepto = getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.clave", "114"),
                FilterFactory.eq("e.tipo", "Percepcion")
        }));
        // The concept is created only when the lookup returns null, so running the update again
        // never saves a duplicate.
        if (concepto == null) {
            concepto = new ConceptoNominaDto();
            concepto.setClave("114");
            concepto.setDescripcion("Prestamo sin Intereses");
            concepto.setTipo("Percepcion");
            concepto.setVirtual(false);
            concepto.setCapturable(true);
            // The SAT key and the SAT description come from the same catalog entry, so the two
            // always agree with each other.
            concepto.setSatClave(PerceptionTypeCatalog.operationMajorMedicalInsurance.getName());
            concepto.setSatDescripcion(PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());
            getSystemService().saveConceptoNomina(concepto);
        }
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresa, final String databaseName) {

        // pisoventa has to exist before mesaventa, whose piso_id references it. imagen_id
        // references the archivo table, which must already be in the schema.
        if (!tableExists(databaseName, "pisoventa")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".pisoventa(");
            sql.append("  id integer primary key,");
            sql.append("  nombre text not null,");
            sql.append("  descripcion text not null,");
            sql.append("  deshabilitado boolean not null,");
            sql.append("  propiedades text null,");
            sql.append("  imagen_id integer null)");
            executeSql(sql.toString());
            // The foreign key is added after the create statement and only inside this branch, so
            // an existing table never gets its constraint added a second time.
            executeSql("alter table " + databaseName + ".pisoventa add constraint pisoventa_imagen_id_fk foreign key (imagen_id) references " + databaseName + ".archivo(id)");
        }

        // mesaventa stores a size (ancho, alto) and a position (posicionx, posiciony) as required
        // integers, and each table row must belong to a floor through piso_id.
        if (!tableExists(databaseName, "mesaventa")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".mesaventa(");
            sql.append("  id integer primary key,");
            sql.append("  nombre text not null,");
            sql.append("  descripcion text not null,");
            sql.append("  deshabilitado boolean not null,");
            sql.append("  ancho integer not null,");
            sql.append("  alto integer not null,");
            sql.append("  posicionx integer not null,");
            sql.append("  posiciony integer not null,");
            sql.append("  piso_id integer not null,");
            sql.append("  propiedades text null,");
            sql.append("  imagen_id integer null)");
            executeSql(sql.toString());
            executeSql("alter table " + databaseName + ".mesaventa add constraint mesaventa_piso_id_fk foreign key (piso_id) references " + databaseName + ".pisoventa(id)");
            executeSql("alter table " + databaseName + ".mesaventa add constraint mesaventa_imagen_id_fk foreign key (imagen_id) references " + databaseName + ".archivo(id)");
        }

        // tickettemporal is created after mesaventa because its mesa_id foreign key points there.
        // It also references sucursal and persona, and all three links are nullable. cliente_id
        // and the free-text cliente column can each be empty on their own.
        if (!tableExists(databaseName, "tickettemporal")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".tickettemporal(");
            sql.append("  id integer primary key,");
            sql.append("  creacion timestamp not null,"); // Cuando se creó el ticket inicial
            sql.append("  nombre text not null,");
            sql.append("  sucursal_id integer null,");
            sql.append("  cliente_id integer null,");
            sql.append("  cliente text null,");
            sql.append("  productos text not null,"); // Datos serializados de los productos en el carrito
            sql.append("  noproductos integer not null,"); // No de productos en el carrito
            sql.append("  total decimal(16,6) not null,"); // Total de los productos en el carrito
            sql.append("  mesero text null,");
            sql.append("  mesa_id integer null,");
            sql.append("  numero integer not null)");
            executeSql(sql.toString());
            executeSql("alter table " + databaseName + ".tickettemporal add constraint tickettemporal_sucursal_id_fk foreign key (sucursal_id) references " + databaseName + ".sucursal(id)");
            executeSql("alter table " + databaseName + ".tickettemporal add constraint tickettemporal_cliente_id_fk foreign key (cliente_id) references " + databaseName + ".persona(id)");
            executeSql("alter table " + databaseName + ".tickettemporal add constraint tickettemporal_mesa_id_fk foreign key (mesa_id) references " + databaseName + ".mesaventa(id)");
        }

        // padre_id points back into categoriaproducto, so categories can nest. A top-level
        // category leaves padre_id null. The self-referencing key can only be added once the table
        // exists, which is why it follows the create statement.
        if (!tableExists(databaseName, "categoriaproducto")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".categoriaproducto(");
            sql.append("  id integer primary key,");
            sql.append("  nombre text not null,");
            sql.append("  descripcion text not null,");
            sql.append("  posicion integer not null,");
            sql.append("  padre_id integer null,");
            sql.append("  deshabilitado boolean not null,");
            sql.append("  imagen_id integer null)"); // Referencia a la imagen de la categoría
            executeSql(sql.toString());
            executeSql("alter table " + databaseName + ".categoriaproducto add constraint categoriaproducto_padre_id_fk foreign key (padre_id) references " + databaseName + ".categoriaproducto(id)");
            executeSql("alter table " + databaseName + ".categoriaproducto add constraint categoriaproducto_imagen_id_fk foreign key (imagen_id) references " + databaseName + ".archivo(id)");
        }

        // No foreign key joins attributes to groups. The link between them lives only in the text
        // columns valores and atributos.
        if (!tableExists(databaseName, "atributoproducto")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".atributoproducto(");
            sql.append("  id integer primary key,");
            sql.append("  nombre text not null,"); // Nombre del atributo, ej. Talla, Color
            sql.append("  cache text not null,");
            sql.append("  valores text not null)");
            executeSql(sql.toString());
        }

        if (!tableExists(databaseName, "grupoatributoproducto")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".grupoatributoproducto(");
            sql.append("  id integer primary key,");
            sql.append("  nombre text not null,"); // Nombre del grupo, ej. Pinturas, Aceites
            sql.append("  cache text not null,");
            sql.append("  atributos text not null)");
            executeSql(sql.toString());
        }

        // entidadatributo depends on grupoatributoproducto, created just above. It must also exist
        // before existenciaproducto and before the entidad_id columns added further down, because
        // all of these reference it.
        if (!tableExists(databaseName, "entidadatributo")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".entidadatributo(");
            sql.append("  id integer primary key,");
            sql.append("  grupo_id integer not null,");
            sql.append("  atributos text not null,");
            sql.append("  descripcion text not null)");
            executeSql(sql.toString());
            executeSql("alter table " + databaseName + ".entidadatributo add constraint entidadatributo_grupo_id_fk foreign key (grupo_id) references " + databaseName + ".grupoatributoproducto(id)");
        }

        // kitproducto has no primary key. Both ids reference producto, so the schema does not stop
        // the same parent/child pair from being stored twice.
        if (!tableExists(databaseName, "kitproducto")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".kitproducto(");
            sql.append("  origen_id integer not null,"); // Producto "Padre", identificador único del producto principal
            sql.append("  afectado_id integer not null,"); // Productos asociados "Hijos" al producto principal
            sql.append("  cantidad decimal(16,6) not null)"); // Cantidad necesaria del producto "Hijo"
            executeSql(sql.toString());
            executeSql("alter table " + databaseName + ".kitproducto add constraint kitproducto_origen_id_fk foreign key (origen_id) references " + databaseName + ".producto(id)");
            executeSql("alter table " + databaseName + ".kitproducto add constraint kitproducto_afectado_id_fk foreign key (afectado_id) references " + databaseName + ".producto(id)");
        }

        // One stock row per product, optional attribute entity, warehouse and location. The table
        // is filled further down, when the old producto.existencia column is dropped.
        if (!tableExists(databaseName, "existenciaproducto")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".existenciaproducto(");
            sql.append("  id integer primary key,");
            sql.append("  producto_id integer not null,");
            sql.append("  entidad_id integer null,");
            sql.append("  almacen_id integer not null,");
            sql.append("  ubicacion text not null,");
            sql.append("  existencia decimal(16,6) not null)");
            executeSql(sql.toString());
            executeSql("alter table " + databaseName + ".existenciaproducto add constraint existenciaproducto_producto_id_fk foreign key (producto_id) references " + databaseName + ".producto(id)");
            executeSql("alter table " + databaseName + ".existenciaproducto add constraint existenciaproducto_entidad_id_fk foreign key (entidad_id) references " + databaseName + ".entidadatributo(id)");
            executeSql("alter table " + databaseName + ".existenciaproducto add constraint existenciaproducto_almacen_id_fk foreign key (almacen_id) references " + databaseName + ".almacenproducto(id)");
        }

        // addColumnIfMissing is used as a guard here: the matching foreign key is added only on
        // the run in which this branch adds the column.
        if (addColumnIfMissing(databaseName, "producto", "categoria_id", "integer")) {
            executeSql("alter table " + databaseName + ".producto add constraint producto_categoria_id_fk foreign key (categoria_id) references " + databaseName + ".categoriaproducto(id)");
        }
        if (addColumnIfMissing(databaseName, "producto", "grupo_id", "integer")) {
            executeSql("alter table " + databaseName + ".producto add constraint producto_grupo_id_fk foreign key (grupo_id) references " + databaseName + ".grupoatributoproducto(id)");
        }
        if (addColumnIfMissing(databaseName, "producto", "proveedor_id", "integer")) {
            executeSql("alter table " + databaseName + ".producto add constraint producto_proveedor_id_fk foreign key (proveedor_id) references " + databaseName + ".persona(id)");
        }
        if (addColumnIfMissing(databaseName, "producto", "imagen_id", "integer")) {
            executeSql("alter table " + databaseName + ".producto add constraint producto_imagen_id_fk foreign key (imagen_id) references " + databaseName + ".archivo(id)");
        }
        // The column is added as nullable, then every existing row is set to false, and only then
        // is it made not null. Setting not null before the update would fail on tables that
        // already hold rows.
        if (addColumnIfMissing(databaseName, "producto", "inventario", "boolean")) {
            executeSql("update " + databaseName + ".producto set inventario = false");
            executeSql("alter table " + databaseName + ".producto alter column inventario set not null");
        }
        if (addColumnIfMissing(databaseName, "producto", "nosevende", "boolean")) {
            executeSql("update " + databaseName + ".producto set nosevende = false");
            executeSql("alter table " + databaseName + ".producto alter column nosevende set not null");
        }

        if (addColumnIfMissing(databaseName, "productoventa", "entidad_id", "integer")) {
            executeSql("alter table " + databaseName + ".productoventa add constraint productoventa_entidad_id_fk foreign key (entidad_id) references " + databaseName + ".entidadatributo(id)");
        }

        if (addColumnIfMissing(databaseName, "productomovimiento", "entidad_id", "integer")) {
            executeSql("alter table " + databaseName + ".productomovimiento add constraint productomovimiento_entidad_id_fk foreign key (entidad_id) references " + databaseName + ".entidadatributo(id)");
        }
        // Uses the same add, fill with false, then set not null order, so existing movements count
        // as non-virtual.
        if (addColumnIfMissing(databaseName, "productomovimiento", "virtual", "boolean")) {
            executeSql("update " + databaseName + ".productomovimiento set virtual = false");
            executeSql("alter table " + databaseName + ".productomovimiento alter column virtual set not null");
        }
        // padre_id references productomovimiento itself, which lets one movement point to another
        // movement in the same table.
        if (addColumnIfMissing(databaseName, "productomovimiento", "padre_id", "integer")) {
            executeSql("alter table " + databaseName + ".productomovimiento add constraint productomovimiento_padre_id_fk foreign key (padre_id) references " + databaseName + ".productomovimiento(id)");
        }

        if (addColumnIfMissing(databaseName, "productomovimientovirtual", "entidad_id", "integer")) {
            executeSql("alter table " + databaseName + ".productomovimientovirtual add constraint productomovimientovirtual_entidad_id_fk foreign key (entidad_id) references " + databaseName + ".entidadatributo(id)");
        }
        // Every existing virtual movement is given the warehouse with the lowest id. If
        // almacenproducto has no rows, the subquery gives null, and the following set not null
        // fails whenever productomovimientovirtual holds rows.
        if (addColumnIfMissing(databaseName, "productomovimientovirtual", "almacen_id", "integer")) {
            executeSql("alter table " + databaseName + ".productomovimientovirtual add constraint productomovimientovirtual_almacen_id_fk foreign key (almacen_id) references " + databaseName + ".almacenproducto(id)");
            executeSql("update " + databaseName + ".productomovimientovirtual set almacen_id = (select id from " + databaseName + ".almacenproducto order by id limit 1)");
            executeSql("alter table " + databaseName + ".productomovimientovirtual alter column almacen_id set not null");
        }

        // Each row links one outgoing movement (salida_id) to an incoming movement (entrada_id) it
        // consumed, with the amount taken and that entry's cost. There is no primary key. The
        // table is filled only on the run that creates it.
        if (!tableExists(databaseName, "productomovimientosalida")) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + databaseName + ".productomovimientosalida(");
            sql.append("  producto_id integer not null,");
            sql.append("  fecha timestamp not null,");
            sql.append("  salida_id integer not null,");
            sql.append("  entrada_id integer not null,");
            sql.append("  cantidad decimal(16,6) not null,");
            sql.append("  costo decimal(16,6) not null)");
            executeSql(sql.toString());
            executeSql("alter table " + databaseName + ".productomovimientosalida add constraint productomovimientosalida_producto_id_fk foreign key (producto_id) references " + databaseName + ".producto(id)");
            executeSql("alter table " + databaseName + ".productomovimientosalida add constraint productomovimientosalida_salida_id_fk foreign key (salida_id) references " + databaseName + ".productomovimiento(id)");
            executeSql("alter table " + databaseName + ".productomovimientosalida add constraint productomovimientosalida_entrada_id_fk foreign key (entrada_id) references " + databaseName + ".productomovimiento(id)");

            // Asigna las salidas de cada producto a sus entradas en orden de fecha (PEPS)
            Map<Integer, List<ProductoMovimientoDto>> movimientosMap = getTableService().findMovimientosProducto(null, CollectionUtils.toList(new Order[]{Order.asc("e.fecha")}), -1, -1)
                    .stream()
                    .collect(Collectors.groupingBy(
                            ProductoMovimientoDto::getProductoId,
                            Collectors.toList()
                    ));
            // All movements are loaded with no filter and sorted by fecha. groupingBy keeps that
            // order inside each product's list, so the entries and exits split out of it below
            // stay in date order.
            for (Integer productoId : movimientosMap.keySet()) {
                List<ProductoMovimientoDto> movimientosProducto = movimientosMap.get(productoId);
                List<ProductoMovimientoDto> entradas = new ArrayList<>();
                List<ProductoMovimientoDto> salidas = new ArrayList<>();
                // Only a tipo exactly equal to "Entrada" counts as an entry. Every other value,
                // null included, is treated as an exit.
                for (ProductoMovimientoDto movimiento : movimientosProducto) {
                    if ("Entrada".equals(movimiento.getTipo())) {
                        entradas.add(movimiento);
                    } else {
                        salidas.add(movimiento);
                    }
                }
                // Worked example: entries of 10 at cost 5 and 4 at cost 6, then an exit of 12.
                // This writes a row of 10 at cost 5 and removes the first entry, then a row of 2
                // at cost 6, leaving that entry at 2. If an exit needs more than the entries still
                // hold, the loop stops when entradas is empty and the rest of the exit gets no
                // row.
                for (ProductoMovimientoDto salida : salidas) {
                    BigDecimal cantidadRestante = salida.getCantidad();
                    while (entradas.size() > 0 && NumericUtils.gtZero(cantidadRestante)) {
                        ProductoMovimientoDto entrada = entradas.get(0);
                        // The amount taken is the smaller of what the exit still needs and what
                        // the first entry still holds.
                        BigDecimal cantidadAFIFO = NumericUtils.lte(cantidadRestante, entrada.getCantidad()) ? cantidadRestante : entrada.getCantidad();
                        // The row takes the exit's date but the entry's cost, so each allocated
                        // amount is valued at the cost of the entry it came from.
                        execute(Query.insert(databaseName, "productomovimientosalida")
                                .addValue("producto_id", productoId)
                                .addValue("fecha", salida.getFecha())
                                .addValue("salida_id", salida.getId())
                                .addValue("entrada_id", entrada.getId())
                                .addValue("costo", entrada.getCosto())
                                .addValue("cantidad", cantidadAFIFO));
                        cantidadRestante = NumericUtils.bgDel(cantidadRestante, cantidadAFIFO);
                        // The entry's remaining balance is kept on the loaded object itself, so
                        // later exits of the same product continue from what earlier exits left.
                        entrada.setCantidad(NumericUtils.bgDel(entrada.getCantidad(), cantidadAFIFO));
                        // An entry is dropped from the front only when its balance reaches exactly
                        // zero, and the next entry by date then becomes the one exits draw from.
                        if (NumericUtils.eqZero(entrada.getCantidad())) {
                            entradas.remove(0);
                        }
                    }
                }
            }
        }

        // The old per-product column is dropped first, and stock is then rebuilt from the
        // movements alone: entries add and every other type subtracts, grouped by product,
        // warehouse and location. Because the drop comes first, a rerun finds the column gone and
        // skips this rebuild.
        if (dropColumnIfExists(databaseName, "producto", "existencia")) {
            List<Object[]> existencias = queryList(Query.select(databaseName, "productomovimiento as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.producto_id"))
                                    .add(Projections.property("e.almacen_id"))
                                    .add(Projections.property("e.ubicacion"))
                                    .add(Projections.sql("sum(case when e.tipo = 'Entrada' then e.cantidad else -e.cantidad end)", "exis")))
                            .addGroupBy("e.producto_id")
                            .addGroupBy("e.almacen_id")
                            .addGroupBy("e.ubicacion"),
                    (result, rowNum) -> {
                        // Columns are read by their 1-based JDBC position in projection order.
                        // getInt returns 0 for an SQL NULL, so a movement with no warehouse reads
                        // back as 0.
                        return new Object[]{
                                result.getInt(1),
                                result.getInt(2),
                                result.getString(3),
                                result.getBigDecimal(4)
                        };
                    });
            // One existenciaproducto row is inserted per group. entidad_id is left null because
            // the grouping does not use the movements' entidad_id.
            for (Object[] existencia : existencias) {
                // Each row's id is read from the schema's cofac_sequence, one read per inserted
                // row.
                int id = queryCount(Query.fromSequence(databaseName, "cofac_sequence"));
                execute(Query.insert(databaseName, "existenciaproducto")
                        .addValue("id", id)
                        .addValue("producto_id", existencia[0])
                        .addValue("entidad_id", null)
                        .addValue("almacen_id", existencia[1])
                        .addValue("ubicacion", existencia[2])
                        .addValue("existencia", existencia[3])
                );
            }
        }

        // The new cfdis column is filled from ingreso rows whose extra text contains "coti": as a
        // key. Rows are sorted by fechaexpedicion, so labels are joined in issue order.
        if (addColumnIfMissing(databaseName, "cotizacion", "cfdis", "text")) {
            List<Object[]> notasRemisiones = queryList(Query.select(databaseName, "ingreso as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.serie"))
                                    .add(Projections.property("e.folio"))
                                    .add(Projections.property("e.extra")))
                            .add(Restrictions.likeAny("extra", "\"coti\":"))
                            .sortAsc("e.fechaexpedicion"),
                    (resultSet, rowNum) -> {
                        return new Object[]{
                                resultSet.getString(1),
                                resultSet.getString(2),
                                resultSet.getString(3)
                        };
                    });
            Map<String, String> cdfisCotizacionesMap = new HashMap<>();
            for (Object[] notaRemision : notasRemisiones) {
                try {
                    String serie = StringUtils.trimToEmpty((String) notaRemision[0]);
                    String folio = StringUtils.trimToEmpty((String) notaRemision[1]);
                    // extra is parsed as JSON, and the coti object's "fo" string is used as the
                    // quotation key. A row with bad JSON, no coti object or no fo key throws, and
                    // the catch skips it.
                    JSONObject extraCoti = new JSONObject((String) notaRemision[2]).getJSONObject("coti");
                    String foliosCoti = extraCoti.getString("fo");
                    String foliosNotaRemision = CfdiReportUtils.buildDocumentLabel(serie, folio, (String) null);
                    // Several notes for the same quotation are joined in order. For example,
                    // labels L1 and then L2 give "L1, L2".
                    if (cdfisCotizacionesMap.containsKey(foliosCoti)) {
                        cdfisCotizacionesMap.put(foliosCoti, cdfisCotizacionesMap.get(foliosCoti) + ", " + foliosNotaRemision);
                    } else {
                        cdfisCotizacionesMap.put(foliosCoti, foliosNotaRemision);
                    }
                } catch (Exception error) { /* IGNORADO */ }
            }
            for (String foliosCoti : cdfisCotizacionesMap.keySet()) {
                try {
                    String foliosNotaRemision = cdfisCotizacionesMap.get(foliosCoti);
                    // The key is split at its first '/': the text before it becomes the serie and
                    // the rest is parsed as the numeric folio. For example, "C/25" gives serie "C"
                    // and folio 25. A non-numeric folio throws and that quotation is skipped.
                    int slashPos = StringUtils.indexOf(foliosCoti, '/');
                    String serieCotizacion = StringUtils.substring(foliosCoti, 0, slashPos);
                    int folioCotizacion = Integer.parseInt(StringUtils.substring(foliosCoti, slashPos + 1));
                    // The update matches on both serie and folio. When no quotation matches, no
                    // row changes and no error is raised.
                    execute(Query.update(databaseName, "cotizacion")
                            .addValue("cfdis", foliosNotaRemision)
                            .add(Restrictions.eq("serie", serieCotizacion))
                            .add(Restrictions.eq("folio", folioCotizacion)));
                } catch (Exception error) { /* IGNORADO */ }
            }
        }

        // Each index is created only when no index with that name exists on the table. These cover
        // date and product lookups on the movement tables.
        if (!indexExists(databaseName, "productomovimiento", "productomovimiento_fecha_idx")) {
            executeSql("create index productomovimiento_fecha_idx on " + databaseName + ".productomovimiento(fecha)");
        }

        if (!indexExists(databaseName, "productomovimientosalida", "productomovimientosalida_producto_id_idx")) {
            executeSql("create index productomovimientosalida_producto_id_idx on " + databaseName + ".productomovimientosalida(producto_id)");
        }

        if (!indexExists(databaseName, "productomovimientosalida", "productomovimientosalida_fecha_idx")) {
            executeSql("create index productomovimientosalida_fecha_idx on " + databaseName + ".productomovimientosalida(fecha)");
        }

        // productokit is dropped only when it is present, so this step does nothing on a rerun.
        // The kitproducto table created above is unaffected.
        if (tableExists(databaseName, "productokit")) {
            executeSql("drop table " + databaseName + ".productokit");
        }

    }
}
