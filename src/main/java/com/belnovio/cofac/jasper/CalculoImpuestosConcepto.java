/*
 * Mutable bean for one tax-calculation concept with its name, position, operator, amount and
 * account rows, ordered by position when sorted.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class CalculoImpuestosConcepto implements Comparable<CalculoImpuestosConcepto>,Serializable{
    String nombre;
    String nombreCal;
    /**
     * Defaults to 0 when never set, so concepts without a position all compare as equal.
     */
    int posicion;
    String operador;
    BigDecimal monto;
    /**
     * Stored by reference and null until setCuentas is called.
     */
    List<CalculoImpuestosCuenta> cuentas;


    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNombreCal() {
        return nombreCal;
    }

    public void setNombreCal(String nombreCal) {
        this.nombreCal = nombreCal;
    }

    public int getPosicion() {
        return posicion;
    }

    public void setPosicion(int posicion) {
        this.posicion = posicion;
    }

    public String getOperador() {
        return operador;
    }

    public void setOperador(String operador) {
        this.operador = operador;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public List<CalculoImpuestosCuenta> getCuentas() {
        return cuentas;
    }

    public void setCuentas(List<CalculoImpuestosCuenta> cuentas) {
        this.cuentas = cuentas;
    }

    /**
     * Orders ascending by posicion using the sign of the difference; for example posicion 2
     * against 5 yields -3, so the first sorts earlier.
     */
    @Override
    public int compareTo(CalculoImpuestosConcepto o) {
        return this.getPosicion() - o.getPosicion();
    }
}
