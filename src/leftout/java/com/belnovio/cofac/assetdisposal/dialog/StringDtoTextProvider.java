/*
 * Text formatter that shows a StringDtoSupport item by its valor; text() casts the item, so
 * passing any other type throws ClassCastException.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.common.support.StringDtoSupport;

class StringDtoTextProvider implements TextFormatter {

    final PolizaPanel owner;

    StringDtoTextProvider(PolizaPanel owner) {
        this.owner = owner;
    }

    public String textOf(StringDtoSupport item) {
        return item.getValor();
    }

    @Override
    public String text(Object item) {
        return textOf((StringDtoSupport) item);
    }

}
