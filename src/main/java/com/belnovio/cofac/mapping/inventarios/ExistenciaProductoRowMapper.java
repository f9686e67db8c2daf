/*
 * Flattens a row that joins a product with its category, supplier, entity, warehouse and stock
 * figures into one ExistenciaProductoDto. Each value is read by column label, so the query must
 * supply all twenty-one labels. A missing one surfaces as an unchecked SQLException through
 * SneakyThrows. mapRow delegates to mapToExistenciaProducto.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class ExistenciaProductoRowMapper implements RowMapper<ExistenciaProductoDto> {

    @lombok.SneakyThrows
    public ExistenciaProductoDto mapToExistenciaProducto(ResultSet rs, int rowNum) {
        ExistenciaProductoDto dto = new ExistenciaProductoDto();
        dto.setId(rs.getInt("id"));
        dto.setCodigo(rs.getString("codigo"));
        dto.setCodigoInterno(rs.getString("codigoInterno"));
        dto.setUnidad(rs.getString("unidad"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setCategoriaId(rs.getInt("categoriaId"));
        dto.setCategoria(rs.getString("categoria"));
        dto.setSeccion(rs.getString("seccion"));
        dto.setFamilia(rs.getString("familia"));
        dto.setProveedorId(rs.getInt("proveedorId"));
        dto.setProveedor(rs.getString("proveedor"));
        // minimo and maximo are BigDecimal and stay null when the column is NULL, unlike the int
        // ids, which become 0.
        dto.setMinimo(rs.getBigDecimal("minimo"));
        dto.setMaximo(rs.getBigDecimal("maximo"));
        dto.setPareto(rs.getString("pareto"));
        // existenciaId, entidadId and almacenId read 0 when NULL, so here a 0 cannot be told apart
        // from a stored zero id.
        dto.setExistenciaId(rs.getInt("existenciaId"));
        dto.setEntidadId(rs.getInt("entidadId"));
        dto.setEntidad(rs.getString("entidad"));
        dto.setAlmacenId(rs.getInt("almacenId"));
        dto.setAlmacen(rs.getString("almacen"));
        dto.setUbicacion(rs.getString("ubicacion"));
        // existencia keeps its exact decimal value; a NULL quantity arrives as null, not zero.
        dto.setExistencia(rs.getBigDecimal("existencia"));
        return dto;
    }

    @Override
    public ExistenciaProductoDto mapRow(ResultSet rs, int rowNum) {
        return mapToExistenciaProducto(rs, rowNum);
    }
}
