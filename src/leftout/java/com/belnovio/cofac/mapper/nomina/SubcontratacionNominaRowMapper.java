/*
 * Fills a new SubcontratacionNominaDto from each result row by reading eleven columns by label.
 * Spring JDBC supplies the row and collects the returned objects. This method never calls next or
 * close on the ResultSet, so moving through rows is left entirely to the caller.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class SubcontratacionNominaRowMapper implements RowMapper<SubcontratacionNominaDto> {

	@Override
	@SneakyThrows
	public SubcontratacionNominaDto mapRow(ResultSet rs, int rowNum) {
		SubcontratacionNominaDto subcontratacion = new SubcontratacionNominaDto();
		subcontratacion.setId(rs.getInt("id"));
		// empleadoId, empleadoNumero and personaId become 0 when the column is NULL.
		subcontratacion.setEmpleadoId(rs.getInt("empleadoId"));
		subcontratacion.setEmpleadoNumero(rs.getInt("empleadoNumero"));
		subcontratacion.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
		subcontratacion.setPersonaId(rs.getInt("personaId"));
		subcontratacion.setPersonaNombre(rs.getString("personaNombre"));
		subcontratacion.setEmpresa(rs.getString("empresa"));
		subcontratacion.setRfc(rs.getString("rfc"));
		// desde and hasta are read as java.sql.Timestamp values. A NULL hasta reaches the DTO as
		// null rather than a default date.
		subcontratacion.setDesde(rs.getTimestamp("desde"));
		subcontratacion.setHasta(rs.getTimestamp("hasta"));
		subcontratacion.setActividad(rs.getString("actividad"));
		return subcontratacion;
	}
}
