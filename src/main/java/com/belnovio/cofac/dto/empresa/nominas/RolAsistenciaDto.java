/*
 * Holds one rol entry for an empleadoId on a fecha: BigDecimal horas and a descanso flag.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RolAsistenciaDto extends AbstractDto {
    int id;
    boolean descanso;
    int empleadoId;
    LocalDate fecha;
    BigDecimal horas;
}
