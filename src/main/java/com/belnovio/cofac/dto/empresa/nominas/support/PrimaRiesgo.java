/*
 * Holds a prima for one anio with an optional desde to hasta span.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrimaRiesgo implements Serializable, Comparable<PrimaRiesgo> {
    int anio;
    Date desde;
    Date hasta;
    BigDecimal prima;

    /**
     * Sets only anio and prima; desde and hasta stay null.
     */
    public PrimaRiesgo(int anio, BigDecimal prima) {
        this.anio = anio;
        this.prima = prima;
    }

    @Override
    public int compareTo(PrimaRiesgo other) {
        return Integer.compare(anio, other.anio);
    }
}
