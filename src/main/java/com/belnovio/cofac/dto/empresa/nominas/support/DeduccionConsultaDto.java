/*
 * Carries one deduction row flattened together with data from its related payroll, income record,
 * person and employee, so a query result can travel as a single flat object. It only stores values
 * through plain getters and setters. Related ids are primitive ints, so a missing link reads as 0,
 * while the object-typed fields read as null.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

/**
 * Everything beyond the fields and accessors below is inherited from AbstractDto, and nothing here
 * overrides it.
 */
public class DeduccionConsultaDto extends AbstractDto {
    /**
     * The deduction's own id. As an int it defaults to 0 until setId is called, so 0 cannot be
     * told apart from an unset id.
     */
    int id;
    String clave;
    String descripcion;
    String satClave;
    /**
     * The taxed and exempt amounts are kept as two separate values and never summed here. Either
     * may be null if it was not set, so a caller adding them must handle null.
     */
    BigDecimal importeGravado;
    BigDecimal importeExento;

    // Nómina asociada
    int nominaId;
    /**
     * The three payroll dates are LocalDate values, which hold a date with no time or zone. This
     * differs from ingresoFechaExpedicion below, which is a java.util.Date instant.
     */
    LocalDate nominaFechaPago;
    LocalDate nominaFechaInicialPago;
    LocalDate nominaFechaFinalPago;
    /**
     * Days paid and seniority are plain ints. Nothing here checks that the days paid fit between
     * the initial and final payment dates.
     */
    int nominaDiasPagados;
    int nominaAntiguedad;

    // Ingreso asociado
    int ingresoId;
    /**
     * java.util.Date is mutable, and the setter stores the passed reference itself. Later changes
     * to that Date object therefore appear in this object, and changes made through the getter's
     * result alter it too.
     */
    Date ingresoFechaExpedicion;
    String ingresoSerieFolio;
    String ingresoUuid;
    String ingresoStatus;

    // Persona asociada
    int personaId;
    String personaNombre;
    String personaRfc;

    // Empleado asociado
    int empleadoId;
    /**
     * The employee number is an int, so it defaults to 0 and cannot keep leading zeros.
     */
    int empleadoNumero;
    String empleadoRegistroPatronal;
    String empleadoDepartamento;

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

    /**
     * Returns the stored BigDecimal as is, with no rounding and no default of zero.
     */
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

    public void setEmpleadoRegistroPatronal(String empleadoRegistroPatronal) {
        this.empleadoRegistroPatronal = empleadoRegistroPatronal;
    }

    public String getEmpleadoDepartamento() {
        return empleadoDepartamento;
    }

    /**
     * Last setter. Like the others it accepts any value, including null or empty text, without
     * checks.
     */
    public void setEmpleadoDepartamento(String empleadoDepartamento) {
        this.empleadoDepartamento = empleadoDepartamento;
    }
}
