/*
 * Holds a company by id, alias, name and RFC, with an inactive flag.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmpresaDto extends AbstractDto {
    int id;
    String alias;
    boolean inactiva;
    String nombre;
    String rfc;
}
