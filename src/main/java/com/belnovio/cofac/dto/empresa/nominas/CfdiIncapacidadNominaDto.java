/*
 * Holds one incapacidad for an empleadoId within a calculoId, with dias, tipo and a BigDecimal
 * descuento.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CfdiIncapacidadNominaDto extends AbstractDto {
    int id;
    int calculoId;
    BigDecimal descuento;
    int dias;
    int empleadoId;
    String tipo;
}
