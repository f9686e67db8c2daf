/*
 * Maps one result-set row to an EmpleadoNominaDto for Spring JDBC, reading each column by name.
 * The fechaingreso column is converted to a local date through the EventoServiceImpl given at
 * construction. Any throwable from column access is rethrown unchanged through sneakyThrow, so
 * mapRow declares no checked exception.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class EmpleadoNominaRowMapper implements RowMapper<EmpleadoNominaDto> {
    final EventoServiceImpl converter;

    EmpleadoNominaRowMapper(EventoServiceImpl converter) {
        this.converter = converter;
    }

    public EmpleadoNominaDto toEmpleadoNomina(ResultSet resultSet, int i) {
        try {
            EmpleadoNominaDto dto = new EmpleadoNominaDto();
            dto.setId(resultSet.getInt("id"));
            dto.setNumero(resultSet.getInt("numero"));
            dto.setPersonaNombre(resultSet.getString("nombre"));
            // The raw java.sql.Date, which is null for SQL NULL, is handed to toLocalDate2 as is.
            dto.setFechaIngreso(converter.toLocalDate2(resultSet.getDate("fechaingreso")));
            dto.setTablaVacaciones(resultSet.getString("tablavacaciones"));
            // JDBC getInt returns 0 for SQL NULL, so a null numero, diasaguinaldo or version reads
            // the same as zero.
            dto.setDiasAguinaldo(resultSet.getInt("diasaguinaldo"));
            dto.setVersion(resultSet.getInt("version"));
            return dto;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public EmpleadoNominaDto mapRow(ResultSet resultSet, int i) {
        return toEmpleadoNomina(resultSet, i);
    }

    // Relanza la excepcion sin declararla
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
