/*
 * Copies one student row into a new AlumnoDto: the name parts, sex, birth state and date, CURP and
 * a persona id. Spring calls mapRow for each row, and it forwards to mapAlumno.
 */
package com.belnovio.cofac.mapper.iedu;

import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class AlumnoRowMapper implements RowMapper<AlumnoDto> {

    @SneakyThrows
    public AlumnoDto mapAlumno(ResultSet rs, int rowNumber) {
        AlumnoDto alumno = new AlumnoDto();

        alumno.setId(rs.getInt("id"));
        alumno.setNombre(rs.getString("nombre"));
        alumno.setPaterno(rs.getString("paterno"));
        alumno.setMaterno(rs.getString("materno"));
        alumno.setSexo(rs.getString("sexo"));
        alumno.setEstadoNacimiento(rs.getString("estadoNacimiento"));
        // getTimestamp keeps a NULL birth date as null, whereas the personaId read below turns
        // NULL into 0.
        alumno.setFechaNacimiento(rs.getTimestamp("fechaNacimiento"));
        alumno.setCurp(rs.getString("curp"));
        alumno.setPersonaId(rs.getInt("personaId"));

        return alumno;
    }

    @Override
    public AlumnoDto mapRow(ResultSet rs, int rowNumber) {
        return mapAlumno(rs, rowNumber);
    }
}
