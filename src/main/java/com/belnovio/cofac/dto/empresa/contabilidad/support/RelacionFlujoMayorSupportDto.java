/*
 * Forms the top level of a three-level tree: this type holds RelacionFlujoSubcuentaSupportDto
 * entries, and each of those holds RelacionFlujoDetalleSupportDto rows.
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
public class RelacionFlujoMayorSupportDto implements Serializable {
    String cuenta;
    BigDecimal importe;
    String nombre;
    List<RelacionFlujoSubcuentaSupportDto> subcuentas;

    /**
     * Copies cuenta and nombre from the node, starts importe at zero and subcuentas as an empty
     * ArrayList, so callers can accumulate and append at once; there is no no-arg constructor.
     */
    public RelacionFlujoMayorSupportDto(CuentaContableTreeDto cuentaContable) {
        this.cuenta = cuentaContable.getCuenta();
        this.nombre = cuentaContable.getNombre();
        this.importe = BigDecimal.ZERO;
        this.subcuentas = new ArrayList<>();
    }
}
