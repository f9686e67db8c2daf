/*
 * Carries one record as a flat set of mutable properties: identifiers and descriptive values
 * grouped by the prefixes calculo, empleado, persona and ingreso, plus payment fields without a
 * prefix. Each getter returns its field and each setter overwrites it with no check, conversion or
 * derived update. Callers therefore fill the object field by field after the public no-argument
 * constructor and can read it back in any order. Nothing links the groups: an empleadoId set here
 * is not checked against personaId or calculoId.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * The fields have no access modifier, so other classes in this package can read and write them
 * directly without going through the setters.
 */
public class CfdiNominaDto extends AbstractDto {

    /**
     * Like every int field here, id is 0 after construction, so a 0 read back cannot be told apart
     * from a value that was never set.
     */
    int id;

    /**
     * The calculo-prefixed fields are independent copies; changing calculoId does not update
     * calculoAnio, calculoPeriodo or calculoPeriodicidad.
     */
    int calculoId;
    int calculoAnio;
    int calculoPeriodo;
    String calculoPeriodicidad;

    int empleadoId;
    int empleadoNumero;
    String empleadoDepartamento;
    String empleadoRegistroPatronal;


    /**
     * The String and BigDecimal fields start as null, and the getters pass null through unchanged,
     * so readers of personaNombre or personaRfc must handle it.
     */
    int personaId;
    String personaNombre;
    String personaRfc;

    /**
     * diasPagados and antiguedad are BigDecimal, whose equals also compares scale: 15.0 and 15.00
     * are unequal under equals, while compareTo returns 0 for them.
     */
    BigDecimal diasPagados;
    BigDecimal antiguedad;

    String serie;
    /**
     * fechaPago is a LocalDate with no time or zone; LocalDate is immutable, so returning the same
     * instance from the getter cannot let a caller change this field.
     */
    LocalDate fechaPago;
    String formaPago;
    String condicionesPago;
    String metodoPago;
    String cuentaPago;
    /**
     * importe is stored as given with no rounding or rescaling, so a value set with four decimals
     * comes back with four.
     */
    BigDecimal importe;

    /**
     * ingresoId and ingresoXmlId are plain ints with no link to the String ingreso fields; setting
     * ingresoUuid changes neither id.
     */
    int ingresoId;

    String ingresoModalidad;
    String ingresoSerie;
    String ingresoFolio;
    String ingresoUuid;
    int ingresoXmlId;
    /**
     * ingresoEnviado is a String, not a boolean, so it may hold null, empty text or any other
     * value the caller sets.
     */
    String ingresoEnviado;

    /**
     * Leaves every field at its default: 0 for the int fields and null for the rest.
     */
    public CfdiNominaDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCalculoId() {
        return calculoId;
    }

    public void setCalculoId(int calculoId) {
        this.calculoId = calculoId;
    }

    public int getCalculoAnio() {
        return calculoAnio;
    }

    public void setCalculoAnio(int calculoAnio) {
        this.calculoAnio = calculoAnio;
    }

    public int getCalculoPeriodo() {
        return calculoPeriodo;
    }

    public void setCalculoPeriodo(int calculoPeriodo) {
        this.calculoPeriodo = calculoPeriodo;
    }

    public String getCalculoPeriodicidad() {
        return calculoPeriodicidad;
    }

    public void setCalculoPeriodicidad(String calculoPeriodicidad) {
        this.calculoPeriodicidad = calculoPeriodicidad;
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

    public String getEmpleadoDepartamento() {
        return empleadoDepartamento;
    }

    public void setEmpleadoDepartamento(String empleadoDepartamento) {
        this.empleadoDepartamento = empleadoDepartamento;
    }

    public String getEmpleadoRegistroPatronal() {
        return empleadoRegistroPatronal;
    }

    public void setEmpleadoRegistroPatronal(String empleadoRegistroPatronal) {
        this.empleadoRegistroPatronal = empleadoRegistroPatronal;
    }

    public int getPersonaId() {
        return personaId;
    }

    public void setPersonaId(int personaId) {
        this.personaId = personaId;
    }

    public String getPersonaRfc() {
        return personaRfc;
    }

    public void setPersonaRfc(String personaRfc) {
        this.personaRfc = personaRfc;
    }

    public String getPersonaNombre() {
        return personaNombre;
    }

    public void setPersonaNombre(String personaNombre) {
        this.personaNombre = personaNombre;
    }

    public BigDecimal getDiasPagados() {
        return diasPagados;
    }

    public void setDiasPagados(BigDecimal diasPagados) {
        this.diasPagados = diasPagados;
    }

    public BigDecimal getAntiguedad() {
        return antiguedad;
    }

    public void setAntiguedad(BigDecimal antiguedad) {
        this.antiguedad = antiguedad;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public LocalDate getFechaPago() {
        return fechaPago;
    }

    public void setFechaPago(LocalDate fechaPago) {
        this.fechaPago = fechaPago;
    }

    public String getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(String formaPago) {
        this.formaPago = formaPago;
    }

    public String getCondicionesPago() {
        return condicionesPago;
    }

    public void setCondicionesPago(String condicionesPago) {
        this.condicionesPago = condicionesPago;
    }

    public String getMetodoPago() {
        return metodoPago;
    }

    public void setMetodoPago(String metodoPago) {
        this.metodoPago = metodoPago;
    }

    public String getCuentaPago() {
        return cuentaPago;
    }

    public void setCuentaPago(String cuentaPago) {
        this.cuentaPago = cuentaPago;
    }

    public BigDecimal getImporte() {
        return importe;
    }

    public void setImporte(BigDecimal importe) {
        this.importe = importe;
    }

    public int getIngresoId() {
        return ingresoId;
    }

    public void setIngresoId(int ingresoId) {
        this.ingresoId = ingresoId;
    }

    public String getIngresoModalidad() {
        return ingresoModalidad;
    }

    public void setIngresoModalidad(String ingresoModalidad) {
        this.ingresoModalidad = ingresoModalidad;
    }

    public String getIngresoSerie() {
        return ingresoSerie;
    }

    public void setIngresoSerie(String ingresoSerie) {
        this.ingresoSerie = ingresoSerie;
    }

    public String getIngresoFolio() {
        return ingresoFolio;
    }

    public void setIngresoFolio(String ingresoFolio) {
        this.ingresoFolio = ingresoFolio;
    }

    public String getIngresoUuid() {
        return ingresoUuid;
    }

    public void setIngresoUuid(String ingresoUuid) {
        this.ingresoUuid = ingresoUuid;
    }

    public int getIngresoXmlId() {
        return ingresoXmlId;
    }

    public void setIngresoXmlId(int ingresoXmlId) {
        this.ingresoXmlId = ingresoXmlId;
    }

    public String getIngresoEnviado() {
        return ingresoEnviado;
    }

    public void setIngresoEnviado(String ingresoEnviado) {
        this.ingresoEnviado = ingresoEnviado;
    }
}
