/*
 * Pairs a capital amount with an interes amount; the constructor takes capital first, and since
 * both are BigDecimal, swapped arguments still compile.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PagoCapitalInteresSupport implements Serializable {
    BigDecimal capital;
    BigDecimal interes;

    public PagoCapitalInteresSupport(BigDecimal capital, BigDecimal interes) {
        this.capital = capital;
        this.interes = interes;
    }
}
