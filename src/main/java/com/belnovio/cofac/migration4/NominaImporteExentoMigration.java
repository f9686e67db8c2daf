/*
 * Joins payroll records in memory for each company schema. The code reads the OP001 and 115
 * perceptions as a list and the 231 deductions as a map keyed by calculation and employee. Both
 * queries are limited to calculations whose pago is on or after the cutoff built from
 * LocalDate.of. A loop then matches each perception to its deduction and updates at most one
 * registronomina row per perception. The global step only adds the quotation template.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.context.ApplicationContext;

/**
 * Copia el valor de las percepciones OP001 y 115 al importe exento de la deducción 231 del mismo cálculo y
 * empleado, cuando esa deducción no tiene valor mayor a cero (cálculos pagados desde mayo de 2024).
 */
public class NominaImporteExentoMigration extends DatabaseUpdate {
    public NominaImporteExentoMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.4501), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        addQuotationTemplate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schema) {
        // Each perception becomes (calculo_id, empleado_id, importeexento plus importegravado).
        List<Triple<Integer, Integer, BigDecimal>> percepcionList = queryList(Query.select(schema, "registronomina as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.calculo_id"))
                        .add(Projections.property("e.empleado_id"))
                        .add(Projections.sql("(e.importeexento + e.importegravado)", "valor"))
                )
                .leftJoin("calculonomina as cal", "cal.id", "e.calculo_id")
                .add(Restrictions.in("e.concepto", Arrays.asList("OP001", "115")))
                .add(Restrictions.eq("e.conceptotipo", "Percepcion"))
                .add(Restrictions.ge("cal.pago", LocalDate.of(2024, Month.MAY, 1).atStartOfDay())), (resultSet, row) -> {
            return Triple.of(
                    resultSet.getInt(1),
                    resultSet.getInt(2),
                    resultSet.getBigDecimal(3)
            );
        });
        // The map is keyed by "calculoId-empleadoId", for example "5-9". Its value is
        // (registronomina id, exento plus gravado). Collectors.toMap throws IllegalStateException
        // if two 231 deductions share a calculation and employee, and that stops this schema's
        // migration.
        Map<String, Pair<Integer, BigDecimal>> deduccionMap = queryList(Query.select(schema, "registronomina as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.calculo_id"))
                        .add(Projections.property("e.empleado_id"))
                        .add(Projections.property("e.id"))
                        .add(Projections.sql("(e.importeexento + e.importegravado)", "valor"))
                )
                .leftJoin("calculonomina as cal", "cal.id", "e.calculo_id")
                .add(Restrictions.eq("e.concepto", "231"))
                .add(Restrictions.eq("e.conceptotipo", "Deduccion"))
                .add(Restrictions.ge("cal.pago", LocalDate.of(2024, Month.MAY, 1).atStartOfDay())), (resultSet, row) -> {
            return Pair.of(Pair.of(
                    resultSet.getInt(1),
                    resultSet.getInt(2)),
                    Pair.of(resultSet.getInt(3), resultSet.getBigDecimal(4))
            );              //calculo_id-empleado_id     id-valor
        }).stream().map(pair -> Triple.of(
                String.format("%s-%s", pair.getLeft().getLeft(), pair.getLeft().getRight()),
                pair.getRight().getLeft(),
                pair.getRight().getRight()
        )).collect(Collectors.toMap(Triple::getLeft, triple -> Pair.of(triple.getMiddle(), triple.getRight())));
        // Example: calculation 5, employee 9, OP001 worth 300; the 231 row with id 44 and value 0
        // gets importeexento 300. Deductions already above zero are left alone, and perceptions
        // with no matching deduction are skipped.
        for (Triple<Integer, Integer, BigDecimal> data : percepcionList) {
            int calculoId = data.getLeft();
            int empleadoId = data.getMiddle();
            BigDecimal valor = data.getRight();
            Pair<Integer, BigDecimal> registroNomina = deduccionMap.get(String.format("%s-%s", calculoId, empleadoId));
            // The map is not refreshed after an update. When both OP001 and 115 exist for one
            // pair, the later perception in the list overwrites the earlier value instead of
            // adding to it.
            if (registroNomina != null && !NumericUtils.gtZero(registroNomina.getRight())) {
                execute(Query.update(schema, "registronomina").addValue("importeexento", valor).add(Restrictions.eq("id", registroNomina.getLeft())));
            }
        }
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
