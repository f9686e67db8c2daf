/*
 * Carries an inpc value for the date range desde to hasta; Lombok generates the accessors, and
 * nothing checks that desde precedes hasta.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InpcDto extends AbstractDto {
    int id;
    LocalDate desde;
    LocalDate hasta;
    BigDecimal inpc;
}
