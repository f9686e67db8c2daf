/*
 * Records one named metadata value for an employee under the current severance calculation:
 * aplicar builds a MetadatoCalculoNominaDto and passes it, with the calculation id from the
 * context, to setSeveranceMetadata. Its fields can be replaced through setters, and aplicar reads
 * whatever they hold when it runs.
 */
package com.belnovio.cofac.nomina.finiquito.operaciones;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;

public class MetadatoFiniquito extends OperacionFiniquito {
    EmpleadoNominaDto empleado;
    String metadato;
    String valor;

    public MetadatoFiniquito(EmpleadoNominaDto empleado, String metadato, String valor) {
        this.empleado = empleado;
        this.metadato = metadato;
        this.valor = valor;
    }

    @Override
    public void aplicar(FiniquitoContexto contexto) {
        MetadatoCalculoNominaDto dto = new MetadatoCalculoNominaDto();
        // empleado must be non-null by now, since getId is called on it.
        dto.setEmpleadoId(this.empleado.getId());
        dto.setMetadato(metadato);
        dto.setValor(valor);
        contexto.getServicio().setSeveranceMetadata(contexto.getCalculo().getId(), dto);
    }

    public EmpleadoNominaDto getEmpleado() {
        return empleado;
    }

    public void setEmpleado(EmpleadoNominaDto empleado) {
        this.empleado = empleado;
    }

    public String getMetadato() {
        return metadato;
    }

    public void setMetadato(String metadato) {
        this.metadato = metadato;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
