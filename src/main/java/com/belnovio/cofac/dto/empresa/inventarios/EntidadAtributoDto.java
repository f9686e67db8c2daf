/*
 * Holds one entity with its atributos String, descripcion and the grupoId it belongs to.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EntidadAtributoDto extends AbstractDto {
    int id;
    String atributos;
    String descripcion;
    int grupoId;
}
