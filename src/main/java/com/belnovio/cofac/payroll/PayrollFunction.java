/*
 * Callback taking positional arguments and returning nothing, so it acts only through side
 * effects.
 */
package com.belnovio.cofac.payroll;

public interface PayrollFunction {
    void execute(Object... parametros);
}
