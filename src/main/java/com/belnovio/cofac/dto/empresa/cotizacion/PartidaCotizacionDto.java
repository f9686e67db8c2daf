/*
 * Holds one cotizacion line with cantidad, precio, descuento, importe and total as BigDecimal;
 * none is derived here, so each holds whatever the caller set.
 */
package com.belnovio.cofac.dto.empresa.cotizacion;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PartidaCotizacionDto extends AbstractDto {
    int id;
    BigDecimal cantidad;
    String codigo;
    String comentarios;
    String descripcion;
    BigDecimal descuento;
    BigDecimal importe;
    String impuestosJson;
    BigDecimal precio;
    BigDecimal total;
    String unidad;
}
