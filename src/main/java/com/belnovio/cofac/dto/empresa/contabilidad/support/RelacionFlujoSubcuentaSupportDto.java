/*
 * Forms the middle level of the tree, between RelacionFlujoMayorSupportDto and the
 * RelacionFlujoDetalleSupportDto rows kept in detalles.
 */
package com.belnovio.cofac.dto.empresa.contabilidad.support;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RelacionFlujoSubcuentaSupportDto implements Serializable {
    String cuenta;
    List<RelacionFlujoDetalleSupportDto> detalles;
    BigDecimal importe;
    String nombre;

    /**
     * Works like the RelacionFlujoMayorSupportDto constructor: cuenta and nombre come from the
     * node, importe starts at zero and detalles as an empty mutable list.
     */
    public RelacionFlujoSubcuentaSupportDto(CuentaContableTreeDto cuentaContable) {
        this.cuenta = cuentaContable.getCuenta();
        this.nombre = cuentaContable.getNombre();
        this.importe = BigDecimal.ZERO;
        this.detalles = new ArrayList<>();
    }
}
