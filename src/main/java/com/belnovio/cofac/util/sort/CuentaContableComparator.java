/*
 * Gives NaturalOrderComparator each account's code as the text to compare, so accounts sort by
 * code.
 */
package com.belnovio.cofac.util.sort;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;

/**
 * Orders accounts by their code (getCuenta) in natural order, so 1-2 comes before 1-10.
 */
public class CuentaContableComparator extends NaturalOrderComparator<CuentaContableDto> {

    @Override
    public String toText(CuentaContableDto cuenta) {
        return cuenta.getCuenta();
    }
}
