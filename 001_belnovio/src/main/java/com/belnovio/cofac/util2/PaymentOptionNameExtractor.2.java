package com.belnovio.cofac.util2;

import com.belnovio.cofac.util.sort.NaturalOrderComparator;

/**
 * Natural-order comparator whose text for each option is its name.
 */
final class PaymentOptionNameExtractor extends NaturalOrderComparator<PaymentOption> {
    @Override
    public String toText(PaymentOption node) {
        return node.getName();
    }
}
