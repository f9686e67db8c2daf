/*
 * Holds UMA values for one date range from desde to hasta, given as daily, monthly and annual
 * amounts.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UmaDto extends AbstractDto {
    int id;
    BigDecimal anual;
    LocalDate desde;
    BigDecimal diario;
    LocalDate hasta;
    BigDecimal mensual;
}
