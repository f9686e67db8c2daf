/*
 * Holds eight numbered BigDecimal values, _127 to _134, each behind a getter and setter that store
 * and return it unchanged. It is referenced as the isrResumen member of AnualSueldosSalariosDto.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;

public class AnualSueldosSalariosIsrResumenDto implements Serializable {
    /**
     * All eight start null, and nothing here derives one from another, so any totals must be
     * computed and set by the caller. Serializable is implemented without a serialVersionUID, so
     * field changes alter the id the JVM derives.
     */
    BigDecimal _127;
    BigDecimal _128;
    BigDecimal _129;
    BigDecimal _130;
    BigDecimal _131;
    BigDecimal _132;
    BigDecimal _133;
    BigDecimal _134;

    public BigDecimal get_127() {
        return this._127;
    }

    public void set_127(final BigDecimal valor) {
        this._127 = valor;
    }

    public BigDecimal get_128() {
        return this._128;
    }

    public void set_128(final BigDecimal valor) {
        this._128 = valor;
    }

    public BigDecimal get_129() {
        return this._129;
    }

    public void set_129(final BigDecimal valor) {
        this._129 = valor;
    }

    public BigDecimal get_130() {
        return this._130;
    }

    public void set_130(final BigDecimal valor) {
        this._130 = valor;
    }

    public BigDecimal get_131() {
        return this._131;
    }

    public void set_131(final BigDecimal valor) {
        this._131 = valor;
    }

    public BigDecimal get_132() {
        return this._132;
    }

    public void set_132(final BigDecimal valor) {
        this._132 = valor;
    }

    public BigDecimal get_133() {
        return this._133;
    }

    public void set_133(final BigDecimal valor) {
        this._133 = valor;
    }

    public BigDecimal get_134() {
        return this._134;
    }

    public void set_134(final BigDecimal valor) {
        this._134 = valor;
    }
}
