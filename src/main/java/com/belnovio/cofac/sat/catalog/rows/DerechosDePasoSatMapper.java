/*
 * Maps one result-set row into a DerechosDePasoSatDto, with a new DTO built on each call. It
 * copies six text columns as strings and converts the iniciovigencia and terminovigencia dates
 * with the inherited convertDate.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.DerechosDePasoSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class DerechosDePasoSatMapper extends RowMapperBase<DerechosDePasoSatDto> {
    @Override
    @SneakyThrows
    public DerechosDePasoSatDto mapRow(ResultSet rs, int i) {
        DerechosDePasoSatDto dto = new DerechosDePasoSatDto();
        dto.setClave(rs.getString("clave"));
        dto.setDerecho(rs.getString("derecho"));
        dto.setEntre(rs.getString("entre"));
        dto.setHasta(rs.getString("hasta"));
        // otorgaRecibe is looked up case-insensitively, as JDBC does for all column labels.
        dto.setOtorgaRecibe(rs.getString("otorgaRecibe"));
        dto.setConcesionario(rs.getString("concesionario"));
        dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
        dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
        return dto;
    }
}
