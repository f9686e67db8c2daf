/*
 * Supplies the display text for account tree nodes by returning each CuentaContableTreeDto's
 * nombre, with the owning BankMovementPanel kept as a field.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.ui.TextProvider;

class AccountNameTextProvider implements TextProvider {

    final BankMovementPanel owner;

    AccountNameTextProvider(BankMovementPanel owner) {
        this.owner = owner;
    }

    public String accountName(CuentaContableTreeDto cuenta) {
        return cuenta.getNombre();
    }

    @Override
    public String text(Object value) {
        // A value of any other type throws ClassCastException here; null passes the cast and then
        // fails on getNombre.
        return accountName((CuentaContableTreeDto)value);
    }   
}
