/*
 * Update tagged with version 2.998 that works once globally and then once per company schema.
 * Globally it refreshes three formulas, adds a non-null inactiva flag to public.empresa, seeds
 * four virtual deduction payroll concepts with claves 230 to 233 when absent, and saves three SAT
 * product keys. Per schema it deletes nine configuration entries, then folds the rows of the old
 * income, expense and product tax tables into JSON text held on each owning row and drops those
 * tables. It also stores the transfer and retention tax names seen in configuration objects. Each
 * conversion is gated on addColumnIfMissing returning true or, for products, on the old table
 * still existing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class TaxAndConceptMigration extends DatabaseUpdate {

    public TaxAndConceptMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.998), context);
    }

    /**
     * Exceptions from the formula refreshes and the concept seeding are swallowed, while those
     * from the column change and the SAT product saves propagate.
     */
    @Override
    protected void applyGlobalChanges() {
        // Each refresh has its own try, so a failure in one is ignored and the next still runs.
        try {
            getListener().onMessage("Actualizando fórmula para el cálculo de nomina...");
            addPayrollFormulaUpdate();
        } catch (Exception ignore) {}
        try {
            getListener().onMessage("Actualizando fórmula para el cálculo de finiquito...");
            addFinalSettlementFormulaUpdate();
        } catch (Exception ignore) {}
        try {
            getListener().onMessage("Actualizando fórmula para el cálculo de aguinaldo...");
            addSeveranceFormulaUpdate();
        } catch (Exception ignore) {}
        // The new column is backfilled with false before NOT NULL is set, because adding the
        // constraint while existing rows hold null would fail; this runs only when
        // addColumnIfMissing reports true.
        if (addColumnIfMissing("public", "empresa", "inactiva", "boolean")){
            executeSql("update public.empresa set inactiva = false");
            executeSql("alter table public.empresa alter column inactiva set not null");
        }
        try {
            // Each concept is looked up by clave and tipo Deduccion and saved only when the lookup
            // returns null, so existing concepts keep their data. All four share one try, so an
            // exception in any lookup or save silently skips the ones after it.
            var bConcepto = getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "230"), FilterFactory.eq("e.tipo", "Deduccion")}));
            if (bConcepto == null) {
                var concepto = new ConceptoNominaDto();
                concepto.setClave("230");
                concepto.setDescripcion("Base para ISR");
                concepto.setTipo("Deduccion");
                concepto.setVirtual(true);
                concepto.setCapturable(false);
                concepto.setSatClave("");
                concepto.setSatDescripcion("");
                getSystemService().saveConceptoNomina(concepto);
            }
            var cConcepto = getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "231"), FilterFactory.eq("e.tipo", "Deduccion")}));
            if (cConcepto == null) {
                var concepto = new ConceptoNominaDto();
                concepto.setClave("231");
                concepto.setDescripcion("Subsidio para el Empleo Causado");
                concepto.setTipo("Deduccion");
                concepto.setVirtual(true);
                concepto.setCapturable(false);
                concepto.setSatClave("");
                concepto.setSatDescripcion("");
                getSystemService().saveConceptoNomina(concepto);
            }
            var dConcepto = getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "232"), FilterFactory.eq("e.tipo", "Deduccion")}));
            if (dConcepto == null) {
                var concepto = new ConceptoNominaDto();
                concepto.setClave("232");
                concepto.setDescripcion("Pensión Alimenticia 1");
                concepto.setTipo("Deduccion");
                concepto.setVirtual(true);
                concepto.setCapturable(false);
                concepto.setSatClave("");
                concepto.setSatDescripcion("");
                getSystemService().saveConceptoNomina(concepto);
            }
            var eConcepto = getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "233"), FilterFactory.eq("e.tipo", "Deduccion")}));
            if (eConcepto == null) {
                var concepto = new ConceptoNominaDto();
                concepto.setClave("233");
                concepto.setDescripcion("Pensión Alimenticia 2");
                concepto.setTipo("Deduccion");
                concepto.setVirtual(true);
                concepto.setCapturable(false);
                concepto.setSatClave("");
                concepto.setSatDescripcion("");
                getSystemService().saveConceptoNomina(concepto);
            }
        } catch (Exception ignore) {}
        {
            // These three saves sit outside any try, so a failure propagates; each entry gets the
            // same validity start, parsed with the hyphenated FormatUtils format.
            var dto = new ProductoServicioSatDto();
            dto.setClave("15101514");
            dto.setDescripcion("Gasolina regular menor a 91 octanos");
            dto.setInicioVigencia(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, "2020-01-16"));
            getSystemService().saveProductoServicio(dto);
        }
        {
            var dto = new ProductoServicioSatDto();
            dto.setClave("15101515");
            dto.setDescripcion("Gasolina premium mayor o igual a 91 octanos");
            dto.setInicioVigencia(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, "2020-01-16"));
            getSystemService().saveProductoServicio(dto);
        }
        {
            var dto = new ProductoServicioSatDto();
            dto.setClave("15111512");
            dto.setDescripcion("Gas natural");
            dto.setInicioVigencia(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, "2020-01-16"));
            getSystemService().saveProductoServicio(dto);
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // Deletes nine configuration rows by exact name in this company's schema; a name with no
        // row simply deletes nothing.
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__712__"))
        );
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__722__"))
        );
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__723__"))
        );
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__724__"))
        );
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__726__"))
        );
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__727__"))
        );
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__728__"))
        );
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__731__"))
        );
        execute(
                Query.delete(schema, "configuracion as e")
                        .add(Restrictions.eq("e.nombre", "__732__"))
        );
        // The income conversion runs only when addColumnIfMissing reports true; otherwise the old
        // income tax tables are neither read nor dropped.
        if (addColumnIfMissing(schema, "ingreso", "impuestos", "text")) {
            // Each impuestoingreso row becomes an array indexed 0 to 7 (name, siglas, position,
            // percentage, type, local, value, income id), grouped by the income id at index 7; a
            // NULL income id reads as 0 and groups under key 0.
            var im = queryList(
                    Query.select(schema, "impuestoingreso as e")
                            .setProjection(
                                    Projections.createList()
                                            .add(Projections.property("e.nombreunico"))
                                            .add(Projections.property("e.siglas"))
                                            .add(Projections.property("e.posicion"))
                                            .add(Projections.property("e.porcentaje"))
                                            .add(Projections.property("e.tipo"))
                                            .add(Projections.property("e.local"))
                                            .add(Projections.property("e.valor"))
                                            .add(Projections.property("e.ingreso_id", "ingresoid"))
                            ),
                    ((row, rowNum) ->
                            new Object[] {
                                    row.getString("nombreunico"),
                                    row.getString("siglas"),
                                    row.getInt("posicion"),
                                    row.getBigDecimal("porcentaje"),
                                    row.getString("tipo"),
                                    row.getBoolean("local"),
                                    row.getBigDecimal("valor"),
                                    row.getInt("ingresoid")
                            })
            )
                    .stream()
                    .collect(Collectors.groupingBy(t -> (Integer) t[7]));
            // Names are gathered across every income in this schema, and being sets they list a
            // name seen on many incomes only once.
            Set<String> traslados = new HashSet<>();
            Set<String> retenciones = new HashSet<>();
            for (var ck : im.keySet()) {
                var v = im.get(ck);
                // One JSON object per income, keyed by tax name, with s, pos, por, t, l and v in
                // each entry. For example, a row named IVA at position 1 with percentage 16 gives
                // {"IVA":{"s":...,"pos":1,"por":16,...}}. A second row with the same name on that
                // income replaces the first, and a null BigDecimal or string removes its key
                // because JSONObject.put with null removes it.
                var a = new JSONObject();
                for (var t : v) {
                    var b = new JSONObject();
                    b.put("s", (String) t[1]);
                    b.put("pos", (Integer) t[2]);
                    b.put("por", (BigDecimal) t[3]);
                    b.put("t", (String) t[4]);
                    b.put("l", (Boolean) t[5]);
                    b.put("v", (BigDecimal) t[6]);
                    a.put((String) t[0], b);
                    // The type picks the bucket: names whose type CfdiReportUtils counts as a
                    // retention go to retenciones, and all others go to traslados.
                    if (CfdiReportUtils.isRetencionType((String) t[4])) {
                        retenciones.add((String) t[0]);
                    } else {
                        traslados.add((String) t[0]);
                    }
                }
                // Writes the serialized object into the new column of that income; incomes with no
                // tax rows have no group and are not updated.
                execute(
                        Query.update(schema, "ingreso")
                                .addValue("impuestos", a.toString())
                                .add(Restrictions.eq("id", ck))
                );
            }
            // Both old tables are dropped after every income has been rewritten;
            // impuestopartidaingreso is dropped without its rows being read.
            executeSql("drop table " + schema + ".impuestoingreso");
            executeSql("drop table " + schema + ".impuestopartidaingreso");
            // Key t holds the transfer names and key r the retention names, each only when
            // non-empty, so a schema with no tax rows stores an empty object under __5003__.
            var config = new JSONObject();
            if (traslados.size() > 0) {
                var arr = new JSONArray();
                for (var s : traslados) {
                    arr.put(s);
                }
                config.put("t", arr);
            }
            if (retenciones.size() > 0) {
                var arr = new JSONArray();
                for (var s : retenciones) {
                    arr.put(s);
                }
                config.put("r", arr);
            }
            getUpdateService().setConfiguracionObjeto("__5003__", config);
        }
        // The expense conversion follows the income one, but impuestoegreso has no position
        // column, so every index is one lower and the id sits at index 6.
        if (addColumnIfMissing(schema, "egreso", "impuestos", "text")) {
            var im = queryList(
                    Query.select(schema, "impuestoegreso as e")
                            .setProjection(
                                    Projections.createList()
                                            .add(Projections.property("e.nombreunico"))
                                            .add(Projections.property("e.siglas"))
                                            .add(Projections.property("e.porcentaje"))
                                            .add(Projections.property("e.tipo"))
                                            .add(Projections.property("e.local"))
                                            .add(Projections.property("e.valor"))
                                            .add(Projections.property("e.egreso_id", "egresoid"))
                            ),
                    ((row, rowNum) ->
                            new Object[] {
                                    row.getString("nombreunico"),
                                    row.getString("siglas"),
                                    row.getBigDecimal("porcentaje"),
                                    row.getString("tipo"),
                                    row.getBoolean("local"),
                                    row.getBigDecimal("valor"),
                                    row.getInt("egresoid")
                            })
            )
                    .stream()
                    .collect(Collectors.groupingBy(t -> (Integer) t[6]));
            Set<String> traslados = new HashSet<>();
            Set<String> retenciones = new HashSet<>();
            for (var ck : im.keySet()) {
                var v = im.get(ck);
                var a = new JSONObject();
                // The counter restarts at 1 for each expense, so three taxes get pos 1, 2 and 3 in
                // the order the grouped rows arrive; the query asks for no ordering.
                int p = 1;
                for (var t : v) {
                    var b = new JSONObject();
                    b.put("s", (String) t[1]);
                    b.put("pos", p++);
                    b.put("por", (BigDecimal) t[2]);
                    b.put("t", (String) t[3]);
                    b.put("l", (Boolean) t[4]);
                    b.put("v", (BigDecimal) t[5]);
                    a.put((String) t[0], b);
                    if (CfdiReportUtils.isRetencionType((String) t[3])) {
                        retenciones.add((String) t[0]);
                    } else {
                        traslados.add((String) t[0]);
                    }
                }
                execute(
                        Query.update(schema, "egreso")
                                .addValue("impuestos", a.toString())
                                .add(Restrictions.eq("id", ck))
                );
            }
            // Only impuestoegreso is dropped here, and the collected names go to __5004__ under
            // the same t and r rule as for incomes.
            executeSql("drop table " + schema + ".impuestoegreso");
            var config = new JSONObject();
            if (traslados.size() > 0) {
                var arr = new JSONArray();
                for (var s : traslados) {
                    arr.put(s);
                }
                config.put("t", arr);
            }
            if (retenciones.size() > 0) {
                var arr = new JSONArray();
                for (var s : retenciones) {
                    arr.put(s);
                }
                config.put("r", arr);
            }
            getUpdateService().setConfiguracionObjeto("__5004__", config);
        }
        // The product conversion is gated on the old table still existing rather than on a newly
        // added column.
        if (tableExists(schema, "impuestoproducto")) {
            // Only rows with causaenpartida true are read; they are grouped by product id, giving
            // each product its list of name arrays.
            var mips = queryList(
                    Query.select(schema, "impuestoproducto as e")
                    .setProjection(
                            Projections.createList()
                                    .add(Projections.property("e.nombreunico"))
                                    .add(Projections.property("e.producto_id", "productoid"))
                    )
                    .add(Restrictions.eq("e.causaenpartida", Boolean.TRUE)),
                    ((row, rowNum) -> new Object[] {
                            row.getString("nombreunico"),
                            row.getInt("productoid")
                    }))
                    .stream().collect(Collectors.groupingBy(t -> (Integer) t[1]));
            // Every product is read positionally, with column 1 as the id and column 2 as the
            // extra text.
            var productos = queryList(
                    Query.select(schema, "producto as e")
                    .setProjection(
                            Projections.createList()
                                    .add(Projections.property("e.id"))
                                    .add(Projections.property("e.extra"))
                    ), (r, i) -> new Object[]{r.getInt(1), r.getString(2)});
            for (var p : productos) {
                var key = (Integer) p[0];
                var extra = (String) p[1];
                // Products with no qualifying tax rows are skipped, so their extra stays as it
                // was.
                if (!mips.containsKey(key)) {
                    continue;
                }
                var arr = new JSONArray();
                for (var i : mips.get(key)) {
                    arr.put(i[0]);
                }
                // Existing extra JSON is kept and imps is added or replaced. For example, extra
                // {"a":1} with taxes IVA and IEPS becomes {"a":1,"imps":["IVA","IEPS"]}. A null or
                // empty extra starts from an empty object, while text that is not a JSON object
                // makes the JSONObject constructor throw.
                var ext = StringUtils.isNotEmpty(extra) ? new JSONObject(extra) : new JSONObject();
                ext.put("imps", arr);
                execute(Query.update(schema, "producto")
                        .addValue("extra", ext.toString())
                        .add(Restrictions.eq("id", key)));
            }
            // The table is dropped only after all products are rewritten, and its rows without
            // causaenpartida true are dropped along with it.
            executeSql("drop table " + schema + ".impuestoproducto");
        }
        // The return value is ignored here; the call only makes sure empleadonomina has an extra
        // text column.
        addColumnIfMissing(schema, "empleadonomina", "extra", "text");
    }
}
