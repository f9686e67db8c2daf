/*
 * Maps a row of five int ids and a consumo amount into a ProductoMovimientoVirtualConsumoDto,
 * reading each by column label; mapRow delegates to mapToProductoMovimientoVirtualConsumo.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualConsumoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class ProductoMovimientoVirtualConsumoRowMapper implements RowMapper<ProductoMovimientoVirtualConsumoDto> {

    @lombok.SneakyThrows
    public ProductoMovimientoVirtualConsumoDto mapToProductoMovimientoVirtualConsumo(ResultSet rs, int rowNum) {
        ProductoMovimientoVirtualConsumoDto dto = new ProductoMovimientoVirtualConsumoDto();
        dto.setId(rs.getInt("id"));
        // entradaId, salidaId, prodVentaDevId and virtualId all come through getInt, so any link
        // that is NULL in the row reads as 0.
        dto.setEntradaId(rs.getInt("entradaId"));
        dto.setSalidaId(rs.getInt("salidaId"));
        dto.setProdVentaDevId(rs.getInt("prodVentaDevId"));
        dto.setVirtualId(rs.getInt("virtualId"));
        // consumo stays null when NULL, since getBigDecimal does not substitute zero.
        dto.setConsumo(rs.getBigDecimal("consumo"));
        return dto;
    }

    @Override
    public ProductoMovimientoVirtualConsumoDto mapRow(ResultSet rs, int rowNum) {
        return mapToProductoMovimientoVirtualConsumo(rs, rowNum);
    }
}
