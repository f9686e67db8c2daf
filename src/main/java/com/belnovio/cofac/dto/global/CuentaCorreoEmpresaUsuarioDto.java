/*
 * Marks whether one user may use a company mail account, identified by account id.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CuentaCorreoEmpresaUsuarioDto extends AbstractDto {
    int id;
    int cuentaCorreoEmpresaId;
    boolean permitido;
    String usuario;
}
