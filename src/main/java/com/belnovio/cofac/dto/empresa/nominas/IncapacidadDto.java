/*
 * Holds one incapacidad tied to a nominaId, with dias, tipo and a BigDecimal descuento.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IncapacidadDto extends AbstractDto {
    int id;
    BigDecimal descuento;
    int dias;
    int nominaId;
    String tipo;
}
