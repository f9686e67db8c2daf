/*
 * Holds a SAT weight unit entry: key, name, description, symbol, a bandera string and validity
 * dates.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UnidadPesoSatDto implements Serializable {
    String bandera;
    String clave;
    String descripcion;
    LocalDate inicioVigencia;
    String nombre;
    String simbolo;
    LocalDate terminoVigencia;
}
