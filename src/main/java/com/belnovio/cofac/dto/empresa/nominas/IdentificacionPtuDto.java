/*
 * Holds one record of twenty-two mutable fields, each with a getter that returns it and a setter
 * that overwrites it with no checks. Current and original values are kept as separate pairs, dias
 * with diasOriginal and salarios with salariosOriginal, so one can be edited while the other keeps
 * its earlier value; nothing here copies between them. The ptuPagada and topePtu amounts are only
 * stored by this class, never calculated.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class IdentificacionPtuDto extends AbstractDto {
    int id;
    /**
     * creacion is a LocalDateTime with no zone or offset, so its meaning depends on the clock used
     * by whoever set it.
     */
    LocalDateTime creacion;
    String creador;
    int anio;
    int empleadoId;
    int empleadoNumero;
    /**
     * empleado is a String kept next to the numeric empleadoId and empleadoNumero; the three are
     * not checked against each other.
     */
    String empleado;
    String empleadoPeriodicidad;
    /**
     * dias is an int starting at 0 while salarios is a BigDecimal starting at null, so an
     * untouched record reads 0 days but a null amount.
     */
    int dias;
    BigDecimal salarios;
    /**
     * Setting dias or salarios leaves diasOriginal and salariosOriginal untouched. For example, if
     * diasOriginal was set to 365, changing dias from 365 to 300 still returns 365 from
     * getDiasOriginal.
     */
    int diasOriginal;
    BigDecimal salariosOriginal;
    /**
     * recibe is a primitive boolean read through isRecibe, so it defaults to false and cannot be
     * null.
     */
    boolean recibe;
    String comentarios;
    /**
     * ultimoSd, ultimoSdi and salarioMensual are independent fields; none is derived from another
     * here.
     */
    BigDecimal ultimoSd;
    BigDecimal ultimoSdi;
    BigDecimal salarioMensual;
    /**
     * The three ptuPagada amounts are separate fields rather than a list, so code that averages
     * them must call each getter and handle any that are null.
     */
    BigDecimal ptuPagadaUltimoAnio;
    BigDecimal ptuPagadaPenultimoAnio;
    BigDecimal ptuPagadaAntepenultimoAnio;
    /**
     * The two topePtu limits are only stored; this class does not compare them with any paid
     * amount or pick the lower one.
     */
    BigDecimal topePtuPromedioAnual;
    BigDecimal topePtuTresMeses;

    public IdentificacionPtuDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LocalDateTime getCreacion() {
        return creacion;
    }

    public void setCreacion(LocalDateTime creacion) {
        this.creacion = creacion;
    }

    public String getCreador() {
        return creador;
    }

    public void setCreador(String creador) {
        this.creador = creador;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public int getEmpleadoId() {
        return empleadoId;
    }

    public void setEmpleadoId(int empleadoId) {
        this.empleadoId = empleadoId;
    }

    public int getEmpleadoNumero() {
        return empleadoNumero;
    }

    public void setEmpleadoNumero(int empleadoNumero) {
        this.empleadoNumero = empleadoNumero;
    }

    public String getEmpleado() {
        return empleado;
    }

    public void setEmpleado(String empleado) {
        this.empleado = empleado;
    }

    public String getEmpleadoPeriodicidad() {
        return empleadoPeriodicidad;
    }

    public void setEmpleadoPeriodicidad(String empleadoPeriodicidad) {
        this.empleadoPeriodicidad = empleadoPeriodicidad;
    }

    public int getDias() {
        return dias;
    }

    public void setDias(int dias) {
        this.dias = dias;
    }

    public BigDecimal getSalarios() {
        return salarios;
    }

    public void setSalarios(BigDecimal salarios) {
        this.salarios = salarios;
    }

    public int getDiasOriginal() {
        return diasOriginal;
    }

    public void setDiasOriginal(int diasOriginal) {
        this.diasOriginal = diasOriginal;
    }

    public BigDecimal getSalariosOriginal() {
        return salariosOriginal;
    }

    public void setSalariosOriginal(BigDecimal salariosOriginal) {
        this.salariosOriginal = salariosOriginal;
    }

    public boolean isRecibe() {
        return recibe;
    }

    public void setRecibe(boolean recibe) {
        this.recibe = recibe;
    }

    public String getComentarios() {
        return comentarios;
    }

    public void setComentarios(String comentarios) {
        this.comentarios = comentarios;
    }

    public BigDecimal getUltimoSd() {
        return ultimoSd;
    }

    public void setUltimoSd(BigDecimal ultimoSd) {
        this.ultimoSd = ultimoSd;
    }

    public BigDecimal getUltimoSdi() {
        return ultimoSdi;
    }

    public void setUltimoSdi(BigDecimal ultimoSdi) {
        this.ultimoSdi = ultimoSdi;
    }

    public BigDecimal getSalarioMensual() {
        return salarioMensual;
    }

    public void setSalarioMensual(BigDecimal salarioMensual) {
        this.salarioMensual = salarioMensual;
    }

    public BigDecimal getPtuPagadaUltimoAnio() {
        return ptuPagadaUltimoAnio;
    }

    public void setPtuPagadaUltimoAnio(BigDecimal ptuPagadaUltimoAnio) {
        this.ptuPagadaUltimoAnio = ptuPagadaUltimoAnio;
    }

    public BigDecimal getPtuPagadaPenultimoAnio() {
        return ptuPagadaPenultimoAnio;
    }

    public void setPtuPagadaPenultimoAnio(BigDecimal ptuPagadaPenultimoAnio) {
        this.ptuPagadaPenultimoAnio = ptuPagadaPenultimoAnio;
    }

    public BigDecimal getPtuPagadaAntepenultimoAnio() {
        return ptuPagadaAntepenultimoAnio;
    }

    public void setPtuPagadaAntepenultimoAnio(BigDecimal ptuPagadaAntepenultimoAnio) {
        this.ptuPagadaAntepenultimoAnio = ptuPagadaAntepenultimoAnio;
    }

    public BigDecimal getTopePtuPromedioAnual() {
        return topePtuPromedioAnual;
    }

    public void setTopePtuPromedioAnual(BigDecimal topePtuPromedioAnual) {
        this.topePtuPromedioAnual = topePtuPromedioAnual;
    }

    public BigDecimal getTopePtuTresMeses() {
        return topePtuTresMeses;
    }

    public void setTopePtuTresMeses(BigDecimal topePtuTresMeses) {
        this.topePtuTresMeses = topePtuTresMeses;
    }
}
