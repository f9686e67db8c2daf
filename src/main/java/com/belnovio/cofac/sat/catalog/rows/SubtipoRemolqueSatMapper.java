/*
 * Maps one result-set row into a SubtipoRemolqueSatDto with clave and nombre as strings. The
 * iniciovigencia and terminovigencia dates are passed through the convertDate inherited from
 * RowMapperBase.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class SubtipoRemolqueSatMapper extends RowMapperBase<SubtipoRemolqueSatDto> {
    @Override
    @SneakyThrows
    public SubtipoRemolqueSatDto mapRow(ResultSet rs, int i) {
        SubtipoRemolqueSatDto dto = new SubtipoRemolqueSatDto();
        // Any SQLException from these getters is rethrown unchecked by @SneakyThrows.
        dto.setClave(rs.getString("clave"));
        dto.setNombre(rs.getString("nombre"));
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
