/*
 * Represents a transferred tax attached to a single concept, written and read as cfdi:Traslado. On
 * top of the tax code, rate and amount inherited from TaxNode, it carries the taxable base and the
 * factor type. Base, Impuesto and TipoFactor go through the required-attribute helpers, while
 * TasaOCuota and Importe go through the optional ones. parse reads the same five attributes with
 * the matching readers, so the two methods mirror each other.
 */
package com.belnovio.aux.auX.AUx.taxes;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

import org.jsoup.nodes.Element;

public class ConceptTransferTax  extends TaxNode {
    /**
     * Kept as the attribute text, with no numeric parsing.
     */
    String base;
    String factorType;
    public String getBase() {
        return base;
    }
    public void setBase(String base) {
        this.base = base;
    }
    public String getFactorType() {
        return factorType;
    }
    public void setFactorType(String factorType) {
        this.factorType = factorType;
    }
    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para ConceptoImpuestoTrasladoCFDI33");
        }
        Element element = parent.appendElement("cfdi:Traslado");
        this.writeRequiredAttr(element,"Base",this.getBase());
        this.writeRequiredAttr(element,"Impuesto",this.getTax());
        this.writeRequiredAttr(element,"TipoFactor",this.getFactorType());
        this.writeOptionalAttr(element,"TasaOCuota",this.getRate());
        this.writeOptionalAttr(element,"Importe",this.getAmount());
    }
    public ConceptTransferTax parse(Element parent)  {
        this.setBase(this.readRequiredAttr(parent,"Base"));
        this.setTax(this.readRequiredAttr(parent,"Impuesto"));
        this.setFactorType(this.readRequiredAttr(parent,"TipoFactor"));
        this.setRate(this.readOptionalAttr(parent,"TasaOCuota"));
        this.setAmount(this.readOptionalAttr(parent,"Importe"));
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
