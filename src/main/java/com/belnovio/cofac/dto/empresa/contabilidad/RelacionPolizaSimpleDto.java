/*
 * Holds one account relation for a personaId; here cargo is a boolean flag, unlike the BigDecimal
 * cargo amount in PolizaMovimientoDto.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RelacionPolizaSimpleDto extends AbstractDto {
    int id;
    boolean cargo;
    String concepto;
    String cuentaContable;
    int cuentaContableId;
    String cuentaContableNaturaleza;
    String cuentaContableNombre;
    String descripcion;
    int personaId;
}
