/*
 * Reads and writes one pago20:TrasladoDR element. BaseDR and TipoFactorDR are stored in this
 * class, while ImpuestoDR, TasaOCuotaDR and ImporteDR map onto the impuesto, tasaOCuota and
 * importe accessors inherited from TaxNode.
 */
package com.belnovio.cfdi.pagos20;

import com.belnovio.aux.cfdi.node.TaxNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class DoctoRelacionadoImpuestoTrasladoDR extends TaxNode {
    String _baseDR;
    String _tipoFactorDR;

    public String getBaseDR() {
        return _baseDR;
    }

    public void setBaseDR(String baseDR) {
        _baseDR = baseDR;
    }

    public String getTipoFactorDR() {
        return _tipoFactorDR;
    }

    public void setTipoFactorDR(String tipoFactorDR) {
        _tipoFactorDR = tipoFactorDR;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) throw new RuntimeException("Elemento parent es nulo para DoctoRelacionadoImpuestoTrasladoPagos20");
        Element node = parent.appendElement("pago20:TrasladoDR");
        writeRequiredAttr(node, "BaseDR",getBaseDR());
        // The DR suffix exists only in the XML names; in memory these values go through TaxNode's
        // generic accessors, as PagoImpuestoTrasladoP does with its P-suffixed names.
        writeRequiredAttr(node,"ImpuestoDR",getImpuesto());
        writeRequiredAttr(node,"TipoFactorDR",getTipoFactorDR());
        writeOptionalAttr(node,"TasaOCuotaDR", getTasaOCuota());
        writeOptionalAttr(node,"ImporteDR", getImporte());
    }

    /**
     * Reads the five attributes back with the same mapping and returns this; BaseDR, ImpuestoDR
     * and TipoFactorDR use the required reader.
     */
    public DoctoRelacionadoImpuestoTrasladoDR readFrom(Element element){
        setBaseDR(readRequiredAttr(element, "BaseDR"));
        setImpuesto(readRequiredAttr(element, "ImpuestoDR"));
        setTipoFactorDR(readRequiredAttr(element,"TipoFactorDR"));
        setTasaOCuota(readOptionalAttr(element, "TasaOCuotaDR"));
        setImporte(readOptionalAttr(element, "ImporteDR"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
