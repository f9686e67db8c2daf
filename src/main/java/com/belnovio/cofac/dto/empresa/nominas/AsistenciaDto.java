/*
 * Records one asistencia entry: a tipo for an empleadoId on a LocalDate fecha.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AsistenciaDto extends AbstractDto {
    int id;
    int empleadoId;
    LocalDate fecha;
    String tipo;
}
