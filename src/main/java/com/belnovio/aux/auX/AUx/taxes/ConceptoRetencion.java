/*
 * Models a withholding tax on a line item, mapping five attributes (Base, Impuesto, TipoFactor,
 * TasaOCuota, Importe) to and from a prefixed Retencion element. writeXml and readFrom use the
 * inherited required-attribute helpers in the same attribute order, and readFrom returns this so
 * it can be chained after construction.
 */
package com.belnovio.aux.auX.AUx.taxes;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

public class ConceptoRetencion extends TaxNodeBase {

    /**
     * Base and tipoFactor are kept as the raw attribute strings; nothing here parses or checks
     * them as numbers or codes.
     */
    String base;

    String tipoFactor;

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getTipoFactor() {
        return tipoFactor;
    }

    public void setTipoFactor(String tipoFactor) {
        this.tipoFactor = tipoFactor;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent==null)
            throw new RuntimeException("Elemento parent es nulo para ConceptoImpuestoRetencionCFDI33");
        // The element name is the same one Retencion writes; this class differs by also carrying
        // Base, TipoFactor and TasaOCuota.
        Element retencion=parent.appendElement(Comprobante.PREFIX+":Retencion");
        writeRequiredAttr(retencion,"Base",getBase());
        writeRequiredAttr(retencion,"Impuesto", getImpuesto());
        writeRequiredAttr(retencion,"TipoFactor", getTipoFactor());
        writeRequiredAttr(retencion,"TasaOCuota", getTasaOCuota());
        writeRequiredAttr(retencion,"Importe", getImporte());

    }

    public ConceptoRetencion readFrom(Element element){
        setBase(readRequiredAttr(element,"Base"));
        setImpuesto(readRequiredAttr(element,"Impuesto"));
        setTipoFactor(readRequiredAttr(element,"TipoFactor"));
        setTasaOCuota(readRequiredAttr(element,"TasaOCuota"));
        setImporte(readRequiredAttr(element,"Importe"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
