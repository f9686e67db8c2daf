/*
 * Holds the balance of one named entity: initial balance, entries, exits, current balance and an
 * information string. Instances sort by name.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class SaldoDtoSupport implements Serializable, Comparable<SaldoDtoSupport> {
    Integer id;
    String entidad;
    BigDecimal entradas;
    String informacion;
    String nombre;
    BigDecimal saldoActual;
    BigDecimal saldoInicial;
    BigDecimal salidas;

    public SaldoDtoSupport(Integer id, String nombre, String entidad) {
        this.id = id;
        this.nombre = nombre;
        this.entidad = entidad;
    }

    /**
     * StringUtils.compare ranks a null name below any text, so sorting null, "Beta", "Alpha" gives
     * null, "Alpha", "Beta". A null other throws NullPointerException.
     */
    @Override
    public int compareTo(SaldoDtoSupport other) {
        return StringUtils.compare(nombre, other.nombre);
    }
}
