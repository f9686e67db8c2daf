/*
 * Maps one result-set row into a FraccionArancelariaSatDto. It copies clave, descripcion and umt
 * as strings and passes both vigencia dates through the convertDate inherited from RowMapperBase.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class FraccionArancelariaSatMapper extends RowMapperBase<FraccionArancelariaSatDto> {
    @Override
    @SneakyThrows
    public FraccionArancelariaSatDto mapRow(ResultSet rs, int i) {
        FraccionArancelariaSatDto dto = new FraccionArancelariaSatDto();
        dto.setClave(rs.getString("clave"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setUmt(rs.getString("umt"));
        // The date columns are read by their lowercase labels. Any SQLException here is rethrown
        // unchecked through @SneakyThrows.
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
