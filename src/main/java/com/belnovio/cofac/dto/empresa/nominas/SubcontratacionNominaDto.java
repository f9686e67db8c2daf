/*
 * Holds one subcontratacion record for an employee: the empresa, its rfc, the actividad and a
 * desde to hasta span held as LocalDateTime.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.time.LocalDateTime;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubcontratacionNominaDto extends AbstractDto {
    int id;
    String actividad;
    LocalDateTime desde;
    int empleadoId;
    int empleadoNumero;
    String empleadoPeriodicidad;
    String empresa;
    LocalDateTime hasta;
    int personaId;
    String personaNombre;
    String rfc;
}
