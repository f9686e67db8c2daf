/*
 * Holds one employee of a payroll report as a Serializable bean. Identity fields are copied once
 * from an EmpleadoNominaDto in the constructor and exposed read-only, and calculation results are
 * set afterwards. The perception and deduction lists start empty and are either filled in place or
 * replaced through their setters. The three totals are stored as given and never summed from those
 * lists here.
 */
package com.belnovio.cofac.jasper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One employee of the payroll report: identification, paid days, salaries, the perceptions and
 * deductions of the calculation and their totals.
 */
public class Empleado implements Serializable {
    /**
     * The identity fields have getters only, so changing them means building a new Empleado.
     */
    int id;
    int numero;
    String nombre;
    String rfc;
    String curp;
    String imss;
    String puesto;
    String departamento;
    /**
     * The day and salary fields start null and are set only by their setters, so an employee whose
     * calculation has not run shows null in these columns.
     */
    BigDecimal diasPagados;
    BigDecimal diasDescontados;
    BigDecimal salarioDiario;
    BigDecimal salarioDiarioIntegrado;
    BigDecimal salarioBaseCotizacion;
    /**
     * Stored independently of the lists. For example, perceptions of 1000 and 200 with a deduction
     * of 150 need totalPercepciones 1200, totalDeducciones 150 and totalNeto 1050, all set by the
     * caller.
     */
    BigDecimal totalPercepciones;
    BigDecimal totalDeducciones;
    BigDecimal totalNeto;
    /**
     * Initialized eagerly so a new employee never exposes a null list; a setter passing null would
     * undo that.
     */
    List<Registro> percepciones = new ArrayList<>();
    List<Registro> deducciones = new ArrayList<>();

    /**
     * Copies field values from the DTO and keeps no reference to it; the salary, day and total
     * fields are not taken from it here.
     */
    public Empleado(EmpleadoNominaDto empleado) {
        this.id = empleado.getId();
        this.numero = empleado.getNumero();
        this.nombre = empleado.getPersonaNombre();
        this.rfc = empleado.getPersonaRfc();
        this.curp = empleado.getPersonaCurp();
        this.imss = empleado.getImss();
        this.puesto = empleado.getPuesto();
        this.departamento = empleado.getDepartamento();
    }

    public int getId() {
        return id;
    }

    public int getNumero() {
        return numero;
    }

    public String getNombre() {
        return nombre;
    }

    public String getRfc() {
        return rfc;
    }

    public String getCurp() {
        return curp;
    }

    public String getImss() {
        return imss;
    }

    public String getPuesto() {
        return puesto;
    }

    public String getDepartamento() {
        return departamento;
    }

    public BigDecimal getDiasPagados() {
        return diasPagados;
    }

    public void setDiasPagados(BigDecimal diasPagados) {
        this.diasPagados = diasPagados;
    }

    public BigDecimal getDiasDescontados() {
        return diasDescontados;
    }

    public void setDiasDescontados(BigDecimal diasDescontados) {
        this.diasDescontados = diasDescontados;
    }

    public BigDecimal getSalarioDiario() {
        return salarioDiario;
    }

    public void setSalarioDiario(BigDecimal salarioDiario) {
        this.salarioDiario = salarioDiario;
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

    public BigDecimal getTotalPercepciones() {
        return totalPercepciones;
    }

    public void setTotalPercepciones(BigDecimal totalPercepciones) {
        this.totalPercepciones = totalPercepciones;
    }

    public BigDecimal getTotalDeducciones() {
        return totalDeducciones;
    }

    public void setTotalDeducciones(BigDecimal totalDeducciones) {
        this.totalDeducciones = totalDeducciones;
    }

    public BigDecimal getTotalNeto() {
        return totalNeto;
    }

    public void setTotalNeto(BigDecimal totalNeto) {
        this.totalNeto = totalNeto;
    }

    public List<Registro> getPercepciones() {
        return percepciones;
    }

    public void setPercepciones(List<Registro> percepciones) {
        this.percepciones = percepciones;
    }

    public List<Registro> getDeducciones() {
        return deducciones;
    }

    public void setDeducciones(List<Registro> deducciones) {
        this.deducciones = deducciones;
    }
}
