/*
 * Holds one ParteTransporte value for a PartesTransporte element. writeXml appends a new element
 * under the node it is given, while parse reads from the element it is given, so the two methods
 * take different arguments.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Wraps a single required ParteTransporte attribute. TransportFigure writes one such element for
 * each entry in its list.
 */
public class TransportPart extends XmlNode {
    String part;

    public String getPart() {
        return part;
    }

    public void setPart(String parteTransporte) {
        this.part = parteTransporte;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = parent;
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para PartesTransporteCartaPorte30");
        }
        // element now points at the new child, so the attribute lands on PartesTransporte and not
        // on the caller's TiposFigura node.
        element = element.appendElement("cartaporte30:PartesTransporte");
        writeRequiredAttr(element, "ParteTransporte", getPart());
    }

    public TransportPart parse(Element parent) {
        setPart(readRequiredAttr(parent, "ParteTransporte"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
