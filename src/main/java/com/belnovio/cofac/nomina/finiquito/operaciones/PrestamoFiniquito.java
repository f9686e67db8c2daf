/*
 * Applies a loan to a severance: aplicar passes the calculation from the context, the employee,
 * the loan, and the amount and interest fixed at construction to
 * SeveranceService.applySeveranceLoan, doing no other work.
 */
package com.belnovio.cofac.nomina.finiquito.operaciones;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;

import java.math.BigDecimal;

public class PrestamoFiniquito extends OperacionFiniquito {

    EmpleadoNominaDto empleado;
    PrestamoNominaDto prestamo;
    BigDecimal monto;
    BigDecimal interes;

    public PrestamoFiniquito(EmpleadoNominaDto empleado, PrestamoNominaDto dto, BigDecimal monto, BigDecimal interes) {
        this.empleado = empleado;
        this.prestamo = dto;
        this.monto = monto;
        this.interes = interes;
    }

    @Override
    public void aplicar(FiniquitoContexto contexto) {
        contexto.getServicio().applySeveranceLoan(contexto.getCalculo(), empleado, prestamo, monto, interes);
    }
}
