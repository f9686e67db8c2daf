/*
 * Turns each result row into an Integer array {ancestro_id, nivel}; JdbcTemplate calls mapRow once
 * per row, and mapRow only delegates to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class AncestroNivelMapper implements RowMapper<Integer[]> {
    
    final ChartOfAccountsService fuente;
    
    AncestroNivelMapper(ChartOfAccountsService fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public Integer[] mapear (final ResultSet rs, final int rowNum) {
        // getInt yields 0 for a SQL NULL, so a missing value reads as 0 rather than null.
        Integer ancestroId = new Integer(rs.getInt("ancestro_id"));
        Integer nivel = new Integer(rs.getInt("nivel"));
        return new Integer[]{ancestroId, nivel};
    }

    @Override
    public Integer[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
