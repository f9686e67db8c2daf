/*
 * Adds three columns in each company schema and fills them. In eventosalario, regimenfiscal is
 * copied from the employee and fechaimss is taken from the event date or from the employee's IMSS
 * registration date. In incidenciafijanomina, a deshabilitada flag is added. No global changes are
 * made. Each block runs its backfill only when addColumnIfMissing returns true, so that work is
 * tied to the column being added in that run.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;

import java.time.LocalDate;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.context.ApplicationContext;

public class EventoSalarioMigration extends DatabaseUpdate {

    public EventoSalarioMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.6002), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schema) {
        // The backfill has to come before the not-null step: the column starts empty, and the
        // constraint can only be set once every row holds a value, here copied from the
        // empleadonomina row whose id matches empleado_id.
        if (addColumnIfMissing(schema, "eventosalario", "regimenfiscal", "text")) {
            executeSql(String.format("update %s.eventosalario set regimenfiscal = empl.regimenfiscal from %s.empleadonomina as empl where empl.id = empleado_id", schema, schema));
            executeSql(String.format("alter table %s.eventosalario alter column regimenfiscal set not null", schema));
        }
        if (addColumnIfMissing(schema, "eventosalario", "fechaimss", "date")) {
            // First pass: each event whose regimenfiscal equals the name of
            // PerceptionTypeCatalog2.salaries takes its own fecha as fechaimss; other events stay
            // null unless the loop below sets them.
            executeSql(String.format("update %s.eventosalario set fechaimss = fecha where regimenfiscal = '%s'", schema, PerceptionTypeCatalog2.salaries.getName()));
            // Collects active employees (status Alta) whose fechaingreso is earlier than
            // fechaaltaimss, as (id, fechaingreso, fechaaltaimss).
            List<Triple<Integer, LocalDate, LocalDate>> personas = queryList(Query.select(schema, "empleadonomina as e")
                    .setProjection(Projections.createList().add(Projections.property("e.id"))
                            .add(Projections.property("e.fechaingreso"))
                            .add(Projections.property("e.fechaaltaimss")))
                    .add(Restrictions.eq("e.status", "Alta"))
                    .add(Restrictions.ltProp("e.fechaingreso", "e.fechaaltaimss")), (resultSet, i) -> {
                return Triple.of(
                        resultSet.getInt(1),
                        resultSet.getDate(2).toLocalDate(),
                        resultSet.getDate(3).toLocalDate()
                );
            });
            for (Triple<Integer, LocalDate, LocalDate> persona : personas) {
                // For an employee hired on day D and registered with IMSS on a later day D2, the
                // Alta event dated D gets fechaimss D2, replacing any value from the first pass.
                execute(Query.update(schema, "eventosalario").addValue("fechaimss", persona.getRight()).add(Restrictions.eq("empleado_id", persona.getLeft())).add(Restrictions.eq("fecha", persona.getMiddle())).add(Restrictions.eq("tipoevento", "Alta")));
            }
        }
        // Existing rows get false before the column is made not null.
        if (addColumnIfMissing(schema, "incidenciafijanomina", "deshabilitada", "boolean")) {
            executeSql(String.format("update %s.incidenciafijanomina set deshabilitada = false", schema));
            executeSql(String.format("alter table %s.incidenciafijanomina alter column deshabilitada set not null", schema));
        }
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
