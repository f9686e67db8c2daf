/*
 * Database update at version 2.9953. Its global step reports progress and then calls
 * addFinalSettlementFormulaUpdate. For each company schema it reads every row of statusejercicio
 * and statusdirecto through one MonthlyBalanceRowMapper and merges statusdirecto into
 * statusejercicio by id. Rows already tied to a poliza keep their values. Once the merge is done,
 * it drops statusdirecto and deletes one configuracion row.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

import static com.belnovio.querier.Helper.isDiff;
import static com.belnovio.querier.projection.Projections.createList;
import static com.belnovio.querier.projection.Projections.property;
import static com.belnovio.querier.projection.Projections.sql;
import static com.belnovio.querier.restriction.Restrictions.eq;

/**
 * Actualiza la fórmula para finiquito y pasa los estados de statusdirecto a statusejercicio.
 *
 */
public class FiniquitoFormulaSync extends DatabaseUpdate {

    public FiniquitoFormulaSync(ApplicationContext ctx) {
        super(NumericUtils.newBg(2.9953), ctx);
    }

    @Override
    protected void applyGlobalChanges() {
        getListener().onMessage("Actualizando f\u00f3rmula para finiquito...");
        addFinalSettlementFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // One mapper serves both queries, so both projections must yield the same columns,
        // polizaId included.
        MonthlyBalanceRowMapper rowMapper = new MonthlyBalanceRowMapper(this);

        List<JSONObject> polizasBalanza = queryList(Query
                .select(schema, "statusejercicio as e")
                .setProjection(createList()
                .add(property("e.id"))
                .add(property("e.ene"))
                .add(property("e.feb"))
                .add(property("e.mar"))
                .add(property("e.abr"))
                .add(property("e.may"))
                .add(property("e.jun"))
                .add(property("e.jul"))
                .add(property("e.ago"))
                .add(property("e.sep"))
                .add(property("e.oct"))
                .add(property("e.nov"))
                .add(property("e.dic"))
                .add(property("e.status"))
                .add(property("e.poliza_id", "polizaId")))
                .sortAsc("e.id"), rowMapper);

        // ejercicios1 indexes statusejercicio rows by id. ejerciciosId records the ids in the
        // ascending order of the query and later gains ids that exist only in statusdirecto.
        Map<Integer, JSONObject> ejercicios1 = new HashMap<>();
        List<Integer> ejerciciosId = new ArrayList<>();
        for (JSONObject modelo : polizasBalanza) {
            ejercicios1.put(modelo.getInt("id"), modelo);
            ejerciciosId.add(modelo.getInt("id"));
        }

        // statusdirecto has no poliza column, so polizaId is projected as the constant 0. This
        // gives the rows the shape the shared mapper reads.
        List<JSONObject> directoBalanza = queryList(Query
                .select(schema, "statusdirecto as e")
                .setProjection(createList()
                        .add(property("e.id"))
                        .add(property("e.ene"))
                        .add(property("e.feb"))
                        .add(property("e.mar"))
                        .add(property("e.abr"))
                        .add(property("e.may"))
                        .add(property("e.jun"))
                        .add(property("e.jul"))
                        .add(property("e.ago"))
                        .add(property("e.sep"))
                        .add(property("e.oct"))
                        .add(property("e.nov"))
                        .add(property("e.dic"))
                        .add(property("e.status"))
                        .add(sql("0", "polizaId")))
                .sortAsc("e.id"), rowMapper);

        Map<Integer, JSONObject> ejercicios2 = new HashMap<>();

        // Ids found only in statusdirecto are appended after every statusejercicio id. For
        // example, if statusejercicio holds 1 and 3 and statusdirecto holds 2 and 3, the loop
        // visits 1, 3, 2. contains scans the list, so each check costs one pass over it.
        for (JSONObject modelo : directoBalanza) {
            ejercicios2.put(modelo.getInt("id"), modelo);
            if (!ejerciciosId.contains(modelo.getInt("id"))) {
                ejerciciosId.add(modelo.getInt("id"));
            }
        }

        for (Integer id : ejerciciosId) {
            JSONObject modelo1 = ejercicios1.get(id);
            JSONObject modelo2 = ejercicios2.get(id);

            // An id found only in statusejercicio has nothing to copy, so the row is left as it
            // is.
            if (modelo2 == null) {
                continue;
            }
            // A statusejercicio row linked to a poliza (polizaId above 0) keeps its values and the
            // statusdirecto row is ignored. A row with polizaId 0 falls through and is updated.
            if (modelo1 != null && modelo1.getInt("polizaId") > 0) {
                continue;
            }
            // Ids missing from statusejercicio are inserted with all twelve months and status
            // copied from statusdirecto, and no poliza link.
            if (modelo1 == null) {
                execute(Query.insert(schema, "statusejercicio")
                        .addValue("id", modelo2.getInt("id"))
                        .addValue("ene", modelo2.getString("ene"))
                        .addValue("feb", modelo2.getString("feb"))
                        .addValue("mar", modelo2.getString("mar"))
                        .addValue("abr", modelo2.getString("abr"))
                        .addValue("may", modelo2.getString("may"))
                        .addValue("jun", modelo2.getString("jun"))
                        .addValue("jul", modelo2.getString("jul"))
                        .addValue("ago", modelo2.getString("ago"))
                        .addValue("sep", modelo2.getString("sep"))
                        .addValue("oct", modelo2.getString("oct"))
                        .addValue("nov", modelo2.getString("nov"))
                        .addValue("dic", modelo2.getString("dic"))
                        .addValue("status", modelo2.getString("status"))
                        .addValue("poliza_id", null)
                );
            } else {
                // The update sets only the columns that isDiff reports as differing between the
                // two rows.
                Query query = Query.update(schema, "statusejercicio");
                if (isDiff(modelo1.getString("ene"), modelo2.getString("ene"))) {
                    query.addValue("ene", modelo2.getString("ene"));
                }
                if (isDiff(modelo1.getString("feb"), modelo2.getString("feb"))) {
                    query.addValue("feb", modelo2.getString("feb"));
                }
                if (isDiff(modelo1.getString("mar"), modelo2.getString("mar"))) {
                    query.addValue("mar", modelo2.getString("mar"));
                }
                if (isDiff(modelo1.getString("abr"), modelo2.getString("abr"))) {
                    query.addValue("abr", modelo2.getString("abr"));
                }
                if (isDiff(modelo1.getString("may"), modelo2.getString("may"))) {
                    query.addValue("may", modelo2.getString("may"));
                }
                if (isDiff(modelo1.getString("jun"), modelo2.getString("jun"))) {
                    query.addValue("jun", modelo2.getString("jun"));
                }
                if (isDiff(modelo1.getString("jul"), modelo2.getString("jul"))) {
                    query.addValue("jul", modelo2.getString("jul"));
                }
                if (isDiff(modelo1.getString("ago"), modelo2.getString("ago"))) {
                    query.addValue("ago", modelo2.getString("ago"));
                }
                if (isDiff(modelo1.getString("sep"), modelo2.getString("sep"))) {
                    query.addValue("sep", modelo2.getString("sep"));
                }
                if (isDiff(modelo1.getString("oct"), modelo2.getString("oct"))) {
                    query.addValue("oct", modelo2.getString("oct"));
                }
                if (isDiff(modelo1.getString("nov"), modelo2.getString("nov"))) {
                    query.addValue("nov", modelo2.getString("nov"));
                }
                if (isDiff(modelo1.getString("dic"), modelo2.getString("dic"))) {
                    query.addValue("dic", modelo2.getString("dic"));
                }
                if (isDiff(modelo1.getString("status"), modelo2.getString("status"))) {
                    query.addValue("status", modelo2.getString("status"));
                }
                // If no column differs, no statement runs. For example, if only mar differs, the
                // update sets mar where id equals that id. The id restriction is added only once
                // the update is known to have values.
                if (query.getValues().size() > 0) {
                    query.add(eq("id", modelo2.getInt("id")));
                    execute(query);
                }
            }
        }

        // The drop comes after the loop because the merge reads the rows already loaded from
        // statusdirecto. After this point the table no longer exists in the schema.
        executeSql("drop table " + schema + ".statusdirecto");
        executeSql("delete from " + schema + ".configuracion where nombre = '__052__'");
    }
}
