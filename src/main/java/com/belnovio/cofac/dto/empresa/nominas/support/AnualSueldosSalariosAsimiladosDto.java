/*
 * Holds seven numbered values, six BigDecimal and one boolean, each read and written through an
 * accessor named after its field. It is nested inside AnualSueldosSalariosDto.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;

public class AnualSueldosSalariosAsimiladosDto implements Serializable {
    /**
     * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding or
     * renaming a field changes it, and previously serialized forms no longer load.
     */
    BigDecimal _51;
    BigDecimal _52;
    /**
     * The only primitive here, so it defaults to false rather than null. It is read with is_53,
     * following the bean convention.
     */
    boolean _53;
    BigDecimal _54;
    BigDecimal _55;
    BigDecimal _56;
    BigDecimal _57;

    public BigDecimal get_51() {
        return this._51;
    }

    public void set_51(final BigDecimal valor) {
        this._51 = valor;
    }

    public BigDecimal get_52() {
        return this._52;
    }

    public void set_52(final BigDecimal valor) {
        this._52 = valor;
    }

    public boolean is_53() {
        return this._53;
    }

    public void set_53(final boolean valor) {
        this._53 = valor;
    }

    public BigDecimal get_54() {
        return this._54;
    }

    public void set_54(final BigDecimal valor) {
        this._54 = valor;
    }

    public BigDecimal get_55() {
        return this._55;
    }

    public void set_55(final BigDecimal valor) {
        this._55 = valor;
    }

    public BigDecimal get_56() {
        return this._56;
    }

    public void set_56(final BigDecimal valor) {
        this._56 = valor;
    }

    public BigDecimal get_57() {
        return this._57;
    }

    public void set_57(final BigDecimal valor) {
        this._57 = valor;
    }
}
