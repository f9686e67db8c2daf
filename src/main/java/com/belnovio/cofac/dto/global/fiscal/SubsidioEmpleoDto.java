/*
 * Mutable row of a range table for each anio and periodicidad, pairing a subsidio with the range
 * from limiteInferior to limiteSuperior.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubsidioEmpleoDto extends AbstractDto {
    int id;
    int anio;
    BigDecimal limiteInferior;
    BigDecimal limiteSuperior;
    String periodicidad;
    BigDecimal subsidio;
}
