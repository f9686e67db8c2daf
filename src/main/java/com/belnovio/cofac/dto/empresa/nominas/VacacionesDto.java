/*
 * Holds one employee's vacation state for a year: ids for the employee and person, a year, a table
 * name, an anniversary date with its seniority, and whole-day counts. It also holds fractional
 * BigDecimal day counts for the vacation and the prima, and a completion flag. All access goes
 * through getters and setters that store and return values unchanged, so no count is derived or
 * kept consistent with another here. Whoever fills the bean must set related fields together. It
 * extends AbstractDto.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDate;

public class VacacionesDto extends AbstractDto {
    int id;
    int empleadoId;
    int empleadoNumero;
    int personaId;
    String personaNombre;
    /**
     * A plain int with no increment logic here: it defaults to 0, and whatever the caller sets is
     * what is read back.
     */
    int version;
    int anio;
    String tabla;
    /**
     * LocalDate is immutable, so the getter can return the stored reference as is. It stays null
     * until set, so calling a date method on the returned value before then throws
     * NullPointerException.
     */
    LocalDate fechaAniversario;
    int antiguedadAniversario;
    /**
     * The whole-day counts are int, while the accrued and paid counts below are BigDecimal.
     * Fractions of a day can only be held in the latter: a value such as 1.5 days must go through
     * setDiasDevengados, not these fields.
     */
    int diasVacaciones;
    int diasTranscurridos;
    BigDecimal diasDevengados;
    BigDecimal diasPagados;
    BigDecimal prima;
    BigDecimal diasDevengadosPrima;
    BigDecimal diasPagadosPrima;
    boolean completado;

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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public String getTabla() {
        return tabla;
    }

    public void setTabla(String tabla) {
        this.tabla = tabla;
    }

    public LocalDate getFechaAniversario() {
        return fechaAniversario;
    }

    public void setFechaAniversario(LocalDate fechaAniversario) {
        this.fechaAniversario = fechaAniversario;
    }

    public int getAntiguedadAniversario() {
        return antiguedadAniversario;
    }

    public void setAntiguedadAniversario(int antiguedadAniversario) {
        this.antiguedadAniversario = antiguedadAniversario;
    }

    public int getDiasVacaciones() {
        return diasVacaciones;
    }

    public void setDiasVacaciones(int diasVacaciones) {
        this.diasVacaciones = diasVacaciones;
    }

    public int getDiasTranscurridos() {
        return diasTranscurridos;
    }

    public void setDiasTranscurridos(int diasTranscurridos) {
        this.diasTranscurridos = diasTranscurridos;
    }

    public BigDecimal getDiasDevengados() {
        return diasDevengados;
    }

    public void setDiasDevengados(BigDecimal diasDevengados) {
        this.diasDevengados = diasDevengados;
    }

    public BigDecimal getDiasPagados() {
        return diasPagados;
    }

    public void setDiasPagados(BigDecimal diasPagados) {
        this.diasPagados = diasPagados;
    }

    public BigDecimal getPrima() {
        return prima;
    }

    public void setPrima(BigDecimal prima) {
        this.prima = prima;
    }

    public BigDecimal getDiasDevengadosPrima() {
        return diasDevengadosPrima;
    }

    public void setDiasDevengadosPrima(BigDecimal diasDevengadosPrima) {
        this.diasDevengadosPrima = diasDevengadosPrima;
    }

    public BigDecimal getDiasPagadosPrima() {
        return diasPagadosPrima;
    }

    public void setDiasPagadosPrima(BigDecimal diasPagadosPrima) {
        this.diasPagadosPrima = diasPagadosPrima;
    }

    public boolean isCompletado() {
        return completado;
    }

    public void setCompletado(boolean completado) {
        this.completado = completado;
    }
}
