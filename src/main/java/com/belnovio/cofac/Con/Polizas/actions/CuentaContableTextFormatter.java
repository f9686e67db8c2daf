/*
 * Renders an account DTO as its account code, a dash and its name, for widgets that ask a
 * TextProvider for display text.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.ui.TextProvider;

class CuentaContableTextFormatter implements TextProvider {

    final TraspasarDialog movimientosPanel;

    CuentaContableTextFormatter(TraspasarDialog movimientosPanel) {
        this.movimientosPanel = movimientosPanel;
    }

    public String formatCuenta(CuentaContableDto cuentacontable) {
        StringBuilder b = new StringBuilder();
        b.append(cuentacontable.getCuenta());
        b.append(" - ");
        b.append(cuentacontable.getNombre());
        return b.toString();
    }

    @Override
    public String text(Object value) {
        // The cast throws ClassCastException for anything but a CuentaContableDto. An account
        // "101" named "Caja" shows as "101 - Caja".
        return formatCuenta((CuentaContableDto) value);
    }

}
