/*
 * Records extra horas for one empleadoId on a LocalDate fecha; it implements Serializable directly
 * rather than extending AbstractDto.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TiempoExtraDto implements Serializable {
    int id;
    int empleadoId;
    LocalDate fecha;
    BigDecimal horas;
}
