/*
 * Maps a taxes element to and from XML with jsoup. writeXml emits a cfdi:Impuestos child holding
 * optional Traslados and Retenciones groups, and parseXml rebuilds both lists from such an
 * element. A null list means the group is absent, so writing skips it and parsing leaves it null
 * when no group element is found. An empty list still writes an empty group element.
 */
package com.belnovio.aux.auX.AUx.taxes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class TaxesCfdi extends XmlNode {
    List<ConceptTransferTax> traslados;
    List<ConceptoRetencion> retenciones;

    public List<ConceptTransferTax> getTraslados() {
        return traslados;
    }

    public void setTraslados(List<ConceptTransferTax> traslados) {
        this.traslados = traslados;
    }

    public List<ConceptoRetencion> getRetenciones() {
        return retenciones;
    }

    public void setRetenciones(List<ConceptoRetencion> retenciones) {
        this.retenciones = retenciones;
    }

    @Override
    public void writeXml(Element parent) {
        // Fails fast here, because a null parent would otherwise surface as a NullPointerException
        // from appendElement.
        if(parent == null) throw new RuntimeException("Elemento parent es nulo para ConceptoImpuestosCFDI33");
        Element impuestosElement = parent.appendElement("cfdi:Impuestos");
        if(getTraslados() != null) {
            Element trasladosElement = impuestosElement.appendElement("cfdi:Traslados");
            for(ConceptTransferTax impuesto : getTraslados()) impuesto.writeXml(trasladosElement);
        }
        if(getRetenciones() != null) {
            Element impuestosElement1 = impuestosElement.appendElement("cfdi:Retenciones");
            for(ConceptoRetencion retencion : getRetenciones()) retencion.writeXml(impuestosElement1);
        }
    }

    public TaxesCfdi parseXml(Element element) {
        // jsoup uses "|" for namespace prefixes, so this matches cfdi:Traslados anywhere among the
        // descendants, and first() takes the earliest one in document order.
        Element trasladosElement = element.select("cfdi|Traslados").first();
        if(trasladosElement != null){
            // A previously set list is replaced, not merged, so calling parseXml twice on the same
            // object does not accumulate entries.
            setTraslados(new ArrayList<>());
            Elements trasladoElements = trasladosElement.select("cfdi|Traslado");
            Iterator<Element> it = trasladoElements.iterator();
            while (it.hasNext()) {
                Element item = it.next();
                ConceptTransferTax traslado = new ConceptTransferTax();
                getTraslados().add(traslado.parse(item));
            }
        }
        Element retencionesElement = element.select("cfdi|Retenciones").first();
        if(retencionesElement != null) {
            setRetenciones(new ArrayList<>());
            Elements retencionElements = retencionesElement.select("cfdi|Retencion");
            Iterator<Element> it = retencionElements.iterator();
            while (it.hasNext()) {
                Element item = it.next();
                ConceptoRetencion retencion = new ConceptoRetencion();
                // Retentions are built with readFrom while transfers use parse; each result is
                // appended in document order.
                getRetenciones().add(retencion.readFrom(item));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parseXml(element);
    }
}
