/*
 * Builds the inventory reports of one company: a single product's kardex, grouped movement totals
 * and a JSON summary of them, stock valuation at a date, and the margin between exit value and
 * purchase cost, either overall or for one product. Report methods other than buildStockReport
 * read the company alias through globalData and a warehouse through dataContext. They then run
 * grouped queries on the schema given by getConnectionProvider over productomovimiento and
 * productomovimientosalida. Rows become DTOs or arrays, are merged in memory, and go with header
 * values into a map that fillReport passes to a named Jasper template; the summary method returns
 * JSON instead. The methods keep no state of their own between calls, so they may be called in any
 * order.
 */
package com.belnovio.cofac.services.impl.reportes.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.jasper.VentaArticulo;
import com.belnovio.cofac.jasper.VentaUtilidadDetalle;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;

import static com.belnovio.cofac.util2.CfdiReportUtils.subtractAmounts;
import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.cofac.util2.FilterBuilders.byId;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.querier.projection.Projections.count;
import static com.belnovio.querier.projection.Projections.createList;
import static com.belnovio.querier.projection.Projections.property;
import static com.belnovio.querier.projection.Projections.sql;
import static com.belnovio.querier.projection.Projections.sum;
import static com.belnovio.querier.restriction.Restrictions.bw;
import static com.belnovio.querier.restriction.Restrictions.eq;
import static com.belnovio.querier.restriction.Restrictions.isNotNull;
import static com.belnovio.querier.restriction.Restrictions.isNull;
import static com.belnovio.querier.restriction.Restrictions.le;

/**
 * Query execution through queryList, the connection provider and report filling through fillReport
 * come from ReportFillerBase; the only fields are the two injected data contexts.
 */
public class InventoryReportServiceImpl extends ReportFillerBase implements com.belnovio.cofac.config.persistence.dao.inventory.InventoryReportService {


    /**
     * Used only to load the company record for the current connection, whose alias is put under
     * 'persona' in every output.
     */
    @Autowired
    protected GlobalDataContext globalData;

    /**
     * Supplies the product, warehouse and product-movement DAOs for single-record lookups; the
     * grouped queries go through queryList instead.
     */
    @Autowired
    protected EmpresaDataContext dataContext;

    @Override
    public JasperPrint buildStockReport(int almacenId, int orden, String metodo, String fechaStr) {
        return null;
    }

    /**
     * Kardex of one product in one warehouse: its movements up to the end of the given day, oldest
     * first. Virtual movements are left out, as the stored stock leaves them out; the report
     * carries the running stock from row to row.
     */
    @Override
    public JasperPrint buildStockReportAt(int almacenId, int productoId, Date hasta) {
        // Both lookups use byId filters; Assert from the Eclipse runtime fails with the message
        // when no product matches, before the warehouse or company are read.
        ProductoDto producto = dataContext.productoDao().findOne(byId(productoId));
        Assert.isNotNull(producto, "El producto no existe con el id proporcionado");
        // Unlike the other methods there is no id-above-zero branch here, so almacenId must name
        // an existing warehouse, since its description is read below.
        AlmacenProductoDto almacen = dataContext.almacenProductoDao().findOne(byId(almacenId));
        hasta = DateUtils.dateEndDay(hasta);
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());

