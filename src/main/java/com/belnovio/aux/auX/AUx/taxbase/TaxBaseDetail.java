package com.belnovio.aux.auX.AUx.taxbase;

import com.belnovio.aux.base.PairNode;

/**
 * A PairNode whose subclasses also supply their regimen fiscal.
 */
public abstract class TaxBaseDetail extends PairNode {
    public abstract String getRegimenFiscal();
}
