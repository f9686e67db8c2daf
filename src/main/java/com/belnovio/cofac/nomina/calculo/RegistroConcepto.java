/*
 * Adds one payroll concept line for an employee to the current calculation. The line carries the
 * concept's key, description, type, virtual flag and SAT key, along with the exempt and taxed
 * amounts. Lines whose two amounts are both zero are skipped unless forzado is set. Read-only
 * getters expose the captured values.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

public class RegistroConcepto extends Accion {

    EmpleadoNominaDto empleado;

    ConceptoNominaDto concepto;

    BigDecimal importeExento;

    BigDecimal importeGravado;

    boolean forzado;

    public RegistroConcepto(final EmpleadoNominaDto empleado, final ConceptoNominaDto concepto, final BigDecimal importeExento,
            final BigDecimal importeGravado, final boolean forzado) {
        super();
        this.empleado = empleado;
        this.concepto = concepto;
        this.importeExento = importeExento;
        this.importeGravado = importeGravado;
        this.forzado = forzado;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        // Example: exempt 0 and taxed 150 adds the line. Exempt 0 and taxed 0 adds it only when
        // forzado is true; otherwise accept does nothing.
        if (!NumericUtils.eqZero(importeExento) || !NumericUtils.eqZero(importeGravado) || forzado) {
            final RegistroNominaDto dto = new RegistroNominaDto();
            dto.setCalculoId(ctx.getCalculo().getId());
            dto.setEmpleadoId(empleado.getId());
            // The record stores the concept's clave as concepto and keeps its other attributes in
            // separate columns beside it.
            dto.setConcepto(concepto.getClave());
            dto.setConceptoDescripcion(concepto.getDescripcion());
            dto.setConceptoTipo(concepto.getTipo());
            dto.setConceptoVirtual(concepto.isVirtual());
            dto.setConceptoSatClave(concepto.getSatClave());
            dto.setImporteExento(importeExento);
            dto.setImporteGravado(importeGravado);
            ctx.getContexto().addPayrollRecord(dto);
        }
    }

    public EmpleadoNominaDto getEmpleado() {
        return empleado;
    }

    public ConceptoNominaDto getConcepto() {
        return concepto;
    }

    public BigDecimal getImporteExento() {
        return importeExento;
    }

    public BigDecimal getImporteGravado() {
        return importeGravado;
    }

    public boolean isForzado() {
        return forzado;
    }

}
