/*
 * Maps each row to a ConfiguracionDto holding the nombre and valor columns as strings; other
 * selected columns are ignored, and SQL NULL in either comes through as null.
 */
package com.belnovio.cofac.mapper.common;

import com.belnovio.cofac.dto.common.ConfiguracionDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ConfiguracionRowMapper implements RowMapper<ConfiguracionDto> {

    @Override
    public ConfiguracionDto mapRow(ResultSet rs, int rowNum) throws SQLException {
        ConfiguracionDto configuracion = new ConfiguracionDto();
        configuracion.setNombre(rs.getString("nombre"));
        configuracion.setValor(rs.getString("valor"));
        return configuracion;
    }
}
