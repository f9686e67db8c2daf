/*
 * Applies one deduction to an employee by forwarding its key, description and exempt and taxed
 * amounts, together with the current calculation, to the payroll service.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.math.BigDecimal;

public class DeduccionNomina extends Accion {

    EmpleadoNominaDto empleado;

    String clave;

    String descripcion;

    BigDecimal importeExento;

    BigDecimal importeGravado;

    public DeduccionNomina(final EmpleadoNominaDto empleado, final String clave, final String descripcion,
            final BigDecimal importeExento, final BigDecimal importeGravado) {
        super();
        this.empleado = empleado;
        this.clave = clave;
        this.descripcion = descripcion;
        this.importeExento = importeExento;
        this.importeGravado = importeGravado;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        // Nothing is computed here: the amounts go through exactly as given at construction, and
        // this class does no validation or rounding.
        ctx.getContexto().applyEmployeeDeduction(ctx.getCalculo(), empleado, clave, descripcion,
                importeExento, importeGravado);
    }

}
