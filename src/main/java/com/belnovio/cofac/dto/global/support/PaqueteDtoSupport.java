/*
 * Serializable holder of a numero, descripcion, instalacion date and timbres count, with Lombok
 * accessors.
 */
package com.belnovio.cofac.dto.global.support;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PaqueteDtoSupport implements Serializable {
    String descripcion;
    LocalDate instalacion;
    String numero;
    int timbres;
}
