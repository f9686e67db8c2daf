package com.belnovio.cofac.payroll.steps;

import com.belnovio.cofac.payroll2.PayrollRecordSink;
import com.belnovio.cofac.payroll.PayrollFunction;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base for payroll steps. It unpacks the generic arguments into typed ones for run.
 */
public abstract class AbstractPayrollStep implements PayrollFunction {
    // Expects the template, the record sink and the calculation id, in that order
    @Override
    public final void execute(Object... args) {
        JdbcTemplate template = (JdbcTemplate) args[0];
        PayrollRecordSink sink = (PayrollRecordSink) args[1];
        // A null third argument throws on unboxing. Fewer than three arguments, or another order,
        // fails before run is reached.
        int calculoId = (Integer) args[2];
        run(template, sink, calculoId);
    }

    protected abstract void run(JdbcTemplate template, PayrollRecordSink sink, int calculoId);
}
