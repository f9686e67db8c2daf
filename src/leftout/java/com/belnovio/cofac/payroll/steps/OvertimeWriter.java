/*
 * Records one overtime entry for an employee: run copies the calculation id, employee id, day
 * count, type, hours and amount into a single overtime record and passes it to the sink's
 * addHoraExtra, with no filtering on zero values.
 */
package com.belnovio.cofac.payroll.steps;

import com.belnovio.cofac.payroll2.PayrollRecordSink;
import com.belnovio.cofac.dto.empresa.nominas.CfdiHoraExtraNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.math.BigDecimal;

import org.springframework.jdbc.core.JdbcTemplate;

public class OvertimeWriter extends AbstractPayrollStep {
    EmpleadoNominaDto employee;
    Number dias;
    String tipo;
    BigDecimal horas;
    BigDecimal importe;

    public OvertimeWriter(EmpleadoNominaDto employee, Number dias, String tipo, BigDecimal horas, BigDecimal importe) {
        this.employee = employee;
        this.dias = dias;
        this.tipo = tipo;
        this.horas = horas;
        this.importe = importe;
    }

    @Override
    public void run(JdbcTemplate template, PayrollRecordSink sink, int calculoId) {
        CfdiHoraExtraNominaDto extra = new CfdiHoraExtraNominaDto();
        extra.setCalculoId(calculoId);
        extra.setEmpleadoId(employee.getId());
        // Day count and hours are both narrowed with intValue, which drops any fraction, so 2.5
        // hours is stored as 2.
        extra.setDias(dias.intValue());
        extra.setTipo(tipo);
        extra.setHoras(horas.intValue());
        extra.setImporte(importe);
        sink.addHoraExtra(extra);
    }
}
