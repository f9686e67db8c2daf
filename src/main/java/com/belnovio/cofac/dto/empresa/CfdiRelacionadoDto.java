/*
 * Relates an origin CFDI, given by origenId, to a destination whose id, UUID, serie-folio, status
 * and expedition date it carries, under a grupo and a tipoRelacion.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.common.dto.AbstractDto;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CfdiRelacionadoDto extends AbstractDto {
    int id;
    Date destinoFechaExpedicion;
    int destinoId;
    String destinoSerieFolio;
    String destinoStatus;
    String destinoUuid;
    int grupo;
    int origenId;
    String tipoRelacion;
}
