/*
 * Mutable record of a payroll concept's keys, SAT descriptions and flags; unset booleans read as
 * false.
 */
package com.belnovio.cofac.dto.common;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConceptoNominaDto extends AbstractDto {
    int id;
    boolean capturable;
    String clave;
    String descripcion;
    String extra;
    String satClave;
    String satDescripcion;
    String tipo;
    boolean virtual;
}
