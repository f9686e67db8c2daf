/*
 * Describes one entity entry with its scope, entity key, name and a list of accounting strings.
 */
package com.belnovio.cofac.dto.empresa.support;

import java.io.Serializable;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IneEntidadDto implements Serializable {
    String ambito;
    String claveEntidad;
    List<String> contabilidades;
    String entidad;
}
