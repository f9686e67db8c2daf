/*
 * Turns one JDBC result row of a product sale summary into a ProductoVentaDto, copying product
 * identifiers, sale type, entity, quantity and total; the sale timestamp is read only when the
 * mapper was built with withFecha.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class ProductoVentaRowMapper implements RowMapper<ProductoVentaDto> {
    /**
     * When false, the query need not select a fecha column, and ventaFecha is left unset.
     */
    final boolean withFecha;
    final VentaServiceImpl owner;

    ProductoVentaRowMapper(final VentaServiceImpl owner, final boolean withFecha) {
        this.owner = owner;
        this.withFecha = withFecha;
    }

    @Override
    public ProductoVentaDto mapRow(final ResultSet resultSet, final int i) throws SQLException {
        final ProductoVentaDto dto = new ProductoVentaDto();
        dto.setProductoId(resultSet.getInt("id"));
        dto.setProductoCodigo(resultSet.getString("codigo"));
        dto.setProductoCodigoInterno(resultSet.getString("codigointerno"));
        dto.setProductoDescripcion(resultSet.getString("descripcion"));
        dto.setVentaTipo(resultSet.getString("tipo"));
        dto.setEntidadDescripcion(resultSet.getString("entidad"));
        // Amounts are read as BigDecimal, so quantities and totals keep their exact decimal scale.
        dto.setCantidad(resultSet.getBigDecimal("cantidad"));
        dto.setTotal(resultSet.getBigDecimal("total"));
        if (withFecha) {
            dto.setVentaFecha(resultSet.getTimestamp("fecha"));
        }
        return dto;
    }


}
