/*
 * Builds an IeduDto for each row from six columns, an id and five strings, with mapRow forwarding
 * to mapIedu. SneakyThrows lets a SQLException pass unchecked.
 */
package com.belnovio.cofac.mapper.iedu;

import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class IeduRowMapper implements RowMapper<IeduDto> {

    @SneakyThrows
    public IeduDto mapIedu(ResultSet rs, int rowNumber) {
        IeduDto iedu = new IeduDto();

        // Only id is numeric, and a NULL there reads as 0, while NULL text columns stay null.
        iedu.setId(rs.getInt("id"));
        iedu.setAlumno(rs.getString("alumno"));
        iedu.setCurp(rs.getString("curp"));
        iedu.setNivelEducativo(rs.getString("nivelEducativo"));
        iedu.setRvoe(rs.getString("rvoe"));
        iedu.setRfcPago(rs.getString("rfcPago"));

        return iedu;
    }

    @Override
    public IeduDto mapRow(ResultSet rs, int rowNumber) {
        return mapIedu(rs, rowNumber);
    }
}
