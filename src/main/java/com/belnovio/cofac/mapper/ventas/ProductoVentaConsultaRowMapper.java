/*
 * Maps one row of a sale-line report into a ProductoVentaConsultaDto. The row carries the same
 * line fields as ProductoVentaRowMapper plus the parent sale's date, payment date, type, folio,
 * remision flag and status, and the movement and virtual quantities. mapRow forwards to mapToDto,
 * so both entry points read the same labels. The query must therefore join the sale and movement
 * data and alias every one of these columns, or the getter throws and the query fails.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class ProductoVentaConsultaRowMapper implements RowMapper<ProductoVentaConsultaDto> {
    /**
     * Reads from the row the cursor already sits on and never advances it. A direct caller of
     * mapToDto must call next() first.
     */
    @SneakyThrows
    public ProductoVentaConsultaDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new ProductoVentaConsultaDto();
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
        dto.setProductoPerecedero(rs.getBoolean("productoPerecedero"));
        dto.setProductoIncluyeImpuestos(rs.getBoolean("productoIncluyeImpuestos"));
        dto.setDescripcion(rs.getString("descripcion"));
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
        // The virtual, parent and returned-line references become 0 when NULL, so 0 stands for no
        // link in all three.
        dto.setVirtualId(rs.getInt("virtualId"));
        dto.setPadreId(rs.getInt("padreId"));
        dto.setDevueltoId(rs.getInt("devueltoId"));
        dto.setExtra(rs.getString("extra"));
        // Both sale dates come back as java.sql.Timestamp. A sale not yet paid has ventaFechaPago
        // null.
        dto.setVentaFecha(rs.getTimestamp("ventaFecha"));
        dto.setVentaFechaPago(rs.getTimestamp("ventaFechaPago"));
        dto.setVentaTipo(rs.getString("ventaTipo"));
        dto.setVentaFolio(rs.getString("ventaFolio"));
        dto.setVentaRemision(rs.getBoolean("ventaRemision"));
        dto.setVentaStatus(rs.getString("ventaStatus"));
        // Both quantities stay null when there is no movement or virtual record to join, as
        // opposed to a zero quantity.
        dto.setMovimientoCantidad(rs.getBigDecimal("movimientoCantidad"));
        dto.setVirtualCantidad(rs.getBigDecimal("virtualCantidad"));
        return dto;
    }

    @Override
    public ProductoVentaConsultaDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