        // Filters are built on the e. alias of the movement table; fecha uses lte against the
        // end-of-day hasta, so movements made later on that same day are still included.
        List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.producto_id", producto.getId()),
                FilterFactory.eq("e.almacen_id", almacenId), FilterFactory.eq("e.virtual", Boolean.FALSE),
                FilterFactory.lte("e.fecha", hasta));

        Map<String, Object> data = new HashMap<>();
        data.put("persona", empresa.getAlias());
        data.put("hasta", hasta);
        data.put("producto", producto.getCodigo() + " - " + producto.getDescripcion());
        data.put("almacen", almacen.getDescripcion());
        // Ordering by fecha and then by id makes movements with the same timestamp come out in a
        // repeatable order, which keeps the running stock carried from row to row stable.
        data.put("movs", dataContext.productoMovimientoDao().listAllMovements(filters,
                CollectionUtils.toList(Order.asc("e.fecha"), Order.asc("e.id")), -1, -1));

        // fillReport gets this map together with the template name, so renaming a key changes what
        // the template receives.
        return fillReport(data, "InventariosProductoKardex");
    }

    @Override
    public JasperPrint buildMovementReport(int almacenId, Date desde, Date hasta, String tipo, int ordenar, String rango) {

        AlmacenProductoDto almacen = almacenId > 0 ? dataContext.almacenProductoDao().findOne(byId(almacenId)) : null;
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());

        // desde is trimmed with trimDate and hasta moved to the end of its day, so bw covers both
        // whole days.
        desde = DateUtils.trimDate(desde);
        hasta = DateUtils.dateEndDay(hasta);

        // Grouping on all seven descriptive columns yields one row per combination, so a product
        // moved under two entities gives two rows. costo is summed as costo*cantidad, which makes
        // it the total value of the group's movements rather than a unit cost.
        Query query = Query.select(
                        getConnectionProvider().getSchema(), "productomovimiento as e")
                .setProjection(createList()
                        .add(property("pro.codigo", "codigo"))
                        .add(property("pro.unidad", "unidad"))
                        .add(property("pro.descripcion", "descripcion"))
                        .add(property("ent.descripcion", "entidad"))
                        .add(property("cat.nombre", "categoria"))
                        .add(property("pro.seccion", "seccion"))
                        .add(property("pro.familia", "familia"))
                        .add(count("e.*", "ops"))
                        .add(sum("e.cantidad", "cantidad"))
                        .add(sql("sum(e.costo*e.cantidad)", "costo")))
                .add(bw("e.fecha", desde, hasta))
                .add(eq("e.tipo", tipo))
                .leftJoin("producto as pro", "pro.id", "e.producto_id")
                .leftJoin("categoriaproducto as cat", "cat.id", "pro.categoria_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .addGroupBy("pro.codigo")
                .addGroupBy("pro.unidad")
                .addGroupBy("pro.descripcion")
                .addGroupBy("ent.descripcion")
                .addGroupBy("cat.nombre")
                .addGroupBy("pro.seccion")
                .addGroupBy("pro.familia");

        // The Query is mutated in place; restrictions and sorting added after the builder chain
        // still apply when queryList runs it.
        if(almacenId > 0) {
            query.add(eq("e.almacen_id", almacenId));
        }
        // Virtual movements are excluded only when totalling exits; for any other tipo they stay
        // in the sums.
        if("Salida".equals(tipo)) {
            query.add(eq("e.virtual", Boolean.FALSE));
        }

        // Any value other than 1 sorts by description.
        if(ordenar == 1) {
            query.sortAsc("pro.codigo");
        } else {
            query.sortAsc("pro.descripcion");
        }

        // Obtencion de Datos (Operaciones)
        List<ProductoMovimientoDto> movs = queryList(query, (rs, rn) -> {
            ProductoMovimientoDto op = new ProductoMovimientoDto();
            op.setProductoCodigo(rs.getString("codigo"));
            op.setProductoUnidad(rs.getString("unidad"));
            op.setProductoDescripcion(rs.getString("descripcion"));
            op.setEntidadDescripcion(rs.getString("entidad"));
            op.setProductoCategoria(rs.getString("categoria"));
            op.setProductoSeccion(rs.getString("seccion"));
            op.setProductoFamilia(rs.getString("familia"));
            // The DTO's id field is reused to carry the group's movement count (ops).
            op.setId(rs.getInt("ops"));
            op.setCantidad(rs.getBigDecimal("cantidad"));
            op.setCosto(rs.getBigDecimal("costo"));
            return op;
        });

        // Las operaciones de entrada se marcan con padreId = 1
        if("Entrada".equals(tipo)) {
            for(ProductoMovimientoDto op : movs) {
                op.setPadreId(1);
            }
        }

        Map<String, Object> data = new HashMap<>();
        data.put("persona", empresa.getAlias());
        data.put("desde", desde);
        data.put("hasta", hasta);
        data.put("almacen", almacen != null ? almacen.getDescripcion() : "Todos los almacenes");
        data.put("movs", movs);
        // The header shows the type with an s appended, for example 'Salida' becomes 'Salidas'.
        data.put("tipo", tipo + "s");
        // rango is passed through unchanged as the period label.
        data.put("periodo", rango);

        return fillReport(data, "InventariosMovimientos");
    }

    @Override
    public JSONObject buildMovementSummary(int almacenId, Date desde, Date hasta, int ordenar) {
        AlmacenProductoDto almacen = almacenId > 0 ? dataContext.almacenProductoDao().findOne(byId(almacenId)) : null;
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());

        desde = DateUtils.trimDate(desde);
        hasta = DateUtils.dateEndDay(hasta);

        // Conditional aggregation splits each group's rows by tipo in one pass. Counts and
        // quantities add 0 for the other type, while min, max, avg and the totals see NULL for it,
        // so a group with exits but no entries gets NULL in every entry cost column. Virtual
        // movements are excluded for both types.
        Query query = Query.select(getConnectionProvider().getSchema(), "productomovimiento as e")
                .setProjection(createList()
                        .add(property("pro.codigo", "codigo"))
                        .add(property("pro.unidad", "unidad"))
                        .add(property("pro.descripcion", "descripcion"))
                        .add(property("ent.descripcion", "entidad"))
                        .add(property("cat.nombre", "categoria"))
                        .add(property("pro.seccion", "seccion"))
                        .add(property("pro.familia", "familia"))
                        // Entradas
                        .add(sql("sum(case when e.tipo = 'Entrada' then 1 else 0 end)", "eMovs"))
                        .add(sql("sum(case when e.tipo = 'Entrada' then e.cantidad else 0 end)", "eCantidad"))
                        .add(sql("min(case when e.tipo = 'Entrada' then e.costo else null end)", "eCostoMin"))
                        .add(sql("max(case when e.tipo = 'Entrada' then e.costo else null end)", "eCostoMax"))
                        .add(sql("avg(case when e.tipo = 'Entrada' then e.costo else null end)", "eCostoProm"))
                        .add(sql("sum(case when e.tipo = 'Entrada' then e.costo*e.cantidad else null end)", "eTotal"))
                        // Salidas
                        .add(sql("sum(case when e.tipo = 'Salida' then 1 else 0 end)", "sMovs"))
                        .add(sql("sum(case when e.tipo = 'Salida' then e.cantidad else 0 end)", "sCantidad"))
                        .add(sql("min(case when e.tipo = 'Salida' then e.costo else null end)", "sCostoMin"))
                        .add(sql("max(case when e.tipo = 'Salida' then e.costo else null end)", "sCostoMax"))
                        .add(sql("avg(case when e.tipo = 'Salida' then e.costo else null end)", "sCostoProm"))
                        .add(sql("sum(case when e.tipo = 'Salida' then e.costo*e.cantidad else null end)", "sTotal"))
                )
                .add(bw("e.fecha", desde, hasta))
                .add(eq("e.virtual", Boolean.FALSE))
                .leftJoin("producto as pro", "pro.id", "e.producto_id")
                .leftJoin("categoriaproducto as cat", "cat.id", "pro.categoria_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .addGroupBy("pro.codigo")
                .addGroupBy("pro.unidad")
                .addGroupBy("pro.descripcion")
                .addGroupBy("ent.descripcion")
                .addGroupBy("cat.nombre")
                .addGroupBy("pro.seccion")
                .addGroupBy("pro.familia");

        // Filters through the loaded warehouse record rather than the raw id.
        if(almacen != null) {
            query.add(eq("e.almacen_id", almacen.getId()));
        }
        if(ordenar == 1) {
            query.sortAsc("pro.codigo");
        } else {
            query.sortAsc("pro.descripcion");
        }

        // Obtencion de Datos (Operaciones)
        JSONArray productos = new JSONArray();
        // Cost and quantity columns pass through safeBg before being stored; eMovs and sMovs are
        // read with getInt, which yields 0 for SQL NULL.
        queryList(query, (rs, rn) -> {
            JSONObject prod = new JSONObject();

            prod.put("codigo", rs.getString("codigo"));
            prod.put("unidad", rs.getString("unidad"));
            prod.put("descripcion", rs.getString("descripcion"));
            prod.put("entidad", rs.getString("entidad"));
            prod.put("categoria", rs.getString("categoria"));
            prod.put("seccion", rs.getString("seccion"));
            prod.put("familia", rs.getString("familia"));

            prod.put("eMovs", rs.getInt("eMovs"));
            prod.put("eCantidad", safeBg(rs.getBigDecimal("eCantidad")));
            prod.put("eCostoMin", safeBg(rs.getBigDecimal("eCostoMin")));
            prod.put("eCostoMax", safeBg(rs.getBigDecimal("eCostoMax")));
            prod.put("eCostoProm", safeBg(rs.getBigDecimal("eCostoProm")));
            prod.put("eTotal", safeBg(rs.getBigDecimal("eTotal")));

            prod.put("sMovs", rs.getInt("sMovs"));
            prod.put("sCantidad", safeBg(rs.getBigDecimal("sCantidad")));
            prod.put("sCostoMin", safeBg(rs.getBigDecimal("sCostoMin")));
            prod.put("sCostoMax", safeBg(rs.getBigDecimal("sCostoMax")));
            prod.put("sCostoProm", safeBg(rs.getBigDecimal("sCostoProm")));
            prod.put("sTotal", safeBg(rs.getBigDecimal("sTotal")));

            return prod;
        }).stream().forEach(e -> productos.put(e));

        // Datos Principales
        JSONObject resumen = new JSONObject();
        resumen.put("persona", empresa.getAlias());
        resumen.put("almacen", almacen != null ? almacen.getDescripcion() : "Todos los almacenes");
        resumen.put("productos", productos);

        return resumen;
    }

    @Override
    public JasperPrint buildValuationReport(int almacenId, int agrupador, Date hasta, boolean soloConExistencia, boolean ordenarPorCodigo) {

        // The guard keeps agrupador within 0..4, so the label switch and the projection branches
        // below always hit a case.
        Assert.isTrue(agrupador >= 0 && agrupador <= 4, "El valor del agrupador debe ser entre 0 y 4");

        // A null hasta means today, so the valuation then covers everything up to the end of the
        // current day.
        hasta = DateUtils.dateEndDay(hasta != null ? hasta : new Date());
        AlmacenProductoDto almacen = almacenId > 0 ? dataContext.almacenProductoDao().findOne(byId(almacenId)) : null;
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());

        Map<String, Object> data = new HashMap<>();
        data.put("persona", empresa.getAlias());
        data.put("fecha", hasta);
        data.put("almacen", almacen != null ? almacen.getDescripcion() : "Todos los almacenes");
        switch (agrupador) {
            case 0: data.put("agrupador", "Unificado"); break;
            case 1: data.put("agrupador", "Producto"); break;
            case 2: data.put("agrupador", "Categoria"); break;
            case 3: data.put("agrupador", "Secci\u00f3n"); break;
            case 4: data.put("agrupador", "Familia"); break;
        }

        // Shared by both queries, so every projection must supply codigo, descripcion, entidad,
        // unidad, cantidad and costo. precio receives the summed amount cantidad*costo, not a unit
        // price. ventaTipo is the key that matches the two lists: code A1 with entity Rojo gives
        // key 'A1|Rojo' and a description ending in ' - Rojo'. In grouped modes entidad is '',
        // which trimToNull turns into null, so the key is just the group name.
        RowMapper<ProductoVentaDto> mapper = (rs, rn) -> {
            ProductoVentaDto r = new ProductoVentaDto();
            r.setProductoCodigo(rs.getString("codigo"));
            r.setProductoDescripcion(rs.getString("descripcion"));
            r.setEntidadDescripcion(rs.getString("entidad"));
            r.setProductoUnidad(rs.getString("unidad"));
            r.setCantidad(rs.getBigDecimal("cantidad"));
            r.setPrecio(rs.getBigDecimal("costo"));
            r.setVentaTipo(r.getProductoCodigo());
            if(StringUtils.trimToNull(r.getEntidadDescripcion()) != null) {
                r.setProductoDescripcion(r.getProductoDescripcion() + " - " + r.getEntidadDescripcion());
                r.setVentaTipo(r.getVentaTipo() + "|" + r.getEntidadDescripcion());
            }
            return r;
        };

        // Obtencion de Datos (Operaciones de Entrada)
        Query query = Query.select(getConnectionProvider().getSchema(),
                        "productomovimiento as e"
                )
                .add(le("e.fecha", hasta))
                .add(le("e.tipo", "Entrada"));

        // Rows in this query carry their own almacen_id, so the warehouse filter applies directly.
        if(almacenId > 0) {
            query.add(eq("e.almacen_id", almacenId));
        }

        // Modes 0 and 1 use the same product-level projection; grouping on ent.descripcion keeps
        // each entity of a product in its own row.
        if(agrupador == 0 || agrupador == 1) {
            query.setProjection(createList()
                    .add(property("p.codigo"))
                    .add(property("p.descripcion"))
                    .add(property("ent.descripcion", "entidad"))
                    .add(property("p.unidad"))
                    .add(sql("sum(e.cantidad)", "cantidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costo"))
                )
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .addGroupBy("p.codigo")
                .addGroupBy("p.descripcion")
                .addGroupBy("ent.descripcion")
                .addGroupBy("p.unidad");
            if(ordenarPorCodigo) {
                query.sortAsc("p.codigo");
            } else {
                query.sortAsc("p.descripcion");
            }
        } else if(agrupador == 2) {
            // Products without a category are labelled '(Sin Categoria)' through coalesce; the
            // section and family branches also use nullif, so an empty string gets the fallback
            // label as well.
            query.setProjection(createList()
                    .add(sql("coalesce(c.nombre, '(Sin Categoria)')", "codigo"))
                    .add(sql("''", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("'NA'", "unidad"))
                    .add(sql("sum(e.cantidad)", "cantidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costo"))
                )
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("categoriaproducto as c", "c.id", "p.categoria_id")
                .addGroupBy("c.nombre")
                .sortAsc("c.nombre");
        } else if(agrupador == 3) {
            query.setProjection(createList()
                .add(sql("coalesce(nullif(p.seccion, ''), '(Sin Secci\u00f3n)')", "codigo"))
                .add(sql("''", "descripcion"))
                .add(sql("''", "entidad"))
                .add(sql("'NA'", "unidad"))
                .add(sql("sum(e.cantidad)", "cantidad"))
                .add(sql("sum(e.cantidad*e.costo)", "costo"))
            )
            .leftJoin("producto as p", "p.id", "e.producto_id")
            .addGroupBy("p.seccion")
            .sortAsc("p.seccion");
        } else if(agrupador == 4) {
            query.setProjection(createList()
                .add(sql("coalesce(nullif(p.familia, ''), '(Sin Familia)')", "codigo"))
                .add(sql("''", "descripcion"))
                .add(sql("''", "entidad"))
                .add(sql("'NA'", "unidad"))
                .add(sql("sum(e.cantidad)", "cantidad"))
                .add(sql("sum(e.cantidad*e.costo)", "costo"))
            )
            .leftJoin("producto as p", "p.id", "e.producto_id")
            .addGroupBy("p.familia")
            .sortAsc("p.familia");
        }

        List<ProductoVentaDto> entradas = queryList(query, mapper);

        // Obtencion de Datos (Operaciones de Salida desagregadas)
        query = Query.select(getConnectionProvider().getSchema(),
                              "productomovimientosalida as e"
                )
                .add(le("e.fecha", hasta));

        if(almacenId > 0) {
            query.leftJoin("productomovimiento as sal", "sal.id", "e.salida_id")
                .add(eq("sal.almacen_id", almacenId));
        }

        // No sort in these branches: the exit rows only feed the lookup maps below, so their order
        // does not matter. The entity comes from the exit movement joined as m.
        if(agrupador == 0 || agrupador == 1) {
            query.setProjection(createList()
                    .add(property("p.codigo"))
                    .add(property("p.descripcion"))
                    .add(property("ent.descripcion", "entidad"))
                    .add(property("p.unidad"))
                    .add(sql("sum(e.cantidad)", "cantidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costo"))
                )
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("productomovimiento m", "m.id", "e.salida_id")
                .leftJoin("entidadatributo as ent", "ent.id", "m.entidad_id")
                .addGroupBy("p.codigo")
                .addGroupBy("p.descripcion")
                .addGroupBy("ent.descripcion")
                .addGroupBy("p.unidad");
        } else if(agrupador == 2) {
            query.setProjection(createList()
                    .add(sql("coalesce(c.nombre, '(Sin Categoria)')", "codigo"))
                    .add(sql("''", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("'NA'", "unidad"))
                    .add(sql("sum(e.cantidad)", "cantidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costo"))
                )
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("categoriaproducto as c", "c.id", "p.categoria_id")
                .addGroupBy("c.nombre");
        } else if(agrupador == 3) {
            query.setProjection(createList()
                    .add(sql("coalesce(nullif(p.seccion, ''), '(Sin Secci\u00f3n)')", "codigo"))
                    .add(sql("''", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("'NA'", "unidad"))
                    .add(sql("sum(e.cantidad)", "cantidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costo"))
            )
            .leftJoin("producto as p", "p.id", "e.producto_id")
            .addGroupBy("p.seccion");
        } else if(agrupador == 4) {
            query.setProjection(createList()
                    .add(sql("coalesce(nullif(p.familia, ''), '(Sin Familia)')", "codigo"))
                    .add(sql("''", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("'NA'", "unidad"))
                    .add(sql("sum(e.cantidad)", "cantidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costo"))
            )
            .leftJoin("producto as p", "p.id", "e.producto_id")
            .addGroupBy("p.familia");
        }

        List<ProductoVentaDto> salidas = queryList(query, mapper);

        // Calculo de costo total
        BigDecimal costoTotal = entradas.stream()
                .map(e -> e.getPrecio())
                .reduce(ZERO, (p1, p2) -> bgAdd(p1, p2));

        costoTotal = salidas.stream()
                .map(e -> e.getPrecio())
                .reduce(costoTotal, (p1, p2) -> bgDel(p1, p2));

        // Both maps rely on ventaTipo being unique among exit rows; Collectors.toMap throws
        // IllegalStateException on a repeated key.
        Map<String, BigDecimal> tipoCantidad = salidas.stream()
                .collect(Collectors.toMap(
                        ProductoVentaDto::getVentaTipo,
                        ProductoVentaDto::getCantidad)
                );

        Map<String, BigDecimal> tipoCosto = salidas.stream()
                .collect(Collectors.toMap(
                        ProductoVentaDto::getVentaTipo,
                        ProductoVentaDto::getPrecio)
                );

        List<VentaArticulo> articulos = new ArrayList<>();
        // Rows are built only when agrupador is above zero; mode 0 leaves movs empty and reports
        // only costoTotal. For a key with quantity 10 and amount 100 whose exits hold 4 and 40,
        // the row gets subtractAmounts(10, 4) and subtractAmounts(100, 40). A key without exits
        // passes null as the second argument.
        if(agrupador > 0) {
            for(ProductoVentaDto e : entradas) {
                articulos.add(new VentaArticulo(
                        null,
                        null,
                        subtractAmounts(e.getCantidad(), tipoCantidad.get(e.getVentaTipo())),
                        e.getProductoUnidad(),
                        e.getProductoCodigo(),
                        e.getProductoDescripcion(),
                        null,
                        subtractAmounts(e.getPrecio(), tipoCosto.get(e.getVentaTipo()))
                    ));
            }

            // The filter runs before numbering, so group codes stay consecutive among the rows
            // kept; rows whose quantity is not above zero are dropped.
            if(soloConExistencia) {
                articulos = articulos.stream()
                        .filter(e -> gtZero(e.getCantidad()))
                        .collect(Collectors.toList());
            }

            // In grouped modes the query put the group name in the code position. agregar moves it
            // into the description and replaces the code with the prefix plus the 1-based position
            // formatted by ThreeDigitsFormat, in the list's current order. Mode 1 keeps its
            // product codes.
            BiConsumer<List<VentaArticulo>, String> agregar = (l, p) -> {
                for(int i=0; i<l.size(); i++) {
                    VentaArticulo a = l.get(i);
                    String desc = a.getCodigo();
                    a.setCodigo(p + FormatUtils.ThreeDigitsFormat.format(i + 1));
                    a.setDescripcion(desc);
                }
            };

            if(agrupador == 2) {
                agregar.accept(articulos, "Cat-");
            } else if(agrupador == 3) {
                agregar.accept(articulos, "Sec-");
            } else if(agrupador == 4) {
                agregar.accept(articulos, "Fam-");
            }
        }
        data.put("movs", articulos);
        data.put("costoTotal", costoTotal);

        return fillReport(data, "InventariosCostoActual");
    }

    @Override
    public JasperPrint buildKardexReport(int almacenId, int ordenar, Date desde, Date hasta) {

        // Same 0..4 guard as the valuation report; it keeps the label switch and the projection
        // branches exhaustive.
        Assert.isTrue(ordenar >= 0 && ordenar <= 4, "El valor del agrupador debe ser entre 0 y 4");

        desde = DateUtils.trimDate(desde);
        hasta = DateUtils.dateEndDay(hasta);
        AlmacenProductoDto almacen = almacenId > 0 ? dataContext.almacenProductoDao().findOne(byId(almacenId)) : null;
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());

        // Configuracion de Reporte
        Map<String, Object> data = new HashMap<>();
        data.put("persona", empresa.getAlias());

        data.put("desde", desde);
        data.put("hasta", hasta);
        data.put("almacen", almacen != null ? almacen.getDescripcion() : "Todos los almacenes");

        switch (ordenar) {
            case 0: data.put("agrupador", "Unificado"); break;
            case 1: data.put("agrupador", "Producto"); break;
            case 2: data.put("agrupador", "Categoria"); break;
            case 3: data.put("agrupador", "Secci\u00f3n"); break;
            case 4: data.put("agrupador", "Familia"); break;
        }

        // Reads columns by position, so every projection below must list code, description,
        // entity, costoCompra, costoVenta and product id in that order. A non-blank entity is
        // appended to the description as ' - entity'.
        RowMapper<Object[]> mapper = (rs, rn) -> {
            String ent = StringUtils.trimToNull(rs.getString(3));
            return new Object[] {
                    rs.getString(1),
                    rs.getString(2) + (ent != null ? " - " + ent : ""),
                    rs.getBigDecimal(4),
                    rs.getBigDecimal(5),
                    rs.getInt(6)
            };
        };

        // Obtencion de Datos (Operaciones de Salida desagregadas)
        Query query = Query.select(getConnectionProvider().getSchema(),
                                "productomovimientosalida as e"
                )
                .add(bw("e.fecha", desde, hasta))
                .add(isNull("ms.padre_id"))
                .leftJoin("productomovimiento as ms", "ms.id", "e.salida_id");

        if(almacenId > 0) {
            query.add(eq("ms.almacen_id", almacenId));
        }

        if(ordenar == 0 || ordenar == 1) {
            query.setProjection(createList()
                    .add(property("p.codigo"))
                    .add(property("p.descripcion"))
                    .add(property("ent.descripcion", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoCompra"))
                    .add(sql("sum(e.cantidad*ms.costo)", "costoVenta"))
                    .add(property("p.id", "pId")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "ms.entidad_id")
                .addGroupBy("p.codigo")
                .addGroupBy("p.descripcion")
                .addGroupBy("ent.descripcion")
                .addGroupBy("p.id");
        } else if(ordenar == 2) {
            // Grouped modes number rows in the database with row_number() over (), concatenated
            // with || onto the prefix. With no ordering given, numbers follow the order in which
            // the groups are returned; pId is fixed at 0.
            query.setProjection(createList()
                    .add(sql("'Cat-' || row_number() over ()", "codigo"))
                    .add(sql("coalesce(c.nombre, '(Sin Categoria)')", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoCompra"))
                    .add(sql("sum(e.cantidad*ms.costo)", "costoVenta"))
                    .add(sql("0", "pId")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("categoriaproducto as c", "c.id", "p.categoria_id")
                .addGroupBy("c.nombre");
        } else if(ordenar == 3) {
            query.setProjection(createList()
                    .add(sql("'Sec-' || row_number() over ()", "codigo"))
                    .add(sql("coalesce(nullif(p.seccion, ''), '(Sin Secci\u00f3n)')", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoCompra"))
                    .add(sql("sum(e.cantidad*ms.costo)", "costoVenta"))
                    .add(sql("0", "pId")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .addGroupBy("p.seccion");
        } else if(ordenar == 4) {
            query.setProjection(createList()
                    .add(sql("'Fam-' || row_number() over ()", "codigo"))
                    .add(sql("coalesce(nullif(p.familia, ''), '(Sin Familia)')", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoCompra"))
                    .add(sql("sum(e.cantidad*ms.costo)", "costoVenta"))
                    .add(sql("0", "pId")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .addGroupBy("p.familia");
        }

        List<Object[]> movimientos = queryList(query, mapper);

        // Costo de compra de los componentes de salidas con padre, agrupado por producto padre
        query = Query.select(getConnectionProvider().getSchema(),
                                "productomovimientosalida as e"
                )
                .add(bw("e.fecha", desde, hasta))
                .add(isNotNull("ms.padre_id"))
                .leftJoin("productomovimiento as ms", "ms.id", "e.salida_id")
                .leftJoin("productomovimiento as mp", "mp.id", "ms.padre_id")
                .leftJoin("producto as p", "p.id", "mp.producto_id");

        if(almacenId > 0) {
            query.add(eq("ms.almacen_id", almacenId));
        }

        if(ordenar == 0 || ordenar == 1) {
            query.setProjection(createList()
                    .add(property("p.descripcion"))
                    .add(property("ent.descripcion", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoCompra")))
                .leftJoin("entidadatributo as ent", "ent.id", "ms.entidad_id")
                .addGroupBy("p.descripcion")
                .addGroupBy("ent.descripcion");
        } else if(ordenar == 2) {
            query.setProjection(createList()
                    .add(sql("coalesce(c.nombre, '(Sin Categoria)')", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoCompra")))
                .leftJoin("categoriaproducto as c", "c.id", "p.categoria_id")
                .addGroupBy("c.nombre");
        } else if(ordenar == 3) {
            query.setProjection(createList()
                    .add(sql("coalesce(nullif(p.seccion, ''), '(Sin Secci\u00f3n)')", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoCompra")))
                .addGroupBy("p.seccion");
        } else if(ordenar == 4) {
            query.setProjection(createList()
                    .add(sql("coalesce(nullif(p.familia, ''), '(Sin Familia)')", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoCompra")))
                .addGroupBy("p.familia");
        }

        // The key is built like the descriptions elsewhere: description 'Caja' with a blank entity
        // gives key 'Caja', because trimToNull turns the blank into null. toMap throws
        // IllegalStateException if two rows produce the same key.
        Map<String, BigDecimal> entradas = queryList(query, (rs, rn) -> {
                    String ent = StringUtils.trimToNull(rs.getString(2));
                    return new Object[] {rs.getString(1) + (ent != null ? " - " + ent : ""),
                            rs.getBigDecimal(3)};
                })
                .stream()
                .collect(Collectors.toMap(
                        e -> (String)e[0],
                        e -> (BigDecimal)e[1]));

        // Obtencion de Datos (Operaciones de Salida del periodo)
        query = Query.select(getConnectionProvider().getSchema(),
                        "productomovimiento as e")
                .add(bw("e.fecha", desde, hasta))
                .add(eq("e.tipo", "Salida"))
                .add(eq("e.virtual", Boolean.TRUE))
                .add(isNull("e.padre_id"));

        if(almacenId > 0) {
            query.add(eq("e.almacen_id", almacenId));
        }

        if(ordenar == 0 || ordenar == 1) {
            query.setProjection(createList()
                    .add(property("p.codigo"))
                    .add(property("p.descripcion"))
                    .add(property("ent.descripcion", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoVenta"))
                    .add(property("p.id", "pId")))
                    .leftJoin("producto as p", "p.id", "e.producto_id")
                    .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                    .addGroupBy("p.codigo")
                    .addGroupBy("p.descripcion")
                    .addGroupBy("ent.descripcion")
                    .addGroupBy("p.id");
        } else if(ordenar == 2) {
            query.setProjection(createList()
                    .add(sql("'Cat-' || row_number() over ()", "codigo"))
                    .add(sql("coalesce(c.nombre, '(Sin Categoria)')", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoVenta"))
                    .add(sql("0", "pId")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("categoriaproducto as c", "c.id", "p.categoria_id")
                .addGroupBy("c.nombre");
        } else if(ordenar == 3) {
            query.setProjection(createList()
                    .add(sql("'Sec-' || row_number() over ()", "codigo"))
                            .add(sql("coalesce(nullif(p.seccion, ''), '(Sin Secci\u00f3n)')", "descripcion"))
                            .add(sql("''", "entidad"))
                            .add(sql("sum(e.cantidad*e.costo)", "costoVenta"))
                            .add(sql("0", "pId")))
                    .leftJoin("producto as p", "p.id", "e.producto_id")
                    .addGroupBy("p.seccion");
        } else if(ordenar == 4) {
            query.setProjection(createList()
                    .add(sql("'Fam-' || row_number() over ()", "codigo"))
                    .add(sql("coalesce(nullif(p.familia, ''), '(Sin Familia)')", "descripcion"))
                    .add(sql("''", "entidad"))
                    .add(sql("sum(e.cantidad*e.costo)", "costoVenta"))
                    .add(sql("0", "pId")))
                    .leftJoin("producto as p", "p.id", "e.producto_id")
                    .addGroupBy("p.familia");
        }

        // Four positional columns here: code, description with optional entity, costoVenta and
        // product id.
        List<Object[]> salidas = queryList(query, (rs, rn) -> {
            String ent = StringUtils.trimToNull(rs.getString(3));
            return new Object[] {
                    rs.getString(1),
                    rs.getString(2) + (ent != null ? " - " + ent : ""),
                    rs.getBigDecimal(4),
                    rs.getInt(5)
            };
        });

        // Union de Resultados
        List<VentaArticulo> local = new ArrayList<>();

        // Detail rows exist only when ordenar is above zero; mode 0 returns an empty list together
        // with the total. Each row gets product id, purchase cost, code, description, exit value
        // and subtractAmounts(exit value, purchase cost).
        if(ordenar > 0) {
            movimientos.stream()
                .forEach(e -> {
                    String codigo = (String)e[0];
                    String desc = (String)e[1];
                    BigDecimal precio = (BigDecimal)e[2];
                    BigDecimal importe = (BigDecimal)e[3];
                    Integer pid = (Integer)e[4];

                    local.add(new VentaArticulo(pid, precio, codigo, desc, importe,
                            subtractAmounts(importe, precio)));
                });

            salidas.stream()
                .forEach(e -> {
                    String codigo = (String)e[0];
                    String desc = (String)e[1];
                    BigDecimal importe = (BigDecimal)e[2];
                    // The purchase cost of a virtual exit is looked up by its description among
                    // the component costs; a description with no components gives ZERO.
                    BigDecimal precio = entradas.getOrDefault(desc, ZERO);
                    Integer pid = (Integer)e[3];

                    local.add(new VentaArticulo(pid, precio, codigo, desc, importe,
                            subtractAmounts(importe, precio)));
                });
        }

        // Folds bgDel(costoVenta, costoCompra) of each allocation row into a sum. total then
        // continues from that sum with bgDel(costoVenta, component cost) for each virtual exit, so
        // it covers both sources even in mode 0.
        BigDecimal totalCompras = movimientos.stream()
                .map(e -> bgDel((BigDecimal)e[3], (BigDecimal)e[2]))
                .reduce(ZERO, (p1, p2) -> bgAdd(p1, p2));

        BigDecimal total = salidas.stream()
                .map(e -> bgDel((BigDecimal)e[2], entradas.getOrDefault(e[1], ZERO)))
                .reduce(totalCompras, (p1, p2) -> bgAdd(p1, p2));

        // Rows from both sources are merged and sorted only by description with String.compareTo,
        // which is case-sensitive and puts uppercase letters before lowercase.
        data.put("movs", local.stream()
                .sorted((e1, e2) -> e1.getDescripcion().compareTo(e2.getDescripcion()))
                .collect(Collectors.toList()));

        data.put("utilidadTotal", total);

        return fillReport(data, "InventariosUtilidades");
    }

    @Override
    public JasperPrint printKardexReport(int productoId, int almacenId, Date desde, Date hasta) {
        ProductoDto producto = dataContext.productoDao().findOne(byId(productoId));

        // Fails before any other lookup when the id matches no product.
        Assert.isNotNull(producto, "El producto no existe con el id proporcionado");

        AlmacenProductoDto almacen = almacenId > 0 ? dataContext.almacenProductoDao().findOne(byId(almacenId)) : null;
        desde = DateUtils.trimDate(desde);
        hasta = DateUtils.dateEndDay(hasta);
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());

        Map<String, Object> data = new HashMap<>();
        data.put("persona", empresa.getAlias());
        data.put("desde", desde);
        data.put("hasta", hasta);
        data.put("producto", producto.getDescripcion());
        data.put("mInventario", producto.getMetodoInventario());
        data.put("almacen", almacen != null ? almacen.getDescripcion() : "Todos los almacenes");

        List<VentaUtilidadDetalle> detalles;
        // isInventario chooses between the two layouts; mInventario above is only passed to the
        // report.
        if(producto.isInventario()) {
            // Margin is computed in SQL per allocation as quantity times exit cost minus quantity
            // times purchase cost. me is the movement referenced by entrada_id, which supplies the
            // first date, and ms is the exit movement.
            Query query = Query.select(getConnectionProvider().getSchema(),
                            "productomovimientosalida as e"
                    )
                    .setProjection(createList()
                            .add(property("me.fecha"))
                            .add(property("ms.fecha"))
                            .add(property("e.cantidad"))
                            .add(property("e.costo", "costoCompra"))
                            .add(property("ms.costo", "costoVenta"))
                            .add(sql("e.cantidad*e.costo", "importeCompra"))
                            .add(sql("e.cantidad*ms.costo", "importeVenta"))
                            .add(sql("(e.cantidad*ms.costo)-(e.cantidad*e.costo)", "utilidad"))
                    )
                    .add(eq("e.producto_id", producto.getId()))
                    .add(bw("e.fecha", desde, hasta))
                    .add(isNull("ms.padre_id"))
                    .leftJoin("productomovimiento as ms", "ms.id", "e.salida_id")
                    .leftJoin("productomovimiento as me", "me.id", "e.entrada_id")
                    .sortAsc("e.fecha");

            // The warehouse filter applies to the exit movement, not to the allocation row.
            if(almacenId > 0) {
                query.add(eq("ms.almacen_id", almacenId));
            }

            // Eight positional columns, matching the projection order above.
            detalles = queryList(query, (rs, rn) -> {
                VentaUtilidadDetalle detalle = new VentaUtilidadDetalle();

                detalle.setProducto("Registro de Salida");
                detalle.setEntrada(rs.getTimestamp(1));
                detalle.setSalida(rs.getTimestamp(2));
                detalle.setCantidad(rs.getBigDecimal(3));
                detalle.setCosto(rs.getBigDecimal(4));
                detalle.setVenta(rs.getBigDecimal(5));
                detalle.setImporteCosto(rs.getBigDecimal(6));
                detalle.setImporteVenta(rs.getBigDecimal(7));
                detalle.setUtilidad(rs.getBigDecimal(8));

                return detalle;
            });
        } else {
            // Selects component allocations whose exit has a parent, with each component's own
            // description. Sorting by salida_id and then description keeps every exit's parts
            // together and in alphabetical order.
            Query query = Query.select(getConnectionProvider().getSchema(),
                            "productomovimientosalida as e"
                    )
                    .setProjection(createList()
                            .add(property("ms.padre_id"))
                            .add(property("p.descripcion"))
                            .add(property("ms.fecha"))
                            .add(property("e.cantidad"))
                            .add(property("e.costo", "costoCompra"))
                            .add(sql("e.cantidad*e.costo", "importeCompra"))
                    )
                    .add(bw("e.fecha", desde, hasta))
                    .add(isNotNull("ms.padre_id"))
                    .leftJoin("producto as p", "p.id", "e.producto_id")
                    .leftJoin("productomovimiento as ms", "ms.id", "e.salida_id")
                    .sortAsc("e.salida_id")
                    .sortAsc("p.descripcion");

            if(almacenId > 0) {
                query.add(eq("ms.almacen_id", almacenId));
            }

            // groupingBy keys the parts by ms.padre_id, the id of the parent exit; isNotNull keeps
            // out the 0 that getInt would return for NULL. Each list keeps the query order.
            Map<Integer, List<Object[]>> agregado = queryList(query, (rs, rn) -> new Object[] {
                    rs.getInt(1),
                    rs.getString(2),
                    rs.getTimestamp(3),
                    rs.getBigDecimal(4),
                    rs.getBigDecimal(5),
                    rs.getBigDecimal(6)
            }).stream()
                    .collect(Collectors.groupingBy(a -> (Integer)a[0], Collectors.toList()));

            // Virtual exits of this product without a parent; e.id is kept as salidaId so each
            // exit can find its parts in agregado.
            query = Query.select(getConnectionProvider().getSchema(),
                            "productomovimiento as e"
                    )
                    .setProjection(createList()
                            .add(property("e.id"))
                            .add(property("e.fecha"))
                            .add(property("e.cantidad"))
                            .add(property("e.costo", "costoVenta"))
                            .add(sql("e.cantidad*e.costo", "importeVenta"))
                    )
                    .add(eq("e.producto_id", producto.getId()))
                    .add(bw("e.fecha", desde, hasta))
                    .add(eq("e.tipo", "Salida"))
                    .add(eq("e.virtual", Boolean.TRUE))
                    .add(isNull("e.padre_id"))
                    .leftJoin("producto as p", "p.id", "e.producto_id")
                    .sortAsc("e.fecha");

            if(almacenId > 0) {
                query.add(eq("e.almacen_id", almacenId));
            }

            List<VentaUtilidadDetalle> vDetalles = queryList(query, (rs, rn) -> {
                VentaUtilidadDetalle detalle = new VentaUtilidadDetalle();

                detalle.setSalidaId(rs.getInt(1));
                detalle.setProducto("Registro de Salida");
                detalle.setSalida(rs.getTimestamp(2));
                detalle.setCantidad(rs.getBigDecimal(3));
                detalle.setVenta(rs.getBigDecimal(4));
                detalle.setImporteVenta(rs.getBigDecimal(5));

                return detalle;
            });

            detalles = new ArrayList<>();

            // Each exit row is added before its parts. Its costo starts unset and collects each
            // part's importeCosto through sumAmounts. importeCosto is then cantidad times that
            // accumulated costo, rounded to 6 places, and utilidad is importeVenta minus it
            // through subtractAmounts.
            for(VentaUtilidadDetalle e : vDetalles) {
                detalles.add(e);

                // An exit with no parts falls back to an empty list and appears alone.
                for(Object[] o : agregado.getOrDefault(e.getSalidaId(), new ArrayList<>())) {
                    VentaUtilidadDetalle part = new VentaUtilidadDetalle();
                    // Parts are indented with '   * ' and get no salida date, which keeps them out
                    // of the total below.
                    part.setProducto("   * " + o[1]);
                    part.setEntrada((Date)o[2]);
                    part.setCantidad((BigDecimal)o[3]);
                    part.setCosto((BigDecimal)o[4]);
                    part.setImporteCosto((BigDecimal)o[5]);
                    detalles.add(part);

                    e.setCosto(sumAmounts(part.getImporteCosto(), e.getCosto()));
                }

                e.setImporteCosto(bgRound(bgMuliply(
                        e.getCantidad(),
                        safeBg(e.getCosto())
                        ), 6));
                e.setUtilidad(subtractAmounts(e.getImporteVenta(), e.getImporteCosto()));
            }
        }

        // Only rows with a salida date are summed, so component parts never count twice against
        // their exit row.
        BigDecimal total = detalles.stream()
                .filter(e -> e.getSalida() != null)
                .map(e -> e.getUtilidad())
                .reduce(ZERO, (p1, p2) -> bgAdd(p1, p2));

        data.put("movs", detalles);
        data.put("utilidadTotal", total);

        return fillReport(data, "InventariosUtilidadesDetalle");
    }
}
