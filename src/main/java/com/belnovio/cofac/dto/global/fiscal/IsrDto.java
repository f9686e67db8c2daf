/*
 * Exposes, read-only, the four values of one range row: both limits, the fixed amount and the
 * percentage over the excess.
 */
package com.belnovio.cofac.dto.global.fiscal;

import java.math.BigDecimal;

public interface IsrDto {

    BigDecimal getCuotaFija();

    BigDecimal getLimiteInferior();

    BigDecimal getLimiteSuperior();

    BigDecimal getPorcentajeExcedente();

}
