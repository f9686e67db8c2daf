/*
 * Supplies display text for NamedDescription items as the name, a dash, then the description, so a
 * name "A" with description "B" shows as "A - B". text casts its argument, so it only accepts
 * NamedDescription values.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.common.util.NamedDescription;

class NamedDescriptionFormatter implements TextProvider {
    final CurrencyDialog owner;

    NamedDescriptionFormatter(CurrencyDialog owner) {
        this.owner = owner;
    }

    public String format(NamedDescription d) {
        return d.getName() + " - " + d.getDescription();
    }

    @Override public String text(Object o) {
        return format((NamedDescription) o);
    }
}
