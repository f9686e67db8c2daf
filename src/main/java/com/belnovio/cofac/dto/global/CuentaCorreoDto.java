/*
 * Describes a mail account: server, port, TLS and authentication flags, user and clave, access and
 * refresh tokens, and an extra params string.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CuentaCorreoDto extends AbstractDto {
    int id;
    String accessToken;
    boolean autentificacion;
    String clave;
    String cuenta;
    String nombre;
    String params;
    int puerto;
    String refreshToken;
    String servidor;
    String tipo;
    boolean tls;
    String usuario;
}
