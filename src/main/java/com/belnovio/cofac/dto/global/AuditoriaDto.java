/*
 * Records one audit entry: the company by id, alias, RFC and name, plus user, module, action,
 * document, text and two dates.
 */
package com.belnovio.cofac.dto.global;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AuditoriaDto implements Serializable {
    int id;
    String empresaAlias;
    String empresaRfc;
    String empresaNombre;
    String accion;
    Date creacion;
    String documento;
    int empresaId;
    Date fecha;
    String modulo;
    String texto;
    String usuario;
}
