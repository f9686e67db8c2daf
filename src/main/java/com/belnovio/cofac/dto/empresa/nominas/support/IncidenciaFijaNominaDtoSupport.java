/*
 * Extends IncidenciaFijaNominaDto with two extra holders, an employee as a NamedDescription and a
 * concept as a NamedObject, each read and written through a plain getter and setter pair.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;

public class IncidenciaFijaNominaDtoSupport extends IncidenciaFijaNominaDto {
    /**
     * Both fields start as null and nothing in this class fills them, so each stays null until its
     * setter runs.
     */
    NamedDescription empleadoDto;
    NamedObject conceptoDto;

    public IncidenciaFijaNominaDtoSupport() {
        super();
    }

    public NamedDescription getEmpleadoDto() {
        return empleadoDto;
    }

    public void setEmpleadoDto(NamedDescription empleadoDto) {
        this.empleadoDto = empleadoDto;
    }

    public NamedObject getConceptoDto() {
        return conceptoDto;
    }

    public void setConceptoDto(NamedObject conceptoDto) {
        this.conceptoDto = conceptoDto;
    }
}
