/*
 * Text provider that shows a NamedDescription as its name and description joined by a slash.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.common.util.NamedDescription;

class NamedDescriptionFormatter implements TextProvider {

    final BankAccountDialog owner;

    NamedDescriptionFormatter(BankAccountDialog owner) {
        this.owner = owner;
    }

    public String format(NamedDescription value) {
        // For example, name "A1" and description "Caja" give "A1/Caja".
        return value.getName() + "/" + value.getDescription();
    }

    @Override
    public String text(Object value) {
        // Any value that is not a NamedDescription fails the cast here.
        return format((NamedDescription)value);
    }

}
