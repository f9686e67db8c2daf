/*
 * Builds a ConceptoNominaDto from each row by column label. The query must alias its columns
 * exactly as they are read here, including satClave and satDescripcion, or the lookup fails with
 * an SQLException.
 */
package com.belnovio.cofac.mapper.common;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ConceptoNominaRowMapper implements RowMapper<ConceptoNominaDto> {

    @Override
    public ConceptoNominaDto mapRow(ResultSet rs, int rowNum) throws SQLException {
        ConceptoNominaDto mapConcepto = new ConceptoNominaDto();
        mapConcepto.setId(rs.getInt("id"));
        mapConcepto.setClave(rs.getString("clave"));
        mapConcepto.setDescripcion(rs.getString("descripcion"));
        mapConcepto.setTipo(rs.getString("tipo"));
        // virtual and capturable read false when the column is SQL NULL, while the string columns
        // stay null.
        mapConcepto.setVirtual(rs.getBoolean("virtual"));
        mapConcepto.setCapturable(rs.getBoolean("capturable"));
        mapConcepto.setSatClave(rs.getString("satClave"));
        mapConcepto.setSatDescripcion(rs.getString("satDescripcion"));
        mapConcepto.setExtra(rs.getString("extra"));
        return mapConcepto;
    }
}
