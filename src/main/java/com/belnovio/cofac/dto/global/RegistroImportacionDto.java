/*
 * Records one import log message with its level and origin, tied to a company and a provider by
 * name and RFC, and stamped with a date.
 */
package com.belnovio.cofac.dto.global;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RegistroImportacionDto implements Serializable {
    int id;
    String empresaNombre;
    String empresaRfc;
    int empresaId;
    Date fecha;
    String mensaje;
    String nivel;
    String origen;
    String proveedorNombre;
    String proveedorRfc;
}
