/*
 * Supplies each payment option's name as the text for the inherited natural-order comparison.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.util.sort.NaturalOrderComparator;

final class PaymentOptionNameExtractor extends NaturalOrderComparator<PaymentOption> {

    @Override
    public String toText(PaymentOption o) {
        return o.getName();
    }
}
