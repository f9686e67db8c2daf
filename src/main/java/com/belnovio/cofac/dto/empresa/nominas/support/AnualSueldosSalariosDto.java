/*
 * Holds a numbered set of String, boolean and BigDecimal values plus four nested beans. It is the
 * root of a tree whose other nodes are the PagosPorSeparacion, Asimilados, PagosDelPatron and
 * IsrResumen beans. Every member has a getter and setter that store and return the value or
 * reference unchanged, with no checks, defaults or derived values. Because it implements
 * Serializable, the whole tree is written when an instance is serialized.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;

public class AnualSueldosSalariosDto implements Serializable {
    /**
     * The String fields _1 to _8 start null. Fields have no access modifier, so same-package code
     * can set them without the setters.
     */
    String _1;
    String _2;
    String _3;
    String _4;
    String _5;
    String _6;
    String _7;
    String _8;
    /**
     * The boolean fields, such as _9, _10 and _11, default to false and are read with is-prefixed
     * getters like is_9 rather than get_9.
     */
    boolean _9;
    boolean _10;
    boolean _11;
    /**
     * _12 is the first BigDecimal. It and the later amounts stay null until set, and
     * BigDecimal.equals is scale sensitive (2.5 differs from 2.50), so compare them with
     * compareTo.
     */
    BigDecimal _12;
    /**
     * The types do not follow a fixed pattern by number: _13 is boolean, _14 and _15 are String,
     * and _16 to _26 are BigDecimal.
     */
    boolean _13;
    String _14;
    String _15;
    BigDecimal _16;
    BigDecimal _17;
    BigDecimal _18;
    BigDecimal _19;
    BigDecimal _20;
    BigDecimal _21;
    BigDecimal _22;
    BigDecimal _23;
    BigDecimal _24;
    BigDecimal _25;
    BigDecimal _26;
    /**
     * _27, and _30 to _32 below, are further booleans that default to false.
     */
    boolean _27;
    BigDecimal _28;
    BigDecimal _29;
    boolean _30;
    boolean _31;
    boolean _32;
    /**
     * The nested beans start null and are held by reference. The getters return the stored
     * instance, so changing a field on the returned object changes this tree too, and a bean set
     * into two parents is shared by both.
     */
    AnualSueldosSalariosPagosPorSeparacionDto pagosPorSeparacion;
    AnualSueldosSalariosAsimiladosDto asimialdos;
    AnualSueldosSalariosPagosDelPatronDto pagosDelPatron;
    /**
     * Serializing this bean succeeds only if each non-null nested object is Serializable; the
     * Asimilados and IsrResumen types here implement it. With no declared serialVersionUID, any
     * change to the fields alters the id the JVM derives.
     */
    AnualSueldosSalariosIsrResumenDto isrResumen;

    public String get_1() {
        return this._1;
    }

    public void set_1(final String valor) {
        this._1 = valor;
    }

    public String get_2() {
        return this._2;
    }

    public void set_2(final String valor) {
        this._2 = valor;
    }

    public String get_3() {
        return this._3;
    }

    public void set_3(final String valor) {
        this._3 = valor;
    }

    public String get_4() {
        return this._4;
    }

    public void set_4(final String valor) {
        this._4 = valor;
    }

    public String get_5() {
        return this._5;
    }

    public void set_5(final String valor) {
        this._5 = valor;
    }

    public String get_6() {
        return this._6;
    }

    public void set_6(final String valor) {
        this._6 = valor;
    }

    public String get_7() {
        return this._7;
    }

    public void set_7(final String valor) {
        this._7 = valor;
    }

    public String get_8() {
        return this._8;
    }

    public void set_8(final String valor) {
        this._8 = valor;
    }

    public boolean is_9() {
        return this._9;
    }

    public void set_9(final boolean valor) {
        this._9 = valor;
    }

    public boolean is_10() {
        return this._10;
    }

    public void set_10(final boolean valor) {
        this._10 = valor;
    }

    public boolean is_11() {
        return this._11;
    }

    public void set_11(final boolean valor) {
        this._11 = valor;
    }

    public BigDecimal get_12() {
        return this._12;
    }

    public void set_12(final BigDecimal valor) {
        this._12 = valor;
    }

    public boolean is_13() {
        return this._13;
    }

    public void set_13(final boolean valor) {
        this._13 = valor;
    }

    public String get_14() {
        return this._14;
    }

    public void set_14(final String valor) {
        this._14 = valor;
    }

    public String get_15() {
        return this._15;
    }

    public void set_15(final String valor) {
        this._15 = valor;
    }

    public BigDecimal get_16() {
        return this._16;
    }

    public void set_16(final BigDecimal valor) {
        this._16 = valor;
    }

    public BigDecimal get_17() {
        return this._17;
    }

    public void set_17(final BigDecimal valor) {
        this._17 = valor;
    }

    public BigDecimal get_18() {
        return this._18;
    }

    public void set_18(final BigDecimal valor) {
        this._18 = valor;
    }

    public BigDecimal get_19() {
        return this._19;
    }

    public void set_19(final BigDecimal valor) {
        this._19 = valor;
    }

    public BigDecimal get_20() {
        return this._20;
    }

    public void set_20(final BigDecimal valor) {
        this._20 = valor;
    }

    public BigDecimal get_21() {
        return this._21;
    }

    public void set_21(final BigDecimal valor) {
        this._21 = valor;
    }

    public BigDecimal get_22() {
        return this._22;
    }

    public void set_22(final BigDecimal valor) {
        this._22 = valor;
    }

    public BigDecimal get_23() {
        return this._23;
    }

    public void set_23(final BigDecimal valor) {
        this._23 = valor;
    }

    public BigDecimal get_24() {
        return this._24;
    }

    public void set_24(final BigDecimal valor) {
        this._24 = valor;
    }

    public BigDecimal get_25() {
        return this._25;
    }

    public void set_25(final BigDecimal valor) {
        this._25 = valor;
    }

    public BigDecimal get_26() {
        return this._26;
    }

    public void set_26(final BigDecimal valor) {
        this._26 = valor;
    }

    public boolean is_27() {
        return this._27;
    }

    public void set_27(final boolean valor) {
        this._27 = valor;
    }

    public BigDecimal get_28() {
        return this._28;
    }

    public void set_28(final BigDecimal valor) {
        this._28 = valor;
    }

    public BigDecimal get_29() {
        return this._29;
    }

    public void set_29(final BigDecimal valor) {
        this._29 = valor;
    }

    public boolean is_30() {
        return this._30;
    }

    public void set_30(final boolean valor) {
        this._30 = valor;
    }

    public boolean is_31() {
        return this._31;
    }

    public void set_31(final boolean valor) {
        this._31 = valor;
    }

    public boolean is_32() {
        return this._32;
    }

    public void set_32(final boolean valor) {
        this._32 = valor;
    }

    /**
     * Returns the held nested instance itself, possibly null, so callers that read its fields must
     * check for null first.
     */
    public AnualSueldosSalariosPagosPorSeparacionDto getPagosPorSeparacion() {
        return this.pagosPorSeparacion;
    }

    public void setPagosPorSeparacion(final AnualSueldosSalariosPagosPorSeparacionDto pagosPorSeparacion) {
        this.pagosPorSeparacion = pagosPorSeparacion;
    }

    public AnualSueldosSalariosAsimiladosDto getAsimialdos() {
        return this.asimialdos;
    }

    public void setAsimialdos(final AnualSueldosSalariosAsimiladosDto asimialdos) {
        this.asimialdos = asimialdos;
    }

    public AnualSueldosSalariosPagosDelPatronDto getPagosDelPatron() {
        return this.pagosDelPatron;
    }

    public void setPagosDelPatron(final AnualSueldosSalariosPagosDelPatronDto pagosDelPatron) {
        this.pagosDelPatron = pagosDelPatron;
    }

    public AnualSueldosSalariosIsrResumenDto getIsrResumen() {
        return this.isrResumen;
    }

    public void setIsrResumen(final AnualSueldosSalariosIsrResumenDto isrResumen) {
        this.isrResumen = isrResumen;
    }
}
