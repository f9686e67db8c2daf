/*
 * Maps each result row to a new DonatariaObjetoSocialDto that holds only the id and objetoSocial
 * columns. mapRow, which Spring calls once per row, simply delegates to mapObjetoSocial.
 */
package com.belnovio.cofac.mapper.donataria;

import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class DonatariaObjetoSocialRowMapper implements RowMapper<DonatariaObjetoSocialDto> {

    /**
     * Errors such as a missing column label surface unchecked through SneakyThrows, and rowNumber
     * is not used.
     */
    @SneakyThrows
    public DonatariaObjetoSocialDto mapObjetoSocial(ResultSet rs, int rowNumber) {
        DonatariaObjetoSocialDto objetoSocial = new DonatariaObjetoSocialDto();

        objetoSocial.setId(rs.getInt("id"));
        objetoSocial.setObjetoSocial(rs.getString("objetoSocial"));

        return objetoSocial;
    }

    @Override
    public DonatariaObjetoSocialDto mapRow(ResultSet rs, int rowNumber) {
        return mapObjetoSocial(rs, rowNumber);
    }
}
