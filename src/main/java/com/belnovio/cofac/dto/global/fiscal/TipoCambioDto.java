/*
 * Carries the factor of one divisa on one fecha, as a transfer object whose accessors Lombok
 * generates.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TipoCambioDto extends AbstractDto {
    int id;
    String divisa;
    BigDecimal factor;
    LocalDate fecha;
}
