/*
 * Supplies the pieces that the MovimientoNominaService superclass uses to read movimientonomina
 * rows: the base select with alias e, left joins to employee and person, aliased projections, and
 * a row mapper. The aliases listed in getProjections are exactly the column labels the mapper
 * reads, so the two must be changed together.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projection;
import com.belnovio.querier.projection.Projections;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class MovimientoNominaDao 
extends MovimientoNominaService {

	public Class<MovimientoNominaDto> dtoClass() {
		return MovimientoNominaDto.class;
	}
	
	@Override
	protected Query baseQuery() {

		// The alias e is the prefix that the joins and projections below rely on.
		return Query.select(getTableName(), "movimientonomina as e");
	}
	
	@Override
	protected Query prepareQuery(Query query) {
		// Left joins keep movements whose employee or person row is missing; those columns then
		// come back as SQL NULL.
		return query
				.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
				.leftJoin("persona as per", "per.id", "empl.persona_id");
	}

	@Override
	protected RowMapper<MovimientoNominaDto> getRowMapper() {

		// JDBC getInt and getBoolean return 0 and false for SQL NULL, so a missing join or an
		// empty foreign key such as prestamo_id is mapped as 0.
		return (rs,rowNum) -> {
			MovimientoNominaDto dto = new MovimientoNominaDto();
			
			dto.setId(rs.getInt("id"));
			// Timestamp and Date values are converted to java.time types by the inherited
			// toLocalDateTime and toLocalDate2 helpers.
			dto.setCreacion(toLocalDateTime(rs.getTimestamp("creacion")));
			dto.setEmpleadoId(rs.getInt("empleadoId"));
			dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
			dto.setEmpleadoFechaIngreso(toLocalDate2(rs.getDate("empleadoFechaIngreso")));
			dto.setPersonaId(rs.getInt("personaId"));
			dto.setPersonaNombre(rs.getString("personaNombre"));
			dto.setPersonaRfc(rs.getString("personaRfc"));
			dto.setCalculoNominaId(rs.getInt("calculoNominaId"));
			dto.setCalculoFiniquitoId(rs.getInt("calculoFiniquitoId"));
			dto.setPrestamoId(rs.getInt("prestamoId"));
			dto.setControl(rs.getString("control"));
			dto.setTipo(rs.getString("tipo"));
			dto.setFecha(toLocalDate2(rs.getDate("fecha")));
			dto.setMontoUno(rs.getBigDecimal("montoUno"));
			dto.setMontoDos(rs.getBigDecimal("montoDos"));
			dto.setInteres(rs.getBigDecimal("interes"));
			dto.setCondonado(rs.getBoolean("condonado"));
			dto.setAnio(rs.getInt("anio"));
			dto.setMes(rs.getInt("mes"));
			dto.setPeriodo(rs.getInt("periodo"));
			dto.setComentarios(rs.getString("comentarios"));
			
			return dto;
		};
	}

	@Override
	protected List<Projection> getProjections() {
		// Each alias here must match a label read in getRowMapper; renaming one without the other
		// makes that read fail.
		return Arrays.asList(
				Projections.property("e.id","id"),
				Projections.property("e.creacion","creacion"),
				Projections.property("e.empleado_id","empleadoId"),
				Projections.property("empl.numero","empleadoNumero"),
				Projections.property("empl.fechaingreso","empleadoFechaIngreso"),
				Projections.property("empl.persona_id","personaId"),
				Projections.property("per.nombre","personaNombre"),
				Projections.property("per.rfc","personaRfc"),
				Projections.property("e.calculonomina_id","calculoNominaId"),
				Projections.property("e.calculofiniquito_id","calculoFiniquitoId"),
				Projections.property("e.prestamo_id","prestamoId"),
				Projections.property("e.control","control"),
				Projections.property("e.tipo","tipo"),
				Projections.property("e.fecha","fecha"),
				Projections.property("e.montouno","montoUno"),
				Projections.property("e.montodos","montoDos"),
				Projections.property("e.interes","interes"),
				Projections.property("e.condonado","condonado"),
				Projections.property("e.anio","anio"),
				Projections.property("e.mes","mes"),
				Projections.property("e.periodo","periodo"),
				Projections.property("e.comentarios","comentarios")
				);
	}

}
