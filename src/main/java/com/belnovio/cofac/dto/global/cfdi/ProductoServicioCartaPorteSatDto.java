/*
 * Holds a SAT product or service entry for carta porte, with hazard and similar-terms strings and
 * validity start and end dates.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoServicioCartaPorteSatDto implements Serializable {
    String clave;
    String descripcion;
    LocalDate inicioVigencia;
    String peligroso;
    String similares;
    LocalDate terminoVigencia;
}
