/*
 * Carries one perception line joined with fields from its payroll, its income document, the person
 * and the employee, all in one flat object. Each field has a getter and a setter that store or
 * return the value unchanged, with no validation or derived values. It extends AbstractDto and
 * calls its no-argument constructor.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

public class PercepcionConsultaDto extends AbstractDto {

    /**
     * Primitive int fields such as id default to 0, so an unset id cannot be told apart from a
     * real 0.
     */
    int id;
    String clave;
    String descripcion;
    String satClave;
    /**
     * The two amounts are BigDecimal and stay null until set; code that adds them must treat null
     * as missing.
     */
    BigDecimal importeGravado;
    BigDecimal importeExento;
    /**
     * Fields prefixed nomina describe the payroll the perception belongs to; the three dates use
     * LocalDate.
     */
    int nominaId;
    LocalDate nominaFechaPago;
    LocalDate nominaFechaInicialPago;
    LocalDate nominaFechaFinalPago;
    int nominaDiasPagados;
    int nominaAntiguedad;
    /**
     * Fields prefixed ingreso describe the income document; unlike the payroll dates, the issue
     * date is a java.util.Date.
     */
    int ingresoId;
    Date ingresoFechaExpedicion;
    String ingresoSerieFolio;
    String ingresoUuid;
    String ingresoStatus;
    /**
     * Person and employee fields follow, each also defaulting to 0 or null.
     */
    int personaId;
    String personaNombre;
    String personaRfc;
    int empleadoId;
    int empleadoNumero;
    String empleadoRegistroPatronal;
    String empleadoDepartamento;

    public PercepcionConsultaDto() {
        super();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getSatClave() {
        return satClave;
    }

    public void setSatClave(String satClave) {
        this.satClave = satClave;
    }

    public BigDecimal getImporteGravado() {
        return importeGravado;
    }

    public void setImporteGravado(BigDecimal importeGravado) {
        this.importeGravado = importeGravado;
    }

    public BigDecimal getImporteExento() {
        return importeExento;
    }

    public void setImporteExento(BigDecimal importeExento) {
        this.importeExento = importeExento;
    }

    public int getNominaId() {
        return nominaId;
    }

    public void setNominaId(int nominaId) {
        this.nominaId = nominaId;
    }

    public LocalDate getNominaFechaPago() {
        return nominaFechaPago;
    }

    public void setNominaFechaPago(LocalDate nominaFechaPago) {
        this.nominaFechaPago = nominaFechaPago;
    }

    public LocalDate getNominaFechaInicialPago() {
        return nominaFechaInicialPago;
    }

    public void setNominaFechaInicialPago(LocalDate nominaFechaInicialPago) {
        this.nominaFechaInicialPago = nominaFechaInicialPago;
    }

    public LocalDate getNominaFechaFinalPago() {
        return nominaFechaFinalPago;
    }

    public void setNominaFechaFinalPago(LocalDate nominaFechaFinalPago) {
        this.nominaFechaFinalPago = nominaFechaFinalPago;
    }

    public int getNominaDiasPagados() {
        return nominaDiasPagados;
    }

    public void setNominaDiasPagados(int nominaDiasPagados) {
        this.nominaDiasPagados = nominaDiasPagados;
    }

    public int getNominaAntiguedad() {
        return nominaAntiguedad;
    }

    public void setNominaAntiguedad(int nominaAntiguedad) {
        this.nominaAntiguedad = nominaAntiguedad;
    }

    public int getIngresoId() {
        return ingresoId;
    }

    public void setIngresoId(int ingresoId) {
        this.ingresoId = ingresoId;
    }

    public Date getIngresoFechaExpedicion() {
        return ingresoFechaExpedicion;
    }

    /**
     * Stores the caller's Date object itself, so a later change to that Date through another
     * reference is seen here too.
     */
    public void setIngresoFechaExpedicion(Date ingresoFechaExpedicion) {
        this.ingresoFechaExpedicion = ingresoFechaExpedicion;
    }

    public String getIngresoSerieFolio() {
        return ingresoSerieFolio;
    }

    public void setIngresoSerieFolio(String ingresoSerieFolio) {
        this.ingresoSerieFolio = ingresoSerieFolio;
    }

    public String getIngresoUuid() {
        return ingresoUuid;
    }

    public void setIngresoUuid(String ingresoUuid) {
        this.ingresoUuid = ingresoUuid;
    }

    public String getIngresoStatus() {
        return ingresoStatus;
    }

    public void setIngresoStatus(String ingresoStatus) {
        this.ingresoStatus = ingresoStatus;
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

    public String getPersonaRfc() {
        return personaRfc;
    }

    public void setPersonaRfc(String personaRfc) {
        this.personaRfc = personaRfc;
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

    public String getEmpleadoRegistroPatronal() {
        return empleadoRegistroPatronal;
    }

    /**
     * The last two employee fields are free-form strings taken as given.
     */
    public void setEmpleadoRegistroPatronal(String empleadoRegistroPatronal) {
        this.empleadoRegistroPatronal = empleadoRegistroPatronal;
    }

    public String getEmpleadoDepartamento() {
        return empleadoDepartamento;
    }

    public void setEmpleadoDepartamento(String empleadoDepartamento) {
        this.empleadoDepartamento = empleadoDepartamento;
    }
}
