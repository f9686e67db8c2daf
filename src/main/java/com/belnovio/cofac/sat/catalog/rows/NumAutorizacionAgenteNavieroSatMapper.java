/*
 * Maps one result-set row into a NumAutorizacionAgenteNavieroSatDto holding only the numero string
 * and the two vigencia dates. The dates pass through convertDate from RowMapperBase.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.NumAutorizacionAgenteNavieroSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class NumAutorizacionAgenteNavieroSatMapper extends RowMapperBase<NumAutorizacionAgenteNavieroSatDto> {
    @Override
    @SneakyThrows
    public NumAutorizacionAgenteNavieroSatDto mapRow(ResultSet rs, int i) {
        NumAutorizacionAgenteNavieroSatDto dto = new NumAutorizacionAgenteNavieroSatDto();
        // numero is read with getString, so the DTO keeps it as text rather than as a number.
        dto.setNumero(rs.getString("numero"));
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
