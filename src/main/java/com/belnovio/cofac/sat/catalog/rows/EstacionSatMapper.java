/*
 * Maps one result-set row into an EstacionSatDto. Six text columns, among them claveTransporte and
 * lineaFerrea, are copied as strings, and the two vigencia dates pass through convertDate from
 * RowMapperBase.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.EstacionSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class EstacionSatMapper extends RowMapperBase<EstacionSatDto> {
    @Override
    @SneakyThrows
    public EstacionSatDto mapRow(ResultSet rs, int i) {
        EstacionSatDto dto = new EstacionSatDto();
        // An SQL NULL in any text column becomes a null field, because getString returns null for
        // it.
        dto.setClave(rs.getString("clave"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setClaveTransporte(rs.getString("claveTransporte"));
        dto.setNacionalidad(rs.getString("nacionalidad"));
        dto.setDesignadorIata(rs.getString("designadorIata"));
        dto.setLineaFerrea(rs.getString("lineaFerrea"));
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
