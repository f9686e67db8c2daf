/*
 * Maps one virtual movement row, joined with product, entity and warehouse details, into a
 * ProductoMovimientoVirtualDto by reading twenty-four columns by label. Besides costo and cantidad
 * it carries consumido, entregado, devuelto and diff as separate decimal columns, and nothing is
 * derived here. mapRow delegates to mapToProductoMovimientoVirtual.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class ProductoMovimientoVirtualRowMapper implements RowMapper<ProductoMovimientoVirtualDto> {

    @lombok.SneakyThrows
    public ProductoMovimientoVirtualDto mapToProductoMovimientoVirtual(ResultSet rs, int rowNum) {
        ProductoMovimientoVirtualDto dto = new ProductoMovimientoVirtualDto();
        dto.setId(rs.getInt("id"));
        dto.setProductoId(rs.getInt("productoId"));
        dto.setProductoCodigo(rs.getString("productoCodigo"));
        dto.setProductoUnidad(rs.getString("productoUnidad"));
        dto.setProductoDescripcion(rs.getString("productoDescripcion"));
        dto.setProductoTipo(rs.getString("productoTipo"));
        dto.setProductoCategoria(rs.getString("productoCategoria"));
        dto.setProductoSeccion(rs.getString("productoSeccion"));
        dto.setProductoFamilia(rs.getString("productoFamilia"));
        // entidadId, almacenId and ventaCajaId read 0 when NULL.
        dto.setEntidadId(rs.getInt("entidadId"));
        dto.setEntidadAtributos(rs.getString("entidadAtributos"));
        dto.setEntidadDescripcion(rs.getString("entidadDescripcion"));
        dto.setAlmacenId(rs.getInt("almacenId"));
        dto.setAlmacen(rs.getString("almacen"));
        dto.setVentaCajaId(rs.getInt("ventaCajaId"));
        dto.setPersona(rs.getString("persona"));
        dto.setFecha(rs.getTimestamp("fecha"));
        dto.setCosto(rs.getBigDecimal("costo"));
        dto.setCantidad(rs.getBigDecimal("cantidad"));
        // These amounts are copied as read, and each is null when its column is NULL.
        dto.setConsumido(rs.getBigDecimal("consumido"));
        dto.setEntregado(rs.getBigDecimal("entregado"));
        dto.setDevuelto(rs.getBigDecimal("devuelto"));
        dto.setObservaciones(rs.getString("observaciones"));
        // diff is not recomputed from cantidad, consumido, entregado or devuelto; it holds
        // whatever the query returned, so the figures agree only if the query keeps them so.
        dto.setDiff(rs.getBigDecimal("diff"));
        return dto;
    }

    @Override
    public ProductoMovimientoVirtualDto mapRow(ResultSet rs, int rowNum) {
        return mapToProductoMovimientoVirtual(rs, rowNum);
    }
}
