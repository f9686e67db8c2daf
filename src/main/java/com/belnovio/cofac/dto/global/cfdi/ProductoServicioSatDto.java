/*
 * Holds a SAT product or service entry with similar terms. Its validity dates use java.util.Date,
 * not LocalDate.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoServicioSatDto implements Serializable {
    String clave;
    String descripcion;
    Date inicioVigencia;
    String similares;
    Date terminoVigencia;
}
