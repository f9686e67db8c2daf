/*
 * Applies a loan deduction to an employee by forwarding the loan, the amount and the discount,
 * with the current calculation, to the payroll service's loan-deduction call.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;

import java.math.BigDecimal;

public class PrestamoNomina extends Accion {

    EmpleadoNominaDto empleado;

    PrestamoNominaDto prestamo;

    BigDecimal importe;

    BigDecimal descuento;

    public PrestamoNomina(final EmpleadoNominaDto empleado, final PrestamoNominaDto prestamo, final BigDecimal importe,
            final BigDecimal descuento) {
        super();
        this.empleado = empleado;
        this.prestamo = prestamo;
        this.importe = importe;
        this.descuento = descuento;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        // The whole calculation DTO is passed here, not just its id as the metadata and
        // compensation actions do.
        ctx.getContexto().applyLoanDeduction(ctx.getCalculo(), empleado, prestamo, importe, descuento);
    }

}
