/*
 * Maps one result-set row into a MaterialPeligrosoSatDto. Five text columns, including clase,
 * peligroSecundario and nombreTecnico, are copied as strings, and the two vigencia dates go
 * through the inherited convertDate.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class MaterialPeligrosoSatMapper extends RowMapperBase<MaterialPeligrosoSatDto> {
    @Override
    @SneakyThrows
    public MaterialPeligrosoSatDto mapRow(ResultSet rs, int i) {
        MaterialPeligrosoSatDto dto = new MaterialPeligrosoSatDto();
        dto.setClave(rs.getString("clave"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setClase(rs.getString("clase"));
        // peligroSecundario and nombreTecnico are read as plain strings, so an SQL NULL in either
        // leaves the DTO field null.
        dto.setPeligroSecundario(rs.getString("peligroSecundario"));
        dto.setNombreTecnico(rs.getString("nombreTecnico"));
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
