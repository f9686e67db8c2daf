/*
 * Stamps one overtime entry for an employee. It builds a CfdiHoraExtraNominaDto carrying the
 * current calculation id, the days, the type, the hours and the amount, and passes it to the
 * payroll service.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.CfdiHoraExtraNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.math.BigDecimal;

public class HorasExtraNomina extends Accion {

    EmpleadoNominaDto empleado;

    Number dias;

    String tipo;

    BigDecimal horas;

    BigDecimal importe;

    public HorasExtraNomina(final EmpleadoNominaDto empleado, final Number dias, final String tipo, final BigDecimal horas,
            final BigDecimal importe) {
        super();
        this.empleado = empleado;
        this.dias = dias;
        this.tipo = tipo;
        this.horas = horas;
        this.importe = importe;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        final CfdiHoraExtraNominaDto dto = new CfdiHoraExtraNominaDto();
        dto.setCalculoId(ctx.getCalculo().getId());
        dto.setEmpleadoId(empleado.getId());
        // dias may be any Number and is truncated by intValue, so 2.7 becomes 2.
        dto.setDias(dias.intValue());
        dto.setTipo(tipo);
        // horas is a BigDecimal, and intValue drops its fraction: 7.5 hours are stored as 7, while
        // importe keeps its full precision.
        dto.setHoras(horas.intValue());
        dto.setImporte(importe);
        ctx.getContexto().stampOvertimeCfdi(dto);
    }

}
