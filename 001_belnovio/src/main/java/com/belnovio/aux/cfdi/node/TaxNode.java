package com.belnovio.aux.cfdi.node;

import com.belnovio.aux.base.XmlNode;

/**
 * Three generic fields, which TrasladoLocal and RetencionLocal map to tax name, rate and amount.
 */
public abstract class TaxNode extends XmlNode {

    String field1;
    String field2;
    String field3;

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }
}
