/*
 * Maps one result-set row into a UnidadPesoSatDto. clave, nombre, descripcion, simbolo and bandera
 * are copied as strings, and the two vigencia dates go through convertDate from RowMapperBase.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class UnidadPesoSatMapper extends RowMapperBase<UnidadPesoSatDto> {
    @Override
    @SneakyThrows
    public UnidadPesoSatDto mapRow(ResultSet rs, int i) {
        UnidadPesoSatDto dto = new UnidadPesoSatDto();
        dto.setClave(rs.getString("clave"));
        dto.setNombre(rs.getString("nombre"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setSimbolo(rs.getString("simbolo"));
        // bandera is read with getString, so its stored text reaches the DTO without conversion.
        dto.setBandera(rs.getString("bandera"));
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
