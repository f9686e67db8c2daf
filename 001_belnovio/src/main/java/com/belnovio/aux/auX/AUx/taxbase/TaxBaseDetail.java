package com.belnovio.aux.auX.AUx.taxbase;

import com.belnovio.aux.base.PairNode;

/**
 * A PairNode whose subclasses supply their detail text through getDetail.
 */
public abstract class TaxBaseDetail extends PairNode {
    public abstract String getDetail();
}
