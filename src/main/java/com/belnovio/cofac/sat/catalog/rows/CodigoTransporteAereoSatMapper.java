/*
 * Maps one result-set row into a CodigoTransporteAereoSatDto. It copies four text columns as
 * strings and passes the two vigencia dates through the inherited convertDate before storing them.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.CodigoTransporteAereoSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class CodigoTransporteAereoSatMapper extends RowMapperBase<CodigoTransporteAereoSatDto> {
    @Override
    @SneakyThrows
    public CodigoTransporteAereoSatDto mapRow(ResultSet rs, int i) {
        CodigoTransporteAereoSatDto dto = new CodigoTransporteAereoSatDto();
        dto.setClave(rs.getString("clave"));
        dto.setNacionalidad(rs.getString("nacionalidad"));
        dto.setAerolinea(rs.getString("aerolinea"));
        // JDBC matches column labels case-insensitively, so designadorOaci also finds a lowercase
        // designadoroaci column.
        dto.setDesignadorOaci(rs.getString("designadorOaci"));
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
