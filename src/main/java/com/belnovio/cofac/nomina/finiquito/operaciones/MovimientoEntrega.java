/*
 * Writes one loan movement of type Entrega for an employee when a severance calculation is
 * applied, with the amounts negated, and saves it through the context's LoanMovementService. Date,
 * year and period come from the calculation, and month is fixed at 0.
 */
package com.belnovio.cofac.nomina.finiquito.operaciones;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

public class MovimientoEntrega extends OperacionFiniquito {

    EmpleadoNominaDto empleado;
    String control;
    BigDecimal montoUno;
    BigDecimal montoFondo;
    BigDecimal interes;
    String comentarios;

    public MovimientoEntrega(EmpleadoNominaDto empleado, String control, BigDecimal montoUno, BigDecimal montoFondo, BigDecimal interes, String comentarios) {
        this.empleado = empleado;
        this.control = control;
        this.montoUno = montoUno;
        this.montoFondo = montoFondo;
        this.interes = interes;
        this.comentarios = comentarios;
    }

    @Override
    public void aplicar(FiniquitoContexto contexto) {
        MovimientoNominaDto dto = new MovimientoNominaDto();
        dto.setEmpleadoId(empleado.getId());
        dto.setCalculoFiniquitoId(contexto.getCalculo().getId());
        dto.setControl(control);
        dto.setTipo("Entrega");
        dto.setFecha(contexto.getCalculo().getFechaPago());
        // Stored negated, so a montoUno of 500 is saved as -500; montoUno must not be null.
        dto.setMontoUno(montoUno.negate());
        // The match is case-sensitive, and montoFondo is read only when control is "Fondo", so it
        // may be null otherwise.
        dto.setMontoDos("Fondo".equals(control) ? montoFondo.negate(): NumericUtils.ZERO); // El monto dos solo aplica al control "Fondo"
        // interes is stored as given, without negation.
        dto.setInteres(interes);
        dto.setAnio(contexto.getCalculo().getAnio()); // Año del calculo
        dto.setMes(0);
        dto.setPeriodo(contexto.getCalculo().getPeriodo());
        dto.setComentarios(comentarios);
        contexto.getMovimientos().saveLoanMovement(dto);
    }
}
