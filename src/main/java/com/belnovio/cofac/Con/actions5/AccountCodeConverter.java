/*
 * Sorts account DTOs in natural order, handing the base comparator each account's code string as
 * the text to compare.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class AccountCodeConverter extends NaturalOrderComparator<CuentaContableDto> {
    final ChartOfAccountsImporter owner;

    AccountCodeConverter(ChartOfAccountsImporter owner) {
        this.owner = owner;
    }

    /**
     * Returns the account code from getCuenta as the sort key, so the order follows codes rather
     * than names.
     */
    public String toText(CuentaContableDto account) {
        return account.getCuenta();
    }
}
