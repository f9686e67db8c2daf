/*
 * Models a document-level withholding with only the Impuesto and Importe attributes. Both go
 * through the inherited required-attribute helpers when writing or reading a prefixed Retencion
 * element, and Impuestos builds its Retenciones list from these.
 */
package com.belnovio.aux.auX.AUx.taxes;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

public class Retencion extends TaxNodeBase {

    @Override
    public void writeXml(Element parent) {
        if(parent==null)
            throw new RuntimeException("Elemento parent es nulo para RetencionCFDI33");
        Element retencion=parent.appendElement(Comprobante.PREFIX+":Retencion");
        writeRequiredAttr(retencion,"Impuesto", getImpuesto());
        writeRequiredAttr(retencion,"Importe", getImporte());
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public Retencion readFrom(Element element){
        setImpuesto(readRequiredAttr(element,"Impuesto"));
        setImporte(readRequiredAttr(element,"Importe"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
