/*
 * Describes a currency. equals and hashCode use only codigo, so instances with the same code match
 * in sets and maps whatever their other fields hold.
 */
package com.belnovio.cofac.dto.global;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(of = "codigo")
public class MonedaDto implements Serializable {
    String alias;
    String codigo;
    String decimales;
    String enteros;
    int noDecimales;
    BigDecimal variacion;
}
