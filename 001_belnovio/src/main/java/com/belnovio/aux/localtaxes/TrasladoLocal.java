package com.belnovio.aux.localtaxes;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

import org.jsoup.nodes.Element;

public class TrasladoLocal extends TaxNode {

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException("Elemento parent es nulo para TrasladoLocal10CFD");
        }

        // Each transfer becomes its own TrasladosLocales element under parent.
        Element element = parent.appendElement("TrasladosLocales");

        writeRequiredAttr(element, "ImpLocTrasladado", getField1());
        writeRequiredAttr(element, "TasadeTraslado", getField2());
        writeRequiredAttr(element, "Importe", getField3());
    }

    /**
     * Missing attributes load as empty strings rather than null, and writeRequiredAttr accepts
     * those on output.
     */
    public TrasladoLocal loadFrom(Element parent) {
        setField1(parent.attr("ImpLocTrasladado"));
        setField2(parent.attr("TasadeTraslado"));
        setField3(parent.attr("Importe"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return loadFrom(parent);
    }
}
