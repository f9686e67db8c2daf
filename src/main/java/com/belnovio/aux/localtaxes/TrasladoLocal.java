/*
 * Maps a transferred local tax to a TrasladosLocales element, writing tax, rate and amount as
 * required attributes and reading them back from the same names.
 */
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

        Element element = parent.appendElement("TrasladosLocales");

        writeRequiredAttr(element, "ImpLocTrasladado", getImpuesto());
        writeRequiredAttr(element, "TasadeTraslado", getTasa());
        writeRequiredAttr(element, "Importe", getImporte());
    }

    public TrasladoLocal loadFrom(Element parent) {
        // Reads from the given element itself; absent attributes become empty strings, which a
        // later write accepts.
        setImpuesto(parent.attr("ImpLocTrasladado"));
        setTasa(parent.attr("TasadeTraslado"));
        setImporte(parent.attr("Importe"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return loadFrom(parent);
    }
}
