/*
 * Supplies the account code of a CuentaContableTreeDto as the text that the inherited
 * NaturalOrderComparator compares, so comparisons between accounts rest on their codes.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

/**
 * Comparator para ordenar cuentas contables usando el código de la cuenta.
 */
final class CuentaContableCodeExtractor extends NaturalOrderComparator<CuentaContableTreeDto> {

    /**
     * Extrae el código de cuenta contable del DTO.
     *
     * @param cuenta DTO de la cuenta contable
     * @return Código de cuenta
     */
    @Override
    public String toText(CuentaContableTreeDto cuenta) {
        // A null DTO throws NullPointerException here.
        return cuenta.getCuenta();
    }
}
