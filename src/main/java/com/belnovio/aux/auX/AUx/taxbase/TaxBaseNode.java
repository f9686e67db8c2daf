package com.belnovio.aux.auX.AUx.taxbase;

import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.PairNode;

public abstract class TaxBaseNode extends NodeAccessors {
    protected TaxBaseNode(String nombreCampo) {
        super(nombreCampo);
    }

    public abstract TaxBaseDetail getEmisorDetail();

    /**
     * The emisor pair of this node is always the detail returned by getEmisorDetail.
     */
    @Override
    public PairNode getEmisorNode() {
        return getEmisorDetail();
    }
}
