/*
 * Holds a SAT municipality entry by key, description and state.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MunicipioSatDto implements Serializable {
    String clave;
    String descripcion;
    String estado;
}
