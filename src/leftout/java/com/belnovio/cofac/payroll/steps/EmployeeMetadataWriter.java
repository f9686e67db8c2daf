/*
 * Sends one metadata name/value pair for an employee to the payroll record sink's addMetadato,
 * under the calculation id given at execution. Setters let a step be built once and adjusted
 * before it runs; run reads the values current at that moment.
 */
package com.belnovio.cofac.payroll.steps;

import com.belnovio.cofac.payroll2.PayrollRecordSink;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;

import org.springframework.jdbc.core.JdbcTemplate;

public class EmployeeMetadataWriter extends AbstractPayrollStep {

    EmpleadoNominaDto employee;
    String metadato;
    String valor;

    public EmployeeMetadataWriter(EmpleadoNominaDto employee, String metadato, String valor) {
        this.employee = employee;
        this.metadato = metadato;
        this.valor = valor;
    }

    @Override
    protected void run(JdbcTemplate template, PayrollRecordSink sink, int calculoId) {
        // Every run writes an entry, with no filtering on the value, and only the employee's id is
        // taken from the employee object.
        MetadatoCalculoNominaDto metadatoNomina = new MetadatoCalculoNominaDto();
        metadatoNomina.setEmpleadoId(this.employee.getId());
        metadatoNomina.setMetadato(this.metadato);
        metadatoNomina.setValor(this.valor);
        sink.addMetadato(calculoId, metadatoNomina);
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
