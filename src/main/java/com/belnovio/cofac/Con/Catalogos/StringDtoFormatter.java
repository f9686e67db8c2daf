/*
 * Supplies display text for StringDtoSupport items in the owning CommentDialog by returning each
 * item's valor. text casts its argument, so any other type throws ClassCastException.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.ui.TextProvider;

class StringDtoFormatter implements TextProvider {
    StringDtoFormatter(CommentDialog owner) {
        this.owner = owner;
    }

    public String formatValor(StringDtoSupport item) {
        return item.getValor();
    }

    @Override
    public String text(Object obj) {
        return formatValor((StringDtoSupport) obj);
    }

    final CommentDialog owner;
}
