package com.belnovio.cofac.finiquito.steps;

import com.belnovio.cofac.payroll.PayrollFunction;
import com.belnovio.cofac.payroll2.FiniquitoApi;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base for settlement steps. The second argument is the settlement API, not a payroll sink.
 */
public abstract class AbstractFiniquitoStep implements PayrollFunction {
    // Expects the template, the settlement API and the calculation id, in that order
    @Override
    public final void execute(Object... args) {
        JdbcTemplate template = (JdbcTemplate) args[0];
        FiniquitoApi sink = (FiniquitoApi) args[1];
        // A null third argument throws on unboxing. Any other order fails with a cast error.
        int calculoId = (Integer) args[2];
        run(template, sink, calculoId);
    }

    protected abstract void run(JdbcTemplate template, FiniquitoApi api, int calculoId);
}
