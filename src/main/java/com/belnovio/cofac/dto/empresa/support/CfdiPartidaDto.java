/*
 * Holds one cfdi line with cantidad, costoUnitario, descuento and importe; taxes come both as the
 * impuestos String and as impuestosMap, and nothing here keeps the two in step.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CfdiPartidaDto extends AbstractDto {
    int id;
    BigDecimal cantidad;
    String codigo;
    String codigoSat;
    BigDecimal costoUnitario;
    String descripcion;
    BigDecimal descuento;
    BigDecimal importe;
    String impuestos;
    Map<String, BigDecimal> impuestosMap;
    String objetoImpuesto;
    String unidad;
    String unidadSat;
}
