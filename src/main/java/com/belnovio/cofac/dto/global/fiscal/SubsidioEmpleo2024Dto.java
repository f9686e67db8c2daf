/*
 * Carries a porcientoUma and a topeMensual for one anio and the date range desde to hasta; Lombok
 * generates the accessors, and nothing relates the two values.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubsidioEmpleo2024Dto extends AbstractDto {
    int id;
    int anio;
    LocalDate desde;
    LocalDate hasta;
    BigDecimal porcientoUma;
    BigDecimal topeMensual;
}
