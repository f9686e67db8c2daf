/*
 * Represents one transferred tax inside a third-party complement as terceros:Traslado with
 * impuesto, tasa and importe, all written with the required helper.
 */
package com.belnovio.aux.cfdi.thirdparty;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class ThirdPartyTransfer extends TaxNode {

    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para TrasladoTercero11");
        }
        Element element = parent.appendElement("terceros:Traslado");
        this.writeRequiredAttr(element,"impuesto",this.getTax());
        this.writeRequiredAttr(element,"tasa",this.getRate());
        this.writeRequiredAttr(element,"importe",this.getAmount());
    }
    public ThirdPartyTransfer parse(Element parent) {
        // parse skips the inherited readers: trimToEmpty strips surrounding whitespace and maps a
        // missing attribute to "", so " 16.00 " is stored as "16.00".
        this.setTax(StringUtils.trimToEmpty(parent.attr("impuesto")));
        this.setRate(StringUtils.trimToEmpty(parent.attr("tasa")));
        this.setAmount(StringUtils.trimToEmpty(parent.attr("importe")));
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
