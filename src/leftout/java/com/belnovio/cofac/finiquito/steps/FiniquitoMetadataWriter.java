/*
 * Sends one name/value metadata pair for an employee to the settlement API's addMetadato, under
 * the calculation id that execute passes in. Unlike the concept writer, its fields have setters,
 * so the employee, name and value can change between construction and execution, and run sends
 * whatever is current.
 */
package com.belnovio.cofac.finiquito.steps;

import com.belnovio.cofac.payroll2.FiniquitoApi;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;

import org.springframework.jdbc.core.JdbcTemplate;

public class FiniquitoMetadataWriter extends AbstractFiniquitoStep {

    EmpleadoNominaDto employee;
    String metadato;
    String valor;

    public FiniquitoMetadataWriter(EmpleadoNominaDto employee, String metadato, String valor) {
        this.employee = employee;
        this.metadato = metadato;
        this.valor = valor;
    }

    @Override
    protected void run(JdbcTemplate template, FiniquitoApi api, int calculoId) {
        // Only the employee's id is taken, so an employee must be set before run; every run writes
        // an entry, with no filtering on the value.
        MetadatoCalculoNominaDto metadatoNomina = new MetadatoCalculoNominaDto();
        metadatoNomina.setEmpleadoId(this.employee.getId());
        metadatoNomina.setMetadato(this.metadato);
        metadatoNomina.setValor(this.valor);
        api.addMetadato(calculoId, metadatoNomina);
    }

    public EmpleadoNominaDto getEmployee() {
        return employee;
    }

    public void setEmployee(EmpleadoNominaDto employee) {
        this.employee = employee;
    }

    public String getMetadato() {
        return metadato;
    }

    public void setMetadato(String metadato) {
        this.metadato = metadato;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
