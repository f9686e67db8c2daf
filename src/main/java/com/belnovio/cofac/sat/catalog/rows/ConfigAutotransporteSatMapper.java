/*
 * Maps one result-set row into a ConfigAutotransporteSatDto. Five columns, including ejes and
 * llantas, are copied as strings, and the two vigencia dates go through convertDate from
 * RowMapperBase.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class ConfigAutotransporteSatMapper extends RowMapperBase<ConfigAutotransporteSatDto> {
    @Override
    @SneakyThrows
    public ConfigAutotransporteSatDto mapRow(ResultSet rs, int i) {
        ConfigAutotransporteSatDto dto = new ConfigAutotransporteSatDto();
        dto.setClave(rs.getString("clave"));
        dto.setDescripcion(rs.getString("descripcion"));
        // ejes and llantas are read with getString, so the DTO holds the stored text rather than a
        // parsed number.
        dto.setEjes(rs.getString("ejes"));
        dto.setLlantas(rs.getString("llantas"));
        dto.setRemolque(rs.getString("remolque"));
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
