/*
 * Holds a SAT right-of-way entry: key, right, its two endpoints, grantor or receiver,
 * concessionaire and validity dates.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DerechosDePasoSatDto implements Serializable {
    String clave;
    String concesionario;
    String derecho;
    String entre;
    String hasta;
    LocalDate inicioVigencia;
    String otorgaRecibe;
    LocalDate terminoVigencia;
}
