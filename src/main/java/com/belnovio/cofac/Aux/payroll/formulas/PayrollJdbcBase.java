/*
 * Abstract holder of a JdbcTemplate, received through the constructor and exposed to subclasses
 * and callers by a getter.
 */
package com.belnovio.cofac.Aux.payroll.formulas;

import org.springframework.jdbc.core.JdbcTemplate;

public abstract class PayrollJdbcBase {
    JdbcTemplate jdbcTemplate;
    public PayrollJdbcBase(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }
}
