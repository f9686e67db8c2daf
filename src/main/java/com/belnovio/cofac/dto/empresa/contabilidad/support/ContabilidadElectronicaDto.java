/*
 * Pairs a nombre with byte content; the constructor keeps the caller's array reference, so later
 * changes to that array show through here.
 */
package com.belnovio.cofac.dto.empresa.contabilidad.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContabilidadElectronicaDto implements Serializable {
    byte[] contenido;
    String nombre;

    public ContabilidadElectronicaDto(String nombre, byte[] contenido) {
        this.nombre = nombre;
        this.contenido = contenido;
    }
}
