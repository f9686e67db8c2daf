/*
 * Holds one deduccion with separate gravado and exento importes, its clave and satClave, and links
 * by ingresoId and nominaId.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeduccionDto extends AbstractDto {
    int id;
    String clave;
    String descripcion;
    BigDecimal importeExento;
    BigDecimal importeGravado;
    int ingresoId;
    int nominaId;
    String satClave;
}
