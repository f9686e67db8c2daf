/*
 * Maps a product row, joined with its category, attribute group, supplier and image names, into a
 * ProductoDto from thirty-four columns, each read by label. mapRow delegates to mapToProducto. A
 * missing label surfaces as an unchecked SQLException through SneakyThrows.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class ProductoRowMapper implements RowMapper<ProductoDto> {

    @lombok.SneakyThrows
    public ProductoDto mapToProducto(ResultSet rs, int rowNum) {
        ProductoDto dto = new ProductoDto();
        dto.setId(rs.getInt("id"));
        dto.setCodigoSat(rs.getString("codigoSat"));
        dto.setUnidadSat(rs.getString("unidadSat"));
        dto.setCodigo(rs.getString("codigo"));
        dto.setCodigoInterno(rs.getString("codigoInterno"));
        dto.setUnidad(rs.getString("unidad"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setTipo(rs.getString("tipo"));
        // categoriaId, grupoId, proveedorId and imagenId use getInt, so a NULL id reads 0 while
        // the matching name column reads null.
        dto.setCategoriaId(rs.getInt("categoriaId"));
        dto.setCategoriaNombre(rs.getString("categoriaNombre"));
        dto.setGrupoId(rs.getInt("grupoId"));
        dto.setGrupoNombre(rs.getString("grupoNombre"));
        // grupoAtributos is kept as a raw string without parsing.
        dto.setGrupoAtributos(rs.getString("grupoAtributos"));
        dto.setProveedorId(rs.getInt("proveedorId"));
        dto.setProveedorNombre(rs.getString("proveedorNombre"));
        dto.setProveedorRfc(rs.getString("proveedorRfc"));
        dto.setSeccion(rs.getString("seccion"));
        dto.setFamilia(rs.getString("familia"));
        // minimo and maximo keep exact decimals and are null when NULL.
        dto.setMinimo(rs.getBigDecimal("minimo"));
        dto.setMaximo(rs.getBigDecimal("maximo"));
        // nosevende, congelaentradas and congelasalidas are lowercase labels, unlike the camelCase
        // ones. JDBC label lookup ignores case, so only the spelling has to match the query. Every
        // boolean here reads false on NULL.
        dto.setNoSeVende(rs.getBoolean("nosevende"));
        dto.setInventario(rs.getBoolean("inventario"));
        dto.setPerecedero(rs.getBoolean("perecedero"));
        // costoCompra and costoVenta keep exact decimals and are null when NULL; the
        // incluyeImpuestos flag beside them reads false on NULL.
        dto.setCostoCompra(rs.getBigDecimal("costoCompra"));
        dto.setCostoVenta(rs.getBigDecimal("costoVenta"));
        dto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        dto.setIncluyeImpuestos(rs.getBoolean("incluyeImpuestos"));
        dto.setMetodoInventario(rs.getString("metodoInventario"));
        dto.setPareto(rs.getString("pareto"));
        // extra is kept as a raw string without parsing.
        dto.setExtra(rs.getString("extra"));
        dto.setImagenId(rs.getInt("imagenId"));
        dto.setImagenNombre(rs.getString("imagenNombre"));
        dto.setCongelaEntradas(rs.getBoolean("congelaentradas"));
        dto.setCongelaSalidas(rs.getBoolean("congelasalidas"));
        return dto;
    }

    @Override
    public ProductoDto mapRow(ResultSet rs, int rowNum) {
        return mapToProducto(rs, rowNum);
    }
}
