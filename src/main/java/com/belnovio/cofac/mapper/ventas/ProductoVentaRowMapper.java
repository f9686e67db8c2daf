/*
 * Copies one sale line row into a ProductoVentaDto. mapRow only delegates to mapToDto, which reads
 * the sale key, a snapshot of the product's codes and classification, the amounts, the tax JSON,
 * the linked entity and the movement, virtual, parent and returned references. The class holds no
 * fields, so one instance can be reused for any number of rows and queries.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class ProductoVentaRowMapper implements RowMapper<ProductoVentaDto> {
    /**
     * Any SQLException, including one for an unknown label, propagates unchecked out of mapRow and
     * aborts the surrounding Spring query.
     */
    @SneakyThrows
    public ProductoVentaDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new ProductoVentaDto();
        // getInt cannot express NULL, so each nullable key column read this way becomes 0.
        dto.setId(rs.getInt("id"));
        dto.setVentaId(rs.getInt("ventaId"));
        dto.setProductoId(rs.getInt("productoId"));
        dto.setProductoCodigoSat(rs.getString("productoCodigoSat"));
        dto.setProductoUnidadSat(rs.getString("productoUnidadSat"));
        dto.setProductoCodigo(rs.getString("productoCodigo"));
        dto.setProductoCodigoInterno(rs.getString("productoCodigoInterno"));
        dto.setProductoDescripcion(rs.getString("productoDescripcion"));
        dto.setProductoUnidad(rs.getString("productoUnidad"));
        dto.setProductoTipo(rs.getString("productoTipo"));
        dto.setProductoSeccion(rs.getString("productoSeccion"));
        dto.setProductoFamilia(rs.getString("productoFamilia"));
        // Both product flags read as false when the column is NULL.
        dto.setProductoPerecedero(rs.getBoolean("productoPerecedero"));
        dto.setProductoIncluyeImpuestos(rs.getBoolean("productoIncluyeImpuestos"));
        dto.setDescripcion(rs.getString("descripcion"));
        // Quantity, price, amount, discount, taxes and total keep full decimal precision and are
        // null when the column is NULL.
        dto.setCantidad(rs.getBigDecimal("cantidad"));
        dto.setPrecio(rs.getBigDecimal("precio"));
        dto.setImporte(rs.getBigDecimal("importe"));
        dto.setDescuento(rs.getBigDecimal("descuento"));
        dto.setImpuestos(rs.getBigDecimal("impuestos"));
        dto.setTotal(rs.getBigDecimal("total"));
        dto.setImpuestosJson(rs.getString("impuestosJson"));
        dto.setEntidadId(rs.getInt("entidadId"));
        dto.setEntidadAtributos(rs.getString("entidadAtributos"));
        dto.setEntidadDescripcion(rs.getString("entidadDescripcion"));
        dto.setMovimientoId(rs.getInt("movimientoId"));
        // Parent and returned-line ids link this line to other sale lines. A 0 means the column
        // was NULL.
        dto.setVirtualId(rs.getInt("virtualId"));
        dto.setPadreId(rs.getInt("padreId"));
        dto.setDevueltoId(rs.getInt("devueltoId"));
        dto.setExtra(rs.getString("extra"));
        return dto;
    }

    @Override
    public ProductoVentaDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
