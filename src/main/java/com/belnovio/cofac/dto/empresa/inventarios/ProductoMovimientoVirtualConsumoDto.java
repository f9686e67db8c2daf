/*
 * Records a consumo amount tied to a virtualId, an entradaId, a salidaId and a prodVentaDevId, all
 * as plain int references.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoMovimientoVirtualConsumoDto extends AbstractDto {
    int id;
    BigDecimal consumo;
    int entradaId;
    int prodVentaDevId;
    int salidaId;
    int virtualId;
}
