/*
 * Pairs an employee's current antiguedad and diasVacaciones with the nueva values and a
 * nuevoFactor, alongside empresa and aniversario data.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmpleadoEventoDtoSupport implements Serializable {
    int id;
    int antiguedad;
    int diasVacaciones;
    String empleado;
    String empresa;
    String empresaRfc;
    LocalDate fechaAniversario;
    LocalDate fechaIngreso;
    int nuevaAntiguedad;
    int nuevoDiasVacaciones;
    BigDecimal nuevoFactor;
    int numero;
}
