/*
 * Rewrites how each company links comprobantes and polizas: the poliza id columns on ingreso and
 * egreso, and the id list on polizapartida, give way to a contabilidad JSON text on all three
 * tables. applyCompanyChanges adds and renames columns and loads the partidas grouped by poliza.
 * It drops the old columns only after that, because cargarComprobantes still joins through them.
 * actualizarContabilidadPolizas loads both comprobante tables with computed importes through
 * cargarComprobantes, which draws on cargarPartidas and cargarImpuestos, then writes each
 * partida's JSON and then each comprobante's. The ComprobanteRow and PolizaPartida objects are
 * shared in memory between those two write passes.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class PolizasContabilidadMigration extends DatabaseUpdate {

    static Map columnTypes = new HashMap();

    static {        
        columnTypes.put(1, String.class);        
        columnTypes.put(2, BigDecimal.class);
    }

    public PolizasContabilidadMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.41), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // Targets the public schema directly rather than a company prefix.
        executeSql("alter table public.certificadosat alter column unstructuredname type text");
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresaDto, final String prefix) {
        // Both new columns are nullable because only comprobantes linked to a poliza get a value;
        // other rows keep null.
        executeSql("alter table " + prefix + ".ingreso add column contabilidad text null");
        executeSql("alter table " + prefix + ".egreso add column contabilidad text null");
        // The rename must come before the query below, which reads the old id list under its new
        // name contabilidad.
        executeSql("alter table " + prefix + ".polizapartida rename column comprobantes to contabilidad");
        // Sorting by poliza_id and then id keeps each poliza's list below in id order.
        List<PolizaPartida> polizaPartidas = queryList(Query.select(empresaDto.getId(), "polizapartida as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.descripcion"))
                .add(Projections.property("e.agrupacion"))
                .add(Projections.property("e.numeroMovimiento"))
                .add(Projections.property("e.contabilidad"))
                .add(Projections.property("e.poliza_id", "polizaId"))
            )
            .sortAsc("e.poliza_id")
            .sortAsc("e.id"),
            new PolizaPartidaRowMapper(this)
        );
        // actualizarComprobantes later finds a poliza's partidas in this map by poliza id.
        Map<Integer,List<PolizaPartida>> polizasPartidas = new HashMap<>();
        for( PolizaPartida pp : polizaPartidas ) {
            List<PolizaPartida> iPartidas = polizasPartidas.get(pp.polizaId);
            if (iPartidas == null) {
                polizasPartidas.put(pp.polizaId, iPartidas = new ArrayList<>());
            }
            iPartidas.add(pp);
        }
        // With no partidas at all, neither polizapartida nor the comprobantes are rewritten, so
        // ingreso and egreso contabilidad stay null even for rows linked to a poliza.
        if( polizasPartidas.size() > 0) {
            actualizarContabilidadPolizas(empresaDto.getId(), polizasPartidas);
        }
        // Each foreign key is dropped before its column, and both drops come after the data
        // conversion above, since cargarComprobantes reads polizadiario_id, polizaingreso_id and
        // polizaegreso_id.
        executeSql("alter table " + prefix + ".ingreso drop constraint ingreso_polizadiario_id_fk");
        executeSql("alter table " + prefix + ".ingreso drop constraint ingreso_polizaingreso_id_fk");
        executeSql("alter table " + prefix + ".ingreso drop constraint ingreso_polizaegreso_id_fk");
        executeSql("alter table " + prefix + ".egreso drop constraint egreso_polizadiario_id_fk");
        executeSql("alter table " + prefix + ".egreso drop constraint egreso_polizaingreso_id_fk");
        executeSql("alter table " + prefix + ".egreso drop constraint egreso_polizaegreso_id_fk");
        executeSql("alter table " + prefix + ".ingreso drop column polizadiario_id");
        executeSql("alter table " + prefix + ".ingreso drop column polizaingreso_id");
        executeSql("alter table " + prefix + ".ingreso drop column polizaegreso_id");
        executeSql("alter table " + prefix + ".egreso drop column polizadiario_id");
        executeSql("alter table " + prefix + ".egreso drop column polizaingreso_id");
        executeSql("alter table " + prefix + ".egreso drop column polizaegreso_id");
        // numeromovimiento is dropped only after its value has been copied into the MOVS part of
        // each partida JSON.
        executeSql("alter table " + prefix + ".polizapartida drop column numeromovimiento");
        executeSql("alter table " + prefix + ".polizapartida drop column accion");
        executeSql("alter table " + prefix + ".polizapartida drop column monto");
        // Comes last, after every loaded polizapartida row has received its JSON text above.
        executeSql("alter table " + prefix + ".polizapartida alter column contabilidad set not null");
    }

    /**
     * Runs two write passes, every partida first and then the ingreso and egreso rows; the
     * importes computed once by cargarComprobantes feed both passes.
     */
    private void actualizarContabilidadPolizas(final int empresaId, Map<Integer,List<PolizaPartida>> polizaPartidas) {
        List<ComprobanteRow> ingresos = cargarComprobantes(empresaId, "ingreso");
        List<ComprobanteRow> egresos = cargarComprobantes(empresaId, "egreso");
        // Ingreso and egreso ids come from separate tables, so the same number may exist in both
        // maps.
        Map<Integer,ComprobanteRow> idIngresoMap = new HashMap<>();
        for( ComprobanteRow ci : ingresos ) {
            idIngresoMap.put(ci.id, ci);
        }
        Map<Integer,ComprobanteRow> idEgresoMap = new HashMap<>();
        for( ComprobanteRow ce : egresos ) {
            idEgresoMap.put(ce.id, ce);
        }
        for(Integer polizaId : polizaPartidas.keySet()) {
            List<PolizaPartida> partidas = polizaPartidas.get(polizaId);
            for(PolizaPartida polizaPartida : partidas) {
                final Map<Integer,ComprobanteRow> idMap;
                final Map<Integer,ComprobanteRow> complementoMap;
                // Partidas grouped under Proveedores look an id up in egresos first, and all
                // others look in ingresos first; the other table is only the fallback, so when
                // both tables hold the id the preferred one wins.
                if ("Proveedores".equals(polizaPartida.agrupacion)) {
                    idMap = idEgresoMap;
                    complementoMap = idIngresoMap;
                } else {
                    idMap = idIngresoMap;
                    complementoMap = idEgresoMap;
                }
                JSONObject ids = new JSONObject();
                JSONObject movs = null;
                // Every listed id is expected to resolve in one of the two maps. IDS maps the id,
                // as a string, to serie plus folio, for example {"15":"A102"}.
                for(Integer comprobanteId : polizaPartida.contabilidadIds) {
                    ComprobanteRow comp = idMap.get(comprobanteId);
                    if( comp == null ) {
                        comp = complementoMap.get(comprobanteId);
                    }
                    ids.put(comprobanteId.toString(), comp.serieFolio);
                }
                // A numeroMovimiento of 0 or less produces no MOVS entry; otherwise each importe
                // comes from the comprobante's importes under this partida's descripcion.
                if( polizaPartida.numeroMovimiento > 0 ) {
                    JSONObject movsIds = new JSONObject();
                    for(Integer comprobanteId : polizaPartida.contabilidadIds) {
                        ComprobanteRow comp = idMap.get(comprobanteId);
                        if( comp == null ) {
                            comp = complementoMap.get(comprobanteId);
                        }
                        // When the descripcion has no importe the value is null, and
                        // JSONObject.put with a null value leaves that id out of movsIds.
                        BigDecimal importe = comp.importes.get(polizaPartida.descripcion);
                        movsIds.put(comprobanteId.toString(), importe);
                    }
                    movs = new JSONObject();
                    // MOVS nests by movement number and then comprobante id: movement 2 with
                    // importe 12.50 for id 15 gives {"2":{"15":12.50}}.
                    movs.put(Integer.toString(polizaPartida.numeroMovimiento), movsIds);
                }
                JSONObject contabilidad = new JSONObject();
                contabilidad.put("IDS", ids);
                if( movs != null ) {
                    contabilidad.put("MOVS", movs);
                }
                // Overwrites the old id list with the JSON text, for example
                // {"IDS":{"15":"A102"},"MOVS":{"2":{"15":12.50}}}.
                execute(Query.update(empresaId, "polizapartida")
                    .addValue("contabilidad", contabilidad.toString())
                    .add(Restrictions.eq("id", polizaPartida.id))
                );
            }
        }
        // Reads only the in-memory PolizaPartida lists, not the partida JSON just written.
        actualizarComprobantes(empresaId, "ingreso", ingresos, polizaPartidas);
        actualizarComprobantes(empresaId, "egreso", egresos, polizaPartidas);
    }

    /**
     * Writes each loaded comprobante's contabilidad JSON. PO describes each linked poliza, and MD,
     * MI and ME hold, per poliza, the importes of that poliza's partidas that list this
     * comprobante. Here prefix is the table name, ingreso or egreso.
     */
    private void actualizarComprobantes(final int empresaId, final String prefix, List<ComprobanteRow> comprobantes, Map<Integer,List<PolizaPartida>> partidasMap) {
        for(ComprobanteRow ci : comprobantes) {
            JSONObject polizas = new JSONObject();

            JSONObject jsonDiario = null;
            JSONObject jsonIngreso = null;
            JSONObject jsonEgreso = null;

            // A positive id means the left join found a diario poliza; 0 is what getInt gave for
            // SQL NULL.
            if( ci.polizaDiarioId > 0 ) {
                JSONObject poliza = new JSONObject();
                // TI tags the kind: 3 here, 1 for the ingreso poliza and 2 for the egreso poliza.
                // EJ, PE and NU copy the poliza's ejercicio, periodo and numero.
                poliza.put("TI", 3);
                poliza.put("EJ", ci.polizaDiarioEjercicio);
                poliza.put("PE", ci.polizaDiarioPeriodo);
                poliza.put("NU", ci.polizaDiarioNumero);
                polizas.put(Integer.toString(ci.polizaDiarioId), poliza);
                jsonDiario = new JSONObject();
                // A poliza with no partidas gets an empty list, so MD still holds an empty object
                // for it.
                List<PolizaPartida> partidas = partidasMap.getOrDefault(ci.polizaDiarioId, new ArrayList<>());
                JSONObject movs = new JSONObject();
                for(PolizaPartida pp : partidas) {
                    // Only partidas that list this comprobante's id and have a positive
                    // numeroMovimiento contribute, keyed by descripcion. A later partida with the
                    // same descripcion overwrites an earlier one, and a null importe is left out.
                    if(pp.contabilidadIds.contains(ci.id)) {
                        BigDecimal importe = ci.importes.get(pp.descripcion);
                        if( pp.numeroMovimiento > 0 ) {
                            movs.put(pp.descripcion, importe);
                        }
                    }
                }
                // MD is keyed by poliza id, for example {"7":{"Flete":16.00}} for diario poliza 7.
                jsonDiario.put(Integer.toString(ci.polizaDiarioId), movs);
            }
            // Built the same way as the diario block, but tagged TI 1 and stored under MI.
            if( ci.polizaIngresoId > 0 ) {
                JSONObject poliza = new JSONObject();
                poliza.put("TI", 1);
                poliza.put("EJ", ci.polizaIngresoEjercicio);
                poliza.put("PE", ci.polizaIngresoPeriodo);
                poliza.put("NU", ci.polizaIngresoNumero);
                polizas.put(Integer.toString(ci.polizaIngresoId), poliza);
                jsonIngreso = new JSONObject();
                List<PolizaPartida> partidas = partidasMap.getOrDefault(ci.polizaIngresoId, new ArrayList<>());
                JSONObject movs = new JSONObject();
                for(PolizaPartida pp : partidas) {
                    if(pp.contabilidadIds.contains(ci.id)) {
                        BigDecimal importe = ci.importes.get(pp.descripcion);
                        if( pp.numeroMovimiento > 0 ) {
                            movs.put(pp.descripcion, importe);
                        }
                    }
                }
                jsonIngreso.put(Integer.toString(ci.polizaIngresoId), movs);
            }
            // Built the same way again, tagged TI 2 and stored under ME.
            if( ci.polizaEgresoId > 0 ) {
                JSONObject poliza = new JSONObject();
                poliza.put("TI", 2);
                poliza.put("EJ", ci.polizaEgresoEjercicio);
                poliza.put("PE", ci.polizaEgresoPeriodo);
                poliza.put("NU", ci.polizaEgresoNumero);
                polizas.put(Integer.toString(ci.polizaEgresoId), poliza);
                jsonEgreso = new JSONObject();
                List<PolizaPartida> partidas = partidasMap.getOrDefault(ci.polizaEgresoId, new ArrayList<>());
                JSONObject movs = new JSONObject();
                for(PolizaPartida pp : partidas) {
                    if(pp.contabilidadIds.contains(ci.id)) {
                        BigDecimal importe = ci.importes.get(pp.descripcion);
                        if( pp.numeroMovimiento > 0 ) {
                            movs.put(pp.descripcion, importe);
                        }
                    }
                }
                jsonEgreso.put(Integer.toString(ci.polizaEgresoId), movs);
            }

            // PO is always written, even when empty; MD, MI and ME appear only for the kinds of
            // poliza that are linked.
            JSONObject contabilidad = new JSONObject();
            contabilidad.put("PO", polizas);
            if( jsonDiario != null ) {
                contabilidad.put("MD", jsonDiario);
            }
            if( jsonIngreso != null ) {
                contabilidad.put("MI", jsonIngreso);
            }
            if( jsonEgreso != null ) {
                contabilidad.put("ME", jsonEgreso);
            }
            // Fills the comprobante's contabilidad column, added as null earlier in
            // applyCompanyChanges, by id.
            execute(Query.update(empresaId, prefix)
                .addValue("contabilidad", contabilidad.toString())
                .add(Restrictions.eq("id", ci.id))
            );
        }
    }

    /**
     * Loads the ingreso or egreso rows named by prefix, with the three polizas left-joined, then
     * fills each row's importes from its partidas and taxes plus computed totals.
     */
    private List<ComprobanteRow> cargarComprobantes(final int empresaId, final String prefix) {
        // Only rows with at least one of polizadiario_id, polizaingreso_id or polizaegreso_id set
        // are returned; the left joins keep a row even when its other polizas are missing.
        List<ComprobanteRow> rows = queryList(Query.select(empresaId, prefix + " as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id", "id"))
                .add(Projections.property("e.serie", "serie"))
                .add(Projections.property("e.folio", "folio"))
                .add(Projections.property("e.subtotal", "sub"))
                .add(Projections.property("e.descuento", "des"))
                .add(Projections.property("e.total", "tot"))
                .add(Projections.property("pd.id", "pdId"))
                .add(Projections.property("pd.ejercicio", "pdEj"))
                .add(Projections.property("pd.periodo", "pdPe"))
                .add(Projections.property("pd.numero", "pdNu"))
                .add(Projections.property("pi.id", "piId"))
                .add(Projections.property("pi.ejercicio", "piEj"))
                .add(Projections.property("pi.periodo", "piPe"))
                .add(Projections.property("pi.numero", "piNu"))
                .add(Projections.property("pe.id", "peId"))
                .add(Projections.property("pe.ejercicio", "peEj"))
                .add(Projections.property("pe.periodo", "pePe"))
                .add(Projections.property("pe.numero", "peNu"))
            )
            .add(Restrictions.or(
                    Restrictions.or(
                            Restrictions.isNotNull("e.polizadiario_id"),
                            Restrictions.isNotNull("e.polizaingreso_id")
                    ),
                    Restrictions.isNotNull("e.polizaegreso_id")))
            .leftJoin("poliza as pd", "pd.id", "e.polizadiario_id")
            .leftJoin("poliza as pi", "pi.id", "e.polizaingreso_id")
            .leftJoin("poliza as pe", "pe.id", "e.polizaegreso_id"),
            new ComprobanteRowMapper(this)
        );
        // Both maps are keyed by comprobante id and lack any id that has no partidas or no taxes.
        Map<Integer, Map<String,BigDecimal>> mapImportes = cargarPartidas(empresaId, prefix);
        Map<Integer, Map<String,BigDecimal>> mapImpuestos = cargarImpuestos(empresaId, prefix);
        for(ComprobanteRow row : rows) {
            Map<String,BigDecimal> mapImportesFila = mapImportes.get(row.id);
            Map<String,BigDecimal> mapImpuestosFila = mapImpuestos.get(row.id);
            // Starts from subtotal minus descuento, and each tax then moves it, rebuilding the
            // total from the concepts.
            BigDecimal importeTotalConceptos = NumericUtils.bgDel(
                row.subtotal,
                row.descuento
            );
            if( mapImpuestosFila != null ) {
                // transferred taxes add to the total, withheld ones subtract
                for(String mapImpuestoFilaKey : mapImpuestosFila.keySet() ) {
                    BigDecimal importeBg = mapImpuestosFila.get(mapImpuestoFilaKey);
                    // Any key not ending in Trasladado is subtracted. For example, subtotal 100,
                    // descuento 10, a Trasladado tax of 14.40 and another tax of 10.00 give 100 -
                    // 10 + 14.40 - 10.00 = 94.40.
                    if( mapImpuestoFilaKey.endsWith("Trasladado") ) {
                        importeTotalConceptos = NumericUtils.bgAdd(
                            importeTotalConceptos,
                            importeBg
                        );
                    } else {
                        importeTotalConceptos = NumericUtils.bgDel(
                            importeTotalConceptos,
                            importeBg
                        );
                    }
                    // Each amount is stored under its plain key and under a copy with the
                    // __Diario__ prefix, so lookups by either form of descripcion find it.
                    row.importes.put(mapImpuestoFilaKey, importeBg);
                    row.importes.put("__Diario__" + mapImpuestoFilaKey, importeBg);
                }
            }
            // Partida importes are written after the taxes, so a descripcion equal to a tax label
            // replaces the tax amount in importes but not in the running total.
            if( mapImportesFila != null ) {
                for(String mapImportesFilaKey : mapImportesFila.keySet()) {
                    row.importes.put(mapImportesFilaKey, mapImportesFila.get(mapImportesFilaKey));
                    row.importes.put("__Diario__" + mapImportesFilaKey, mapImportesFila.get(mapImportesFilaKey));
                }
            }
            // The special keys are written last and win over any partida or tax with the same
            // name.
            row.importes.put("__Subtotal__", row.subtotal);
            row.importes.put("__Diario__Subtotal__", row.subtotal);
            row.importes.put("__Descuento__", row.descuento);
            row.importes.put("__Diario__Descuento__", row.descuento);
            row.importes.put("__Total__", row.total);
            row.importes.put("__Diario__Total__", row.total);
            // Total minus the rebuilt amount: with total 94.40 in the example above it is 0, and
            // with total 95.00 it is 0.60.
            BigDecimal difBg = NumericUtils.bgDel(
                row.total,
                importeTotalConceptos
            );
            row.importes.put("__Diferencia__", difBg);
            row.importes.put("__Diario__Diferencia__", difBg);
        }
        return rows;
    }

    /**
     * Builds a map from comprobante id to descripcion to importe, using the partida table of the
     * given comprobante table. If one comprobante has two partidas with the same descripcion, the
     * row read later replaces the earlier importe instead of adding to it.
     */
    private Map<Integer, Map<String,BigDecimal>> cargarPartidas(final int empresaId, final String prefix) {
        final String tableName = "partida" + prefix; //partidaingreso
        final String idProperty = "e." + prefix + "_id"; //e.ingreso_id
        List<Object[]> resultSet = queryList(Query.select(empresaId, tableName + " as e")
            .setProjection(Projections.createList()
                .add(Projections.property(idProperty, "id"))
                .add(Projections.property("e.descripcion", "des"))
                .add(Projections.property("e.importe", "imp"))
            )
            .sortAsc(idProperty)
            .sortAsc("e.descripcion"),
            new PartidaRowMapper(this)
        );
        Map<Integer, Map<String,BigDecimal>> result = new HashMap<>();
        for( Object[] row : resultSet ) {
            Integer rowId = (Integer) row[0];
            String rowDes = (String) row[1];
            BigDecimal rowImp = (BigDecimal) row[2];
            Map<String,BigDecimal> values = result.get(rowId);
            if( values == null ) {
                result.put(rowId, values = new HashMap<>());
            }
            values.put(rowDes, rowImp);
        }
        return result;
    }

    /**
     * Builds a map from comprobante id to tax label to summed valor, using the impuesto table of
     * the given comprobante table. The label comes from PolizaUtils.impuestoLabel over siglas and
     * tipo, and rows sharing a label are added together.
     */
    private Map<Integer, Map<String,BigDecimal>> cargarImpuestos(final int empresaId, final String prefix) {
        final String tableName = "impuesto" + prefix; //impuestoingreso
        final String idProperty = "e." + prefix + "_id"; //e.ingreso_id
        List<Object[]> resultSetImpuestos = queryList(Query.select(empresaId, tableName + " as e")
            .setProjection(Projections.createList()
                .add(Projections.property(idProperty, "id"))
                .add(Projections.property("e.siglas", "sig"))
                .add(Projections.property("e.tipo", "tip"))
                .add(Projections.property("e.valor", "val"))
            )
            .sortAsc(idProperty),
            new ImpuestoRowMapper(this)
        );
        Map<Integer,Map<String,BigDecimal>> resultImpuestos = new HashMap<>();
        for( Object[] row : resultSetImpuestos ) {
            Integer rowId = (Integer) row[0];
            String rowSig = (String) row[1];
            String rowTip = (String) row[2];
            BigDecimal rowVal = (BigDecimal) row[3];
            String key = PolizaUtils.impuestoLabel(rowSig, rowTip);
            Map<String,BigDecimal> values = resultImpuestos.get(rowId);
            if( values == null ) {
                resultImpuestos.put(rowId, values = new HashMap<>());
            }
            // Repeated labels are summed: valores 8.00 and 6.40 under one label for the same
            // comprobante give 14.40.
            BigDecimal keyLastBigDecimal = NumericUtils.safeBg(values.get(key));
            keyLastBigDecimal = NumericUtils.bgAdd(keyLastBigDecimal, rowVal);
            values.put(key, keyLastBigDecimal);
        }
        return resultImpuestos;
    }

}
