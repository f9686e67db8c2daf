package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CuentaCorreoEmpresaUsuarioDto extends AbstractDto {
    int id;
    Integer cuentaCorreoEmpresaId;
    boolean permitido;
    String usuario;
}
