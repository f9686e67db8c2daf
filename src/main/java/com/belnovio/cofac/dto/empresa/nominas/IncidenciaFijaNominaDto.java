/*
 * Holds one record of nineteen mutable fields, each read by a getter and overwritten by a setter
 * without validation. Besides the employee and concepto values, it carries a year with
 * periodoInicial and periodoFinal, a value, a disabled flag and cancellation fields. This class
 * checks none of them against the others.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * The fields have no access modifier, so classes in this package can write them directly without
 * going through the setters.
 */
public class IncidenciaFijaNominaDto extends AbstractDto {
    int id;
    /**
     * creacion and creador, like cancelacion and cancelador, start as null and are set
     * independently of each other.
     */
    LocalDateTime creacion;
    String creador;
    int empleadoId;
    int empleadoNumero;
    String empleadoPeriodicidad;
    int personaId;
    String personaNombre;
    String concepto;
    String conceptoTipo;
    String conceptoDescripcion;
    /**
     * conceptoVirtual is a primitive boolean, read through isConceptoVirtual and false by default.
     */
    boolean conceptoVirtual;
    int anio;
    /**
     * Nothing keeps periodoInicial at or below periodoFinal: a caller can store 10 and 3, and both
     * ints start at 0.
     */
    int periodoInicial;
    int periodoFinal;
    /**
     * valor is returned exactly as set, including its scale and sign; no rounding happens here.
     */
    BigDecimal valor;
    /**
     * deshabilitada is not tied to cancelacion: setting a cancellation time does not set the flag,
     * and the flag can be true while cancelacion stays null.
     */
    boolean deshabilitada;
    LocalDateTime cancelacion;
    String cancelador;

    public IncidenciaFijaNominaDto() {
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

    public String getEmpleadoPeriodicidad() {
        return empleadoPeriodicidad;
    }

    public void setEmpleadoPeriodicidad(String empleadoPeriodicidad) {
        this.empleadoPeriodicidad = empleadoPeriodicidad;
    }

    public int getPersonaId() {
        return personaId;
    }

    public void setPersonaId(int personaId) {
        this.personaId = personaId;
    }

    public String getPersonaNombre() {
        return personaNombre;
    }

    public void setPersonaNombre(String personaNombre) {
        this.personaNombre = personaNombre;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public String getConceptoTipo() {
        return conceptoTipo;
    }

    public void setConceptoTipo(String conceptoTipo) {
        this.conceptoTipo = conceptoTipo;
    }

    public String getConceptoDescripcion() {
        return conceptoDescripcion;
    }

    public void setConceptoDescripcion(String conceptoDescripcion) {
        this.conceptoDescripcion = conceptoDescripcion;
    }

    public boolean isConceptoVirtual() {
        return conceptoVirtual;
    }

    public void setConceptoVirtual(boolean conceptoVirtual) {
        this.conceptoVirtual = conceptoVirtual;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public int getPeriodoInicial() {
        return periodoInicial;
    }

    public void setPeriodoInicial(int periodoInicial) {
        this.periodoInicial = periodoInicial;
    }

    public int getPeriodoFinal() {
        return periodoFinal;
    }

    public void setPeriodoFinal(int periodoFinal) {
        this.periodoFinal = periodoFinal;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public boolean isDeshabilitada() {
        return deshabilitada;
    }

    public void setDeshabilitada(boolean deshabilitada) {
        this.deshabilitada = deshabilitada;
    }

    public LocalDateTime getCancelacion() {
        return cancelacion;
    }

    public void setCancelacion(LocalDateTime cancelacion) {
        this.cancelacion = cancelacion;
    }

    public String getCancelador() {
        return cancelador;
    }

    public void setCancelador(String cancelador) {
        this.cancelador = cancelador;
    }
}
