/*
 * Renders a CuentaContableDto as its account number and name joined by " - ", e.g. cuenta 1101 and
 * nombre Caja give "1101 - Caja"; text() casts, so other item types throw.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;

class AccountTextProvider implements TextFormatter {

    final TransferMovementsDialog owner;

    AccountTextProvider(TransferMovementsDialog owner) {
        this.owner = owner;
    }

    public String accountText(CuentaContableDto account) {
        return account.getCuenta() + " - " + account.getNombre();
    }

    @Override
    public String text(Object item) {
        return accountText((CuentaContableDto) item);
    }

}
