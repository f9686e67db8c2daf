/*
 * Supplies the loan-specific pieces that the PayrollLoanService base uses to query prestamonomina:
 * the base select, the joins to employee and person, the projected columns with aliases, and a row
 * mapper. The mapper reads those aliases back into a PrestamoNominaDto. The aliases in
 * getProjections and the labels read in getRowMapper form a pair, so adding or renaming a column
 * in one requires the same change in the other.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projection;
import com.belnovio.querier.projection.Projections;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Clase DAO que se encarga de los prestamos realizados por la empresa a sus
 * empleados.
 */
@Repository
public class PrestamoNominaRepository extends PayrollLoanService {

    /**
     * Exposes the DTO type that rows of this repository become.
     */
    public Class<PrestamoNominaDto> dtoClass() {
        return PrestamoNominaDto.class;
    }

    /**
     * The loan table is aliased e, which every projection and join condition below refers to.
     */
    @Override
    protected Query baseQuery() {
        return Query.select(getTableName(), "prestamonomina as e");
    }

    /**
     * Both are left joins, so a loan keeps its row even when its employee or person row is
     * missing. The person join goes through empl.persona_id, so it depends on the employee join
     * added before it.
     */
    @Override
    protected Query prepareQuery(Query query) {
        return query.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as per", "per.id", "empl.persona_id");
    }

    @Override
    protected RowMapper<PrestamoNominaDto> getRowMapper() {
        // Reads every field by its alias. For a loan with no matching employee or person, getInt
        // gives 0 and getString gives null for the joined columns.
        return (rs, rowNum) -> {
            PrestamoNominaDto dto = new PrestamoNominaDto();
            dto.setId(rs.getInt("id"));
            dto.setCreacion(toLocalDateTime(rs.getTimestamp("creacion")));
            dto.setCreador(rs.getString("creador"));
            dto.setTipo(rs.getString("tipo"));
            dto.setEmpleadoId(rs.getInt("empleadoId"));
            dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
            dto.setEmpleadoFechaIngreso(toLocalDate2(rs.getDate("empleadoFechaIngreso")));
            dto.setPersonaId(rs.getInt("personaId"));
            dto.setPersonaNombre(rs.getString("personaNombre"));
            dto.setPersonaRfc(rs.getString("personaRfc"));
            dto.setFolio(rs.getString("folio"));
            dto.setMonto(rs.getBigDecimal("monto"));
            dto.setPeriodos(rs.getInt("periodos"));
            dto.setPeriodosAnio(rs.getInt("periodosAnio"));
            dto.setTasaInteres(rs.getBigDecimal("tasaInteres"));
            dto.setTipoDescuento(rs.getString("tipoDescuento"));
            dto.setTipoTasa(rs.getString("tipoTasa"));
            dto.setInteres(rs.getBigDecimal("interes"));
            dto.setTotal(rs.getBigDecimal("total"));
            dto.setFechaInicio(toLocalDate2(rs.getDate("fechaInicio")));
            dto.setPagadoCapital(rs.getBigDecimal("pagadoCapital"));
            dto.setPagadoInteres(rs.getBigDecimal("pagadoInteres"));
            dto.setSaldo(rs.getBigDecimal("saldo"));
            dto.setComentarios(rs.getString("comentarios"));
            // A NULL pausado reads as false through getBoolean.
            dto.setPausado(rs.getBoolean("pausado"));
            dto.setAmortizacion(rs.getString("amortizacion"));
            return dto;
        };
    }

    /**
     * empleadoId comes from e.empleado_id rather than empl.id, so it is filled in even when the
     * employee join finds nothing.
     */
    @Override
    protected List<Projection> getProjections() {
        return Arrays.asList(
                Projections.property("e.id", "id"),
                Projections.property("e.creacion", "creacion"),
                Projections.property("e.creador", "creador"),
                Projections.property("e.tipo", "tipo"),
                Projections.property("e.empleado_id", "empleadoId"),
                Projections.property("empl.numero", "empleadoNumero"),
                Projections.property("empl.fechaingreso", "empleadoFechaIngreso"),
                Projections.property("empl.persona_id", "personaId"),
                Projections.property("per.nombre", "personaNombre"),
                Projections.property("per.rfc", "personaRfc"),
                Projections.property("e.folio", "folio"),
                Projections.property("e.monto", "monto"),
                Projections.property("e.periodos", "periodos"),
                Projections.property("e.periodosanio", "periodosAnio"),
                Projections.property("e.tasainteres", "tasaInteres"),
                Projections.property("e.tipodescuento", "tipoDescuento"),
                Projections.property("e.tipotasa", "tipoTasa"),
                Projections.property("e.interes", "interes"),
                Projections.property("e.total", "total"),
                Projections.property("e.fechainicio", "fechaInicio"),
                Projections.property("e.pagadocapital", "pagadoCapital"),
                Projections.property("e.pagadointeres", "pagadoInteres"),
                Projections.property("e.saldo", "saldo"),
                Projections.property("e.comentarios", "comentarios"),
                Projections.property("e.pausado", "pausado"),
                Projections.property("e.amortizacion", "amortizacion")
        );
    }
}
