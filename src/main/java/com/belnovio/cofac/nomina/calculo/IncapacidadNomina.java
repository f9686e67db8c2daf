/*
 * Stamps one incapacity entry for an employee, with its days, type and discount. It does this as a
 * CfdiIncapacidadNominaDto tied to the current calculation, passed to the payroll service's
 * disability stamping call.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.CfdiIncapacidadNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.math.BigDecimal;

public class IncapacidadNomina extends Accion {

    EmpleadoNominaDto empleado;

    Number dias;

    String tipo;

    BigDecimal descuento;

    public IncapacidadNomina(final EmpleadoNominaDto empleado, final Number dias, final String tipo,
            final BigDecimal descuento) {
        super();
        this.empleado = empleado;
        this.dias = dias;
        this.tipo = tipo;
        this.descuento = descuento;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        final CfdiIncapacidadNominaDto dto = new CfdiIncapacidadNominaDto();
        dto.setCalculoId(ctx.getCalculo().getId());
        dto.setEmpleadoId(empleado.getId());
        // Days arrive as any Number and are truncated to int, so 1.9 becomes 1. A null dias throws
        // NullPointerException at this point.
        dto.setDias(dias.intValue());
        dto.setTipo(tipo);
        dto.setDescuento(descuento);
        ctx.getContexto().stampDisabilityCfdi(dto);
    }

}
