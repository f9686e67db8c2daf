package com.belnovio.aux.cfdi.node;

import com.belnovio.aux.base.VersionedElement;

/**
 * A fixed version plus three plain string values. Their XML names and output are left to
 * subclasses.
 */
public abstract class VersionedNode extends VersionedElement {

    String firstValue;
    String secondValue;
    String thirdValue;

    public VersionedNode(String version) {
        super(version);
    }

    public String getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }

    public void setThirdValue(String thirdValue) {
        this.thirdValue = thirdValue;
    }
}
