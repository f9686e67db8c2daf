/*
 * Maps one exercise status row into a StatusEjercicioDto. The row has one text column per month,
 * ene through dic, plus an overall status and a poliza id. Each month value is copied as it is,
 * with no parsing, so a NULL month stays null.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class StatusEjercicioRowMapper implements RowMapper<StatusEjercicioDto> {

    @SneakyThrows
    @Override
    public StatusEjercicioDto mapRow(ResultSet rs, int rowNum) {
        StatusEjercicioDto element = new StatusEjercicioDto();
        element.setId(rs.getInt("id"));
        element.setEne(rs.getString("ene"));
        element.setFeb(rs.getString("feb"));
        element.setMar(rs.getString("mar"));
        element.setAbr(rs.getString("abr"));
        element.setMay(rs.getString("may"));
        element.setJun(rs.getString("jun"));
        element.setJul(rs.getString("jul"));
        element.setAgo(rs.getString("ago"));
        element.setSep(rs.getString("sep"));
        element.setOct(rs.getString("oct"));
        element.setNov(rs.getString("nov"));
        element.setDic(rs.getString("dic"));
        element.setStatus(rs.getString("status"));
        // A NULL polizaId reads as 0 rather than null.
        element.setPolizaId(rs.getInt("polizaId"));
        return element;
    }
}
