/*
 * Holds a SAT station entry: key, transport key, description, IATA designator, rail line,
 * nationality and validity dates.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EstacionSatDto implements Serializable {
    String clave;
    String claveTransporte;
    String descripcion;
    String designadorIata;
    LocalDate inicioVigencia;
    String lineaFerrea;
    String nacionalidad;
    LocalDate terminoVigencia;
}
