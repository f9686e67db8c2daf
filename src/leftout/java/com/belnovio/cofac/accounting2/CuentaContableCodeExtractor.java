/*
 * Supplies AbstractCodeTextProvider with the key of each CuentaContableTreeDto, which is its
 * getCuenta value.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.util.provider.AbstractCodeTextProvider;

final class CuentaContableCodeExtractor extends AbstractCodeTextProvider<CuentaContableTreeDto> {

    @Override
    public String extractKey(CuentaContableTreeDto pojo) {
        return pojo.getCuenta();
    }

}
