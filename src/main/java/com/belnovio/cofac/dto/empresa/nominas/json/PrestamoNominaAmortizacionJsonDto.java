/*
 * Holds one amortization row with numero, saldoInicial, capital, interes and saldoActual.
 */
package com.belnovio.cofac.dto.empresa.nominas.json;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrestamoNominaAmortizacionJsonDto implements Serializable {
    BigDecimal capital;
    BigDecimal interes;
    int numero;
    BigDecimal saldoActual;
    BigDecimal saldoInicial;

    public PrestamoNominaAmortizacionJsonDto() {
    }

    /**
     * Arguments come in row order, not field declaration order; the four BigDecimal parameters
     * share a type, so swapped arguments still compile.
     */
    public PrestamoNominaAmortizacionJsonDto(int numero, BigDecimal saldoInicial, BigDecimal capital, BigDecimal interes, BigDecimal saldoActual) {
        this.numero = numero;
        this.saldoInicial = saldoInicial;
        this.capital = capital;
        this.interes = interes;
        this.saldoActual = saldoActual;
    }
}
