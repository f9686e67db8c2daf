/*
 * Builds a PeriodoNominaDto from each row by column label, passing the inicio and termino SQL
 * dates through the convertDate helper inherited from RowMapperBase.
 */
package com.belnovio.cofac.mapper.common;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PeriodoNominaRowMapper extends RowMapperBase<PeriodoNominaDto> {


    @Override
    public PeriodoNominaDto mapRow(ResultSet rs, int rowNum) throws SQLException {
        PeriodoNominaDto periodo = new PeriodoNominaDto();
        periodo.setPeriodicidad(rs.getString("periodicidad"));
        // The numeric columns anio, periodo, mes and bimestre read 0 when SQL NULL, so callers
        // cannot tell a missing value from zero.
        periodo.setAnio(rs.getInt("anio"));
        periodo.setPeriodo(rs.getInt("periodo"));
        periodo.setInicio(convertDate(rs.getDate("inicio")));
        periodo.setTermino(convertDate(rs.getDate("termino")));
        periodo.setMes(rs.getInt("mes"));
        periodo.setMesString(rs.getString("mesString"));
        periodo.setBimestre(rs.getInt("bimestre"));
        return periodo;
    }
}
