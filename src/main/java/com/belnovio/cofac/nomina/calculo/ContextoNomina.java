/*
 * Shared state that every Accion receives in accept. It holds the JdbcTemplate (through
 * PayrollJdbcBase), the payroll service and the calculation being run. It also holds a set that
 * actions fill with vacation ids as they go.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.Aux.payroll.formulas.PayrollJdbcBase;
import com.belnovio.cofac.payroll.PayrollCalcService;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;

import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

public class ContextoNomina extends PayrollJdbcBase {

    PayrollCalcService contexto;

    CalculoNominaDto calculo;

    /**
     * Vacation ids collected by PagoVacaciones and PagoPrimaVacacional. Because it is a set, a
     * vacation paid in both tables, or paid several times, appears once.
     */
    Set<Integer> ids;

    public ContextoNomina(final JdbcTemplate template, final PayrollCalcService contexto, final CalculoNominaDto calculo) {
        super(template);
        this.contexto = contexto;
        this.calculo = calculo;
        ids = new HashSet<>();
    }

    public PayrollCalcService getContexto() {
        return contexto;
    }

    public CalculoNominaDto getCalculo() {
        return calculo;
    }

    public Set<Integer> getIds() {
        // Returns the live set, so additions made by actions are kept in this context.
        return ids;
    }

}
