/*
 * Records an employee's compensation for one year, made of a balance in favour, an amount and a
 * remainder. It does this by handing a CompensacionNominaDto to the payroll service, keyed by the
 * id of the calculation being run. All values are captured at construction, and accept only copies
 * them and delegates.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.math.BigDecimal;

public class CompensacionNomina extends Accion {

    EmpleadoNominaDto empleado;

    int anio;

    BigDecimal saldoFavor;

    BigDecimal monto;

    BigDecimal remanente;

    public CompensacionNomina(final EmpleadoNominaDto empleado, final int anio, final BigDecimal saldoFavor, final BigDecimal monto,
            final BigDecimal remanente) {
        super();
        this.empleado = empleado;
        this.anio = anio;
        this.saldoFavor = saldoFavor;
        this.monto = monto;
        this.remanente = remanente;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        final CompensacionNominaDto dto = new CompensacionNominaDto();
        dto.setEmpleadoId(empleado.getId());
        dto.setAnio(anio);
        dto.setSaldoFavor(saldoFavor);
        dto.setMonto(monto);
        dto.setRemanente(remanente);
        // The calculation id travels as a separate argument, because this code does not set it on
        // the DTO.
        ctx.getContexto().setCompensation(ctx.getCalculo().getId(), dto);
    }

}
