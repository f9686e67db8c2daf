/*
 * Reads a two-column metadato/valor pair from each row into a MetadatoNominaDto, with mapRow
 * forwarding to mapMetadatoNomina. No id column is read, so the query only needs to select those
 * two labels. A NULL in either column leaves that field null.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.MetadatoNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class MetadatoNominaRowMapper implements RowMapper<MetadatoNominaDto> {

    @SneakyThrows
    public MetadatoNominaDto mapMetadatoNomina(ResultSet rs, int row){
        MetadatoNominaDto metadatoNominaDto = new MetadatoNominaDto();
        metadatoNominaDto.setMetadato(rs.getString("metadato"));
        metadatoNominaDto.setValor(rs.getString("valor"));
        return metadatoNominaDto;
    }

    @Override
    public MetadatoNominaDto mapRow(ResultSet rs, int rowNum){
        return mapMetadatoNomina(rs, rowNum);
    }
}
