/*
 * Turns one row of a service order's product line into a ProductoOrdenServicioDto. Spring invokes
 * mapRow per row, and mapRow delegates to mapToDto. mapToDto reads the order key, the product's
 * catalogue and tax-code fields, the linked entity, the monetary amounts and the movement key, all
 * by column label.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class ProductoOrdenServicioRowMapper implements RowMapper<ProductoOrdenServicioDto> {
    @SneakyThrows
    public ProductoOrdenServicioDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new ProductoOrdenServicioDto();
        dto.setId(rs.getInt("id"));
        dto.setOrdenId(rs.getInt("ordenId"));
        dto.setProductoId(rs.getInt("productoId"));
        dto.setProductoCodigoSat(rs.getString("productoCodigoSat"));
        dto.setProductoUnidadSat(rs.getString("productoUnidadSat"));
        dto.setProductoCodigo(rs.getString("productoCodigo"));
        dto.setProductoCodigoInterno(rs.getString("productoCodigoInterno"));
        dto.setProductoUnidad(rs.getString("productoUnidad"));
        dto.setProductoDescripcion(rs.getString("productoDescripcion"));
        dto.setProductoTipo(rs.getString("productoTipo"));
        dto.setProductoSeccion(rs.getString("productoSeccion"));
        dto.setProductoFamilia(rs.getString("productoFamilia"));
        dto.setProductoIncluyeImpuestos(rs.getBoolean("productoIncluyeImpuestos"));
        dto.setEntidadId(rs.getInt("entidadId"));
        dto.setEntidadAtributos(rs.getString("entidadAtributos"));
        dto.setEntidadDescripcion(rs.getString("entidadDescripcion"));
        // The six amount columns are read as BigDecimal to keep their exact decimal scale. NULL
        // arrives as null, so a caller that sums them must handle it.
        dto.setCantidad(rs.getBigDecimal("cantidad"));
        dto.setPrecio(rs.getBigDecimal("precio"));
        dto.setImporte(rs.getBigDecimal("importe"));
        dto.setDescuento(rs.getBigDecimal("descuento"));
        dto.setImpuestos(rs.getBigDecimal("impuestos"));
        dto.setTotal(rs.getBigDecimal("total"));
        dto.setImpuestosJson(rs.getString("impuestosJson"));
        // A line with no linked inventory movement gets movimientoId 0.
        dto.setMovimientoId(rs.getInt("movimientoId"));
        return dto;
    }

    @Override
    public ProductoOrdenServicioDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
