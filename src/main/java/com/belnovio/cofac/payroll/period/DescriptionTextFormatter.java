/*
 * Turns NamedDescription objects into display text for a TextProvider: either the description
 * alone, or the name and description joined by a slash, as fixed by the constructor flag.
 */
package com.belnovio.cofac.payroll.period;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.common.util.NamedDescription;

public class DescriptionTextFormatter implements TextProvider {

    boolean withName;

    public DescriptionTextFormatter(boolean withName) {
        this.withName = withName;
    }

    public String format(NamedDescription nd) {
        if (withName) {
            // For example, name "A1" and description "Base" give "A1/Base".
            return nd.getName() + "/" + nd.getDescription();
        }
        else {
            return nd.getDescription();
        }
    }

    @Override
    public String text(Object obj) {
        // The argument is cast, so anything that is not a NamedDescription throws
        // ClassCastException.
        return format((NamedDescription) obj);
    }

}
