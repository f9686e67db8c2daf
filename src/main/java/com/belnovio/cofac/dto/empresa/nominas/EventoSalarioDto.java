/*
 * Holds one record as twenty mutable fields, each with a getter that returns it and a setter that
 * overwrites it without validation or derived updates. The employee, persona, date, increment and
 * salary values sit side by side, and no code ties them together. Whatever fills the object is
 * responsible for keeping them consistent.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Its fields have no access modifier, so classes in the same package can change them without going
 * through the setters.
 */
public class EventoSalarioDto extends AbstractDto {
    int id;
    int empleadoId;
    int empleadoNumero;
    String empleadoPeriodicidad;
    String empleadoStatus;
    int personaId;
    String personaNombre;
    String regimenFiscal;
    /**
     * fecha and fechaImss are separate LocalDate values; neither is derived from or checked
     * against the other, and both start as null.
     */
    LocalDate fecha;
    LocalDate fechaImss;
    /**
     * tipoEvento, tipoIncremento, tipoSalario and tipoPago are free Strings, so any text,
     * including null, is accepted.
     */
    String tipoEvento;
    String tipoIncremento;
    /**
     * valorIncremento is kept apart from salarioDiario; setting it does not apply the increment to
     * the salary.
     */
    BigDecimal valorIncremento;
    BigDecimal salarioDiario;
    /**
     * salarioDiarioIntegrado is stored, not computed. With salarioDiario 100.00 and
     * factorIntegracion 1.0452, this class still returns whatever was last set rather than 104.52,
     * unless a caller sets that product itself.
     */
    BigDecimal factorIntegracion;
    BigDecimal salarioDiarioIntegrado;
    BigDecimal salarioBaseCotizacion;
    String tipoSalario;
    String tipoPago;
    /**
     * version is a plain int that starts at 0; nothing in this class increments it when other
     * fields change.
     */
    int version;

    public EventoSalarioDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getEmpleadoStatus() {
        return empleadoStatus;
    }

    public void setEmpleadoStatus(String empleadoStatus) {
        this.empleadoStatus = empleadoStatus;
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

    public String getRegimenFiscal() {
        return regimenFiscal;
    }

    public void setRegimenFiscal(String regimenFiscal) {
        this.regimenFiscal = regimenFiscal;
    }

    public LocalDate getFecha() {
        return fecha;
    }

    public void setFecha(LocalDate fecha) {
        this.fecha = fecha;
    }

    public LocalDate getFechaImss() {
        return fechaImss;
    }

    public void setFechaImss(LocalDate fechaImss) {
        this.fechaImss = fechaImss;
    }

    public String getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(String tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    public String getTipoIncremento() {
        return tipoIncremento;
    }

    public void setTipoIncremento(String tipoIncremento) {
        this.tipoIncremento = tipoIncremento;
    }

    public BigDecimal getValorIncremento() {
        return valorIncremento;
    }

    public void setValorIncremento(BigDecimal valorIncremento) {
        this.valorIncremento = valorIncremento;
    }

    public BigDecimal getSalarioDiario() {
        return salarioDiario;
    }

    public void setSalarioDiario(BigDecimal salarioDiario) {
        this.salarioDiario = salarioDiario;
    }

    public BigDecimal getFactorIntegracion() {
        return factorIntegracion;
    }

    public void setFactorIntegracion(BigDecimal factorIntegracion) {
        this.factorIntegracion = factorIntegracion;
    }

    public BigDecimal getSalarioDiarioIntegrado() {
        return salarioDiarioIntegrado;
    }

    public void setSalarioDiarioIntegrado(BigDecimal salarioDiarioIntegrado) {
        this.salarioDiarioIntegrado = salarioDiarioIntegrado;
    }

    public BigDecimal getSalarioBaseCotizacion() {
        return salarioBaseCotizacion;
    }

    public void setSalarioBaseCotizacion(BigDecimal salarioBaseCotizacion) {
        this.salarioBaseCotizacion = salarioBaseCotizacion;
    }

    public String getTipoSalario() {
        return tipoSalario;
    }

    public void setTipoSalario(String tipoSalario) {
        this.tipoSalario = tipoSalario;
    }

    public String getTipoPago() {
        return tipoPago;
    }

    public void setTipoPago(String tipoPago) {
        this.tipoPago = tipoPago;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
