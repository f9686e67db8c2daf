/*
 * Maps a withheld local tax to a RetencionesLocales element, writing tax, rate and amount as
 * required attributes and reading them back from the same names.
 */
package com.belnovio.aux.localtaxes;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

import org.jsoup.nodes.Element;

public class RetencionLocal extends TaxNode {

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException("Elemento parent es nulo para RetencionLocal10CFD");
        }

        Element element = parent.appendElement("RetencionesLocales");

        writeRequiredAttr(element, "ImpLocRetenido", getImpuesto());
        writeRequiredAttr(element, "TasadeRetencion", getTasa());
        writeRequiredAttr(element, "Importe", getImporte());
    }

    public RetencionLocal loadFrom(Element parent) {
        // Reads from the given element itself; absent attributes become empty strings, which a
        // later write accepts.
        setImpuesto(parent.attr("ImpLocRetenido"));
        setTasa(parent.attr("TasadeRetencion"));
        setImporte(parent.attr("Importe"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return loadFrom(parent);
    }
}
