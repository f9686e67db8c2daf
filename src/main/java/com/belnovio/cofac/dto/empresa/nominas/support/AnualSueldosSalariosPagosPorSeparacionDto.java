/*
 * Holds eighteen nullable BigDecimal amounts in fields numbered 33 to 50, each with a plain getter
 * and setter and no logic, in the same form as the class that covers 58 to 126. Values are stored
 * and returned as given, and an unset field reads as null rather than zero.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable with no serialVersionUID declared, so changing the set of fields changes the
 * derived identifier and prevents reading instances serialized earlier.
 */
public class AnualSueldosSalariosPagosPorSeparacionDto implements Serializable {

    /**
     * _33 is set apart by a blank line but is declared and accessed exactly like _34 through _50.
     * Fields have package access, so code in the same package can set them without the setters.
     */
    BigDecimal _33;

    BigDecimal _34;
    BigDecimal _35;
    BigDecimal _36;
    BigDecimal _37;
    BigDecimal _38;
    BigDecimal _39;
    BigDecimal _40;
    BigDecimal _41;
    BigDecimal _42;
    BigDecimal _43;
    BigDecimal _44;
    BigDecimal _45;
    BigDecimal _46;
    BigDecimal _47;
    BigDecimal _48;
    BigDecimal _49;
    BigDecimal _50;

    public BigDecimal get_33() {
        return _33;
    }

    /**
     * Setters accept null and keep the given BigDecimal reference without rounding or scale
     * change, so 10.00 stays at scale 2.
     */
    public void set_33(BigDecimal valor) {

        this._33 = valor;
    }

    public BigDecimal get_34() {
        return _34;
    }

    public void set_34(BigDecimal valor) {

        this._34 = valor;
    }

    public BigDecimal get_35() {
        return _35;
    }

    public void set_35(BigDecimal valor) {

        this._35 = valor;
    }

    public BigDecimal get_36() {
        return _36;
    }

    public void set_36(BigDecimal valor) {

        this._36 = valor;
    }

    public BigDecimal get_37() {
        return _37;
    }

    public void set_37(BigDecimal valor) {

        this._37 = valor;
    }

    public BigDecimal get_38() {
        return _38;
    }

    public void set_38(BigDecimal valor) {

        this._38 = valor;
    }

    public BigDecimal get_39() {
        return _39;
    }

    public void set_39(BigDecimal valor) {

        this._39 = valor;
    }

    public BigDecimal get_40() {
        return _40;
    }

    public void set_40(BigDecimal valor) {

        this._40 = valor;
    }

    public BigDecimal get_41() {
        return _41;
    }

    public void set_41(BigDecimal valor) {

        this._41 = valor;
    }

    public BigDecimal get_42() {
        return _42;
    }

    public void set_42(BigDecimal valor) {

        this._42 = valor;
    }

    public BigDecimal get_43() {
        return _43;
    }

    public void set_43(BigDecimal valor) {

        this._43 = valor;
    }

    public BigDecimal get_44() {
        return _44;
    }

    public void set_44(BigDecimal valor) {

        this._44 = valor;
    }

    public BigDecimal get_45() {
        return _45;
    }

    public void set_45(BigDecimal valor) {

        this._45 = valor;
    }

    public BigDecimal get_46() {
        return _46;
    }

    public void set_46(BigDecimal valor) {

        this._46 = valor;
    }

    public BigDecimal get_47() {
        return _47;
    }

    public void set_47(BigDecimal valor) {

        this._47 = valor;
    }

    public BigDecimal get_48() {
        return _48;
    }

    public void set_48(BigDecimal valor) {

        this._48 = valor;
    }

    public BigDecimal get_49() {
        return _49;
    }

    public void set_49(BigDecimal valor) {

        this._49 = valor;
    }

    public BigDecimal get_50() {
        return _50;
    }

    /**
     * Last setter. The range ends at _50, and this class has no field for 51 through 57.
     */
    public void set_50(BigDecimal valor) {

        this._50 = valor;
    }
}
