/*
 * Formats currency entries by returning the MonedaDto's codigo. text casts its argument, so a
 * value that is not a MonedaDto throws ClassCastException, and a null one fails inside textOf.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.global.MonedaDto;

class MonedaTextRenderer implements TextFormatter {

    final BankAccountDialog owner;

    MonedaTextRenderer(BankAccountDialog owner) {
        this.owner = owner;
    }

    public String textOf(MonedaDto dto) {
        return dto.getCodigo();
    }

    @Override
    public String text(Object value) {
        return textOf((MonedaDto) value);
    }
}
