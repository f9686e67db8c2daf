/*
 * Holds a SAT hazardous material entry: key, description, class, technical name, secondary hazard
 * and validity dates.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MaterialPeligrosoSatDto implements Serializable {
    String clase;
    String clave;
    String descripcion;
    LocalDate inicioVigencia;
    String nombreTecnico;
    String peligroSecundario;
    LocalDate terminoVigencia;
}
