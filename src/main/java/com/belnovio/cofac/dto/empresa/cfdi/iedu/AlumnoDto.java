/*
 * Student linked to a persona through personaId, with name parts, CURP, birth date, birth state
 * and sexo.
 */
package com.belnovio.cofac.dto.empresa.cfdi.iedu;

import com.belnovio.common.dto.AbstractDto;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AlumnoDto extends AbstractDto {
    int id;
    String curp;
    String estadoNacimiento;
    Date fechaNacimiento;
    String materno;
    String nombre;
    String paterno;
    int personaId;
    String sexo;
}
