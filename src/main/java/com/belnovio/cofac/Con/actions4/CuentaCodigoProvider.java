/*
 * Natural-order comparator for accounts that hands the parent comparator the account code as its
 * text. It is constructed with the movements report controller.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class CuentaCodigoProvider extends NaturalOrderComparator<CuentaContableDto> {
    final PolizaMovimientosReport controlador;

    CuentaCodigoProvider(final PolizaMovimientosReport controlador) {
        this.controlador = controlador;
    }

    @Override
    public String toText(final CuentaContableDto o) {
        return o.getCuenta();
    }
}
