/*
 * Holds a SAT neighborhood entry by key, postal code and name.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ColoniaSatDto implements Serializable {
    String clave;
    String codigoPostal;
    String nombre;
}
