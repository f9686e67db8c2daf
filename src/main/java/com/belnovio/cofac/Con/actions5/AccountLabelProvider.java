/*
 * Overrides toText so that the inherited NaturalOrderComparator compares each CuentaContableDto by
 * its account string from getCuenta, not by the object itself.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class AccountLabelProvider extends NaturalOrderComparator<CuentaContableDto> {
    
    final AccountCatalogPanel owner;
    
    AccountLabelProvider(AccountCatalogPanel owner) {
        this.owner=owner;
    }

    @Override
    public String toText(CuentaContableDto dto) {
        return dto.getCuenta();
    }
}
