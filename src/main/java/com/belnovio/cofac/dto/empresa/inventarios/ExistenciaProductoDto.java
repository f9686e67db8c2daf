/*
 * Flattens one product-per-almacen row: existencia with minimo and maximo, the existenciaId, and
 * ids paired with names for almacen, categoria, entidad and proveedor.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExistenciaProductoDto extends AbstractDto {
    int id;
    String almacen;
    int almacenId;
    String categoria;
    int categoriaId;
    String codigo;
    String codigoInterno;
    String descripcion;
    String entidad;
    int entidadId;
    BigDecimal existencia;
    int existenciaId;
    String familia;
    BigDecimal maximo;
    BigDecimal minimo;
    String pareto;
    String proveedor;
    int proveedorId;
    String seccion;
    String ubicacion;
    String unidad;
}
