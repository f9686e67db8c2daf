/*
 * Orders account DTOs naturally for the catalog panel by exposing each account's code string to
 * the base comparator.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class AccountCodeNameAdapter extends NaturalOrderComparator<CuentaContableDto> {
    final AccountCatalogPanel owner;

    AccountCodeNameAdapter(AccountCatalogPanel owner) {
        this.owner = owner;
    }

    /**
     * Returns only the account code, so two accounts are placed by their codes alone.
     */
    public String toText(CuentaContableDto objectToParse) {
        return objectToParse.getCuenta();
    }

}
