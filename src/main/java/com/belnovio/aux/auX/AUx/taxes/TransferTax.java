/*
 * Represents a summary-level transferred tax as cfdi:Traslado with Impuesto, TipoFactor,
 * TasaOCuota and Importe. Unlike the concept-level transfer it has no Base attribute, and all four
 * attributes use the required helpers in both directions. parse reads them in the order writeXml
 * writes them.
 */
package com.belnovio.aux.auX.AUx.taxes;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

import org.jsoup.nodes.Element;

public class TransferTax  extends TaxNode {
    /**
     * The only field added to the inherited tax, rate and amount; it holds the TipoFactor text.
     */
    String factorType;
    public String getFactorType() {
        return factorType;
    }
    public void setFactorType(String factorType) {
        this.factorType = factorType;
    }
    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para TrasladoCFDI33");
        }
        Element element = parent.appendElement("cfdi:Traslado");
        this.writeRequiredAttr(element,"Impuesto",this.getTax());
        this.writeRequiredAttr(element,"TipoFactor",this.getFactorType());
        this.writeRequiredAttr(element,"TasaOCuota",this.getRate());
        this.writeRequiredAttr(element,"Importe",this.getAmount());
    }
    public TransferTax parse(Element parent)  {
        this.setTax(this.readRequiredAttr(parent,"Impuesto"));
        this.setFactorType(this.readRequiredAttr(parent,"TipoFactor"));
        this.setRate(this.readRequiredAttr(parent,"TasaOCuota"));
        this.setAmount(this.readRequiredAttr(parent,"Importe"));
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
