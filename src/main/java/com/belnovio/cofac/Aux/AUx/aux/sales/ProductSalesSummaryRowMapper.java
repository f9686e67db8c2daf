/*
 * Turns each row of a product sales summary query into one ProductoVentaDto, reading columns by
 * name. Spring's JdbcTemplate calls mapRow once per row, and the date column is read or skipped
 * according to the flag given at construction.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

/**
 * The column names read here must match those selected by the query.
 */
class ProductSalesSummaryRowMapper implements RowMapper<ProductoVentaDto> {
    final boolean includeFecha;
    final SaleServiceImpl service;

    ProductSalesSummaryRowMapper(SaleServiceImpl service, boolean includeFecha) {
        this.service = service;
        this.includeFecha = includeFecha;
    }

    /**
     * SneakyThrows lets the SQLException from any getter escape as is, so a missing or misnamed
     * column aborts the whole query.
     */
    @Override
    @SneakyThrows
    public ProductoVentaDto mapRow(ResultSet rs, int rowNum) {
        ProductoVentaDto row = new ProductoVentaDto();

        // getInt returns 0 for a SQL NULL, so an absent id cannot be told apart from zero here.
        row.setProductoId(rs.getInt("id"));
        row.setProductoCodigo(rs.getString("codigo"));
        row.setProductoCodigoInterno(rs.getString("codigointerno"));
        row.setProductoDescripcion(rs.getString("descripcion"));
        row.setVentaTipo(rs.getString("tipo"));
        row.setEntidadDescripcion(rs.getString("entidad"));
        row.setCantidad(rs.getBigDecimal("cantidad"));
        row.setTotal(rs.getBigDecimal("total"));
        // fecha is read only when includeFecha is set, so queries without that column must pass
        // false.
        if(includeFecha){
            row.setVentaFecha(rs.getTimestamp("fecha"));
        }

        return row;
    }
}
