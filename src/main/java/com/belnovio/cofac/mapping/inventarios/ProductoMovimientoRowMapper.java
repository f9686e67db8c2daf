/*
 * Maps one inventory movement row, joined with its warehouse, product and entity details, into a
 * ProductoMovimientoDto. All twenty-five values are read by column label. A query missing any
 * label fails with an unchecked SQLException through SneakyThrows. mapRow delegates to
 * mapToProductoMovimiento.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class ProductoMovimientoRowMapper implements RowMapper<ProductoMovimientoDto> {

    @lombok.SneakyThrows
    public ProductoMovimientoDto mapToProductoMovimiento(ResultSet rs, int rowNum) {
        ProductoMovimientoDto dto = new ProductoMovimientoDto();
        dto.setId(rs.getInt("id"));
        dto.setAlmacenId(rs.getInt("almacenId"));
        dto.setAlmacenClave(rs.getString("almacenClave"));
        // productoId, almacenId and entidadId go through getInt and read 0 when NULL.
        dto.setProductoId(rs.getInt("productoId"));
        dto.setProductoCodigo(rs.getString("productoCodigo"));
        dto.setProductoUnidad(rs.getString("productoUnidad"));
        dto.setProductoDescripcion(rs.getString("productoDescripcion"));
        dto.setProductoTipo(rs.getString("productoTipo"));
        dto.setProductoCategoria(rs.getString("productoCategoria"));
        dto.setProductoSeccion(rs.getString("productoSeccion"));
        dto.setProductoFamilia(rs.getString("productoFamilia"));
        dto.setEntidadId(rs.getInt("entidadId"));
        dto.setEntidadAtributos(rs.getString("entidadAtributos"));
        dto.setEntidadDescripcion(rs.getString("entidadDescripcion"));
        // ventaCajaId and padreId also use getInt, so a NULL reference reads as 0 rather than
        // null.
        dto.setVentaCajaId(rs.getInt("ventaCajaId"));
        dto.setPersona(rs.getString("persona"));
        dto.setFecha(rs.getTimestamp("fecha"));
        dto.setTipo(rs.getString("tipo"));
        dto.setUbicacion(rs.getString("ubicacion"));
        // caducidad, like fecha, is a Timestamp and stays null when NULL.
        dto.setCaducidad(rs.getTimestamp("caducidad"));
        // costo and cantidad are BigDecimal; a NULL stays null rather than becoming zero.
        dto.setCosto(rs.getBigDecimal("costo"));
        dto.setCantidad(rs.getBigDecimal("cantidad"));
        dto.setObservaciones(rs.getString("observaciones"));
        // virtual is read with getBoolean, which maps NULL to false.
        dto.setVirtual(rs.getBoolean("virtual"));
        dto.setPadreId(rs.getInt("padreId"));
        return dto;
    }

    @Override
    public ProductoMovimientoDto mapRow(ResultSet rs, int rowNum) {
        return mapToProductoMovimiento(rs, rowNum);
    }
}
