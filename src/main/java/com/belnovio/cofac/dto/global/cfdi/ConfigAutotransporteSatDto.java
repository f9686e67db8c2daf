/*
 * Holds a SAT truck configuration entry: key, description, axles, tires, trailer field and
 * validity start and end dates.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigAutotransporteSatDto implements Serializable {
    String clave;
    String descripcion;
    String ejes;
    LocalDate inicioVigencia;
    String llantas;
    String remolque;
    LocalDate terminoVigencia;
}
