/*
 * Carries a single valor with its id; Lombok generates the getter and setter.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UmiDto extends AbstractDto {
    int id;
    BigDecimal valor;
}
