/*
 * Text provider that shows a StringDtoSupport item by its valor string. text casts its argument,
 * so any other type throws ClassCastException.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.ui.TextProvider;

class ValorTextFormatter implements TextProvider {
    final PolizaFormPanel owner;

    ValorTextFormatter(PolizaFormPanel owner) {
        this.owner = owner;
    }

    public String extractValue(StringDtoSupport pojo) {
        return pojo.getValor();
    }

    public String text(Object t) {
        return extractValue((StringDtoSupport) t);
    }
}
