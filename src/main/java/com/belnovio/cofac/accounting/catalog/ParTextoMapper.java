/*
 * Maps each row to a two-element String array taken from the first two columns by position,
 * whatever those columns are named; mapRow delegates to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class ParTextoMapper implements RowMapper<String[]> {
    
    final EjercicioServiceImpl fuente;
    
    ParTextoMapper(EjercicioServiceImpl fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public String[] mapear (final ResultSet rs, final int rowNum) {
        // A SQL NULL in either column becomes a null element of the array.
        return new String[]{
            rs.getString(1),
            rs.getString(2)
        };
    }

    @Override
    public String[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
