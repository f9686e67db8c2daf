/*
 * Orders NamedDescription objects by description using String.compareTo, so the order is
 * case-sensitive and follows character codes; other argument types fail the cast, and a null
 * description throws.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.util.NamedDescription;

import java.util.Comparator;

class DescriptionComparator implements Comparator {
    
    final TransferPaymentDialog owner;

    DescriptionComparator(TransferPaymentDialog owner) {
        this.owner = owner;
    }

    public int compareByDescription(NamedDescription o1, NamedDescription o2) {
    	return o1.getDescription().compareTo(o2.getDescription());
    }

	@Override
	public int compare(Object o1, Object o2) {
		return compareByDescription((NamedDescription)o1, (NamedDescription)o2);
	}
}
