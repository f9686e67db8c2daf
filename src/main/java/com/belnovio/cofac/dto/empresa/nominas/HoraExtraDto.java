/*
 * Holds extra-hour data tied to a nominaId: dias, horas, tipo and importe, with no derived values.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HoraExtraDto implements Serializable {
    int id;
    int dias;
    int horas;
    BigDecimal importe;
    int nominaId;
    String tipo;
}
