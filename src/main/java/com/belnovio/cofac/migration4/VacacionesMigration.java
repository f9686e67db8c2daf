/*
 * Reruns three formula updates globally and reshapes each company's vacation data. Per schema,
 * date columns are converted only while their type still begins with "timestamp", so a rerun skips
 * them. vacaciones gains a tabla column, filled from a default seniority table when the stored
 * days match one, or else from the employee's own table. When primavacacional exists, its prima
 * values are folded into vacaciones, pagoprimavacacional is repointed at vacaciones and
 * primavacacional is dropped. Last, a stored configuration date is rewritten in ISO form and one
 * configuracion row is deleted.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.context.ApplicationContext;

public class VacacionesMigration extends DatabaseUpdate {

    public VacacionesMigration(final ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.4), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        addSeveranceFormulaUpdate();
        addAsimilablesFormulaUpdate();
        addFinalSettlementFormulaUpdate();
        addColumnIfMissing("public", "cuentacorreo", "nombre", "text");
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto company, final String schemaName) {
        // StringUtils.startsWith returns false for a null type, so a null type or a column already
        // of type date causes no alter.
        if (StringUtils.startsWith(getColumnType(schemaName, "empleadonomina", "fechaingreso"), "timestamp")) {
            executeSql("alter table " + schemaName + ".empleadonomina alter column fechaingreso type date");
        }
        if (StringUtils.startsWith(getColumnType(schemaName, "empleadonomina", "fechanacimiento"), "timestamp")) {
            executeSql("alter table " + schemaName + ".empleadonomina alter column fechanacimiento type date");
        }
        if (StringUtils.startsWith(getColumnType(schemaName, "empleadonomina", "fechabaja"), "timestamp")) {
            executeSql("alter table " + schemaName + ".empleadonomina alter column fechabaja type date");
        }
        if (StringUtils.startsWith(getColumnType(schemaName, "eventosalario", "fecha"), "timestamp")) {
            executeSql("alter table " + schemaName + ".eventosalario alter column fecha type date");
        }
        // eventosalario.fechaidse is removed outright; its values are not copied anywhere before
        // the drop.
        dropColumnIfExists(schemaName, "eventosalario", "fechaidse");
        if (StringUtils.startsWith(getColumnType(schemaName, "vacaciones", "fechaaniversario"), "timestamp")) {
            executeSql("alter table " + schemaName + ".vacaciones alter column fechaaniversario type date");
        }
        // The two renames must run in this order. The first frees the name diasdevengados, which
        // the second then gives to proporciondiasdevengados; reversed, the second rename would
        // clash with the existing column.
        renameColumnIfExists(schemaName, "vacaciones", "diasdevengados", "diastranscurridos");
        renameColumnIfExists(schemaName, "vacaciones", "proporciondiasdevengados", "diasdevengados");
        // The fill-in below runs only when addColumnIfMissing returns true, so tabla values are
        // computed in the run that creates the column and not on later runs.
        if (addColumnIfMissing(schemaName, "vacaciones", "tabla", "text")) {
            // Maps employee id to its tablavacaciones name. Collectors.toMap throws on duplicate
            // keys or null values, so each employee needs a non-null tablavacaciones here.
            final var tablas = queryList(
                    Query.select(schemaName, "empleadonomina as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.id"))
                                    .add(Projections.property("e.tablavacaciones")))
                            .sortAsc("e.id"),
                    (resultSet, rowNum) -> Pair.of(resultSet.getInt(1), resultSet.getString(2)))
                    .stream().collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
            // Each row becomes (vacaciones id, employee id, (anio, antiguedadaniversario,
            // diasvacaciones)). JDBC getInt reads SQL NULL as 0, and seniority 0 matches neither
            // default table.
            final var vacacionesTriples = queryList(
                    Query.select(schemaName, "vacaciones as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.id"))
                                    .add(Projections.property("e.empleado_id"))
                                    .add(Projections.property("e.anio"))
                                    .add(Projections.property("e.antiguedadaniversario"))
                                    .add(Projections.property("e.diasvacaciones")))
                            .sortAsc("e.id"),
                    (resultSet, rowNum) -> Triple.of(resultSet.getInt(1), resultSet.getInt(2),
                            Triple.of(resultSet.getInt(3), resultSet.getInt(4), resultSet.getInt(5))));
            // Matches the older default table. For example, seniority 7 with 14 days matches, but
            // seniority 7 with 16 days does not; any seniority above 35 matches whatever the days.
            final BiFunction<Integer, Integer, Boolean> predeterminada = (antiguedad, diasVacaciones) ->
                    (antiguedad == 1 && diasVacaciones == 6) ||
                            (antiguedad == 2 && diasVacaciones == 8) ||
                            (antiguedad == 3 && diasVacaciones == 10) ||
                            (antiguedad == 4 && diasVacaciones == 12) ||
                            (antiguedad >= 5 && antiguedad <= 9 && diasVacaciones == 14) ||
                            (antiguedad >= 10 && antiguedad <= 14 && diasVacaciones == 16) ||
                            (antiguedad >= 15 && antiguedad <= 19 && diasVacaciones == 18) ||
                            (antiguedad >= 20 && antiguedad <= 24 && diasVacaciones == 20) ||
                            (antiguedad >= 25 && antiguedad <= 29 && diasVacaciones == 22) ||
                            (antiguedad >= 30 && antiguedad <= 34 && diasVacaciones == 24) ||
                            antiguedad > 35;
            // Matches the 2023 default table, which gives more days per band: seniority 3 needs 16
            // days here against 10 in the older table. From seniority 6 on, the bands run in
            // fives.
            final BiFunction<Integer, Integer, Boolean> predeterminada2023 = (antiguedad, diasVacaciones) ->
                    (antiguedad == 1 && diasVacaciones == 12) ||
                            (antiguedad == 2 && diasVacaciones == 14) ||
                            (antiguedad == 3 && diasVacaciones == 16) ||
                            (antiguedad == 4 && diasVacaciones == 18) ||
                            (antiguedad == 5 && diasVacaciones == 20) ||
                            (antiguedad >= 6 && antiguedad <= 10 && diasVacaciones == 22) ||
                            (antiguedad >= 11 && antiguedad <= 15 && diasVacaciones == 24) ||
                            (antiguedad >= 16 && antiguedad <= 20 && diasVacaciones == 26) ||
                            (antiguedad >= 21 && antiguedad <= 25 && diasVacaciones == 28) ||
                            (antiguedad >= 26 && antiguedad <= 30 && diasVacaciones == 30) ||
                            (antiguedad >= 31 && antiguedad <= 35 && diasVacaciones == 32) ||
                            antiguedad > 35;
            // Use a default table when the stored days match it, otherwise the employee's table
            for (final var vacacionRow : vacacionesTriples) {
                final var anio = vacacionRow.getRight().getLeft();
                final var antiguedad = vacacionRow.getRight().getMiddle();
                final var diasVacaciones = vacacionRow.getRight().getRight();
                // Starts from the employee's own table, which is kept when no default table
                // matches. It is null when the employee id has no entry in tablas.
                var tabla = tablas.get(vacacionRow.getMiddle());
                // Rows from 2023 on try the 2023 table first and then the older one; earlier rows
                // try only the older one. Example: anio 2024, seniority 2 and 8 days fails the
                // 2023 check (needs 14) but passes the older one, giving "Predeterminada". Anio
                // 2022, seniority 1 and 12 days would match only the 2023 table, which is not
                // tried, so the employee's table stays.
                if (anio >= 2023) {
                    if (predeterminada2023.apply(antiguedad, diasVacaciones)) {
                        tabla = "Predeterminada 2023";
                    } else if (predeterminada.apply(antiguedad, diasVacaciones)) {
                        tabla = "Predeterminada";
                    }
                } else {
                    if (predeterminada.apply(antiguedad, diasVacaciones)) {
                        tabla = "Predeterminada";
                    }
                }
                execute(Query.update(schemaName, "vacaciones")
                        .addValue("tabla", tabla)
                        .add(Restrictions.eq("id", vacacionRow.getLeft())));
            }
            // Runs only after the loop has written every row; any row still holding a null tabla
            // makes this statement fail.
            executeSql("alter table " + schemaName + ".vacaciones alter column tabla set not null");
        }
        if (StringUtils.startsWith(getColumnType(schemaName, "pagovacaciones", "fechainicio"), "timestamp")) {
            executeSql("alter table " + schemaName + ".pagovacaciones alter column fechainicio type date");
        }
        if (StringUtils.startsWith(getColumnType(schemaName, "pagovacaciones", "fechatermino"), "timestamp")) {
            executeSql("alter table " + schemaName + ".pagovacaciones alter column fechatermino type date");
        }
        if (StringUtils.startsWith(getColumnType(schemaName, "pagoprimavacacional", "fechapago"), "timestamp")) {
            executeSql("alter table " + schemaName + ".pagoprimavacacional alter column fechapago type date");
        }
        // The prima merge runs only while primavacacional exists; the table is dropped at the end
        // of this block, so a later run skips it.
        if (tableExists(schemaName, "primavacacional")) {
            addColumnIfMissing(schemaName, "vacaciones", "prima", "decimal(12,2)");
            addColumnIfMissing(schemaName, "vacaciones", "diasdevengadosprima", "decimal(12,2)");
            addColumnIfMissing(schemaName, "vacaciones", "diaspagadosprima", "decimal(12,2)");
            // The old foreign key must go before primavacacional_id is overwritten with vacaciones
            // ids, which need not exist in primavacacional, and before that table is dropped.
            dropConstraintIfExists(schemaName, "pagoprimavacacional", "pagoprimavacacional_primavacacional_id_fk");
            final var vacaciones = queryList(
                    Query.select(schemaName, "vacaciones as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.id"))
                                    .add(Projections.property("e.empleado_id"))
                                    .add(Projections.property("e.version"))
                                    .add(Projections.property("e.anio"))),
                    (resultSet, rowNum) -> {
                        final var vacacion = new VacacionesDto();
                        vacacion.setId(resultSet.getInt(1));
                        vacacion.setEmpleadoId(resultSet.getInt(2));
                        vacacion.setVersion(resultSet.getInt(3));
                        vacacion.setAnio(resultSet.getInt(4));
                        return vacacion;
                    });
            // Primas keyed by empleado, version and anio
            final var primas = queryList(
                    Query.select(schemaName, "primavacacional as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.id"))
                                    .add(Projections.property("e.empleado_id"))
                                    .add(Projections.property("e.version"))
                                    .add(Projections.property("e.anio"))
                                    .add(Projections.property("e.prima"))
                                    .add(Projections.property("e.proporciondiasdevengados"))
                                    .add(Projections.property("e.diaspagados"))),
                    (resultSet, rowNum) -> {
                        final var vacacion = new VacacionesDto();
                        vacacion.setId(resultSet.getInt(1));
                        vacacion.setEmpleadoId(resultSet.getInt(2));
                        vacacion.setVersion(resultSet.getInt(3));
                        vacacion.setAnio(resultSet.getInt(4));
                        vacacion.setPrima(resultSet.getBigDecimal(5));
                        vacacion.setDiasDevengadosPrima(resultSet.getBigDecimal(6));
                        vacacion.setDiasPagadosPrima(resultSet.getBigDecimal(7));
                        return vacacion;
                    }).stream().collect(Collectors.toMap(
                    vacacion -> String.format("%s_%s_%s", vacacion.getEmpleadoId(), vacacion.getVersion(), vacacion.getAnio()),
                    Function.identity()));
            final var pagosPrima = queryList(
                    Query.select(schemaName, "pagoprimavacacional as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.id"))
                                    .add(Projections.property("e.primavacacional_id"))),
                    (resultSet, rowNum) -> Pair.of(resultSet.getInt(1), resultSet.getInt(2)));
            // Maps primavacacional id to vacaciones id
            final var vacacionIds = new HashMap<Integer, Integer>();
            for (final var vacacion : vacaciones) {
                // The key is employee_version_anio; for example, employee 12, version 3 and anio
                // 2022 give "12_3_2022". The primas map uses the same format, and two
                // primavacacional rows with one key make toMap throw.
                final var primaRow = primas.get(String.format("%s_%s_%s", vacacion.getEmpleadoId(), vacacion.getVersion(),
                        vacacion.getAnio()));
                // Rows without a matching prima get zeros so that the three columns can be set not
                // null afterwards.
                if (primaRow == null) {
                    execute(Query.update(schemaName, "vacaciones")
                            .addValue("prima", NumericUtils.ZERO)
                            .addValue("diasdevengadosprima", NumericUtils.ZERO)
                            .addValue("diaspagadosprima", NumericUtils.ZERO)
                            .add(Restrictions.eq("id", vacacion.getId())));
                    continue;
                }
                execute(Query.update(schemaName, "vacaciones")
                        .addValue("prima", primaRow.getPrima())
                        .addValue("diasdevengadosprima", primaRow.getDiasDevengadosPrima())
                        .addValue("diaspagadosprima", primaRow.getDiasPagadosPrima())
                        .add(Restrictions.eq("id", vacacion.getId())));
                // If two vacaciones rows share a key, the row that comes later in the query result
                // replaces the earlier entry.
                vacacionIds.put(primaRow.getId(), vacacion.getId());
            }
            for (final var pagoPrima : pagosPrima) {
                // A payment whose prima matched no vacaciones row gets null written as its new
                // reference.
                var vacacionId = vacacionIds.get(pagoPrima.getRight());
                execute(Query.update(schemaName, "pagoprimavacacional")
                        .addValue("primavacacional_id", vacacionId)
                        .add(Restrictions.eq("id", pagoPrima.getLeft())));
            }
            // Every vacaciones row got values in the loop above, zeros where no prima matched. A
            // null copied from primavacacional would still make these statements fail.
            executeSql("alter table " + schemaName + ".vacaciones alter column prima set not null");
            executeSql("alter table " + schemaName + ".vacaciones alter column diasdevengadosprima set not null");
            executeSql("alter table " + schemaName + ".vacaciones alter column diaspagadosprima set not null");
            // The rename happens after the ids are rewritten. The new constraint then checks every
            // non-null vacaciones_id against vacaciones(id).
            renameColumnIfExists(schemaName, "pagoprimavacacional", "primavacacional_id", "vacaciones_id");
            executeSql("alter table " + schemaName + ".pagoprimavacacional " +
                    "add constraint pagoprimavacacional_vacaciones_id_fk foreign key (vacaciones_id) references " + schemaName + ".vacaciones(id)");
            // Dropped last, once the constraint from pagoprimavacacional that referred to it is
            // gone.
            executeSql("drop table " + schemaName + ".primavacacional");
        }
        // Re-save a stored date that is not in ISO format
        final var storedDate = getTableService().nombrePorClave("__5001__");
        // A blank or missing value is left unchanged.
        if (StringUtils.isNotBlank(storedDate)) {
            try {
                // LocalDate.parse accepts only the ISO yyyy-MM-dd form; if it succeeds, the value
                // needs no change.
                LocalDate.parse(storedDate);
            } catch (final DateTimeParseException parseException) {
                // The text is read with FormatUtils.SimpleDateFormat, converted to a LocalDate and
                // written back under the same key.
                final var date = LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, storedDate));
                getUpdateService().setConfiguracionFechaLocal("__5001__", date);
            }
        }
        // On a rerun this statement simply matches no row.
        executeSql("delete from " + schemaName + ".configuracion where nombre = '__5002__'");
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
