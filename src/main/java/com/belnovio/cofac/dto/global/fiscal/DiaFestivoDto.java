/*
 * Carries a date and its motivo for one empresaId, with Lombok generating getters and setters for
 * every field.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DiaFestivoDto extends AbstractDto {
    int id;
    int empresaId;
    LocalDate fecha;
    String motivo;
}
