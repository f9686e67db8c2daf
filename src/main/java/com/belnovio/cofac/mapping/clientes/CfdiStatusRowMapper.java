/*
 * Turns one result-set row into a CfdiStatusDto by reading six columns by label; mapRow is the
 * JdbcTemplate entry point and just delegates to mapToCfdiStatus.
 */
package com.belnovio.cofac.mapping.clientes;

import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper para convertir filas de ResultSet en objetos CfdiStatusDto
 */
public class CfdiStatusRowMapper implements RowMapper<CfdiStatusDto> {

    /**
     * SneakyThrows lets a SQLException, such as one for a missing column label, escape unchecked,
     * because neither method declares it.
     */
    @lombok.SneakyThrows
    public CfdiStatusDto mapToCfdiStatus(ResultSet rs, int rowNum) {
        CfdiStatusDto dto = new CfdiStatusDto();
        
        dto.setId(rs.getInt("id"));
        dto.setRfc(rs.getString("rfc"));
        dto.setUuid(rs.getString("uuid"));
        dto.setStatus(rs.getString("status"));
        dto.setTotal(rs.getBigDecimal("total"));
        // getInt gives 0 when xmlId is SQL NULL, while a NULL total arrives as null.
        dto.setXmlId(rs.getInt("xmlId"));
        
        return dto;
    }

    @Override
    public CfdiStatusDto mapRow(ResultSet rs, int rowNum) {
        return mapToCfdiStatus(rs, rowNum);
    }
}
