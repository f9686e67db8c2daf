/*
 * Extends IncidenciaNominaDto with an employee NamedDescription and a concept NamedObject, each
 * exposed through one getter and one setter with no checks.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;

public class IncidenciaNominaDtoSupport extends IncidenciaNominaDto {
    /**
     * Left null by the constructor; a reader must handle null until a caller sets a value.
     */
    NamedDescription empleadoDto;
    NamedObject conceptoDto;

    public IncidenciaNominaDtoSupport() {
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
