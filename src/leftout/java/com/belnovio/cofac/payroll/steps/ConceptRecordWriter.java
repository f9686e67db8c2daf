/*
 * Builds one payroll record for an employee and a concept when executed with a template, record
 * sink and calculation id, which the base class unpacks from its argument array in that order
 * before calling run. The record copies the employee id, the concept's key, description, type,
 * virtual flag and SAT key, plus both amounts, and goes to the sink's addRegistro. All values are
 * fixed at construction and read back through getters.
 */
package com.belnovio.cofac.payroll.steps;

import com.belnovio.cofac.payroll2.PayrollRecordSink;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

import org.springframework.jdbc.core.JdbcTemplate;

public class ConceptRecordWriter extends AbstractPayrollStep {

    EmpleadoNominaDto employee;
    ConceptoNominaDto concepto;
    BigDecimal importeExento;
    BigDecimal importeGravado;
    boolean forzarRegistro;

    public ConceptRecordWriter(EmpleadoNominaDto employee, ConceptoNominaDto concepto,
                               BigDecimal importeExento, BigDecimal importeGravado, boolean forzarRegistro) {
        this.employee = employee;
        this.concepto = concepto;
        this.importeExento = importeExento;
        this.importeGravado = importeGravado;
        this.forzarRegistro = forzarRegistro;
    }

    @Override
    protected void run(JdbcTemplate template, PayrollRecordSink sink, int calculoId) {
        // Only record non-zero amounts unless the record is forced
        if (!NumericUtils.eqZero(importeExento) || !NumericUtils.eqZero(importeGravado) || this.forzarRegistro) {
            // One non-zero amount is enough: exempt 0 with taxed 250.00 writes a record, while
            // both zero writes nothing unless forzarRegistro is true.
            RegistroNominaDto registroNomina = new RegistroNominaDto();
            registroNomina.setCalculoId(calculoId);
            // Employee and concept are dereferenced only inside this branch, so a skipped record
            // never reads them.
            registroNomina.setEmpleadoId(this.employee.getId());
            registroNomina.setConcepto(this.concepto.getClave());
            registroNomina.setConceptoDescripcion(this.concepto.getDescripcion());
            registroNomina.setConceptoTipo(this.concepto.getTipo());
            registroNomina.setConceptoVirtual(this.concepto.isVirtual());
            registroNomina.setConceptoSatClave(this.concepto.getSatClave());
            registroNomina.setImporteExento(this.importeExento);
            registroNomina.setImporteGravado(this.importeGravado);
            sink.addRegistro(registroNomina);
        }
    }

    public EmpleadoNominaDto getEmployee() {
        return employee;
    }

    public ConceptoNominaDto getConcepto() {
        return concepto;
    }

    public BigDecimal getImporteExento() {
        return importeExento;
    }

    public BigDecimal getImporteGravado() {
        return importeGravado;
    }

    public boolean isForzarRegistro() {
        return forzarRegistro;
    }
}
