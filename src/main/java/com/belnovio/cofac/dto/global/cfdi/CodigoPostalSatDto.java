/*
 * Holds a SAT postal code with its state, municipality and locality keys and three integer fields.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CodigoPostalSatDto implements Serializable {
    String claveEstado;
    String claveLocalidad;
    String claveMunicipio;
    String codigo;
    int dhi;
    int dhv;
    int eff;
}
