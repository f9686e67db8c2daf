/*
 * Holds one record's data as a mutable bean: ids for the record, its calculation, employee and
 * person, several concept text fields, a virtual flag and two separate BigDecimal amounts. Each
 * getter and setter pair stores and returns the value as given, with no validation or conversion.
 * It extends AbstractDto, whose members are not declared here.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class RegistroNominaDto extends AbstractDto {
    /**
     * Fields have no access modifier, so classes in the same package can read and write them
     * directly without the setters. The int ids default to 0 until set, and callers cannot tell
     * that apart from a real id of 0.
     */
    int id;
    int calculoId;
    int empleadoId;
    int empleadoNumero;
    String empleadoDepartamento;
    int personaId;
    String personaNombre;
    String concepto;
    String conceptoTipo;
    String conceptoDescripcion;
    /**
     * Defaults to false when never set. Following the bean convention for primitive booleans, it
     * is read through isConceptoVirtual rather than a get accessor.
     */
    boolean conceptoVirtual;
    String conceptoSatClave;
    /**
     * The two amounts are stored apart and never combined here, and both start null.
     * BigDecimal.equals also compares scale (1.0 is not equal to 1.00), so compare them with
     * compareTo.
     */
    BigDecimal importeExento;
    BigDecimal importeGravado;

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

    public String getConceptoSatClave() {
        return conceptoSatClave;
    }

    public void setConceptoSatClave(String conceptoSatClave) {
        this.conceptoSatClave = conceptoSatClave;
    }

    public BigDecimal getImporteExento() {
        return importeExento;
    }

    public void setImporteExento(BigDecimal importeExento) {
        this.importeExento = importeExento;
    }

    public BigDecimal getImporteGravado() {
        return importeGravado;
    }

    public void setImporteGravado(BigDecimal importeGravado) {
        this.importeGravado = importeGravado;
    }
}
