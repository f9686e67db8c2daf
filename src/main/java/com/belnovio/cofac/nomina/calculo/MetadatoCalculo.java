/*
 * Attaches a metadata string for an employee, as a key and a value, to the current calculation by
 * passing a MetadatoCalculoNominaDto to the payroll service. The fields have setters, so employee,
 * key and value can be changed before accept runs. accept reads them at the moment it is called.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;

public class MetadatoCalculo extends Accion {

    EmpleadoNominaDto empleado;

    String metadato;

    String valor;

    public MetadatoCalculo(final EmpleadoNominaDto empleado, final String metadato, final String valor) {
        super();
        this.empleado = empleado;
        this.metadato = metadato;
        this.valor = valor;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        final MetadatoCalculoNominaDto dto = new MetadatoCalculoNominaDto();
        dto.setEmpleadoId(empleado.getId());
        dto.setMetadato(metadato);
        dto.setValor(valor);
        // The calculation id is passed as its own argument rather than on the DTO, which this code
        // leaves without one.
        ctx.getContexto().setPayrollMetadata(ctx.getCalculo().getId(), dto);
    }

    public EmpleadoNominaDto getEmpleado() {
        return empleado;
    }

    public void setEmpleado(final EmpleadoNominaDto $) {
        empleado = $;
    }

    public String getMetadato() {
        return metadato;
    }

    public void setMetadato(final String $) {
        metadato = $;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(final String $) {
        valor = $;
    }

}
