/*
 * Carries one serializable row of report data: two dates, four strings, an int day count and eight
 * BigDecimal amounts, each exposed through a plain getter and setter with no checks or derived
 * values. Whatever fills the row owns the arithmetic, because nothing here keeps noVencido,
 * siVencido or the four periodo amounts consistent with saldo.
 */
package com.belnovio.cofac.dto.empresa.bancos.support;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class AntiguedadSaldosDto implements Serializable {
    /**
     * These fields have no access modifier, so classes in the same package can read and write them
     * directly without going through the setters.
     */
    Date fecha, limite;
    String numero, cliente, rfc, agente;
    BigDecimal credito, saldo;
    /**
     * diasCredito is a primitive, so an unset value reads as 0, while every object field here
     * stays null until its setter runs.
     */
    int diasCredito;
    BigDecimal noVencido, siVencido;
    BigDecimal periodoUno, periodoDos, periodoTres, periodoCuatro;

    /**
     * Returns the stored Date reference itself, so a caller that mutates it also changes this
     * object's value; the same holds for getLimite.
     */
    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Date getLimite() {
        return limite;
    }

    public void setLimite(Date limite) {
        this.limite = limite;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getAgente() {
        return agente;
    }

    public void setAgente(String agente) {
        this.agente = agente;
    }

    public BigDecimal getCredito() {
        return credito;
    }

    public void setCredito(BigDecimal credito) {
        this.credito = credito;
    }

    public BigDecimal getSaldo() {
        return saldo;
    }

    public void setSaldo(BigDecimal saldo) {
        this.saldo = saldo;
    }

    public int getDiasCredito() {
        return diasCredito;
    }

    public void setDiasCredito(int diasCredito) {
        this.diasCredito = diasCredito;
    }

    public BigDecimal getNoVencido() {
        return noVencido;
    }

    public void setNoVencido(BigDecimal noVencido) {
        this.noVencido = noVencido;
    }

    public BigDecimal getSiVencido() {
        return siVencido;
    }

    public void setSiVencido(BigDecimal siVencido) {
        this.siVencido = siVencido;
    }

    public BigDecimal getPeriodoUno() {
        return periodoUno;
    }

    public void setPeriodoUno(BigDecimal periodoUno) {
        this.periodoUno = periodoUno;
    }

    public BigDecimal getPeriodoDos() {
        return periodoDos;
    }

    public void setPeriodoDos(BigDecimal periodoDos) {
        this.periodoDos = periodoDos;
    }

    public BigDecimal getPeriodoTres() {
        return periodoTres;
    }

    public void setPeriodoTres(BigDecimal periodoTres) {
        this.periodoTres = periodoTres;
    }

    public BigDecimal getPeriodoCuatro() {
        return periodoCuatro;
    }

    public void setPeriodoCuatro(BigDecimal periodoCuatro) {
        this.periodoCuatro = periodoCuatro;
    }
}
