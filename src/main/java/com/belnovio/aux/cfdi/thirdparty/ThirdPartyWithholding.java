/*
 * Represents one withheld tax inside a third-party complement as terceros:Retencion, carrying only
 * the tax code and amount from TaxNodeBase and no rate.
 */
package com.belnovio.aux.cfdi.thirdparty;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class ThirdPartyWithholding extends TaxNodeBase {
    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para Retencion");
        }
        Element element = parent.appendElement("terceros:Retencion");
        this.writeRequiredAttr(element,"impuesto",this.getTax());
        this.writeRequiredAttr(element,"importe",this.getAmount());
    }
    public ThirdPartyWithholding parse(Element parent) {
        // Missing attributes become "" and surrounding spaces are dropped, without going through
        // the inherited required-attribute readers.
        this.setTax(StringUtils.trimToEmpty(parent.attr("impuesto")));
        this.setAmount(StringUtils.trimToEmpty(parent.attr("importe")));
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
