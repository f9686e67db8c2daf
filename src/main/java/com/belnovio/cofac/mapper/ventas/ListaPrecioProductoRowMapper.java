/*
 * Copies one joined row of a price list's product entry into a ListaPrecioProductoDto. Spring
 * calls mapRow once per row, and mapRow forwards to mapToDto. mapToDto reads the product columns
 * by their alias, so the query must alias each column to exactly these labels.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class ListaPrecioProductoRowMapper implements RowMapper<ListaPrecioProductoDto> {
    @SneakyThrows
    public ListaPrecioProductoDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new ListaPrecioProductoDto();
        // getInt turns a NULL key into 0, so a row with no link shows up as id 0, not as null.
        dto.setId(rs.getInt("id"));
        dto.setListaPrecioId(rs.getInt("listaPrecioId"));
        dto.setProductoId(rs.getInt("productoId"));
        dto.setProductoUnidad(rs.getString("productoUnidad"));
        dto.setProductoCodigo(rs.getString("productoCodigo"));
        dto.setProductoCodigoInterno(rs.getString("productoCodigoInterno"));
        dto.setProductoDescripcion(rs.getString("productoDescripcion"));
        dto.setProductoTipo(rs.getString("productoTipo"));
        dto.setProductoSeccion(rs.getString("productoSeccion"));
        dto.setProductoFamilia(rs.getString("productoFamilia"));
        dto.setProductoIncluyeImpuestos(rs.getBoolean("productoIncluyeImpuestos"));
        dto.setProductoExtra(rs.getString("productoExtra"));
        // getBigDecimal keeps a NULL cost as null, unlike the int and boolean columns, so callers
        // must check for null before doing arithmetic on it.
        dto.setCostoVenta(rs.getBigDecimal("costoVenta"));
        return dto;
    }

    @Override
    public ListaPrecioProductoDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
