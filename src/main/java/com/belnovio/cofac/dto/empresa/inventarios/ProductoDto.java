/*
 * Holds one product's catalog data: codes, purchase and sale costs, category, attribute group,
 * proveedor and image references, inventory flags and tax settings.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoDto extends AbstractDto {
    int id;
    int categoriaId;
    String categoriaNombre;
    String codigo;
    String codigoInterno;
    String codigoSat;
    boolean congelaEntradas;
    boolean congelaSalidas;
    BigDecimal costoCompra;
    BigDecimal costoVenta;
    String descripcion;
    boolean deshabilitado;
    String extra;
    String familia;
    String grupoAtributos;
    int grupoId;
    String grupoNombre;
    int imagenId;
    String imagenNombre;
    /**
     * Maps a tax key to whether it applies; the map is null until set, and a missing key makes get
     * return null rather than false.
     */
    Map<String, Boolean> impuestosMap;
    boolean incluyeImpuestos;
    boolean inventario;
    BigDecimal maximo;
    String metodoInventario;
    BigDecimal minimo;
    boolean noSeVende;
    String pareto;
    boolean perecedero;
    int proveedorId;
    String proveedorNombre;
    String proveedorRfc;
    String seccion;
    String tipo;
    String unidad;
    String unidadSat;
}
